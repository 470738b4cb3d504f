/*
 * Keeps captured chats and messages in one SQLite file whose five tables are all created together
 * in onCreate. The public methods are thin wrappers that pass a table name to the shared private
 * helpers (count, delete, updateTime, lastValue, chats, messages), and every helper filters rows
 * by the title column. Chat rows carry a time the caller supplies, which is used only to order the
 * lists. Message rows get their timestamp from now() and are read back in id order. No table
 * refers to another, so removing a chat row leaves its messages and unread count in place.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import data.ChatEntry;

/**
 * The chats captured from notifications, in five tables:
 * <ol>
 * <li>WhatsApp chats (title, time)</li>
 * <li>WhatsApp messages (id, title, message, date_time, from: "0" received, "1" sent)</li>
 * <li>unread counts of the WhatsApp chats (title, count)</li>
 * <li>other apps' chats (title, time)</li>
 * <li>other apps' messages (id, title, message, date_time)</li>
 * </ol>
 * Times are "yyyy-MM-dd HH:mm:ss.SSS", so they sort as text.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chats.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which changes
     * nothing there, so new tables or columns would not appear in them.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CHATS = "chats";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_UNREAD = "unread_counts";
    private static final String TABLE_OTHER_CHATS = "other_chats";
    private static final String TABLE_OTHER_MESSAGES = "other_messages";

    private static final String COL_ID = "id";
    private static final String COL_TITLE = "title";
    private static final String COL_TIME = "time";
    private static final String COL_MESSAGE = "message";
    private static final String COL_DATE_TIME = "date_time";
    /**
     * The column is named sender while the constant and accessors call it from; it holds "0" or
     * "1" as text.
     */
    private static final String COL_FROM = "sender";
    private static final String COL_COUNT = "count";

    /**
     * Every query binds the title as an argument, so titles that contain quotes or SQL text are
     * matched literally.
     */
    private static final String WHERE_TITLE = COL_TITLE + " = ?";

    public ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The chat and unread tables have no key or unique constraint, so only checks such as
        // containsChat or hasMessageCount before an insert keep one row per title.
        db.execSQL("CREATE TABLE " + TABLE_CHATS + " (" + COL_TITLE + " TEXT, " + COL_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TITLE + " TEXT, " + COL_MESSAGE + " TEXT, " + COL_DATE_TIME + " TEXT, " + COL_FROM + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_UNREAD + " (" + COL_TITLE + " TEXT, " + COL_COUNT + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_OTHER_CHATS + " (" + COL_TITLE + " TEXT, " + COL_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_OTHER_MESSAGES + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TITLE + " TEXT, " + COL_MESSAGE + " TEXT, " + COL_DATE_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String now() {
        // A new formatter is built on each call. The fixed-width, zero-padded pattern makes text
        // order equal time order: hour 05 sorts before hour 15 because both have two digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Appends a row even when one with the same title already exists.
     */
    private void insertChat(String table, String title, String time) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_TIME, time);
        getWritableDatabase().insert(table, null, values);
    }

    // ---- WhatsApp chats ----

    public boolean containsChat(String title) {
        return count(TABLE_CHATS, title) > 0;
    }

    public void insertChat(String title, String time) {
        insertChat(TABLE_CHATS, title, time);
    }

    /**
     * The arguments run time first, then title, the reverse of insertChat. Every row with the
     * title gets the new time, and when there is none nothing changes.
     */
    public void updateChatTime(String time, String title) {
        updateTime(TABLE_CHATS, time, title);
    }

    /** The WhatsApp chats, the latest first. */
    public List<ChatEntry> getAllChats() {
        return chats(TABLE_CHATS);
    }

    /** Removes the WhatsApp chat's row (its messages and count stay). */
    public void removeChat(String title) {
        delete(TABLE_CHATS, title);
    }

    /** Same as {@link #removeChat(String)}. */
    public void deleteChat(String title) {
        delete(TABLE_CHATS, title);
    }

    // ---- WhatsApp messages ----

    /** Stores a message of the chat at the current time; from is "0" received, "1" sent. */
    public void insertMessage(String title, String message, String from) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_MESSAGE, message);
        // The timestamp is taken at write time here rather than from the caller.
        values.put(COL_DATE_TIME, now());
        values.put(COL_FROM, from);
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }

    /** The text of the chat's latest message, or null. */
    public String getLastMessage(String title) {
        return lastValue(TABLE_MESSAGES, COL_MESSAGE, title);
    }

    /** The time of the chat's latest message, else the chat's time, else "". */
    public String getLastMessageTime(String title) {
        String time = lastValue(TABLE_MESSAGES, COL_DATE_TIME, title);
        // Chats with no stored messages fall back to the chat row's own time, and when neither
        // exists the result is "", so callers never receive null.
        if (time == null) {
            time = lastValue(TABLE_CHATS, COL_TIME, title);
        }
        return time == null ? "" : time;
    }

    /** The chat's messages, oldest first. */
    public List<ChatMessage> getMessages(String title) {
        return messages(TABLE_MESSAGES, title, true);
    }

    /** Deletes the WhatsApp message with this id. */
    public void deleteMessage(long id) {
        // Since id is the primary key, this removes at most one row; an unknown id deletes
        // nothing.
        getWritableDatabase().delete(TABLE_MESSAGES, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /** How many messages the chat has stored. */
    public int getMessageCount(String title) {
        return count(TABLE_MESSAGES, title);
    }

    /** Deletes all messages of the WhatsApp chat. */
    public void clearChat(String title) {
        delete(TABLE_MESSAGES, title);
    }

    // ---- unread counts ----

    /** The chat's unread count, 0 when it has none stored. */
    public int getUnreadCount(String title) {
        // Reads only the first matching row, limited by "1" and with no ordering, so a chat with
        // duplicate rows yields whichever one SQLite returns first.
        try (Cursor c = getReadableDatabase().query(TABLE_UNREAD, new String[]{COL_COUNT}, WHERE_TITLE,
                new String[]{title}, null, null, null, "1")) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public boolean hasMessageCount(String title) {
        // True when the unread table, not the messages table, holds at least one row for the
        // title.
        return count(TABLE_UNREAD, title) > 0;
    }

    public void insertMessageCount(String title, int count) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_COUNT, count);
        getWritableDatabase().insert(TABLE_UNREAD, null, values);
    }

    public void updateMessageCount(String title, int count) {
        ContentValues values = new ContentValues();
        values.put(COL_COUNT, count);
        // Changes every row with the title and does nothing when none exists, so a chat's first
        // count has to go through insertMessageCount.
        getWritableDatabase().update(TABLE_UNREAD, values, WHERE_TITLE, new String[]{title});
    }

    /** Sets the unread count of a chat that has one stored. */
    public void setUnreadCount(String title, int count) {
        updateMessageCount(title, count);
    }

    /** Deletes the chat's unread count. */
    public void deleteUnreadCount(String title) {
        delete(TABLE_UNREAD, title);
    }

    // ---- other apps' chats ----

    public boolean containsOtherAppChat(String title) {
        return count(TABLE_OTHER_CHATS, title) > 0;
    }

    public void insertOtherAppChat(String title, String time) {
        insertChat(TABLE_OTHER_CHATS, title, time);
    }

    public void updateOtherAppChatTime(String time, String title) {
        // As with updateChatTime, time comes before title, and a missing title changes no row.
        updateTime(TABLE_OTHER_CHATS, time, title);
    }

    /** The other apps' chats, the latest first. */
    public List<ChatEntry> getChats() {
        return chats(TABLE_OTHER_CHATS);
    }

    public void deleteOtherAppChat(String title) {
        delete(TABLE_OTHER_CHATS, title);
    }

    // ---- other apps' messages ----

    /** Stores a message of another app's chat at the current time. */
    public void insertOtherAppMessage(String title, String message) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, title);
        values.put(COL_MESSAGE, message);
        values.put(COL_DATE_TIME, now());
        getWritableDatabase().insert(TABLE_OTHER_MESSAGES, null, values);
    }

    /** The text of the other app chat's latest message, or null. */
    public String getLastOtherAppMessage(String title) {
        return lastValue(TABLE_OTHER_MESSAGES, COL_MESSAGE, title);
    }

    /** The other app chat's messages, oldest first (all as received). */
    public List<ChatMessage> getOtherAppMessages(String title) {
        // withFrom is false because this table has no sender column, so every returned message
        // reads as received ("0").
        return messages(TABLE_OTHER_MESSAGES, title, false);
    }

    public void deleteOtherAppMessage(long id) {
        getWritableDatabase().delete(TABLE_OTHER_MESSAGES, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public int getOtherAppMessageCount(String title) {
        return count(TABLE_OTHER_MESSAGES, title);
    }

    /** Deletes all messages of another app's chat. */
    public void deleteChatMessages(String title) {
        delete(TABLE_OTHER_MESSAGES, title);
    }

    // ---- clearing, in table order ----

    public void clearFirstTable() {
        // Each clear method empties one table without dropping it. Because the id columns use
        // AUTOINCREMENT, ids keep rising after a clear instead of starting again.
        getWritableDatabase().delete(TABLE_CHATS, null, null);
    }

    public void clearSecondTable() {
        getWritableDatabase().delete(TABLE_MESSAGES, null, null);
    }

    public void clearThirdTable() {
        getWritableDatabase().delete(TABLE_UNREAD, null, null);
    }

    public void clearFourthTable() {
        getWritableDatabase().delete(TABLE_OTHER_CHATS, null, null);
    }

    public void clearFifthTable() {
        getWritableDatabase().delete(TABLE_OTHER_MESSAGES, null, null);
    }

    // ---- shared queries ----

    private int count(String table, String title) {
        // queryNumEntries counts the rows matching the clause, and the long result is narrowed to
        // int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, WHERE_TITLE, new String[]{title});
    }

    private void delete(String table, String title) {
        // Deletes every row with the title; a title with no rows deletes nothing.
        getWritableDatabase().delete(table, WHERE_TITLE, new String[]{title});
    }

    private void updateTime(String table, String time, String title) {
        ContentValues values = new ContentValues();
        values.put(COL_TIME, time);
        getWritableDatabase().update(table, values, WHERE_TITLE, new String[]{title});
    }

    /** The column's value in the title's last row (rowid order), or null. */
    private String lastValue(String table, String column, String title) {
        // rowid DESC with a limit of 1 picks the most recently inserted row for the title, not the
        // row with the greatest time text.
        try (Cursor c = getReadableDatabase().query(table, new String[]{column}, WHERE_TITLE,
                new String[]{title}, null, null, "rowid DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<ChatEntry> chats(String table) {
        List<ChatEntry> chats = new ArrayList<>();
        // Orders by the time text descending, so the order is only correct when callers pass times
        // in the same fixed pattern. Duplicate rows for a title come back as duplicate entries.
        try (Cursor c = getReadableDatabase().query(table, new String[]{COL_TITLE}, null, null,
                null, null, COL_TIME + " DESC")) {
            while (c.moveToNext()) {
                chats.add(new ChatEntry(c.getString(0)));
            }
        }
        return chats;
    }

    private List<ChatMessage> messages(String table, String title, boolean withFrom) {
        List<ChatMessage> messages = new ArrayList<>();
        // The other apps' message table has no sender column, so its rows get "0" when the
        // messages are built below.
        String[] columns = withFrom
                ? new String[]{COL_ID, COL_MESSAGE, COL_DATE_TIME, COL_FROM}
                : new String[]{COL_ID, COL_MESSAGE, COL_DATE_TIME};
        try (Cursor c = getReadableDatabase().query(table, columns, WHERE_TITLE, new String[]{title},
                null, null, COL_ID + " ASC")) {
            while (c.moveToNext()) {
                messages.add(new ChatMessage(c.getLong(0), c.getString(1), c.getString(2),
                        withFrom ? c.getString(3) : "0"));
            }
        }
        return messages;
    }
}
