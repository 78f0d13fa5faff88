package com.mt.app.spaces;

import android.net.Uri;
import android.webkit.ValueCallback;

// File input of older WebViews: opens the app's file chooser and hands its result to the page
class UploadHandler {

    private MainActivity activity;
    private ValueCallback<Uri> mUploadMessage;

    public UploadHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        activity.startUploadActivity();
    }

    public void onResult(Uri result) {
        mUploadMessage.onReceiveValue(result);
    }
}
