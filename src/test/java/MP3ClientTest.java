/*
 * Runs MP3Client.main against a local ServerSocket and a scripted standard input. The test checks
 * that the file arrives byte for byte and that answering y sends it a second time.
 */
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MP3ClientTest {

    @Test
    void sendsTheFileByteForByteAndAgainOnY() throws Exception {
        // Two full 15000-byte chunks and a short last one.
        byte[] file = new byte[40000];
        // The fixed seed makes the file contents the same on every run.
        new Random(7).nextBytes(file);
        Path path = Files.createTempFile("mp3client", ".mp3");
        Files.write(path, file);
        InputStream stdin = System.in;
        // The user answers y once, then leaves the question open.
        System.setIn(new SequenceInputStream(new ByteArrayInputStream("y\n".getBytes()), new PipedInputStream(new PipedOutputStream())));
        // The listener must exist before main runs so that the client's connect succeeds.
        try (ServerSocket server = new ServerSocket(21010)) {
            MP3Client.main(new String[]{"21010", "127.0.0.1", path.toString()});
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                // readNBytes waits for both copies, up to the 10 s read timeout. A shorter array
                // means the client closed the connection early.
                byte[] received = peer.getInputStream().readNBytes(2 * file.length);
                assertEquals(2 * file.length, received.length);
                assertArrayEquals(file, Arrays.copyOfRange(received, 0, file.length));
                assertArrayEquals(file, Arrays.copyOfRange(received, file.length, received.length));
            }
        } finally {
            System.setIn(stdin);
        }
    }
}
