/*
 * Runs each SDK request on one background thread. onStartCommand fills CommonData, then queues
 * handle, which switches on the action code. handle either talks to the server through postForm
 * and post, or stores new settings in the AppBean and calls back into PushSDKAPI for the step that
 * does the network work; for example, 13 stores the tags and 12 submits them. All state lives in
 * CommonData's database and beans. The executor handles intents one after another, so two actions
 * never update those beans at the same moment.
 */
package com.pelnelor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelnelor.push.sdk.app.AppBean;
import com.pelnelor.push.sdk.app.LogBean;
import com.pelnelor.push.sdk.app.ReportLog;
import com.pelnelor.push.sdk.db.SdkBean;
import com.pelnelor.push.sdk.db.SdkDb;
import com.pelnelor.push.sdk.inf.IMsgReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the work of every PushSDKAPI call, selected by the int "action" extra, against the push
 * server named by sdk_domain. Intents are handled in order on one worker thread.
 */
public class SdkService extends Service {

    private static final String Tag = "SdkService";
    private static final String UTF8 = "utf-8";
    /**
     * Static, so every service instance in the process shares one queue: a second intent waits
     * until the first one's network work is done.
     */
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the calling thread before the task is queued, so handle finds CommonData filled;
        // init returns at once when the database is the one already open.
        CommonData.init(this);
        s_worker.execute(new Runnable() {
            @Override
            public void run() {
                // A missing action extra reads as 0, which falls to the default case and does
                // nothing.
                handle(intent.getIntExtra("action", 0), intent);
            }
        });
        // If the process is killed, tasks still waiting in the executor are gone, and the service
        // is not recreated to replay them.
        return START_NOT_STICKY;
    }

    /**
     * Every failure, whether network, JSON or number parsing, is caught and logged below. One bad
     * action therefore neither stops the worker thread nor reaches the caller, and what was saved
     * before the failure stays saved.
     */
    private void handle(int action, Intent intent) {
        AppBean appInfo = CommonData.getAppInfo();
        SdkDb db = CommonData.getAppDb();
        try {
            switch (action) {
                case 9:
                    login(appInfo, db);
                    break;
                case 10:
                    appInfo.setReceiverClass(intent.getStringExtra("class_call_back"));
                    appInfo.save2Db(db);
                    PushSDKAPI.login(this);
                    break;
                case 11:
                    PushSDKAPI.login(this);
                    break;
                case 12:
                    if (appInfo.isTagSubmit()) break;
                    String charset = appInfo.getCharset();
                    // The tags go as one JSON array text, form-encoded in their own charset, so
                    // GBK tags reach the server as GBK percent-escapes; the charset name is also
                    // sent as a field.
                    String answer = postForm("/tags", charset, "did", PushSDKAPI.getDid(this),
                            "tags", AppBean.tags2Json(appInfo.getTags()).toString(), "charset", charset);
                    // Only the trimmed answer ok marks the tags submitted; any other body leaves
                    // the flag unset, so a later action 12 sends them again.
                    if ("ok".equals(answer)) {
                        appInfo.tagSubmitOk();
                        appInfo.save2Db(db);
                    }
                    break;
                case 13:
                    appInfo.setTags(intent.getStringArrayExtra("tags"));
                    appInfo.setCharset(intent.getStringExtra("tags_charset"));
                    appInfo.save2Db(db);
                    PushSDKAPI.sumbitTags(this);
                    break;
                case 17:
                    String uid = postForm("/uid", UTF8, "did", PushSDKAPI.getDid(this), "tuid", appInfo.getTuid());
                    // The answer must be a plain decimal number; anything else throws
                    // NumberFormatException, which handle logs, and the stored uid stays as it
                    // was.
                    appInfo.setUid(Long.parseLong(uid));
                    appInfo.save2Db(db);
                    break;
                case 18:
                    appInfo.setTuid(intent.getStringExtra("tuid"));
                    appInfo.save2Db(db);
                    PushSDKAPI.getUid2(this);
                    break;
                case 19:
                    // A missing filePath extra gives null, and the File constructor then throws,
                    // which handle logs.
                    File file = new File(intent.getStringExtra("filePath"));
                    if (!file.isFile()) {
                        Log.w(Tag, "no log file to upload: " + file);
                        break;
                    }
                    InputStream in = new FileInputStream(file);
                    try {
                        // The whole file is read into memory and sent as one body.
                        post(logPath(), readAll(in), "application/octet-stream");
                    } finally {
                        in.close();
                    }
                    break;
                case 21:
                    reportLogs(appInfo, intent.getStringExtra("logMsg"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(Tag, "action " + action + " failed", e);
        }
    }

    /**
     * Stores the client index the server gives, and hands the new messages to the registered
     * receiver. With no receiver the last task id stays, so the messages come again next time.
     */
    private void login(AppBean appInfo, SdkDb db) throws Exception {
        JSONObject answer = new JSONObject(postForm("/login", UTF8, "did", PushSDKAPI.getDid(this),
                "last", String.valueOf(appInfo.getLastTaskId())));
        SdkBean sdk = new SdkBean();
        sdk.load4Db(db);
        sdk.setClientIndex(answer.getLong("client_index"));
        sdk.save2Db(db);

        String receiver = appInfo.getReceiverClass();
        if (TextUtils.isEmpty(receiver)) return;
        JSONArray messages = answer.getJSONArray("messages");
        for (int i = 0; i < messages.length(); ++i) {
            JSONObject message = messages.getJSONObject(i);
            // A new receiver is built by reflection for each message, so the class needs a
            // reachable no-argument constructor and keeps state between messages only in static
            // fields; a wrong class name throws here and is logged by handle.
            IMsgReceiver msgReceiver = (IMsgReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance();
            msgReceiver.onMessage(this, message.getString("content"));
            // The id is set after onMessage returns but saved only after the loop. If a later
            // message fails, nothing is saved, and the whole batch comes again next time,
            // including messages already delivered.
            appInfo.setLastTaskId(message.getLong("id"));
        }
        appInfo.save2Db(db);
    }

    /**
     * Queues the log, then sends every queued log, one a line; they leave the queue once the
     * server took them.
     */
    private void reportLogs(AppBean appInfo, String logMsg) throws IOException {
        LogBean logs = CommonData.getLog();
        logs.insertLogs(this, String.valueOf(appInfo.getLastTaskId()), logMsg, true);
        List<ReportLog> logList = logs.getLogList(this);
        StringBuilder sb = new StringBuilder();
        // With queued ids 3, 4 and 7, the body has three lines and maxId is 7, which goes to
        // deleteLogs once the server answers ok.
        long maxId = -1;
        for (ReportLog log : logList) {
            sb.append(log.content).append('\n');
            maxId = Math.max(maxId, log.id);
        }
        // A failed post throws before deleteLogs, so the logs stay queued and are sent again with
        // the next report.
        if ("ok".equals(post(logPath(), sb.toString().getBytes(UTF8), "text/plain; charset=utf-8"))) {
            logs.deleteLogs(this, maxId);
        }
    }

    private String logPath() throws IOException {
        // The device id goes in the query string, URL-encoded, because the body holds the log
        // itself.
        return "/log?did=" + URLEncoder.encode(PushSDKAPI.getDid(this), UTF8);
    }

    /**
     * Posts the name, value pairs form-encoded in the charset.
     */
    private String postForm(String path, String charset, String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        // pairs alternates name and value, and only values are encoded; for example, ("did", "d1",
        // "tuid", "a b") gives did=d1&tuid=a+b.
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) sb.append('&');
            sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], charset));
        }
        // After URL-encoding the body is pure ASCII, so US-ASCII bytes are exact; the charset only
        // shapes the percent-escapes.
        return post(path, sb.toString().getBytes("US-ASCII"), "application/x-www-form-urlencoded; charset=" + charset);
    }

    /**
     * Gives the server's answer, trimmed; an answer other than 200 is an IOException.
     */
    private String post(String path, byte[] body, String contentType) throws IOException {
        URL url = new URL("http://" + getString(PushSDK_R.string.sdk_domain()) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // 10 seconds each for connecting and reading; a timeout throws up to handle.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // The response code is read after the body is written, and any code but 200, even
            // another 2xx, fails.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(readAll(in), UTF8).trim();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to end of stream; n is the count filled in each round, which may be less than
        // 8192.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
