/*
 * Starts a listening server thread, then an ffmpeg process that turns an RTP audio stream into MP3
 * and pushes it to that server over local TCP. main lays optional arguments over the defaults. The
 * constructor checks the stream type and starts the server daemon with the port, type and DTMF
 * pattern. After a one-second pause the extractor runs ffmpeg and blocks while it reads the
 * process output.
 */
import com.welsatia.rtsp.socket.ServerSocketDaemon;
import com.welsatia.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class SocketServerDTMFAudioStreaming {

    String streamType;
    int MP3StreamPort = 10001;
    int audioTrackNo = 2;
    String RTPStreamingIPPort = "10.194.45.84:10000";
    String dtmfRegXToMatch = "111\\*";

    /**
     * Validation runs before startServer, so an unsupported type throws before any server thread
     * exists.
     */
    public SocketServerDTMFAudioStreaming(int port, String audioType, String rtpIpPort, int audioTrackNo, String dtmfToneRegEx) throws Exception {
        this.MP3StreamPort = port;
        this.streamType = audioType.toLowerCase();
        this.RTPStreamingIPPort = rtpIpPort;
        this.audioTrackNo = audioTrackNo;
        this.dtmfRegXToMatch = dtmfToneRegEx;
        validateStreamType();
        startServer();
    }

    private void startServer() {
        LogUtil.printToConsole("Starting streaming server!!");
        ServerSocketDaemon srD = new ServerSocketDaemon(MP3StreamPort, this.streamType, this.dtmfRegXToMatch);
        Thread srDT = new Thread(srD);
        srDT.start();

    }

    private void validateStreamType() throws Exception {
        // The type was lowercased in the constructor, so "MP3" and "WAV" pass too.
        switch (this.streamType) {
            case "mp3":
            case "wav":
                break;
            default:
                throw new Exception("Stream type not supported: " + streamType);
        }
    }

    private void startRTPAudioStreamExtractor() throws Exception {
        // ffmpeg reads the RTP address, keeps two channels, selects audio stream audioTrackNo of
        // the first input, encodes MP3 and writes it to the local server port, which must already
        // be listening.
        String[] args = {"./ffmpeg.exe", "-i", "rtp://" + this.RTPStreamingIPPort, "-ac", "2", "-map", "0:a:" + this.audioTrackNo, "-f", "mp3", "tcp://127.0.0.1:" + this.MP3StreamPort};
        ProcessBuilder build = new ProcessBuilder(args);
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg).append(" ");
        }
        LogUtil.printToConsole("Starting the Rtp stream decoder with params " + sb.toString());
        // Merging stderr into stdout lets one reader drain all of ffmpeg's output, so the process
        // does not stall on a full pipe.
        build.redirectErrorStream(true);
        Process process = build.start();
        InputStream processStdOutput = process.getInputStream();

        Reader r = new InputStreamReader(processStdOutput);
        BufferedReader br = new BufferedReader(r);
        String line;
        int count = 0;
        // The loop returns only when ffmpeg closes its output; only every 20th line (20, 40, ...)
        // is printed.
        while ((line = br.readLine()) != null) {
            count++;
            if (count % 20 == 0) {
                System.out.println("\n" + line);
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        String serverType = "mp3";
        String streamingIpPort = "10.194.45.84:10000";
        String dtmfToneToMatch = "111\\*";
        int audioTrack = 2;
        short port = 10001;
        LogUtil.printToConsole("Usage: <RegX2Match for Trigger>  [<StreamingIPPort (ip:port)>][<Audio track to decode>:2] [<port> default 10001] [<streamingType> default:mp3]");
        // The cases fall through on purpose: with three arguments, case 3 sets the audio track,
        // then case 2 the stream address and case 1 the pattern, leaving port and type at their
        // defaults.
        switch (args.length) {
            case 5:
                serverType = args[4];
            case 4:
                port = Short.parseShort(args[3]);
            case 3:
                audioTrack = Integer.parseInt(args[2]);
            case 2:
                streamingIpPort = args[1];
            case 1:
                dtmfToneToMatch = args[0];
            default:
                break;
        }
        SocketServerDTMFAudioStreaming strmSvr = null;
        try {
            strmSvr = new SocketServerDTMFAudioStreaming(port, serverType, streamingIpPort, audioTrack, dtmfToneToMatch);
        } catch (Exception ex) {
            LogUtil.printToConsole("Error starting Server: " + LogUtil.getStackTrace(ex));
            System.exit(-1);
        }
        try {
            // The pause gives the server thread time to start listening before ffmpeg connects to
            // it.
            Thread.sleep(1000);
            LogUtil.printToConsole("Starting the RTP Streaming!!! on rtp://" + streamingIpPort);
            strmSvr.startRTPAudioStreamExtractor();
        } catch (Exception ex) {
            LogUtil.printToConsole("Error starting rtp stream converter of ffmpeg!!: " + LogUtil.getStackTrace(ex));
        }
    }

}
