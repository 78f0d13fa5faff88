/*
 * Turns a push command about a new mail message into a system notification. It parses the nested
 * "data" JSON and drops payloads that lack a contact or message nid or whose contact has a nonzero
 * spam flag. It then posts a MESSAGES_BY_IDS request to the mail API action. On success, the
 * messages_preview entry for that message supplies the contact name and text for a styled
 * notification that redirects to the contact's message list. Request failures and JSON errors
 * inside the handlers are only logged.
 */
package com.mt.app.spaces.GCM.Command;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ОПовещение о получении сообщения
 *
 */
public class MessageReceive implements CommandInterface {

    @Override
    public void execute(JSONObject data) throws JSONException {


        // The "data" field holds a JSON string, not an object, so it is parsed again, as is the
        // "contact" string inside it.
        final JSONObject messageData = new JSONObject(data.getString("data"));
        // Read here so the asynchronous handler can capture it and hand it unchanged to
        // Notification.
        final Integer act = data.getInt("act");
        JSONObject contactData = new JSONObject(messageData.getString("contact"));

        // Both nids feed the request parameters, so a payload missing either is dropped without a
        // request.
        if(!contactData.has("nid") || !messageData.has("nid"))
            return;

        // An absent spam flag counts as 0, so only contacts with an explicit nonzero value are
        // skipped.
        if(contactData.optInt("spam", 0) != 0)
            return;

        RequestParams params = new RequestParams();
        params.put("method", ApiQuery.API_METHOD.MAIL.MESSAGES_BY_IDS);
        params.put("Contact", contactData.getInt("nid"));
        params.put("MeSsages", messageData.getInt("nid"));
        params.put("Fromapp", 1);


        // The request is asynchronous, so the handlers run after execute returns; that is why
        // messageData and act are final.
        ApiQuery.post(ApiQuery.getAction(ApiQuery.API_ACTION.MAIL), params).onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response) {
                Log.e("ERRORA", response.toString());

            try {
                JSONObject messages = new JSONObject(response.getString("messages_preview"));
                // Previews are keyed by the message nid as a string, and a missing key throws into
                // the catch below, so no notification is shown.
                JSONObject messageWidget = messages.getJSONObject(messageData.getString("nid"));
                JSONObject contact = new JSONObject(messageWidget.getString("contact"));

                String contactName = contact.getString("name");
                String messageText;

                if(messageWidget.has("only_attaches")){
                    messageText = "Вложение";
                } else {
                    messageText = messageWidget.optString("text", "");
                }

                // The prepared text replaces the raw text, so the span offsets below are measured
                // on the prepared length.
                messageText = new com.mt.app.spaces.Text.Object(messageText).prepare();

                Spannable notificationMessage = new SpannableString(contactName + ": " + messageText);
                // The bold span covers exactly the name, e.g. "Ann" gives offsets 0 to 3 in "Ann:
                // hi".
                notificationMessage.setSpan(new StyleSpan(Typeface.BOLD),0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if(messageWidget.has("only_attaches")){
                    // The underline covers the tail with the text's length, e.g. "Ann: " plus a
                    // 7-character placeholder is 12 long, giving offsets 5 to 12.
                    notificationMessage.setSpan(new UnderlineSpan(),notificationMessage.length() - messageText.length(), notificationMessage.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }




                // The redirect uses the contact nid from the API response, not the one from the
                // push payload.
                String redirectURL = Const.UrlPrefix(Const.URL_PREFIX.MAIL)+"message_list/?Contact=" + contact.getString("nid");
                Notification n = new Notification(SpacesApp.INSTANCE.context,null, act, notificationMessage, "Новое сообщение от "+contactName, redirectURL);
                n.send();


            }catch (JSONException e) {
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
