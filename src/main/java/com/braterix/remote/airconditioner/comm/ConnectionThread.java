/*
 * Runs one device connection on its own thread. The constructor builds the socket, queue, sender
 * and session; run connects once, then loops on session.pump, which selects, reads and writes.
 * After a failed pump the thread closes the socket and reopens it a second later. When the
 * connection is idle past the keep-alive interval with nothing queued, it sends an echo. Other
 * threads steer the loop through the volatile flags set by halt and setPollingEnabled, and queue
 * commands through getSender. When the loop ends, the connection is closed.
 */
package com.braterix.remote.airconditioner.comm;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

public class ConnectionThread extends Thread {
    private SocketConnection connection;
    private Handler handler;
    private int port;
    private CommandQueue queue = null;
    private CommandSender sender = null;
    private DeviceSession session = null;
    /**
     * Loop condition. Clearing it ends the thread after the current pump, which the selector
     * timeout bounds to about one second.
     */
    private volatile boolean polling = false;
    private int keep_alive_interval_ms = 10000;
    private int buffer_size = 8192;
    /**
     * While false, the loop only sleeps one second per turn and leaves the socket untouched.
     */
    private volatile boolean polling_enabled = false;

    public ConnectionThread(Context context, Handler handler, String host, int port) {
        this.handler = handler;
        this.connection = new SocketConnection(host, port);
        this.queue = new CommandQueue(this.buffer_size, this.connection);
        this.sender = new CommandSender(this.queue);
        this.session = new DeviceSession(this.connection, this.queue, handler);
        this.host = host;
        this.port = port;
        this.polling_enabled = true;
        // Set here rather than in run(), so a halt() that comes before the thread runs still ends it.
        this.polling = true;
    }

    public void setPollingEnabled(boolean b) {
        this.polling_enabled = b;
    }

    public CommandSender getSender() {
        return this.sender;
    }

    public void halt() {
        this.polling = false;
    }

    private String host;

    @Override
    public void run() {
        super.run();
        // setConnected tries up to six opens. If all fail, the loop is skipped and run goes
        // straight to disconnect.
        int connected = this.connection.setConnected(true);
        if (connected != 0) {
            this.polling = false;
        }
        int last_keep_alive = (int) SystemClock.uptimeMillis();
        while (this.polling) {
            if (!this.polling_enabled) {
                try {
                    sleep(1000L);
                } catch (InterruptedException e) {
                }
            } else {
                int now = (int) SystemClock.uptimeMillis();
                // Milliseconds since the last keep-alive check.
                int dur = now - last_keep_alive;
                boolean pollres = this.session.pump();
                if (!pollres) {
                    // Reconnect after a failed poll.
                    if (this.polling) {
                        this.connection.setConnected(false);
                        try {
                            sleep(1000L);
                        } catch (InterruptedException e2) {
                        }
                        this.connection.setConnected(true);
                    }
                } else if (dur > this.keep_alive_interval_ms) {
                    if (this.queue.isEmpty()) {
                        this.sender.echoHost("KEEP ALIVE");
                    }
                    last_keep_alive = now;
                }
            }
        }
        this.session.disconnect();
    }
}
