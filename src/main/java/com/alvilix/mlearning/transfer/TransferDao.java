/*
 * Maps the transfer.db SQLite file onto one method per operation. It covers the TransferTask
 * table, with one row per course download, and the TransferItem table, with one row per file of a
 * course keyed by courseid and fileid. Each method gets the database from the shared
 * TransferDatabase helper, runs one or two SQL statements, and catches every exception. Boolean
 * writers then return false, single-row lookups return null, and find_task_percent returns 0. List
 * queries return null both on error and when no row matches, so callers must treat null as empty.
 * Task lists are enriched with a percent computed by find_task_percent from the item rows of the
 * same course.
 */
package com.alvilix.mlearning.transfer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/*************************************************************
 * 数据库访问中心
 *************************************************************/
public class TransferDao 
{
	/**
	 * This helper is shared by every method here, and it creates the tables through
	 * TransferDatabase.onCreate the first time the file is opened.
	 */
	public TransferDatabase database;
	
	public TransferDao(Context context) 
	{
		// Version 1 is stored in the file; SQLiteOpenHelper calls onUpgrade only when a higher
		// number than the stored one is passed.
		database = new TransferDatabase(context, "transfer.db", 1);
	}
	
	/**
	 * 写入任务信息
	 * @param task 任务信息对象
	 * @return true 成功 false 失败
	 */
	public boolean insert_task(TransferTask task) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "INSERT INTO TransferTask(courseid, jsname, type, status) VALUES(?,?,?,?)";
			// courseid is the primary key of TransferTask, so inserting the same course twice
			// throws a constraint error, which the catch turns into false.
			db.execSQL(sql, new Object[]{task.courseid, task.jsname, task.type, task.status});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 写入具体项任务
	 * @param item 任务具体项信息
	 * @return true 成功 false 失败
	 */
	public boolean insert_info(TransferItem item) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "INSERT INTO TransferItem(courseid, fileid, url, filename, status, done, totalsize) VALUES(?,?,?,?,?,?,?)";
			// The primary key is (courseid, fileid), so a second insert for the same file fails
			// and returns false instead of replacing the row.
			db.execSQL(sql, new Object[]{item.courseid, item.fileid, item.url, item.filename, item.status, item.done, item.totalsize});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 更新某任务具体项信息
	 * @param item 任务具体项对象
	 * @return true 成功 false 失败
	 */
	public boolean update_info(TransferItem item) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE TransferItem SET url=?, filename=?, status=?, done=?, totalsize=? WHERE courseid=? AND fileid=?";
			// Rows are matched only by the composite key. An UPDATE that matches no row changes
			// nothing and still returns true, so true does not prove that the row exists.
			db.execSQL(sql, new Object[]{item.url, item.filename, item.status, item.done, item.totalsize, item.courseid, item.fileid});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 查询某任务的状态
	 * @param courseid 课程的id
	 * @param fileid 课程某文件的id
	 * @return 具体项的状态值
	 */
	public TransferItemStatus find_info_status(String courseid, int fileid) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT status, done, totalsize FROM TransferItem WHERE courseid=? AND fileid=?";
			// rawQuery takes only String arguments, so fileid is bound as text; SQLite applies the
			// INT column's affinity when it compares, so it still matches numerically.
			Cursor cursor = db.rawQuery(sql, new String[]{courseid, String.valueOf(fileid)});
			TransferItemStatus status = null;
			
