/*
 * Keeps an in-memory list of course download tasks mirrored in a TransferDao store, and runs a
 * fixed pool of HttpTask worker threads that fetch each task's file items over HTTP with resume
 * support. init must run first: it loads saved tasks, resets interrupted ones to waiting, creates
 * the output folder and starts a Timer that calls updateTasks. The public task_ methods mostly
 * change a task's status, and the timer pass then starts workers for waiting tasks, collects
 * finished or failed ones and pushes percent changes to the registered Handler. Every method works
 * under the shared lock, while each worker writes bytes and progress to the store it captured at
 * creation.
 */
package com.alvilix.mlearning.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solbemex.common.BaseConstant;
import com.alvilix.mlearning.common.ComException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransferManager {
	
	/* 消息ID */
	public int messageWhat = 0x0400;          // 消息Id
	
	/* 工作数据 */
	public Object lock = new Object();         // 临界区
	/**
	 * Created in init and set to null by free; updateTasks checks for null, so a timer pass that
	 * was already waiting on the lock during free does nothing.
	 */
	public TransferDao dao = null; 			// 数据库操作类 
	public Handler handler = null;             // 主线程消息队列Handler
	/**
	 * Kept in insertion order; the query and find methods hand out copies made with the
	 * TransferTask copy constructor, so callers never hold the live entries.
	 */
	public List<TransferTask> tasks = null;    // 当前任务列表
	/**
	 * Length of the threads array and the upper bound for a valid task.threadid.
	 */
	public int threadCount = 1;                // 最大线程数量
	/**
	 * Slot i is non-null while a worker is assigned; the owning task stores i in threadid, or -1
	 * when it has no slot.
	 */
	public HttpTask[] threads;                 // 下载线程组
	public String downloadDir;
	public Timer timer;
	
	public TransferManager() {

	}

	// 释放所有资源
	public void free() {

		// Cancelling the timer first stops further ticks, and holding the lock means a running
		// updateTasks pass finishes before the fields are cleared.
		synchronized (lock) {

			if(timer != null) {
				timer.cancel();	
				timer = null;
			}
			
			if (threads != null) {
				for (int i = 0; i < this.threadCount; i++) {
					if (threads[i] != null) {
						threads[i].cancel();
						threads[i] = null;
					}
				}
			}
			dao = null; 			// 数据库操作类
			handler = null;         // 主线程消息队列Handler
			tasks = null;           // 当前任务列表
			threadCount = 1;        // 最大线程数量
			threads = null;         // 下载线程组
		}
	}
		
	// 初始化管理器
	public boolean init(Context context, int nThreadCount, String outDir) {

		// 释放资源
		free();

		synchronized (lock) {

			// 创建数据库操作类
			dao = new TransferDao(context);

			// 创建下载线程组
			this.threads = new HttpTask[nThreadCount];
			// A null slot means free; task_thread_start takes the first null slot it finds.
			for (int i = 0; i < nThreadCount; i++)
				threads[i] = null;

			// 获取所有的下载任务项
			this.tasks = this.dao.query_task();
			// query_task may return null, so an empty list is used to let later loops skip null
			// checks.
			if (this.tasks == null)
				this.tasks = new ArrayList<TransferTask>();

			// 未完成且未暂停的任务重置为等待
			for (int i = 0; i < this.tasks.size(); i++) {
				TransferTask task = this.tasks.get(i);
				// A task that was START when the process ended has no worker now; making it WAIT
				// lets the first timer pass give it a thread, while STOP and COMPLETED keep their
				// state.
				if (task.status == TransferTask.TASKSTATUS_COMPLETED || task.status == TransferTask.TASKSTATUS_STOP)
					continue;
				task.status = TransferTask.TASKSTATUS_WAIT;
			}

			// 设置handler
			this.handler = null;
			this.threadCount = nThreadCount;
			this.downloadDir = outDir;		

			// 创建下载目录
			File fileOutDir = new File(downloadDir);
			// mkdir creates only the last folder, so the parent must already exist; its result is
			// ignored.
			fileOutDir.mkdir();

			// 修正任务下载目录
			if (!this.downloadDir.endsWith("/"))
				this.downloadDir += "/";

			// The first tick comes 3000 ms after init, then every 1000 ms, and each tick runs
			// updateTasks on the Timer's own thread.
			this.timer = new Timer();
			try{
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						updateTasks();
					}
				}, 3000, 1000);
			} catch(Exception e) {
				// If scheduling throws, free undoes everything init set up and the caller gets
				// false.
				e.printStackTrace();
				free();
				return false;
			}
		}

		return true;
	}

	/*
	 * 设置接收进度信息的Handler
	 */
	public void set_handler(Handler threadHandler,int msgWhat) {
		
		synchronized (lock) {
			// init clears the handler, so this must be called after init for notifyTask to send
			// anything; msgWhat becomes the what field of each progress Message.
			this.handler = threadHandler;
			this.messageWhat = msgWhat;
		}
		
		return;
	}
	
	/*
	 *  get url of course
	 */
	public String fetch_course_url(String courseId,String version,String type,String baseUrl,boolean makeDir){
		
		// Example: courseId "12", version "1", type "sd", baseUrl "base", makeDir true gives
		// "000012", then "000/000012/1/sd/", then "base/000/000012/1/sd/"; an empty version or
		// type is skipped.
		String url = "";
		
		// fix course code
		if(courseId.length() < 6) {
			// Pads to six digits by prepending zeros and keeping the last six characters, so "12"
			// becomes "00000012" and then "000012"; ids of six or more characters are left
			// unchanged.
			String temp = "000000" + courseId;		               // 000000
			courseId = temp.substring(temp.length() - 6);          // 000001
		}
		
		// build courseUrl
		if(makeDir) {
			// Adds a parent folder made of all but the last three characters of the id, so
			// "000012" gets "000/".
			url += courseId.substring(0,courseId.length() - 3) + "/";
		}
		url += courseId + "/";
		
		if(!version.isEmpty())
			url += version + "/";
		if(!type.isEmpty())
			url += type + "/";
		
		// fix server url
		if(!baseUrl.endsWith("/"))
			url = baseUrl + "/" + url;
		else
			url = baseUrl + url;
		
		return url;
	}
	
	/*
	 * 添加一个下载课程 
	 * courseId : 课程ID
	 * jsbName  : 课程名称
	 * type     : 课程类型
	 */
	public boolean task_append(String coursId, String jsbName,int type) {

		
		synchronized(lock) {
			
			// The remote path uses the extra parent folder but the local path does not, so "12"
			// maps to server ".../000/000012/1/sd/" and to downloadDir + "000012/1/sd/".
			String baseUrl = fetch_course_url(coursId,"1","sd",BaseConstant.URL_RESOURCE_SERVER,true);
			String savePath = fetch_course_url(coursId,"1","sd",this.downloadDir,false);
			TransferItem item;
			
			// 创建任务
			TransferTask task = new TransferTask(coursId, jsbName, type, TransferTask.TASKSTATUS_WAIT);
			// The store insert comes first; if it fails, nothing is added to the list or the disk.
			if (!this.dao.insert_task(task)) {
				return false;
			}

			// The new task is WAIT, so the next timer pass starts a worker for it once a slot is
			// free.
			this.tasks.add(task);
			
			// 创建本地保存目录
			File file = new File(savePath);
			// mkdirs creates every missing folder in the path, unlike the single mkdir in init.
			file.mkdirs();
			
			// 创建下载任务
			if(type == 1) {
				// 视频文件
				item = new TransferItem(task.courseid,0,baseUrl + "video" + ".mp4",savePath + "video" + ".mp4",0,0,-1);
				this.dao.insert_info(item);
			}
			else if(type == 4) {
				// 图片文件
				item = new TransferItem(task.courseid,0,baseUrl + "file" + ".jpg",savePath + "file" + ".jpg",0,0,-1);
				this.dao.insert_info(item);
			}
			else{
				// Any other type rolls the task back from the list and the store through
				// task_remove, and the method returns false.
				task_remove(coursId);
				File fileAppDir = new File(downloadDir + task.courseid);
				fileAppDir.delete();
				return false;
			}
		}
		
		return true;
	}
		
	/*
	 * 查找一个下载任务
	 * 返回值：正常则返回TransferTask，失败则返回null
	 */
	public TransferTask task_find(String courseId) {
		
		TransferTask task = null;
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).courseid.equals(courseId)) {
					// Returns a copy of the first task with a matching id, or null when none
					// matches.
					task = new TransferTask(this.tasks.get(i));
					break;
				}
			}
		}
		
		return task;
	}
	
	/*
	 * 返回指定任务的进度
	 * 返回值：任务的进度，找不到任务则返回0
	 */
	public int task_percent(String courseId) {
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				TransferTask task = this.tasks.get(i);
				if(task.courseid.equals(courseId)) {
					// This is the percent cached by the last timer pass, not a fresh read from the
					// store.
					return task.percent;
				}
			}
		}
		
		return 0;
	}
	
	/*
	 * 获取任务列表 (按照插入顺序)
	 * 返回值：任务集合
	 */
	public List<TransferTask> task_query() {
		
		List<TransferTask> list = new ArrayList<TransferTask>();
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				// Each entry is copied, so later status or percent changes are not seen in the
				// returned list.
				list.add(new TransferTask(this.tasks.get(i)));
			}
		}
		
		return list;
	}
	
	/*
	 * 获取完成的任务列表 (按照插入顺序)
	 * 返回值：任务集合
	 */
	public List<TransferTask> task_query_completed() {
		
		List<TransferTask> list = new ArrayList<TransferTask>();
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).status == TransferTask.TASKSTATUS_COMPLETED)
					list.add(new TransferTask(this.tasks.get(i)));
			}
		}
		
		return list;
	}
	
	/*
	 * 获取未完成的任务列表 (按照插入顺序)
	 * 返回值：任务集合
	 */
	public List<TransferTask> task_query_uncompleted() {
		
		List<TransferTask> list = new ArrayList<TransferTask>();
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).status != TransferTask.TASKSTATUS_COMPLETED)
					list.add(new TransferTask(this.tasks.get(i)));
			}
		}
		
		return list;
	}
	
	/*
	 * 移除一个下载任务
	 */
	public void task_remove(String courseId) {
		
		synchronized(this.lock) {
			
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).courseid.equals(courseId)) {
					// The worker is cancelled and its slot freed before the task leaves the list;
					// only the first matching task is removed.
					task_thread_stop(this.tasks.get(i));
					this.tasks.remove(i);
					this.dao.delete_task(courseId);
					break;
				}
			}
		}
		
		return;
	}
	
	/*
	 * 开始一个任务
	 */
	public void task_start(String coursedId) {
	
		synchronized(this.lock) {
			
			// 查找指定任务
			int findId = -1;
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).courseid.equals(coursedId)) {
					findId = i;
					break;
				}
			}
			if(findId < 0) return;
			
			TransferTask task = this.tasks.get(findId);
			// A START or WAIT task is already running or queued; STOP and COMPLETED tasks become
			// WAIT here and get a worker on the next timer pass.
			if(task.status == TransferTask.TASKSTATUS_START || task.status == TransferTask.TASKSTATUS_WAIT)
				return;
			task.status = TransferTask.TASKSTATUS_WAIT;
		}
		
		return;
	}
	
	/*
	 * 停止指定任务
	 */
	public void task_stop(String courseId) {
		
		synchronized(this.lock) {
			
		
			// 查找指定任务
			int findId = -1;
			for(int i=0;i<this.tasks.size();i++) {
				if(this.tasks.get(i).courseid.equals(courseId)) {
					findId = i;
					break;
				}
			}
			if(findId < 0) return;
			
			TransferTask task = this.tasks.get(findId);
			// A WAIT or STOP task has no worker, so only the status changes, which keeps
			// updateTasks from starting it.
			if(task.status == TransferTask.TASKSTATUS_STOP || task.status == TransferTask.TASKSTATUS_WAIT) {
				task.status = TransferTask.TASKSTATUS_STOP;
				return;
			}
			// START and COMPLETED tasks reach here; task_thread_stop cancels any assigned worker
			// and sets threadid to -1.
			task_thread_stop(task);
			task.status = TransferTask.TASKSTATUS_STOP;
		}
		
		return;
	}
	
	/*
	 * 启动一个任务的下载线程
	 */
	public void task_thread_start(TransferTask task) {
		
		synchronized(this.lock) {
			
			if(task.threadid > 0 && task.threadid < this.threadCount) {
				task_thread_stop(task);
			}
			
			// 查找一个空闲线程
			int findId = -1;
			// If every slot is taken, the method returns without touching threadid, and
			// updateTasks leaves the task WAIT to try again on a later tick.
			for(int i=0;i<this.threadCount;i++) {
				if(this.threads[i] == null) {
					findId = i;
					break;
				}
			}
			if(findId < 0) return;
			
			// 启动线程
			threads[findId] = new HttpTask(task.courseid);
			threads[findId].start();
			// updateTasks reads this slot index to poll the worker's state.
			task.threadid = findId;
		}
		
		return;
	}
	
	/*
	 * 停止一个任务的线程
	 */
	public void task_thread_stop(TransferTask task) {
		
		synchronized(this.lock) {
			
			// Any id outside the array, including -1, is normalized to -1 with nothing to cancel.
			if(task.threadid < 0 || task.threadid >= this.threadCount) {
				task.threadid = -1;
				return;
			}
			
			// 停止线程
			if(threads[task.threadid] != null) {
				// cancel only sets a flag that the worker checks between reads, so the slot is
				// freed at once while the old thread may still finish its current read.
				this.threads[task.threadid].cancel();
				this.threads[task.threadid] = null;
			}
			task.threadid = -1;
		}
		
		return;
	}
	
	/*
	 * 移除所有已完成或未完成的下载
	 */
	public void task_remove(boolean isCompleted) 
	{
		
		synchronized(this.lock) {
		
			if(this.tasks.size() <= 0)
				return;
			
			// Walking backwards means that remove(i) shifts only entries that were already
			// visited.
			for(int i=this.tasks.size()-1;i>=0;i--) {
				
				// 检查状态
				if((isCompleted == true && this.tasks.get(i).status != TransferTask.TASKSTATUS_COMPLETED) || 
						(isCompleted == false && this.tasks.get(i).status == TransferTask.TASKSTATUS_COMPLETED)) {
					// With true, only COMPLETED tasks are removed; with false, every WAIT, START
					// and STOP task is removed.
					continue;
				}
				
				// 移除下载任务从数据库
				String strCourseId = this.tasks.get(i).courseid;
				task_thread_stop(this.tasks.get(i));
				this.tasks.remove(i);
				this.dao.delete_task(strCourseId);
			}	
		}
		
		return;
	}
	
	/*
	 * 更新任务状态
	 */
	public final void updateTasks() {
		
		// Runs on each timer tick in two passes: the first settles running tasks by their worker's
		// state, and the second gives free slots to waiting tasks.
		synchronized(this.lock) {
			
			// 更新线程状态
			if(this.dao == null || this.tasks == null)
				return;
			
			// 检查每个进行中的任务
			for(int i=0;i<this.tasks.size();i++) {
				
				TransferTask task = this.tasks.get(i);
				if(task.status != TransferTask.TASKSTATUS_START){
					continue;
				}
				
				// 检查任务和线程的分配问题
				if(task.threadid >= this.threadCount) {
					 task.threadid = -1;
				}
				if(task.threadid >= 0){
					
					// 更新任务线程
					HttpTask thread = this.threads[task.threadid];
					// A START task with an empty slot has lost its worker, so it is marked STOP.
					if(thread == null) {
						task_thread_stop(task);
						task.status = TransferTask.TASKSTATUS_STOP;
					}
					else {
						// IDLE, RUNNING and PAUSED leave the task START; only FINISHED and FAILED
						// end it and free the slot.
						int threadState = thread.getTaskState();
						if(threadState == HttpTask.STATE_FINISHED) {
							task_thread_stop(task);
							task.status = TransferTask.TASKSTATUS_COMPLETED;
						}
						else if(threadState == HttpTask.STATE_FAILED) {
							task_thread_stop(task);
							task.status = TransferTask.TASKSTATUS_STOP;
						}
					}
					
					// 通知进度条变化
					int percent = dao.find_task_percent(task.courseid);
					if(percent != task.percent) {
						task.percent = percent;
						notifyTask(task);
					}
				}
			}
			
			// 开辟新线程
			for(int i=0;i<this.tasks.size();i++) {
			
				TransferTask task = this.tasks.get(i);
				// Waiting tasks take slots in list order; with two slots and three waiting tasks,
				// the third stays WAIT until a slot frees on a later tick.
				if(task.status == TransferTask.TASKSTATUS_WAIT) {
					
					// 线程等待中,初始化线程
					task_thread_start(task);
					if(task.threadid >= 0) {
						task.status = TransferTask.TASKSTATUS_START;
						
						// 通知进度条变化
						int percent = dao.find_task_percent(task.courseid);
						if(percent != task.percent) {
							task.percent = percent;
							notifyTask(task);
						}
					}
				}
			}
		}
		
		return;
	}
	
	/*
	 * 通知进度状态
	 */
	public final void notifyTask(TransferTask task) {
		
		// The Message carries courseid, status and percent in its data Bundle, and sendMessage
		// queues it on the Handler's thread.
		synchronized(this.lock) {
			
			// Handler存在才发送消息
			if(this.handler != null) {
				// 发送消息
				final Message msg = new Message(); 
				msg.what = this.messageWhat;
				msg.getData().putString("courseid", task.courseid);
				msg.getData().putInt("status",task.status);
				msg.getData().putInt("percent",task.percent);

				this.handler.sendMessage(msg); 
			}
		}
	}
	 
	/*
	 * 表示一个下载线程
	 */
	public final class HttpTask extends Thread {

		/* 临界区 */
		public Object commandLock = new Object();
		
		/* 线程参数 */
		public String courseId = "";            // 绑定的任务
		/**
		 * Written by the worker thread and read by updateTasks on the timer thread without taking
		 * commandLock.
		 */
		public int state;                       // 当前状态
		
		public static final int CMD_NONE = 0;       // 无命令
		public static final int CMD_CANCEL = 1;     // 结束任务
		public static final int CMD_PAUSE = 2;      // 暂停任务
		/**
		 * Guarded by commandLock; cancel sets CMD_CANCEL, and CMD_PAUSE parks the worker in wait
		 * until it is notified.
		 */
		public int command = CMD_NONE;              // 保存的命令
		// Taken when the thread is made (under lock in task_thread_start): free() may drop the
		// manager's dao while this thread still writes its last buffer
		public final TransferDao dao = TransferManager.this.dao;
		
		/* 状态 */
		public static final int STATE_IDLE = 0;        	// 停止
		public static final int STATE_RUNNING = 1;         // 运行中
		public static final int STATE_PAUSED = 2;          // 暂停
		public static final int STATE_FINISHED = 3;        // 完成
		public static final int STATE_FAILED = 4;          // 失败

		/*
		 * 构造函数
		 */
		public HttpTask(String courseId) {

			this.courseId = courseId;
			this.state = STATE_IDLE;
		}
		
		public void cancel() {
			
			synchronized(this.commandLock) {
				this.command = CMD_CANCEL;
				// The notify wakes a worker parked in the pause wait; it writes its current buffer
				// and then sees CANCEL at the next check.
				this.commandLock.notify();
			}
			
			return;
		}
		
		public int getTaskState() {
			return this.state;
		}

		/**
		 * Repeatedly takes the next uncompleted file item for the course, downloads it and marks
		 * it completed; once none are left it reports FINISHED. The failure count is shared across
		 * all items and is never reset.
		 */
		@Override
		public void run() {

			// 尝试次数收集器
			int count = 0;

			// 直到任务完成
			while(true) {
				
				try {
					
					// 获取任务
					TransferItem info = dao.find_info_by_conditions(this.courseId,"status <> " + TransferItem.TASKSTATUS_COMPLETED);
					
					// 查找下载任务
					if(info == null) {
						// updateTasks turns this into COMPLETED on its next pass.
						this.state = STATE_FINISHED;
						break;
					}

					// 开始任务
					this.state = STATE_RUNNING;
					
					// 启动任务
					URL url = new URL(info.url);
					// The path is percent-encoded while its slashes are kept, so "/x y/v.mp4"
					// becomes "%2Fx+y%2Fv.mp4" and then "/x+y/v.mp4".
					url = new URL(url.getProtocol(),url.getHost(),url.getPort(),URLEncoder.encode(url.getFile()).replace("%2F", "/"));
					
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// A stalled read throws an IOException after 3 s, which counts as one failed
					// attempt.
					conn.setReadTimeout(3000);
					
					// 如果已经开始下载，则使用断点续传
					if (info.done > 0)
						conn.setRequestProperty("Range", "bytes=" + info.done + "-");

					// 判断服务器是否准备好
					conn.getResponseCode();
					// With done = 40000 the request carries "Range: bytes=40000-"; 206 continues
					// at that offset, 200 restarts at zero, and any other code counts as a
					// failure.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						throw new ComException(2,0,"");
					}

					// 服务器忽略断点续传(返回200)时，整个文件从头写入
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						info.done = 0;

					// 如果是新的下载
					if (info.done == 0) {
						// 获取文件实际大小
						info.totalsize = conn.getContentLength();
						// getContentLength returns -1 when the length is unknown, which counts as
						// a failure; a good size is saved to the store for the percent
						// calculation.
						if (info.totalsize <= 0) 
							throw new ComException(2,5,"");
						// 更新文件大小
						dao.update_info_size(info.courseid,info.fileid,info.totalsize);
					}
					
					// 准备接收下载内容
					RandomAccessFile file = new RandomAccessFile(new File(info.filename), "rws");
					// The file is opened in "rws" mode, so every write also updates the content
					// and metadata on the device, and seek positions the write at the resume
					// offset.
					file.seek(info.done);
					
					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[16384];
					int offset = 0;
					// Each 16 KB chunk is written and its done count saved, so a later retry or
					// restart resumes with a Range from the last saved byte.
					while ((offset = inStream.read(buffer)) != -1){
						
						// 检查中断命令
						synchronized(this.commandLock) {
							if(this.command == CMD_CANCEL) {
								
								// Returns with state left as it was; task_thread_stop has already
								// cleared this worker's slot.
								return;
							}
							else if(this.command == CMD_PAUSE) {
								
								this.state = STATE_PAUSED;
								try {
									this.commandLock.wait();
								} catch(InterruptedException e) {
									e.printStackTrace();
								}
								this.state = STATE_RUNNING;
							}
						}
						
						// 写入文件数据
						file.write(buffer, 0, offset);
						info.done += offset;
						dao.update_info_done(info.courseid, info.fileid, info.done);
						
					}
					// At end of stream the item is closed and marked completed, and the loop then
					// looks for the next uncompleted item.
					inStream.close();
					file.close();
					
					// 文件任务已完成 
					dao.update_info_status(info.courseid, info.fileid, TransferItem.TASKSTATUS_COMPLETED);
				
				} catch (IOException e) {
					
					e.printStackTrace();
					count++;

					// 达到尝试次数(5)
					if (count > 5) {
						// The sixth failure (count 6) ends the worker as FAILED, which updateTasks
						// turns into STOP.
						this.state = STATE_FAILED;
						break;
					}
				
				} catch (ComException e) {
					
					e.printStackTrace();
					count++;

					// 达到尝试次数(5)
					if (count > 5) {
						this.state = STATE_FAILED;
						break;
					}
				}

			}
		}
	}
}
