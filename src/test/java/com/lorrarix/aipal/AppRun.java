package com.lorrarix.aipal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorrarix.Await;
import com.lorrarix.appupdatecenter.service.AppUpdateService;
import com.lorrarix.stubs.Servers;
import com.lorrarix.stubs.VoiceCoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The running app of a test: the real App with the voice core and the servers. */
public final class AppRun {
    public final App app = (App) RuntimeEnvironment.getApplication();
    public final VoiceCoreStandIn core;

    public AppRun() throws Exception {
        Servers.start();
        core = VoiceCoreStandIn.install(app);
        Await.until("the app connects to the core", () -> core.appConnected);
    }

    /** The core's sync broadcast; a paid version is sent from test code only. */
    public void sync(int version, String uid, String languageSupport) {
        app.sendBroadcast(new Intent("com.lorrarix.aipal.sync").putExtra("version", version)
                .putExtra("uid", uid).putExtra("languageSupport", languageSupport).putExtra("language", 1L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The device boots: the boot receivers run and the update centre's service they start is
     * created (the host's part).
     */
    public static AppUpdateService boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !AppUpdateService.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(AppUpdateService.class, started).create().get();
    }
}
