/*
 * Application class that calls MultiDex.install when the base context is attached, so classes in
 * secondary dex files can be loaded.
 */
package com.video.floating.play;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import android.support.multidex.MultiDex;

public class MyApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }
}
