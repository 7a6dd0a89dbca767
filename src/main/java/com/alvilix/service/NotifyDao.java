/*
 * Keeps announcements in the notify_list table of one notify.db file, which all users share,
 * through NotifyDatabase. Each method opens the database and runs one statement. On any exception
 * it prints the stack trace and returns a fallback of false, null or 0. Rows map to NotifyEntity
 * by column position, so each select list must keep the order nid, title, pubdate, type,
 * pubcorpname, isread.
 */
package com.alvilix.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class NotifyDao
{
	public NotifyDatabase database;
	
	public NotifyDao(Context context)
	{
		database = new NotifyDatabase(context);
	}



	public boolean insert(NotifyEntity notify)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// nid is the primary key, so inserting an announcement that is already stored fails;
			// the failure is caught and the method returns false.
			String sql = "INSERT INTO notify_list(nid, title, pubdate, type, pubcorpname, isread) VALUES(?,?,?,?,?,?)";
			Object[] bindArgs = new Object[]{
					notify.nid, 
					notify.title,
					notify.pubdate,
					notify.type,
					notify.pubcorpname,
					notify.isread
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

	
	public boolean delete(int nid)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "DELETE FROM notify_list WHERE nid=?";
			db.execSQL(sql, new Object[]{nid});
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
			String sql = "DELETE FROM notify_list";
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
	 * Returns null both when no row has this nid and when the query fails.
	 */
	public NotifyEntity find(int nid)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT nid, title, pubdate, type, pubcorpname, isread FROM notify_list WHERE nid=?";
			String[] bindArgs = new String[]{String.valueOf(nid)};
			Cursor cursor = db.rawQuery(sql, bindArgs);
			NotifyEntity notify = null;
			if(cursor.moveToNext())
			{
				// Indices follow the select list; pubdate and type are read as text, matching
				// their VARCHAR columns.
				notify = new NotifyEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5));
			}
			cursor.close();
			return notify;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns every stored announcement in no stated order: an empty list when there are none,
	 * null on failure.
	 */
	public List<NotifyEntity> query()
	{
		List<NotifyEntity> listNotify = new ArrayList<NotifyEntity>();
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT nid, title, pubdate, type, pubcorpname, isread FROM notify_list";
			String[] bindArgs = new String[0];
			Cursor cursor = db.rawQuery(sql, bindArgs);
			while(cursor.moveToNext())
			{
				NotifyEntity notify = new NotifyEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5));
				listNotify.add(notify);
			}
			cursor.close();
			return listNotify;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Pages the same way as MessageDao.query. Direction 0 returns up to count ids above nid in
	 * ascending order, and any other direction returns ids below nid in descending order. A
	 * negative nid with a non-zero direction returns the newest count announcements. Example: nid
	 * 10, count 5, direction 0 returns at most five rows, starting from nid 11 upward.
	 */
	public List<NotifyEntity> query(int nid, int count, int direction)
	{
		List<NotifyEntity> listNotify = new ArrayList<NotifyEntity>();
		// A negative nid paging forward has nothing to follow, so the empty list is returned at
		// once.
		if(nid < 0 && direction == 0)
			return listNotify;
		
		String preSql = "";
		if(nid >= 0)
		{
			if(direction == 0)
				preSql = String.format("WHERE nid>%d ORDER BY nid ASC", nid);
			else
				preSql = String.format("WHERE nid<%d ORDER BY nid DESC", nid);
		}
		else
			preSql = "ORDER BY nid DESC";
		// nid and count are ints formatted into the SQL; in SQLite a negative count removes the
		// limit.
		String sql = String.format("SELECT nid, title, pubdate, type, pubcorpname, isread FROM notify_list %s LIMIT 0, %d", preSql, count);

		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext())
			{
				NotifyEntity notify = new NotifyEntity(
						cursor.getInt(0), 
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5));
				listNotify.add(notify);
			}
			cursor.close();
			return listNotify;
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
			String sql = "SELECT count(*) FROM notify_list";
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
	 * Stays 0 if the query fails.
	 */
	public int query_max_nid()
	{
		int max_nid = 0;
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT max(nid) FROM notify_list";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext())
			{
				max_nid = cursor.getInt(0);
			}
			cursor.close();
			return max_nid;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return max_nid;
	}

	
	public boolean set_isread(int nid, int isread)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE notify_list SET isread=? WHERE nid=?";
			db.execSQL(sql, new Object[]{isread, nid});
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Counts the rows whose isread equals the given value, and returns 0 on failure.
	 */
	public int query_count(int isread)
	{
		int count = 0;
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT count(*) FROM notify_list WHERE isread=?";
			String[] bindArgs = new String[]{String.valueOf(isread)};
			Cursor cursor = db.rawQuery(sql, bindArgs);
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
}
