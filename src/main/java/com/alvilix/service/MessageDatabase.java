/*
 * SQLite helper for the message_list table, which MessageDao opens under a per-user file name. It
 * creates the table on first open and drops and rebuilds it, empty, when the stored version is
 * older.
 */
package com.alvilix.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabase extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes the next open call onUpgrade, which discards every stored message.
	 */
	public static int version = 12;
	public static final String DATABASE_NAME = "message.db";
	/**
	 * The statements elsewhere name their columns, so ctime's place in this table need not match
	 * their order.
	 */
	public static final String CREATE_TABLE_SQL =	
			"CREATE TABLE IF NOT EXISTS message_list( " +
					"mid INTEGER, " +
					"sstuid VARCHAR(256), " +
					"sname VARCHAR(256), " +
					"tstuid VARCHAR(256), " +
					"tname VARCHAR(256), " +
					"apptype INTEGER, " +
					"fid INTEGER, " +
					"title VARCHAR(256), " +
					"content VARCHAR(512), " +
					"ctime INTEGER, " +
                    "paramtype INTEGER, " +
                    "param VARCHAR(1024), " +
					"isread INTEGER, " +
					"PRIMARY KEY(mid) " +
				")";

	public static final String DROP_TABLE_SQL = 
			"DROP TABLE IF EXISTS message_list";

	public MessageDatabase(Context context, String name)
	{
		super(context, name, null, MessageDatabase.version);
	}
	
	//创建数据库，如果对象不存在，执行建表语句;
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(CREATE_TABLE_SQL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//升级数据库，删除原数据库对象，并重新建表
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			db.execSQL(DROP_TABLE_SQL);
			db.execSQL(CREATE_TABLE_SQL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
