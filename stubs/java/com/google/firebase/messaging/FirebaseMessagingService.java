// Stand-in for Firebase Cloud Messaging's service base class (not served here). The device's
// messaging client would call onMessageReceived; here a test or the start class does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
