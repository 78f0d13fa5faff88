/*
 * Checks MainActivity's start and navigation without the bridge. It covers which host and URL the
 * first load uses, that a new intent's url is loaded, and that the error screen appears only for
 * main-frame failures and leaves after its refresh. It also checks how pull and back gestures
 * reach the WebView. SpacesStart.start builds the activity, with an optional url extra, and a
 * SpacesSite runs only where the main host must answer.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import spaces.SpacesSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SpacesSite site;

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    @Test
    public void startsOnTheMainHostWhenItAnswers() throws Exception {
        // With the main host answering, the first load is that host's root.
        site = new SpacesSite(Const.SPACES.HOST, null);
        ActivityController<MainActivity> controller = SpacesStart.start(null);
        assertEquals("http://main-host.example/", shadowOf(controller.get().webview).getLastLoadedUrl());
        // The activity registers itself in SpacesApp during onCreate.
        assertSame(controller.get(), SpacesApp.INSTANCE.mainActivity);
        assertTrue(SpacesApp.INSTANCE.foreground);
        // foreground follows onResume and onPause, so pausing the controller clears it.
        controller.pause();
        assertFalse(SpacesApp.INSTANCE.foreground);
    }

    @Test
    public void startsOnTheMirrorAndOpensANotificationsUrl() throws Exception {
        ActivityController<MainActivity> controller = SpacesStart.start(null);
        // No site runs, so the host check rejects HOST and the mirror is chosen.
        assertEquals(Const.SPACES.ANOTHER_HOST, Const.getHost());
        assertEquals("http://mirror-host.example/", shadowOf(controller.get().webview).getLastLoadedUrl());

        // A later intent with a url extra is loaded into the same WebView.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("url", "http://mirror-host.example/mail/"));
        assertEquals("http://mirror-host.example/mail/", shadowOf(controller.get().webview).getLastLoadedUrl());
    }

    @Test
    public void loadsTheUrlExtraInsteadOfTheDomain() throws Exception {
        MainActivity activity = SpacesStart.start("http://mirror-host.example/forum/").get();
        assertEquals("http://mirror-host.example/forum/", shadowOf(activity.webview).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The dynamic proxy answers getUrl with the parsed URL and any other method with
        // mainFrame, which serves isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void errorScreenRefreshesBackToTheMainScreen() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // A host lookup failure, the error whose screen text is checked below.
        WebResourceError lookup = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A failed subresource leaves mainView on screen.
        client.onReceivedError(activity.webview, request("http://mirror-host.example/i/logo.png", false), lookup);
        assertSame(activity.mainView, shadowOf(activity).getContentView());
        // The same error on the main frame replaces the content with the error layout.
        client.onReceivedError(activity.webview, request("http://mirror-host.example/", true), lookup);
        View content = shadowOf(activity).getContentView();
        assertEquals("Отсутствует интернет-соединение", ((TextView) content.findViewById(R.id.errorText)).getText().toString());

        // The refresh button reloads the WebView once and raises errorRefresh.
        content.findViewById(R.id.errorRefresh).performClick();
        assertEquals(1, shadowOf(activity.webview).getReloadInvocations());
        // the WebView reports the reloaded page
        client.onPageFinished(activity.webview, "http://mirror-host.example/");
        // The finished page puts mainView back and lowers the flag.
        assertSame(activity.mainView, shadowOf(activity).getContentView());
        assertFalse(activity.errorRefresh);
    }

    @Test
    public void pullReloadsAndBackGoesBackOrLeaves() throws Exception {
        MainActivity activity = SpacesStart.start(null).get();
        long now = SystemClock.uptimeMillis();
        // A touch going down at y 10, moving to y 300 and lifting is a downward pull of 290
        // pixels, which the layout turns into onRefresh and a reload.
        activity.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        activity.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
        activity.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(1, shadowOf(activity.webview).getReloadInvocations());
        assertTrue(activity.swipeRefreshLayout.isRefreshing());

        // While the WebView can go back, back presses step back and raise backLoad.
        shadowOf(activity.webview).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        assertTrue(activity.backLoad);
        shadowOf(activity.webview).setCanGoBack(false);
        // With no history left, the press falls through to the activity, which finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
