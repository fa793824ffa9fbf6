package com.lorrarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * STAND-IN for the device's package installer, the host's part that Robolectric's installer leaves
 * out: a committed session installs the package streamed to it in Robolectric's package manager
 * and an uninstall removes one, each reporting to its status receiver as the platform does
 * (status, session id, package name). A package here is a placeholder whose lines
 * "package=..." and "versionName=..." name it; one without them is refused as invalid.
 * Registered for every run in robolectric.properties.
 */
@Implements(PackageInstaller.class)
public class DeviceInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        int status = PackageInstaller.STATUS_SUCCESS;
        try {
            pm.getPackageInfo(packageName, 0);
            shadowOf(pm).removePackage(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            status = PackageInstaller.STATUS_FAILURE;
        }
        report(statusReceiver, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName));
    }

    /** The package is on the device: its bytes in a file of its own, the package's sourceDir. */
    public static void install(String name, String version, byte[] apk) throws IOException {
        File file = File.createTempFile(name + "-", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = file.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void report(IntentSender statusReceiver, Intent result) {
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session keeps what is streamed to it; its commit installs that. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return written;
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            super.commit(statusReceiver);
            int sessionId = ReflectionHelpers.getField(this, "sessionId");
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            try {
                Properties manifest = new Properties();
                manifest.load(new ByteArrayInputStream(written.toByteArray()));
                String name = manifest.getProperty("package");
                String version = manifest.getProperty("versionName");
                if (name == null || version == null) {
                    result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
                } else {
                    install(name, version, written.toByteArray());
                    result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, name);
                }
            } catch (IOException e) {
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE);
            }
            report(statusReceiver, result);
        }
    }
}
