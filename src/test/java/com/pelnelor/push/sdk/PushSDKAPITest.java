/*
 * Each test calls PushSDKAPI, lets serve hand the started intents to SdkService, and checks the
 * outcome in the SDK database and in the server's own state, read over HTTP. The server process
 * starts once for the class and is polled until it accepts connections. After each test the
 * receiver is unregistered and the database closed, so the next start opens it anew.
 */
package com.pelnelor.push.sdk;

import static com.pelnelor.push.sdk.ExampleHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.pelnelor.push.sdk.app.AbstractMsgReceiver;
import com.pelnelor.push.sdk.app.AppBean;
import com.pelnelor.push.sdk.db.DeviceBean;
import com.pelnelor.push.sdk.db.SdkBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The public API through SdkService, against the push server stand-in on sdk_domain's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSDKAPITest {

    private static Process server;

    public static class Receiver extends AbstractMsgReceiver {
        /**
         * Never cleared between tests, so the tests check contains or compare sizes against a
         * count taken earlier.
         */
        static final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(Context context, String content) {
            received.add(content);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server source file with the java launcher and writes its output to
        // target/push-server.log; both relative paths need the module root as working directory.
        server = new ProcessBuilder("java", "stubs/PushServer.java").redirectErrorStream(true)
                .redirectOutput(new File("target/push-server.log")).start();
        // Up to 200 tries 100 ms apart, about 20 seconds, before giving up.
        for (int i = 0; i < 200; ++i) {
            try (Socket socket = new Socket("localhost", 8600)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("push server did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void closeDb() {
        PushSDKAPI.unRegisterReceiver();
        CommonData.getAppDb().close();
    }

    /**
     * POST when form is given, otherwise GET; an error status throws from getInputStream and fails
     * the test.
     */
    private static String http(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8600" + path).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The server reports its view of this device as JSON, keyed by the did.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(http("/state?did=" + PushSDKAPI.getDid(ctx), null));
    }

    /**
     * A fresh bean loaded from the database shows what was saved, not the in-memory bean that
     * handle may have changed without saving yet.
     */
    private AppBean storedAppInfo() {
        AppBean appInfo = new AppBean();
        appInfo.load4Db(CommonData.getAppDb());
        return appInfo;
    }

    @Test
    public void messagesReachTheRegisteredReceiverAlsoAfterARestart() throws Exception {
        // The message reaches the server before any receiver is registered.
        http("/send", "content=first");
        PushSDKAPI.start(ctx);
        PushSDKAPI.login(ctx);
        SdkBean sdk = new SdkBean();
        // load4Db must succeed and the row must be enabled, both read fresh on each poll.
        assertTrue(serve(() -> sdk.load4Db(CommonData.getAppDb()) && sdk.isEnable()));
        // The stored client_index must equal the one the server handed out.
        assertEquals(state().getLong("client_index"), sdk.getClientIndex());
        // no receiver yet: the message stays on the server
        assertEquals(0, CommonData.getAppInfo().getLastTaskId());

        PushSDKAPI.registerReceiver(Receiver.class);
        PushSDKAPI.start(ctx);
        assertTrue(serve(() -> Receiver.received.contains("first") && storedAppInfo().getLastTaskId() > 0));
        assertEquals(Receiver.class.getName(), storedAppInfo().getReceiverClass());

        // Closing here makes the next start reopen the database, so the receiver and last task id
        // come from disk, as after a restart.
        CommonData.getAppDb().close();
        // /send answers with the new message's id, which must become the stored last task id.
        long last = Long.parseLong(http("/send", "content=second"));
        PushSDKAPI.start(ctx);
        assertTrue(serve(() -> Receiver.received.contains("second")));
        // first is delivered exactly once, even after the reopen.
        assertEquals(1, Receiver.received.stream().filter("first"::equals).count());
        assertTrue(serve(() -> storedAppInfo().getLastTaskId() == last));
    }

    @Test
    public void stopClearsTheReceiverAndStopsTheService() throws Exception {
        PushSDKAPI.registerReceiver(Receiver.class);
        PushSDKAPI.start(ctx);
        PushSDKAPI.setTuid(ctx, "before-stop");
        // the uid comes after the login: once it is stored, the service is idle
        assertTrue(serve(() -> storedAppInfo().getUid() != 0));
        assertEquals(Receiver.class.getName(), storedAppInfo().getReceiverClass());

        PushSDKAPI.stop(ctx);
        // stop leaves an empty string, not null, as the stored receiver.
        assertEquals("", storedAppInfo().getReceiverClass());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SdkService.class.getName(), stopped.getComponent().getClassName());

        // a start after that carries no action: no login, so nothing is delivered
        int received = Receiver.received.size();
        http("/send", "content=after stop");
        PushSDKAPI.start(ctx);
        PushSDKAPI.setTuid(ctx, "after-stop");
        // Only the tuid step can finish here, so a stored uid shows the service ran these intents;
        // the size check after it shows nothing was delivered.
        assertTrue(serve(() -> {
            AppBean stored = storedAppInfo();
            return stored.getTuid().equals("after-stop") && stored.getUid() != 0;
        }));
        assertEquals(received, Receiver.received.size());
    }

    @Test
    public void tagsAreStoredThenSubmittedInTheirCharset() throws Exception {
        // A non-ASCII tag with GBK checks that the charset reaches the server and is stored there.
        PushSDKAPI.setTags(ctx, new String[]{"新闻", "sport"}, "GBK");
        assertTrue(serve(() -> storedAppInfo().isTagSubmit()));
        JSONObject state = state();
        assertEquals("GBK", state.getString("charset"));
        assertEquals(new JSONArray("[\"新闻\",\"sport\"]").toString(), new JSONArray(state.getString("tags")).toString());

        // An empty array is still a tag set that gets submitted, and the server stores it as [].
        PushSDKAPI.setTags(ctx, new String[0], "GBK");
        assertTrue(serve(() -> {
            AppBean stored = storedAppInfo();
            return stored.isTagSubmit() && stored.getTags().length == 0;
        }));
        assertEquals("[]", state().getString("tags"));
    }

    @Test
    public void tuidGetsItsUidFromTheServer() throws Exception {
        PushSDKAPI.setTuid(ctx, "user-a");
        assertTrue(serve(() -> storedAppInfo().getUid() != 0));
        AppBean stored = storedAppInfo();
        assertEquals("user-a", stored.getTuid());
        assertEquals(state().getLong("uid"), stored.getUid());
    }

    @Test
    public void didIsCreatedOnceAndReused() {
        PushSDKAPI.start(ctx);
        String did = PushSDKAPI.getDid(ctx);
        // The did is 64 lowercase hex characters.
        assertTrue(did, did.matches("[0-9a-f]{64}"));
        assertEquals(did, PushSDKAPI.getDid(ctx));

        CommonData.getAppDb().close();
        PushSDKAPI.start(ctx);
        DeviceBean device = CommonData.getDeviceInfo();
        // Reading the device row after the reopen shows the did came from the database, not from
        // memory.
        device.load4Db();
        assertEquals(did, device.getDid());
        assertEquals(did, PushSDKAPI.getDid(ctx));
    }

    @Test
    public void logFileIsUploadedAndAMissingOneSkipped() throws Exception {
        // Opens the SDK database without starting the SDK.
        CommonData.init(ctx);
        String before = state().getString("log");
        File log = new File(ctx.getFilesDir(), "upload.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("uploaded line\n");
        }
        // The missing file comes first and must be skipped without blocking the upload after it;
        // the server log must then grow by exactly the written text.
        PushSDKAPI.uploadLogWithHttp(ctx, new File(ctx.getFilesDir(), "missing.log").getPath());
        PushSDKAPI.uploadLogWithHttp(ctx, log.getPath());
        assertTrue(serve(() -> !before.equals(state().getString("log"))));
        assertEquals(before + "uploaded line\n", state().getString("log"));
    }

    @Test
    public void reportLogsAreSentAndThenDropped() throws Exception {
        CommonData.init(ctx);
        String before = state().getString("log");
        PushSDKAPI.log(ctx, "report one");
        assertTrue(serve(() -> !before.equals(state().getString("log"))));
        assertEquals(before + "report one\n", state().getString("log"));
        // Once the server has answered ok, the queue of report logs must be empty.
        assertTrue(serve(() -> CommonData.getLog().getLogCount(ctx) == 0));
    }
}
