package com.lorrarix.aipal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrarix.stubs.Servers;
import com.lorrarix.stubs.VoiceCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): boots the real App under Robolectric with the stand-in voice
 * core and servers, opens the activity given by -Dlaunch.activity (default: the launcher
 * activity, view.MainActivity) with the optional extra -Dlaunch.index, runs the main looper for
 * -Dlaunch.millis, prints the screen's view tree and saves a screenshot in target/launch/.
 * Not a test: surefire runs it only when named, mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Servers.start();
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        // the host's part: Robolectric's media player plays each clip for three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the device has booted: the core has sent its sync, the boot receivers have run, the
        // service they start runs, and there is free storage for downloads
        ShadowStatFs.registerStats("/sdcard/txz/downloadCache", 100_000, 100_000, 100_000);
        core.sync("launch", "[]", 1L);
        AppRun.boot(app);
        String name = System.getProperty("launch.activity", "");
        if (name.isEmpty()) {
            name = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        }
        Intent intent = new Intent(app, Class.forName(name));
        String index = System.getProperty("launch.index", "");
        if (!index.isEmpty()) {
            intent.putExtra("index", Integer.parseInt(index));
        }
        System.out.println("[launcher] application " + app.getClass().getName() + ", opening " + name);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("launch.millis", 2000L);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("[launcher] voice core connected: " + core.appConnected + ", received " + core.actions());
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            System.out.println("[launcher] installed " + info.packageName + " " + info.versionName);
        }
        View root = activity.getWindow().getDecorView();
        dump(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launcher] screenshot " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
