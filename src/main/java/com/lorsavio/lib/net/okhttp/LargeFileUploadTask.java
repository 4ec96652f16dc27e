package com.lorsavio.lib.net.okhttp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Uploads a multipart body on a background thread and reports the percentage sent, then the
 * server's answer, to the listener on the UI thread under the task's tag. An upload that fails,
 * is cancelled or is refused by the server is reported as a cancel. Without custom progress the
 * task shows its own progress dialog on the given activity.
 */
public class LargeFileUploadTask extends AsyncTask<Void, Integer, String> {
    /**
     * Transfer type passed to TransListener.succ for uploads (downloads report 2).
     */
    private static final int TYPE_SEND = 1;

    private final Context context;
    private final String url;
    private final MultipartBody.Builder builder;
    private final TransListener listener;
    private final boolean customProgress;
    private String tag;
    private volatile boolean cancelled = false;
    private ProgressDialog progressDialog;

    public LargeFileUploadTask(Context context, String url, MultipartBody.Builder builder, TransListener listener, boolean customProgress) {
        this.context = context;
        this.url = url;
        this.builder = builder;
        this.listener = listener;
        this.customProgress = customProgress;
    }

    /**
     * Id under which the listener is told about this upload; it also tags the HTTP request.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Stops the request; the listener then gets cancel.
     */
    public void cancelUpload() {
        cancelled = true;
        OkHttpMgr.getFileInstance().cancelTag(requestTag());
    }

    private Object requestTag() {
        return tag != null ? tag : this;
    }

    @Override
    protected void onPreExecute() {
        if (!customProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("上传中...");
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (cancelled) {
            return null;
        }
        DebugLog.logInfo("LargeFileUploadTask", "upload url:" + url);
        RequestBody body = new ProgressRequestBody(builder.build());
        return OkHttpMgr.getFileInstance().postSync(url, body, requestTag());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
        if (listener != null) {
            listener.transing(tag, values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        NetPostMgr.ResponseInfo info = result == null ? null : NetPostMgr.INSTANCE.parseResult(tag, result);
        boolean succ = !cancelled && info != null && info.getState() == NetPostMgr.ResponseInfo.STATE_SUCC;
        if (listener == null) {
            return;
        }
        if (succ) {
            listener.succ(tag, result, TYPE_SEND, null);
        } else {
            listener.cancel(tag);
        }
    }

    /**
     * Counts the bytes written to the connection and publishes the percentage when it changes.
     */
    private class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;

        ProgressRequestBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written = 0;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (total > 0) {
                        int percent = (int) (written * 100L / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
