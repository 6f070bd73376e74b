package com.pelnelor.push.sdk.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One table that BaseDbManager creates and reaches by its class. table_name is taken from
 * configTableName() when the table is made.
 */
public abstract class BaseTable
{
	protected final String table_name;
	
	public BaseTable()
	{
		table_name = configTableName();
	}
	
	protected abstract String configTableName();
	
	public abstract boolean createTable(SQLiteDatabase db, Context context);
	
	public abstract boolean addIndex(SQLiteDatabase db, Context context);
	
	public abstract boolean addTrigger(SQLiteDatabase db, Context context);
	
	public abstract int delete(SQLiteDatabase db, Context context, String where, String[] whereArgs);
	
	public abstract Uri insert(SQLiteDatabase db, Context context, ContentValues values);
	
	public abstract Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection, String[] selectionArgs,
			String sortOrder);
			
	public abstract int update(SQLiteDatabase db, Context context, ContentValues values, String where, String[] whereArgs);
	
	/**
	 * Runs when the database version goes up. By default the table is kept as it is.
	 */
	public boolean alterTable(SQLiteDatabase db, Context context)
	{
		return false;
	}
	
	public boolean dropTable(SQLiteDatabase db, Context context)
	{
		db.execSQL("DROP TABLE IF EXISTS " + table_name);
		return true;
	}
}
