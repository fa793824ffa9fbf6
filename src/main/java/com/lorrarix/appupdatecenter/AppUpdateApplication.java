package com.lorrarix.appupdatecenter;

import android.app.Application;
import android.content.Intent;

import com.lorrarix.appupdatecenter.service.AppUpdateService;

public class AppUpdateApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, AppUpdateService.class);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            // started in the background (Android 8+): the boot receiver starts the service
            e.printStackTrace();
        }

    }
}
