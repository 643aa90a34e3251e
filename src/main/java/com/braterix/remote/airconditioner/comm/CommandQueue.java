/*
 * Holds framed commands in a fixed-size byte buffer until QueueFlusher writes them. enqueue frames
 * a command, appends it and wakes the connection's selector so the next pump turns on write
 * interest. snapshot copies out the pending bytes, and clear empties the buffer after a successful
 * write. Every public method locks the queue, the same lock QueueFlusher holds across its copy,
 * write and clear.
 */
package com.braterix.remote.airconditioner.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CommandQueue {
    private SocketConnection connection;
    /**
     * Counter shared by all enqueue calls that don't supply a usable sequence.
     */
    private int sequence = 0;
    private FrameBuffer buffer = null;

    public CommandQueue(int bufferSize, SocketConnection connection) {
        this.buffer = new FrameBuffer();
        this.buffer.capacity = bufferSize;
        this.buffer.data = new byte[bufferSize];
        this.connection = connection;
    }

    /**
     * Returns the current end as the write offset and advances the length; callers must check for
     * room first.
     */
    private synchronized int reserve(int length) {
        int i;
        i = this.buffer.length;
        this.buffer.length += length;
        return i;
    }

    /**
     * Zero-fills the whole buffer and resets its length to 0.
     */
    public synchronized void clear() {
        this.buffer.clear();
    }

    private synchronized void copyInto(FrameBuffer dst, byte[] src, int len) {
        System.arraycopy(src, 0, dst.data, reserve(len), len);
    }

    public synchronized boolean hasData() {
        return this.buffer.length != 0;
    }

    public synchronized boolean isEmpty() {
        return this.buffer.length == 0;
    }

    public synchronized void enqueue(String command) {
        enqueue(command, null);
    }

    // Frame layout: start byte, two-character sequence, command, end byte.
    public synchronized void enqueue(String command, String sequence) {
        byte[] startByte = {7};
        byte[] endByte = {13};
        byte[] sequenceBytes = new byte[0];
        // A caller's sequence is used only if it has exactly two characters; null, "5" or "123"
        // all fall back to the counter.
        if (sequence == null || sequence.length() != 2) {
            String seq = String.valueOf(this.sequence);
            // Pads 0-9 to two digits, e.g. 7 becomes "07". The values 10-99 are used unpadded.
            if (this.sequence <= 9) {
                seq = "0" + seq;
            }
            sequenceBytes = HexCodec.fromHex(seq);
            this.sequence++;
            // The counter wraps after 99, so generated values run from 0 to 99.
            if (this.sequence > 99) {
                this.sequence = 0;
            }
        } else {
            sequenceBytes = HexCodec.fromHex(sequence);
        }
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        try {
            str.write(startByte);
            str.write(sequenceBytes);
            str.write(HexCodec.fromHex(command));
            str.write(endByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The frame is dropped without notice if it would reach capacity. For example, with
        // capacity 8192 and 8190 bytes queued, a 4-byte frame gives 8194, which is at least 8192,
        // so it is not added. The counter has already advanced for a dropped frame.
        if (this.buffer.length + str.size() >= this.buffer.capacity) {
            return;
        }
        copyInto(this.buffer, str.toByteArray(), str.size());
        // Wakes a select that may be waiting up to a second, so write interest is set promptly.
        this.connection.wakeup();
    }

    /**
     * Copies only the used bytes; the queue itself is left unchanged.
     */
    public synchronized FrameBuffer snapshot() {
        FrameBuffer cpy;
        cpy = new FrameBuffer();
        cpy.data = new byte[this.buffer.length];
        System.arraycopy(this.buffer.data, 0, cpy.data, 0, this.buffer.length);
        cpy.length = this.buffer.length;
        return cpy;
    }
}
