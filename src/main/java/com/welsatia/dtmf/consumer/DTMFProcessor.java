/*
 * Collects DTMF digits into a running sequence and, on its own thread, checks queued sequences
 * against a regular expression, sending "TakeNext" through DTMFNotifier on each match. The
 * producer calls sendDTMFDigit and run consumes the queue; both touch the shared buffer through
 * methods synchronized on this object.
 */
package com.welsatia.dtmf.consumer;

import com.welsatia.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class DTMFProcessor implements IDTMFConsumer, Runnable {

    private final LinkedBlockingQueue<String> reqQ = new LinkedBlockingQueue<>();
    StringBuffer sb = new StringBuffer();
    long lastDigitRecievedTime;
    String regXPatternToMatch;
    Pattern p;
    int minLenToCheck;
    DTMFNotifier dn;

    @Override
    public synchronized void sendDTMFDigit(char c) {
        // start a new sequence when the previous digit is too old
        if (System.currentTimeMillis() - lastDigitRecievedTime >= 10000) {
            ClearSB();
        }
        sb.append(c);
        LogUtil.printToConsole("New DTMF Seq :" + sb + ",char:" + c);

        // Once the minimum length is reached, every further digit queues a snapshot of the whole
        // buffer; with minimum 4, the digits 1, 1, 1, * queue "111*".
        if (sb.length() >= minLenToCheck) {
            reqQ.offer(sb.toString());
            LogUtil.printToConsole("Send completed DTMF Seq to consumer :" + sb);
        }

        this.lastDigitRecievedTime = System.currentTimeMillis();

    }

    private synchronized void ClearSB() {
        if (sb.length() > 0) {
            sb.delete(0, sb.length());
        }
    }

    /**
     * An invalid pattern throws from Pattern.compile; it is logged and rethrown, so no processor
     * is built.
     */
    public DTMFProcessor(String regXPattern, int minLengthToProcess, String ip, short port) {
        minLenToCheck = minLengthToProcess;
        lastDigitRecievedTime = System.currentTimeMillis();
        regXPatternToMatch = regXPattern;
        LogUtil.printToConsole("DTMF pattern to match " + regXPattern);
        try {
            p = Pattern.compile(regXPattern);
            dn = new DTMFNotifier(ip, port);
        } catch (Exception e) {
            LogUtil.printToConsole(LogUtil.getStackTrace(e));
            throw e;
        }
    }

    @Override
    public void run() {
        String s;
        LogUtil.printToConsole("regXPatternToMatch :" + regXPatternToMatch);
        while (true) {
            try {
                s = reqQ.poll(40, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // interrupted while waiting
                break;
            }

            if (s != null) {
                LogUtil.printToConsole("Received DTMF Sequence :" + s);
                // matches() needs the whole sequence to fit, so with pattern 111\* the sequence
                // "2111*" does not match.
                if (p.matcher(s).matches()) {
                    LogUtil.printToConsole("DTMF Sequence matches the filter " + regXPatternToMatch);
                    try {
                        dn.sendNotification("TakeNext");
                    } catch (Exception e) {

                    }
                    // Clearing lets the next sequence start from empty.
                    ClearSB();
                    LogUtil.printToConsole("********************************");
                }
            }
        }
    }
}
