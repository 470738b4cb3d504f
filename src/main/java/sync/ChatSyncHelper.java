/*
 * Holds the application context and, on start, asks the system to rebind the notification
 * listener, logging rather than throwing when the system refuses.
 */
package sync;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import com.brarifen.NotiService.NotiService_Sticky;

/**
 * Keeps chat capture running: asks the system to bind NotiService_Sticky again, since the system
 * may have dropped the listener (for instance after an update or when the process was killed).
 */
public class ChatSyncHelper {

    private final Context context;

    public ChatSyncHelper(Context context) {
        // Only the application context is kept, so a helper made from an activity does not hold on
        // to that activity.
        this.context = context.getApplicationContext();
    }

    public void start() {
        // requestRebind exists only from Android N, so on older versions start does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                NotificationListenerService.requestRebind(new ComponentName(context, NotiService_Sticky.class));
            } catch (RuntimeException e) {
                // The system refuses while notification access is not granted.
                Log.e("ChatSyncHelper", "rebind refused", e);
            }
        }
    }
}
