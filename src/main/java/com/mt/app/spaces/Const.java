/*
 * Stores the host the app currently talks to and derives URLs from it, alongside fixed constants.
 * setHost switches the active host. When the new host is not the main one, it starts a background
 * timer whose task probes the main host with checkHost and switches back once the main host
 * answers while the app is in the foreground. getDomain, UrlPrefix and ApiQuery.getAction all
 * build on the stored host, so they follow each switch.
 */
package com.mt.app.spaces;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Const {

    /**
     * Null until setHost is first called, and getDomain returns null until then.
     */
    private static String HOST;
    /**
     * Created at most once, since nothing resets it to null; while it is set, later setHost calls
     * start no new timer.
     */
    private static Timer timer;
    private static TimerTask timerTask;

    public static class SPACES {

        public static final String HOST = "main-host.example";
        public static final String DOMAIN = "http://main-host.example/";
        public static final String ANOTHER_HOST = "mirror-host.example";
        public static final String ANOTHER_DOMAIN = "http://mirror-host.example/";
        public static final String FILE_FOR_CHECK = "crossdomain.xml";
        public static final String APP_NAME = "Spaces";
        public static final String CHOOSER_TITLE = "Выбрать файл";

    }

    public static void setHost (String host) {
        HOST = host;
        // On a non-main host, periodically check whether the main host is reachable again
        if (!host.equals(SPACES.HOST) && timer == null) {
            timer = new Timer();
            timerTask = new BestDomainTimerTask();
            // The first probe runs after 30 seconds and then every 30 seconds, on the timer's own
            // thread.
            timer.schedule(timerTask, 30000, 30000);
        }
    }

    public static String getHost () {
        return HOST;
    }

    public static String getDomain () {
        return HOST == null ? null : hostToDomain(HOST);
    }

    public static String hostToDomain (String host) {
        return "http://" + host + "/";
    }

    public static String UrlPrefix(String unit) {
        return hostToDomain(HOST) + unit + "/";
    }

    static class BestDomainTimerTask extends TimerTask {

        @Override
        public void run() {
            // Probes only while the app is in the foreground; the network check runs here on the
            // timer thread.
            if (SpacesApp.INSTANCE.foreground && checkHost(SPACES.HOST)) {

                // The host being left is kept in oldHost before the switch.
                SpacesApp.INSTANCE.oldHost = HOST;
                setHost(SPACES.HOST);
                // Cancelling stops further probes once the main host is back; setHost with the
                // main host starts no timer.
                this.cancel();

            }
        }
    }

    // Whether the host answers with its crossdomain.xml
    static boolean checkHost (String host) {
        boolean available = false;
        try {

            URL actionURL = new URL(hostToDomain(host) + SPACES.FILE_FOR_CHECK);
            HttpURLConnection connection = (HttpURLConnection) actionURL.openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();

            Scanner s = new Scanner(is).useDelimiter("\\A");
            String response = s.hasNext() ? s.next() : "";
            Log.e("RESPONSE", response);

            // Needs both status 200 and a body containing cross-domain-policy; any exception
            // leaves the result false.
            available = connection.getResponseCode() == 200 && response.contains("cross-domain-policy");

            connection.disconnect();

        } catch (Exception e) {
            Log.e("ERRORA", e.toString());
        }
        return available;
    }

    public static class PERMISSION_CASE {
        public static final int SELECT_FILE = 1;
        public static final int DOWNLOAD_FILE = 2;
    }

    public static class ACTIVITY_REQUEST {
        public static final int INPUT_FILE = 1;
        public static final int VIDEO_SHOW = 2;
        public static final int FILE_SELECTED = 3;
    }

    public static class EXT {

        public static final String[] PICTURE = {"jpg", "jpeg", "gif", "png", "bmp", "webp"};

    }

    public static class URL_PREFIX {

        public static final String MAIL = "mail";

    }


}
