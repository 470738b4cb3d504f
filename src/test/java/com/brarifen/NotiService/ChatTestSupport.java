/*
 * Drives NotiService_Sticky and chat lists in tests the way the system and a user would. service()
 * selects both packages and starts a fresh listener. post() builds a notification with a large
 * icon and a reply action and hands it to onNotificationPosted. row() and touchRow() find a
 * laid-out row and send it real touch events. Each helper advances or drains the main looper
 * afterwards, so work posted by the service or the views has run when it returns.
 */
package com.brarifen.NotiService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Shared steps of the Chat* tests: the listener service as the system runs it, and row touches. */
public final class ChatTestSupport {

    public static final String WA = "com.whatsapp";
    public static final String OTHER = "org.telegram.messenger";

    private ChatTestSupport() {
    }

    /** Selects WhatsApp and the other app as the app list screen stores them (names joined) and starts the listener. */
    public static NotiService_Sticky service() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("lockedApps", 0).edit().putString("pkgName", WA + OTHER).commit();
        // notificationsByChat is static and outlives a test; clearing it keeps one test's chats
        // out of the next.
        NotiService_Sticky.notificationsByChat.clear();
        // setupService creates the service and calls its onCreate.
        return Robolectric.setupService(NotiService_Sticky.class);
    }

    /** The reply action a chat notification carries: a broadcast PendingIntent taking text "reply". */
    public static PendingIntent replyIntent() {
        // FLAG_MUTABLE lets the remote input's text be filled in. With the same request code and
        // intent, FLAG_UPDATE_CURRENT makes every post reuse one PendingIntent, and setPackage
        // makes the broadcast explicit.
        return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 7,
                new Intent("chat.test.REPLY").setPackage(RuntimeEnvironment.getApplication().getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Posts a notification of pkg as the system does; with an icon and the reply action. */
    public static void post(NotiService_Sticky service, String pkg, CharSequence title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        // An 8x8 bitmap gives the service a large icon to save.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Notification.Action reply = new Notification.Action.Builder(
                Icon.createWithResource(app, android.R.drawable.ic_menu_send), "Reply", replyIntent())
                .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build();
        Notification n = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setLargeIcon(icon).addAction(reply).build();
        // Every post uses id 1, a null tag, this process's uid and user, and the current time as
        // its post time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // a second passes between two messages
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position once the list has been laid out. */
    public static View row(RecyclerView list, int position) {
        // Running 100 ms of the looper lets a pending layout pass happen; findViewByPosition
        // returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Taps (long = long press) the row at position as a finger would. */
    public static void touchRow(RecyclerView list, int position, boolean longPress) {
        // a user's taps are further apart than a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        View row = row(list, position);
        // Row bounds are in the list's coordinates, so the centre can be dispatched to the list
        // directly.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Waiting past the long-press timeout before the up event lets the long-press callback
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            // A 50 ms press is well under the long-press timeout, so it counts as a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Idling runs the click or long-click handling posted by the touch.
        idle();
    }
}
