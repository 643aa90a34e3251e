/*
 * Ties the socket to framing, flushing and dispatch. During one pump, SocketConnection.poll calls
 * back into feedByte, processResponses, finishFrame and flush. pump sets write interest only while
 * commands are queued.
 */
package com.braterix.remote.airconditioner.comm;

import android.os.Handler;

public class DeviceSession {
    private SocketConnection connection;
    private Handler handler;
    private CommandQueue queue;
    private QueueFlusher flusher = null;
    private FrameParser parser = null;
    private ResponseDispatcher dispatcher = null;

    public DeviceSession(SocketConnection connection, CommandQueue queue, Handler handler) {
        this.handler = handler;
        this.connection = connection;
        this.queue = queue;
        this.flusher = new QueueFlusher(connection, queue);
        // Incoming frames are held in a 12000-byte parse buffer.
        this.parser = new FrameParser(12000);
        this.dispatcher = new ResponseDispatcher(handler, this.parser);
    }

    public int flush() {
        return this.flusher.flush();
    }

    public int feedByte(byte b) {
        return this.parser.feed((char) b);
    }

    public void finishFrame() {
        // The end character closes any partial frame first. Marking the dispatcher stopped makes
        // the next processResponses report end of stream.
        this.parser.feed('\r');
        this.dispatcher.stop();
    }

    public void processResponses() {
        this.dispatcher.dispatch();
    }

    public void disconnect() {
        this.connection.disconnect();
    }

    public boolean pump() {
        boolean hasData = this.queue.hasData();
        this.connection.setWriteInterest(hasData);
        int poll = this.connection.poll(this);
        // False only when poll reports -1, that is, when the channel is closed or was just closed.
        return poll != -1;
    }
}
