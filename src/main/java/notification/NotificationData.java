/*
 * Holds what is needed to answer a chat notification later: the source package, the reply action's
 * PendingIntent and its RemoteInputs. sendReply fills an empty Intent with the text under each
 * input's result key, then fires the PendingIntent with that Intent.
 */
package notification;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The reply action of a chat notification: its PendingIntent and the RemoteInputs it takes.
 * Kept per chat so a reply can be sent from the chat screen while the notification is live.
 */
public class NotificationData {

    private final String packageName;
    private final PendingIntent pendingIntent;
    private final RemoteInput[] remoteInputs;

    public NotificationData(String packageName, PendingIntent pendingIntent, RemoteInput[] remoteInputs) {
        this.packageName = packageName;
        this.pendingIntent = pendingIntent;
        this.remoteInputs = remoteInputs;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Puts the text into every RemoteInput of the reply action and sends its PendingIntent.
     */
    public void sendReply(Context context, String text) throws PendingIntent.CanceledException {
        Intent intent = new Intent();
        Bundle results = new Bundle();
        for (RemoteInput input : remoteInputs) {
            // Every input gets the same text, since the inputs are not told apart.
            results.putCharSequence(input.getResultKey(), text);
        }
        // addResultsToIntent stores the bundle as clip data on the Intent, where the receiving app
        // reads it back with RemoteInput.getResultsFromIntent.
        RemoteInput.addResultsToIntent(remoteInputs, intent, results);
        // Throws CanceledException when the PendingIntent has been cancelled by its creator.
        pendingIntent.send(context, 0, intent);
    }
}
