package com.video.floating.play.ytubedata;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServicePlayerFloatingWebView extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
