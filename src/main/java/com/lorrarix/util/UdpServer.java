/*
 * Binds a UDP socket to a given host and port, delivers incoming datagrams to a listener, and
 * sends outgoing datagrams. The constructor queues initialization on a HandlerThread. Binding runs
 * there and is retried every 3000 ms until it succeeds, and success starts a separate receive
 * thread. Sends are queued to the same HandlerThread. They go to the bound address at a port
 * chosen per call, and they are accepted only after initialization. release closes the socket and
 * clears initialized, which ends the receive loop.
 */
package com.lorrarix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpServer {
    private boolean initialized;
    private HandlerThread handlerThread;
    private String host;
    private int port;
    private Handler mHandler;
    private DatagramSocket socket = null;
    private InetAddress address = null;

    /**
     * Receive buffer size in bytes; by standard DatagramSocket behaviour a longer datagram is
     * truncated to 1024 bytes.
     */
    private int SIZE = 1024;
    private UdpListener listener;
    private Thread receiveThread;
    /**
     * The same task object is removed before each new posting, so at most one delayed retry is
     * ever pending.
     */
    private Runnable reinitTask = new Runnable() {
        @Override
        public void run() {
            reinit();
        }
    };

    public UdpServer(String host, int port) {
        this.port = port;
        this.host = host;
        this.initialized = false;
        this.handlerThread = new HandlerThread("udpClient");
        this.handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                UdpServer.this.dispatchMessage(msg);
            }
        };

        // Binding starts immediately; there is no public init method.
        postInit();
    }

    public int getPort() {
        return port;
    }

    private void dispatchMessage(Message msg) {

        switch (msg.what) {
            case 0:
                if (this.initialized) {
                    LogUtil.d("UdpServer::", "is init");
                    return;
                }
                try {
                    this.address = InetAddress.getByName(this.host);
                    // Binds to the given address and port, so the socket only receives on that
                    // address. The same address is later used as the destination for sends.
                    this.socket = new DatagramSocket(this.port, this.address);
                    this.socket.setReuseAddress(true);
                    LogUtil.d("UdpServer::", "init success, port=" + this.port + ", host = " + this.host);
                    this.initialized = true;
                    startReceiving();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Cancels any queued retry before posting a new one 3000 ms later, so failures
                    // do not stack up retries.
                    mHandler.removeCallbacks(reinitTask);
                    mHandler.postDelayed(reinitTask, 3000);
                }
                break;
            case 1:
                try {
                    PackageData packageData = (PackageData) msg.obj;
                    DatagramPacket packet = new DatagramPacket(packageData.mData, packageData.mOffset, packageData.mLength, this.address, packageData.port);
                    this.socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void postInit() {
        LogUtil.d("UdpServer::", "init");
        // A direct init request supersedes any pending delayed retry.
        mHandler.removeCallbacks(reinitTask);
        Message msg = new Message();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void reinit() {
        postInit();
    }

    public interface UdpListener {
        void onReceive(DatagramPacket datagramPacket);
    }

    private void startReceiving() {
        if (receiveThread == null) {
            LogUtil.d("UdpServer::", "create receive thread");
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One buffer and one packet are reused for every receive, so a listener must
                    // read or copy the data inside onReceive before the next datagram overwrites
                    // it.
                    byte[] buf = new byte[SIZE];
                    DatagramPacket dpR = new DatagramPacket(buf, SIZE);

                    // After release clears initialized and closes the socket, the blocked receive
                    // throws an IOException, which is printed. The loop then sees initialized
                    // false and exits.
                    while (initialized) {
                        receive(dpR);
                    }
                }
            });
        }
        receiveThread.setName("udpReceive");
        receiveThread.start();
    }

    public void close() {
        try {
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(UdpListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks until a datagram arrives. Each receive runs on the receive thread, so the listener is
     * called there, not on the handler thread.
     */
    public void receive(DatagramPacket datagramPacket) {
        try {
            socket.receive(datagramPacket);
            if (listener != null) {
                listener.onReceive(datagramPacket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] bytes, int offset, int size, int targetPort) {
        // Checked on the caller's thread, so a send before binding completes is dropped rather
        // than queued.
        if (!initialized) {
            LogUtil.e("UdpServer::", "not init");
            return;
        }
        if (bytes == null || bytes.length == 0) {
            LogUtil.e("UdpServer::", "data is null");
            return;
        }
        // The array is not copied, so changes the caller makes before the handler thread sends it
        // appear in the datagram.
        PackageData packageData = new PackageData(bytes, offset, size, targetPort);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = packageData;
        mHandler.sendMessage(msg);
    }


    /**
     * Carries one queued send from the caller's thread to the handler thread.
     */
    public class PackageData {
        byte[] mData;
        int mOffset;
        int mLength;
        int port;

        public PackageData(byte[] data, int offset, int length, int port) {
            this.mData = data;
            this.mOffset = offset;
            this.mLength = length;
            this.port = port;
        }
    }

    /**
     * Closing the socket also unblocks the receive thread so it can leave its loop.
     */
    public void release() {
        if (this.socket != null) {
            this.socket.close();
        }
        this.initialized = false;
    }
}
