package com.mt.app.spaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.JsPromptResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in Robolectric as Android does and prints the host chosen and the URL that the WebView loaded:
 * mvn test -Dtest=SpacesStart [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class SpacesStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = start(System.getProperty("url")).get();
        System.out.println("host: " + Const.getHost());
        System.out.println("url: " + shadowOf(activity.webview).getLastLoadedUrl());
    }

    // SpacesApp from the manifest, then MainActivity from the launcher intent; waits for the page to be loaded
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(String url) throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (url != null) {
            launch.putExtra("url", url);
        }
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, launch).setup();
        await(() -> shadowOf(controller.get().webview).getLastLoadedUrl() != null);
        return controller;
    }

    // The static state that an earlier test in this JVM left goes, as with a new process of the app
    private static void newProcess() throws Exception {
        Field timer = Const.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
            timer.set(null, null);
        }
        SpacesApp.INSTANCE.oldHost = null;
        SpacesApp.INSTANCE.userId = 0;
        SpacesApp.INSTANCE.filePaths.clear();
    }

    // The push service's package, which GCMRegistrar.checkDevice asks for
    static void installPushService() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
    }

    // A message that a page of the main host sends with prompt()
    static void prompt(MainActivity activity, String message, String json) {
        prompt(activity, "http://main-host.example/page/", message, json);
    }

    static void prompt(MainActivity activity, String pageUrl, String message, String json) {
        shadowOf(activity.webview).getWebChromeClient().onJsPrompt(activity.webview, pageUrl, message, json, new JsPromptResult(result -> { }));
    }

    // Runs the main looper until the condition holds, for 10 s at the most
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }
}
