/*
 * Creates the x32retry table with guid, local_id and domain columns. Each data method returns 0 or
 * null without touching the database, so rows can't be written or read through BaseDbManager for
 * this class. The table's existence is all this class provides.
 */
package com.pelnelor.push.sdk.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.push.sdk.db.core.BaseTable;

/**
 * Schema for table x32retry, keyed by _id rather than the id column the bean tables use.
 */
public class X32RetryTable extends BaseTable {

    /**
     * Public, so other code can name the table without an instance; configTableName returns it.
     */
    public static final String s_table = "x32retry";

    @Override
    protected String configTableName() {
        return s_table;
    }

    @Override
    public boolean createTable(SQLiteDatabase db, Context context) {
        // autoincrement means a deleted _id is never given out again.
        StringBuilder sqlStringBuilder = new StringBuilder();
        // IF NOT EXISTS lets createTable run again on a database that already has this table
        // without failing.
        sqlStringBuilder.append("create table IF NOT EXISTS ")
                .append(s_table).append(" ")
                .append("(")
                .append(s_colum_primary_key).append(" integer primary key autoincrement,")
                .append(s_colum_guid).append(" Text ,")
                .append(s_colum_local_id).append(" integer ,")
                .append(s_colum_domain).append(" Text )")
                .append(";");
        db.execSQL(sqlStringBuilder.toString());
        return true;
    }

    /**
     * The column constants are static, so createTable can use them even though they are declared
     * below it.
     */
    public static final String s_colum_primary_key = "_id";
    public static final String s_colum_guid = "guid";
    public static final String s_colum_local_id= "local_id";
    public static final String s_colum_domain = "domain";

    @Override
    public boolean addIndex(SQLiteDatabase db, Context context) {
        // false reports that no index or trigger was added; BaseDbManager does not look at the
        // result.
        return false;
    }

    @Override
    public boolean addTrigger(SQLiteDatabase db, Context context) {
        return false;
    }

    @Override
    public int delete(SQLiteDatabase db, Context context, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public Uri insert(SQLiteDatabase db, Context context, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(SQLiteDatabase db, Context context, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }
}
