// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here: a
// plain Service. The host (a test, or whatever delivers a push) calls onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
