/*
 * Builds and posts one status-bar notification that opens MainActivity, optionally carrying a URL
 * for it in the "url" extra. Each send takes a PendingIntent request code from a counter shared by
 * all instances, so notifications still pending keep separate intents. The notification is posted
 * under the caller's tag and id, and that pair decides whether it replaces an earlier one.
 */
package com.mt.app.spaces;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class Notification {
    /**
     * Next request code, shared by all instances; it cycles from 10000 to 10999.
     */
    static Integer notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;
    int id;
    String tag;
    Context context;
    CharSequence message;
    String ticker;
    String redirectURL;

    public Notification(Context context, String tag, int id, CharSequence message, String ticker, String redirectURL) {
        this.context = context;
        this.tag = tag;
        this.message = message;
        this.ticker = ticker;
        this.redirectURL = redirectURL;
        this.id = id;
    }

    public void send(){
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of a new copy
        // being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (redirectURL != null) {
            notificationIntent.putExtra("url", redirectURL);
        }

        // Distinct request codes keep the PendingIntents apart; with equal intents,
        // FLAG_UPDATE_CURRENT would overwrite an earlier notification's url extra.
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationNumber++;
        // The counter wraps after use: 10999 is used, the counter becomes 11000, equals the limit
        // and resets to 10000, so 11000 itself is never used.
        if (notificationNumber.equals(LIMIT.MAX_NOTIFICATION_CODE)) {
            notificationNumber = LIMIT.MIN_NOTIFICATION_CODE;
        }

        android.app.Notification notification;
        // From API 16 the platform builder is used; earlier versions use the support builder and
        // getNotification(). The vibration pattern waits 100 ms, then alternates 100 ms on and
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                    .setTicker(ticker)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(Const.SPACES.APP_NAME)
                    .setContentText(message)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100})
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);
            notification = builder.build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setTicker(ticker)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(Const.SPACES.APP_NAME)
                    .setContentText(message)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{100, 100, 100, 100, 100, 100, 100, 100})
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .getNotification();
        }


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later send with the same tag and id replaces this notification.
        notificationManager.notify(tag, id, notification);

    }

    static class LIMIT {
        final static Integer MIN_NOTIFICATION_CODE = 10000;
        final static Integer MAX_NOTIFICATION_CODE = 11000;
    }
}
