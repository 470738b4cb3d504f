/*
 * Drives the single-chat screen under Robolectric against real ChatDatabase storage. Each test
 * posts notifications through the listener service from ChatTestSupport, then opens
 * OpenSingleChatActivity with a "title" extra naming the chat. It then acts on the rendered
 * RecyclerView rows, the action mode, dialogs and the reply bar, and reads back the database,
 * clipboard, toasts, broadcasts and registered receivers. Whether a reply can be sent depends on
 * the static notificationsByChat map that posting fills.
 */
package com.brarifen.AppActivities;

import static com.brarifen.NotiService.ChatTestSupport.WA;
import static com.brarifen.NotiService.ChatTestSupport.idle;
import static com.brarifen.NotiService.ChatTestSupport.post;
import static com.brarifen.NotiService.ChatTestSupport.touchRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.MainActivity;
import com.brarifen.NotiService.ChatTestSupport;
import com.brarifen.NotiService.NotiService_Sticky;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

import database.ChatDatabase;
import database.ChatMessage;
import the.hexcoders.whatsdelete.pro.R;

/** The chat screen OpenSingleChatActivity (messages, unread, copy, delete, reply bar, media taps). */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotiService_Sticky service;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so the screen's database loads finish
        // before any view is inspected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = ChatTestSupport.service();
    }

    private OpenSingleChatActivity open(String title) {
        OpenSingleChatActivity a = Robolectric.buildActivity(OpenSingleChatActivity.class,
                new Intent(app, OpenSingleChatActivity.class).putExtra("title", title)).setup().get();
        idle();
        return a;
    }

    private static View row(OpenSingleChatActivity a, int position) {
        return ChatTestSupport.row(a.findViewById(R.id.rw_Chat_List), position);
    }

    @Test
    public void showsMessagesInOrderAndClearsUnread() throws Exception {
        // Two incoming posts plus one row inserted directly with sender "1" give three rows. The
        // screen draws sender "1" in the sender layout, which is why row 2 has layout_receiver
        // GONE.
        post(service, WA, "Bob", "hello");
        post(service, WA, "Bob", "are you there?");
        ChatDatabase db = new ChatDatabase(app);
        db.insertMessage("Bob", "on my way", "1");
        OpenSingleChatActivity a = open("Bob");

        // Opening the chat resets its unread count to zero even though two posts arrived before
        // it.
        assertEquals(0, db.getUnreadCount("Bob"));
        assertEquals("Bob", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rw_Chat_List)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.layout_receiver).getVisibility());
        assertEquals("hello", ((TextView) row(a, 0).findViewById(R.id.textview_message)).getText().toString());
        assertEquals("are you there?", ((TextView) row(a, 1).findViewById(R.id.textview_message)).getText().toString());
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.layout_receiver).getVisibility());
        assertEquals("on my way", ((TextView) row(a, 2).findViewById(R.id.textview_message_sender)).getText().toString());
        // The date header is the last row's stored timestamp (pattern yyyy-MM-dd HH:mm:ss.SSS)
        // reformatted as MMM dd,yyyy. Deriving it here keeps the check independent of the clock.
        String stored = db.getMessages("Bob").get(2).getDateTime();
        String header = new SimpleDateFormat("MMM dd,yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(stored));
        assertEquals(header, ((TextView) a.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void longPressThenCopyPutsTheSelectedTextsOnTheClipboard() {
        post(service, WA, "Bob", "hello ");
        post(service, WA, "Bob", "are you there?");
        OpenSingleChatActivity a = open("Bob");
        RecyclerView list = a.findViewById(R.id.rw_Chat_List);
        // The true flag starts selection with a long press on row 0, and the plain touch on row 1
        // adds it, so the action mode title counts 2.
        touchRow(list, 0, true);
        touchRow(list, 1, false);
        assertEquals("2", a.actionMode.getTitle().toString());
        a.actionMode.getMenu().performIdentifierAction(R.id.copy, 0);
        idle();

        ClipboardManager cb = app.getSystemService(ClipboardManager.class);
        // Each selected text is added after a newline, so two messages give a clip that starts
        // with a line break. The trailing space posted with the first text is not in the clip.
        assertEquals("\nhello\nare you there?", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2 messages copied", ShadowToast.getTextOfLatestToast());
        // Copying ends the action mode, and the activity then holds null in its actionMode field.
        assertEquals(null, a.actionMode);
    }

    @Test
    public void deletingTheLastMessagesRemovesTheChatAndClosesTheScreen() {
        post(service, WA, "Bob", "hello");
        post(service, WA, "Ann", "hello");
        post(service, WA, "Bob", "bye");
        ChatDatabase db = new ChatDatabase(app);
        OpenSingleChatActivity a = open("Bob");
        RecyclerView list = a.findViewById(R.id.rw_Chat_List);

        // First round: deleting one of two messages leaves the chat row and the open screen in
        // place.
        touchRow(list, 0, true);
        a.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Nothing is deleted until the confirmation dialog's positive button is clicked; idle then
        // runs before the counts are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, db.getMessageCount("Bob"));
        assertTrue(db.containsChat("Bob"));
        assertTrue(!a.isFinishing());

        // Second round: select_all extends the selection to every remaining row. Deleting then
        // empties the chat, removes it and finishes the screen, while the other chat keeps its
        // message.
        touchRow(list, 0, true);
        a.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        a.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getMessageCount("Bob"));
        assertTrue(!db.containsChat("Bob"));
        assertTrue(a.isFinishing());
        assertEquals(1, db.getMessageCount("Ann"));
    }

    @Test
    public void closedScreenStopsListeningForReloads() {
        post(service, WA, "Bob", "hello");
        org.robolectric.android.controller.ActivityController<OpenSingleChatActivity> c = Robolectric.buildActivity(
                OpenSingleChatActivity.class, new Intent(app, OpenSingleChatActivity.class).putExtra("title", "Bob")).setup();
        idle();
        // The screen registers one receiver for this action during setup and drops it on destroy.
        // The settings screen broadcasts the same action after clear-all.
        Intent reload = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        assertEquals(1, shadowOf(app).getReceiversForIntent(reload).size());
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(reload).size());
    }

    @Test
    public void replyBarSendsThroughTheKeptActionAndStoresTheReply() {
        post(service, WA, "Bob", "hello");
        OpenSingleChatActivity a = open("Bob");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_edittext).getVisibility());

        // With an empty field the click shows a toast instead of sending.
        a.findViewById(R.id.iv_send).performClick();
        assertEquals("Enter some text first!", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.ed_reply)).setText("on my way ");
        a.findViewById(R.id.iv_send).performClick();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reply = null;
        // Keeps the last broadcast carrying the test reply action, whose RemoteInput results hold
        // the typed text under the key "reply".
        for (Intent i : sent) if ("chat.test.REPLY".equals(i.getAction())) reply = i;
        assertEquals("on my way ", RemoteInput.getResultsFromIntent(reply).getCharSequence("reply").toString());
        List<ChatMessage> messages = new ChatDatabase(app).getMessages("Bob");
        assertEquals("on my way", messages.get(1).getMessage());
        assertEquals("1", messages.get(1).getFrom());
        assertEquals("", ((EditText) a.findViewById(R.id.ed_reply)).getText().toString());
    }

    @Test
    public void withoutLiveNotificationTheReplyBarIsHiddenAndSendSaysSessionExpired() {
        post(service, WA, "Bob", "hello");
        // Emptying the static map leaves the chat without a live notification to reply through.
        // The bar is hidden, and a send only toasts, so the count stays at the one posted message.
        NotiService_Sticky.notificationsByChat.clear();
        OpenSingleChatActivity a = open("Bob");
        assertEquals(View.GONE, a.findViewById(R.id.rl_edittext).getVisibility());
        ((EditText) a.findViewById(R.id.ed_reply)).setText("hi");
        a.findViewById(R.id.iv_send).performClick();
        assertEquals("Session Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new ChatDatabase(app).getMessageCount("Bob"));
    }

    @Test
    public void mediaSignsOpenTheirTabs() {
        // Media rows switch pages on MainActivity's static viewPager, so a main screen must exist
        // before rows are tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        String[] signs = {"\uD83D\uDCF7 Photo", "\uD83C\uDFA5 Video", "\uD83C\uDFA4 Voice message (0:05)",
                "\uD83D\uDCC4 report.pdf", "\uD83C\uDFB5 song.mp3"};
        for (String s : signs) post(service, WA, "Bob", s);
        OpenSingleChatActivity a = open("Bob");
        RecyclerView list = a.findViewById(R.id.rw_Chat_List);
        // Tab index per sign, in the same order: photo 2, video 3, voice 4, document 6, audio 5.
        // The title array below maps those indices to page titles.
        int[] tabs = {2, 3, 4, 6, 5};
        for (int i = 0; i < signs.length; i++) {
            touchRow(list, i, false);
            // The sign string is the assertion message, so a failure names the row that opened the
            // wrong tab.
            assertEquals(signs[i], tabs[i], MainActivity.viewPager.getCurrentItem());
            assertEquals(signs[i], MainActivity.viewPager.getAdapter().getPageTitle(tabs[i]).toString(),
                    new String[]{"", "", "Images", "Video", "Voice", "Audio", "Document"}[tabs[i]]);
        }
    }
}
