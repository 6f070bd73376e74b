/*
 * Manages the x32retry table, which stores guid strings tagged with a local id and a domain.
 * createTableSql must run before the other calls. save2Db adds a row, load4Db returns every guid
 * for the domain as bytes, and delete2Db looks up the guid for a local id and then deletes every
 * row of the domain carrying that guid. The domain is read once from a string resource into a
 * static field shared by all calls. save2Db and load4Db catch every exception, returning false or
 * the list gathered so far.
 */
package com.pelnelor.push.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnelor.push.sdk.PushSDK_R;

import java.util.ArrayList;
import java.util.List;

public class x32DbHandle
{
	private static final String	s_table				= "x32retry";
	private static final String	s_colum_primary_key	= "_id";
													
	private static final String	s_colum_guid		= "guid";
	private static final String	s_colum_local_id	= "local_id";
	private static final String	s_colum_domain		= "domain";
													
	// Creating the retry table in the database
	public static void createTableSql(SdkDb mDb)
	{
		StringBuilder createRetryTableSql = new StringBuilder();
		// The autoincrement _id keeps insertion order; duplicate guids or local ids are not
		// prevented.
		createRetryTableSql.append("create table IF NOT EXISTS ").append(s_table).append(" (").append(s_colum_primary_key)
				.append(" integer primary key autoincrement,").append(s_colum_guid).append(" Text ,").append(s_colum_local_id)
				.append(" integer ,").append(s_colum_domain).append(" Text );");
				
		mDb.execSql(createRetryTableSql.toString());
	}
	
	/**
	 * Shared across all SdkDb instances; once set, it is never re-read.
	 */
	static String	mDomain;
					
	// Save data to a database
	public static boolean save2Db(SdkDb mDb, byte[] i_guid, int i_local_id)
	{
		try
		{
			if (TextUtils.isEmpty(mDomain))
			{
				mDomain = mDb.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
			}
			
			ContentValues values = new ContentValues();
			// Converts with the platform default charset; load4Db converts back with the same
			// default.
			values.put(s_colum_guid, new String(i_guid));
			values.put(s_colum_domain, mDomain);
			values.put(s_colum_local_id, i_local_id);
			// SQLiteDatabase.insert returns -1 on a constraint error instead of throwing, so true
			// can come back even when no row was added.
			mDb.insert(s_table, null, values);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	// Load data from a database
	public static List<byte[]> load4Db(SdkDb mDb)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		Cursor cursor = null;
		try
		{
			if (TextUtils.isEmpty(mDomain))
			{
				mDomain = mDb.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
			}
			
			String selection = s_colum_domain + "=?";
			String[] selectionArgs =
			{ mDomain };
			cursor = mDb.query(s_table, null, selection, selectionArgs, null, null, null);
			// Only the guid is collected, in the cursor's row order; an exception midway returns
			// the rows read so far.
			while (cursor.moveToNext())
			{
				String guid_str = cursor.getString(cursor.getColumnIndex(s_colum_guid));
				byte[] guid = guid_str.getBytes();
				list.add(guid);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();//释放资源
			}
		}
		return list;
	}
	
	// delete data from a database
	public static void delete2Db(SdkDb mDb, int i_local_id)
	{
		if (TextUtils.isEmpty(mDomain))
		{
			mDomain = mDb.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
		}
		
		String guid_str = null;
		Cursor cursor = null;
		try
		{
			if (TextUtils.isEmpty(mDomain))
			{
				mDomain = mDb.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
			}
			
			String selection = s_colum_domain + "=? and " + s_colum_local_id + "=?";
			String[] selectionArgs =
			{ mDomain, String.valueOf(i_local_id) };
			cursor = mDb.query(s_table, null, selection, selectionArgs, null, null, null);
			// Only the first matching row's guid is used.
			if (cursor.moveToFirst())
			{
				guid_str = cursor.getString(cursor.getColumnIndex(s_colum_guid));// 获取数据
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();//释放资源
			}
		}
		// No matching row, or a failed query, means nothing is deleted.
		if (TextUtils.isEmpty(guid_str))
		{
			return;
		}
		
		// Deletes by guid rather than by local id, so rows with other local ids that share this
		// guid are removed too.
		String selection = s_colum_domain + "=? and " + s_colum_guid + "=?";
		String[] selectionArgs =
		{ mDomain, guid_str };
		// Outside the try block, so exceptions here reach the caller.
		mDb.delete(s_table, selection, selectionArgs);
	}
}
