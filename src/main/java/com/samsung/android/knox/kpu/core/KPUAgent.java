package com.samsung.android.knox.kpu.core;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.common.DeviceInfo;
import app.config.model.KpuConfigManager;
import kpu.ui.UiManager;

import java.util.ArrayList;

/**
 * The app's start: reads the device facts, readies the UI bridge and WorkManager, and listens for managed
 * configuration changes, which are only delivered to receivers registered in code.
 */
public class KPUAgent extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceInfo.getInstance().init(this);
        UiManager uiManager = UiManager.getInstance();
        uiManager.handler = new Handler(Looper.getMainLooper());
        uiManager.listeners = new ArrayList<>();
        WorkManager.initialize(this, new Configuration.Builder().build());
        registerReceiver(KpuConfigManager.getInstance().receiver,
                new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }
}
