/*
 * Declares the schema of the app_info table and forwards its CRUD calls straight to SQLiteDatabase
 * using the inherited table_name. createTable builds the statement from the column constants, so
 * renaming a constant changes the column name in new databases. Index and trigger setup are no-ops
 * that report success. insert discards the row id, and alterTable rebuilds the table by dropping
 * it and recreating it, which loses any stored rows.
 */
package com.pelnelor.push.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.push.sdk.db.core.BaseTable;

// 应用的推送设置：AppBean 的各列。
public class AppInfoTable extends BaseTable
{
	@Override
	protected String configTableName()
	{
		// Table name reported to BaseTable.
		return "app_info";
	}
	
	/**
	 * Declared as "integer primary key", so SQLite assigns the id when an insert leaves it out.
	 */
	public static final String	s_colum_primary_key		= "id";
														
	public static final String	s_colum_receiver		= "receiver";
	public static final String	s_colum_tags			= "tags";
	public static final String	s_colum_tag_submit		= "tag_submit";
													
	public static final String	s_colum_uid				= "uid";
	public static final String	s_colum_tuid			= "tuid";
	/**
	 * The constant's name differs from its column name, "last_task_id"; SQL must use the column
	 * name.
	 */
	public static final String	s_colum_receive_taskId	= "last_task_id";
	public static final String	s_colum_charset			= "charset";
														
	@Override
	public boolean createTable(SQLiteDatabase db, Context context)
	{
		StringBuilder createAppInfoTableSql = new StringBuilder();
		// "IF NOT EXISTS" makes repeat calls harmless on an existing table.
		createAppInfoTableSql.append("create table IF NOT EXISTS ").append(table_name).append(" (")
				.append(s_colum_primary_key).append(" integer primary key,")
				.append(s_colum_receiver).append(" Text ,")
				.append(s_colum_tags).append(" Text ,")
				.append(s_colum_tag_submit).append(" integer ,")
				.append(s_colum_uid).append(" integer ,")
				.append(s_colum_tuid).append(" Text ,")
				.append(s_colum_receive_taskId).append(" integer ,")
				.append(s_colum_charset).append(" Text);");
		db.execSQL(createAppInfoTableSql.toString());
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
		// The row id returned by db.insert, including -1 on failure, is dropped; callers always
		// get null.
		db.insert(table_name, null, values);
		return null;
	}
	
	@Override
	public Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		return db.query(table_name, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public int update(SQLiteDatabase db, Context context, ContentValues values, String selection, String[] selectionArgs)
	{
		return db.update(table_name, values, selection, selectionArgs);
	}
	
	@Override
	public boolean alterTable(SQLiteDatabase db, Context context)
	{
		// Drop before create, because "IF NOT EXISTS" would otherwise keep the old columns.
		dropTable(db, context);
		
		createTable(db, context);
		return true;
	}
}
