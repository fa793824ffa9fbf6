/*
 * Drives the update centre end to end under Robolectric: the boot service's handler-scheduled
 * runs, patch and full downloads, backups, the rollback flag and blacklist, the broadcast install
 * and uninstall queue, the session-based installer and the About page's upgrade button. Tests
 * share a fake /sdcard/txz tree and the process-wide RollbackManager singleton, so each test both
 * starts and ends by wiping them. Helpers read installed versions from the shadow package manager
 * and the next scheduled time on a handler's looper. Await.until polls for work that finishes on
 * background threads.
 */
package com.lorrarix.appupdatecenter;

import static com.lorrarix.aipal.view2.HelpCentreTest.click;
import static com.lorrarix.aipal.view2.HelpCentreTest.open;
import static com.lorrarix.aipal.view2.HelpCentreTest.shown;
import static com.lorrarix.aipal.view2.HelpPagesTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.lorrarix.Await;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.view2.AboutFragment;
import com.lorrarix.appupdatecenter.bean.UpdateResult;
import com.lorrarix.appupdatecenter.component.download.DownloadListener;
import com.lorrarix.appupdatecenter.component.download.DownloadTask;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.PackageManager;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.appupdatecenter.service.AppUpdateService;
import com.lorrarix.stubs.DeviceInstaller;
import com.lorrarix.stubs.Servers;
import com.lorrarix.ui.activity.SdkEmptyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UpdateCentreTest {
    /**
     * Package names of the core and the adapter, used for installed-version lookups, file names
     * under updateCache and rollback, and stub APK paths.
     */
    static final String TXZ = "com.lorrarix.txz", ADAPTER = "com.lorrarix.smartadapter";
    /**
     * One day in milliseconds, 86,400,000; after a successful run the next run must be scheduled
     * exactly this far past the current uptime.
     */
    static final long DAY = 24 * 60 * 60 * 1000;
    AppRun run;

    @Before
    public void device() throws Exception {
        // Cleans first as well, in case an earlier test in the same process left files or a cached
        // blacklist behind.
        cleanUp();
        run = new AppRun();
        // Gives the download cache 100,000 free and available blocks so free-space checks pass;
        // the back-off test re-registers it with none free.
        ShadowStatFs.registerStats("/sdcard/txz/downloadCache", 100_000, 100_000, 100_000);
    }

    @After
    public void cleanUp() {
        // the update centre keeps the blacklist in memory for the process, which outlives a test
        ReflectionHelpers.setField(RollbackManager.getInstance(), "mBlackItemList", null);
        // Every file or directory the update centre writes under /sdcard/txz; delete handles both
        // kinds.
        for (String name : new String[]{"downloadCache", "rollback", "updateCache", "blackList", "rollbackFlag"}) {
            delete(new File("/sdcard/txz", name));
        }
    }

    /**
     * Deletes recursively, children first, because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain or missing file, which ends the recursion. Failed deletes
     * are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * For example, apk(TXZ, "3.2.9") gives stubs/data/packages/com.lorrarix.txz-3.2.9.apk.
     */
    static Path apk(String pkg, String version) {
        return Paths.get("stubs/data/packages", pkg + "-" + version + ".apk");
    }

    /** The device has the package (the host's part). */
    static void has(String pkg, String version) throws Exception {
        DeviceInstaller.install(pkg, version, Files.readAllBytes(apk(pkg, version)));
    }

    /**
     * Returns the installed versionName, or null if the lookup throws, as it does for an absent
     * package; the uninstall check compares against null.
     */
    String installed(String pkg) {
        try {
            return run.app.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drains recorded activity starts until one targets SdkEmptyActivity, skipping intents with no
     * component or another class. Running out of intents gives null and fails the assertion.
     */
    void adapterRestarted() {
        Intent started;
        do {
            started = shadowOf(run.app).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null || !SdkEmptyActivity.class.getName().equals(started.getComponent().getClassName())));
        assertTrue("the adapter is restarted", started != null);
    }

    /**
     * The looper's next task time in milliseconds. Tests compare it with
     * SystemClock.uptimeMillis() plus a delay to check how far ahead the next run is queued.
     */
    static long nextRun(Handler handler) {
        return shadowOf(handler.getLooper()).getNextScheduledTaskTime().toMillis();
    }

    @Test
    public void bootUpdatesTheCoreByPatchThenRunsAgainADayLater() throws Exception {
        run.sync(0, "u1", "[]");
        // Counts the downloads recorded so far, so this run's first download can be picked out by
        // index.
        int fetched = Servers.downloads().size();
        // The boot service schedules its update runs on this handler.
        Handler handler = ReflectionHelpers.getField(AppRun.boot(run.app), "mHandler");
        // The core's updateCache record is written once an update completes. The wait allows up to
        // 20 s because the work runs off the test thread.
        Await.until("the record of the update", () -> new File("/sdcard/txz/updateCache/" + TXZ).exists(), 20000);
        assertEquals("3.3.0", installed(TXZ));
        assertTrue(new String(Files.readAllBytes(Paths.get("/sdcard/txz/updateCache/" + TXZ))).contains("Faster wake-up"));
        // The core came from a patch keyed by the installed 3.2.9 and the target 3.3.0, not from
        // the full package.
        assertEquals("/patches/" + TXZ + "-3.2.9.apk/" + TXZ + "-3.3.0.apk", Servers.downloads().get(fetched));
        File[] backups = new File("/sdcard/txz/rollback").listFiles();
        // Exactly one backup is kept, byte-identical to the 3.2.9 APK that was replaced.
        assertEquals(1, backups.length);
        assertArrayEquals(Files.readAllBytes(apk(TXZ, "3.2.9")), Files.readAllBytes(backups[0].toPath()));
        Await.until("the next run, a day later", () -> nextRun(handler) == SystemClock.uptimeMillis() + DAY);

        // Removes the record so the wait below only succeeds once the second run has written a new
        // one.
        new File("/sdcard/txz/updateCache/" + TXZ).delete();
        // Advancing the looper by a day runs the scheduled update, which this time installs 3.3.1.
        shadowOf(handler.getLooper()).idleFor(Duration.ofMillis(DAY));
        Await.until("the second update", () -> new File("/sdcard/txz/updateCache/" + TXZ).exists(), 20000);
        assertEquals("3.3.1", installed(TXZ));
        Await.until("the run after that", () -> nextRun(handler) == SystemClock.uptimeMillis() + DAY);
    }

    @Test
    public void aFailedRunIsRetriedAfterTheBackOff() throws Exception {
        // no free storage for the download
        ShadowStatFs.registerStats("/sdcard/txz/downloadCache", 100_000, 0, 0);
        run.sync(0, "u4", "[]");
        AppUpdateService service = AppRun.boot(run.app);
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        // The retry is scheduled 2 × 60,000 = 120,000 ms later, and the core stays at 3.2.9
        // because nothing was downloaded.
        Await.until("the retry, two minutes later", () -> nextRun(handler) == SystemClock.uptimeMillis() + 2 * 60_000, 20000);
        assertEquals("3.2.9", installed(TXZ));

        // the service is stopped: its work thread ends with the retry
        service.onDestroy();
        HandlerThread work = ReflectionHelpers.getField(service, "mWorkThread");
        // Waits up to 5 s; the thread must have quit even though a retry was still pending.
        work.join(5000);
        assertFalse(work.isAlive());
    }

    @Test
    public void aCancelledDownloadStopsWithoutRetrying() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        DownloadTask task = new DownloadTask("https://update.example/packages/" + TXZ + "-3.3.0.apk", null, new DownloadListener() {
            @Override
            public void onSuccess(DownloadTask task) {
                heard.add("success");
            }

            @Override
            public void onFailure(DownloadTask task, int errorCode) {
                heard.add("failure " + errorCode);
            }

            @Override
            public void onProgress(DownloadTask task, int progress) {
            }
        });
        task.run();
        task.cancel();
        // Polls up to 600 × 10 ms, 6 s, for any callback. A cancelled task must report neither
        // success nor failure, so the list must still be empty afterwards.
        for (int i = 0; i < 600 && heard.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(), heard);
        assertFalse(task.isDownloadSuccess());
    }

    @Test
    public void coreAndAdapterUpdateTogetherAndRollBackWhenTheAdapterFails() throws Exception {
        has(ADAPTER, "1.0.0");
        run.sync(0, "u2", "[]");
        AtomicReference<UpdateResult> result = new AtomicReference<>();
        // The manager hands its UpdateResult to this setter; the test waits until the reference is
        // non-null.
        AppUpdateServiceManager.getInstance().update(result::set);
        Await.until("the update", () -> result.get() != null, 20000);
        assertTrue(result.get().isUpdateSuccess());
        assertEquals("3.3.0", installed(TXZ));
        assertEquals("1.1.0", installed(ADAPTER));
        // A successful adapter update also restarts the adapter through the trampoline activity.
        adapterRestarted();

        // an app without the update centre's permission can't ask for a rollback
        Intent rollback = new Intent("appUpdateCenter.rollback").putExtra("packageName", ADAPTER);
        // Sent before the permission is granted. Idling the main looper delivers the broadcast,
        // and the absent blacklist file shows it was ignored.
        run.app.sendBroadcast(rollback);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File("/sdcard/txz/blackList").exists());

        // the adapter fails with the new pair: both go back to the backed-up packages, though an
        // earlier backup of the adapter alone is there too
        String pair = new File("/sdcard/txz/rollback").list((dir, name) -> name.startsWith(ADAPTER))[0];
        // Cuts the pair's name at the first '_' after the package name and its separator, then
        // adds "_alone". For example, a backup named <adapter>_a_b gives <adapter>_a_alone, a
        // second backup of the adapter holding the 1.0.0 bytes.
        Files.copy(apk(ADAPTER, "1.0.0"), Paths.get("/sdcard/txz/rollback", pair.substring(0, pair.indexOf('_', ADAPTER.length() + 1)) + "_alone"));
        shadowOf(run.app).grantPermissions("com.lorrarix.aipal.permission.APP_UPDATE_CENTER_ROLLBACK");
        run.app.sendBroadcast(rollback);
        // The rollback is finished when both old versions are installed and the rollbackFlag file
        // is gone.
        Await.until("the rollback", () -> "3.2.9".equals(installed(TXZ)) && "1.0.0".equals(installed(ADAPTER))
                && !new File("/sdcard/txz/rollbackFlag").exists(), 20000);
        adapterRestarted();
        String blackList = new String(Files.readAllBytes(Paths.get("/sdcard/txz/blackList")));
        // The blacklist records the failed pair by the MD5 of each new APK.
        assertTrue(blackList, blackList.contains(Servers.md5(Files.readAllBytes(apk(ADAPTER, "1.1.0")))));
        assertTrue(blackList, blackList.contains(Servers.md5(Files.readAllBytes(apk(TXZ, "3.3.0")))));

        // the failing pair is not offered again
        result.set(null);
        AppUpdateServiceManager.getInstance().update(result::set);
        Await.until("the next run", () -> result.get() != null, 20000);
        // Zero successes: the blacklisted versions are skipped and the core stays at 3.2.9.
        assertEquals(0, result.get().getSuccessCount());
        assertEquals("3.2.9", installed(TXZ));
    }

    @Test
    public void anInterruptedRollbackIsFinishedAtTheNextStart() throws Exception {
        has(TXZ, "3.3.0");
        has(ADAPTER, "1.1.0");
        File dir = new File("/sdcard/txz/rollback");
        dir.mkdirs();
        Path txz = Files.copy(apk(TXZ, "3.2.9"), dir.toPath().resolve("txz"));
        Path adapter = Files.copy(apk(ADAPTER, "1.0.0"), dir.toPath().resolve("adapter"));
        // The flag holds the two backup paths joined by "####", core first and then adapter, as a
        // rollback leaves it while still in progress.
        Files.write(Paths.get("/sdcard/txz/rollbackFlag"), (txz + "####" + adapter).getBytes());
        // At boot the service finds the flag and completes the rollback from both backups.
        AppRun.boot(run.app);
        Await.until("the rollback", () -> "3.2.9".equals(installed(TXZ)) && "1.0.0".equals(installed(ADAPTER))
                && !new File("/sdcard/txz/rollbackFlag").exists(), 20000);
        adapterRestarted();
    }

    /**
     * Registers a receiver for one action and returns the thread-safe list it appends each intent
     * to. The receiver is not unregistered, so it stays registered with the app until the test
     * ends.
     */
    private List<Intent> heard(String action) {
        List<Intent> heard = new CopyOnWriteArrayList<>();
        run.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    @Test
    public void otherAppsInstallAndUninstallThroughTheQueue() throws Exception {
        AppRun.boot(run.app);
        List<Intent> replies = heard("silentInstallPackageResult");
        List<Intent> uninstallReplies = heard("silentUnInstallPackageResult");
        File adapter = File.createTempFile("adapter", ".apk");
        File invalid = File.createTempFile("invalid", ".apk");
        adapter.deleteOnExit();
        invalid.deleteOnExit();
        Files.copy(apk(ADAPTER, "1.1.0"), adapter.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(invalid.toPath(), "not a package".getBytes());
        // The replies arrive in the order the requests were sent. The valid APK gets result 0 and
        // the unreadable one gets -1; the -9 default would show a missing extra.
        run.app.sendBroadcast(new Intent("silentInstallPackage").putExtra("apkPath", adapter.getPath()));
        run.app.sendBroadcast(new Intent("silentInstallPackage").putExtra("apkPath", invalid.getPath()));
        Await.until("both answers", () -> replies.size() == 2, 20000);
        assertEquals(adapter.getPath(), replies.get(0).getStringExtra("apkPath"));
        assertEquals(0, replies.get(0).getIntExtra("result", -9));
        assertEquals(invalid.getPath(), replies.get(1).getStringExtra("apkPath"));
        assertEquals(-1, replies.get(1).getIntExtra("result", -9));
        assertEquals("1.1.0", installed(ADAPTER));

        run.app.sendBroadcast(new Intent("silentUnInstallPackage").putExtra("packageName", ADAPTER));
        Await.until("the uninstall's answer", () -> uninstallReplies.size() == 1, 20000);
        assertEquals(ADAPTER, uninstallReplies.get(0).getStringExtra("packageName"));
        assertEquals(0, uninstallReplies.get(0).getIntExtra("result", -9));
        // The uninstall does not produce extra install replies.
        assertEquals(2, replies.size());
        assertEquals(null, installed(ADAPTER));
    }

    /** The installer's answer for the task's session (the host's part). */
    static void installerSays(int taskId, int status, Intent confirm) throws InterruptedException {
        PackageManager.InstallTask task = null;
        // Polls up to 2000 × 5 ms, 10 s, until PackageManager's current task has this id and has
        // opened a session (id > 0). Then it delivers a PackageInstaller status intent for that
        // session, with the optional confirmation intent.
        for (int i = 0; i < 2000 && (task == null || task.getId() != taskId || task.getSessionId() <= 0); i++) {
            Thread.sleep(5);
            task = ReflectionHelpers.getField(PackageManager.getInstance(), "mCurrentTask");
        }
        PackageManager.getInstance().handleInstallResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, task.getSessionId()).putExtra(Intent.EXTRA_INTENT, confirm));
    }

    @Test
    public void anInstallTheUserMustConfirmIsFailedOnceWhenAbortedAndForgottenWhenDone() throws Exception {
        AppRun.boot(run.app);
        // Lets the boot service finish its main-thread setup before installs are queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = new CopyOnWriteArrayList<>();
        PackageManager.InstallResultCallback callback = new PackageManager.InstallResultCallback() {
            @Override
            public void onFailed(PackageManager.InstallResult result) {
                results.add(result.getInstallTask().getId() + ":" + result.getErrorCode());
            }

            @Override
            public void onSuccess(PackageManager.InstallResult result) {
                results.add(result.getInstallTask().getId() + ":0");
            }
        };
        String path = apk(ADAPTER, "1.1.0").toString();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        int first = PackageManager.getInstance().install(path, ADAPTER, callback);
        installerSays(first, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        installerSays(first, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // Pending user action reaches onFailed with code 2, and the abort that follows reaches
        // onFailed with -1.
        assertEquals(Arrays.asList(first + ":2", first + ":-1"), results);

        // the next one waits for the user, then its time runs out: the package is in, so it succeeded
        int second = PackageManager.getInstance().install(path, ADAPTER, callback);
        installerSays(second, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Handler installer = ReflectionHelpers.getField(PackageManager.getInstance(), "mHandler");
        // Advances the installer's looper past DEFAULT_INSTALL_TIMEOUT. The package is installed,
        // so the timeout reports success (second:0) and the third task can start.
        shadowOf(installer.getLooper()).idleFor(Duration.ofMillis(PackageManager.DEFAULT_INSTALL_TIMEOUT));
        int third = PackageManager.getInstance().install(path, ADAPTER, callback);
        installerSays(third, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(Arrays.asList(first + ":2", first + ":-1", second + ":2", second + ":0", third + ":-1"), results);
        // the installer's own answers for those sessions come late and are let go
        shadowOf(Looper.getMainLooper()).idle();
        // Still five entries: no callback came from those late answers.
        assertEquals(5, results.size());
    }

    @Test
    public void aboutUpgradeRunsAFullUpdateOfAnUnknownBuildAndShowsTheResult() throws Exception {
        // a core build the server does not know: no patch applies to it
        Files.write(Paths.get(run.app.getPackageManager().getPackageInfo(TXZ, 0).applicationInfo.sourceDir),
                "package=com.lorrarix.txz\nversionName=3.2.9\n# a local build\n".getBytes());
        run.sync(0, "u3", "[]");
        int fetched = Servers.downloads().size();
        View about = shown(open(2), AboutFragment.class).requireView();
        // The status text becomes "Upgrade" once the check finds a newer version.
        Await.until("the update check", () -> "Upgrade".equals(text(about, R.id.about_version_status)));
        click(about.findViewById(R.id.about_version_status));
        // Confirming the dialog starts the update, and the status shows "Updating" at once.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upgrade_ok));
        assertEquals("Updating", text(about, R.id.about_version_status));
        Await.until("the update's result", () -> "Latest version".equals(text(about, R.id.about_version_status)), 20000);
        assertEquals("3.3.0", text(about, R.id.about_version_value));
        // With no patch for the local build, the full 3.3.0 package is fetched.
        assertEquals("/packages/" + TXZ + "-3.3.0.apk", Servers.downloads().get(fetched));
    }
}
