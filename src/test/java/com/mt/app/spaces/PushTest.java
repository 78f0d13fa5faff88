/*
 * Exercises push handling end to end. Broadcasts go through MyBroadcastReceiver to
 * GCMIntentService, and message pushes then start GCMService, whose commands ask the site and post
 * notifications. push runs one broadcast through the receiver and the intent service and returns
 * the next service started. message adds the GCMService step and waits for a new notification. The
 * tests cover registration on the site, the text, ticker and url for several acts, and the cases
 * in which nothing is posted.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.List;

import spaces.SpacesSite;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SpacesSite site;

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    // What the push service sends, through MyBroadcastReceiver to GCMIntentService; returns what that starts
    private Intent push(Intent intent) throws Exception {
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        // The main looper is idled so the receiver has run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toGcmIntentService = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), toGcmIntentService.getComponent().getClassName());
        // The intent service runs its intent at once; whatever it starts next is returned, or null
        // when it starts nothing.
        Robolectric.buildIntentService(GCMIntentService.class, toGcmIntentService).create().handleIntent();
        return shadowOf(app).getNextStartedService();
    }

    // A push message, run by GCMService; returns the notification that it posts, or null
    private android.app.Notification message(String json) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications already present are kept aside, so only what this message posts is
        // counted.
        List<android.app.Notification> before = shadowOf(notifications).getAllNotifications();
        Intent toGcmService = push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", json));
        Robolectric.buildService(GCMService.class, toGcmService).create().startCommand(0, 1);
        android.app.Notification[] posted = new android.app.Notification[1];
        // Commands answer on the background thread, so await polls until a notification absent
        // from before appears; posted keeps the last such one and stays null if none comes.
        SpacesStart.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> !before.contains(n)).peek(n -> posted[0] = n).count() > 0);
        return posted[0];
    }

    private static String url(android.app.Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url");
    }

    @Test
    public void initRegistersTheDeviceOnTheSite() throws Exception {
        site = new SpacesSite(Const.SPACES.HOST, null);
        SpacesStart.installPushService();
        MainActivity activity = SpacesStart.start(null).get();
        // The page's init call makes the app register with the push service.
        SpacesStart.prompt(activity, "init", "{\"nid\":7}");
        Intent[] register = new Intent[1];
        assertTrue(SpacesStart.await(() -> (register[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals("com.google.android.c2dm.intent.REGISTER", register[0].getAction());
        // The register request carries the app's sender id.
        assertEquals(GCMIntentService.SENDER_ID, register[0].getStringExtra("sender"));

        // A registration error leaves the device unregistered.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertFalse(GCMRegistrar.isRegistered(app));

        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "rid-7"));
        // The id reaches the site asynchronously, so the test waits for the server flag before
        // checking the site's keys.
        assertTrue(SpacesStart.await(() -> GCMRegistrar.isRegisteredOnServer(app)));
        assertTrue(site.keys.contains("rid-7"));

        SpacesApp.INSTANCE.unRegisterGcmToBackend(app);
        // Unregistering removes the key from the site, again asynchronously.
        assertTrue(SpacesStart.await(() -> site.keys.isEmpty()));
    }

    @Test
    public void messagesInTheBackgroundBecomeNotifications() throws Exception {
        // The data file gives the site the answers the message commands look up.
        site = new SpacesSite(Const.SPACES.HOST, Paths.get("stubs/site/data.txt"));
        // Pausing clears foreground, which the notifications below need.
        SpacesStart.start(null).pause();

        android.app.Notification mail = message("{\"act\":1,\"data\":{\"nid\":1001,\"contact\":{\"nid\":42}}}");
        // The text joins the sender's name and the message with a colon; the url is built from the
        // contact nid 42.
        assertEquals("Иван: Привет!", mail.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("Новое сообщение от Иван", mail.tickerText.toString());
        assertEquals("http://main-host.example/mail/message_list/?Contact=42", url(mail));

        android.app.Notification attachment = message("{\"act\":1,\"data\":{\"nid\":1002,\"contact\":{\"nid\":43}}}");
        Spanned text = (Spanned) attachment.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
        assertEquals("Мария: Вложение", text.toString());
        // The underline starts at 7, just after the five letters of the name, the colon and the
        // space.
        assertEquals(7, text.getSpanStart(text.getSpans(0, text.length(), UnderlineSpan.class)[0]));

        android.app.Notification event = message("{\"act\":20,\"text\":\"Добро пожаловать\"}");
        assertEquals("Добро пожаловать", event.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("Новое событие", event.tickerText.toString());
        // An act 20 event carries only text and gives no url.
        assertNull(url(event));

        android.app.Notification record = message("{\"act\":21,\"recordsIds\":[501]}");
        assertEquals("Новый комментарий к фото Иван", record.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("Новый комментарий к фото", record.tickerText.toString());
        // The url is built from the first record id, e.g. 501 gives /photo/501/.
        assertEquals("http://main-host.example/photo/501/", url(record));
    }

    @Test
    public void spamUnknownActsAndForegroundPushesPostNothing() throws Exception {
        site = new SpacesSite(Const.SPACES.HOST, Paths.get("stubs/site/data.txt"));
        ActivityController<MainActivity> controller = SpacesStart.start(null);
        // While the activity is resumed, the message starts no GCMService, so push returns null.
        assertNull(push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"act\":20,\"text\":\"Тест\"}")));

        controller.pause();
        // A contact marked as spam, an unknown act and text that is not JSON; each reaches
        // GCMService, and none should notify.
        for (String json : new String[]{"{\"act\":1,\"data\":{\"nid\":1001,\"contact\":{\"nid\":42,\"spam\":1}}}", "{\"act\":99}", "не JSON"}) {
            Intent toGcmService = push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", json));
            Robolectric.buildService(GCMService.class, toGcmService).create().startCommand(0, 1);
        }
        // time enough for an answer of the site stand-in on this machine
        Thread.sleep(1000);
        // The background looper and then the main looper are idled, so any queued command and its
        // posting run before the count.
        shadowOf(SpacesApp.mBackgroundThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was posted for any of the three messages.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
