/*
 * Mutable holder for a byte array, its capacity and used length. clear zero-fills the array and
 * resets length and inUse but keeps capacity and array.
 */
package com.braterix.remote.airconditioner.comm;

import java.util.Arrays;

public final class FrameBuffer {
    public int capacity = 0;
    public byte[] data = null;
    public boolean ready = false;
    public boolean inUse = false;
    public int length = 0;
    public int offset = 0;

    public void clear() {
        if (this.data != null) {
            Arrays.fill(this.data, (byte) 0);
        }
        this.length = 0;
        this.inUse = false;
    }
}
