/*
 * Builds one POST request to the site's API and reports the JSON reply through callbacks. A caller
 * gets an instance from post with a full action URL, usually built by getAction, and the
 * parameters. It then attaches handlers and extra headers through the chaining setters and calls
 * execute. On platforms newer than Froyo the request goes asynchronously through the shared
 * AsyncHttpClient, whose callbacks are forwarded to the handlers; otherwise it runs synchronously
 * over HttpURLConnection on the calling thread. Both paths send the WebView cookies for the
 * current domain and the stored user agent.
 */
package com.mt.app.spaces;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ApiQuery {

    /**
     * Method names sent to the server, grouped by the API action they belong to.
     */
    public static class API_METHOD {
        public static class MAIL {
            public static final String MESSAGES_BY_IDS = "getMessagesByIds";
        }
        public static class JOURNAL {
            public static final String RECORDS_BY_IDS = "getRecordsWidgetsByIds";
        }
        public static class AUTH {
            public static final String LOGOUT = "logout";
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
        }
    }

    /**
     * Path segments passed to getAction; for example MAIL becomes the current domain followed by
     * neoapi/mail/.
     */
    public static class API_ACTION {
        public static final String MAIL = "neoapi/mail";
        public static final String JOURNAL = "neoapi/journal";
        public static final String AUTH = "api/auth";
    }

    public static class API_ACT {
        public static final Integer MAIL_MESSAGE_RECEIVE = 1;
        public static final Integer NOTIFICATION_SEND = 20;
        public static final Integer TOP_COUNTER_UPDATE = 21;
    }

    /**
     * Extra request headers collected by addHeader; both paths of execute copy every entry onto
     * the outgoing request.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * While this is null, execute uses the context held by SpacesApp instead.
     */
    Context context;
    ApiResponseHandler successHandler;
    ApiResponseHandler failHandler;
    ApiProgressHandler progressHandler;
    private RequestParams params;
    private String action;
    private String ua;
    RequestHandle rHandle;

    public void setUserAgent(String ua) {
        this.ua = ua;
    }

    /**
     * One client for the whole process, shared by every ApiQuery, so the cookie header, user agent
     * and extra headers in execute are set on this shared instance.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    public static String getAction(String prm) {
        return Const.getDomain() + prm + "/";
    }

    /**
     * Only stores its arguments and the app-wide user agent; nothing is sent until execute is
     * called.
     */
    public static ApiQuery post(String prm_action, RequestParams prm_params) {
        ApiQuery that = new ApiQuery();
        that.params = prm_params;
        that.action = prm_action;
        that.setUserAgent(SpacesApp.INSTANCE.userAgent);
        return that;
    }

    public ApiQuery addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    /**
     * Sends the request; an exception on either path is only logged, and then no handler is
     * called.
     */
    public void execute() {

        try {

            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies come from the WebView cookie store, so the request carries the cookies the
            // WebView holds for the current domain.
            String cookies = cookieManager.getCookie(Const.getDomain());

            // Froyo is API level 8, so newer versions take the asynchronous client path and API 8
            // and older use HttpURLConnection.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

                this.client.addHeader("Cookie", cookies);

                if (this.ua != null) {
                    this.client.setUserAgent(this.ua);
                }

                for (String key : this.headers.keySet()) {
                    this.client.addHeader(key, this.headers.get(key));
                }

                // The handler fields are read only when each callback fires, so a handler set
                // after execute but before the reply still takes effect.
                this.rHandle = this.client.post(this.context == null ? SpacesApp.INSTANCE.context : this.context, this.action, this.params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (successHandler != null) {
                            successHandler.handle(statusCode, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (failHandler != null) {
                            failHandler.handle(statusCode, errorResponse);
                        }
                    }

                    @Override
                    public void onProgress(long bytesCurrent, long bytesTotal) {
                        if (progressHandler != null) {
                            progressHandler.handle(bytesCurrent, bytesTotal);
                        }
                    }
                });

            } else {

                // Old platforms: plain synchronous POST via HttpURLConnection
                URL actionURL = new URL(this.action);
                HttpURLConnection connection = (HttpURLConnection) actionURL.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Cookie", cookies);

                for (String key : this.headers.keySet()) {
                    connection.setRequestProperty(key, this.headers.get(key));
                }

                // setDoOutput has to be set before getOutputStream is called, and it makes the
                // request carry a body.
                connection.setDoOutput(true);
                connection.setDoInput(true);

                if (this.ua != null) {
                    connection.setRequestProperty("User-Agent", this.ua);
                }

                // The body is the text form of the parameters as given by RequestParams.toString.
                String str_params = this.params.toString();
                connection.setRequestProperty("Content-Length", Integer.toString(str_params.getBytes().length));

                OutputStream os = connection.getOutputStream();

                byte[] data = str_params.getBytes("UTF-8");
                os.write(data);

                // getOutputStream has already opened the connection, so this connect call has no
                // further effect.
                connection.connect();

                InputStream is = connection.getInputStream();
                // With the \A delimiter, next() returns the whole stream as one token; an empty
                // body gives an empty string.
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String result = s.hasNext() ? s.next() : "";

                // Only status 200 counts as success; any other status whose body can be read goes
                // to the failure handler. Both branches parse the body as a JSONObject, so a body
                // that is not JSON throws and ends in the catch below.
                if (connection.getResponseCode() == 200) {
                    if (successHandler != null) {
                        successHandler.handle(connection.getResponseCode(), new JSONObject(result));
                    }
                } else {
                    if (failHandler != null) {
                        failHandler.handle(connection.getResponseCode(), new JSONObject(result));
                    }
                }

                connection.disconnect();
            }

        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }

    }

    /**
     * Each setter returns this so calls can be chained after post.
     */
    public ApiQuery onSuccess(ApiResponseHandler prm_response_handler) {
        this.successHandler = prm_response_handler;
        return this;
    }

    public ApiQuery onFailure(ApiResponseHandler prm_response_handler) {
        this.failHandler = prm_response_handler;
        return this;
    }

    public ApiQuery onProgress(ApiProgressHandler prm_response_handler) {
        this.progressHandler = prm_response_handler;
        return this;
    }

    /**
     * Lets the caller cancel the asynchronous request; it is null before execute runs and after
     * the synchronous path.
     */
    public RequestHandle getHandle() {
        return this.rHandle;
    }

    /**
     * Receives the HTTP status and the reply parsed as a JSON object.
     */
    public interface ApiResponseHandler {
        public void handle(int statusCode, JSONObject json);
    }

    public interface ApiProgressHandler {
        public void handle(long bytesCurrent, long bytesTotal);
    }

}
