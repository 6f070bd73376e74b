package com.pelnelor.push.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.push.sdk.app.AppBean;
import com.pelnelor.push.sdk.app.DownloadBean;
import com.pelnelor.push.sdk.app.DownloadIdBean;
import com.pelnelor.push.sdk.app.LogBean;
import com.pelnelor.push.sdk.app.LogTaskIdBean;
import com.pelnelor.push.sdk.app.ReportLog;
import com.pelnelor.push.sdk.app.parser.view.PushSdkDownloadInfo;
import com.pelnelor.push.sdk.db.DeviceBean;
import com.pelnelor.push.sdk.db.SdkBean;
import com.pelnelor.push.sdk.db.SdkDb;
import com.pelnelor.push.sdk.db.core.BaseDbManager;
import com.pelnelor.push.sdk.db.table.AppInfoTable;
import com.pelnelor.push.sdk.db.table.SdkTable;
import com.pelnelor.push.sdk.db.table.X32RetryTable;
import com.pelnelor.push.sdk.db.x32DbHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The storage layer: SdkDb and the beans and tables that keep the SDK's state.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SdkDb db;

    @Before
    public void openDb() {
        db = SdkDb.create(ctx);
    }

    @After
    public void closeDb() {
        db.close();
    }

    private SdkDb.SdkDbConfig config(String name, int version) {
        SdkDb.SdkDbConfig config = new SdkDb.SdkDbConfig();
        config.setContext(ctx);
        config.setDbName(name);
        config.setVersion(version);
        return config;
    }

    @Test
    public void sdkDbIsCachedPerKeyOpensInATargetDirectoryAndUpgrades() {
        assertSame(db, SdkDb.create(ctx));

        SdkDb.SdkDbConfig onCard = config("card.db", 1);
        onCard.setTargetDirectory(new File(ctx.getCacheDir(), "sdcard").getPath());
        SdkDb cardDb = SdkDb.create(onCard);
        assertNotSame(db, cardDb);
        assertTrue(new File(ctx.getCacheDir(), "sdcard/card.db").isFile());
        cardDb.close();
        assertNotSame(cardDb, SdkDb.create(onCard));

        SdkDb.create(config("up.db", 1)).close();
        int[] upgraded = new int[2];
        SdkDb.SdkDbConfig up = config("up.db", 2);
        up.setListener((sqLiteDatabase, oldVersion, newVersion) -> {
            upgraded[0] = oldVersion;
            upgraded[1] = newVersion;
        });
        SdkDb.create(up).close();
        assertArrayEquals(new int[]{1, 2}, upgraded);
    }

    @Test
    public void appBeanSavesAndLoadsEveryField() {
        AppBean.createTableSql(db);
        AppBean saved = new AppBean();
        saved.setTags(new String[]{"a", "b"});
        saved.setCharset("GBK");
        saved.setReceiverClass("x.Receiver");
        saved.setTuid("t");
        saved.setUid(7);
        saved.setLastTaskId(42);
        saved.tagSubmitOk();
        saved.save2Db(db);

        AppBean loaded = new AppBean();
        loaded.load4Db(db);
        assertArrayEquals(new String[]{"a", "b"}, loaded.getTags());
        assertEquals("GBK", loaded.getCharset());
        assertEquals("x.Receiver", loaded.getReceiverClass());
        assertEquals("t", loaded.getTuid());
        assertEquals(7, loaded.getUid());
        assertTrue(loaded.isTagSubmit());
        // the last task id survives a reload, and a later save keeps it
        assertEquals(42, loaded.getLastTaskId());
        loaded.setUid(8);
        loaded.save2Db(db);
        AppBean again = new AppBean();
        again.load4Db(db);
        assertEquals(42, again.getLastTaskId());
        // null tags count as none, and save as none
        again.setTags(null);
        assertArrayEquals(new String[0], again.getTags());
        again.save2Db(db);
    }

    @Test
    public void deviceBeanKeepsTheDid() {
        DeviceBean device = new DeviceBean(db);
        device.createTableSql();
        device.setDid("abc");
        device.save2Db();
        DeviceBean loaded = new DeviceBean(db);
        loaded.load4Db();
        assertEquals("abc", loaded.getDid());
    }

    @Test
    public void sdkBeansKeepTheIndexesOfTheSdkDomain() {
        SdkBean.createTableSql(db);
        SdkBean sdk = new SdkBean();
        sdk.setClientIndex(3);
        sdk.setUsrIndex(4);
        sdk.save2Db(db);
        SdkBean loaded = new SdkBean();
        loaded.load4Db(db);
        assertEquals(3, loaded.getClientIndex());
        assertEquals(4, loaded.getUsrIndex());
        try (Cursor cursor = db.rawQuery("select domain from sdkInfo", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(ctx.getString(R.string.sdk_domain), cursor.getString(0));
        }

        BaseDbManager manager = new BaseDbManager(config("manager.db", 1), SdkTable.class);
        com.pelnelor.push.sdk.db.bean.SdkBean bean = new com.pelnelor.push.sdk.db.bean.SdkBean();
        bean.setClientIndex(5);
        bean.setLocalId();
        bean.save2Db(manager);
        com.pelnelor.push.sdk.db.bean.SdkBean reloaded = new com.pelnelor.push.sdk.db.bean.SdkBean();
        reloaded.load4Db(manager);
        assertEquals(5, reloaded.getClientIndex());
        assertEquals(-1, reloaded.getUsrIndex());
        assertEquals(1, reloaded.getLocalId());
    }

    private int insert(DownloadBean downloads, int pid, boolean completed) {
        return downloads.insertDownload(ctx, "app", "http://example.invalid/a.apk", 1000, 500, completed, 0, true, false, true,
                "pkg", "md5", "/sdcard", "a.apk", false, "task", "on success", "on failure", "on interrupt", "on install",
                false, pid, true, "done");
    }

    @Test
    public void downloadBeanKeepsTasksWithTheirScriptsEncrypted() {
        DownloadBean downloads = new DownloadBean(db);
        downloads.createTableSql();
        assertEquals(1, insert(downloads, 1, false));
        assertEquals(0, insert(downloads, 1, false));
        assertEquals(1, insert(downloads, 2, true));

        PushSdkDownloadInfo info = downloads.getDownload(ctx, 1);
        assertEquals("on success", info.successLuaText);
        assertEquals("on failure", info.failureLuaText);
        assertEquals("on interrupt", info.interruptLuaText);
        assertEquals("on install", info.installSuccessLuaText);
        assertEquals("http://example.invalid/a.apk", info.url);
        assertTrue(info.management);
        assertEquals("done", info.broadcast);
        try (Cursor cursor = db.rawQuery("select successLuaText from download where pid=1", null)) {
            assertTrue(cursor.moveToFirst());
            assertNotEquals("on success", cursor.getString(0));
        }

        List<PushSdkDownloadInfo> open = downloads.getDownloads(ctx);
        assertEquals(1, open.size());
        assertEquals(1, open.get(0).pid);
        assertEquals(1, downloads.updataDownload(ctx, 1, 2048, 1024));
        assertEquals(2048, downloads.getDownload(ctx, 1).size);

        downloads.deleteDownloadTimeout(ctx, 1600);
        assertNull(downloads.getDownload(ctx, 1));
    }

    @Test
    public void downloadIdBeanKeepsEachUrlOnce() {
        DownloadIdBean ids = new DownloadIdBean(db);
        ids.createTableSql();
        assertTrue(ids.insertDownloadId(ctx, "u") > 0);
        ids.insertDownloadId(ctx, "u");
        assertEquals(1, ids.checkUrlExist(ctx, "u"));
        assertEquals(1, ids.deleteDownloadId(ctx, "u"));
        assertEquals(0, ids.checkUrlExist(ctx, "u"));
    }

    @Test
    public void logBeanQueuesNewLogsUntilDeleted() {
        LogBean logs = new LogBean(db);
        logs.createTableSql();
        new LogTaskIdBean(db).createTableSql();
        logs.insertLogs(ctx, "t1", "first", true);
        long second = logs.insertLogs(ctx, "t1", "second", false);

        List<ReportLog> list = logs.getLogList(ctx);
        assertEquals("first", list.get(0).content);
        assertTrue(list.get(0).newLog);
        assertFalse(list.get(1).newLog);
        try (Cursor cursor = db.rawQuery("select content from logs", null)) {
            assertTrue(cursor.moveToFirst());
            assertNotEquals("first", cursor.getString(0));
        }
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where name='idx_logs_task'", null)) {
            assertEquals(1, cursor.getCount());
        }

        logs.insertLogs(ctx, "t2", "third", true);
        assertEquals(2, logs.deleteLogs(ctx, second));
        assertEquals(1, logs.getLogCount(ctx));
    }

    @Test
    public void x32DbHandleListsEveryGuidOfTheDomain() {
        x32DbHandle.createTableSql(db);
        x32DbHandle.save2Db(db, "g1".getBytes(), 1);
        x32DbHandle.save2Db(db, "g2".getBytes(), 2);
        List<byte[]> guids = x32DbHandle.load4Db(db);
        assertEquals(2, guids.size());
        assertEquals("g2", new String(guids.get(1)));

        x32DbHandle.delete2Db(db, 1);
        guids = x32DbHandle.load4Db(db);
        assertEquals(1, guids.size());
        assertEquals("g2", new String(guids.get(0)));
    }

    @Test
    public void baseDbManagerCreatesItsTablesAndAltersThemOnUpgrade() {
        ContentValues app = new ContentValues();
        app.put(AppInfoTable.s_colum_tags, "[]");
        ContentValues sdk = new ContentValues();
        sdk.put(SdkTable.s_colum_domain, "d");

        BaseDbManager manager = new BaseDbManager(config("tables.db", 1), AppInfoTable.class, X32RetryTable.class, SdkTable.class);
        manager.insert(AppInfoTable.class, app);
        manager.insert(SdkTable.class, sdk);
        // X32RetryTable is the schema of x32DbHandle's table
        SdkDb tables = SdkDb.create(config("tables.db", 1));
        x32DbHandle.save2Db(tables, "g".getBytes(), 1);
        assertEquals(1, x32DbHandle.load4Db(tables).size());
        tables.close();
        try (Cursor cursor = manager.query(SdkTable.class, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(-1, cursor.getLong(cursor.getColumnIndex(SdkTable.s_colum_client_index)));
        }
        assertEquals(1, manager.delete(AppInfoTable.class, null, null));
        manager.insert(AppInfoTable.class, app);

        // version 2: AppInfoTable drops and recreates its table, the others keep their rows
        manager = new BaseDbManager(config("tables.db", 2), AppInfoTable.class, X32RetryTable.class, SdkTable.class);
        try (Cursor cursor = manager.query(AppInfoTable.class, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        try (Cursor cursor = manager.query(SdkTable.class, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
