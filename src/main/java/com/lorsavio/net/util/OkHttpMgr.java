package com.lorsavio.net.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP access of the network layer, on okhttp. Each instance pairs a client (timeouts) with the
 * media type its text bodies are sent as and whether the signed common headers are added; all
 * instances share one connection pool and dispatcher, so cancelTag reaches every request.
 * Every request carries the login token and the device description from NetPostMgr's provider.
 * Async results are delivered on the main thread; sync methods block and return the body text,
 * or null when the request failed or the server answered with a non-2xx status.
 */
public class OkHttpMgr {

    private static final String TAG = "OkHttpMgr";

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    /**
     * Status passed to onFailure when no HTTP answer arrived (connection or read failure).
     */
    private static final int CODE_NO_RESPONSE = -1;

    private static final OkHttpClient baseClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static OkHttpMgr instance, commonHeaderInstance, jsonInstance, fileInstance;

    private final OkHttpClient client;
    private final MediaType textType;
    private final boolean useCommonHeader;

    /**
     * Receives the outcome of an async request on the main thread: the body text of a 2xx answer,
     * or the HTTP status (-1 when none arrived). A cancelled request reports
     * nothing.
     */
    public interface ResultCallback {
        void onSuccess(String msg);

        void onFailure(Integer code);
    }

    private OkHttpMgr(OkHttpClient client, MediaType textType, boolean useCommonHeader) {
        this.client = client;
        this.textType = textType;
        this.useCommonHeader = useCommonHeader;
    }

    /**
     * Default timeouts; text bodies go out as text/plain.
     */
    public static synchronized OkHttpMgr getInstance() {
        if (instance == null) {
            instance = new OkHttpMgr(baseClient, TEXT, false);
        }
        return instance;
    }

    /**
     * As getInstance, plus the signed common headers (app, tenant, user, time, signature) on every
     * request.
     */
    public static synchronized OkHttpMgr getCommonHeaderInstance() {
        if (commonHeaderInstance == null) {
            commonHeaderInstance = new OkHttpMgr(baseClient, TEXT, true);
        }
        return commonHeaderInstance;
    }

    /**
     * Text bodies go out as application/json.
     */
    public static synchronized OkHttpMgr getJsonInstance() {
        if (jsonInstance == null) {
            jsonInstance = new OkHttpMgr(baseClient, JSON, false);
        }
        return jsonInstance;
    }

    /**
     * Longer read and write timeouts for file uploads.
     */
    public static synchronized OkHttpMgr getFileInstance() {
        if (fileInstance == null) {
            OkHttpClient fileClient = baseClient.newBuilder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            fileInstance = new OkHttpMgr(fileClient, TEXT, false);
        }
        return fileInstance;
    }

    /**
     * A new instance with the given connect and read timeouts in seconds (write uses the read
     * timeout).
     */
    public static OkHttpMgr getTimeoutInstance(long connectTimeoutSeconds, long readTimeoutSeconds) {
        OkHttpClient timeoutClient = baseClient.newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        return new OkHttpMgr(timeoutClient, TEXT, false);
    }

    /**
     * Adds a file part; a null fileName sends the file's own name.
     */
    public static void addFilePart(MultipartBody.Builder builder, String name, String fileName, File file) {
        builder.addFormDataPart(name, fileName == null ? file.getName() : fileName, RequestBody.create(STREAM, file));
    }

    public void getAsync(String url, ResultCallback callback, Object tag) {
        enqueue(newRequest(url, tag).get().build(), callback);
    }

    public String getSync(String url, Object tag) {
        return execute(newRequest(url, tag).get().build());
    }

    /**
     * Sends a file when one is given, otherwise the text (as this instance's media type). With
     * isPost false the URL is fetched with GET and neither is sent.
     */
    public void postAsync(String url, String content, File file, ResultCallback callback, Object tag, boolean isPost) {
        enqueue(buildPost(url, content, file, tag, isPost), callback);
    }

    public String postSync(String url, String content, File file, Object tag, boolean isPost) {
        return execute(buildPost(url, content, file, tag, isPost));
    }

