/*
 * Shows a notification built from a JSON command payload. It reads the text and act fields, adds a
 * fixed ticker, and sends the result through the app context.
 */
package com.mt.app.spaces.GCM.Command;

import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Отображение ноотификации на стату или любого другого рода
 *
 */
public class NotificationSend implements CommandInterface {

    @Override
    public void execute(JSONObject data) throws JSONException {
        String message = data.getString("text");
        String ticker = "Новое событие";
        // getInt throws JSONException when act is missing or not numeric, and execute passes that
        // exception on to its caller.
        Integer act = data.getInt("act");

        Notification n = new Notification(SpacesApp.INSTANCE.context,null, act, message, ticker, null);

        n.send();

    }
}
