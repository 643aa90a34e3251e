/*
 * Owns the non-blocking NIO channel to the unit and its selector. open starts a connection and
 * registers for OP_CONNECT; setWriteInterest later re-registers for reads, plus writes while
 * commands are queued. poll runs one select round: it finishes a pending connect, feeds read bytes
 * to the session's parser, and flushes the queue when writable. It returns -1 after closing the
 * channel on end of stream or on an error, and 0 otherwise. setConnected wraps open with retries
 * and also performs the close.
 */
package com.braterix.remote.airconditioner.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class SocketConnection {
    private SocketChannel channel = null;
    private Socket socket = null;
    /**
     * Incremented once per write call that sends all of its bytes.
     */
    public int sentCount = 0;
    private Selector selector = null;
    /**
     * Caps each select at about one second, so the connection thread can see halt and keep time
     * for keep-alives.
     */
    private int selectionTimeoutMs = 1000;
    private int port;

    // The system properties acmeair.unitHost / acmeair.unitPort, when set, replace the given address.
    public SocketConnection(String host, int port) {
        this.host = System.getProperty("acmeair.unitHost", host);
        this.port = Integer.getInteger("acmeair.unitPort", port);
    }

    private String host;

    /**
     * Closing returns 0 if a socket was closed and 1 if none was held. Opening calls open up to
     * six times, sleeping two seconds after each failure; if the sixth attempt fails, after about
     * 12 seconds of waiting, it returns 1. An interrupt during a sleep is printed and retrying
     * continues.
     */
    public int setConnected(boolean isConnected) {
        if (!isConnected) {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
                return 0;
            }
            return 1;
        }
        int attempts = 0;
        while (open() != 0) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            attempts++;
            if (attempts > 5) {
                return 1;
            }
        }
        return 0;
    }

    public int open() {
        // Sets the IPv4 preference properties for the whole process on every open, before the
        // address is resolved.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        try {
            this.channel = SocketChannel.open();
            this.socket = this.channel.socket();
            // Binding has to happen before connect, because Network.bindSocket applies only to an
            // unconnected socket.
            bindToWifiNetwork();
            this.channel.configureBlocking(false);
            // A non-blocking connect usually returns before the connection completes; poll
            // finishes it when OP_CONNECT is selected.
            this.channel.connect(new InetSocketAddress(this.host, this.port));
            // Each open gets a fresh selector, and any previous one is closed so its keys are
            // dropped with it.
            if (this.selector != null) {
                try {
                    this.selector.close();
                } catch (IOException ignored) {
                }
            }
            this.selector = Selector.open();
            this.channel.register(this.selector, SelectionKey.OP_CONNECT);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (IOException ignored) {
                }
            }
            return 1;
        }
    }

    // Binds the socket to the connected Wi-Fi network when it is the device's access point.
    private void bindToWifiNetwork() {
        if (this.socket != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AmbiApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 21 && connectivityManager != null) {
                // Binds to the first connected Wi-Fi network whose SSID contains the fixed marker
                // text and returns. If binding fails, it tries the next network. If nothing
                // matches, the socket keeps default routing.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) AmbiApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            String ssid = wifiManager.getConnectionInfo().getSSID();
                            Log.e("ambiwifi", "bindSocket A: wifi: " + ssid);
                            if (ssid.contains("AcmeAir")) {
                                try {
                                    Log.e("ambiwifi", "bindSocket B: " + ssid);
                                    network.bindSocket(this.socket);
                                    Log.e("ambiwifi", "bindSocket C: " + ssid);
                                    return;
                                } catch (IOException e) {
                                    Log.e("ambiwifi", "bindSocket IOException: " + ssid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setWriteInterest(boolean isInterested) {
        // Does nothing until the connect completes, so the OP_CONNECT registration stays in place
        // meanwhile.
        if (!this.channel.isConnected()) {
            return;
        }
        if (this.channel != null) {
            try {
                // Re-registering updates the interest set of the existing key. Asking for writes
                // only while data waits keeps select from returning at once on every round.
                if (isInterested) {
                    this.channel.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    this.channel.register(this.selector, SelectionKey.OP_READ);
                }
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by CommandQueue.enqueue to cut a waiting select short.
     */
    public void wakeup() {
        if (this.selector != null) {
            this.selector.wakeup();
        }
    }

    public int poll(DeviceSession session) {
        // A reconnect whose open failed leaves the channel closed; that counts as a failed poll, so
        // the connection thread tries again.
        if (!this.channel.isOpen()) {
            return -1;
        }
        try {
            // Blocks until a key is ready, the timeout passes or wakeup is called.
            this.selector.select(this.selectionTimeoutMs);
            Iterator<SelectionKey> i = this.selector.selectedKeys().iterator();
            while (i.hasNext()) {
                SelectionKey sel = i.next();
                // Each key is removed from the selected set so it isn't processed again on the
                // next round.
                i.remove();
                try {
                    if (sel.isValid()) {
                        if (sel.isConnectable() && this.channel.isConnectionPending()) {
                            // A refused or failed connect shows up here as an IOException, which
                            // closes the channel below.
                            this.channel.finishConnect();
                        }
                        if (sel.isReadable()) {
                            // Reads in 2048-byte chunks until read returns 0 (nothing more for
                            // now) or -1 (end of stream).
                            ByteBuffer buff = ByteBuffer.allocate(2048);
                            int rb = this.channel.read(buff);
                            while (true) {
                                int n = rb;
                                if (n <= 0) {
                                    break;
                                }
                                buff.flip();
                                while (buff.hasRemaining()) {
                                    byte b = buff.get();
                                    // A positive return means a complete frame is buffered, so it
                                    // is dispatched before further bytes arrive.
                                    if (session.feedByte(b) > 0) {
                                        session.processResponses();
                                    }
                                }
                                buff.clear();
                                rb = this.channel.read(buff);
                            }
                            if (rb == -1) {
                                // Closes any partial frame and reports end of stream, then returns
                                // -1 so the connection thread reconnects.
                                session.finishFrame();
                                session.processResponses();
                                return closeChannel();
                            }
                        }
                        if (sel.isWritable()) {
                            // QueueFlusher clears the queue only on success; -1 closes the
                            // channel.
                            int fret = session.flush();
                            if (fret == -1) {
                                return closeChannel();
                            }
                        }
                    }
                } catch (CancelledKeyException e) {
                }
            }
            return 0;
        } catch (SocketException e2) {
            return closeChannel();
        } catch (IOException e3) {
            e3.printStackTrace();
            return closeChannel();
        }
    }

    /**
     * Always returns -1, so callers can return its result directly.
     */
    private int closeChannel() {
        try {
            this.channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns -1 when no socket is held or on any exception. Because a non-blocking write may send
     * part of the data or none per call, it loops until every byte is gone.
     */
    public synchronized int write(int length, byte[] data) {
        if (this.socket == null) {
            return -1;
        }
        try {
            ByteBuffer src = ByteBuffer.wrap(data, 0, length);
            int w = 0;
            while (src.hasRemaining()) {
                w += this.channel.write(src);
            }
            if (w != length) {
                return -1;
            }
            this.sentCount++;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same as setConnected(false); its return value is not used.
     */
    public void disconnect() {
        setConnected(false);
    }
}
