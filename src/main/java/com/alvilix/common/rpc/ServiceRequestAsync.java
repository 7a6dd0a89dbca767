/*
 * Runs one HTTP call at a time per instance over OkHttp and delivers its outcome to a listener on
 * the thread that created the object. An open method refuses while call is executing, derives a
 * per-call client from the shared static httpClient, and enqueues the request. The OkHttp callback
 * stores the body in responseBuffer and posts a Message through sendMessage. The handler clears
 * call, shows toasts when showError is set, decodes and parses the body according to resultMode
 * and parseEnabled, calls the listener, then drops the dialog and buffer. setRequestListener must
 * run before an open, because without a listener the handler only clears call.
 */
package com.alvilix.common.rpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alvilix.common.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class ServiceRequestAsync {
    /**
     * Built lazily by the first open with the custom SSL socket factory, trust manager and
     * hostname verifier, then shared by every instance. Each call derives its own client from it
     * with newBuilder.
     */
    public static OkHttpClient httpClient;
    public Context context;
    public OnServiceRequestListener listener = null;
    public ServiceRequestProgressDialog progressDialog;
    /**
     * Non-null from an open until the handler, close or free resets it; isRequesting reads it.
     */
    public Call call = null;
    public int requestId = 0;
    public String url;
    /**
     * Filled on an OkHttp worker thread by onResponse and read by the handler. It is cleared after
     * the listener runs and by close and free.
     */
    public StringBuffer responseBuffer;
    /**
     * Seconds. openGet and openPost apply these; openPostMulti does not.
     */
    public int connectTimeout = 30;
    public int readTimeout = 30;
    public int mode = 0;
    /**
     * Selects how a successful body is decoded before parse_result runs in the handler.
     */
    public int resultMode = 0;
    /**
     * Set only through setRequestListener. When false, no toast is shown for any outcome.
     */
    public boolean showError = true;
    /**
     * When false, the listener gets the raw body with a null result instead of a decoded and
     * parsed one.
     */
    public boolean parseEnabled = true;
    public String token = null;
    public static boolean ENABLE_LOG = false;

    public interface OnServiceRequestListener {
        public void onCompletion(int id, int status, ServiceRequestResult result, String info);
    }

    public static final int REQUEST_SUCCEED = 0;              //请求"ok"
    public static final int REQUEST_FAILED = 1;               //请求"failed"
    public static final int REQUEST_EXCEPTION = 2;            //请求"exception"
    public static final int REQUEST_PARSE = 3;                //请求"parse error"
    public static final int REQUEST_CANCEL = 4;               //请求"cancel"
    public static final int REQUEST_FAILED_TIMEOUT = 5;       //请求"timeout"
    public static final int REQUEST_FAILED_CONNECT = 6;       //请求"connect"

    /**
     * Marks messages from sendMessage; the handler ignores any other what.
     */
    public static final int REQUEST_WHAT = 1000;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            call = null; // the request has ended, so isRequesting() is false again
            // Without a listener, the message only clears call; the dialog and buffer stay as they
            // are.
            if(listener != null && msg.what == REQUEST_WHAT){
                if(msg.arg1 != REQUEST_SUCCEED){
                    if(showError) {
                        // REQUEST_CANCEL is silent because it comes from the user closing the
                        // dialog. REQUEST_EXCEPTION, REQUEST_FAILED and any other code show the
                        // timeout text.
                        switch (msg.arg1){
                            case REQUEST_FAILED_TIMEOUT:
                                Toast.makeText(context, R.string.error_request_failed_timeout, Toast.LENGTH_SHORT).show();
                                break;
                            case REQUEST_EXCEPTION:
                                Toast.makeText(context, R.string.error_request_failed_timeout, Toast.LENGTH_SHORT).show();
                                break;
                            case REQUEST_FAILED_CONNECT:
                                Toast.makeText(context, R.string.error_request_failed_connect, Toast.LENGTH_SHORT).show();
                                break;
                            case REQUEST_CANCEL:
                                break;
                            default:
                                Toast.makeText(context, R.string.error_request_failed_timeout, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    // Failures pass a placeholder result (code SERVICE_ERROR_FAILED, body "{}") so
                    // listeners can read result.code without a null check. info carries any raw
                    // response text.
                    listener.onCompletion(requestId, msg.arg1, new ServiceRequestResult(ServiceRequestResult.SERVICE_ERROR_FAILED, "{}"), (responseBuffer == null) ? null : responseBuffer.toString());
                } else {
                    // Success here only means an HTTP reply arrived. onResponse does not check the
                    // status code, so an error page is decoded and parsed too.
                    if(parseEnabled) {
                        // resultMode 0: plain text, 3: fetch from wrapper, otherwise decrypt with that mode
                        StringBuffer decrypted = null;
                        if(resultMode == ServiceRequestHelper.SECURITY_KEY_NONE) {
                            decrypted = responseBuffer;
                        } else if(resultMode == ServiceRequestHelper.SECURITY_KEY_RESULT) {
                            decrypted = ServiceRequestHelper.fetch_result(responseBuffer);
                        } else {
                            decrypted = ServiceRequestHelper.decrypt_result(responseBuffer, resultMode);
                        }
                        // A null result means the body could not be parsed. The listener then gets
                        // REQUEST_PARSE with the placeholder result and the decoded text as info.
                        ServiceRequestResult result = ServiceRequestHelper.parse_result(decrypted);
                        if(result == null) {
                            if(showError) {
                                Toast.makeText(context, R.string.error_request_parse, Toast.LENGTH_SHORT).show();
                            }
                            listener.onCompletion(requestId, REQUEST_PARSE, new ServiceRequestResult(ServiceRequestResult.SERVICE_ERROR_FAILED, "{}"), (decrypted == null) ? null : decrypted.toString());
                        } else {
                            if(showError) {
                                // Server error codes other than the token error show the server's
                                // message; the token error and success are not toasted.
                                if(result.code != ServiceRequestResult.SERVICE_ERROR_TOKEN && result.code != ServiceRequestResult.SERVICE_ERROR_SUCCEEDED){
                                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            listener.onCompletion(requestId, REQUEST_SUCCEED, result, (decrypted == null) ? null : decrypted.toString());
                        }
                    } else {
                        listener.onCompletion(requestId, REQUEST_SUCCEED, null, (responseBuffer == null) ? null : responseBuffer.toString());
                    }
                }
                // The dialog opened by an open call with a message is dismissed only here, after
                // the listener returns.
                showProcessDialog(false, null);
                responseBuffer = null;
            }
        }
    };

    /**
     * One value serves as both mode and resultMode; for example, 1 also decodes replies with mode
     * 1.
     */
    public ServiceRequestAsync(int _mode){
        mode = _mode;
        resultMode = _mode;
    }

    /**
     * resultMode keeps its default of 0.
     */
    public ServiceRequestAsync(){
        mode = 0;
    }

    public ServiceRequestAsync(int _mode, int _resultMode){
        mode = _mode;
        resultMode = _resultMode;
    }

    /**
     * Cancels and clears the call, so isRequesting turns false at once. The cancelled call's
     * callbacks return early on isCanceled, so the listener is not called for it.
     */
    public synchronized void close() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(call != null) {
            call.cancel();
        }
        responseBuffer = null;
        call = null;
    }

    /**
     * Does the same as close.
     */
    public synchronized void free() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(call != null) {
            call.cancel();
        }
        responseBuffer = null;
        call = null;
    }

    /**
     * The id given to the last open call that enqueued successfully.
     */
    public synchronized int getId() {
        return requestId;
    }

    public boolean openGet(String _url, int id) {
        return openGet(_url, id, null);
    }

    public boolean openPost(String _url, RequestBody formbody, int id) {
        return openPost(_url, formbody, id, null);
    }

    /**
     * Returns false when a call is running or the request cannot be built. True means a callback
     * will later post the outcome through the handler.
     */
    public synchronized boolean openGet(String _url, int id, String message) {

        if(isRequesting()) {
            return false;
        }

        if(ENABLE_LOG) {
            Log.d("URL", "GET: " + _url);
        }
        url = _url;
        if(httpClient == null){
            httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(ServiceSSLSocketClient.getSSLSocketFactory(), ServiceSSLSocketClient.getX509TrustManager())//配置
                    .hostnameVerifier(ServiceSSLSocketClient.getHostnameVerifier())
                    .build();
        }
        try {
            // Timeouts are read here, so setTimeout affects only calls opened after it.
            OkHttpClient client = httpClient.newBuilder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
            Request.Builder request = new Request.Builder()
                    .url(_url)
                    .get();
            if(token != null){
                request.header("Authorization", "Bearer " + token);
            }
            call = client.newCall(request.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (call.isCanceled()) return; // freed: the reply goes to no one
                    if(ENABLE_LOG) {
                        Log.d("URL", "FAILED: " + _url);
                    }
                    // InterruptedIOException also covers socket timeouts, so timeouts and unknown
                    // hosts both report REQUEST_FAILED_TIMEOUT; any other IOException reports
                    // REQUEST_FAILED.
                    if ((e instanceof InterruptedIOException) || (e instanceof UnknownHostException)) {
                        sendMessage(REQUEST_FAILED_TIMEOUT, e.getMessage());
                    } else if ((e instanceof UnknownHostException)) {
                        sendMessage(REQUEST_FAILED_CONNECT, e.getMessage());
                    } else {
                        sendMessage(REQUEST_FAILED, e.getMessage());
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (call.isCanceled()) return;
                    if(ENABLE_LOG) {
                        Log.d("URL", "RESPONSE: " + _url);
                    }
                    // The whole body is read on the OkHttp thread whatever the HTTP status; the
                    // handler then reads responseBuffer on its own thread.
                    responseBuffer = new StringBuffer(response.body().string());
                    sendMessage(REQUEST_SUCCEED, "");
                }
            });
        } catch (Exception e) {
            // A build failure here posts no message, so the listener hears nothing and only the
            // false return reports it.
            e.printStackTrace();
            return false;
        }
        // requestId and the dialog are set only after enqueue has succeeded.
        requestId = id;
        if(message != null) {
            showProcessDialog(true, message);
        }
        return true;
    }

    /**
     * Follows the same flow as openGet, but a build failure also posts REQUEST_EXCEPTION, so the
     * listener learns of it while the caller gets false.
     */
    public synchronized boolean openPost(String _url, RequestBody formbody, int id, String message) {

        if(isRequesting()){
            return false;
        }
        if(ENABLE_LOG) {
            Log.d("URL", "POST: " + _url);
        }
        url = _url;
        if(httpClient == null){
            httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(ServiceSSLSocketClient.getSSLSocketFactory(), ServiceSSLSocketClient.getX509TrustManager())//配置
                    .hostnameVerifier(ServiceSSLSocketClient.getHostnameVerifier())
                    .build();
        }
        try {
            // callTimeout bounds the whole call, from connecting through reading, by readTimeout
            // seconds, which is 30 unless setTimeout changed it.
            OkHttpClient client = httpClient.newBuilder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .callTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
            Request.Builder request = new Request.Builder()
                    .url(_url)
                    .post(formbody);
            if(token != null){
                request.header("Authorization", "Bearer " + token);
            }
            call = client.newCall(request.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (call.isCanceled()) return; // freed: the reply goes to no one
                    if(ENABLE_LOG) {
                        Log.d("URL", "FAILED: " + _url);
                    }
                    // Socket timeouts map to REQUEST_FAILED_TIMEOUT, and the Apache
                    // ConnectTimeoutException maps to REQUEST_FAILED_CONNECT, which shows the
                    // connect message. Anything else is REQUEST_FAILED.
                    if (e instanceof SocketTimeoutException) {
                        sendMessage(REQUEST_FAILED_TIMEOUT, e.getMessage());
                    } else if (e instanceof ConnectTimeoutException) {
                        sendMessage(REQUEST_FAILED_CONNECT, e.getMessage());
                    } else {
                        sendMessage(REQUEST_FAILED, e.getMessage());
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (call.isCanceled()) return;
                    if(ENABLE_LOG) {
                        Log.d("URL", "RESPONSE: " + _url);
                    }
                    responseBuffer = new StringBuffer(response.body().string());
                    sendMessage(REQUEST_SUCCEED, "");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(REQUEST_EXCEPTION, e.getMessage());
            return false;
        }
        requestId = id;
        if(message != null) {
            showProcessDialog(true, message);
        }
        return true;
    }

    /**
     * Works like openPost for a multipart body, but the client keeps httpClient's own timeouts, so
     * connectTimeout and readTimeout do not apply.
     */
    public synchronized boolean openPostMulti(String _url, MultipartBody formbody, int id, String message) {

        if(isRequesting()) {
            return false;
        }

        if(ENABLE_LOG) {
            Log.d("URL", "POSTMULTI: " + _url);
        }
        url = _url;
        if(httpClient == null){
            httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(ServiceSSLSocketClient.getSSLSocketFactory(), ServiceSSLSocketClient.getX509TrustManager())//配置
                    .hostnameVerifier(ServiceSSLSocketClient.getHostnameVerifier())
                    .build();
        }
        try {
            OkHttpClient client = httpClient.newBuilder()
                    .build();
            Request.Builder request = new Request.Builder()
                    .url(_url)
                    .post(formbody);
            if(token != null){
                request.header("Authorization", "Bearer " + token);
            }
            call = client.newCall(request.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (call.isCanceled()) return; // freed: the reply goes to no one
                    if(ENABLE_LOG) {
                        Log.d("URL", "FAILED: " + _url);
                    }
                    if (e instanceof SocketTimeoutException) {
                        sendMessage(REQUEST_FAILED_TIMEOUT, e.getMessage());
                    } else if (e instanceof ConnectTimeoutException) {
                        sendMessage(REQUEST_FAILED_CONNECT, e.getMessage());
                    } else {
                        sendMessage(REQUEST_FAILED, e.getMessage());
                    }
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (call.isCanceled()) return;
                    if(ENABLE_LOG) {
                        Log.d("URL", "RESPONSE: " + _url);
                    }
                    responseBuffer = new StringBuffer(response.body().string());
                    sendMessage(REQUEST_SUCCEED, "");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(REQUEST_EXCEPTION, e.getMessage());
            return false;
        }
        requestId = id;
        if(message != null) {
            showProcessDialog(true, message);
        }
        return true;
    }

    /**
     * Resets parseEnabled to true; the four-argument form is the way to turn parsing off.
     */
    public synchronized void setRequestListener(Context _context, OnServiceRequestListener _listener, boolean _showError) {
        context = _context;
        listener = _listener;
        showError = _showError;
        parseEnabled = true;
    }

    public synchronized void setRequestListener(Context _context, OnServiceRequestListener _listener, boolean _showError, boolean _parseEnabled) {
        context = _context;
        listener = _listener;
        showError = _showError;
        parseEnabled = _parseEnabled;
    }

    /**
     * Values are seconds and take effect at the next open.
     */
    public synchronized void setTimeout(int _connectTimeout, int _readTimeout, int _writeTimeout) {
        connectTimeout = _connectTimeout;
        readTimeout = _readTimeout;
    }

    /**
     * A non-null token adds an Authorization Bearer header to every later request from this
     * object.
     */
    public synchronized void setToken(String _token) {
        token = _token;
    }

    /**
     * True from the open call until its reply (or failure) has been handed to the handler.
     */
    public synchronized boolean isRequesting() {
        if(call == null) {
            return false;
        }
        // isExecuted turns true once enqueue has run. call stays set until the handler, close or
        // free resets it.
        return call.isExecuted();
    }

    public synchronized StringBuffer getResponseText() {
        return responseBuffer;
    }

    public void showProcessDialog(boolean show, String message) {
        if(!show) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        }

        // Needs a context from setRequestListener first, since the dialog is built with it.
        progressDialog = new ServiceRequestProgressDialog(context, R.style.progressdialog);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back-cancelling posts REQUEST_CANCEL first and then frees the request. The listener
        // still gets the cancel status through the handler, while the call's own callbacks are
        // dropped.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendMessage(REQUEST_CANCEL, "");
                free();
            }
        });
        progressDialog.show();
    }

    /**
     * Called from OkHttp worker threads and from the dialog. Handler.sendMessage only queues the
     * message, so the handler runs later on its own thread.
     */
    public final synchronized void sendMessage(int status, String info) {
        Message msg = new Message();
        msg.what = REQUEST_WHAT;
        msg.arg1 = status;
        msg.obj = info;
        handler.sendMessage(msg);
    }
}
