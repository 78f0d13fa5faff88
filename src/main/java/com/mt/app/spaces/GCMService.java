package com.mt.app.spaces;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mt.app.spaces.GCM.CommandInterface;

import org.json.JSONObject;

// Runs the command that a push message carries: {"act": ..., ...} in the extra "message"
public class GCMService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The background thread keeps its looper, so the commands' site queries answer there
        SpacesApp.mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("message"));
                    CommandInterface command = Commands.INSTANCE.get(data.getInt("act"));
                    if (command != null) {
                        command.execute(data);
                    } else {
                        Log.e("GCM", "Unknown act: " + data);
                    }
                } catch (Exception e) {
                    Log.e("JSON", e.toString());
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
