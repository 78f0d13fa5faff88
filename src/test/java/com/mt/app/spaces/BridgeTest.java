/*
 * Drives the page-to-app bridge through SpacesStart.prompt on a started MainActivity, with a
 * SpacesSite answering on the main host. One test checks that pullToRefresh is ignored when sent
 * with a foreign URL but switches the swipe layout off from the own host, and that closeApp
 * finishes the activity. The other takes a real picture through selectFile, getPreview and upload
 * and checks the script each step evaluates. Because one test rewrites SDK_INT, restore puts back
 * the value captured when the test object was made.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import spaces.SpacesSite;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private SpacesSite site;
    /**
     * Captured before any test changes it, so restore can undo the KitKat override.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        if (site != null) {
            site.stop();
        }
    }

    @Test
    public void pullToRefreshIsTurnedOffByTheOwnHostOnlyAndCloseAppFinishes() throws Exception {
        site = new SpacesSite(Const.SPACES.HOST, null);
        MainActivity activity = SpacesStart.start(null).get();
        // Sent with an explicit foreign page URL, so the layout stays enabled.
        SpacesStart.prompt(activity, "http://example.org/", "pullToRefresh", "{\"enable\":false}");
        assertTrue(activity.swipeRefreshLayout.isEnabled());
        SpacesStart.prompt(activity, "pullToRefresh", "{\"enable\":false}");
        assertFalse(activity.swipeRefreshLayout.isEnabled());

        SpacesStart.prompt(activity, "closeApp", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectedFileIsUploadedAndPreviewedOnKitKat() throws Exception {
        site = new SpacesSite(Const.SPACES.HOST, null);
        MainActivity activity = SpacesStart.start(null).get();
        File picture = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 200 by 100 PNG, so the preview decoder has a picture to read.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SpacesStart.prompt(activity, "selectFile", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Const.ACTIVITY_REQUEST.FILE_SELECTED, chooser.requestCode);
        // Answers the FILE_SELECTED request with a file URI, which getPath turns into the plain
        // path the page receives.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(SpacesApp.INSTANCE.filePaths.contains(picture.getPath()));
        assertEquals("SpacesApp.onFileSelected(" + JSONObject.quote(picture.getPath()) + ");void(0);", shadowOf(activity.webview).getLastEvaluatedJavascript());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        SpacesStart.prompt(activity, "getPreview", new JSONObject().put("file", picture.getPath()).toString());
        // The preview script passes the quoted path first and the picture data as a second,
        // single-quoted argument.
        assertTrue(shadowOf(activity.webview).getLastEvaluatedJavascript().startsWith("SpacesApp.onPreview(" + JSONObject.quote(picture.getPath()) + ", '/9j/"));
        String preview = shadowOf(activity.webview).getLastEvaluatedJavascript();
        // the decoder gives null for a file that is no picture, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A file that does not exist gives no picture, so no new script is evaluated and the
        // earlier preview stays the last one.
        SpacesStart.prompt(activity, "getPreview", new JSONObject().put("file", new File(activity.getCacheDir(), "gone.png").getPath()).toString());
        assertEquals(preview, shadowOf(activity.webview).getLastEvaluatedJavascript());

        SpacesStart.prompt(activity, "upload", new JSONObject().put("name", "file").put("file", picture.getPath())
                .put("action", "http://main-host.example/upload/").put("params", new JSONObject().put("album", 3)).toString());
        // The upload finishes asynchronously, so the test polls until the success callback is the
        // last script.
        assertTrue(SpacesStart.await(() -> shadowOf(activity.webview).getLastEvaluatedJavascript().startsWith("SpacesApp.onUploadSuccess(")));
        assertEquals("SpacesApp.onUploadSuccess({\"name\":\"picture.png\",\"size\":" + picture.length() + "});void(0);",
                shadowOf(activity.webview).getLastEvaluatedJavascript());
        // A finished upload takes its path out of filePaths.
        assertFalse(SpacesApp.INSTANCE.filePaths.contains(picture.getPath()));
    }
}
