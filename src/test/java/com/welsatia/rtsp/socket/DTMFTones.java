/*
 * Builds DTMF test audio. keys lays out each key as two summed sines after a leading pause, with a
 * pause after each tone. wav wraps those samples in a 16-bit mono little-endian WAVE file, as the
 * streaming tests send it.
 */
package com.welsatia.rtsp.socket;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Synthesizes DTMF key presses as 16-bit mono PCM, for the tests.
 */
public final class DTMFTones {

    private static final String ROWS = "123A456B789C*0#D";
    private static final double[] ROW_FREQS = {697, 770, 852, 941};
    private static final double[] COL_FREQS = {1209, 1336, 1477, 1633};

    private DTMFTones() {
    }

    /**
     * Each key as a tone of toneMs followed by a pause of pauseMs, after a pause of pauseMs.
     */
    public static short[] keys(String keys, int rate, int toneMs, int pauseMs) {
        // Durations in ms become sample counts by integer division, for example 16000 * 100 / 1000
        // = 1600.
        int tone = rate * toneMs / 1000;
        int pause = rate * pauseMs / 1000;
        short[] pcm = new short[pause + keys.length() * (tone + pause)];
        for (int k = 0; k < keys.length(); k++) {
            // ROWS is row-major, so index / 4 picks the low tone and index % 4 the high one. For
            // example, '*' at index 12 gives 941 Hz and 1209 Hz. A character missing from ROWS
            // gives -1, and the column lookup then throws ArrayIndexOutOfBoundsException.
            int index = ROWS.indexOf(keys.charAt(k));
            double low = ROW_FREQS[index / 4];
            double high = COL_FREQS[index % 4];
            int start = pause + k * (tone + pause);
            for (int i = 0; i < tone; i++) {
                double t = (double) i / rate;
                // Each sine has amplitude 8000, so the sum peaks at 16000, well within the short
                // range.
                pcm[start + i] = (short) (8000 * (Math.sin(2 * Math.PI * low * t) + Math.sin(2 * Math.PI * high * t)));
            }
        }
        return pcm;
    }

    public static byte[] wav(short[] pcm, int rate) throws IOException {
        // Little-endian byte order matches the format below, whose bigEndian flag is false.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // For mono the length in frames equals the number of samples.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
