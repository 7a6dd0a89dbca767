/*
 * Plain data holder for one course download: status is one of the four TASKSTATUS codes, and
 * threadid is -1 while no worker slot is held. TransferManager uses the copy constructor to hand
 * callers snapshots.
 */
package com.alvilix.mlearning.transfer;

public class TransferTask {

	/* 状态 */
	public static final int TASKSTATUS_WAIT = 0;
	public static final int TASKSTATUS_START = 1;
	public static final int TASKSTATUS_STOP = 2;
	public static final int TASKSTATUS_COMPLETED = 3;
	
	/* 任务属性 */
	public String courseid;
	public String jsname;
	public int type;
	public int status;
	/**
	 * Index into TransferManager's worker array, or -1 when no worker is assigned.
	 */
	public int threadid;
	/**
	 * Cached by the manager's timer pass from the store.
	 */
	public int percent;
	
	/*
	 * 构造函数
	 */
	public TransferTask() {
		this.courseid = "";
		this.jsname = "";
		this.type = 0;
		this.status = 0;
		this.threadid = -1;
		this.percent = 0;
	}
	
	public TransferTask(String courseid,String jsname,int type,int status) {
		this.courseid = courseid;
		this.jsname = jsname;
		this.type = type;
		this.status = status;
		this.threadid = -1;
		this.percent = 0;
	}
	
	public TransferTask(TransferTask src) {
	
		this.courseid = src.courseid;
		this.jsname = src.jsname;
		this.type = src.type;
		this.status = src.status;
		this.threadid = src.threadid;
		this.percent = src.percent;
	}
}
