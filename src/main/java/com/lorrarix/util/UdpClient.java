/*
 * Sends UDP datagrams to one host and port, doing all socket work on a single HandlerThread. init
 * and send only queue messages: message 0 resolves the host, opens an unbound socket and queues
 * the connect payload, and message 1 sends one byte array. Nothing is opened until init is called.
 * If send arrives before initialization, its data is dropped and an init is queued. close and
 * release act on the socket directly from the caller's thread.
 */
package com.lorrarix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {
    private boolean initialized;
    private HandlerThread handlerThread;
    private String host;
    private int port;
    private Handler mHandler;
    private DatagramSocket socket = null;
    private InetAddress address = null;
    /**
     * Sent as the first datagram after each successful initialization, in the platform default
     * charset.
     */
    private String connectPayload = "connect";

    public UdpClient(String host, int port) {
        this.port = port;
        this.host = host;
        this.initialized = false;
        this.handlerThread = new HandlerThread("udpClient");
        this.handlerThread.start();

        // Every message runs on the "udpClient" thread, one at a time, so init and send never run
        // concurrently.
        mHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                UdpClient.this.dispatchMessage(msg);
            }
        };
    }

    private void dispatchMessage(Message msg) {

        switch (msg.what) {
            case 0:
                // A repeated init, including one queued by a send, is ignored once the socket is
                // open.
                if (this.initialized) {
                    Log.d("TXZ", "is init");
                    LogUtil.logd("is init");
                    return;
                }
                LogUtil.logd("init");
                try {
                    // An unbound DatagramSocket takes an ephemeral local port. getByName may do a
                    // DNS lookup, which blocks only this handler thread; it runs first, so a failed
                    // lookup leaves no socket open.
                    this.address = InetAddress.getByName(this.host);
                    this.socket = new DatagramSocket();
                    Log.d("TXZ", "init success, port=" + this.socket.getLocalPort() + ", host = " + this.host);
                    this.initialized = true;
                    // Only queues the send, so the connect datagram goes out after messages
                    // already waiting in the queue.
                    sendConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Queues another init at once with no delay, so an unresolvable host is
                    // retried repeatedly on the handler thread.
                    reinit();
                }
                break;
            case 1:
                if (msg.obj == null) {
                    Log.e("UdpClient", "data is null");
                    return;
                }
                byte[] bytes = (byte[]) msg.obj;
                // The bytes in this message are discarded; the caller must send them again after
                // initialization completes.
                if (!this.initialized) {
                    Log.e("UdpClient", "not init");
                    init();
                    return;
                }
                try {
                    // The port is read when each packet is built, so setPort takes effect for
                    // later sends without reopening the socket.
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, this.address, this.port);
                    this.socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void init() {
        Message msg = new Message();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void reinit() {
        init();
    }

    private void sendConnect() {
        send(this.connectPayload.getBytes());
    }

    public void close() {
        try {
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only where datagrams are sent; the local socket is unaffected.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public void send(byte[] bytes) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = bytes;
        mHandler.sendMessage(msg);
    }


    /**
     * Clearing initialized makes the next send queue a new init, which opens a fresh socket.
     */
    public void release() {
        if (this.socket != null) {
            this.socket.close();
        }
        this.initialized = false;
    }
}