    /**
     * A null body posts an empty form.
     */
    public void postFormAsync(String url, FormBody body, Object tag, ResultCallback callback) {
        RequestBody requestBody = body == null ? new FormBody.Builder().build() : body;
        enqueue(newRequest(url, tag).post(requestBody).build(), callback);
    }

    public void postMultipartAsync(String url, MultipartBody.Builder builder, Object tag, ResultCallback callback) {
        enqueue(newRequest(url, tag).post(builder.build()).build(), callback);
    }

    public String postMultipartSync(String url, MultipartBody.Builder builder, Object tag) {
        return postSync(url, builder.build(), tag);
    }

    /**
     * Posts a prepared body (e.g. one that reports upload progress).
     */
    public String postSync(String url, RequestBody body, Object tag) {
        return execute(newRequest(url, tag).post(body).build());
    }

    /**
     * GET whose body is handed over unread, for downloads; null when the request failed or the
     * status is not 2xx. The caller closes it.
     */
    public ResponseBody getBody(String url, Object tag) {
        Request request = newRequest(url, tag).get().build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body();
            }
            logFailure(url, response.code());
            response.close();
        } catch (Exception e) {
            logFailure(url, CODE_NO_RESPONSE);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The body of getBody as a stream; null when getBody gives none.
     */
    public InputStream getInputStream(String url, Object tag) {
        ResponseBody body = getBody(url, tag);
        return body == null ? null : body.byteStream();
    }

    /**
     * Cancels the queued and running requests carrying the tag. A collection (e.g. an activity's
     * tag set) cancels the requests of each of its tags.
     */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        if (tag instanceof Collection) {
            for (Object item : ((Collection<?>) tag).toArray()) {
                cancelTag(item);
            }
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private Request buildPost(String url, String content, File file, Object tag, boolean isPost) {
        Request.Builder builder = newRequest(url, tag);
        if (!isPost) {
            return builder.get().build();
        }
        RequestBody body;
        if (file != null) {
            body = RequestBody.create(STREAM, file);
        } else {
            body = RequestBody.create(textType, content == null ? "" : content);
        }
        return builder.post(body).build();
    }

    private Request.Builder newRequest(String url, Object tag) {
        Headers.Builder headers = new Headers.Builder();
        String token = NetPostMgr.INSTANCE.getToken();
        if (!TextUtils.isEmpty(token)) {
            headers.addUnsafeNonAscii("token", token);
        }
        String headerContent = NetPostMgr.INSTANCE.getHeaderContent();
        if (!TextUtils.isEmpty(headerContent)) {
            headers.addUnsafeNonAscii("User-Agent", headerContent);
        }
        if (useCommonHeader) {
            JSONObject common = NetPostMgr.INSTANCE.getCommonHeader();
            if (common != null) {
                for (Map.Entry<String, Object> entry : common.entrySet()) {
                    if (entry.getValue() != null) {
                        headers.addUnsafeNonAscii(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        }
        return new Request.Builder().url(url).headers(headers.build()).tag(tag);
    }

    private String execute(Request request) {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return body.string();
            }
            logFailure(request.url().toString(), response.code());
        } catch (Exception e) {
            logFailure(request.url().toString(), CODE_NO_RESPONSE);
            e.printStackTrace();
        }
        return null;
    }

    private void enqueue(final Request request, final ResultCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logFailure(request.url().toString(), CODE_NO_RESPONSE);
                if (!call.isCanceled()) {
                    deliverFailure(callback, CODE_NO_RESPONSE);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                int code = response.code();
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        text = body.string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    code = CODE_NO_RESPONSE;
                } finally {
                    response.close();
                }
                if (call.isCanceled()) {
                    return;
                }
                if (text != null) {
                    deliverSuccess(callback, text);
                } else {
                    logFailure(request.url().toString(), code);
                    deliverFailure(callback, code);
                }
            }
        });
    }

    private static void deliverSuccess(final ResultCallback callback, final String text) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(text);
            }
        });
    }

    private static void deliverFailure(final ResultCallback callback, final int code) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code);
            }
        });
    }

    private static void logFailure(String url, int code) {
        if (DebugLog.enabled) {
            DebugLog.logError(TAG, "request failed, code = " + code + ", url: " + url);
        }
    }
}
