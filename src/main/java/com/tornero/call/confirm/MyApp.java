/*
 * On process start, stores the application context in a static field that getInstance returns and
 * passes it to CrashReporter.init, before any activity is created.
 */
package com.tornero.call.confirm;

import android.app.Application;
import android.util.Log;

import com.tornero.crash.CrashReporter;

public class MyApp extends Application {

    public static Application instance;

    public static Application getInstance() {
        if (instance == null)
            instance = new MyApp();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CallConfirm","onCreate: theme set...");
        instance = (Application) getApplicationContext();
        CrashReporter.init(instance);
    }
}
