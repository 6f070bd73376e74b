/*
 * Holds per-domain SDK state (client index, user index and a local counter) and stores it as one
 * row per domain in the sdkInfo table. Setters flag the bean only when a value changes. save2Db
 * then replaces the domain's row, and load4Db reads it back. Both methods fill an empty mDomain
 * from the sdk_domain string resource, so by default rows are keyed by that resource value.
 */
package com.pelnelor.push.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnelor.push.sdk.PushSDK_R;

public class SdkBean {

    private static final String s_table = "sdkInfo";
    private static final String s_colum_primary_key = "id";
    private static final String s_colum_client_index = "client_index";
    private static final String s_colum_usr_index = "usr_index";
    private static final String s_colum_domain = "domain";
    private static final String s_colum_local_id = "local_id";
    private static final String s_colum_guid = "guid";

    boolean bDataChange = false;

    String mDomain;
    int mLocalId;

    /**
     * -1 means no client index has been assigned; isEnable relies on it, and the table column
     * defaults to -1 as well.
     */
    long m_client_index = -1;
    long m_usr_index = -1;

    /**
     * Takes the database as a parameter because the bean holds no SdkDb; "IF NOT EXISTS" makes
     * repeated calls harmless.
     */
    public static void createTableSql(SdkDb _db)
    {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("create table IF NOT EXISTS ")
            .append(s_table).append(" ")
            .append("(")
                .append(s_colum_primary_key).append(" interger primary key,")
                .append(s_colum_domain).append(" Text,")
                .append(s_colum_local_id).append(" integer,")
                .append(s_colum_client_index).append(" integer default -1,")
                .append(s_colum_usr_index).append(" integer default -1")
            .append(")")
            .append(";");
        _db.execSql(sqlStringBuilder.toString());
    }

    public boolean  save2Db(SdkDb _db)
    {
        if ( bDataChange )
        {
            // The domain is resolved before the delete, so the where clause and the inserted row
            // use the same key.
            if ( TextUtils.isEmpty(mDomain) )
            {
                SdkDb.SdkDbConfig config = _db.getConfig();
                mDomain = config.getContext().getResources().getString(PushSDK_R.string.sdk_domain());
            }

            String sqlWhere = s_colum_domain+"=?";
            String []sqlWhereValue = {mDomain};
            // Only this domain's row is deleted before the insert, so rows for other domains are
            // left in place.
            _db.delete(s_table, sqlWhere, sqlWhereValue);

            ContentValues contentValues = new ContentValues();
            contentValues.put(s_colum_client_index, m_client_index);
            contentValues.put(s_colum_usr_index, m_usr_index);
            contentValues.put(s_colum_domain, mDomain);
            contentValues.put(s_colum_local_id, mLocalId);
            _db.insert(s_table, null, contentValues);
            bDataChange = false;
        }

        return true;
    }

    public boolean  load4Db(SdkDb _db)
    {
        // Uses the same fallback as save2Db so that load and save look up the same key.
        if ( TextUtils.isEmpty(mDomain) )
        {
            SdkDb.SdkDbConfig config = _db.getConfig();
            mDomain = config.getContext().getResources().getString(PushSDK_R.string.sdk_domain());
        }

        String sqlWhere = s_colum_domain+"=?";
        String []sqlWhereValue = {mDomain};

        Cursor cursor = _db.query(s_table, null, sqlWhere, sqlWhereValue, null, null, null);
        // If no row matches, the fields keep their in-memory values, which for a fresh bean are
        // -1, -1 and 0.
        if ( cursor.moveToFirst() )
        {
            m_client_index = cursor.getLong(cursor.getColumnIndex(s_colum_client_index));
            m_usr_index = cursor.getLong(cursor.getColumnIndex(s_colum_usr_index));
            mLocalId = cursor.getInt(cursor.getColumnIndex(s_colum_local_id));
        }
        cursor.close();

        return true;
    }


    public long getClientIndex() {
        return m_client_index;
    }

    public void setClientIndex(long m_client_index) {
        // An equal value leaves the flag untouched, so save2Db skips a rewrite.
        if ( this.m_client_index != m_client_index )
        {
            this.m_client_index = m_client_index;

            bDataChange = true;
        }
    }

    public long getUsrIndex() {
        return m_usr_index;
    }

    public void setUsrIndex(long m_usr_index) {
        if ( this.m_usr_index != m_usr_index )
        {
            this.m_usr_index = m_usr_index;

            bDataChange = true;
        }
    }

    /**
     * True once a client index other than -1 has been set or loaded.
     */
    public boolean isEnable()
    {
        return m_client_index != -1;
    }

    public int getLocalId() {
        return mLocalId;
    }

    /**
     * Takes no argument: it advances the counter by one and always flags the bean, so the next
     * save2Db writes it.
     */
    public void setLocalId() {
        this.mLocalId ++;

        // Example: Integer.MAX_VALUE plus one gives Integer.MIN_VALUE, which is negative, so the
        // counter restarts at 0.
        if ( mLocalId < 0 )
        {// wrap around to zero on overflow
            mLocalId = 0;
        }

        bDataChange = true;
    }
}
