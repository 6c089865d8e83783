/*
 * Streams a local file over a TCP connection in chunks, then asks on the console whether to replay
 * it. The constructor opens both the socket and the file, and run, on its own thread, loops
 * forever: it reads a chunk, sends exactly the bytes read, and at end of file either reopens the
 * file or exits.
 */
import com.welsatia.nr.mos.Socket.SocketConnection;
import com.welsatia.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

public class MP3Client implements Runnable {

    SocketConnection sc;
    String filePath;
    FileInputStream f;

    public MP3Client(String ip, short port, String file) throws IOException {
        this.sc = new SocketConnection(ip, port);
        this.filePath = file;
        f = new FileInputStream(new File(this.filePath));
    }

    public static void main(String[] args) throws IOException {
        // With fewer than three arguments nothing starts; the order is port, host, file.
        if (args.length >= 3) {
            short port = Short.parseShort(args[0]);
            MP3Client mpC = new MP3Client(args[1], port, args[2]);
            new Thread(mpC).start();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[15000];
        int readBytes;
        Scanner stdin = new Scanner(System.in);
        while (true) {
            try {

                readBytes = f.read(buffer);
                if (readBytes > 0) {
                    // Only readBytes bytes go out, so a last short chunk of 4000 bytes does not
                    // resend stale data from the 15000-byte buffer.
                    sc.send(buffer, readBytes);
                } else if (readBytes == -1) {
                    LogUtil.printToConsole("Finished sending DTMF digits MP3!!, Do you want to send again!!");
                    String input = stdin.nextLine();
                    // Any answer other than y or Y ends the whole process.
                    if (input.equalsIgnoreCase("y")) {
                        // The old stream is at its end, so it is closed and a new one is opened to
                        // replay from the first byte.
                        f.close();
                        f = new FileInputStream(new File(this.filePath));
                        LogUtil.printToConsole("Sleeping 100 ms!!");
                        Thread.sleep(100);
                    } else {
                        System.exit(0);
                    }
                }
            } catch (IOException | InterruptedException ex) {
                // Errors are logged and the loop carries on with the next read.
                LogUtil.printToConsole("Exception:" + LogUtil.getStackTrace(ex));
            }

        }
    }

}
