package com.pelnelor.push.sdk.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnelor.push.sdk.app.parser.view.PushSdkDownloadInfo;
import com.pelnelor.push.sdk.db.SdkDb;
import com.pelnelor.push.sdk.tools.DESUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores download tasks, one row per pid. The pid column is unique.
 */
public class DownloadBean {
	private static final String s_table = "download";
	private static final String s_colum_primary_key = "_id";
	private static final String s_colum_url = "url";
	private static final String s_colum_completed = "completed";
	private static final String s_colum_size = "size";
	private static final String s_colum_completed_size = "completedSize";
	private static final String s_colum_md5 = "md5";
	private static final String s_colum_name = "name";
	private static final String s_colum_progressBar = "progressBar";
	private static final String s_colum_autoInstall = "autoInstall";
	private static final String s_colum_autoStart = "autoStart";
	private static final String s_colum_packageName = "packageName";
	private static final String s_colum_localFilePath = "localFilePath";
	private static final String s_colum_localFileName = "localFileName";
	private static final String s_colum_tmpMd5 = "tmpMd5";
	private static final String s_colum_wifiOnly = "wifiOnly";
	private static final String s_colum_taskId = "taskId";
	private static final String s_colum_successLuaText = "successLuaText";
	private static final String s_colum_failureLuaText = "failureLuaText";
	private static final String s_colum_installSuccessLuaText = "installSuccessLuaText";
	private static final String s_colum_interruptLuaText = "interruptLuaText";
	private static final String s_colum_createTime = "createTime";
	private static final String s_colum_aliveTime = "aliveTime";
	private static final String s_colum_pause = "pause";
	private static final String s_colum_pid = "pid";
	private static final String s_colum_management = "management";
	private static final String s_colum_broadcast = "broadcast";

	SdkDb mDb;
	public DownloadBean(SdkDb db) {
		mDb = db;
	}
	
	public void createTableSql() {
		StringBuilder sb = new StringBuilder();

		// getDownload and getDownloads read columns by position, in the order created here: 0 is
		// _id, 23 is pid, 25 is broadcast. Adding or reordering a column shifts every index after
		// it.
		sb.append("create table IF NOT EXISTS ").append(s_table).append(" (")
				.append(s_colum_primary_key).append(" integer primary key autoincrement,")
				.append(s_colum_url).append(" Text ,")
				.append(s_colum_completed).append(" integer ,")
				.append(s_colum_size).append(" integer ,")
				.append(s_colum_completed_size).append(" integer ,")
				.append(s_colum_md5).append(" Text ,")
				.append(s_colum_name).append(" Text ,")
				.append(s_colum_progressBar).append(" integer ,")
				.append(s_colum_autoInstall).append(" integer ,")
				.append(s_colum_autoStart).append(" integer ,")
				.append(s_colum_packageName).append(" Text ,")
				.append(s_colum_localFilePath).append(" Text ,")
				.append(s_colum_localFileName).append(" Text ,")
				.append(s_colum_tmpMd5).append(" Text ,")
				.append(s_colum_wifiOnly).append(" integer ,")
				.append(s_colum_taskId).append(" Text ,")
				.append(s_colum_successLuaText).append(" Text ,")
				.append(s_colum_failureLuaText).append(" Text ,")
				.append(s_colum_installSuccessLuaText).append(" Text ,")
				.append(s_colum_interruptLuaText).append(" Text ,")
				.append(s_colum_createTime).append(" integer default ").append(System.currentTimeMillis()).append(",")
				.append(s_colum_aliveTime).append(" integer default ").append(1209600000).append(",")
				.append(s_colum_pause).append(" integer ,")
				.append(s_colum_pid).append(" integer unique ,")
				.append(s_colum_management).append(" integer ,")
				.append(s_colum_broadcast).append(" text")
				.append(");");

		mDb.execSql(sb.toString());
	}

