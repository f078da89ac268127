/*
 * Stores saved login accounts in one SQLite table keyed by phone and server together, through
 * Android's SQLiteOpenHelper. The helper creates the table on first open and offers thin wrappers
 * for replace, a full-table query, delete by account or by server, and a free-form update; each
 * wrapper gets the database from getWritableDatabase or getReadableDatabase, which
 * SQLiteOpenHelper keeps open between calls.
 */
package com.pridelix.schoolbus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用户登录信息本地化
 */

public class DBHelper extends SQLiteOpenHelper {
    /**
     * onUpgrade is empty, so raising this number opens the file without changing the table.
     */
    private static final int VERSION=1;
    private static final String DB_NAME="shcoolbus.db";

    public static final String PARAM_ID = "_id";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_COUNTRY_CODE = "countrycode";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_AUTO = "auto";
    public static final String PARAM_SERVER = "server";
    public static final String PARAM_REMEMBER= "remember";
    private static final String TABLE_NAME="userinfo";

    /**
     * The composite key (phone, server) lets one phone be saved under several servers; auto and
     * remember are stored as integers, as SQLite has no boolean type.
     */
    private static final String CREATE_TABLE="create table "+TABLE_NAME+"(" +
            PARAM_PHONE+" text , " +
            PARAM_SERVER+" text, " +
            PARAM_COUNTRY_CODE+" text, "+
            PARAM_PASSWORD +" text,"+
            PARAM_AUTO +" integer,"+
            PARAM_REMEMBER +" integer , PRIMARY KEY("+PARAM_PHONE+","+PARAM_SERVER+"))";

    /**
     * Only assigned in onCreate, which runs on the launch that first creates the file. On other
     * launches it stays null; close() also closes what SQLiteOpenHelper opened.
     */
    private SQLiteDatabase db;

    public DBHelper(Context context){
       this(context,DB_NAME,null,VERSION);
    }
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db=db;
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * SQLiteDatabase.replace deletes any row that conflicts on (phone, server) and inserts the new
     * one, so saving the same account twice leaves one row. Keys must be the PARAM_ column names.
     */
    public void replace(ContentValues contentValues){
        getWritableDatabase().replace(TABLE_NAME,null,contentValues);
    }
    /**
     * Returns every row and column in no set order; the caller must close the Cursor.
     */
    public Cursor query(){
       return getReadableDatabase().query(TABLE_NAME,null,null,null,null,null,null,null);
    }
    public void delete(String phone,String server){
        getWritableDatabase().delete(TABLE_NAME,PARAM_PHONE+"=? and "+PARAM_SERVER+"=?",new String[]{phone,server});
    }
    /**
     * Removes every account saved for that server, whatever the phone.
     */
    public void delete(String server){
        getWritableDatabase().delete(TABLE_NAME,PARAM_SERVER+"=?",new String[]{server});
    }
    /**
     * The where clause is used as given, with args bound to its '?' marks; a null where updates
     * every row.
     */
    public void update(ContentValues values,String where,String[] args){
        getWritableDatabase().update(TABLE_NAME,values,where,args);
    }
    public void close(){
        if(db!=null)db.close();
        super.close();
    }
}
