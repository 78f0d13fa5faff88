/*
 * Keeps one shared table from API action codes to command handler objects, filled in the private
 * constructor, so callers fetch a handler by its code.
 */
package com.mt.app.spaces;

import com.mt.app.spaces.GCM.Command.MessageReceive;
import com.mt.app.spaces.GCM.Command.NotificationSend;
import com.mt.app.spaces.GCM.Command.TopCounterUpdate;
import com.mt.app.spaces.GCM.CommandInterface;

import java.util.HashMap;
import java.util.Map;

class Commands {

    public static final Commands INSTANCE = new Commands();

    private Map<Integer, CommandInterface> GCMCommand = new HashMap<Integer, CommandInterface>();

    private Commands () {
        this.GCMCommand.put(ApiQuery.API_ACT.MAIL_MESSAGE_RECEIVE, new MessageReceive());
        this.GCMCommand.put(ApiQuery.API_ACT.NOTIFICATION_SEND, new NotificationSend());
        this.GCMCommand.put(ApiQuery.API_ACT.TOP_COUNTER_UPDATE, new TopCounterUpdate());
    }

    /**
     * Returns null for any code without a registered handler, including a null code.
     */
    public CommandInterface get (Integer act) {
        return this.GCMCommand.get(act);
    }

}
