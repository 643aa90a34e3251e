package com.braterix.remote.airconditioner.comm;

public class QueueFlusher {
    private SocketConnection connection;
    private CommandQueue queue = null;
    private FrameBuffer snapshot = null;

    public QueueFlusher(SocketConnection con, CommandQueue q) {
        this.connection = con;
        this.queue = q;
        this.snapshot = new FrameBuffer();
    }

    /**
     * Writes everything queued. The queue is cleared only when the write succeeds, so a failed
     * write leaves the commands for the next attempt. The queue stays locked from the copy to the
     * clear, so a command queued meanwhile is not cleared unsent. Returns 0 or -1.
     */
    public int flush() {
        synchronized (this.queue) {
            this.snapshot = this.queue.snapshot();
            int writeRc = this.connection.write(this.snapshot.length, this.snapshot.data);
            if (writeRc >= 0) {
                this.queue.clear();
            }
            return writeRc;
        }
    }
}
