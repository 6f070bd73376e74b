/*
 * Keeps the client index, user index and local id for one domain and persists them as a single
 * SdkTable row keyed by that domain. The setters raise a dirty flag only when a value actually
 * changes, and save2Db writes only while that flag is set. The domain is read from a string
 * resource on first use when none is set.
 */
package com.pelnelor.push.sdk.db.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnelor.push.sdk.PushSDK_R;
import com.pelnelor.push.sdk.db.core.BaseDbManager;
import com.pelnelor.push.sdk.db.table.SdkTable;

public class SdkBean
{
	/**
	 * 识别同一个域名下不同服务的数据
	 */
	String	mDomain;
	int		mLocalId;
			
	public boolean save2Db(BaseDbManager db)
	{
		// Returns true whether or not anything was written.
		if (bDataChange)
		{
			if (TextUtils.isEmpty(mDomain))
			{
				mDomain = db.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
			}
			String selection = "domain=?";
			String[] selectionArgs =
			{ mDomain };
			// Deleting the domain's rows before inserting replaces the row instead of adding
			// another one.
			db.delete(SdkTable.class, selection, selectionArgs);
			
			ContentValues values = new ContentValues();
			values.put("client_index", m_client_index);
			values.put("usr_index", m_usr_index);
			values.put("domain", mDomain);
			values.put("local_id", mLocalId);
			db.insert(SdkTable.class, values);
			// Cleared only after the insert, so a later save with no changes writes nothing.
			bDataChange = false;
		}
		return true;
	}
	
	/**
	 * When no row matches, the fields keep their current values, such as the -1 set by the
	 * constructor. The dirty flag is left untouched.
	 */
	public boolean load4Db(BaseDbManager db)
	{
		if (TextUtils.isEmpty(mDomain))
		{
			mDomain = db.getConfig().getContext().getResources().getString(PushSDK_R.string.sdk_domain());
		}
		String selection = "domain=?";
		String[] selectionArgs =
		{ mDomain };
		Cursor cursor = db.query(SdkTable.class, null, selection, selectionArgs, null);
		if (cursor.moveToFirst())
		{
			m_client_index = cursor.getLong(cursor.getColumnIndex("client_index"));
			m_usr_index = cursor.getLong(cursor.getColumnIndex("usr_index"));
			mLocalId = cursor.getInt(cursor.getColumnIndex("local_id"));
		}
		cursor.close();
		
		return true;
	}
	
	boolean	bDataChange	= false;
						
	long	m_client_index;
	long	m_usr_index;
			
	/**
	 * -1 marks "no client index yet", which isEnable tests for.
	 */
	public SdkBean()
	{
		m_client_index = -1;
		m_usr_index = -1;
	}
	
	public long getClientIndex()
	{
		return m_client_index;
	}
	
	public void setClientIndex(long index)
	{
		// Setting the same value again does not mark the bean dirty.
		if (m_client_index != index)
		{
			m_client_index = index;
			bDataChange = true;
		}
	}
	
	public long getUsrIndex()
	{
		return m_usr_index;
	}
	
	public void setUsrIndex(long usr_index)
	{
		if (m_usr_index != usr_index)
		{
			m_usr_index = usr_index;
			bDataChange = true;
		}
	}
	
	public boolean isEnable()
	{
		return m_client_index != -1;
	}
	
	/**
	 * 获取本地Id
	 */
	public int getLocalId()
	{
		return mLocalId;
	}
	
	/**
	 * Increments and wraps to zero on overflow: Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE,
	 * which is negative, so it is reset to 0. Always marks dirty.
	 */
	public void setLocalId()
	{
		mLocalId++;
		if (mLocalId < 0)
		{
			mLocalId = 0;
		}
		bDataChange = true;
	}
}
