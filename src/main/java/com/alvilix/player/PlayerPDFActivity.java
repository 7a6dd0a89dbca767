/*
 * Downloads a PDF on a worker thread into the cache and shows it in a `PDFView` while reporting
 * learning progress. `onCreate` takes the URL from the "url" extra, or builds it from the entity's
 * path. It may create a learning log, deletes the old temp file, starts `HttpTask` and shows a
 * progress dialog. `HttpTask` posts a status through `handler`; on success the handler opens the
 * file, reports a new session and starts `runnable`. `runnable` reports progress every two minutes
 * and asks after an hour whether to go on. Lifecycle methods stop and restart the log, and
 * `onDestroy` reports completion.
 */
package com.alvilix.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestProgressDialog;
import com.alvilix.mlearning.R;
import com.alvilix.mlearning.common.ComException;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class PlayerPDFActivity extends BaseActivity 
	implements OnPageChangeListener, OnLoadCompleteListener
{
	public final static String TAG = "PlayerPDFActivity";
	/**
	 * Message `what` used by `post_message`; the handler ignores any other value.
	 */
	public final static int PDFVIEW_WHAT_COMPLETE = 1024;
	
	public PDFView pdfView;
	private String url = "";
	private String filepath = "";
	private String cachepath;
	private String file_name;
	/**
	 * Page shown first by `openFile`; `onPageChanged` keeps it current.
	 */
	public int pageNumber = 0;
	/**
	 * Built with the activity and started once in `onCreate`; a Thread cannot be started a second
	 * time.
	 */
	public HttpTask httptask = new HttpTask();
	/**
	 * Start of the one-hour prompt interval, reset in `onCreate` and whenever the user chooses to
	 * continue.
	 */
	private long lastTipsTime = System.currentTimeMillis();

	private ServiceRequestProgressDialog progress_dialog;
	
	private PlayerEntity player_entity;
	private PlayerLearningLog learning_log;
	/**
	 * Set only after a successful download; gates the log restart in `onResume` and the completion
	 * report and timer removal in `onDestroy`.
	 */
	private boolean course_opened = false;
	
	/**
	 * Called from `HttpTask`'s thread; the handler runs the result on the thread that created it.
	 * Status 0 means success, -1 an I/O or URI error, -2 an unaccepted HTTP status.
	 */
	private void post_message(int status) {
		if(handler != null) {
			Message message = new Message();
			message.what = PDFVIEW_WHAT_COMPLETE;
			message.arg1 = status;
			handler.sendMessage(message);
		}
	}

	/**
	 * Example: coursecode "1234", filetype "PDF", subfolder "", address "base", directory true
	 * gives "base/001/001234/PDF/FILE.pdf".
	 */
	public String getCourseUrl(String coursecode, String filetype, String subfolder,
							   String address, boolean directory) {
		// Codes shorter than six characters are left-padded with zeros; longer codes are kept as
		// they are.
		if(coursecode.length() < 6) {
			String tempstr = "000000" + coursecode;
			coursecode = tempstr.substring(tempstr.length() - 6);
		}

		// With `directory`, the parent folder is the code minus its last three characters.
		String coursestr = (directory ? coursecode.substring(0, coursecode.length() - 3) + "/" : "") + coursecode;
		coursestr += "/";
		if (!filetype.isEmpty()) {
			coursestr += filetype;
			coursestr += "/";
		}
		if (!subfolder.isEmpty()) {
			coursestr += subfolder;
			coursestr += "/";
		}

		coursestr += "FILE.pdf";
		if (address.endsWith("/")) {
			address += coursestr;
		}
		else {
			address += "/";
			address += coursestr;
		}
		return address;
	}

	/**
	 * Example: path "a/b", filetype "PDF", filename "FILE.pdf" gives "a/b/PDF/FILE.pdf"; an empty
	 * filetype adds no folder.
	 */
	public String getCourseUrl(String path, String filetype, String filename) {
		if(!path.endsWith("/"))
			path += "/";
		if(!filetype.isEmpty())
			path += filetype + "/";
		return path + filename;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		switch(msg.what) {
		case PDFVIEW_WHAT_COMPLETE:
			showProcessDialog(false, "");

			// On failure the dialog is closed and a toast shown, but no file is opened and no
			// timer is started.
			if(msg.arg1 != 0) {
				Toast.makeText(PlayerPDFActivity.this, "获取文档资源失败！", Toast.LENGTH_LONG).show();
				
			} else {
				openFile(filepath);
				course_opened = true;

				if(learning_log != null)
					learning_log.report(PlayerLearningLog.LEARNING_STATUS_NEW, 0, 0);
				
				// The first progress report comes two minutes after the document opens.
				handler.postDelayed(runnable, 1000 * 60 * 2);
			}
			break;
		default:
			return;
		}
		
		super.handleMessage(msg);
		}
	};
	
	/**
	 * Reschedules itself every two minutes until `onDestroy` removes it, including while the
	 * prompt is waiting for an answer.
	 */
	public Runnable runnable = new Runnable() {
		public void run() {
			if(learning_log != null)
				learning_log.report(PlayerLearningLog.LEARNING_STATUS_LEARNING, 0, 0);
			
			// With ticks at 2, 4, … minutes, the first prompt comes at the 62-minute tick, the
			// first one past 60 minutes.
			if(System.currentTimeMillis() - lastTipsTime > 1000 * 60 * 60) {
				AlertDialog.Builder build=new AlertDialog.Builder(PlayerPDFActivity.this);
				build.setMessage("本课件您已经学习超过1小时，是否继续学习！");
				build.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(learning_log != null)
							learning_log.start();
						lastTipsTime = System.currentTimeMillis();
						dialog.dismiss();
					}
				});
				build.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PlayerPDFActivity.this.finish();
					}
				});
				
				// Logging is paused while the prompt is open; "continue" restarts it and resets
				// the interval.
				if(learning_log != null)
					learning_log.stop();
				// No further prompt until this one is answered.
				lastTipsTime = Long.MAX_VALUE;
				Dialog dialog = build.create();
				dialog.setCancelable(false);
				dialog.show();
			}
			
			handler.postDelayed(this, 1000 * 60 * 2);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_pdf);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The "param" entity is needed only when no direct "url" extra is given.
		player_entity = (PlayerEntity)bundle.getSerializable("param");
		String playUrl = bundle.getString("url");//直接访问课件地址

		if(playUrl != null && playUrl.length() > 0){
			url = playUrl;
			file_name = "课件播放";
		}else{
			url = getCourseUrl(player_entity.path, "PDF", "FILE.pdf");
			//日志统计
			if(player_entity.external != null){
				BaseApplication app = BaseApplication.getInstance();
				LoginEntity entity = app.getLoginEntity();

				learning_log = new PlayerLearningLog();
				learning_log.init(entity.stuid, entity.fenyuan, 
						player_entity.classid, player_entity.courseid, player_entity.name,
						0, 0, 100, "", 
						0, 0, player_entity.external, PlayerPDFActivity.this);
                learning_log.start();
			}else{
				learning_log = null;
			}

			file_name = player_entity.name;
		}
		lastTipsTime = System.currentTimeMillis();
		
		BaseApplication app = (BaseApplication)getApplication();
		app.initCommonActionBar(PlayerPDFActivity.this, file_name);

		pdfView = (PDFView)findViewById(R.id.pdfView);
		pdfView.setBackgroundColor(Color.LTGRAY);
		// The file has a fixed name and is written from offset zero without truncation, so it is
		// deleted first to keep no bytes from an earlier, longer download.
		cachepath = getCacheDir() + "/pdf";
		new File(cachepath).mkdir();
		filepath = cachepath + "/temp.pdf";
		new File(filepath).delete();

		// The download starts before the dialog is shown; cancelling the dialog disconnects it.
		httptask.start();

		showProcessDialog(true, "正在下载文档资料...");
	}

	@Override
	public void onStop() {
		// Disconnecting cuts off a download in progress; the read then fails and reports -1.
		httptask.disconnect();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if(course_opened){
			handler.removeCallbacks(runnable);
			if(learning_log != null)
				learning_log.report(PlayerLearningLog.LEARNING_STATUS_COMPLETED, 0, 0);
		}
			
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Before the document opens, the log was already started in `onCreate`, so a restart waits
		// for `course_opened`.
		if(course_opened && learning_log != null)
			learning_log.start();
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		
		if(learning_log != null)
			learning_log.stop();
	}
	
	@Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // `page` is zero-based; page 0 of 12 gives the title "name 1 / 12".
        setTitle(String.format("%s %s / %s", file_name, page + 1, pageCount));
    }

	
	public final class HttpTask extends Thread {
		public HttpURLConnection httpurlConn = null;

		private HttpTask() {}
		
		public void disconnect() {
			try {
				if(httpurlConn != null)
					httpurlConn.disconnect();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void run() {
			try {
				URL fileUrl = new URL(url);
				// Rebuilds the URL with the multi-part `URI` constructor so the path and query are
				// percent-encoded to ASCII, for example spaces or non-ASCII file names.
				httpurlConn = (HttpURLConnection) new URL(fileUrl.getProtocol(), fileUrl.getHost(), fileUrl.getPort(), 
						new URI(null, null, fileUrl.getPath(), fileUrl.getQuery(), null).toASCIIString()).openConnection();
				httpurlConn.setReadTimeout(30 * 1000);
				int code = httpurlConn.getResponseCode();
				// On a 301 it retries once over https with the same host, port, path and query;
				// the Location header is not read.
				if(code == HttpURLConnection.HTTP_MOVED_PERM) {
					httpurlConn = (HttpURLConnection) 
							new URL("https", fileUrl.getHost(), fileUrl.getPort(), new URI(null, null, fileUrl.getPath(), fileUrl.getQuery(), null).toASCIIString()).openConnection();
					httpurlConn.setReadTimeout(30 * 1000);
					code = httpurlConn.getResponseCode();
				}
				
				// Accepts 200 or 206 and streams the body in 16 KB chunks; "rws" mode writes each
				// chunk to storage synchronously.
				if (code == HttpURLConnection.HTTP_OK || httpurlConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					try (RandomAccessFile raf = new RandomAccessFile(new File(filepath), "rws");
						 InputStream is = httpurlConn.getInputStream()) {
						byte[] buffer = new byte[16 * 1024];
						int len = 0;

						while ((len = is.read(buffer)) != -1) {
							raf.write(buffer, 0, len);
						}
					}
				} else {
					// Any other status becomes a `ComException`, which is posted as -2.
					throw new ComException(2, 0, "");
					
				}
				post_message(0);
			} catch (IOException | URISyntaxException e) {
				post_message(-1);
				e.printStackTrace();
				
			} catch(ComException ex) {
				post_message(-2);
				ex.printStackTrace();
			}
		}
	}

	public void openFile(String pdfFileName) {
		File file = new File(pdfFileName);
		pdfView.fromFile(file)
				.defaultPage(pageNumber)
				.onPageChange(this)
				.enableAnnotationRendering(true)
				.onLoad(this)
				.scrollHandle(new DefaultScrollHandle(this))
				.spacing(10)
				.load();
	}
	
	/**
	 * Walks the bookmark tree depth-first, adding one dash to `sep` for each level.
	 */
	public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {
            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }
 
    /**
     * Called by `PDFView` once the document has loaded.
     */
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
 
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }
	
    /**
     * A false flag closes and clears the current dialog; a true flag builds a new one, and
     * cancelling it with back disconnects the download.
     */
    public void showProcessDialog(boolean bshow_, String message_) {
		if (!bshow_) {
			if (progress_dialog != null) {
				progress_dialog.dismiss();
				progress_dialog = null;
			}
			return;
		}
		
		progress_dialog = new ServiceRequestProgressDialog(this, R.style.progressdialog);
		progress_dialog.setMessage(message_);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setCancelable(true);
		progress_dialog.setCanceledOnTouchOutside(false);
		progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				httptask.disconnect();
			}
		});
		progress_dialog.show();
	}
}
