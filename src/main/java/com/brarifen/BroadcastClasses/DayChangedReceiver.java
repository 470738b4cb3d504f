package com.brarifen.BroadcastClasses;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.AppUtils;
import app.util.FileMoverThread;

import storage.StoragePaths;

public class DayChangedReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //Check the time
        String time = AppUtils.getCurrentTime();
        Log.e("MyTestLogsTT", time + " : " + StoragePaths.rootDir.getAbsolutePath());

        if (time.equals("03:00") || action.equals("the.hexcoders.whatsdelete.MOVE_DATA_NOW")) {

            FileMoverThread.getInstance().start();

        }

    }
}
