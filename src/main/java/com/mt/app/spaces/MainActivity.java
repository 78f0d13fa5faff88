/*
 * Hosts the site in one WebView and connects it to the device. It picks a host on the background
 * handler before the first load and routes pulls, back presses and error-screen refreshes into the
 * WebView. It also runs the file chooser, storage permission and download requests that the page's
 * clients start. The WebView and chrome clients are handed this activity, and SpacesApp keeps it
 * as mainActivity, so the public fields are read and written from outside. A chooser result is
 * answered through mUploadHandler or mFilePathCallback, and the one that is answered is cleared so
 * each result is delivered once.
 */
package com.mt.app.spaces;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends Activity {

    public WebView webview;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View mainView;
    public UploadHandler mUploadHandler;
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Raised before goBack so the WebView client can tell the load that follows is a back step;
     * nothing in this class lowers it again.
     */
    public boolean backLoad = false;
    /**
     * Raised by the error screen's refresh button; MainActivityTest shows the WebView client
     * clears it and puts mainView back once the reloaded page finishes.
     */
    public boolean errorRefresh = false;
    public String prevUrl;
    // The photo that the camera takes for the file chooser
    private Uri mCameraPhotoUri;
    // The picture that waits for the storage permission
    private Uri mDownloadUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so code reaching SpacesApp.INSTANCE.mainActivity finds this instance,
        // as MainActivityTest checks.
        SpacesApp.INSTANCE.mainActivity = this;

        // Kept in a field because showError replaces the content view, and mainView must be set
        // back later with the same WebView inside.
        mainView = getLayoutInflater().inflate(R.layout.main, null);
        setContentView(mainView);
        webview = mainView.findViewById(R.id.webview);
        swipeRefreshLayout = mainView.findViewById(R.id.swipeRefreshLayout);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new MainWebViewClient(this));
        webview.setWebChromeClient(new MainWebChromeClient(this));
        SpacesApp.INSTANCE.userAgent = webview.getSettings().getUserAgentString();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webview.reload();
            }
        });

        // Read on the UI thread before the background post; it is null on a plain launch, and then
        // the chosen host's domain loads instead.
        final String url = getIntent().getStringExtra("url");
        SpacesApp.mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The host check runs on the background handler, not the UI thread; when it
                // rejects HOST the mirror ANOTHER_HOST is used, as in
                // startsOnTheMirrorAndOpensANotificationsUrl where no site answers.
                final String host = Const.checkHost(Const.SPACES.HOST) ? Const.SPACES.HOST : Const.SPACES.ANOTHER_HOST;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setHost runs before getDomain on the same UI-thread step, so the start
                        // address is built from the host just chosen.
                        Const.setHost(host);
                        webview.loadUrl(url != null ? url : Const.getDomain());
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null extra keeps the current page; only intents that carry a url navigate.
        String url = intent.getStringExtra("url");
        if (url != null) {
            webview.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PushTest shows that pushes arriving while foreground is true post no notification, so
        // this pair decides whether messages notify.
        SpacesApp.INSTANCE.foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpacesApp.INSTANCE.foreground = false;
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            backLoad = true;
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void showError(String text) {
        // The error layout replaces the whole content view, while mainView and its WebView stay
        // alive so reload can still run behind it.
        View errorView = getLayoutInflater().inflate(R.layout.error, null);
        ((TextView) errorView.findViewById(R.id.errorText)).setText(text);
        errorView.findViewById(R.id.errorRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorRefresh = true;
                webview.reload();
            }
        });
        setContentView(errorView);
    }

    public void startUploadActivity() {
        // Any openable file can be picked, and the camera is added as an extra first choice.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each call makes a fresh file named by the current time; a camera that answers without
        // data leaves its photo there, and onActivityResult falls back to mCameraPhotoUri.
        File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + System.currentTimeMillis() + ".jpg");
        mCameraPhotoUri = Uri.fromFile(photo);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);

        Intent chooserIntent = Intent.createChooser(contentIntent, Const.SPACES.CHOOSER_TITLE);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        startActivityForResult(chooserIntent, Const.ACTIVITY_REQUEST.INPUT_FILE);
    }

    public void downloadFile(Uri uri) {
        // Only M and later are checked, since earlier versions grant at install; without the
        // permission the uri is parked in mDownloadUri and onRequestPermissionsResult calls back
        // here after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mDownloadUri = uri;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.PERMISSION_CASE.DOWNLOAD_FILE);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when there is at least one result and every result is granted, so an empty
        // array counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == Const.PERMISSION_CASE.SELECT_FILE) {
            if (granted) {
                startUploadActivity();
            } else if (mFilePathCallback != null) {
                // A refusal still answers the page's file input, with null, so its callback is not
                // left waiting.
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        } else if (requestCode == Const.PERMISSION_CASE.DOWNLOAD_FILE && granted && mDownloadUri != null) {
            downloadFile(mDownloadUri);
            mDownloadUri = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result or a missing intent gives null.
        Uri result = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == Const.ACTIVITY_REQUEST.INPUT_FILE) {
            // OK without data means the camera answered; its photo is the file named in
            // startUploadActivity.
            if (resultCode == RESULT_OK && result == null) {
                result = mCameraPhotoUri;
            }
            // The handler for older WebViews comes first, and only the callback that is answered
            // is cleared.
            if (mUploadHandler != null) {
                mUploadHandler.onResult(result);
                mUploadHandler = null;
            } else if (mFilePathCallback != null) {
                // A cancel reaches the page as null rather than an empty array.
                mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                mFilePathCallback = null;
            }
        } else if (requestCode == Const.ACTIVITY_REQUEST.FILE_SELECTED && result != null) {
            // A cancelled pick skips this branch; the path is remembered in filePaths, which
            // BridgeTest shows an upload removes again.
            String filePath = getPath(result);
            SpacesApp.INSTANCE.filePaths.add(filePath);
            // evaluateJavascript exists from KitKat on, and earlier versions run the same call as
            // a javascript: URL. quote turns the path into a string literal, and void(0) makes the
            // script yield undefined so a javascript: URL does not replace the page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.evaluateJavascript("SpacesApp.onFileSelected(" + JSONObject.quote(filePath) + ");void(0);", null);
            } else {
                webview.loadUrl("javascript:SpacesApp.onFileSelected(" + JSONObject.quote(filePath) + ");void(0);");
            }
        }
    }

    // The file's own path, which the page's upload and preview read
    private String getPath(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Runs on the early return too, so the cursor is closed on every path.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
