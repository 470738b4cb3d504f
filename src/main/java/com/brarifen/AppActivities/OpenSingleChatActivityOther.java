/*
 * Shows the stored messages of one chat from another app, picked by a title passed in the launch
 * intent, and lets the user select and delete them. initViews finds the views, reads the title and
 * loads the messages on a background thread through loadChats. It also registers a receiver that
 * reloads the list and starts a contextual action mode on long press. The message list, the
 * displayed list and the selection list are shared with ChatSummaryAdapter; toggleSelection and
 * selectAll change them, and refreshAdapter passes them to the adapter. Deletion runs in the
 * background, and when no messages remain the whole chat is removed and the screen closes.
 */
package com.brarifen.AppActivities;

import database.ChatDatabase;
import database.ChatMessage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChatSummaryAdapter;
import app.util.MediaFiles;
import app.util.RecyclerTouchListener;

import com.bumptech.glide.Glide;
import com.brarifen.AdsHelper.AdManager;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.load.engine.GlideException;

import storage.StoragePaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import the.hexcoders.whatsdelete.pro.R;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class OpenSingleChatActivityOther extends AppCompatActivity {

    RelativeLayout backLayout;
    RelativeLayout titleLayout;
    TextView titleView;
    ChatSummaryAdapter chatAdapter;
    ChatDatabase database;
    /**
     * Stays empty unless the intent carries a "title" extra; loadChats skips the database query
     * while it is empty.
     */
    String chatTitle = "";
    /**
     * Assigned on the background thread inside loadChats and read on the main thread afterwards.
     */
    List<ChatMessage> chats;
    RecyclerView chatList;
    CircleImageView profileImage;
    ImageView moveTopButton;
    ActionMode actionMode;
    Menu menu;
    AdManager adsHelper;
    private ProgressDialog progressDialog = null;
    /**
     * True from the first long press until the action mode is destroyed; plain taps change the
     * selection only while it is true.
     */
    boolean selectionMode = false;
    /**
     * After updateDisplayedChats this is the same list object as chats, so an adapter position
     * indexes both.
     */
    List<ChatMessage> displayedChats = new ArrayList<>();
    /**
     * Replaced with a fresh list when selection starts and when the action mode ends. The adapter
     * keeps the reference it was last given.
     */
    List<ChatMessage> selectedChats = new ArrayList<>();
    /**
     * Registered in initViews and unregistered in onDestroy.
     */
    BroadcastReceiver reloadReceiver;

    /**
     * Finishes the activity, then runs the default back handling, then applies a fade transition.
     */
    private void goBack(View view) {
        finish();
        onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadChats() {
        // The query runs off the main thread, and the adapter is built in onPostExecute on the
        // main thread. Each call creates a new adapter that replaces the previous one.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // With an empty title, chats keeps whatever value it already had.
                if (!chatTitle.equals("")) {
                    chats = database.getOtherAppMessages(chatTitle);
                }
                updateDisplayedChats();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter receives the current chats, displayedChats and selectedChats
                // references, so later reassignments of these fields reach it only through
                // refreshAdapter.
                chatAdapter = new ChatSummaryAdapter(OpenSingleChatActivityOther.this, chats, displayedChats, selectedChats);
                LinearLayoutManager layoutManager = new LinearLayoutManager(OpenSingleChatActivityOther.this);
                chatList.setLayoutManager(layoutManager);
                chatList.setItemAnimator(new DefaultItemAnimator());
                chatList.setAdapter(chatAdapter);
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * setPackage restricts delivery to receivers in this app. The action differs from the one this
     * activity listens for, so the broadcast does not make this screen reload itself.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_single_activity, menu);
            OpenSingleChatActivityOther.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first; the deletion itself starts only when the
            // positive button is pressed.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this, R.style.DialogTheme);
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("StaticFieldLeak")
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Messages are removed one at a time by id. An exception ends
                                    // the loop, so selected messages after the failing one stay in
                                    // the database, and the error is swallowed.
                                    for (int i = 0; i < selectedChats.size(); i++) {
                                        database.deleteOtherAppMessage(selectedChats.get(i).getId());
                                    }
                                } catch (Exception e) {

                                }
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The dialog created in initViews stays up and cannot be dismissed
                                // while the deletion runs.
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // No messages left in this chat: remove the chat itself and leave
                                if (database.getOtherAppMessageCount(chatTitle) == 0) {
                                    database.deleteOtherAppChat(chatTitle);
                                    // The broadcast is sent only when the whole chat has been
                                    // removed, and it is sent before the activity closes.
                                    sendUserActionBroadcast();
                                    finish();
                                    onBackPressed();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Finishing the action mode triggers onDestroyActionMode, which
                                // clears the selection and reloads the messages from the database.
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                chatAdapter.notifyDataSetChanged();
                                Toast.makeText(OpenSingleChatActivityOther.this, "Chat Erased", Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                ColorDrawable backgroundColor = new ColorDrawable(getResources().getColor(R.color.colorDialogBackground));
                // The dialog can be cancelled with back but not by touching outside it.
                dialog.getWindow().setBackgroundDrawable(backgroundColor);
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                return true;
            }
            // Select all returns false after selecting, unlike delete, which returns true.
            if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every exit from selection mode. It resets the flags, drops the selection
            // and reloads, so deleted messages disappear from the list.
            actionMode = null;
            selectionMode = false;
            selectedChats = new ArrayList<>();
            loadChats();
        }
    };


    private void initViews() {
        adsHelper = new AdManager(this);
        chatList = findViewById(R.id.rw_Chat_List);
        backLayout = findViewById(R.id.rl_back);
        titleLayout = findViewById(R.id.rl_title);
        titleView = findViewById(R.id.tv_title);
        profileImage = findViewById(R.id.iv_Dp);
        FrameLayout frameLayout = findViewById(R.id.f_bannerad);
        progressDialog = new ProgressDialog(this);
        moveTopButton = findViewById(R.id.img_move_top);
        moveTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(chatList.getLayoutManager()).scrollToPosition(0);
            }
        });
        // A banner ad is loaded into the frame only when the stored purchase state is not exactly
        // "Purchased".
        if (!MediaFiles.getPurchaseState(this).equals("Purchased")) {
            adsHelper.loadAdMobBanner(frameLayout);
        }
        database = new ChatDatabase(OpenSingleChatActivityOther.this);
        // The chat title comes from the "title" extra; without extras it stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                chatTitle = bundle.getString("title");
            } catch (Exception e) {
            }
        }
        backLayout.setOnClickListener(view -> goBack(view));
        loadChats();
        // Reloads the message list whenever another component broadcasts the user action.
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadChats();
            }
        };
        IntentFilter filter = new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION");
        // On Android O and later the receiver is registered as not exported, so outside apps
        // cannot trigger it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
            registerReceiver(reloadReceiver, filter);
        // A long press enters selection mode if needed and toggles the pressed item. After that,
        // plain taps toggle items.
        chatList.addOnItemTouchListener(new RecyclerTouchListener(this, chatList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (!selectionMode) {
                    // The list is replaced before the action mode starts, so an earlier selection
                    // never carries over.
                    selectedChats = new ArrayList<>();
                    selectionMode = true;
                    actionMode = startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));
        titleView.setText("" + chatTitle);

        // The picture is looked up as "<title>.png" in iconsDir, for example
        // "Family.png" for a chat titled "Family". The app logo is shown in its place when loading
        // fails.
        Glide.with(this).load(StoragePaths.iconsDir.getAbsoluteFile() + "/" + chatTitle + ".png").listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // The fallback logo is set through a Handler post rather than directly inside the
                // listener. Returning false leaves Glide's own failure handling for the target in
                // place.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        profileImage.setImageResource(R.drawable.logo);
                    }
                });

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(profileImage);

    }

    /**
     * Draws a colored status bar background and leaves fullscreen. Status bar icons turn dark only
     * when night mode is off.
     */
    public void applyStatusBarStyle() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));
        // Dark status bar icons when not in night mode
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Assigns the reference without copying, so displayedChats and chats are the same list
     * afterwards. This is called from the background thread in loadChats.
     */
    public void updateDisplayedChats() {
        displayedChats = chats;
    }

    /**
     * Uses contains and remove, which compare messages with equals. For example, selecting
     * positions 0 and 2 sets the title to "2". Deselecting both gives an empty title, which
     * finishes the action mode and triggers a reload.
     */
    public void toggleSelection(int p) {
        if (actionMode != null) {
            if (selectedChats.contains(displayedChats.get(p))) {
                selectedChats.remove(displayedChats.get(p));
            } else {
                selectedChats.add(displayedChats.get(p));
            }
            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + selectedChats.size());
            } else {
                actionMode.setTitle("");
            }
            // An empty title means nothing is selected, so selection mode ends.
            if (actionMode.getTitle().equals(""))
                actionMode.finish();
            refreshAdapter();
        }
    }

    /**
     * Writes the current lists into the adapter's public fields and redraws every row.
     */
    public void refreshAdapter() {
        chatAdapter.selectedItems = selectedChats;
        chatAdapter.items = displayedChats;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Adds each message not already selected. The loop bound comes from chats, which works because
     * displayedChats is the same list. For example, with 5 messages and 2 selected, 3 are added
     * and the title becomes "5".
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < chats.size(); i++) {
                if (!selectedChats.contains(displayedChats.get(i))) {
                    selectedChats.add(displayedChats.get(i));
                }
            }
            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + chats.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initViews so the receiver does not outlive the activity.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, because initViews looks up views from this
        // layout.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_open_single_chat_other);
        applyStatusBarStyle();
        initViews();
    }
}
