// Stand-in for Firebase's message forwarding service (Firebase's service can't be had here): a plain
// Service that enqueueWork starts with the message intent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
