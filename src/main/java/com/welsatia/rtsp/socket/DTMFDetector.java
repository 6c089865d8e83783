package com.welsatia.rtsp.socket;

import com.welsatia.dtmf.consumer.IDTMFConsumer;

/**
 * Finds DTMF key presses in 16-bit PCM with Goertzel filters on the eight DTMF frequencies, over
 * blocks of 25 ms, and hands each press to the consumer once, however many blocks it spans.
 */
class DTMFDetector {

    private static final double[] ROW_FREQS = {697, 770, 852, 941};
    private static final double[] COL_FREQS = {1209, 1336, 1477, 1633};
    private static final char[][] KEYS = {
        {'1', '2', '3', 'A'},
        {'4', '5', '6', 'B'},
        {'7', '8', '9', 'C'},
        {'*', '0', '#', 'D'}};
    private static final int BLOCKS_PER_SECOND = 40;
    // Quieter blocks (below about -50 dBFS) are taken as silence.
    private static final double MIN_MEAN_SQUARE = 1e-5;
    // Share of the block's energy that each of the two tones must hold, and both together.
    private static final double MIN_TONE_SHARE = 0.2;
    private static final double MIN_PAIR_SHARE = 0.7;

    private final IDTMFConsumer consumer;
    private int sampleRate;
    private double[] rowCoeffs;
    private double[] colCoeffs;
    private double[] block;
    private int filled;
    private char lastKey;

    DTMFDetector(IDTMFConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Takes count interleaved samples with the given number of channels, mixed down to mono.
     */
    void process(short[] samples, int count, int channels, int rate) {
        if (rate != sampleRate) {
            sampleRate = rate;
            rowCoeffs = coefficients(ROW_FREQS, rate);
            colCoeffs = coefficients(COL_FREQS, rate);
            block = new double[rate / BLOCKS_PER_SECOND];
            filled = 0;
            lastKey = 0;
        }
        for (int i = 0; i + channels <= count; i += channels) {
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples[i + c];
            }
            block[filled++] = sum / (channels * 32768.0);
            if (filled == block.length) {
                filled = 0;
                char key = detect();
                if (key != 0 && key != lastKey) {
                    consumer.sendDTMFDigit(key);
                }
                lastKey = key;
            }
        }
    }

    private static double[] coefficients(double[] freqs, int rate) {
        double[] coeffs = new double[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            coeffs[i] = 2 * Math.cos(2 * Math.PI * freqs[i] / rate);
        }
        return coeffs;
    }

    /**
     * The key in the current block, or 0 for none.
     */
    private char detect() {
        double energy = 0;
        for (double x : block) {
            energy += x * x;
        }
        if (energy / block.length < MIN_MEAN_SQUARE) {
            return 0;
        }
        // A sine that fills the block holds a share of 1.
        double norm = 2 / (block.length * energy);
        double[] rows = shares(rowCoeffs, norm);
        double[] cols = shares(colCoeffs, norm);
        int row = strongest(rows);
        int col = strongest(cols);
        if (rows[row] < MIN_TONE_SHARE || cols[col] < MIN_TONE_SHARE || rows[row] + cols[col] < MIN_PAIR_SHARE) {
            return 0;
        }
        return KEYS[row][col];
    }

    private double[] shares(double[] coeffs, double norm) {
        double[] shares = new double[coeffs.length];
        for (int i = 0; i < coeffs.length; i++) {
            double s1 = 0, s2 = 0;
            for (double x : block) {
                double s0 = x + coeffs[i] * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            shares[i] = (s1 * s1 + s2 * s2 - coeffs[i] * s1 * s2) * norm;
        }
        return shares;
    }

    private static int strongest(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }
}
