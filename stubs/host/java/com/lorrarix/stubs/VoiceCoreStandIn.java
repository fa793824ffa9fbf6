package com.lorrarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.RemoteException;

import app.assets.RemoteService;
import app.assets.TaskDispatcher;

import com.lorrarix.sdk.service.TXZService;
import com.lorrarix.util.AppLogicUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the voice core app (com.lorrarix.txz), a host program that is not part of this
 * project. It is the core's binder service as the SDK binds it under Robolectric: it records every
 * call the app sends, answers the calls that have a reply, and calls the app's own TXZService back
 * as the core would (init success, speak ends). It holds no licence: it never raises the edition.
 */
public class VoiceCoreStandIn extends RemoteService.RemoteServiceStub {
    public static final String CORE = "com.lorrarix.txz";
    public static final String VERSION = "3.2.9";
    private final Application app;
    private final RemoteService appService;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final List<Object[]> received = new ArrayList<>();
    /** The weather text the core answers with; null: it does not answer. */
    public volatile String weather = "Oslo \\u0053unny 21\\u00b0C";
    /** How many weather requests the core got. */
    public volatile int weatherRequests;
    /** Set once the app has connected to this core. */
    public volatile boolean appConnected;

    private VoiceCoreStandIn(Application app, RemoteService appService) {
        this.app = app;
        this.appService = appService;
    }

    /**
     * Binds the core to the app's TXZService and lets the app's bind to the core reach this
     * stand-in.
     */
    public static VoiceCoreStandIn install(Application app) throws Exception {
        // each Robolectric test has its own Application, while AppLogicUtil keeps the JVM's first one
        ReflectionHelpers.setStaticField(AppLogicUtil.class, "application", app);
        // the core's package (the update server's 3.2.9) is on the device (the host's part:
        // Robolectric's package manager)
        DeviceInstaller.install(CORE, VERSION, Files.readAllBytes(Paths.get("stubs/data/packages", CORE + "-" + VERSION + ".apk")));
        // a core of an earlier run in this process is let go: the app binds to this one
        TaskDispatcher.getInstance().exit();
        Intent appIntent = new Intent("com.lorrarix.aipal.service.TXZService").setPackage(app.getPackageName());
        TXZService service = Robolectric.buildService(TXZService.class, appIntent).create().get();
        VoiceCoreStandIn core = new VoiceCoreStandIn(app, RemoteService.RemoteServiceStub.asInterface(service.onBind(appIntent)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CORE + ".service.TXZService").setPackage(CORE),
                new ComponentName(CORE, CORE + ".service.TXZService"), core);
        // the core answers the app's weather requests with its weather text (escaped as the core sends it)
        app.createPackageContext(CORE, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                core.weatherRequests++;
                if (core.weather != null) {
                    app.sendBroadcast(new Intent("com.lorrarix.txz.weatherData")
                            .putExtra("id", intent.getStringExtra("id")).putExtra("weather", core.weather));
                }
            }
        }, new IntentFilter("com.lorrarix.aipal.getWeather"));
        // the core's service is up: the app (re)connects to it
        TaskDispatcher.getInstance().addConnectionListener(CORE, () -> core.appConnected = true);
        return core;
    }

    @Override
    public byte[] sendInvoke(String callerPkg, String action, byte[] data) {
        synchronized (received) {
            received.add(new Object[]{action, data});
        }
        switch (action) {
            case "txz.sdk.init.oversea":
                later("txz.event.initSuccess", null);
                return null;
            case "txz.config.checkVersion":
                return "1".getBytes();
            case "txz.info.getLocalModelInfo":
                return "{\"wakeupModel\":1,\"asrModel\":1,\"ttsModel\":1}".getBytes();
            case "txz.tts.getTxzSpeakName":
                return "Emma".getBytes();
            case "txz.tts.speakText2021":
                try {
                    later("txz.speakText.speak2021.end", String.valueOf(new JSONObject(new String(data)).getInt("taskId")).getBytes());
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            case "txz.ttsUtil.speak":
                try {
                    later("txz.ttsUtil.end", String.valueOf(new JSONObject(new String(data)).getInt("taskId")).getBytes());
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The core's sync broadcast for the free edition (version 0): the core holds no licence, so it
     * never sends a paid one.
     */
    public void sync(String uid, String languageSupport, long language) {
        app.sendBroadcast(new Intent("com.lorrarix.aipal.sync").putExtra("version", 0).putExtra("uid", uid)
                .putExtra("languageSupport", languageSupport).putExtra("language", language));
    }

    /** Sends the app a call from the core at once, e.g. event("txz.event.wakeup.allCmd", json). */
    public byte[] event(String action, byte[] data) {
        try {
            return appService.sendInvoke(CORE, action, data);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private void later(String action, byte[] data) {
        thread.execute(() -> event(action, data));
    }

    /**
     * The payload of the first call of action the core received, waiting up to timeoutMs while
     * the main looper runs (the app's service connection arrives there). Call it on the main thread.
     */
    public byte[] awaitReceived(String action, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (received) {
                for (Object[] call : received) {
                    if (call[0].equals(action)) {
                        return call[1] == null ? new byte[0] : (byte[]) call[1];
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the core did not receive " + action + "; it got " + actions());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** How many times the core received action. */
    public int count(String action) {
        int n = 0;
        synchronized (received) {
            for (Object[] call : received) {
                if (call[0].equals(action)) {
                    n++;
                }
            }
        }
        return n;
    }

    public List<String> actions() {
        List<String> list = new ArrayList<>();
        synchronized (received) {
            for (Object[] call : received) {
                list.add((String) call[0]);
            }
        }
        return list;
    }

    /** The core's process restarts: the app's bindings lose it and get it back. */
    public void restart() {
        ComponentName name = new ComponentName(CORE, CORE + ".service.TXZService");
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(name);
            c.onServiceConnected(name, this);
        }
    }
}
