/*
 * SQLite helper for the single notify.db file that holds the notify_list table. It creates the
 * table on first open and drops and recreates it, empty, when the stored version is older than
 * version.
 */
package com.alvilix.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotifyDatabase extends SQLiteOpenHelper
{
	/**
	 * Raising this number discards every stored announcement on the next open, through onUpgrade.
	 */
	public static int version = 3;
	public static final String DATABASE_NAME = "notify.db";
	public static final String CREATE_TABLE_SQL =	
			"CREATE TABLE IF NOT EXISTS notify_list( " +
					"nid INT, " +
					"title VARCHAR(256), " +
					"pubdate VARCHAR(64), " +
					"type VARCHAR(32), " +
					"pubcorpname VARCHAR(1024), " +
					"isread INT, " +
					"PRIMARY KEY(nid) " +
				")";

	public static final String DROP_TABLE_SQL = 
			"DROP TABLE IF EXISTS notify_list";

	public NotifyDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, NotifyDatabase.version);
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
