/*
 * End-to-end tests for SocketServerDTMFAudioStreaming. Each test starts a server and opens a
 * listener as the notification target. It then streams an mp3 resource or a synthesized wav of key
 * presses and checks whether "TakeNext" arrives. Each test uses its own pair of ports, so servers
 * left running by earlier tests do not clash.
 */
import com.welsatia.rtsp.socket.DTMFTones;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.PatternSyntaxException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SocketServerDTMFAudioStreamingTest {

    /**
     * Starts the server on streamPort with notifications to notifyPort, streams the audio in and
     * returns what the notification target received within waitMs.
     */
    private static String notificationsFor(int streamPort, int notifyPort, String type, String regex, byte[] audio, int waitMs) throws Exception {
        try (ServerSocket target = new ServerSocket(notifyPort)) {
            // The property is set before the server is built, so that the notify port the server
            // reads is this test's target. The property is global to the JVM.
            System.setProperty("dtmf.notify.port", String.valueOf(notifyPort));
            new SocketServerDTMFAudioStreaming(streamPort, type, "127.0.0.1:10000", 2, regex);
            // target.accept returns once the server side connects to the notification target.
            try (Socket stream = connect(streamPort); Socket notified = target.accept()) {
                stream.getOutputStream().write(audio);
                // Shutting down output gives the server's decoder an end of stream, so the whole
                // clip is processed.
                stream.shutdownOutput();
                notified.setSoTimeout(waitMs);
                byte[] buf = new byte[64];
                try {
                    int len = notified.getInputStream().read(buf);
                    // A closed connection and a timeout both count as no notification and give "".
                    return len < 0 ? "" : new String(buf, 0, len, StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    return "";
                }
            }
        }
    }

    private static Socket connect(int port) throws Exception {
        // The server listens from its own thread, shortly after the constructor returns.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void mp3StreamWithMatchingKeysSendsTakeNext() throws Exception {
        byte[] mp3;
        try (InputStream in = getClass().getResourceAsStream("/111star.mp3")) {
            mp3 = in.readAllBytes();
        }
        assertEquals("TakeNext", notificationsFor(21001, 21002, "mp3", "111\\*", mp3, 10000));
    }

    @Test
    void wavStreamWithMatchingKeysSendsTakeNext() throws Exception {
        byte[] wav = DTMFTones.wav(DTMFTones.keys("111*", 16000, 100, 100), 16000);
        // The type is given as "WAV" in upper case here.
        assertEquals("TakeNext", notificationsFor(21003, 21004, "WAV", "111\\*", wav, 10000));
    }

    @Test
    void keysThatDoNotMatchSendNothing() throws Exception {
        byte[] wav = DTMFTones.wav(DTMFTones.keys("112*", 16000, 100, 100), 16000);
        // "112*" never matches 111\*, so the 3 s wait should pass with nothing received.
        assertEquals("", notificationsFor(21005, 21006, "wav", "111\\*", wav, 3000));
    }

    @Test
    void unsupportedTypeOrBadRegexFailsTheStart() {
        Exception type = assertThrows(Exception.class, () -> new SocketServerDTMFAudioStreaming(21007, "ogg", "127.0.0.1:10000", 2, "111\\*"));
        assertEquals("Stream type not supported: ogg", type.getMessage());
        // "111(" has an unclosed group, so compiling the regex fails during construction.
        assertThrows(PatternSyntaxException.class, () -> new SocketServerDTMFAudioStreaming(21007, "mp3", "127.0.0.1:10000", 2, "111("));
    }
}
