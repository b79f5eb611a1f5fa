package com.video.floating.play;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import unnamed.AppInitializer;

public class MyApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        AppInitializer.install(this);
    }
}
