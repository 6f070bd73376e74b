package com.pelnelor.push.sdk.app;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnelor.push.sdk.db.SdkDb;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the app's push settings, stored as one row. bDataChange marks unsaved edits and bTagSubmit
 * records whether the current tags count as sent to the server.
 */
public class AppBean
{
	private static final String s_table = "AppInfo";
	private static final String s_colum_primary_key = "id";
	private static final String s_colum_tags = "tags";
	private static final String s_colum_charset  = "charset";
	private static final String s_colum_receiver = "receiver";
	private static final String s_colum_tag_submit = "tag_submit";
	private static final String s_colum_tuid = "tuid";
	private static final String s_colum_uid = "uid";
	private static final String s_colum_receive_taskId = "last_task_id";
	
	private String[] mTags = new String[0];
	private String mCharset = "utf-8";
	private String mReceiverClass = "";
	private String mTuid = "";
	private long mUid;
	private long mLastTaskId;
	
	boolean bDataChange = false;
	boolean bTagSubmit  = false;
	
	public static void createTableSql(SdkDb db)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("create table IF NOT EXISTS ").append(s_table).append(" (")
				.append(s_colum_primary_key).append(" integer primary key,")
				.append(s_colum_receiver).append(" Text ,")
				.append(s_colum_tags).append(" Text ,")
				.append(s_colum_tag_submit).append(" integer ,")
				.append(s_colum_uid).append(" integer ,")
				.append(s_colum_tuid).append(" Text ,")
				.append(s_colum_receive_taskId).append(" integer ,")
				.append(s_colum_charset).append(" Text")
				.append(");");

		db.execSql(sb.toString());
	}
	
	/**
	 * Writes only when something changed since the last save or load, and returns true in every
	 * case.
	 */
	public boolean save2Db(SdkDb db)
	{
		if(bDataChange)
		{
			// The table holds at most one row, so every save clears it and inserts a fresh row
			// instead of updating.
			db.delete(s_table, null, null);
			
			ContentValues values = new ContentValues();
			String tagJson = tags2Json(mTags).toString();
			values.put(s_colum_tags, tagJson);
			values.put(s_colum_charset, mCharset);
			values.put(s_colum_receiver, mReceiverClass);
			values.put(s_colum_tag_submit, bTagSubmit?1:0);
			values.put(s_colum_tuid, mTuid);
			values.put(s_colum_uid, mUid);
			values.put(s_colum_receive_taskId, mLastTaskId);
			
			db.insert(s_table, null, values);
			
			bDataChange = false;
		}
		return true;
	}
	
	public static JSONArray tags2Json(String[] tags)
	{
		JSONArray jsonArray = new JSONArray();
		for(String tag : tags)
		{
			jsonArray.put(tag);
		}
		return jsonArray;
	}
	
	/**
	 * Malformed JSON gives an empty array, so a bad stored value reads back as "no tags".
	 */
	public static String[] json2Tags(String tagJson)
	{
		JSONArray jsonArray = null;
		try
		{
			jsonArray = new JSONArray(tagJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return new String[0];
		}
		return json2Tags(jsonArray);
	}
	
	/**
	 * If any element can't be read as a string, the whole result is an empty array, not a partial
	 * one.
	 */
	public static String[] json2Tags(JSONArray jsonArray)
	{
		int len = jsonArray.length();
		String[] tags = new String[len];
		try{
			for(int i=0; i<len; ++i)
			{
				tags[i] = jsonArray.getString(i);
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
			return new String[0];
		}		
		return tags;
	}
	
	/**
	 * With no stored row, every field keeps its current value. Returns true in every case.
	 */
	public boolean load4Db(SdkDb db)
	{
		Cursor cursor  = db.query(s_table, null, null, null, null, null, null);
		if(cursor.moveToFirst())
		{	
			String tagJson = cursor.getString(cursor.getColumnIndex(s_colum_tags));
			mTags = json2Tags(tagJson);
			mCharset = cursor.getString(cursor.getColumnIndex(s_colum_charset));
			mReceiverClass = cursor.getString(cursor.getColumnIndex(s_colum_receiver));
			int int_tag_submit = cursor.getInt(cursor.getColumnIndex(s_colum_tag_submit));
			bTagSubmit = (int_tag_submit==1);
			mTuid = cursor.getString(cursor.getColumnIndex(s_colum_tuid));
			mUid  = cursor.getLong(cursor.getColumnIndex(s_colum_uid));
			mLastTaskId = cursor.getLong(cursor.getColumnIndex(s_colum_receive_taskId));
		}
		cursor.close();
		return true;
	}
	
	/**
	 * A null newTags counts as no tags. Order matters, so {"a","b"} and {"b","a"} differ. oldTags
	 * and its elements must not be null.
	 */
	public boolean isSame(String[] newTags, String[] oldTags)
	{
		if(newTags==null)
			newTags = new String[0];
		
		if(oldTags.length==newTags.length)
		{
			for(int i=0; i<oldTags.length; ++i)
			{
				if(oldTags[i].equals(newTags[i])==false)
					return false;
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	public boolean isTagSubmit()
	{
		return bTagSubmit;
	}
	
	public void tagSubmitOk()
	{
		if(bTagSubmit==false)
		{
			bTagSubmit = true;
			bDataChange = true;
		}
	}
	
	public String[] getTags()
	{
		return mTags;
	}
	
	/**
	 * A local tag change clears bTagSubmit so the new tags are sent again.
	 */
	public void setTags(String[] tags)
	{
		if(!isSame(tags, mTags))
		{
			mTags = tags==null ? new String[0] : tags;
			bDataChange = true;
			bTagSubmit = false;
		}
	}
	
	/**
	 * Tags that come from the server are marked as already submitted.
	 */
	public void setTagsWithServer(String[] tags)
	{
		if(!isSame(tags, mTags))
		{
			mTags = tags==null ? new String[0] : tags;
			bDataChange  = true;
			bTagSubmit = true;
		}
	}
	
	public String getCharset()
	{
		return mCharset;
	}
	
	public void setCharset(String charset)
	{
		if(charset==null)
			charset = "utf-8";
		
		// The match ignores case, so "UTF-8" after "utf-8" is not a change.
		if(charset.equalsIgnoreCase(mCharset)==false)
		{
			mCharset = charset;
			bDataChange = true;			
		}
	}
	
	public String getReceiverClass()
	{
		return mReceiverClass;
	}
	
	public void setReceiverClass(String clazz)
	{
		if(clazz==null)
			clazz = "";
		
		if(clazz.equals(mReceiverClass)==false)
		{
			mReceiverClass = clazz;			
			bDataChange = true;
		}
	}
	
	public String getTuid()
	{
		return mTuid;
	}
	
	public void setTuid(String tuid)
	{
		if(tuid==null)
			tuid = "";
		
		if(tuid.equals(mTuid)==false)
		{
			mTuid = tuid;
			// A new tuid drops the old uid, so the uid must be set again after it.
			mUid = 0;
			bDataChange = true;			
		}
	}
	
	public long getUid()
	{
		return mUid;
	}
	
	public void setUid(long uid)
	{
		if(uid!=mUid)
		{
			mUid = uid;
			bDataChange = true;
		}
	}
	
	/**
	 * Only moves forward. An id equal to or below the current one is ignored.
	 */
	public void setLastTaskId(long lastTaskId)
	{
		if(lastTaskId>mLastTaskId)
		{
			mLastTaskId = lastTaskId;
			bDataChange = true;
		}
	}
	
	public long getLastTaskId()
	{
		return mLastTaskId;
	}
	
}
