package com.jalsarex.firebase;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.jalsarex.core.BaseActivityListener;

public class FirebaseActivityListener extends BaseActivityListener {
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String messageId = extras.getString("google.message_id");
        if (messageId == null) {
            messageId = extras.getString("message_id");
        }
        // Only forward intents that carry a message id.
        if (messageId != null) {
            // Make a copy of this Intent and hand it to the MessageForwardingService.
            Intent broadcastIntent = new Intent(activity, MessageForwardingService.class);
            // The RECEIVE action makes the forwarded intent look like a normal incoming message to
            // the forwarding service.
            broadcastIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            // Copies every extra of the original intent, so the payload reaches the service
            // unchanged.
            broadcastIntent.putExtras(intent);
            broadcastIntent.setData(intent.getData());
            // Queued as work on the service, not handled on the activity's thread.
            MessageForwardingService.enqueueWork(activity, broadcastIntent);

        }
        // Update the activity's intent so later getIntent() calls see the new one.
        activity.setIntent(intent);
    }

    /**
     * Runs before the activity's own creation, so the pre-create hook runs first.
     */
    @Override
    public void onWillCreate(Bundle savedInstanceState) {
        // Depends on the listener already holding its activity when this hook fires.
        activity.beforeCreate();
    }

}
