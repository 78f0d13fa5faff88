/*
 * Checks the page's file input through MainWebChromeClient and MainActivity. A chosen file, a
 * cancel and a camera answer each reach the onShowFileChooser callback, refused permissions answer
 * it with null, and the openFileChooser path of older WebViews delivers through UploadHandler. A
 * media store provider is registered before each test, and answerChooser checks the chooser intent
 * before feeding it a result. Results are collected in a list in order, so each index belongs to
 * one chooser round.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * Gets one entry per delivered result, null answers included.
     */
    private final List<Uri[]> results = new ArrayList<>();
    private final Uri chosen = Uri.parse("content://media/external/images/media/5");

    private MainWebChromeClient chromeClient(MainActivity activity) {
        return (MainWebChromeClient) shadowOf(activity.webview).getWebChromeClient();
    }

    // The chooser for the page's file input, answered with the result
    private static void answerChooser(MainActivity activity, int resultCode, Intent data) {
        // Takes the next activity started for a result, so each call uses up one chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Const.ACTIVITY_REQUEST.INPUT_FILE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Const.SPACES.CHOOSER_TITLE, chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    }

    // The device's media store, which Android asks to scan the camera's output file when the chooser starts
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call answers the same media URI, whatever method or argument it gets.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/6"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The remaining operations are not used by these tests and answer empty or zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUpMediaStore() {
        // Registered under MediaStore.AUTHORITY before each test, so media store calls go to the
        // provider above.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void chosenFilePhotoOrNothingReachesThePage() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        // With both permissions granted, onShowFileChooser opens the chooser straight away;
        // refusedPermissionsGiveNothing shows the request it makes otherwise.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        chromeClient(activity).onShowFileChooser(activity.webview, results::add, null);
        answerChooser(activity, Activity.RESULT_OK, new Intent().setData(chosen));
        // The result is a one-element array holding the data URI.
        assertArrayEquals(new Uri[]{chosen}, results.get(0));

        chromeClient(activity).onShowFileChooser(activity.webview, results::add, null);
        answerChooser(activity, Activity.RESULT_CANCELED, null);
        // The cancel reaches the page as null, and the callback is cleared so the next round
        // starts clean.
        assertNull(results.get(1));
        assertNull(activity.mFilePathCallback);

        // the camera answers without data: the photo is in the file that the chooser gave it
        chromeClient(activity).onShowFileChooser(activity.webview, results::add, null);
        answerChooser(activity, Activity.RESULT_OK, null);
        // The file scheme and the .jpg ending match the photo file that startUploadActivity named,
        // since no data came back.
        assertEquals("file", results.get(2)[0].getScheme());
        assertTrue(results.get(2)[0].getPath().endsWith(".jpg"));
    }

    @Test
    public void refusedPermissionsGiveNothing() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        chromeClient(activity).onShowFileChooser(activity.webview, results::add, null);
        // Without granted permissions the chrome client asks for them under SELECT_FILE instead of
        // opening the chooser.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Const.PERMISSION_CASE.SELECT_FILE, request.requestCode);

        // Both denied, so onRequestPermissionsResult treats the request as refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Exactly one result was delivered, and it is the null of the refusal.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void olderWebViewsGetTheFileThroughUploadHandler() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        List<Uri> uploaded = new ArrayList<>();
        // The single-callback openFileChooser path stores the callback in an UploadHandler, which
        // onActivityResult answers first.
        chromeClient(activity).openFileChooser(uploaded::add);
        answerChooser(activity, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, uploaded.get(0));
    }
}
