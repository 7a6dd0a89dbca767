/*
 * Runs one HTTP GET or POST at a time on a worker thread and returns the response bytes to a
 * listener through a Handler. An open* call stores url, body and id on the outer object and starts
 * an HttpRequest. That thread reads those fields, buffers the body into responseBytes and posts an
 * outcome code. The handler then calls onCompletion and clears request, which lets the next open*
 * succeed. free() aborts the thread and clears request so late messages are dropped.
 */
package com.alvilix.common.rpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class ServiceRequestAsyncStream
{
  public static final int REQUEST_WHAT = 1000;

  public static final int REQUEST_SUCCEED = 0;
  public static final int REQUEST_FAILED = 1;
  public static final int REQUEST_EXCEPTION = 2;
  public static final int REQUEST_PARSE = 3;

  /**
   * Non-null while a request is in flight; each open* returns false while it is set.
   */
  public HttpRequest request = null;
  public String url;
  public List<NameValuePair> params;
  public String xmlBody;

  public interface OnServiceRequestListener {
    public abstract void onCompletion(int id, int result, byte[] bytes);
  }

  public OnServiceRequestListener listener = null;
  public Context context;
  public int requestId = 0;
  public int retryCount = 0;
  public boolean post = false;
  public int connectTimeout = 30000;
  public int readTimeout = 30000;
  public boolean progressEnabled = true;
  public boolean cancelOnClose = true;
  public boolean xmlRequest = false;
  public byte[] responseBytes = null;

  //
  // Methods
  //
  public synchronized void free()
  {
    // Aborting sets the thread's aborted flag so it posts nothing, and nulling request makes the
    // handler drop any message already queued.
    HttpRequest current = request;
    if(current==null)return;
    responseBytes = null;
    request = null;
    try {
      current.abort();
    } catch (Exception e) {
      e.printStackTrace();
    }
    url = null;
    params = null;
    xmlBody = null;
  }

  public synchronized int getId()
  {
    return requestId;
  }

  public synchronized boolean isRequesting()
  {
    return request != null;
  }

  /**
   * Goes through the handler so onCompletion runs on the handler's thread, not the worker; arg1
   * carries the outcome code.
   */
  public final synchronized void sendResult(int ret) {
    Message msg = new Message();
    msg.what = REQUEST_WHAT;
    msg.arg1 = ret;
    handler.sendMessage(msg);
  }

  public synchronized boolean openGet(String url, int id) {
    if (request != null)
      return false;

    try {
      request = new HttpRequest();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    requestId = id;
    this.url = url;
    post = false;
    this.params = null;
    xmlBody = null;
    request.start();
    return true;
  }

  /**
   * With null params, run falls back to the null xmlBody, which throws and is reported as
   * REQUEST_EXCEPTION.
   */
  public synchronized boolean openPost(String url, List<NameValuePair> params, int id) {
    if (request != null)
      return false;

    xmlRequest = false;
    try {
      request = new HttpRequest();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    requestId = id;
    this.url = url;
    post = true;
    this.params = params;
    xmlBody = null;
    request.start();
    return true;
  }

  /**
   * Sends xmlBody as a UTF-8 string body under the form-urlencoded content type because xmlRequest
   * is false; openPostXml differs only in sending text/xml.
   */
  public synchronized boolean openPost(String url, String xmlBody, int id) {
    if (request != null)
      return false;

    xmlRequest = false;
    try {
      request = new HttpRequest();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    requestId = id;
    this.url = url;
    post = true;
    this.params = null;
    this.xmlBody = xmlBody;
    request.start();
    return true;
  }

  public synchronized boolean openPostXml(String url, String xmlBody, int id) {
    if (request != null)
      return false;

    xmlRequest = true;
    try {
      request = new HttpRequest();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    requestId = id;
    this.url = url;
    post = true;
    this.params = null;
    this.xmlBody = xmlBody;
    request.start();
    return true;
  }

  public synchronized void setRequestListener(Context context, OnServiceRequestListener listener, boolean progressEnabled, boolean cancelOnClose) {
    this.context = context;
    this.listener = listener;
    this.progressEnabled = progressEnabled;
    this.cancelOnClose = cancelOnClose;
  }

  public synchronized void setTimeout(int connectTimeout, int readTimeout, int retryCount) {
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.retryCount = retryCount;
  }

  //
  // Thread
  //
  public final class HttpRequest extends Thread {
    public HttpClient client = new DefaultHttpClient();
    public boolean aborted = false;

    private HttpRequest() {}

    /**
     * Called from free() on another thread: the flag stops run from posting, and aborting
     * currentRequest makes a blocked execute or read throw into run's catch.
     */
    public void abort() {
      try {
        aborted = true;
        if (currentRequest != null) {
          currentRequest.abort();
          currentRequest = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public HttpUriRequest currentRequest = null;

    @Override
    public void run() {
      try {
        HttpResponse response;
        HttpEntity entity;

        // Timeouts are read when the thread runs, so setTimeout must be called before open* for
        // them to apply.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);

        if (post) {
          HttpPost post = new HttpPost(url);

          if (params != null)
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
          else
            post.setEntity(new StringEntity(xmlBody.toString(), HTTP.UTF_8));
          if (xmlRequest)
            post.addHeader(HTTP.CONTENT_TYPE, "text/xml");
          else
            post.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");

          // Published before execute so abort() can cancel it while execute blocks.
          currentRequest = post;
          response = client.execute(post);
        } else {
          HttpGet get = new HttpGet(url);
          currentRequest = get;
          response = client.execute(get);
        }

        // Any status but 200, including other 2xx codes, ends as REQUEST_EXCEPTION without reading
        // the body.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
          throw new Exception("Unknown Error!");

        entity = response.getEntity();
        if (entity != null) {
          InputStream ins = entity.getContent();
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          // Buffers the whole body; a 10000-byte body takes reads of 4096, 4096 and 1808 bytes
          // before read returns -1.
          byte[] buffer = new byte[4096];
          int len;
          while ((len = ins.read(buffer)) != -1)
            os.write(buffer, 0, len);

          responseBytes = os.toByteArray();
        } else {
          throw new Exception("HttpEntity.getEntity Error!");
        }

        // After an abort neither success nor failure is posted.
        if (!aborted)
          sendResult(REQUEST_SUCCEED);
      } catch (Exception e) {
        e.printStackTrace();
        if (!aborted)
          sendResult(REQUEST_EXCEPTION);
      } finally {
        client.getConnectionManager().shutdown();
      }
    }
  }

  @SuppressLint("HandlerLeak")
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // request is null after free(), so results still queued from an aborted run are dropped.
      if (request == null)
        return;

      if (msg.what == REQUEST_WHAT) {
        if (listener == null)
        {
        }
        else if (msg.arg1 != REQUEST_SUCCEED)
          listener.onCompletion(requestId, msg.arg1, null);
        else {
          // If the listener throws on the bytes, it is called again with REQUEST_EXCEPTION and
          // null bytes.
          try {
            listener.onCompletion(requestId, REQUEST_SUCCEED, responseBytes);
          }
          catch (Exception e)
          {
            listener.onCompletion(requestId, REQUEST_EXCEPTION, null);
          }
        }
        // Clearing request after the callback means an open* made inside onCompletion returns
        // false.
        responseBytes = null;
        request = null;
      }
    }
  };
}
