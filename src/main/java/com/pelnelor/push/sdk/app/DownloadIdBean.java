package com.pelnelor.push.sdk.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnelor.push.sdk.db.SdkDb;

/**
 * Records download URLs. The url column is unique, so each URL appears at most once.
 */
public class DownloadIdBean {
	private static final String s_table = "download_id";
	private static final String s_colum_primary_key = "_id";
	private static final String s_colum_url = "url";

	SdkDb mDb;
	public DownloadIdBean(SdkDb db) {
		mDb = db;
	}
	
	public void createTableSql() {
		StringBuilder sb = new StringBuilder();

		sb.append("create table IF NOT EXISTS ").append(s_table).append(" (")
				.append(s_colum_primary_key).append(" integer primary key autoincrement,")
				.append(s_colum_url).append(" Text unique")

				.append(");");

		mDb.execSql(sb.toString());
	}

	/**
	 * A second insert of the same URL breaks the unique constraint and is not added. Calls are
	 * serialized on this instance.
	 */
	public final synchronized long insertDownloadId(Context context, String url) {
		long rowId = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(s_colum_url, url);
			rowId = mDb.insert(s_table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return rowId;
	}

	public final int deleteDownloadId(Context context, String url) {
		int count = -1;
		try {
			count = mDb.delete(s_table, "url=?", new String[]{url});
		} catch (Exception e) {
			count = -1;
			e.printStackTrace();
		}
		return count;
	}

	public final int deleteAllDownloadId(Context context) {
		int count = -1;
		try {
			count = mDb.delete(s_table, null, null);
		} catch (Exception e) {
			count = -1;
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns the number of rows matching url, which is 0 or 1 given the unique column, or -1 on
	 * error.
	 */
	public final int checkUrlExist(Context context, String url) {
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery("select * from " + s_table + " where " + s_colum_url + "=?", new String[]{url});
			if (cursor == null)
			{
				return 0;
			}

			return cursor.getCount();
		} catch (Exception e) {	
			e.printStackTrace();
			return -1;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}
}