			// With the composite key at most one row matches. No row gives null, the same result
			// as an exception.
			if(cursor.moveToNext()) 
			{
				status = new TransferItemStatus(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
			}
			
			cursor.close();
			return status;
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 更新某任务具体项的状态
	 * @param courseid 课程的id
	 * @param fileid 课程某文件的id
	 * @param status 要更新的状态值
	 * @return true 成功 false 失败
	 */
	public boolean update_info_status(String courseid, int fileid, int status) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE TransferItem SET status=? WHERE courseid=? AND fileid=?";
			db.execSQL(sql, new Object[]{status, courseid, fileid});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 更新某任务具体项已经下载的文件大小
	 * @param courseid 课程的id
	 * @param fileid 课程文件的id
	 * @param done 下载大小(字节)
	 * @return true 成功 false 失败
	 */
	public boolean update_info_done(String courseid, int fileid, long done) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE TransferItem SET done=? WHERE courseid=? AND fileid=?";
			// done is a byte count, and find_task_percent divides it by the totalsize of the same
			// row.
			db.execSQL(sql, new Object[]{done, courseid, fileid});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 更新某任务具体项的文件大小
	 * @param courseid 课程的id
	 * @param fileid 课程文件的id
	 * @param totalsize 文件大小(字节)
	 * @return true 成功 false 失败
	 */
	public boolean update_info_size(String courseid, int fileid, long totalsize) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "UPDATE TransferItem SET totalsize=? WHERE courseid=? AND fileid=?";
			// Until totalsize is above 0, the row adds nothing to the percent sum but is still
			// counted in the average, which lowers the course's percent.
			db.execSQL(sql, new Object[]{totalsize, courseid, fileid});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 删除某任务所有任务项
	 * @param courseid 课程的id
	 * @return true 成功 false 失败
	 */
	public boolean delete_task(String courseid)
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "DELETE FROM TransferTask WHERE courseid=?";
			// The course row and its item rows are removed by two separate statements. If the
			// second one throws, the first has already taken effect and the method returns false.
			db.execSQL(sql, new Object[]{courseid});
			sql = "DELETE FROM TransferItem WHERE courseid=?";
			db.execSQL(sql, new Object[]{courseid});
			return true;
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 删除某任务的某具体任务项
	 * @param courseid 课程的id
	 * @param fileid 课程文件的id
	 * @return true 成功 false 失败
	 */
	public boolean delete_info(String courseid, int fileid)
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "DELETE FROM TransferItem WHERE courseid=? AND fileid=?";
			db.execSQL(sql, new Object[]{courseid, fileid});
			return true;
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 删除某任务
	 * @param courseid 课程的id
	 */
	public void delete_course(String courseid)
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// Unlike delete_task, this removes only item rows. The TransferTask row stays, and
			// find_task_percent then reports 0 for it.
			String sql = "DELETE FROM TransferItem WHERE courseid=? ";
			db.execSQL(sql, new Object[]{courseid});

		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * 查询某任务信息
	 * @param courseid 课程的id
	 * @return 任务信息
	 */
	public TransferTask find_task(String courseid)
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT jsname, type, status FROM TransferTask WHERE courseid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{courseid});
			TransferTask task = null;
			
			// courseid is the primary key, so at most one row matches; the task is built with the
			// argument's courseid instead of reading it back.
			if(cursor.moveToNext()) 
			{
				task = new TransferTask(courseid, cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
			}
			
			cursor.close();
			return task;
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 查询所有任务信息
	 * @return 任务列表
	 */
	public List<TransferTask> query_task() 
	{
		List<TransferTask> tasks = new ArrayList<TransferTask>();
		
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT courseid, jsname, type, status FROM TransferTask";
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) 
			{
				// Each row starts a further query in find_task_percent, so N tasks cost N+1
				// queries.
				TransferTask task = new TransferTask(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
				// 一次性加载任务进度
				task.percent = find_task_percent(task.courseid);
				tasks.add(task);
			}
			
			cursor.close();
		}
		catch(Exception err) 
		{
			err.printStackTrace();
			return null;
		}
		
		// An empty table gives null, not an empty list, so callers must check for null even when
		// the query succeeded.
		if(tasks.size() > 0) return tasks;
		return null;
	}
	
	/**
	 * 查询符合具体条件的任务信息
	 * @param conditions 查询条件
	 * @return 任务列表
	 */
	public List<TransferTask> query_task_by_conditions(String conditions)
	{
		List<TransferTask> tasks = new ArrayList<TransferTask>();
		
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// conditions is raw SQL text placed straight after WHERE, so it must be a complete
			// expression, including the space that separates it from the keyword.
			String sql = "SELECT courseid, jsname, type, status FROM TransferTask WHERE" + conditions;
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) 
			{
				TransferTask task = new TransferTask(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
				// 一次性加载任务进度
				task.percent = find_task_percent(task.courseid);
				tasks.add(task);
			}
			
			cursor.close();
		}
		catch(Exception err) 
		{
			err.printStackTrace();
			return null;
		}
		
