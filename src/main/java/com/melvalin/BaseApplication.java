package com.melvalin;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives the classes that have no context of their own the application context.
 */
public class BaseApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
