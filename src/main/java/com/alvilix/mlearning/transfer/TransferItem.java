/*
 * Holds one file of a course download as stored in a TransferItem row, and defines named status
 * codes 0 to 4 for its status field. TransferDao builds instances from query rows and writes their
 * fields back by courseid and fileid.
 */
package com.alvilix.mlearning.transfer;

/*************************************************************
 * 传送信息
 *************************************************************/
public class TransferItem 
{
	// 数据库定义
	public String courseid;
	public int fileid;			// 任务文件id
	public String url;			// 传送的远程文件地址
	public String filename;		// 本地存放的文件名称
	public int status;			// 任务状态
	public long done;			// 已完成大小
	public long totalsize;		// 文件总大小
	
	// 任务状态定义
	public static final int TASKSTATUS_WAIT = 0;
	public static final int TASKSTATUS_START = 1;
	public static final int TASKSTATUS_PAUSED = 2;
	public static final int TASKSTATUS_COMPLETED = 3;
	public static final int TASKSTATUS_ERROR = 4;
	
	/**
	 * 复制构造函数
	 * @param item 被复制的传送信息对象
	 */
	public TransferItem(TransferItem item) 
	{
		// Every field is copied. The String references are shared, and Strings cannot change.
		courseid = item.courseid;
		this.fileid = item.fileid;
		this.url = item.url;
		this.filename = item.filename;
		this.status = item.status;
		this.done = item.done;
		this.totalsize = item.totalsize;
	}
	
	/**
	 * 构造函数
	 * @param fileid 文件id
	 * @param url 下载时的URL
	 * @param filename 本地文件名称
	 */
	public TransferItem(String courseid, int fileid, String url, 
			String filename, int status, long done, 
			long totalsize) 
	{
		// The arguments follow the column order in which TransferDao reads TransferItem: courseid,
		// fileid, url, filename, status, done, totalsize.
		this.courseid = courseid;
		this.fileid = fileid;
		this.url = url;
		this.filename = filename;
		this.status = status;
		this.done = done;
		this.totalsize = totalsize;
	}
}
