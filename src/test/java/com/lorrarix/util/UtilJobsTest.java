/*
 * Exercises utility classes under Robolectric with real temp files, loopback sockets and a mock
 * HTTP server. It covers FileConfig lookups and typed values, misses in SharedPreferenceUtil and
 * AssetsUtil, a UdpClient and UdpServer pair, DownloadTask resuming and MD5 checking,
 * AppLogicUtil's background thread and the crash listener's report file. Results produced on other
 * threads land in one-element arrays or synchronized lists and are polled with Await.until.
 */
package com.lorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.assets.AssetsUtil;

import com.lorrarix.Await;
import com.lorrarix.util.download.DownloadListener;
import com.lorrarix.util.download.DownloadTask;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilJobsTest {

    @Test
    public void fileConfigIsSearchedOnTheGivenPathsAndTyped() throws Exception {
        // The file sits in a model subfolder, but the path added below is the temp directory
        // itself with a trailing slash. The lookups pass only if FileConfig looks under model/ of
        // each configured path.
        File dir = Files.createTempDirectory("cfg").toFile();
        new File(dir, "model").mkdir();
        try (FileWriter w = new FileWriter(new File(dir, "model/unit.cfg"))) {
            // "pageCount= 12" has a space after the equals sign. The assertion of 12 requires that
            // space to be handled before the int conversion; otherwise the default 0 would be
            // returned.
            w.write("pageCount= 12\nratio=1.5\nname=car\n");
        }
        FileConfig config = new FileConfig("unit.cfg");
        config.addConfigPathList(Arrays.asList(dir.getPath() + "/"));
        assertEquals(12, (int) config.getSingleConfig("pageCount", int.class, 0));
        assertEquals(1.5, config.getSingleConfig("ratio", double.class, 0.0), 0);
        assertEquals("car", config.getConfig("name", "none").get("name"));
        assertNull(config.getConfig("name", "none").get("none"));

        // the core's config: with no file anywhere, each lookup searches the same fixed paths
        AppLogicUtil.init(RuntimeEnvironment.getApplication());
        TXZFileConfigUtil.getConfig("pageCount");
        // configPathList is read by reflection before and after a second lookup. Equal sizes show
        // that a lookup which finds nothing does not append to the search list.
        int searched = ReflectionHelpers.<List<String>>getStaticField(TXZFileConfigUtil.class, "configPathList").size();
        TXZFileConfigUtil.getConfig("pageCount");
        assertEquals(searched, ReflectionHelpers.<List<String>>getStaticField(TXZFileConfigUtil.class, "configPathList").size());
    }

    @Test
    public void preferencesAndAssets() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceUtil.putLong(app, "currentLanguage", 8L);
        // The default 0L would be returned if the write were lost, so reading back 8 proves the
        // round trip.
        assertEquals(8L, SharedPreferenceUtil.getLong(app, "currentLanguage", 0L));
        assertNull(AssetsUtil.openAsset(app, "no/such.file"));
        // A package list that includes an empty name still gives null for a file that no package
        // holds.
        assertNull(AssetsUtil.openFromPackages(app, "model/x.cfg", Arrays.asList("", "com.lorrarix.txz")));
    }

    @Test
    public void udpClientReachesTheServerOverLoopback() throws Exception {
        int port;
        // Binding a DatagramSocket without a port borrows a free one from the OS. The port is free
        // again once the probe closes, though another process could take it in between.
        try (DatagramSocket probe = new DatagramSocket()) {
            port = probe.getLocalPort();
        }
        UdpServer server = new UdpServer("127.0.0.1", port);
        List<String> got = new ArrayList<>();
        server.setListener(packet -> {
            // The listener may run on another thread, so got is guarded by its own monitor both
            // where datagrams are added and where Await polls.
            synchronized (got) {
                got.add(new String(packet.getData(), packet.getOffset(), packet.getLength()));
            }
        });
        // The pause gives the server time to bind before the client sends. A datagram that reaches
        // an unbound port is simply lost.
        Thread.sleep(200);
        UdpClient client = new UdpClient("127.0.0.1", port);
        client.init();
        client.send("hello".getBytes());
        Await.until("datagrams", () -> {
            synchronized (got) {
                return got.contains("hello");
            }
        });
        // Besides the payload, the client must also send a "connect" datagram of its own. The two
        // arrivals are checked separately, so their order is not asserted.
        Await.until("the connect datagram", () -> {
            synchronized (got) {
                return got.contains("connect");
            }
        });
        client.release();
        server.release();
    }

    @Test
    public void downloadResumesFromThePartialFileAndChecksTheMd5() throws Exception {
        byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) {
            // Each byte is i*7 cut to 8 bits, so the content varies and a wrong offset changes the
            // MD5. Example: byte 40 is 280 & 0xff, which is 24.
            body[i] = (byte) (i * 7);
        }
        List<String> ranges = new ArrayList<>();
        MockWebServer http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                if (range != null && request.getPath().equals("/whole.bin")) {
                    // this path's server ignores ranges and sends the whole file
                    return new MockResponse().setBody(new Buffer().write(body));
                }
                // A request without Range gets only a Content-Length of 5000. A ranged request
                // gets 206 and the bytes from its start offset, and its Range header is recorded
                // in ranges.
                if (range == null) {
                    return new MockResponse().setHeader("Content-Length", body.length);
                }
                ranges.add(range);
                // For "bytes=2000-" the text between index 6 and the dash is "2000". Any end of
                // the range is ignored.
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        http.start();
        try {
            File dir = Files.createTempDirectory("dl").toFile();
            try (FileOutputStream partial = new FileOutputStream(new File(dir, "model.bin"))) {
                // A 2000-byte prefix stands for an interrupted download, so the first recorded
                // range has to start at 2000.
                partial.write(body, 0, 2000);
            }
            // Registers StatFs figures for the directory so that storage queries on it get an
            // answer under Robolectric.
            ShadowStatFs.registerStats(dir, 100, 100, 100);
            File whole = new File(dir, "whole");
            Files.write(whole.toPath(), body);
            String[] result = {null};
            // The expected MD5 comes from a full copy of the body in "whole", so success means the
            // resumed file matches it byte for byte. The result array exists because the anonymous
            // listener can only write to an effectively final local.
            DownloadTask task = new DownloadTask(http.url("/model.bin").toString(),
                    MD5Util.generateMD5(whole), new DownloadListener() {
                public void onSuccess(DownloadTask t) {
                    result[0] = "ok";
                }

                public void onFailure(DownloadTask t, int code) {
                    result[0] = "failed " + code;
                }

                public void onProgress(DownloadTask t, int progress) {
                }
            }, dir.getPath(), "model.bin");
            task.run();
            Await.until("download result", () -> result[0] != null);
            assertEquals("ok", result[0]);
            assertTrue(ranges.get(0).startsWith("bytes=2000-"));
            assertEquals(MD5Util.generateMD5(whole), MD5Util.generateMD5(new File(dir, "model.bin")));

            // a complete file that fails the md5 is fetched again from the start, here with no one listening
            Files.write(new File(dir, "model.bin").toPath(), new byte[body.length]);
            // With a null listener there is no callback, so the test polls isDownloadSuccess
            // instead.
            DownloadTask again = new DownloadTask(http.url("/model.bin").toString(), MD5Util.generateMD5(whole), null, dir.getPath(), "model.bin");
            again.run();
            Await.until("the second download", again::isDownloadSuccess);
            assertTrue(ranges.get(ranges.size() - 1).startsWith("bytes=0-"));

            // a server that ignores the range: the part on disk is overwritten, not added to
            try (FileOutputStream partial = new FileOutputStream(new File(dir, "whole.bin"))) {
                partial.write(body, 0, 2000);
            }
            // /whole.bin answers a ranged request with status 200 and all 5000 bytes. Only
            // replacing the 2000 stale bytes gives the matching MD5; appending would leave 7000.
            DownloadTask ignored = new DownloadTask(http.url("/whole.bin").toString(), MD5Util.generateMD5(whole), null, dir.getPath(), "whole.bin");
            ignored.run();
            Await.until("the download from the start", ignored::isDownloadSuccess);
            assertEquals(MD5Util.generateMD5(whole), MD5Util.generateMD5(new File(dir, "whole.bin")));
        } finally {
            // Shutting down in finally stops the mock server even when an assertion fails.
            http.shutdown();
        }
    }

    @Test
    public void appLogicUtilRunsOnItsThreadsAndWritesCrashReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLogicUtil.init(app);
        assertNotNull(AppLogicUtil.get());
        String[] thread = {null};
        // The task records its thread's name, and the test expects AppLogicUtil's background
        // thread to be called "AppBack".
        AppLogicUtil.runOnBackGround(() -> thread[0] = Thread.currentThread().getName());
        Await.until("background task", () -> thread[0] != null);
        assertEquals("AppBack", thread[0]);
        File dir = Files.createTempDirectory("report").toFile();
        // onCrash is called directly, so no thread actually dies. The listener must write exactly
        // one file into the given directory, and that file must contain the exception message.
        new CrashCommonHandler.CrashListener(dir.getPath()).onCrash(Thread.currentThread(), new IllegalStateException("boom"));
        String[] reports = dir.list();
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(new File(dir, reports[0]).toPath())).contains("boom"));
    }
}
