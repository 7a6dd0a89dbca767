/*
 * Stores one user's messages in a SQLite table, with a separate database file for each user id
 * opened through MessageDatabase. Each method opens the database and runs one statement with bound
 * or formatted values. On any exception it prints the stack trace and returns a fallback of false,
 * null or 0, so callers check results instead of catching. Rows are read back into MessageEntity
 * by column position, so each select list and the constructor's argument order must stay in step.
 * MessageManager uses query_max_mid to ask the server only for newer messages, and insert to save
 * each one it receives.
 */
package com.alvilix.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MessageDao
{
	/**
	 * The helper for this user's file creates the table, or rebuilds it, when the database is
	 * first opened.
	 */
	public MessageDatabase database;
	
	public MessageDao(Context context, String uid)
	{
		// The user id goes into the file name, so uid "42" gives message_42.db and each user's
		// messages are kept apart.
		String databaseName = String.format("message_%s.db", uid);
		database = new MessageDatabase(context, databaseName);
	}
	
	public boolean insert(MessageEntity message)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// mid is the table's primary key, so inserting a message whose mid is already stored
			// fails. The failure is caught below, the method returns false and the stored row is
			// left as it was.
			String sql = "INSERT INTO message_list" +
						"(mid, sstuid, sname, tstuid, tname, apptype, fid, title, content, paramtype, param, ctime, isread) " +
						"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// These values must follow the column list above, one per placeholder, thirteen in
			// all.
			Object[] bindArgs = new Object[]{
					message.mid, 
					message.sstuid,
					message.sname,
					message.tstuid,
					message.tname,
					message.apptype,
					message.fid,
					message.title,
					message.content,
                    message.paramtype,
                    message.param,
					message.ctime,
					message.isread
				};
			db.execSQL(sql, bindArgs);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	
	public boolean delete(int mid)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "DELETE FROM message_list WHERE mid=?";
			db.execSQL(sql, new Object[]{mid});
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	public boolean clear()
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "DELETE FROM message_list";
			db.execSQL(sql, new Object[0]);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns null both when no row has this mid and when the query fails, so a caller cannot tell
	 * the two apart.
	 */
	public MessageEntity find(int mid)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT mid, sstuid, sname, tstuid, tname, apptype, fid, title, content, paramtype, param, ctime, isread FROM message_list WHERE mid=?";
			String[] bindArgs = new String[]{String.valueOf(mid)};
			Cursor cursor = db.rawQuery(sql, bindArgs);
			MessageEntity message = null;
			if(cursor.moveToNext())
			{
				// Indices follow the select list: 0 mid, 5 apptype, 6 fid, 9 paramtype, 11 ctime
				// (read as long), 12 isread.
				message = new MessageEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getInt(9),
						cursor.getString(10),
						cursor.getLong(11),
						cursor.getInt(12));
			}
			cursor.close();
			return message;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns every stored message in no stated order; an empty table gives an empty list and a
	 * failure gives null.
	 */
	public List<MessageEntity> query()
	{
		List<MessageEntity> listMessage = new ArrayList<MessageEntity>();
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT mid, sstuid, sname, tstuid, tname, apptype, fid, title, content, paramtype, param, ctime, isread  FROM message_list";
			String[] bindArgs = new String[0];
			Cursor cursor = db.rawQuery(sql, bindArgs);
			while(cursor.moveToNext())
			{
				MessageEntity message = new MessageEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getInt(9),
						cursor.getString(10),
						cursor.getLong(11),
						cursor.getInt(12));
				listMessage.add(message);
			}
			cursor.close();
			return listMessage;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Pages through messages relative to mid. Direction 0 returns up to count messages with a
	 * larger mid in ascending order, and any other direction returns those with a smaller mid in
	 * descending order. A negative mid with a non-zero direction returns the newest count
	 * messages. Example: mid 50, count 20, direction 1 gives WHERE mid<50 ORDER BY mid DESC LIMIT
	 * 0, 20.
	 */
	public List<MessageEntity> query(int mid, int count, int direction)
	{
		List<MessageEntity> listMessage = new ArrayList<MessageEntity>();
		// Nothing can follow "no message", so a negative mid paging forward returns an empty list
		// without touching the database.
		if(mid < 0 && direction == 0)
			return listMessage;
		
		String preSql = "";
		if(mid >= 0)
		{
			if(direction == 0)
				preSql = String.format("WHERE mid>%d ORDER BY mid ASC", mid);
			else
				preSql = String.format("WHERE mid<%d ORDER BY mid DESC", mid);
		}
		else
			preSql = "ORDER BY mid DESC";

		// Both values are ints formatted into the SQL rather than bound; in SQLite a negative
		// count means no limit.
		String sql = String.format( "SELECT mid, sstuid, sname, tstuid, tname, apptype, fid, title, content, paramtype, param, ctime, isread FROM message_list %s LIMIT 0, %d", preSql, count);
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext())
			{
				MessageEntity message = new MessageEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getInt(9),
						cursor.getString(10),
						cursor.getLong(11),
						cursor.getInt(12));
				listMessage.add(message);
			}
			cursor.close();
			return listMessage;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	public int query_count()
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT count(*) FROM message_list";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext())
				count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}


	/**
	 * Starts at 0 and returns 0 if the query fails; MessageManager sends this value to the server
	 * as the last known mid.
	 */
	public int query_max_mid()
	{
		int max_mid = 0;
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT max(mid) FROM message_list";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext())
			{
				max_mid = cursor.getInt(0);
			}
			cursor.close();
			return max_mid;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return max_mid;
	}


	public boolean set_isread(int mid, int isread)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE message_list SET isread=? WHERE mid=?";
			db.execSQL(sql, new Object[]{isread, mid});
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Counts the rows whose isread column equals the given value, and returns 0 on failure.
	 */
	public int query_count(int isread)
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT count(*) FROM message_list WHERE isread=?";
			String[] bindArgs = new String[]{String.valueOf(isread)};
			Cursor cursor = db.rawQuery(sql, bindArgs);
			if(cursor.moveToNext())
				count = cursor.getInt(0);
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
}
