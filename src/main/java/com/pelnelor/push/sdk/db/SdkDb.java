/*
 * Opens one SQLite database per configuration and keeps it in a static cache, so later create
 * calls with an equal key return the same instance. The constructor opens the file inside the
 * target directory when one is set. Otherwise it opens it through a SQLiteOpenHelper in the app's
 * own database storage, whose upgrade step hands off to the configured listener. Each instance
 * method delegates directly to the wrapped SQLiteDatabase. close closes the database and drops the
 * cache entry, so the next create for that key builds a fresh instance.
 */
package com.pelnelor.push.sdk.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class SdkDb
{
	private static final String						Tag					= "SdkDb";
	/**
	 * Cache of open databases keyed by SdkDbConfig.key(); the ConcurrentHashMap allows lock-free
	 * reads in getInstance.
	 */
	private static ConcurrentHashMap<String, SdkDb>	dbMap				= new ConcurrentHashMap<String, SdkDb>();
	
	private SQLiteDatabase							mDb;
													
	private SdkDbConfig								mConfig;
													
	/**
	 * Fails fast with a RuntimeException on a null config or context, before any file is touched.
	 */
	private SdkDb(SdkDbConfig config)
	{
		if (config == null)
		{
			throw new RuntimeException("dbconfig is null");
		}
		if (config.getContext() == null)
		{
			throw new RuntimeException("android context is null");
		}
		
		// A null, empty or whitespace-only directory skips this path; on this path the version and
		// listener are never used.
		if (config.getTargetDirectory() != null && config.getTargetDirectory().trim().length() > 0)
		{
			mDb = createDbFileOnSdCard(config.getTargetDirectory(), config.getDbName());
		}
		
		// mDb is still null here when no target directory was given.
		if (mDb == null)
		{
			// The application context is passed to the helper; getWritableDatabase runs onUpgrade
			// when the stored version is below config.getVersion().
			mDb = (new SqliteDbHelper(config.getContext().getApplicationContext(), config.getDbName(), config.getVersion(),
					config.getListener())).getWritableDatabase();
		}
		
		mConfig = config;
	}
	
	/**
	 * Double-checked lookup: the first get avoids the lock on a hit, and the second get inside the
	 * lock stops two threads from both constructing and caching a database for the same key.
	 */
	private static SdkDb getInstance(SdkDbConfig config)
	{
		SdkDb sb = dbMap.get(config.key());
		if (sb == null)
		{
			synchronized (SdkDb.class)
			{
				sb = dbMap.get(config.key());
				if (sb == null)
				{
					sb = new SdkDb(config);
					dbMap.put(config.key(), sb);
				}
			}
		}
		return sb;
	}
	
	/**
	 * The defaults give name "pushsdk.db", version 1 and no directory, so the key is
	 * "pushsdk.dbnull".
	 */
	public static SdkDb create(Context ctx)
	{
		SdkDbConfig config = new SdkDbConfig();
		config.setContext(ctx);
		return create(config);
	}
	
	public static SdkDb create(SdkDbConfig config)
	{
		return getInstance(config);
	}
	
	public SdkDbConfig getConfig()
	{
		return mConfig;
	}
	
	/**
	 * 在SD卡创建数据库
	 */
	private SQLiteDatabase createDbFileOnSdCard(String sdcardPath, String dbName)
	{
		// Missing parent directories are created first; both branches then point at the file
		// dbName inside the directory.
		File targetDirectory = new File(sdcardPath);
		if (!targetDirectory.exists())
		{
			targetDirectory.mkdirs();
			targetDirectory = new File(targetDirectory, dbName);
		}
		else
		{
			targetDirectory = new File(targetDirectory, dbName);
		}
		return SQLiteDatabase.openOrCreateDatabase(targetDirectory, null);
	}
	
	/**
	 * The cache entry is removed only when the database was open. Callers still holding this
	 * instance keep a closed database.
	 */
	public void close()
	{
		if (mDb.isOpen())
		{
			mDb.close();
			String name = mConfig.key();
			if (dbMap.containsKey(name))
			{
				dbMap.remove(name);
			}
		}
	}
	
	public static class SdkDbConfig
	{
		private Context				mContext;
		/**
		 * Default file name; with version 1 below, these are the values a config carries unless
		 * its setters are called.
		 */
		private String				mDbName			= "pushsdk.db";
		private int					mVersion		= 1;
		private boolean				mDebug			= true;
		private DbUpgradListener	mListener;
		private String				mTargetDirectory;
													
		public Context getContext()
		{
			return mContext;
		}
		
		public void setContext(Context mContext)
		{
			this.mContext = mContext;
		}
		
		public String getDbName()
		{
			return mDbName;
		}
		
		public void setDbName(String mDbName)
		{
			this.mDbName = mDbName;
		}
		
		public int getVersion()
		{
			return mVersion;
		}
		
		public void setVersion(int mVersion)
		{
			this.mVersion = mVersion;
		}
		
		public boolean isDebug()
		{
			return mDebug;
		}
		
		public void setDebug(boolean mDebug)
		{
			this.mDebug = mDebug;
		}
		
		public DbUpgradListener getListener()
		{
			return mListener;
		}
		
		public void setListener(DbUpgradListener mListener)
		{
			this.mListener = mListener;
		}
		
		public String getTargetDirectory()
		{
			return mTargetDirectory;
		}
		
		public void setTargetDirectory(String targetDirectory)
		{
			this.mTargetDirectory = targetDirectory;
		}
		
		/**
		 * Plain concatenation: name "pushsdk.db" and directory "/sdcard/p" give
		 * "pushsdk.db/sdcard/p". Configs that differ only in context, version or listener
		 * therefore share one cached instance.
		 */
		public String key()
		{
			return mDbName + mTargetDirectory;
		}
	}
	
	class SqliteDbHelper extends SQLiteOpenHelper
	{
		private DbUpgradListener	mListener;
									
		public SqliteDbHelper(Context ctx, String dbname, int version, DbUpgradListener listener)
		{
			super(ctx, dbname, null, version);
			mListener = listener;
		}
		
		/**
		 * Creates no tables, so a new database starts empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (mListener != null)
			{
				mListener.onUpgrade(db, oldVersion, newVersion);
			}
		}
		
	}
	
	public void execSql(String sql)
	{
		mDb.execSQL(sql);
	}
	
	public long insert(String tablename, String nullColumnHack, ContentValues vals)
	{
		return mDb.insert(tablename, nullColumnHack, vals);
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy)
	{
		return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs)
	{
		return mDb.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * Android transaction order applies: beginTransaction, then setTransactionSuccessful, then
	 * endTransaction. endTransaction commits only if it was marked successful, and rolls back
	 * otherwise.
	 */
	public void beginTransaction()
	{
		mDb.beginTransaction();
	}
	
	@SuppressLint("NewApi")
	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm)
	{
		// conflictAlgorithm takes one of the SQLiteDatabase.CONFLICT_* constants.
		return mDb.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
	}
	
	public void setTransactionSuccessful()
	{
		mDb.setTransactionSuccessful();
	}
	
	public void endTransaction()
	{
		mDb.endTransaction();
	}
	
	public boolean inTransaction()
	{
		return mDb.inTransaction();
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		return mDb.update(table, values, whereClause, whereArgs);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return mDb.rawQuery(sql, selectionArgs);
	}
	
	public static interface DbUpgradListener
	{
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
	
}
