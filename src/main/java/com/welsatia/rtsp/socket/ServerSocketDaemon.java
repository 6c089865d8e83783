/*
 * Receives audio streams on a loopback TCP port, one connection at a time, and turns each into
 * 16-bit PCM for a fresh DTMFDetector. The wav path uses Java Sound and the mp3 path uses the
 * JLayer decoder. Every detector passes its digits to the one DTMFProcessor, which the constructor
 * starts on its own thread and which then lives for as long as the process does. A failure ends
 * only the current connection, and the accept loop goes on until the listening socket itself
 * fails.
 */
package com.welsatia.rtsp.socket;

import com.welsatia.dtmf.consumer.DTMFProcessor;
import com.welsatia.util.LogUtil;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Takes audio streams (mp3 or wav) on a local TCP port, one connection after another, and hands
 * the DTMF digits found in them to a DTMFProcessor, which sends TakeNext when they match.
 */
public class ServerSocketDaemon implements Runnable {

    int port;
    String streamType;
    DTMFProcessor dtmfProcessor;

    public ServerSocketDaemon(int port, String streamType, String dtmfRegX) {
        this.port = port;
        this.streamType = streamType;
        // The receiver of TakeNext.
        String notifyIp = System.getProperty("dtmf.notify.ip", "127.0.0.1");
        // Short.parseShort throws NumberFormatException for ports above 32767, so such a setting
        // makes the constructor fail.
        short notifyPort = Short.parseShort(System.getProperty("dtmf.notify.port", "10002"));
        dtmfProcessor = new DTMFProcessor(dtmfRegX, 1, notifyIp, notifyPort);
        // All connections share this one processor and its thread, so digits from later streams
        // reach the same processor state.
        new Thread(dtmfProcessor, "DTMFProcessor").start();
    }

    @Override
    public void run() {
        // The socket binds to the loopback address with a backlog of 50, so only local processes
        // can connect and extra clients queue until the current stream ends.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            LogUtil.printToConsole("Listening for " + streamType + " streams on port " + port);
            while (true) {
                // accept is called again only after the current stream has been decoded to its
                // end, because decoding runs on this thread.
                try (Socket socket = server.accept()) {
                    LogUtil.printToConsole("Stream connected from " + socket.getRemoteSocketAddress());
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    // Each connection gets a new detector, so its partly filled block and its last
                    // key from an earlier stream carry nothing into this one.
                    DTMFDetector detector = new DTMFDetector(dtmfProcessor);
                    // The match on "wav" is case sensitive, and every other value takes the mp3
                    // path.
                    if (streamType.equals("wav")) {
                        decodeWav(in, detector);
                    } else {
                        decodeMp3(in, detector);
                    }
                    LogUtil.printToConsole("Stream ended");
                } catch (IOException | JavaLayerException | UnsupportedAudioFileException ex) {
                    LogUtil.printToConsole("Error in stream: " + LogUtil.getStackTrace(ex));
                }
            }
        } catch (IOException ex) {
            LogUtil.printToConsole("Error listening on port " + port + ": " + LogUtil.getStackTrace(ex));
        }
    }

    private void decodeMp3(InputStream in, DTMFDetector detector) throws JavaLayerException {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        Header header;
        // readFrame returns null at the end of the stream, which ends the decode.
        while ((header = bitstream.readFrame()) != null) {
            SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            detector.process(pcm.getBuffer(), pcm.getBufferLength(), pcm.getChannelCount(), pcm.getSampleFrequency());
            // closeFrame releases the current frame, and the next readFrame needs that to move on.
            bitstream.closeFrame();
        }
    }

    private void decodeWav(InputStream in, DTMFDetector detector) throws IOException, UnsupportedAudioFileException {
        // Each copy of a file sent on the connection starts with its own header.
        while (true) {
            // Peeking one byte and resetting tells a true end of stream from another file, and it
            // leaves that byte in place for the header parser.
            in.mark(1);
            if (in.read() == -1) {
                return;
            }
            in.reset();
            AudioInputStream wav = AudioSystem.getAudioInputStream(in);
            AudioFormat format = wav.getFormat();
            AudioFormat pcm16 = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            AudioInputStream pcm = AudioSystem.getAudioInputStream(pcm16, wav);
            byte[] bytes = new byte[8192];
            short[] samples = new short[bytes.length / 2];
            int len;
            while ((len = pcm.read(bytes)) > 0) {
                ByteBuffer.wrap(bytes, 0, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, len / 2);
                // The count is len / 2 interleaved shorts, and the detector walks them in whole
                // frames of the given channel count.
                detector.process(samples, len / 2, format.getChannels(), (int) format.getSampleRate());
            }
        }
    }
}
