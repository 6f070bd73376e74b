package com.pelnelor.push.sdk.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.push.sdk.db.SdkDb;
import com.pelnelor.push.sdk.tools.DESUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues report logs with their content encrypted. Rows are read and removed in _id order.
 */
public class LogBean {

	private static final String s_table = "logs";
	private static final String s_colum_primary_key = "_id";
	private static final String s_colum_taskid = "taskid";
	private static final String s_colum_content = "content";
	private static final String s_colum_finished = "finished";

	SdkDb mDb;
	public LogBean(SdkDb db) {
		mDb = db;
	}
	
	public void createTableSql() {
		StringBuilder sb = new StringBuilder();

		sb.append("create table IF NOT EXISTS ").append(s_table).append(" (")
				.append(s_colum_primary_key).append(" integer primary key autoincrement,")
				.append(s_colum_taskid).append(" Text ,").append(s_colum_content).append(" Text ,")
				.append(s_colum_finished).append(" integer")
				.append(");");

		mDb.execSql(sb.toString());
	}

	/**
	 * Returns the new row id, or -1 on an exception.
	 */
	public long insertLogs(Context context, String taskID, String content, boolean isNewLog) {
		long rowId = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(s_colum_taskid, taskID);
			values.put(s_colum_content, DESUtil.encrypt(content));
			values.put(s_colum_finished, isNewLog ? 0 : 1);
			rowId = mDb.insert(s_table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return rowId;
	}

	/**
	 * Removes every log up to and including maxLogID. Pass the largest id from a getLogList batch.
	 * Autoincrement ids are never reused, so logs added later survive.
	 */
	public int deleteLogs(Context context, long maxLogID) {
		int i = -1;
		try {
			i = mDb.delete(s_table, "_id<=?", new String[]{String.valueOf(maxLogID)});
		} catch (Exception e) {
			i = -1;
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Returns logs oldest first, or null on error.
	 */
	public final List<ReportLog> getLogList(Context context) {
		Cursor cursor = null;
		List<ReportLog> logList = new ArrayList<>();
		try {
			cursor = mDb.rawQuery("select _id,taskid,content,finished from logs order by _id", null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String taskID = cursor.getString(1);
					String content = DESUtil.decrypt(cursor.getString(2));
					boolean newLog = cursor.getInt(3) == 0;
					ReportLog taskLog = new ReportLog(id, taskID, content, newLog);
					logList.add(taskLog);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logList = null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return logList;
	}

	/**
	 * Returns -1 when the query fails.
	 */
	public final int getLogCount(Context context) {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = mDb.rawQuery("select count(_id) from logs", null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			count = -1;
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}
}
