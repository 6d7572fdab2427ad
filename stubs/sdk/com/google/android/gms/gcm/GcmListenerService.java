// Stand-in for Google Play services' GcmListenerService (play-services-gcm, not served by the
// registry). There is no push server here: a message is delivered by sending the intent the
// manifest declares, action "com.google.android.c2dm.intent.RECEIVE" with the payload as extras
// and "from" as the sender; onMessageReceived then runs on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the receive action is handled; Play services' class also reports deleted, sent and
        // failed upstream messages through callbacks this stub lacks.
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        worker.execute(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
