package app.assets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.lorrarix.util.AppLogicUtil;
import com.lorrarix.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends commands to other apps' services (the voice core "com.lorrarix.txz") through
 * {@link RemoteService#sendInvoke}, with this app's package name as the caller. It binds to
 * "&lt;pkg&gt;.service.TXZService" in &lt;pkg&gt; on the first send, queues sends until the service
 * is connected, and runs the connection listeners on every (re)connection. Posted tasks and sends
 * run in order on one thread.
 */
public class TaskDispatcher {
    private static final TaskDispatcher sInstance = new TaskDispatcher();

    private final Handler mHandler;
    private final Map<String, RemoteService> mServices = new ConcurrentHashMap<>();
    private final Map<String, List<Runnable>> mListeners = new ConcurrentHashMap<>();
    /** Sends waiting for their package's connection; touched on the dispatcher thread only. */
    private final Map<String, List<Runnable>> mPending = new HashMap<>();
    private final Map<String, ServiceConnection> mConnections = new ConcurrentHashMap<>();
    private volatile boolean mForceBackground;

    public interface ResponseCallback {
        void onGetInvokeResponse(TxzReply reply);
    }

    /** A reply of the other side: its bytes, read as text or as a number. */
    public static class TxzReply {
        private final byte[] data;

        public TxzReply(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public String getString() {
            return new String(data);
        }

        /** The reply read as a decimal number ("1" is 1); -1 when it is none. */
        public int getValue() {
            try {
                return Integer.parseInt(getString().trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    public static TaskDispatcher getInstance() {
        return sInstance;
    }

    private TaskDispatcher() {
        HandlerThread thread = new HandlerThread("TaskDispatcher");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void post(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    public boolean isConnected(String pkg) {
        return mServices.containsKey(pkg);
    }

    /**
     * The listener runs after every (re)connection to pkg, and soon after this call when pkg is
     * connected already.
     */
    public void addConnectionListener(String pkg, Runnable listener) {
        List<Runnable> list = mListeners.get(pkg);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            mListeners.put(pkg, list);
        }
        list.add(listener);
        if (isConnected(pkg)) {
            post(listener, 0);
        } else {
            post(() -> bind(pkg), 0);
        }
    }

    /**
     * With force set, the other side's service is bound without raising it to this app's
     * foreground importance.
     */
    public void setForceBackground(boolean force) {
        mForceBackground = force;
    }

    /** Unbinds from every service; the next send binds again. */
    public void exit() {
        post(() -> {
            for (Map.Entry<String, ServiceConnection> e : mConnections.entrySet()) {
                try {
                    AppLogicUtil.get().unbindService(e.getValue());
                } catch (IllegalArgumentException notBound) {
                    LogUtil.w("TaskDispatcher", "not bound to " + e.getKey());
                }
            }
            mConnections.clear();
            mServices.clear();
        }, 0);
    }

    public void sendInvoke(String pkg, String action, byte[] data) {
        invoke(pkg, action, data, null);
    }

    public void send(String pkg, String action, byte[] data) {
        invoke(pkg, action, data, null);
    }

    public void sendCommand(String pkg, String action, byte[] data) {
        invoke(pkg, action, data, null);
    }

    public void dispatch(String pkg, String action, byte[] data, ResponseCallback callback) {
        invoke(pkg, action, data, callback);
    }

    public void sendWithCallback(String pkg, String action, byte[] data, ResponseCallback callback) {
        invoke(pkg, action, data, callback);
    }

    /** The callback gets the reply on the dispatcher thread (a null reply when there is none). */
    public void sendInvokeForResult(String pkg, String action, byte[] data, ResponseCallback callback) {
        invoke(pkg, action, data, callback);
    }

    /**
     * Calls at once on the caller's thread; null when pkg is not connected (a bind is started)
     * or gives no reply.
     */
    public TxzReply sendCommandForReply(String pkg, String action, byte[] data) {
        RemoteService service = mServices.get(pkg);
        if (service == null) {
            post(() -> bind(pkg), 0);
            return null;
        }
        byte[] reply = call(pkg, service, action, data);
        return reply == null ? null : new TxzReply(reply);
    }

    /** A synchronous call to the voice core. */
    public byte[] request(String action, byte[] data) {
        TxzReply reply = sendCommandForReply("com.lorrarix.txz", action, data);
        return reply == null ? null : reply.getData();
    }

    /** The config file "model/&lt;fileName&gt;" from the voice core's assets, or null. */
    public InputStream getFileStream(String fileName) {
        return AssetsUtil.openFromPackages(AppLogicUtil.get(), "model/" + fileName, Collections.singletonList("com.lorrarix.txz"));
    }

    /** The asset dir/fileName of package pkg, or null when it has none. */
    public AssetsUtil.AssetFile getAssetFile(String pkg, String dir, String fileName) {
        InputStream in = AssetsUtil.openFromPackages(AppLogicUtil.get(), dir + "/" + fileName, Collections.singletonList(pkg));
        if (in == null) {
            return null;
        }
        AssetsUtil.AssetFile file = new AssetsUtil.AssetFile(dir + "/" + fileName);
        file.setData(in);
        return file;
    }

    private void invoke(String pkg, String action, byte[] data, ResponseCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                RemoteService service = mServices.get(pkg);
                if (service == null) {
                    List<Runnable> pending = mPending.get(pkg);
                    if (pending == null) {
                        pending = new ArrayList<>();
                        mPending.put(pkg, pending);
                    }
                    pending.add(this);
                    bind(pkg);
                    return;
                }
                byte[] reply = call(pkg, service, action, data);
                if (callback != null) {
                    callback.onGetInvokeResponse(reply == null ? null : new TxzReply(reply));
                }
            }
        }, 0);
    }

    private byte[] call(String pkg, RemoteService service, String action, byte[] data) {
        try {
            return service.sendInvoke(AppLogicUtil.get().getPackageName(), action, data);
        } catch (Exception e) {
            LogUtil.e("TaskDispatcher", "sendInvoke " + pkg + " " + action, e);
            return null;
        }
    }

    /** On the dispatcher thread. */
    private void bind(String pkg) {
        if (mConnections.containsKey(pkg) || AppLogicUtil.get() == null) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                RemoteService service = RemoteService.RemoteServiceStub.asInterface(binder);
                if (service == null) {
                    return;
                }
                post(() -> {
                    mServices.put(pkg, service);
                    LogUtil.d("TaskDispatcher", "connected to " + pkg);
                    List<Runnable> listeners = mListeners.get(pkg);
                    if (listeners != null) {
                        for (Runnable l : listeners) {
                            l.run();
                        }
                    }
                    List<Runnable> pending = mPending.remove(pkg);
                    if (pending != null) {
                        for (Runnable r : pending) {
                            post(r, 0);
                        }
                    }
                }, 0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // the binding stays: the system connects again when the service is back
                LogUtil.w("TaskDispatcher", "disconnected from " + pkg);
                mServices.remove(pkg);
            }
        };
        int flags = Context.BIND_AUTO_CREATE | (mForceBackground ? 0 : Context.BIND_IMPORTANT);
        Intent intent = new Intent(pkg + ".service.TXZService").setPackage(pkg);
        if (AppLogicUtil.get().bindService(intent, connection, flags)) {
            mConnections.put(pkg, connection);
        } else {
            LogUtil.w("TaskDispatcher", "cannot bind to " + pkg);
        }
    }
}
