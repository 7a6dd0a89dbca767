/*
 * Carries the status, done and totalsize of one item row, as TransferDao.find_info_status returns
 * them, without the rest of the item.
 */
package com.alvilix.mlearning.transfer;

/*************************************************************
 * 传送子任务状态
 *************************************************************/
public class TransferItemStatus 
{
	public int status;
	public long done;
	public long totalsize;
	
	public TransferItemStatus(int status, long done, long totalsize) 
	{
		this.status = status;
		this.done = done;
		this.totalsize = totalsize;
	}
}