	/**
	 * Returns 1 if a row was added, 0 if the insert returned a negative id, and -1 on an
	 * exception.
	 */
	public final int insertDownload(Context context, String name, String url, long createTime, long aliveTime, boolean completed, long completedSize,
			boolean progressBar, boolean autoInstall, boolean autoStart, String packageName, 
			String md5, String localFilePath, String localFileName, boolean wifiOnly, String taskId,
			String successLuaText, String failureLuaText, String interruptLuaText, String installSuccessLuaText
			, boolean pause, int pid, boolean management, String broadcast) {
		int count = 0;
		try {
			mDb.beginTransaction();

			ContentValues values = new ContentValues();
			values.put(s_colum_url, url);
			values.put(s_colum_completed, completed ? 1 : 0);
			// size starts at 0 and tmpMd5 starts empty. The updataDownload overloads fill them in
			// later.
			values.put(s_colum_size, 0);
			values.put(s_colum_completed_size, completedSize);
			values.put(s_colum_md5, md5);
			values.put(s_colum_name, name);
			values.put(s_colum_createTime, createTime);
			values.put(s_colum_aliveTime, aliveTime);
			values.put(s_colum_progressBar, progressBar ? 1 : 0);
			values.put(s_colum_autoInstall, autoInstall ? 1 : 0);
			values.put(s_colum_autoStart, autoStart ? 1 : 0);
			values.put(s_colum_packageName, packageName);
			values.put(s_colum_localFilePath, localFilePath);
			values.put(s_colum_localFileName, localFileName);
			values.put(s_colum_tmpMd5, "");
			values.put(s_colum_wifiOnly, wifiOnly ? 1 : 0);
			values.put(s_colum_pause, pause ? 1 : 0);
			values.put(s_colum_taskId, taskId);
			// Script texts are stored encrypted and are decrypted on every read.
			values.put(s_colum_successLuaText, DESUtil.encrypt(successLuaText));
			values.put(s_colum_failureLuaText, DESUtil.encrypt(failureLuaText));
			values.put(s_colum_interruptLuaText, DESUtil.encrypt(interruptLuaText));
			values.put(s_colum_installSuccessLuaText, DESUtil.encrypt(installSuccessLuaText));
			values.put(s_colum_pid, pid);
			values.put(s_colum_management, management);
			values.put(s_colum_broadcast, broadcast);
			if (mDb.insertWithOnConflict(s_table, null, values,
					SQLiteDatabase.CONFLICT_IGNORE) > -1) {
				++count;
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}finally
		{
			// When setTransactionSuccessful was not reached, ending the transaction here rolls the
			// insert back.
			if(mDb!=null && mDb.inTransaction())
				mDb.endTransaction();
		}
		
		return count;
	}

	/**
	 * Returns null when no row has this pid or when reading fails. Index 23 is skipped because the
	 * pid is already known.
	 */
	public final PushSdkDownloadInfo getDownload(Context context, int pid) {
		Cursor cursor = null;
		PushSdkDownloadInfo downloadInfo = null;
		try {
			cursor = mDb.rawQuery("select * from download where pid = '" + pid + "'", null);

			if (cursor != null && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String url = cursor.getString(1);
				boolean completed = cursor.getInt(2) == 1;
				long size = cursor.getLong(3);
				long completedSize = cursor.getLong(4);
				String md5 = cursor.getString(5);
				String name = cursor.getString(6);
				boolean progressBar = cursor.getInt(7) == 1;
				boolean autoInstall = cursor.getInt(8) == 1;
				boolean autoStart = cursor.getInt(9) == 1;
				String packageName = cursor.getString(10);
				String localFilePath = cursor.getString(11);
				String localFileName = cursor.getString(12);
				String tmpMd5 = cursor.getString(13);
				boolean wifiOnly = cursor.getInt(14) == 1;
				String taskId = cursor.getString(15);
				String successLuaText = DESUtil.decrypt(cursor.getString(16));
				String failureLuaText = DESUtil.decrypt(cursor.getString(17));
				String installSuccessLuaText = DESUtil.decrypt(cursor.getString(18));
				String interruptLuaText = DESUtil.decrypt(cursor.getString(19));
				long createTime = cursor.getLong(20);
				long aliveTime = cursor.getLong(21);
				boolean pause = cursor.getInt(22) == 1;
				boolean management = cursor.getInt(24) == 1;
				String broadcast = cursor.getString(25);
				downloadInfo = new PushSdkDownloadInfo(id, name, url, createTime, aliveTime, completed, size,
						completedSize, progressBar, autoInstall, autoStart, packageName, md5, localFilePath
						, localFileName, tmpMd5, wifiOnly, taskId
						, successLuaText, failureLuaText, interruptLuaText, installSuccessLuaText, pause, pid
						, management, broadcast);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return downloadInfo;
	}

	/**
	 * Returns only rows that are not completed, oldest _id first. Returns null on error, which
	 * callers must tell apart from an empty list.
	 */
	public final List<PushSdkDownloadInfo> getDownloads(Context context) {
		Cursor cursor = null;
		List<PushSdkDownloadInfo> lists = new ArrayList<>();
		try {
			cursor = mDb.rawQuery("select * from download where completed=0 order by _id", null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String url = cursor.getString(1);
					boolean completed = cursor.getInt(2) == 1;
					if (completed) {
						continue;
					}
					long size = cursor.getLong(3);
					long completedSize = cursor.getLong(4);
					String md5 = cursor.getString(5);
					String name = cursor.getString(6);
					boolean progressBar = cursor.getInt(7) == 1;
					boolean autoInstall = cursor.getInt(8) == 1;
					boolean autoStart = cursor.getInt(9) == 1;
					String packageName = cursor.getString(10);
					String localFilePath = cursor.getString(11);
					String localFileName = cursor.getString(12);
					String tmpMd5 = cursor.getString(13);
					boolean wifiOnly = cursor.getInt(14) == 1;
					String taskId = cursor.getString(15);
					String successLuaText = DESUtil.decrypt(cursor.getString(16));
					String failureLuaText = DESUtil.decrypt(cursor.getString(17));
					String installSuccessLuaText = DESUtil.decrypt(cursor.getString(18));
					String interruptLuaText = DESUtil.decrypt(cursor.getString(19));
					long createTime = cursor.getLong(20);
					long aliveTime = cursor.getLong(21);
					boolean pause = cursor.getInt(22) == 1;
					int pid = cursor.getInt(23);
					boolean management = cursor.getInt(24) == 1;
					String broadcast = cursor.getString(25);
					PushSdkDownloadInfo downloadInfo = new PushSdkDownloadInfo(id, name, url, createTime, aliveTime, completed, size,
							completedSize, progressBar, autoInstall, autoStart, packageName, md5, localFilePath
							, localFileName, tmpMd5, wifiOnly, taskId
							, successLuaText, failureLuaText, interruptLuaText, installSuccessLuaText, pause, pid, management, broadcast);
					lists.add(downloadInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lists = null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return lists;
	}

	/**
	 * Deletes the row for this pid and also every completed row, whatever its pid.
	 */
	public final int deleteDownloadCompleted(Context context, int pid) {
		int i = -1;
		try {
			i = mDb.delete(s_table, "pid=? or completed=1", new String[]{pid + ""});
		} catch (Exception e) {
			i = -1;
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Deletes rows where createTime < time - aliveTime. Example: createTime 1000, aliveTime 500,
	 * time 1600 gives 1000 < 1100, so that row is removed.
	 */
	public final void deleteDownloadTimeout(Context context, long time) {
		try {
			mDb.delete(s_table, "createTime<(?-alivetime)", new String[]{String.valueOf(time)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These overloads write only the columns they are given. The return value is the number of
	 * rows updated, or -1 on error.
	 */
	public final int updataDownload(Context context, int pid, boolean completed, long completedSize, String tmpMd5, boolean pause) {
		try {
			ContentValues values = new ContentValues();
			values.put(s_colum_completed, completed ? 1 : 0);
			values.put(s_colum_completed_size, completedSize);
			values.put(s_colum_tmpMd5, tmpMd5);
			values.put(s_colum_pause, pause);

			return mDb.update(s_table, values,
					"pid=?", new String[]{pid + ""});
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public final int updataDownload(Context context, int pid, boolean pause) {
		try {
			ContentValues values = new ContentValues();

			values.put(s_colum_pause, pause);

			return mDb.update(s_table, values,
					"pid=?", new String[]{pid + ""});
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public final int updataDownload(Context context, int pid, long size, long completedSize) {
		try {
			ContentValues values = new ContentValues();
			values.put(s_colum_size, size);
			values.put(s_colum_completed_size, completedSize);
			return mDb.update(s_table, values,
					"pid=?", new String[]{pid + ""});
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
