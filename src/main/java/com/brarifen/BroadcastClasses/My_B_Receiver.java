package com.brarifen.BroadcastClasses;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.brarifen.BackgroundService.NewfileReciever;

import app.util.AppUtils;
import app.util.MediaFiles;

import storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class My_B_Receiver extends BroadcastReceiver {
    SharedPreferences imageSettings;
    SharedPreferences videoSettings;
    SharedPreferences audioSettings;
    SharedPreferences documentSettings;
    SharedPreferences checkboxSettings;

    @SuppressLint("StaticFieldLeak")
    private void copyMediaAndDelete(final Context context, final String sourcePath, final String fileName, final String destinationPath) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream in = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String documentUri = AppUtils.toDocumentUri(sourcePath);
                            Log.e("MyTestLogs11Tree", documentUri);
                            in = context.getContentResolver().openInputStream(Uri.parse(documentUri));
                        } catch (Exception exception) {
                            Log.e("MyTestLogs11E", exception.getMessage());
                        }
                    }

                    if (in == null) {
                        in = new FileInputStream(sourcePath);
                    }

                    try (InputStream source = in; OutputStream out = new FileOutputStream(destinationPath + "/" + fileName)) {

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = source.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                    try {
                        new File(sourcePath).delete();
                    } catch (Exception ignored) {
                    }
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(sourcePath)));
                    context.sendBroadcast(intent);
                    intent.setData(Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(intent);
                    Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(i);
                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void copyMedia(final Context context, final String sourcePath, final String fileName, final String destinationPath) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream in = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String documentUri = AppUtils.toDocumentUri(sourcePath);
                            Log.e("MyTestLogs11Tree", documentUri);
                            in = context.getContentResolver().openInputStream(Uri.parse(documentUri));
                        } catch (Exception exception) {
                            Log.e("MyTestLogs11E", exception.getMessage());
                        }
                    }

                    if (in == null) {
                        in = new FileInputStream(sourcePath);
                    }

                    try (InputStream source = in; OutputStream out = new FileOutputStream(destinationPath + "/" + fileName)) {

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = source.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(intent);
                    Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(i);

                } catch (Exception e) {
                    Log.e("tag", "copy failed: " + sourcePath, e);
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, NewfileReciever.class));
            } else {
                context.startService(new Intent(context, NewfileReciever.class));
            }

            imageSettings = context.getSharedPreferences("btnimage", Context.MODE_PRIVATE);
            boolean isImageChecked = imageSettings.getBoolean("checked1", true);
            videoSettings = context.getSharedPreferences("btnvideo", Context.MODE_PRIVATE);
            boolean isVideoChecked = videoSettings.getBoolean("checked2", true);
            audioSettings = context.getSharedPreferences("btnaudio", Context.MODE_PRIVATE);
            boolean isAudioChecked = audioSettings.getBoolean("checked3", true);
            documentSettings = context.getSharedPreferences("btndocument", Context.MODE_PRIVATE);
            boolean isDocumentChecked = documentSettings.getBoolean("checked4", true);
            checkboxSettings = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
            boolean isCheckboxChecked = checkboxSettings.getBoolean("checked7", false);

            MediaFiles.createAppDirectories();

            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {

                MediaFiles.createAppDirectories();
                // ".." is resolved first, so the folder names below match only a path that stays in its folder
                intent.setData(Uri.fromFile(new File(intent.getData().getPath()).getCanonicalFile()));

                if (((intent.getData().getPath()).contains("WhatsApp Business Images") || (intent.getData().getPath()).contains("WhatsApp Images"))
                        && isImageChecked) {
                    String path = intent.getData().getPath();
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    if (isCheckboxChecked) {
                        copyMediaAndDelete(context, intent.getData().getPath(), fileName, StoragePaths.imagesDir.getPath());
                    } else {
                        copyMedia(context, intent.getData().getPath(), fileName, StoragePaths.imagesDir.getPath());
                    }
                } else if (((intent.getData().getPath()).contains("WhatsApp Business Video") || (intent.getData().getPath()).contains("WhatsApp Video")
                        || (intent.getData().getPath()).contains("WhatsApp Animated Gifs")) && isVideoChecked) {
                    String path = intent.getData().getPath();
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    if (isCheckboxChecked) {
                        copyMediaAndDelete(context, intent.getData().getPath(), fileName, StoragePaths.videosDir.getPath());
                    } else {
                        copyMedia(context, intent.getData().getPath(), fileName, StoragePaths.videosDir.getPath());
                    }
                } else if (((intent.getData().getPath()).contains("WhatsApp Business Documents") || (intent.getData().getPath()).contains("WhatsApp Documents"))
                        && isDocumentChecked) {
                    String path = intent.getData().getPath();
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    if (isCheckboxChecked) {
                        copyMediaAndDelete(context, intent.getData().getPath(), fileName, StoragePaths.documentsDir.getPath());
                    } else {
                        copyMedia(context, intent.getData().getPath(), fileName, StoragePaths.documentsDir.getPath());
                    }
                } else if (((intent.getData().getPath()).contains("WhatsApp Business Audio") || (intent.getData().getPath()).contains("WhatsApp Audio"))
                        && isAudioChecked) {
                    String path = intent.getData().getPath();
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    if (isCheckboxChecked) {
                        copyMediaAndDelete(context, intent.getData().getPath(), fileName, StoragePaths.audioDir.getPath());
                    } else {
                        copyMedia(context, intent.getData().getPath(), fileName, StoragePaths.audioDir.getPath());
                    }
                }
            }
        } catch (Exception e1) {
            Log.e("tag", "scan broadcast not handled", e1);
        }
    }

}