		if(tasks.size() > 0) return tasks;
		return null;
	}
	
	/**
	 * 查询完成的任务信息
	 * @return 任务列表
	 */
	public List<TransferTask> query_Tasks_Complete() 
	{
		List<TransferTask> tasks = new ArrayList<TransferTask>();
		
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// Here completed means a TransferTask.status equal to 1.
			String sql = "SELECT courseid, jsname, type, status FROM TransferTask where status=1";
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) 
			{
				TransferTask task = new TransferTask(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
				task.percent = find_task_percent(task.courseid);
				tasks.add(task);
			}
			
			cursor.close();
		}
		catch(Exception err) 
		{
			err.printStackTrace();
			return null;
		}
		
		if(tasks.size() > 0) return tasks;
		return null;
	}
	
	/**
	 * 查询某课程所有项信息
	 * @param courseid 课程的id
	 * @return 任务项列表
	 */
	public List<TransferItem> query_course(String courseid)
	{
		List<TransferItem> items = new ArrayList<TransferItem>();
		
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT fileid, url, filename, status, done, totalsize FROM TransferItem WHERE courseid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{courseid});
			
			while(cursor.moveToNext()) 
			{
				// courseid comes from the argument, and the remaining columns follow the SELECT
				// order fileid, url, filename, status, done, totalsize.
				TransferItem item = new TransferItem(courseid, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
						cursor.getLong(4), cursor.getLong(5));
				items.add(item);
			}
			
			cursor.close();
		}
		catch(Exception err) 
		{
			err.printStackTrace();
			return null;
		}
		
		if(items.size() > 0) return items;
		return null;
	}
	
	/**
	 * 查询任务信息中某任务具体项
	 * @param courseid 课程的id
	 * @param fileid 课程文件的id
	 * @return 任务项
	 */
	public TransferItem find_info(String courseid, int fileid) 
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT url, filename, status, done, totalsize FROM TransferItem WHERE courseid=? AND fileid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{courseid, String.valueOf(fileid)});
			TransferItem item = null;
			
			if(cursor.moveToNext()) 
			{
				item = new TransferItem(courseid, fileid, cursor.getString(0), cursor.getString(1),
						cursor.getInt(2), cursor.getLong(3), cursor.getLong(4));
			}
			
			cursor.close();
			return item;
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 查询任务数据库信息中符合一定条件的任务项
	 * @param courseid 课程的id
	 * @param conditions 查询条件
	 * @return 任务项
	 */
	public TransferItem find_info_by_conditions(String courseid, String conditions)
	{
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// conditions is raw SQL placed after AND and must be a complete expression. Only the
			// first matching row is returned, and without ORDER BY SQLite defines no order.
			String sql = "SELECT fileid, url, filename, status, done, totalsize FROM TransferItem WHERE courseid=? AND " + conditions;
			Cursor cursor = db.rawQuery(sql, new String[]{courseid});
			TransferItem item = null;
			
			if(cursor.moveToNext()) 
			{
				item = new TransferItem(courseid, cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getInt(3),
						cursor.getLong(4), cursor.getLong(5));
			}
			
			cursor.close();
			return item;
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 查询任务信息中所有任务项
	 * @return 任务项列表
	 */
	public List<TransferItem> query_info()
	{
		List<TransferItem> items = new ArrayList<TransferItem>();
		
		try 
		{
			SQLiteDatabase db = database.getReadableDatabase();
			// ORDER BY courseid keeps all items of one course next to each other in the result.
			String sql = "SELECT courseid, fileid, url, filename, status, done, totalsize FROM TransferItem ORDER BY courseid";
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) 
			{
				TransferItem item = new TransferItem(cursor.getString(0), cursor.getInt(1), cursor.getString(2),
						cursor.getString(3), cursor.getInt(4), cursor.getLong(5), cursor.getLong(6));
				items.add(item);
			}
			
			cursor.close();
		}
		catch(Exception err) 
		{
			err.printStackTrace();
			return null;
		}
		
		if(items.size() > 0) return items;
		return null;
	}
	
	/**
	 * 查询某个任务的进度
	 * @param courseid 课程的id
	 * @return 进度百分比
	 */
	public int find_task_percent(String courseid) 
	{
		try
		{
			SQLiteDatabase db = database.getReadableDatabase();
			String sql = "SELECT done, totalsize FROM TransferItem WHERE courseid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{courseid});
			int index = 0;
			long done = 0;
			long totalsize = 0;
			int percent = 0;
			
			// Example: items at 50 of 100 bytes and at 10 of 0 bytes give 50 + 0 divided by an
			// index of 2, so the course shows 25%.
			while(cursor.moveToNext()) 
			{
				done = cursor.getLong(0);
				totalsize = cursor.getLong(1);
				
				if(totalsize > 0) 
				{
					// Each file's percent is truncated, e.g. 333 of 1000 gives 33. The long
					// multiply comes before the divide, so precision is kept and int overflow is
					// avoided.
					percent += (int)(done * 100 / totalsize);
				}
				
				index++;
			}
			
			// With no item rows, index is 0: the task shows 0%.
			if(index > 0) percent /= index;
			cursor.close();
			return percent;
		}
		catch(Exception err)
		{
			err.printStackTrace();
			return 0;
		}
	}
}
