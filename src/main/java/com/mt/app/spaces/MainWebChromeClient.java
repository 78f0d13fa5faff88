/*
 * Bridges the hosted web page to native features. File-chooser callbacks from the WebView go to
 * the activity's upload code, and JavaScript prompt() calls serve as a command channel: the prompt
 * message names a command and the default value carries its JSON arguments. Commands are obeyed
 * only for pages on the app host or its subdomains. They change shared state on the activity and
 * on the SpacesApp singleton (user id, recorded file paths), start activities, or send uploads
 * whose progress and outcome go back to the page through SpacesApp.* JavaScript calls. Every
 * prompt is confirmed with an empty string, so no dialog ever appears.
 */
package com.mt.app.spaces;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONObject;

public class MainWebChromeClient extends WebChromeClient {

    /**
     * The hosting activity; the handlers below read and write its file-callback fields, WebView,
     * swipe layout and window directly.
     */
    MainActivity activity;

    public MainWebChromeClient(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Single-argument chooser entry; it delegates with an empty accept type.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    /**
     * The given accept type is not forwarded, so the three-argument form always receives an empty
     * type and "filesystem" as capture.
     */
    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
        openFileChooser(uploadMsg, "", "filesystem");
    }

    /**
     * Creates a new UploadHandler on each call, stores it on the activity in place of any earlier
     * one, then hands it the value callback.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        activity.mUploadHandler = new UploadHandler(activity);
        activity.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
    }

    /**
     * Keeps the array callback on the activity and opens the upload activity, or on Android 6.0
     * and later first asks for storage and camera permissions. Returning true tells the WebView
     * this callback will be answered.
     */
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePath,
            WebChromeClient.FileChooserParams fileChooserParams) {
        // A callback still waiting from an earlier chooser is answered with null, so that request
        // ends before the new one replaces it.
        if(activity.mFilePathCallback != null) {
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePath;
        // Runtime permissions exist only from API 23; older versions grant them at install, so the
        // upload activity opens at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                activity.startUploadActivity();
            } else {
                // Both permissions are requested together under the SELECT_FILE request code; this
                // branch does not open the chooser itself.
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA
                        },
                        Const.PERMISSION_CASE.SELECT_FILE);
            }
        } else {
            activity.startUploadActivity();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result) {
        // With a host h, both h and any name ending in ".h" pass the check. The leading dot stops
        // a name such as "xh", which merely ends with the host string, from matching. A foreign
        // host skips every command and reaches the confirm at the end.
        Uri uri = Uri.parse(url);
        if(uri != null && uri.getHost() != null && (uri.getHost().equals(Const.getHost()) || uri.getHost().endsWith("." + Const.getHost()))){
            // The page reports the signed-in user id as "nid"; a missing field reads as 0, meaning
            // no user.
            if(message.equals("init")){
                try {
                    final JSONObject JSON = new JSONObject(defaultValue);
                    int jsonUserId = JSON.optInt("nid", 0);
                    // Acts only when the id changes. A new non-zero id starts push registration on
                    // the background thread, while 0 clears the registered-on-server flag, so a
                    // later sign-in sends the id to the backend again.
                    if(jsonUserId != SpacesApp.INSTANCE.userId) {
                        SpacesApp.INSTANCE.userId = jsonUserId;
                        if(jsonUserId != 0){
                            SpacesApp.registerGCM(activity);
                        } else {
                            GCMRegistrar.setRegisteredOnServer(activity, false);
                        }
                    }
                } catch (org.json.JSONException e) {
                    // Malformed JSON is only logged; the prompt is still confirmed below, as in
                    // the other commands.
                    android.util.Log.e("JSON", e.toString());
                }
            } else if(message.equals("fullscreen")){
                try {
                    final JSONObject JSON = new JSONObject(defaultValue);
                    // "enable" defaults to true, so an empty object turns fullscreen on.
                    boolean enable = JSON.optBoolean("enable", true);
                    if(enable){
                        // Before API 16 only the window flag hides the status bar. From API 16 the
                        // decor view's system UI flag is used, and from API 19 the status bar is
                        // also made translucent. The disable branch undoes the same steps for each
                        // version.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            View decorView = activity.getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                            decorView.setSystemUiVisibility(uiOptions);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            View decorView = activity.getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                            decorView.setSystemUiVisibility(uiOptions);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                    }
                } catch (org.json.JSONException e) {
                    android.util.Log.e("JSON", e.toString());
                }
            } else if(message.equals("pullToRefresh")) {
                try {
                    final JSONObject JSON = new JSONObject(defaultValue);
                    boolean enable = JSON.optBoolean("enable", true);
                    // Switches the swipe-to-refresh gesture; onPageStarted in MainWebViewClient
                    // turns it back on for every new page.
                    activity.swipeRefreshLayout.setEnabled(enable);
                } catch (org.json.JSONException e) {
                    android.util.Log.e("JSON", e.toString());
                }
            } else if(message.equals("selectFile")){
                //открываем выбор файла любого типа
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK);

                // Accepts any MIME type; the result returns to the activity under the
                // FILE_SELECTED request code.
                pickImageIntent.setType("*/*");

                //запускаем
                activity.startActivityForResult(Intent.createChooser(pickImageIntent, Const.SPACES.CHOOSER_TITLE), Const.ACTIVITY_REQUEST.FILE_SELECTED);
            } else if(message.equals("closeApp")) {
                activity.finish();
            } else if(message.equals("getPreview")){
                // Builds a small JPEG thumbnail of a local file named by "file" and passes it to
                // the page as base64.
                try {
                    final JSONObject JSON = new JSONObject(defaultValue);
                    String filePath = JSON.getString("file");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image dimensions and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    int width = 80;
                    int height = 80;
                    // Scale factors against an 80x80 target.
                    float widthScale = (float) options.outWidth/width;
                    float heightScale = (float) options.outHeight/height;

                    //resize to the smallest scale
                    float scale = Math.min(widthScale, heightScale);

                    //set closest inSampleSize that is power of 2
                    int inSampleSize = 1;
                    // Example: a 1600x1200 image gives scales 20 and 15, so the minimum is 15 and
                    // the loop runs 1, 2, 4, 8, 16, decoding at 100x75. An image 80 px or smaller
                    // on one side keeps a sample size of 1.
                    while( inSampleSize < scale ) {
                        inSampleSize *= 2;
                    }

                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

                    // decodeFile returns null for a missing or non-image file, and then nothing is
                    // sent back.
                    if(bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        // Base64.DEFAULT inserts line breaks; they are stripped so the value fits
                        // inside a single-quoted JavaScript string.
                        encodedImage = encodedImage.replaceAll("\\s+","");
                        // The thumbnail reaches the page only on API 19 exactly; on other versions
                        // the decode still runs but nothing is returned.
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            // quote() turns the path into a double-quoted string literal; the
                            // trailing void(0) makes the whole expression yield undefined.
                            activity.webview.evaluateJavascript("SpacesApp.onPreview(" + JSONObject.quote(filePath) + ", '" + encodedImage + "');void(0);", null);
                        }
                    }
                } catch (org.json.JSONException e) {
                    android.util.Log.e("JSON", e.toString());
                }
            } else if(message.equals("cancelUpload")){
                // Cancels every request tagged "UPLOAD", which is the tag the upload command below
                // gives its request.
                ApiQuery.client.cancelRequestsByTAG("UPLOAD", true);
            } else if(message.equals("playVideo")){
                try {
                    final JSONObject JSON = new JSONObject(defaultValue);
                    String src = JSON.getString("src");

                    // The source URL goes to an external viewer as video/mp4 under the VIDEO_SHOW
                    // request code.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(src),"video/mp4");
                    // The page is told playback started before the viewer opens.
                    // evaluateJavascript exists from API 19; older versions run the script through
                    // a javascript: URL.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        activity.webview.evaluateJavascript("SpacesApp.onVideoPlay();void(0);", null);
                    } else {
                        activity.webview.loadUrl("javascript:SpacesApp.onVideoPlay();void(0);");
                    }
                    activity.startActivityForResult(intent, Const.ACTIVITY_REQUEST.VIDEO_SHOW);
                } catch (org.json.JSONException e) {
                    android.util.Log.e("JSON", e.toString());
                }
            } else if( message.equals("upload") && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            try {
                final JSONObject JSON = new JSONObject(defaultValue);
                RequestParams params = new RequestParams();
                String fileName = JSON.getString("name");
                String filePath = JSON.getString("file");
                // The file is attached only if its path was recorded earlier in
                // SpacesApp.filePaths and still exists as a regular file; "name" becomes its form
                // field name.
                boolean haveFile = false;

                if(!SpacesApp.INSTANCE.filePaths.isEmpty()) {
                    for (String path: SpacesApp.INSTANCE.filePaths) {
                        if(path.equals(filePath)) {
                            File uploadedFile = new File(filePath);
                            if (uploadedFile.exists() && !uploadedFile.isDirectory()) {
                                try {
                                    // A FileNotFoundException here leaves haveFile false, so no
                                    // request is sent.
                                    params.put(fileName, uploadedFile);
                                    haveFile = true;
                                } catch (FileNotFoundException e){
                                }
                            }
                        }
                    }
                    // The path is removed from the list whether or not the file was attached, so a
                    // recorded path serves a single upload prompt.
                    SpacesApp.INSTANCE.filePaths.remove(filePath);
                }
                if(haveFile){
                    // Every entry of "params" becomes an extra form field, and the form is posted
                    // to "action". A missing "params" or "action" throws JSONException, which is
                    // logged, and no request is made.
                    JSONObject paramsHash = JSON.getJSONObject("params");
                    for (Iterator<String> keys = paramsHash.keys(); keys.hasNext();) {
                        String key = keys.next();
                        params.put(key, paramsHash.get(key));
                    }
                    String action = JSON.getString("action");

                    // Success passes the response JSON to the page, failure passes the status
                    // code, and progress passes the current and total byte counts.
                    ApiQuery uploadQuery = ApiQuery.post(action, params).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void handle(int code, JSONObject response) {
                            activity.webview.evaluateJavascript("SpacesApp.onUploadSuccess("+response+");void(0);", null);
                        }
                    }).onFailure(new ApiQuery.ApiResponseHandler() {
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void handle(int code, JSONObject response) {

                            activity.webview.evaluateJavascript("SpacesApp.onUploadError("+code+");void(0);", null);
                        }
                    }).onProgress(new ApiQuery.ApiProgressHandler() {
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void handle(long bytesCurrent, long bytesTotal) {
                            activity.webview.evaluateJavascript("SpacesApp.onUploadProgress("+bytesCurrent+", "+bytesTotal+");void(0);", null);

                        }
                    });
                    uploadQuery.execute();
                    // The handle is read after execute and tagged so cancelUpload can reach the
                    // request; a null handle leaves it untagged.
                    RequestHandle rHandle = uploadQuery.getHandle();
                    if(rHandle != null){
                        rHandle.setTag("UPLOAD");
                    }
                }
            } catch (org.json.JSONException e) {
                android.util.Log.e("JSON", e.toString());
            }
            }
        }
        // Confirming with an empty string and returning true keeps the WebView from showing a
        // prompt dialog, whatever the message or host.
        result.confirm("");
        return true;
    }

}
