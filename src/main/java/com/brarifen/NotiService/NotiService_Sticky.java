package com.brarifen.NotiService;

import androidx.core.app.NotificationCompat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.BackgroundService.NewfileReciever;
import com.brarifen.BroadcastClasses.DayChangedReceiver;

import common.Constants;

import files.FileCopier;

import storage.StoragePaths;

import notification.NotificationData;

import parser.NotificationParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.util.AppUtils;

import the.hexcoders.whatsdelete.pro.R;

/**
 * NotiService class implements Notification listener
 * to get all the notifications come to phone
 * and this class has all the stuff that helps to
 * get data from notifications and helps to save
 * those notifications automatically
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiService_Sticky extends NotificationListenerService {

    //Fields
    public SharedPreferences lockedAppsPrefs;
    SharedPreferences chatHistoryPrefs;
    Bitmap largeIcon;
    long postTime;
    int messageCount;
    private NotificationManager notificationManager;
    CharSequence text;
    String title;
    boolean isChatHistoryEnabled;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
    Bundle notificationExtras;
    database.ChatDatabase dbHelper;
    List<data.ChatEntry> chatList;
    data.ChatEntry currentChat;
    File savedFile;
    String messageBody = "";
    String ticker = "";
    int notificationCount = 0;
    Context appContext;
    DayChangedReceiver timeReceiver;
    public static HashMap<String, NotificationData> notificationsByChat = new HashMap<>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        //Register time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (StoragePaths.rootDir.exists()) {
                registerTimeReceiver();
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(NotiService_Sticky.this, NewfileReciever.class));
            } else {
                startService(new Intent(NotiService_Sticky.this, NewfileReciever.class));
            }
        }catch (Exception e){}


        try {

            notificationCount++;

            String pkgName = sbn.getPackageName();

            //Notification extras and from bundle
            notificationExtras = sbn.getNotification().extras;
            text = notificationExtras.getCharSequence(Notification.EXTRA_TEXT);
            title = Objects.toString(notificationExtras.getCharSequence(Notification.EXTRA_TITLE), null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Icon icon = sbn.getNotification().getLargeIcon();
                largeIcon = icon != null ? AppUtils.drawableToBitmap(icon.loadDrawable(appContext)) : null;
            } else {
                largeIcon = sbn.getNotification().largeIcon;
            }
            postTime = sbn.getNotification().when;

            messageBody = "";
            if (text != null) {
                messageBody = text.toString();
                String[] words = messageBody.split(" ");
                try {
                    notificationCount = Integer.parseInt(words[0]);
                } catch (NumberFormatException nfe) {
                }
            }

            if (pkgName.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains("com.whatsapp")) {

                //Handle WhatsApp notification
                handleWhatsAppNotification(sbn);
                sendUserAction();

            } else {

                //No Spaces in notification Data
                if (title != null) title = title.trim();
                messageBody = messageBody.trim();

                //Other Apps data
                if (!pkgName.contains("com.whatsapp") && !pkgName.contains("com.google.android.apps.maps")) {

                    if (lockedAppsPrefs.getString("pkgName", "").contains(pkgName)) {

                        if (!messageBody.isEmpty() && title != null && !title.equals("")) {
                            if (!title.contains("Missed video call") && !title.contains("Missed video call")) {
                                if (largeIcon != null)
                                    // Save image to local storage as file
                                    saveImage(largeIcon, title);
                            }
                        }

                        //saving data
                        if (title != null && !title.equals("")) {
                            if (!dbHelper.containsOtherAppChat(title) && !title.contains("WhatsApp") && !title.contains("Usb debugging connected") && !title.contains("Connected as a media device") && !title.contains("using battery") && !title.contains("chat heads") && !title.contains("Messenger is displaying over other apps")) {
                                //set it into database
                                dbHelper.insertOtherAppChat(title, dateFormat.format(new Date()));
                            } else {
                                //set it into database
                                dbHelper.updateOtherAppChatTime(dateFormat.format(new Date()), title);
                            }
                        }
                    }

                    if (!pkgName.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains(pkgName) && title != null && !title.equals("")) {
                        if (!title.contains("WhatsApp")) {
                            if (!messageBody.equals(dbHelper.getLastOtherAppMessage(title))) {
                                if (messageBody != null) {
                                    dbHelper.insertOtherAppMessage(title, messageBody);
                                }
                            }
                        }
                    }
                }

                sendUserActionOther();
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "Notification not stored", e);
        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private void showDeletedNotification(String title, Bitmap largeIcon, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("foreground_channel_id_whats_delete") == null) {
            String CHANNEL_ONE_NAME = getString(R.string.text_value_radio_notification);
            NotificationChannel notificationChannelOne = new NotificationChannel("foreground_channel_id_whats_delete",
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH
            );
            notificationChannelOne.enableVibration(false);
            notificationChannelOne.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannelOne);
        }
        Intent openChatIntent;
        openChatIntent = new Intent(this, OpenSingleChatActivity.class);

        openChatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openChatIntent.putExtra("title",title);

        openChatIntent.putExtra("user_icon", Environment.getExternalStorageDirectory() + "/WhatsDelete/.cache/" + title + ".png");
        Log.e("Check_Icon_Log",Environment.getExternalStorageDirectory() + "/Android/data/the.hexcoders.whatsdelete/.cache/"+title+".png");
        openChatIntent.putExtra("Check_Back",true);
        PendingIntent pending = PendingIntent.getActivity(this, 0, openChatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "foreground_channel_id_whats_delete");
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setContentTitle(title).setContentText("Click here to see deleted message").setSmallIcon(R.drawable.svg_logo).setLargeIcon(largeIcon)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(pending);
        if(notificationManager != null) {
            try {
                notificationManager.notify(
                        84000997,
                        notificationBuilder.build()
                );
            }catch (Exception e){}
        }
    }

    private File getImageFile(String fileName) {
        File mediaStorageDir = StoragePaths.iconsDir;

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {

                return null;
            }
        }

        // Create a media file name
        File imageFile = new File(mediaStorageDir.getPath() + File.separator + fileName + ".png");
        try {
            String basePath = mediaStorageDir.getCanonicalPath();
            if (!imageFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        savedFile = imageFile;
        return savedFile;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleWhatsAppNotification(StatusBarNotification sbn) {

        Log.e("WHATSDELETE_Package", sbn.getPackageName());
        Log.e("WHATSDELETE_Ticker", ticker);
        Log.e("WHATSDELETE_Title", title);
        Log.e("WHATSDELETE_Text", messageBody);

        // set notification count to default
        notificationCount = 0;

        if (sbn.getNotification().tickerText != null) {
            ticker = sbn.getNotification().tickerText.toString();
        }

        // get shared prefs for chat history feature
        chatHistoryPrefs = appContext.getSharedPreferences("chat_history", Context.MODE_PRIVATE);
        isChatHistoryEnabled = chatHistoryPrefs.getBoolean("checked_1", true);

        parseTitle();


        title = title.trim();

        if (!title.isEmpty() && largeIcon != null && messageBody.equals("This message was deleted")) {
            showDeletedNotification(title, largeIcon, messageBody);
        }

        if (!messageBody.isEmpty() && !title.equals("You") && !title.toLowerCase().contains("missed calls") && !title.toLowerCase().contains("missed voice call")) {
            if (largeIcon != null)
                // Save image to local storage as file
                saveImage(largeIcon, title);
        }

        //Data manipulation
        if (dbHelper.containsChat(title)) {
            dbHelper.updateChatTime(dateFormat.format(new Date()), title);
        } else {
            if (!messageBody.isEmpty() && !title.contains("Deleting messages...") && !title.equals("You") && !title.contains("WhatsApp") && !title.contains("calling") && !title.contains("ringing")) {
                Log.e("Check_Ringing", title + "....." + messageBody);
                if (!title.toLowerCase().contains("missed voice call") && !title.toLowerCase().contains("missed voice calls")) {
                    //Set it into database
                    dbHelper.insertChat(title, dateFormat.format(new Date()));
                }
            }
        }

        if (!isChatHistoryEnabled || !shouldSaveMessage()) {
            return;
        }

        //set it into database
        dbHelper.insertMessage(title, messageBody, "0");
        messageCount = 0;
        messageCount = dbHelper.getUnreadCount(title) + 1;
        if (dbHelper.hasMessageCount(title)) {
            dbHelper.updateMessageCount(title, messageCount);
        } else {
            dbHelper.insertMessageCount(title, messageCount);
        }

        // Maintain notification data to show later
        notificationsByChat.put(title, NotificationParser.parse(sbn.getNotification(), sbn.getPackageName()));
    }

    private boolean shouldSaveMessage() {

        return !title.isEmpty() && !messageBody.isEmpty()
                && !messageBody.toLowerCase().contains("checking for new messages")
                && !messageBody.toLowerCase().contains("new messages")
                && !messageBody.toLowerCase().contains("missed voice call")
                && !messageBody.toLowerCase().contains("messages from")
                && !title.toLowerCase().contains("missed voice call")
                && !title.toLowerCase().contains("missed calls")
                && !messageBody.equals(dbHelper.getLastMessage(title))
                && !messageBody.startsWith("You:\u200b ");
    }

    private void moveCacheFiles() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    File cacheDir = new File(StoragePaths.rootDir, "/.cache");
                    Log.e("MyTestLogs11", "Moving...");
                    FileCopier.copyDirectory(cacheDir, StoragePaths.iconsDir, true);
                    FileCopier.deleteDirectory(cacheDir);
                } catch (IOException e) {
                    Log.e("MyTestLogs11", e.getMessage());
                }
                Log.e("MyTestLogs11", "Moving Stopped...");
            }
        };
        thread.start();
    }

    private void registerTimeReceiver() {
        // One receiver for the service's life, however many notifications ask for it
        if (timeReceiver != null) return;
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction("the.hexcoders.whatsdelete.MOVE_DATA_NOW");
            timeReceiver = new DayChangedReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(timeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(timeReceiver, intentFilter);
        } catch (Exception e) {
            timeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        if (timeReceiver != null) unregisterReceiver(timeReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        dbHelper = new database.ChatDatabase(
                NotiService_Sticky.this
        );
        lockedAppsPrefs = getSharedPreferences("lockedApps", Context.MODE_PRIVATE);

        // Initialization
        chatList = new ArrayList<>();
        currentChat = new data.ChatEntry();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        AppUtils.createNoMediaFiles(appContext);

        AppUtils.moveAllPendingFiles();

        //Register time
        if (StoragePaths.rootDir.exists()) {
            registerTimeReceiver();
            moveCacheFiles();
        }
    }


    private void sendUserAction() {

        Log.e("BC_", "SENT");

        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    private void sendUserActionOther() {

        Log.e("BC_", "SENT");

        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    private void saveImage(Bitmap finalBitmap, String image_name) {

        File pictureFile = getImageFile(image_name);
        if (pictureFile == null) {
            Log.d(Constants.TAG,
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(Constants.TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(Constants.TAG, "Error accessing file: " + e.getMessage());
        }

    }

    private void parseTitle() {
        if (title.endsWith(": " + "\u200b")) {
            title = title.substring(0, title.length() - 3);
        }
        // Move the part after ": " from the title into the message body
        if (title.contains(": ")) {
            String[] pieces = title.split(": ");
            if (pieces.length > 0) {
                String personName = pieces[pieces.length - 1].trim();
                String withoutPersonName = title.replace(personName, "").trim();
                title = withoutPersonName.substring(0, withoutPersonName.length() - 1);

                personName = personName + ":" + "\u200B " + messageBody.trim();
                messageBody = personName;
            }
        }

        // Strip a trailing "(... messages)" part from the title
        if (title.contains("(")) {
            String[] pieces = title.split("\\(");
            if (pieces.length > 0) {
                String lastPiece = pieces[pieces.length - 1];
                if (lastPiece.contains("messages")) {
                    title = title.replace("(" + lastPiece, "");
                }
            }
        }


        // Keep the part after " @ " as title and move the rest into the message body
        if (title.contains(" @ ")) {
            String[] pieces = title.split("@");
            if (pieces.length > 0) {
                String groupName = pieces[pieces.length - 1].trim();
                String withoutGroupName = title.replace(groupName, "");
                withoutGroupName = withoutGroupName.substring(0, withoutGroupName.length() - 3);

                withoutGroupName = withoutGroupName + ":" + " " + messageBody.trim();
                messageBody = withoutGroupName;
                title = groupName;
            }
        }
    }
}
