/*
 * Checks how the notification listener turns posted notifications into stored chats. Each test
 * gets a fresh service from ChatTestSupport.service() and feeds it through post(). It then reads
 * the results back through a new ChatDatabase, the application's broadcasts and its notifications.
 * WhatsApp chats land in the getAllChats/getMessages tables and other selected apps in
 * getChats/getOtherAppMessages, and the tests also check that the opposite side stays empty.
 */
package com.brarifen.NotiService;

import static com.brarifen.NotiService.ChatTestSupport.OTHER;
import static com.brarifen.NotiService.ChatTestSupport.WA;
import static com.brarifen.NotiService.ChatTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.brarifen.AppActivities.OpenSingleChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import database.ChatDatabase;
import database.ChatMessage;
import storage.StoragePaths;

/** Capture of WhatsApp and other-app chats by NotiService_Sticky, and the deleted-message alert. */
@RunWith(RobolectricTestRunner.class)
public class ChatCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins the texts in order, each followed by '|': messages a and b give "a|b|", and an empty
     * list gives an empty string.
     */
    private static String texts(List<ChatMessage> messages) {
        StringBuilder b = new StringBuilder();
        for (ChatMessage m : messages) b.append(m.getMessage()).append('|');
        return b.toString();
    }

    @Test
    public void whatsAppMessageIsStoredWithIconUnreadCountAndReplyAction() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Bob", "hello");
        post(service, WA, "Bob", "are you there?");

        ChatDatabase db = new ChatDatabase(app);
        assertEquals("Bob", db.getAllChats().get(0).getTitle());
        assertEquals("hello|are you there?|", texts(db.getMessages("Bob")));
        assertEquals("0", db.getMessages("Bob").get(0).getFrom());
        assertEquals(2, db.getUnreadCount("Bob"));
        // The notification's large icon is saved as a PNG named after the chat in
        // StoragePaths.iconsDir.
        assertTrue(new File(StoragePaths.iconsDir, "Bob.png").length() > 0);
        assertNotNull(NotiService_Sticky.notificationsByChat.get("Bob"));
        // A WhatsApp post adds nothing to the other-app chat list.
        assertTrue(db.getChats().isEmpty());
        // Only the last broadcast is checked, so earlier broadcasts from the same posts are
        // allowed.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("the.hexcoders.whatsdelete.USER_ACTION", last.getAction());
    }

    @Test
    public void titlesAreParsedAsWhatsAppWritesThem() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Family: Bob", "hi all");
        post(service, WA, "Ann (3 messages)", "see you");
        post(service, WA, "Carl @ Team", "yo");

        ChatDatabase db = new ChatDatabase(app);
        // A title of the form "Group: Sender" files the message under the group, prefixed with the
        // sender, a colon and a zero-width space.
        assertEquals("Bob:\u200B hi all|", texts(db.getMessages("Family")));
        // A trailing message count in parentheses is stripped from the title.
        assertEquals("see you|", texts(db.getMessages("Ann")));
        // For "Sender @ Group" the part after @ is the chat, and the sender is prefixed with a
        // plain colon and space.
        assertEquals("Carl: yo|", texts(db.getMessages("Team")));
        // Three posts give exactly three chats, so no title is also stored unparsed.
        assertEquals(3, db.getAllChats().size());
    }

    @Test
    public void filteredMessagesAreNotStoredNorCounted() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Bob", "hello");
        post(service, WA, "Bob", "hello");            // same as the last one
        post(service, WA, "Bob", "4 new messages");
        post(service, WA, "Family: You", "my own line"); // "You:" line
        post(service, WA, "Missed calls", "Bob");
        app.getSharedPreferences("chat_history", 0).edit().putBoolean("checked_1", false).commit();
        post(service, WA, "Bob", "history is off");

        ChatDatabase db = new ChatDatabase(app);
        // Of the six posts only the first survives: the repeat, the count summary, the own line,
        // the missed-calls post and the post made with history off are all filtered.
        assertEquals("hello|", texts(db.getMessages("Bob")));
        // Filtered posts do not raise the unread count either.
        assertEquals(1, db.getUnreadCount("Bob"));
        assertTrue(db.getMessages("Family").isEmpty());
        assertTrue(db.getMessages("Missed calls").isEmpty());
        // A filtered post also leaves no notification entry for its chat.
        assertNull(NotiService_Sticky.notificationsByChat.get("Family"));
    }

    @Test
    public void unselectedAppsAreNotCaptured() {
        NotiService_Sticky service = ChatTestSupport.service();
        // Only the other app is selected now, so the WhatsApp post below is ignored.
        app.getSharedPreferences("lockedApps", 0).edit().putString("pkgName", OTHER).commit();
        post(service, WA, "Bob", "hello");
        assertTrue(new ChatDatabase(app).getAllChats().isEmpty());
        assertTrue(new ChatDatabase(app).getMessages("Bob").isEmpty());

        post(service, OTHER, "Dana", "first");
        post(service, OTHER, "Eve", "hey");
        // An app that is not selected stores nothing, even under an existing chat title.
        post(service, "com.example.news", "Dana", "today's headlines");
        assertEquals("first|", texts(new ChatDatabase(app).getOtherAppMessages("Dana")));
        // The chat posted a second later comes first in getChats.
        assertEquals("Eve", new ChatDatabase(app).getChats().get(0).getTitle());
    }

    @Test
    public void eachNotificationGivesItsOwnTextAndItsStyledTitle() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Bob", "hello");
        // A notification without text stores nothing.
        post(service, WA, "Ann", null);
        SpannableString dana = new SpannableString("Dana");
        dana.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        // A title carrying a style span is matched by its plain text.
        post(service, OTHER, dana, "first");

        ChatDatabase db = new ChatDatabase(app);
        assertTrue(db.getMessages("Ann").isEmpty());
        assertEquals("first|", texts(db.getOtherAppMessages("Dana")));
    }

    @Test
    public void dayReceiverIsRegisteredOnceAndReleasedWithTheService() {
        StoragePaths.rootDir.mkdirs();
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Bob", "hello");
        post(service, OTHER, "Dana", "first");
        Intent move = new Intent("the.hexcoders.whatsdelete.MOVE_DATA_NOW");
        // Posts from both WhatsApp and the other app still leave a single receiver for this
        // action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(move).size());
        // onDestroy is called directly, as the system would when stopping the service, and must
        // unregister the receiver.
        service.onDestroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(move).size());
    }

    @Test
    public void deletedMessageAlertOpensThatChat() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, WA, "Bob", "hello");
        post(service, WA, "Bob", "This message was deleted");

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Read back by the notification id the service posts its alert under.
        Notification alert = shadowOf(nm).getNotification(84000997);
        assertEquals("Bob", alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert's content intent is a PendingIntent; its saved intent names the activity and
        // carries the chat title as "title".
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("title"));
    }

    @Test
    public void otherAppChatGoesToTheOtherTables() {
        NotiService_Sticky service = ChatTestSupport.service();
        post(service, OTHER, "Dana", "first");
        post(service, OTHER, "Dana", "second");

        ChatDatabase db = new ChatDatabase(app);
        assertEquals("Dana", db.getChats().get(0).getTitle());
        // Two messages from one chat still give a single chat row.
        assertEquals(1, db.getChats().size());
        assertEquals("first|second|", texts(db.getOtherAppMessages("Dana")));
        assertTrue(db.getAllChats().isEmpty());
        assertTrue(db.getMessages("Dana").isEmpty());
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("the.hexcoders.whatsdelete.USER_ACTION_OTHER", last.getAction());
    }
}
