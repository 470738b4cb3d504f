/*
 * Runs as a long-lived foreground service that keeps four folder observers running: one status
 * folder and one voice-note folder for each of two base paths. onStartCommand starts each observer
 * that is not yet set, and each observer is built and started on its own thread, which tries again
 * if construction fails. onCreate shows the ongoing notification that Android 8 and later require
 * for a foreground service. onDestroy stops the observers. onTaskRemoved schedules the service to
 * start again shortly after the app's task is swiped away.
 */
package com.brarifen.BackgroundService;

import androidx.core.app.NotificationCompat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.brarifen.AppActivities.SplashActivity;

import storage.StoragePaths;

import java.io.File;

import the.hexcoders.whatsdelete.pro.R;

public class NewfileReciever extends Service {

    private MediaFolderObserver businessStatusObserver;
    private MediaFolderObserver businessVoiceNotesObserver;
    private MediaFolderObserver statusObserver;
    private MediaFolderObserver voiceNotesObserver;
    /**
     * Set only in onCreate on Android 8 and later, which is also the only path that calls
     * createForegroundNotification.
     */
    private NotificationManager notificationManager;

    public NewfileReciever() {
    }

    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once, looked up by its id. IMPORTANCE_NONE keeps the
            // ongoing notification from making a sound or popping up.
            if (notificationManager.getNotificationChannel("foreground_channel_id") == null) {
                String name = getString(R.string.text_value_radio_notification);
                NotificationChannel channel = new NotificationChannel("foreground_channel_id", name, NotificationManager.IMPORTANCE_NONE);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens the splash screen in a fresh task. FLAG_IMMUTABLE is
        // needed because newer Android versions reject a PendingIntent that does not state whether
        // it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder = new NotificationCompat.Builder(this, "foreground_channel_id");}
        else { builder = new NotificationCompat.Builder(this); }
        builder.setContentTitle("WD Pro")
                .setContentText("WD Pro service is running")
                .setSmallIcon(R.drawable.svg_logo)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /**
     * Starts the observer on its own thread because startWatching walks the whole folder tree. On
     * any exception the field goes back to null and only this watcher is started again, so the
     * observers that other threads are still building are not started twice.
     */
    private void startStatusWatcher(final String path, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    statusObserver = new MediaFolderObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new MediaFolderObserver.FileEventListener() {
                        @Override
                        public void onFileEvent(int event, File file) {

                        }
                    });
                    statusObserver.startWatching();
                } catch (Exception e) {
                    statusObserver = null;
                    startStatusWatcher(path, intent, flags, startId);
                }
            }
        }).start();
    }

    /**
     * Same build-and-retry pattern as the status watcher, applied to the voice-notes folder. The
     * empty listener is still non-null, which is what lets MOVED_TO files be copied.
     */
    private void startVoiceNotesWatcher(final String path, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    voiceNotesObserver = new MediaFolderObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new MediaFolderObserver.FileEventListener() {
                        @Override
                        public void onFileEvent(int event, File file) {

                        }
                    });
                    voiceNotesObserver.startWatching();
                } catch (Exception e) {
                    voiceNotesObserver = null;
                    startVoiceNotesWatcher(path, intent, flags, startId);
                }
            }
        }).start();
    }

    /**
     * Same pattern, for the second base path's status folder.
     */
    private void startBusinessStatusWatcher(final String path, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    businessStatusObserver = new MediaFolderObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new MediaFolderObserver.FileEventListener() {
                        @Override
                        public void onFileEvent(int event, File file) {

                        }
                    });
                    businessStatusObserver.startWatching();
                } catch (Exception e) {
                    businessStatusObserver = null;
                    startBusinessStatusWatcher(path, intent, flags, startId);
                }
            }
        }).start();
    }

    /**
     * Same pattern, for the second base path's voice-notes folder.
     */
    private void startBusinessVoiceNotesWatcher(final String path, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    businessVoiceNotesObserver = new MediaFolderObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new MediaFolderObserver.FileEventListener() {
                        @Override
                        public void onFileEvent(int event, File file) {

                        }
                    });

                    businessVoiceNotesObserver.startWatching();
                } catch (Exception e) {
                    businessVoiceNotesObserver = null;
                    startBusinessVoiceNotesWatcher(path, intent, flags, startId);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding. It is used only through start requests.
        return null;
    }


    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification id is a fixed number that stays the same for the service's whole
            // life, so repeated calls update one notification.
            startForeground(99988303, createForegroundNotification());
        }
    }

    @Override
    public void onDestroy() {
        // Observers whose threads have not yet assigned their field are still null and are
        // skipped.
        for (MediaFolderObserver observer : new MediaFolderObserver[]{statusObserver, voiceNotesObserver, businessStatusObserver, businessVoiceNotesObserver}) {
            if (observer != null) {
                observer.stopWatching();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs for every start request. Because of the null checks, repeated calls leave observers
     * that are already running in place.
     */
    @SuppressLint({"StaticFieldLeak"})
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        final String basePath = StoragePaths.getWhatsAppBasePath();
        final String businessBasePath = StoragePaths.getWhatsAppBusinessBasePath();

        if (voiceNotesObserver == null) {
            startVoiceNotesWatcher(basePath + "/WhatsApp/Media/WhatsApp Voice Notes", intent, flags, startId);
        }

        if (statusObserver == null) {
            startStatusWatcher(basePath + "/WhatsApp/Media/.Statuses", intent, flags, startId);
        }

        if (businessVoiceNotesObserver == null) {
            startBusinessVoiceNotesWatcher(businessBasePath + "/WhatsApp Business/Media/WhatsApp Business Voice Notes", intent, flags, startId);
        }

        if (businessStatusObserver == null) {
            startBusinessStatusWatcher(businessBasePath + "/WhatsApp Business/Media/.Statuses", intent, flags, startId);
        }

        // START_STICKY asks the system to recreate the service after killing it. The new call may
        // carry a null intent, and this method does not use the intent.
        return START_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        // FLAG_ONE_SHOT lets the PendingIntent be used once. The alarm fires 5000 ms after the
        // task is removed and starts this service again, even if the device is asleep.
        PendingIntent service = PendingIntent.getService(this, 1, new Intent(getApplicationContext(), NewfileReciever.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000L, service);
        super.onTaskRemoved(intent);
    }

}
