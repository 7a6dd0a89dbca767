/*
 * Android Service that owns one TransferManager and exposes it to bound clients through
 * TransferBinder, whose methods forward straight to the manager. onCreate initializes the manager
 * with two worker threads and a download folder under the app cache, and onDestroy frees its timer
 * and workers.
 */
package com.alvilix.mlearning.transfer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

public class TransferService extends Service {

	/* 查询类型 */
	public static final int QUERYTYPE_ALL = 0;           // 所有
	public static final int QUERYTYPE_COMPLETED = 1;     // 完成
	public static final int QUERYTYPE_UNCOMPLETED = 2;   // 未完成
	
	/* 管理器 */
	public TransferManager manager = new TransferManager();
	
	/* 绑定 */
	public TransferBinder binder = new TransferBinder();
	
	/*
	 * 构造函数
	 */
	public TransferService() {

	}
	
	/*
	 * 返回Binder对象
	 */
	public IBinder onBind(Intent intent) {
		
		// Every client gets the same binder, so all of them share one manager.
		return binder;
	}
	
	/*
	 * 创建Service服务
	 */
	public void onCreate() {
		
		super.onCreate();
		
		// The init result is ignored; downloads go to the cache folder plus "/download".
		this.manager.init(this,2,this.getCacheDir()+"/download");
		
		return;
	}
	
	/*
	 * 服务销毁
	 */
	public void onDestroy() {
		
		this.manager.free();
	}

	/*
	 * 解除绑定
	 */
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}
	
	public class TransferBinder extends Binder {
	
		/*
		 * 添加课程任务
		 * 返回值：成功班为true,失败班为false
		 */
		public boolean appendTask(String courseId,String jsName,int type) {
		
			return TransferService.this.manager.task_append(courseId,jsName,type);
		}
		
		/*
		 * 查询课程任务
		 */
		public TransferTask findTask(String courseId) {
		
			return TransferService.this.manager.task_find(courseId);
		}
		
		/*
		 * 查询课程任务列表
		 */
		public List<TransferTask> queryTask(int queryType) {
			
			// An unknown query type returns null rather than an empty list.
			if(queryType == QUERYTYPE_ALL)
				return TransferService.this.manager.task_query();
			else if(queryType == QUERYTYPE_COMPLETED)
				return TransferService.this.manager.task_query_completed();
			else if(queryType == QUERYTYPE_UNCOMPLETED)
				return TransferService.this.manager.task_query_uncompleted();
			else
				return null;
		}
		
		/*
		 * 移除一个下载任务
		 */
		public void removeTask(String courseId) {
			
			TransferService.this.manager.task_remove(courseId);
		}
		
		/*
		 * 设置接收任务进度的Handler
		 * threadHandler : 接收Handler
		 * msgWhat : 消息号
		 */
		public void setHandler(Handler threadHandler,int msgWhat) {
			
			TransferService.this.manager.set_handler(threadHandler,msgWhat);
		}
		
		/*
		 * 开始任务
		 */
		public void startTask(String courseId) {
			
			TransferService.this.manager.task_start(courseId);
		}
		
		/*
		 * 停止任务
		 */
		public void stopTask(String courseId) {
			
			TransferService.this.manager.task_stop(courseId);
		}
		
		/*
		 * 移除所有已完成或未完成的下载任务
		 */
		public void removeTask(boolean isCompleted) {
			
			TransferService.this.manager.task_remove(isCompleted);
		}
	}
}
