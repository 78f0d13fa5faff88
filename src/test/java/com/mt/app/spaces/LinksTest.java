/*
 * Checks how shouldOverrideUrlLoading of the WebView client routes links. Picture links become
 * downloads once storage is granted, and own-host links stay in the WebView while foreign ones
 * open in another app. Logout links gain the push registration id when the push service is
 * present, and mirror links go back to the main host after the scheduled host check succeeds. Each
 * test starts only the sites its case needs, and stopSites stops whichever were started.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.TimerTask;

import spaces.SpacesSite;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private SpacesSite mainSite;
    private SpacesSite mirrorSite;

    @After
    public void stopSites() {
        // The sites a test did not start are still null and are skipped.
        for (SpacesSite site : new SpacesSite[]{mainSite, mirrorSite}) {
            if (site != null) {
                site.stop();
            }
        }
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webview).getWebViewClient();
    }

    @Test
    public void picturesAreDownloadedOnceStorageIsGranted() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // True means the client handled the link itself; storage is not granted yet, so it asks
        // for permission instead of downloading.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webview, "http://mirror-host.example/i/photo.jpg"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Const.PERMISSION_CASE.DOWNLOAD_FILE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A denial queues no download, but MainActivity keeps the picture's URL parked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same request granted later downloads the parked URL, exactly once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("http://mirror-host.example/i/photo.jpg"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void ownLinksStayForeignOnesOpenOutsideAndLogoutGetsTheRid() throws Exception {
        mainSite = new SpacesSite(Const.SPACES.HOST, null);
        MainActivity activity = SpacesStart.start(null).get();
        // A REGISTRATION intent with registration_id is run through GCMIntentService, so the app
        // holds rid-1 for the logout case below.
        Robolectric.buildIntentService(GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "rid-1")).create().handleIntent();

        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webview, "http://main-host.example/forum/"));
        // Some foreign addresses also stay inside the WebView and start no other activity.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webview, "https://login.vk.com/?client_id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A foreign link is handed to another app as ACTION_VIEW with the same URL.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webview, "http://example.org/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://example.org/page"), outside.getData());

        // without the push service the page logs out as it is
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webview, "http://main-host.example/?logout=1&CK=abc"));
        SpacesStart.installPushService();
        client(activity).shouldOverrideUrlLoading(activity.webview, "http://main-host.example/?logout=1&CK=abc");
        // With the push service installed, the id is appended after the existing query, e.g.
        // ?logout=1&CK=abc becomes ?logout=1&CK=abc&rid=rid-1.
        assertEquals("http://main-host.example/?logout=1&CK=abc&rid=rid-1", shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void theMirrorGoesBackToTheMainHostOnceItAnswers() throws Exception {
        mirrorSite = new SpacesSite(Const.SPACES.ANOTHER_HOST, null);
        MainActivity activity = SpacesStart.start(null).get();
        // Only the mirror answers at start, so the mirror becomes the host.
        assertEquals(Const.SPACES.ANOTHER_HOST, Const.getHost());

        // the task that the start scheduled, run as the timer runs it after 30 s
        mainSite = new SpacesSite(Const.SPACES.HOST, null);
        // timerTask is a private static field of Const, read by reflection so the task can run
        // without the wait.
        Field task = Const.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(null)).run();
        assertEquals(Const.SPACES.HOST, Const.getHost());
        // Switching back records the mirror as oldHost, which the next link rewrite uses.
        assertEquals(Const.SPACES.ANOTHER_HOST, SpacesApp.INSTANCE.oldHost);

        // A link on the old host is taken over and reloaded on the main host with the same path,
        // and oldHost is cleared after that first rewrite.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webview, "http://mirror-host.example/forum/"));
        assertEquals("http://main-host.example/forum/", shadowOf(activity.webview).getLastLoadedUrl());
        assertNull(SpacesApp.INSTANCE.oldHost);
    }
}
