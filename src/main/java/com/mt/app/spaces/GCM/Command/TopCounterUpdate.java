/*
 * Turns a push command carrying journal record ids into a notification for a single record. It
 * acts only when the payload has exactly one id, which it fetches with RECORDS_BY_IDS from the
 * journal API action. The record's message, name and link form the notification, and its event id
 * becomes the notification's id. JSON errors in the response handler are logged and produce no
 * notification.
 */
package com.mt.app.spaces.GCM.Command;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Комманда обновления верхнего счетчика.
 */
public class TopCounterUpdate implements CommandInterface {
    @Override
    public void execute(JSONObject data) throws JSONException {

        // This is read before the checks below, so a payload without act throws to the caller even
        // when it would have been ignored.
        final Integer act = data.getInt("act");

        if(!data.has("recordsIds"))
            return;
        final JSONArray recordsIds = data.getJSONArray("recordsIds");

        // Zero or several ids produce no request at all.
        if(recordsIds.length() != 1)
            return;

        RequestParams params = new RequestParams();
        params.put("method", ApiQuery.API_METHOD.JOURNAL.RECORDS_BY_IDS);
        params.put("RiDs", recordsIds.getInt(0));

        ApiQuery.post(ApiQuery.getAction(ApiQuery.API_ACTION.JOURNAL), params).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {

                    try {
                        JSONObject records = response.getJSONObject("widgets");
                        // The widgets are looked up by the id's string form, e.g. 42 becomes "42",
                        // and a missing record ends without a notification.
                        if(!records.has(recordsIds.getString(0)))
                            return;

                        JSONObject record = records.getJSONObject(recordsIds.getString(0));
                        // The name may be absent and defaults to empty, but message, event_id and
                        // link are required, so a missing one throws and is logged.
                        String name = record.optString("name", "");
                        name = new com.mt.app.spaces.Text.Object(name).prepare();

                        String message = record.getString("message");
                        message = new com.mt.app.spaces.Text.Object(message).prepare();


                        int eventId = record.getInt("event_id");

                        // The body is the message plus a space plus the name, e.g. "liked" with an
                        // empty name gives "liked ", and the message alone serves as the title.
                        Notification n = new Notification(SpacesApp.INSTANCE.context,Integer.toString(eventId), act, message + " " + name, message, record.getString("link"));
                        n.send();

                    }catch (JSONException e){
                        Log.e("JSON", e.toString());
                    }

            }
        }).onFailure(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                Log.e("JSON", "Api Query die " + Integer.toString(statusCode));
            }
        }).addHeader("x-proxy", "spaces").execute();

    }
}
