package com.htc.musicenhancer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EnhancerService extends Service {
    public static void writeLog(String log) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
