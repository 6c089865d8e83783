/*
 * Drives SocketConnection against a local ServerSocket that plays the peer. The tests cover plain
 * send and receive, sendReceive waiting for a reply split across writes, and heartbeat timing and
 * format. They also cover heartbeat reconnection after a reset, and that no flood of read errors
 * follows once the server is gone. Each test uses its own port.
 */
package com.welsatia.nr.mos.Socket;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketConnectionTest {

    private static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time and casts it to char, so only ASCII compares correctly. It
        // stops at the end marker or at the end of the stream.
        while (!sb.toString().endsWith(end)) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    @Test
    void sendsReceivesAndWaitsForTheEndOfAReply() throws Exception {
        try (ServerSocket server = new ServerSocket(21020)) {
            SocketConnection sc = new SocketConnection("127.0.0.1", (short) 21020);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();

                sc.send("No");
                assertEquals("No", new String(in.readNBytes(2), StandardCharsets.UTF_8));

                // receiveBytes gives null while no data is waiting.
                assertNull(sc.receiveBytes());
                out.write(new byte[]{1, (byte) 0xAB});
                byte[] bytes = null;
                // Polls every 20 ms, up to 100 times (about 2 s), because the bytes arrive
                // asynchronously.
                for (int i = 0; i < 100 && bytes == null; i++) {
                    Thread.sleep(20);
                    bytes = sc.receiveBytes();
                }
                assertArrayEquals(new byte[]{1, (byte) 0xAB}, bytes);

                // The peer answers in two parts; the reply is whole only with </mos>.
                Thread reply = new Thread(() -> {
                    try {
                        readUntil(in, "</mos>");
                        out.write("<mos><ack>".getBytes(StandardCharsets.UTF_8));
                        Thread.sleep(200);
                        out.write("</ack></mos>".getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                reply.start();
                // The 200 ms gap between the two parts is inside the 3000 ms timeout, so a correct
                // sendReceive returns the joined reply.
                assertEquals("<mos><ack></ack></mos>", sc.sendReceive("<mos><req/></mos>", 3000));
                reply.join();
            }
            sc.CloseConnection();
        }
    }

    @Test
    void heartbeatRepeatsAfterTheIntervalOnAnIdleConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(21021)) {
            SocketConnection sc = new SocketConnection("127.0.0.1", (short) 21021);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                sc.enableHeartBeat("MOS1", "NCS1", 1000);
                // Reads the first heartbeat, which the peer then answers.
                readUntil(in, "</mos>");
                peer.getOutputStream().write("<mos><heartbeat/></mos>".getBytes(StandardCharsets.UTF_8));
                long answered = System.currentTimeMillis();
                String second = readUntil(in, "</mos>");
                long after = System.currentTimeMillis() - answered;
                // The next heartbeat must come about one 1000 ms interval after the answer: no
                // sooner than 900 ms and before 2000 ms.
                assertTrue(after >= 900 && after < 2000, "second heartbeat after " + after + " ms");
                assertTrue(second.contains("<mosID>MOS1</mosID>") && second.contains("<ncsID>NCS1</ncsID>"), second);
                // The <time> pattern is the format DateTimeUtil.getCurrentTimeStamp produces.
                assertTrue(second.matches("(?s).*<heartbeat>\\s*<time>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d,\\d{3}</time>.*"), second);
                sc.disableHeartBeat("MOS1", "NCS1", 1000);
            }
        }
    }

    @Test
    void heartbeatReconnectsAfterAResetAndWaitsWhileTheServerIsDown() throws Exception {
        AtomicInteger readErrors = new AtomicInteger();
        // Counts log records that start with "Error in reading", to detect a loop that keeps
        // failing on a dead socket.
        Handler counter = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("Error in reading")) {
                    readErrors.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(SocketConnection.class.getName()).addHandler(counter);
        SocketConnection sc;
        try (ServerSocket server = new ServerSocket(21022)) {
            server.setSoTimeout(5000);
            sc = new SocketConnection("127.0.0.1", (short) 21022);
            Socket peer = server.accept();
            sc.enableHeartBeat("MOS1", "NCS1", 500);
            // A linger of 0 makes close send a reset instead of a normal close, which is what the
            // connection must recover from.
            peer.setSoLinger(true, 0);
            peer.close();
            peer = server.accept();
            assertTrue(readUntil(peer.getInputStream(), "</mos>").contains("<heartbeat>"));
            // Closing the server first means later reconnect attempts are refused.
            server.close();
            peer.setSoLinger(true, 0);
            peer.close();
        }
        Thread.sleep(2000);
        // At most one read error in the 2 s after the reset means the connection waits instead of
        // retrying in a tight loop.
        assertTrue(readErrors.get() <= 1, readErrors + " read errors in 2 s");
        sc.disableHeartBeat("MOS1", "NCS1", 500);
        // hbT is read directly, from the same package, to check that disableHeartBeat ends the
        // heartbeat thread.
        sc.hbT.join(1000);
        assertFalse(sc.hbT.isAlive());
        Logger.getLogger(SocketConnection.class.getName()).removeHandler(counter);
    }
}
