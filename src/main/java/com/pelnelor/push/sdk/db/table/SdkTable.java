/*
 * Defines the sdkInfo table with wrappers that pass each call straight to SQLiteDatabase under
 * this table name. It has no alterTable override, so a version upgrade keeps the table and its
 * rows as they are, unlike app_info.
 */
package com.pelnelor.push.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.push.sdk.db.core.BaseTable;

// 每个域名一行：客户端与用户的序号。
public class SdkTable extends BaseTable
{
	@Override
	protected String configTableName()
	{
		return "sdkInfo";
	}
	
	public static final String	s_colum_primary_key		= "id";
	public static final String	s_colum_domain			= "domain";
	public static final String	s_colum_local_id		= "local_id";
	public static final String	s_colum_client_index	= "client_index";
	public static final String	s_colum_usr_index		= "usr_index";
														
	@Override
	public boolean createTable(SQLiteDatabase db, Context context)
	{
		StringBuilder createSdkTableSql = new StringBuilder();
		// IF NOT EXISTS is needed because BaseDbManager calls createTable on every open of the
		// database.
		createSdkTableSql.append("create table IF NOT EXISTS ").append(table_name).append(" (")
				.append(s_colum_primary_key).append(" integer primary key,")
				.append(s_colum_domain).append(" Text ,")
				.append(s_colum_local_id).append(" integer ,")
				.append(s_colum_client_index).append(" integer default -1,")
				.append(s_colum_usr_index).append(" integer default -1);");
		db.execSQL(createSdkTableSql.toString());
		return true;
	}
	
	@Override
	public boolean addIndex(SQLiteDatabase db, Context context)
	{
		return true;
	}
	
	@Override
	public boolean addTrigger(SQLiteDatabase db, Context context)
	{
		return true;
	}
	
	@Override
	public int delete(SQLiteDatabase db, Context context, String whereClause, String[] whereArgs)
	{
		return db.delete(table_name, whereClause, whereArgs);
	}
	
	@Override
	public Uri insert(SQLiteDatabase db, Context context, ContentValues values)
	{
		// The rowid from insert, -1 on failure, is dropped and null returned, so callers can't
		// tell whether a row was added.
		db.insert(table_name, null, values);
		return null;
	}
	
	@Override
	public Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		// No grouping or having clause is applied.
		return db.query(table_name, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public int update(SQLiteDatabase db, Context context, ContentValues values, String selection, String[] selectionArgs)
	{
		return db.update(table_name, values, selection, selectionArgs);
	}
}
