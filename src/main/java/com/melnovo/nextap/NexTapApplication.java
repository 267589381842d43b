package com.melnovo.nextap;

import android.app.Application;

/** The app's Application; ArmAutomationBridge takes the application context from it. */
public final class NexTapApplication extends Application {
    private static NexTapApplication instance;

    public static NexTapApplication get() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
