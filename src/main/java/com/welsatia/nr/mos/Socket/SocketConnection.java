/*
 * Wraps one TCP socket with synchronized text and byte sends, non-blocking polls for incoming data
 * and an optional heartbeat thread. Writes and reads lock on the socket object, so a heartbeat
 * exchange and a caller's sendReceive do not interleave on the wire. lastCommunicationTime is set
 * by text sends and non-empty reads, and sendHeatBeat skips while the link has been active within
 * the interval. On heartbeat I/O errors the socket is closed and reinit reconnects to the stored
 * host and port.
 */
package com.welsatia.nr.mos.Socket;

import com.welsatia.util.DateTimeUtil;
import com.welsatia.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketConnection {

    Socket socket;
    String IP;
    short Port;
    OutputStream output;
    InputStream input;
    /**
     * Milliseconds since the epoch of the last text send or non-empty read; heartbeats go out only
     * after heartbeatInterval of silence.
     */
    long lastCommunicationTime;
    boolean isHBEnabled;
    String mosId, ncsId;
    long heartbeatInterval;
    Thread hbT;
    static final int BUFFER_SIZE = 8192;
    private static Logger log = LogUtil.getLogger(SocketConnection.class.getName());
    private int count;

    /**
     * Opens the connection at once; blocking reads wait at most 5 s, and a failed connect is
     * logged and rethrown.
     */
    public SocketConnection(String ip, short port) throws IOException {
        IP = ip;
        Port = port;
        isHBEnabled = false;
        try {
            log.log(Level.INFO, "Connecting to {0}:{1}", new Object[]{ip, Port});
            socket = new Socket(IP, Port);
            socket.setSoTimeout(5000);
            socket.setKeepAlive(true);
            output = socket.getOutputStream();
            input = socket.getInputStream();
            log.log(Level.INFO, "Connection to {0}:{1} Successful", new Object[]{ip, Port});
        } catch (IOException ex) {
            log.log(Level.SEVERE, "{0}{1}ip:port:{2}", new Object[]{ip, ex, Port});
            throw ex;
        }
    }

    public boolean isConnected() {
        // True only while the socket is open, connected and its output not shut down.
        return (!socket.isClosed() && socket.isConnected() && !socket.isOutputShutdown());
    }

    /**
     * The daemon holds this object and reads isHBEnabled, so disableHeartBeat can stop it by
     * clearing the flag and interrupting the thread.
     */
    public void enableHeartBeat(String mosId, String ncsId, long intervalInMills) {
        this.isHBEnabled = true;
        this.ncsId = ncsId;
        this.mosId = mosId;
        this.heartbeatInterval = intervalInMills;
        this.hbT = new Thread(new HeartBeatDaemon(this, intervalInMills), "HeartBeatDaemon");
        hbT.start();
    }

    public void disableHeartBeat(String mosId, String ncsId, long intervalInMills) {
        this.isHBEnabled = false;
        this.hbT.interrupt();
    }

    /**
     * Wraps an already connected socket, such as one returned by accept, taking host and port from
     * it; no timeout or keep-alive is set here.
     */
    public SocketConnection(Socket sd) throws IOException {
        IP = sd.getInetAddress().getHostAddress();
        Port = (short) sd.getPort();
        try {

            socket = sd;
            output = socket.getOutputStream();
            input = socket.getInputStream();
        } catch (IOException ex) {
            log.log(Level.INFO, "{0}ip:{1}port{2}", new Object[]{ex, IP, Port});
            throw ex;
        }
    }

    /**
     * A new socket is made only when the current one is closed or never connected; the streams are
     * fetched again either way so they belong to the current socket.
     */
    private void Connect() {
        try {
            if (socket.isClosed() || !socket.isConnected()) {
                socket = new Socket(IP, Port);
            }
            output = socket.getOutputStream();
            input = socket.getInputStream();
        } catch (IOException ex) {
            log.log(Level.INFO, ex.toString(), ex);
        }
    }

    public boolean send(String buffer) throws IOException, SocketException {
        try {
            synchronized (this.socket) {
                lastCommunicationTime = System.currentTimeMillis();
                output.write(buffer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        lastCommunicationTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Unlike send(String), this leaves lastCommunicationTime unchanged, so raw data sends do not
     * delay heartbeats.
     */
    public boolean send(byte[] buf, int len) throws IOException, SocketException {
        try {
            synchronized (this.socket) {
                output.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        return true;
    }

    public String sendReceive(String buffer, long timeOutInMills) throws IOException, SocketException, InterruptedException {
        try {
            synchronized (this.socket) {
                lastCommunicationTime = System.currentTimeMillis();
                output.write(buffer.getBytes(StandardCharsets.UTF_8));
                // Polls every 20 ms until the text holds "</mos>" or the deadline passes; with
                // 1000 ms that is about 50 polls, and a partial reply is returned as is.
                long waitTillTime = System.currentTimeMillis() + timeOutInMills;
                String res = receive();
                while (!res.contains("</mos>") && waitTillTime > System.currentTimeMillis()) {
                    res += receive();
                    Thread.sleep(20);
                }
                return res;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public String receive() throws IOException, InterruptedException {
        byte[] receiveBuffer = new byte[BUFFER_SIZE];
        int len;
        String res = "";
        try {
            synchronized (this.socket) {
                // available() makes this non-blocking: with nothing buffered it returns "" at
                // once.
                len = input.available();
                if (len > 0) {
                    // A buffer larger than 8192 bytes is used when more is waiting, so one read
                    // can take all of it; read may still return fewer bytes, and only those are
                    // copied.
                    if (len > BUFFER_SIZE) {
                        receiveBuffer = new byte[len];
                    }
                    len = input.read(receiveBuffer);
                    res = new String(Arrays.copyOfRange(receiveBuffer, 0, len), StandardCharsets.UTF_8);
                    lastCommunicationTime = System.currentTimeMillis();
                }
            }
        } catch (IOException ex) {

            throw ex;
        }
        return res;
    }

    /**
     * Works like receive but returns the raw bytes, or null when nothing is waiting.
     */
    public byte[] receiveBytes() throws IOException, InterruptedException {
        byte[] receiveBuffer = new byte[BUFFER_SIZE];
        byte[] bytes = null;
        int len;
        try {
            synchronized (this.socket) {
                len = input.available();

                if (len > 0) {
                    if (len > BUFFER_SIZE) {
                        receiveBuffer = new byte[len];
                    }
                    len = input.read(receiveBuffer);
                    bytes = Arrays.copyOfRange(receiveBuffer, 0, len);
                    lastCommunicationTime = System.currentTimeMillis();
                }
            }
        } catch (IOException ex) {

            throw ex;
        }
        return bytes;
    }

    public void sendHeatBeat() throws IOException, InterruptedException {
        long currentTime = System.currentTimeMillis();
        // No heartbeat is sent until both ids are set, and none while the link was used within
        // heartbeatInterval; with interval 30000 and last traffic 10 s ago it returns.
        if (mosId == null || ncsId == null) {
            return;
        }
        if ((currentTime - lastCommunicationTime) < heartbeatInterval) {
            return;
        }
        int count = 0;
        String heartbeat = "<mos>\n"
                + "\t<mosID>" + mosId + "</mosID>\n"
                + "\t<ncsID>" + ncsId + "</ncsID>\n"
                + "\t<messageID></messageID>\n"
                + "\t<heartbeat>\n"
                + "\t  <time>" + DateTimeUtil.getCurrentTimeStamp() + "</time>\n"
                + "\t</heartbeat>\n"
                + "</mos>";
        log.log(Level.INFO, "Sending Heartbeat to-> {0}\n{1}", new Object[]{this.socket, heartbeat});
        try {
            // Holding the lock over the send and the reply polling keeps other senders off the
            // socket until the reply arrives or polling ends; send locks the same object again,
            // which Java monitors allow.
            synchronized (this.socket) {
                send(heartbeat);
                lastCommunicationTime = System.currentTimeMillis();
                String res = receive();
                // Up to 10 further polls 50 ms apart, about 0.5 s, which is the figure 0.05 *
                // count logs.
                while (!res.contains("</mos>") && count < 10) {
                    res += receive();
                    count++;
                    Thread.sleep(50);
                }
                if (count == 10) {
                    log.log(Level.INFO, "Heartbeat Response not received in :\n{0}Secs", 0.05 * count);
                } else {
                    log.log(Level.INFO, "Heartbeat Response Received OK!! :\n");
                }
            }
        } catch (IOException e) {
            // Connect opens a new socket only if the current one is closed or unconnected, so the
            // broken socket is closed first.
            socket.close();
            reinit();
            e.printStackTrace();
        }
    }

    public void CloseConnection() throws IOException {
        // Streams are closed before the socket; if one step throws, the later ones are skipped.
        output.close();
        input.close();
        socket.close();
    }

    public void reinit() throws IOException {
        this.Connect();
    }

    class HeartBeatDaemon implements Runnable {

        SocketConnection sc;
        long heartbeatInterval;

        public HeartBeatDaemon(SocketConnection sc, long interval) {
            this.sc = sc;
            this.heartbeatInterval = interval;
        }

        @Override
        public void run() {
            // Each pass may send a heartbeat, then reads whatever is waiting; the text is only
            // checked for being empty, and an empty read waits 100 ms so the loop does not spin.
            while (true) {
                try {
                    sc.sendHeatBeat();
                    String rcvMsg = sc.receive();
                    if (rcvMsg.equals("")) {
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    // stop when the heartbeat was disabled
                    if (e instanceof InterruptedException && !sc.isHBEnabled) {
                        return;
                    }
                    try {
                        log.log(Level.SEVERE, "Error in reading form socket {0}, reinitializing connection", LogUtil.getStackTrace(e));
                        // A failed read leaves the socket broken, so it is closed and opened again.
                        // If that fails too, the loop waits 5 s before it tries again.
                        sc.socket.close();
                        sc.reinit();
                        if (sc.socket.isClosed()) {
                            Thread.sleep(5000);
                        }
                    } catch (Exception ex) {
                        if (ex instanceof InterruptedException && !sc.isHBEnabled) {
                            return;
                        }
                        log.log(Level.SEVERE, "Error in reinitialization of socket {0}, Retrying in 5 sec..", LogUtil.getStackTrace(ex));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return socket.toString();
    }

    public static void main(String args[]) {

        SocketConnection sc = null;
        String recieverType = null;
        // A third argument switches to byte mode, where received data is printed as hex.
        boolean receiveBytes = false;
        if (args.length < 2) {
            LogUtil.printToConsole("Usage:java -jar SocketConnection.jar <IP> <port>");
            return;
        }
        if (args.length == 3) {
            recieverType = args[2];
            receiveBytes = true;
        }
        try {
            sc = new SocketConnection(args[0], Short.parseShort(args[1]));
            LogUtil.printToConsole("Connection to " + args[0] + ":" + args[1] + " Successful!!");
            // One "No" is sent after connecting, then the loop polls every 5 ms for incoming data.
            sc.send("No");
            while (true) {
                if (!receiveBytes) {
                    String msg = sc.receive();
                    if (msg != null && msg.length() > 0) {
                        LogUtil.printToConsole("Received: " + msg);
                    }
                } else {
                    byte[] bytes = sc.receiveBytes();
                    if (bytes != null) {
                        LogUtil.printToConsole("Received: " + LogUtil.bytesToHex(bytes, bytes.length));
                    }
                }

                Thread.sleep(5);
            }
        } catch (Exception e) {
            try {
                LogUtil.printToConsole("Exception in connection to " + args[0] + ":" + args[1] + "\n" + LogUtil.getStackTrace(e));
                if (sc != null) {
                    log.log(Level.INFO, "Reinitializing connection to {0}:{1}", new Object[]{args[0], args[1]});
                    // One reinit is tried and main then ends; the connection is not read again.
                    sc.reinit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
