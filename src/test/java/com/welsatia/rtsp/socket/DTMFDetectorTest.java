/*
 * Unit tests for DTMFDetector with tones synthesized by DTMFTones. They cover all sixteen keys,
 * single reports of long presses, repeats of a key, stereo input fed in uneven pieces, and
 * rejection of silence, a single tone and noise. The consumer only appends each digit to a
 * StringBuilder.
 */
package com.welsatia.rtsp.socket;

import com.welsatia.dtmf.consumer.IDTMFConsumer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DTMFDetectorTest {

    private final StringBuilder digits = new StringBuilder();
    private final DTMFDetector detector = new DTMFDetector(new IDTMFConsumer() {
        @Override
        public void sendDTMFDigit(char c) {
            digits.append(c);
        }

        @Override
        public void run() {
        }
    });

    @Test
    void findsAllSixteenKeysOfSixtyMilliseconds() {
        // At 8000 Hz a block is 200 samples. Each 60 ms tone is 480 samples and so covers at least
        // two whole blocks, and each 480-sample pause has a silent block between keys.
        short[] pcm = DTMFTones.keys("123A456B789C*0#D", 8000, 60, 60);
        detector.process(pcm, pcm.length, 1, 8000);
        assertEquals("123A456B789C*0#D", digits.toString());
    }

    @Test
    void reportsEachPressOnceAndARepeatedKeyAgain() {
        // At 48000 Hz a block is 1200 samples. A 300 ms press spans 12 blocks and must be reported
        // once. The 60 ms pause (2880 samples) gives at least one silent block, so each repeated 1
        // is reported again.
        short[] mono = DTMFTones.keys("111*", 48000, 300, 60);
        short[] stereo = new short[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            stereo[2 * i] = mono[i];
            stereo[2 * i + 1] = mono[i];
        }
        // Fed in pieces that do not line up with the detector's blocks.
        for (int off = 0; off < stereo.length; off += 1234) {
            short[] piece = Arrays.copyOfRange(stereo, off, Math.min(stereo.length, off + 1234));
            detector.process(piece, piece.length, 2, 48000);
        }
        assertEquals("111*", digits.toString());
    }

    @Test
    void silenceSingleToneAndNoiseGiveNoDigit() {
        int rate = 8000;
        short[] silence = new short[rate];
        short[] tone = new short[rate];
        short[] noise = new short[rate];
        Random random = new Random(1);
        for (int i = 0; i < rate; i++) {
            // A lone 697 Hz tone is loud enough to pass the silence test, but its column share
            // stays below the minimum, so no key is found.
            tone[i] = (short) (16000 * Math.sin(2 * Math.PI * 697 * i / rate));
            noise[i] = (short) (8000 * random.nextGaussian());
        }
        detector.process(silence, rate, 1, rate);
        detector.process(tone, rate, 1, rate);
        detector.process(noise, rate, 1, rate);
        assertEquals("", digits.toString());
    }
}
