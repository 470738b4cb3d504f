/*
 * Posts chat notifications through a NotiService_Sticky from ChatTestSupport and then checks what
 * the chat screens show and do. The screens are MainActivity's Text page, ChatActivity's WhatsApp
 * and Others pages, the single-chat screen for other apps and Settings' clear-all. Results are
 * checked through both the rows on screen and a ChatDatabase opened on the same application. setUp
 * runs AsyncTasks inline, so list loads finish before the asserts, and clears the fragments'
 * static action modes. Local helpers find a page's view through nested fragment managers and
 * confirm the delete dialog.
 */
package com.brarifen.AppActivities;

import static com.brarifen.NotiService.ChatTestSupport.OTHER;
import static com.brarifen.NotiService.ChatTestSupport.WA;
import static com.brarifen.NotiService.ChatTestSupport.idle;
import static com.brarifen.NotiService.ChatTestSupport.post;
import static com.brarifen.NotiService.ChatTestSupport.row;
import static com.brarifen.NotiService.ChatTestSupport.touchRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.MainActivity;
import com.brarifen.NotiService.ChatTestSupport;
import com.brarifen.NotiService.NotiService_Sticky;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.deleted.ui.ChatsFragment;
import app.deleted.ui.DeletedChatFragment;
import database.ChatDatabase;
import the.hexcoders.whatsdelete.pro.R;

