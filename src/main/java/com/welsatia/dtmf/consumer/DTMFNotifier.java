/*
 * Sends text notifications over one TCP connection that is opened in the constructor and reopened
 * lazily. A failed connect only logs and leaves the connection null, so sendNotification retries
 * the connect and sends only if that succeeds.
 */
package com.welsatia.dtmf.consumer;

import com.welsatia.nr.mos.Socket.SocketConnection;
import com.welsatia.util.LogUtil;

import java.io.IOException;

public final class DTMFNotifier {

    SocketConnection sc;
    String ip;
    short port;

    public DTMFNotifier(String IP, short port) {
        this.ip = IP;
        this.port = port;
        initConnection();
    }

    public void sendNotification(String msg) {
        try {
            if (sc == null) {
                initConnection();
            }
            if (sc != null) {
                sc.send(msg);
            }
        } catch (Exception e) {
            LogUtil.printToConsole(LogUtil.getStackTrace(e));
            // Closing and dropping the connection after a failed send makes the next notification
            // reconnect.
            try {
                // sc is non-null here because initConnection catches its own errors, so only the
                // send can have thrown.
                sc.CloseConnection();
            } catch (IOException ex) {
                // The socket is dropped either way.
            }
            sc = null;
        }
    }

    public void initConnection() {
        try {
            sc = new SocketConnection(ip, port);
        } catch (Exception e) {
            LogUtil.printToConsole(LogUtil.getStackTrace(e));
        }
    }
}
