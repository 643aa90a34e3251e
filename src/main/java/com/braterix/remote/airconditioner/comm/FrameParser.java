/*
 * Reassembles received characters into frames. Characters after start char 7 are collected until
 * '\r' and then appended to an internal buffer; take hands the buffered bytes over and clears the
 * buffer. The start and end characters are never stored, and '\n' is dropped anywhere.
 * SocketConnection dispatches as soon as feed returns a positive length.
 */
package com.braterix.remote.airconditioner.comm;

import java.io.ByteArrayOutputStream;

public class FrameParser {
    private FrameBuffer buffer = null;
    private boolean inFrame = false;
    private char startChar = 7;
    private char endChar = '\r';
    private char skipChar = '\n';
    /**
     * Bytes of the frame in progress, not yet appended to the buffer.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public FrameParser(int capacity) {
        this.buffer = new FrameBuffer();
        this.buffer.capacity = capacity;
        this.buffer.data = new byte[capacity];
    }

    /**
     * Copies the used bytes, then zero-fills and empties the buffer so the next frame starts at
     * offset 0.
     */
    public synchronized FrameBuffer take() {
        FrameBuffer fb = new FrameBuffer();
        fb.data = new byte[this.buffer.length];
        System.arraycopy(this.buffer.data, 0, fb.data, 0, this.buffer.length);
        fb.length = this.buffer.length;
        clear();
        return fb;
    }

    // Collects bytes between the start and end characters; returns the buffered length once a frame ends.
    public int feed(char c) {
        if (c == this.endChar) {
            // If the append would reach capacity, the pending bytes and everything already
            // buffered are discarded. For example, 11990 buffered plus 10 pending equals 12000, so
            // all are dropped.
            if (this.buffer.length + this.bytes.size() >= this.buffer.capacity) {
                this.bytes.reset();
                this.buffer.clear();
                this.inFrame = false;
                return 0;
            }
            copyInto(this.buffer, this.bytes.toByteArray(), this.bytes.size());
            this.bytes.reset();
            this.inFrame = false;
            // Returns the total buffered length. For example, 7,'A','B','\r' on an empty buffer
            // returns 2, while a lone '\r' with an empty buffer returns 0.
            return this.buffer.length;
        } else if (c == this.skipChar) {
            return 0;
        } else {
            // A start character in mid-frame discards the partial frame and begins again.
            if (c == this.startChar) {
                this.inFrame = true;
                this.bytes.reset();
                return 0;
            } else if (!this.inFrame) {
                return 0;
            } else {
                this.bytes.write(c);
                return 0;
            }
        }
    }

    private int reserve(int length) {
        int i = this.buffer.length;
        this.buffer.length += length;
        return i;
    }

    private void clear() {
        this.buffer.clear();
    }

    private synchronized void copyInto(FrameBuffer dst, byte[] src, int len) {
        System.arraycopy(src, 0, dst.data, reserve(len), len);
    }
}
