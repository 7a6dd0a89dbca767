/*
 * Creates the SQLite schema for transfers the first time the database file is opened: item rows
 * keyed by course and file, task rows keyed by course, and a learning log keyed by sid.
 * TransferDao builds this helper with version 1 and reaches all its tables through it.
 */
package com.alvilix.mlearning.transfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*************************************************************
 * 任务数据库操作
 *************************************************************/
public class TransferDatabase extends SQLiteOpenHelper 
{
	public TransferDatabase(Context context, String name, int version) 
	{
		super(context, name, null, version);
		// 在onCreate()没有掉用之前，这里是创建不了数据库文件的
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// 只执行一次
		try 
		{
			// done is declared INT but holds byte counts; SQLite stores integers as 64-bit
			// whatever the declared type, so getLong reads them intact.
			String sql = "CREATE TABLE  IF NOT EXISTS TransferItem( courseid VARCHAR(8), fileid INT, url VARCHAR(1024), filename VARCHAR(512), status INT, done INT, totalsize LONG, PRIMARY KEY(courseid, fileid))";
			db.execSQL(sql);
			
			sql = "CREATE TABLE  IF NOT EXISTS TransferTask( courseid VARCHAR(8), jsname VARCHAR(1024), type INT, status INT,PRIMARY KEY(courseid))";
			db.execSQL(sql);
			
			// Declaring sid as INTEGER PRIMARY KEY makes it the rowid, so an insert without sid
			// gets the next free number.
			sql = "CREATE TABLE  IF NOT EXISTS LearningLog( sid INTEGER,courseid VARCHAR(8), stuid VARCHAR(18),cname VARCHAR(256),duration int,ctype INT,btime VARCHAR(20),etime VARCHAR(20),status INT,style INT,PRIMARY KEY(sid))";
			db.execSQL(sql);
		} 
		catch (Exception err) 
		{
			// Passed on, so the helper does not record the version and creates the tables on the
			// next open.
			err.printStackTrace();
			throw err;
		}
	}

	// 数据库版本发生变化，升级时这个方法才会被调用
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
