/*
 * Sends HTTP requests with OkHttp on background threads and hands the outcome to the main thread.
 * The JSON and form POST methods both build a Request and pass it to doAsyncRequest, which retries
 * timeouts and then parses the reply in handleResponseByJson. Every result or error from that path
 * goes through transThread, which posts it to the main looper and calls runOnUiThread; that method
 * is empty here, so overriding it is how a caller sees the outcome. getRequest only logs failures.
 * uploadFileRequest parses its reply the same way unless WITHOUT_RETURN is set. Each call builds
 * its own client.
 */
package com.qualelio.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持异步Json参数的Post请求和Form参数的Post请求
 */

public class UrlRequestUtil {
    public static final String MEDIA_TYPE_JSON = "application/json;charset=utf-8";
    public static final String MEDIA_TYPE_NORMAL_FORM = "application/x-www-form-urlencoded;charset=utf-8";
    /**
     * Number of extra attempts after a timeout, so a request that keeps timing out is sent four
     * times before it is reported as an error.
     */
    private final int MAX_RETRY_TIMES = 3;
    /**
     * Seconds, used for both the connect and the read timeout in doAsyncRequest; the other request
     * methods use a client with default timeouts.
     */
    private final int TIMEOUT_TIME = 5;
    /**
     * Counts retries for the request started last; doAsyncRequest resets it to zero, and its
     * onFailure reads and raises it.
     */
    private int retriedTimes;

    /**
     * When true, uploadFileRequest closes the response unread, so no result reaches runOnUiThread
     * for uploads; the POST methods ignore this flag.
     */
    public boolean WITHOUT_RETURN = false;

    public void postAsyncJsonRequest(String url, JSONObject params, HashMap<String, String> headers) {
        // The body is the JSON object's text form, sent with the JSON media type declared above.
        RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), params.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (null != headers && headers.size() > 0) {
            for (String headerKey : headers.keySet()) {
                // A header key mapped to null throws NullPointerException here, before anything is
                // sent.
                builder.addHeader(headerKey, Objects.requireNonNull(headers.get(headerKey)));
            }
        }
        Request request = builder
                .post(requestBody)
                .build();
        doAsyncRequest(request);
    }

    public void postAsyncRequest(String url, String params) {
        postAsyncRequest(url, params, null);
    }

    /**
     * Joins entries as "k1=v1&k2=v2" with each value URL-encoded, and the order follows HashMap
     * iteration. An empty map makes substring(1) throw StringIndexOutOfBoundsException, because
     * the builder is empty.
     */
    public void postAsyncRequest(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        StringBuilder paramStr = new StringBuilder();
        // Example: {"name": "a b"} appends "&name=a%20b", and substring(1) drops the leading "&"
        // to give "name=a%20b".
        for (String key : params.keySet()) {
            paramStr.append("&");
            paramStr.append(key);
            paramStr.append("=");
            paramStr.append(Uri.encode(params.get(key)));
        }
        postAsyncRequest(url, paramStr.substring(1), headers);
    }

    public void postAsyncRequest(String url, String params, HashMap<String, String> headers) {
        // The params string is sent as is, so it must already be form-encoded; the map overload
        // does that encoding.
        RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_NORMAL_FORM), params);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (null != headers && headers.size() > 0) {
            for (String headerKey : headers.keySet()) {
                builder.addHeader(headerKey, Objects.requireNonNull(headers.get(headerKey)));
            }
        }
        Request request = builder
                .post(requestBody)
                .build();
        doAsyncRequest(request);
    }

    public void getRequest(String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("get请求失败：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response){
                // isSuccessful covers every code from 200 to 299, so the extra check also logs 2xx
                // replies other than 200.
                if (!response.isSuccessful() || response.code() != 200) {
                    LogUtil.d("get请求返回错误:" + response.code() + ", URL: " + url);
                }
                // The body is never read, so closing the response is what releases the connection.
                response.close();
            }
        });
    }

    public void uploadFileRequest(String url, String[][] multiFiles, HashMap<String, String> params) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        if (null != multiFiles && multiFiles.length > 0) {
            // Each row holds the form field name, the media type text and the file path, in that
            // order, at indexes 0, 1 and 2.
            for (String[] formKey_mediaType_path : multiFiles) {
                MediaType mediaType = MediaType.parse(formKey_mediaType_path[1]);
                File file = new File(formKey_mediaType_path[2]);
                RequestBody fileBody = RequestBody.create(mediaType, file);
                // The file name sent in the part is the last segment of the path.
                multipartBodyBuilder.addFormDataPart(formKey_mediaType_path[0], file.getName(), fileBody); //添加要上传的文件内容
            }
        }
        if (null != params && params.size() > 0) {
            for (String key : params.keySet()) {
                multipartBodyBuilder.addFormDataPart(key, Objects.requireNonNull(params.get(key)));
            }
        }
        MultipartBody multipartBody = multipartBodyBuilder.build();
        Request request = new Request.Builder().url(url).post(multipartBody).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("上传文件请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful() || response.code() != 200) {
                    LogUtil.d("上传文件返回错误:" + response.code());
                }
                // An error status does not stop parsing; the body is still handed to
                // handleResponseByJson and may parse as JSON.
                if (!WITHOUT_RETURN) {
                    handleResponseByJson(response);
                } else {
                    response.close();
                }
            }
        });
    }

    private void doAsyncRequest(Request request) {
        retriedTimes = 0;
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(TIMEOUT_TIME, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_TIME, TimeUnit.SECONDS)
                .build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only timeouts, a SocketTimeoutException or a failure caused by one, are
                    // retried; any other IOException is reported at once.
                    if ((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException)
                            && retriedTimes < MAX_RETRY_TIMES) {
                        LogUtil.d("===http request retry===" + retriedTimes);
                        retriedTimes++;
                        // The same request is queued again with this same callback object, so the
                        // retry count carries over from one attempt to the next. After three
                        // retries, a fourth timeout takes the else branch.
                        client.newCall(call.request()).enqueue(this);
                    } else {
                        LogUtil.d("request retried " + retriedTimes + " times");
                        LogUtil.d("===http post on failure===" + e.getMessage() + ", " + e.getCause());
                        transThread(null, e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any HTTP status reaches here; only whether the body parses as a JSON object
                    // decides between the result and the error path.
                    handleResponseByJson(response);
                }
            });
        } catch (Exception e) {
            // Anything thrown while queueing the call is reported through the same null-result
            // path as a network failure.
            e.printStackTrace();
            LogUtil.d("===http post client call error===" + e.getMessage());
            transThread(null, e);
        }
    }

    private void handleResponseByJson(Response response) {
        try {
            // string() reads the whole body and closes it. An empty body or a JSON array fails in
            // the JSONObject constructor and takes the JSONException branch.
            String body = response.body().string();
            LogUtil.d("===http post on response===" + body);
            JSONObject jsonObject = new JSONObject(body);
            transThread(jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.d("===http post json parse error===" + e.getMessage());
            transThread(null, e);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("===http post exception===" + e.getMessage());
            transThread(null, e);
        }
    }

    public void transThread(JSONObject webResult, Exception e) {    //将子线程转换到主线程的封装
        // Posting to the main looper lets runOnUiThread touch views, even though OkHttp calls back
        // on its own threads.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> runOnUiThread(webResult, e));
    }

    /**
     * Every call from this class passes exactly one non-null argument: a parsed object on success,
     * or an exception on failure.
     */
    public void runOnUiThread(JSONObject webResult, Exception e) {
    }
}
