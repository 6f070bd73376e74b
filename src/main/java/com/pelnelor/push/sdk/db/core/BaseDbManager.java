/*
 * The constructor opens the database and then runs the create, index and trigger steps for every
 * table on each open, not only on first creation. delete, insert and query look up the table
 * instance by class and pass it the open database together with the config's context.
 */
package com.pelnelor.push.sdk.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnelor.push.sdk.db.SdkDb.SdkDbConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the database that a config names and keeps its tables ready: each table is created with
 * its indexes and triggers, and altered when the version goes up. Calls reach a table by its class.
 */
public class BaseDbManager
{
	private final SdkDbConfig								mConfig;
	/**
	 * LinkedHashMap keeps the order in which the classes were passed, so tables are created and
	 * altered in that order; a class passed twice keeps one instance.
	 */
	private final Map<Class<? extends BaseTable>, BaseTable>	mTables	= new LinkedHashMap<>();
	private final SQLiteDatabase							mDb;
															
	@SafeVarargs
	public BaseDbManager(SdkDbConfig config, Class<? extends BaseTable>... tables)
	{
		mConfig = config;
		for (Class<? extends BaseTable> clazz : tables)
		{
			try
			{
				// Each table class needs a no-argument constructor, and BaseTable's constructor
				// reads configTableName at this point.
				mTables.put(clazz, clazz.getDeclaredConstructor().newInstance());
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalArgumentException("table " + clazz.getName() + " can't be made", e);
			}
		}
		final Context context = config.getContext();
		// getWritableDatabase opens the file now. onCreate does nothing, because the loop below
		// builds the tables; when the version rises, onUpgrade runs alterTable on each table
		// before that loop.
		mDb = new SQLiteOpenHelper(context.getApplicationContext(), config.getDbName(), null, config.getVersion())
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				for (BaseTable table : mTables.values())
				{
					table.alterTable(db, context);
				}
			}
		}.getWritableDatabase();
		// Runs on every open, so each createTable, addIndex and addTrigger must be safe to repeat.
		for (BaseTable table : mTables.values())
		{
			table.createTable(mDb, context);
			table.addIndex(mDb, context);
			table.addTrigger(mDb, context);
		}
	}
	
	public SdkDbConfig getConfig()
	{
		return mConfig;
	}
	
	private BaseTable table(Class<? extends BaseTable> clazz)
	{
		BaseTable table = mTables.get(clazz);
		if (table == null)
		{
			// A class not passed to the constructor fails at once instead of giving null.
			throw new IllegalArgumentException("no table " + clazz.getName() + " in this database");
		}
		return table;
	}
	
	public int delete(Class<? extends BaseTable> clazz, String where, String[] whereArgs)
	{
		return table(clazz).delete(mDb, mConfig.getContext(), where, whereArgs);
	}
	
	public Uri insert(Class<? extends BaseTable> clazz, ContentValues values)
	{
		return table(clazz).insert(mDb, mConfig.getContext(), values);
	}
	
	public Cursor query(Class<? extends BaseTable> clazz, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		return table(clazz).query(mDb, mConfig.getContext(), projection, selection, selectionArgs, sortOrder);
	}
}
