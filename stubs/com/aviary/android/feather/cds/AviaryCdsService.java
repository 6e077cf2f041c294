// Stand-in for the Aviary photo editor's content service (com.aviary.android.feather.cds.AviaryCdsService).
// The stand-in editor has no downloadable content, so the service stops as soon as it starts.
package com.aviary.android.feather.cds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AviaryCdsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
