/*
 * Turns a posted notification into NotificationData for its reply action. The notification's own
 * actions are gathered first and its wearable extender's actions after them, so one of its own
 * actions wins when both qualify. The first action that has remote inputs, a pending intent and at
 * least one free-form input is returned together with the package name and all of that action's
 * inputs.
 */
package parser;

import android.app.Notification;
import android.app.RemoteInput;

import java.util.ArrayList;
import java.util.List;

import notification.NotificationData;

/**
 * Finds the reply action of a chat notification.
 */
public final class NotificationParser {

    private NotificationParser() {
    }

    /**
     * Returns the notification's reply action (the first action taking free-form RemoteInput, from
     * its own actions or else its wearable actions), or null when it has none.
     */
    public static NotificationData parse(Notification notification, String packageName) {
        List<Notification.Action> actions = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                actions.add(action);
            }
        }
        actions.addAll(new Notification.WearableExtender(notification).getActions());
        for (Notification.Action action : actions) {
            RemoteInput[] inputs = action.getRemoteInputs();
            // An action lacking either inputs or an intent cannot carry a reply, so it is skipped
            // rather than returned.
            if (inputs == null || action.actionIntent == null) {
                continue;
            }
            for (RemoteInput input : inputs) {
                if (input.getAllowFreeFormInput()) {
                    return new NotificationData(packageName, action.actionIntent, inputs);
                }
            }
        }
        return null;
    }
}
