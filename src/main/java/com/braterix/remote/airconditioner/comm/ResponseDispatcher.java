package com.braterix.remote.airconditioner.comm;

import android.os.Handler;
import android.os.Message;

/**
 * Turns the parser's buffered bytes into a handler Message. The Message's what is the CommandCode
 * ordinal and its obj is a Frame.
 */
public class ResponseDispatcher {
    private Handler handler = null;
    private FrameParser parser = null;
    private FrameBuffer received = null;
    private boolean stopped = false;

    public ResponseDispatcher(Handler handler, FrameParser parser) {
        this.handler = handler;
        this.parser = parser;
        this.received = new FrameBuffer();
        this.stopped = false;
    }

    public void stop() {
        this.stopped = true;
    }

    public void dispatch() {
        // take() empties the parser, so buffered bytes are dispatched at most once.
        this.received = this.parser.take();
        if (this.stopped) {
            // After stop(), the next dispatch reports end of stream as what=-1 with an empty frame,
            // whatever bytes were buffered; frames after a reconnect are dispatched again.
            sendMessage(-1, new Frame('0', "", ""));
            this.stopped = false;
        } else if (this.received.length < 6) {
            return;
        } else {
            // Byte 2 holds the frame type, bytes 4-5 the command code, the payload follows.
            byte[] rescode = {this.received.data[4], this.received.data[5]};
            String code = new String(rescode);
            char type = (char) this.received.data[2];
            // Unknown codes are dropped. The lookup ignores case.
            CommandCode cc = CommandCode.fromCode(code);
            if (cc == null) {
                return;
            }
            Frame frame;
            if (this.received.length < 6) {
                frame = new Frame(type, "", "");
            } else {
                // Payload is the text of the bytes from index 6 on. It is empty when the data
                // is exactly six bytes.
                String payload = HexCodec.toHex(this.received.data, 6, this.received.length - 6);
                frame = new Frame(type, payload, code);
            }
            sendMessage(cc.ordinal(), frame);
        }
    }

    private void sendMessage(int what, Frame frame) {
        Message msg = this.handler.obtainMessage(what, frame);
        msg.sendToTarget();
    }
}