/** The chat lists (Chat tab's Text page, ChatActivity), OpenSingleChatActivityOther and Settings' clear-all. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotiService_Sticky service;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline, so list reloads finish within the call that starts them; one
        // test swaps in a queue later.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both action modes are static and outlive a test, so they are cleared; each test then
        // reads only the mode it starts itself.
        DeletedChatFragment.actionMode = null;
        ChatsFragment.chatActionMode = null;
        service = ChatTestSupport.service();
    }

    private static ChatActivity chatActivity() {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Fails the test if no fragment of the type has a view, so callers never get null.
     */
    private static View page(androidx.fragment.app.FragmentActivity a, Class<? extends Fragment> type) {
        View v = find(a.getSupportFragmentManager(), type);
        if (v == null) throw new AssertionError(type + " not shown");
        return v;
    }

    /**
     * Searches depth-first through each fragment's child manager, since a page may sit inside
     * another fragment. The first fragment of the type that has a view wins; a match whose view is
     * null lets the search go on.
     */
    private static View find(androidx.fragment.app.FragmentManager fm, Class<? extends Fragment> type) {
        for (Fragment f : fm.getFragments()) {
            View v = type.isInstance(f) ? f.getView() : find(f.getChildFragmentManager(), type);
            if (v != null) return v;
        }
        return null;
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.rw_chat_titles);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Chooses delete from the action mode's menu, accepts the confirmation dialog, then idles so
     * the lists reload.
     */
    private static void confirmDelete(android.view.ActionMode mode) {
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chatActivityShowsTwoTabsAndItsMenuOpensSettingsOrSetup() {
        ChatActivity a = chatActivity();
        TabLayout tabs = a.findViewById(R.id.tbl_pages);
        // ChatActivity has exactly two tabs, WhatsApp first and Others second, and builds both
        // pages at once.
        assertEquals("WhatsApp", tabs.getTabAt(0).getText().toString());
        assertEquals("Others", tabs.getTabAt(1).getText().toString());
        page(a, DeletedChatFragment.class);
        page(a, ChatsFragment.class);

        shadowOf(a).clickMenuItem(R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_configure);
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(StartupScreenActivity.class.getName(), setup.getComponent().getClassName());
        // The setup screen is opened with From_Main_Activity set to 1000, and the chat screen
        // finishes itself.
        assertEquals(1000, setup.getIntExtra("From_Main_Activity", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void textPageListsChatsOpensThemAndDeletesSelected() throws Exception {
        // Bob gets two messages and Ann one, Ann's last, so the list is expected to show Ann at
        // row 0 and Bob at row 1.
        post(service, WA, "Bob", "hello");
        post(service, WA, "Bob", "are you there?");
        post(service, WA, "Ann", "hi");
        ChatDatabase db = new ChatDatabase(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Text", ((TabLayout) a.findViewById(R.id.tbl_pages_text)).getTabAt(0).getText().toString());
        View page = page(a, DeletedChatFragment.class);
        RecyclerView list = list(page);

        assertEquals(2, list.getAdapter().getItemCount());
        View bob = row(list, 1);
        assertEquals("Bob", text(bob, R.id.tv_chat_name));
        assertEquals("are you there?", text(bob, R.id.tv_last_message));
        // The row shows the stored time reformatted to "hh:mm a" in the default locale; for
        // example, a stored time of 14:05:00.000 is shown as 02:05 PM.
        String stored = db.getMessages("Bob").get(1).getDateTime();
        assertEquals(new SimpleDateFormat("hh:mm a").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(stored)),
                text(bob, R.id.tv_date));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.rl_unread_msg).getVisibility());
        // Both of Bob's messages count as unread.
        assertEquals("2", text(bob, R.id.tv_unread_msg));

        // With false the touch opens the chat; with true it starts selection, as the asserts after
        // each call show.
        touchRow(list, 1, false);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("title"));

        touchRow(list, 0, true);
        // The action mode's title is the number of selected chats: one after the long touch, two
        // after select_all.
        assertEquals("1", DeletedChatFragment.actionMode.getTitle().toString());
        DeletedChatFragment.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("2", DeletedChatFragment.actionMode.getTitle().toString());
        confirmDelete(DeletedChatFragment.actionMode);
        // Deleting removes the chats, their message counts and their unread counts. The list
        // empties and the empty-state layout shows.
        assertTrue(db.getAllChats().isEmpty());
        assertEquals(0, db.getMessageCount("Bob") + db.getMessageCount("Ann"));
        assertEquals(0, db.getUnreadCount("Bob") + db.getUnreadCount("Ann"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.hide_layout).getVisibility());
    }

    @Test
    public void newMessageReloadsTheOpenList() {
        ChatActivity a = chatActivity();
        View page = page(a, DeletedChatFragment.class);
        // The empty-state layout is visible before anything is posted.
        assertEquals(View.VISIBLE, page.findViewById(R.id.hide_layout).getVisibility());
        post(service, WA, "Bob", "hello");
        // The open list shows the new chat and hides the empty state without the activity being
        // created again.
        assertEquals("Bob", text(row(list(page), 0), R.id.tv_chat_name));
        assertEquals(View.GONE, page.findViewById(R.id.hide_layout).getVisibility());
    }

    @Test
    public void tapsDuringReloadsOpenTheShownChatAndOverlappingReloadsAddNoDuplicates() {
        post(service, WA, "Bob", "hello");
        post(service, OTHER, "Dana", "first");
        ChatActivity a = chatActivity();
        RecyclerView chats = list(page(a, DeletedChatFragment.class));
        RecyclerView others = list(page(a, ChatsFragment.class));
        List<Runnable> pending = new ArrayList<>();
        // Reloads now queue in pending instead of running, so the taps below happen while four
        // reloads are still outstanding.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        post(service, WA, "Bob", "again");
        post(service, WA, "Bob", "and again");
        post(service, OTHER, "Dana", "second");
        post(service, OTHER, "Dana", "third");

        // Taps made during pending reloads still open the chat that the row shows.
        touchRow(chats, 0, false);
        assertEquals("Bob", shadowOf(a).getNextStartedActivity().getStringExtra("title"));
        touchRow(others, 0, false);
        assertEquals("Dana", shadowOf(a).getNextStartedActivity().getStringExtra("title"));
        // Running the overlapping reloads one after another must leave one row per chat, not one
        // per reload.
        for (Runnable r : pending) r.run();
        idle();
        assertEquals(1, chats.getAdapter().getItemCount());
        assertEquals(1, others.getAdapter().getItemCount());
    }

    @Test
    public void recreatedListsLeaveNoReceiverBehind() {
        // After recreate exactly one receiver remains registered for each action, so the destroyed
        // instance's receivers are gone.
        org.robolectric.android.controller.ActivityController<ChatActivity> c =
                Robolectric.buildActivity(ChatActivity.class).setup();
        idle();
        c.recreate();
        idle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("the.hexcoders.whatsdelete.USER_ACTION")).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER")).size());
    }

    @Test
    public void othersPageListsOtherAppChatsOpensAndDeletesThem() {
        post(service, OTHER, "Dana", "first");
        post(service, OTHER, "Eve", "hey");
        ChatDatabase db = new ChatDatabase(app);
        ChatActivity a = chatActivity();
        View page = page(a, ChatsFragment.class);
        RecyclerView list = list(page);
        // Eve, posted last, is expected at row 0 and Dana at row 1.
        assertEquals("Eve", text(row(list, 0), R.id.tv_chat_name));
        assertEquals("Dana", text(row(list, 1), R.id.tv_chat_name));

        touchRow(list, 1, false);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(OpenSingleChatActivityOther.class.getName(), open.getComponent().getClassName());
        assertEquals("Dana", open.getStringExtra("title"));

        touchRow(list, 0, true);
        confirmDelete(ChatsFragment.chatActionMode);
        // Only the selected chat is deleted: Eve's messages are gone and Dana's one message stays.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Dana", text(row(list, 0), R.id.tv_chat_name));
        assertEquals(0, db.getOtherAppMessageCount("Eve"));
        assertEquals(1, db.getOtherAppMessageCount("Dana"));
    }

    @Test
    public void otherChatScreenShowsMessagesAndDeletesTheChatWithItsLastMessage() {
        post(service, OTHER, "Dana", "first");
        post(service, OTHER, "Dana", "second");
        ChatDatabase db = new ChatDatabase(app);
        OpenSingleChatActivityOther s = Robolectric.buildActivity(OpenSingleChatActivityOther.class,
                new Intent(app, OpenSingleChatActivityOther.class).putExtra("title", "Dana")).setup().get();
        idle();
        RecyclerView list = s.findViewById(R.id.rw_Chat_List);
        assertEquals("Dana", ((TextView) s.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("first", text(row(list, 0), R.id.textview_message));
        assertEquals("second", text(row(list, 1), R.id.textview_message));

        // Deleting the first of two messages keeps the chat, and the remaining message moves up to
        // row 0.
        touchRow(list, 0, true);
        confirmDelete(s.actionMode);
        assertEquals("second", text(row(list, 0), R.id.textview_message));
        assertTrue(db.containsOtherAppChat("Dana"));

        // Deleting the last message also removes the chat and finishes the screen.
        touchRow(list, 0, true);
        confirmDelete(s.actionMode);
        assertEquals(0, db.getOtherAppMessageCount("Dana"));
        assertTrue(!db.containsOtherAppChat("Dana"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void clearAllEmptiesTheFiveTablesAndTheLists() {
        post(service, WA, "Bob", "hello");
        post(service, OTHER, "Dana", "first");
        ChatActivity a = chatActivity();
        assertEquals(View.GONE, page(a, ChatsFragment.class).findViewById(R.id.hide_layout).getVisibility());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clear-all asks for confirmation; the positive button runs it, and idle lets the open
        // lists reload.
        settings.findViewById(R.id.clear_all_messages).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ChatDatabase db = new ChatDatabase(app);
        // Both apps' chats, message counts and the message-count entries are gone, and both open
        // pages show their empty state again.
        assertTrue(db.getAllChats().isEmpty());
        assertEquals(0, db.getMessageCount("Bob"));
        assertTrue(!db.hasMessageCount("Bob"));
        assertTrue(db.getChats().isEmpty());
        assertEquals(0, db.getOtherAppMessageCount("Dana"));
        assertEquals(View.VISIBLE, page(a, DeletedChatFragment.class).findViewById(R.id.hide_layout).getVisibility());
        assertEquals(View.VISIBLE, page(a, ChatsFragment.class).findViewById(R.id.hide_layout).getVisibility());
    }
}
