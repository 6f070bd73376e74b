/*
 * The test registers a receiver, starts the SDK, sets tags and a tuid and asks for a log file
 * upload. Each call only records a service start. serve then runs the recorded starts until the
 * uid arrives, and the test prints the did, uid, tags and messages that came back.
 */
package com.pelnelor.push.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelnelor.push.sdk.app.AbstractMsgReceiver;
import com.pelnelor.push.sdk.app.AppBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app, under Robolectric as its Android: it uses the SDK as an app does, against
 * the push server stand-in, which must run first (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static class PrintingReceiver extends AbstractMsgReceiver {
        /**
         * CopyOnWriteArrayList, because onMessage runs on SdkService's worker thread while the
         * test thread reads the list; static, because SdkService makes a new instance for each
         * message.
         */
        static final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(Context context, String content) {
            System.out.println("message received: " + content);
            received.add(content);
        }
    }

    /**
     * The host's part: Android would run SdkService for each intent started; Robolectric only
     * records them, so each goes to a real SdkService here, until done (20 seconds at most).
     */
    static boolean serve(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A deadline rather than a count of rounds, so a slow server still gets the full 20
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Each recorded intent gets a fresh service; startCommand runs onStartCommand,
                // which only queues the work and returns.
                Robolectric.buildService(SdkService.class, intent).create().startCommand(0, 1);
            } else if (done.call()) {
                return true;
            } else {
                // The short pause lets the worker thread and the server make progress between
                // polls.
                Thread.sleep(20);
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PushSDKAPI.registerReceiver(PrintingReceiver.class);
        PushSDKAPI.start(ctx);
        PushSDKAPI.setTags(ctx, new String[]{"news", "sport"}, "utf-8");
        PushSDKAPI.setTuid(ctx, "example-user");
        File log = new File(ctx.getFilesDir(), "example.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("example log: started, tags set, tuid set\n");
        }
        PushSDKAPI.uploadLogWithHttp(ctx, log.getPath());

        // This is the bean that handle updates in place, so the lambda sees the uid as soon as
        // action 17 sets it.
        AppBean appInfo = CommonData.getAppInfo();
        // The result is ignored: on a timeout the run still prints whatever state it reached.
        serve(() -> appInfo.getUid() != 0);
        System.out.println("did: " + PushSDKAPI.getDid(ctx));
        System.out.println("uid: " + appInfo.getUid() + " for tuid " + appInfo.getTuid());
        System.out.println("tags submitted: " + appInfo.isTagSubmit() + " " + AppBean.tags2Json(appInfo.getTags()));
        System.out.println("messages received: " + PrintingReceiver.received);
        PushSDKAPI.stop(ctx);
    }
}
