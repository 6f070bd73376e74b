/*
 * Keeps one device identifier in memory and stores it in the deviceInfo table through SdkDb. The
 * table is written only after setDid has changed the value. createTableSql must run before save2Db
 * or load4Db so that the table exists.
 */
package com.pelnelor.push.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;

public class DeviceBean {

    private static final String s_table = "deviceInfo";
    private static final String s_colum_primary_key = "id";
    private static final String s_colum_did = "did";

    /**
     * Set by setDid only when the value changes and cleared after a write, so save2Db does nothing
     * while it is false.
     */
    boolean bDataChange = false;

    private SdkDb mDb;

    String mDid;

    public DeviceBean(SdkDb db)
    {
        mDb = db;
    }

    public void createTableSql()
    {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("create table IF NOT EXISTS ")
                .append(s_table).append(" ")
                .append("(")
                .append(s_colum_primary_key).append(" interger primary key,")
                .append(s_colum_did).append(" Text)")
                .append(";");
        mDb.execSql(sqlStringBuilder.toString());
    }

    public boolean save2Db()
    {
        if ( bDataChange )
        {
            // Every row is removed before the insert, so the table holds a single row with the
            // latest did.
            mDb.delete(s_table, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put(s_colum_did, mDid);
            mDb.insert(s_table, null, contentValues);
            bDataChange = false;
        }
        return true;
    }

    public boolean load4Db()
    {
        Cursor cursor = mDb.query(s_table, null, null, null, null, null, null);
        // On an empty table mDid keeps its current value, which may still be null.
        if ( cursor.moveToFirst())
        {
            mDid = cursor.getString(cursor.getColumnIndex(s_colum_did));
        }
        cursor.close();

        return true;
    }

    public String getDid() {
        return mDid;
    }

    public void setDid(String did) {
        // Null is stored as "", so on a fresh bean setDid(null) still counts as a change: "" does
        // not equal the null mDid, so mDid becomes "" and the bean is flagged.
        if ( did == null )
        {
            did = "";
        }
        if ( !did.equals(mDid) )
        {
            mDid = did;
            bDataChange = true;
        }

    }
}
