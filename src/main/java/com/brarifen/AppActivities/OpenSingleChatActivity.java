/*
 * Shows the stored messages of one chat, chosen by the "title" extra, in a list that is reloaded
 * from ChatDatabase on a background task whenever the chat changes. A long press starts a
 * contextual action mode that toggles messages into selectedMessages, which can then be copied to
 * the clipboard or deleted; ending the mode clears the selection and reloads the list. Replies go
 * through the NotificationData that NotiService_Sticky keeps for this title; each reply is also
 * stored locally and the list is refreshed, and the reply bar is visible only while such an entry
 * exists. Leaving the screen resets the unread count, and a shared-preferences counter decides
 * when an interstitial ad is shown.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.EditText;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brarifen.AdsHelper.AdManager;
import com.brarifen.MainActivity;
import com.brarifen.NotiService.NotiService_Sticky;

import app.adapters.ChatMessageAdapter;
import database.ChatDatabase;
import database.ChatMessage;
import notification.NotificationData;
import storage.StoragePaths;
import app.util.MediaFiles;
import app.util.RecyclerTouchListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class OpenSingleChatActivity extends AppCompatActivity {

    /**
     * Key for every database call, for the sticky-notification lookup and for the icon file name;
     * it stays empty when the activity starts without extras.
     */
    String chatTitle = "";
    ChatDatabase chatDatabase;
    /**
     * Filled by loadMessages on a background thread; the adapter, the click handlers and the
     * scroll calls all index into it.
     */
    List<ChatMessage> messages;
    ChatMessageAdapter chatAdapter;
    RecyclerView chatList;
    private ProgressDialog progressDialog = null;
    RelativeLayout backLayout,titleLayout;
    /**
     * Static, so it holds the date view of the most recently initialised instance.
     */
    public static TextView dateText;
    CircleImageView profileImage;
    TextView titleText;
    ImageView moveTopButton;
    boolean fromSplash=false;

    boolean selectionMode=false;
    /**
     * After syncDisplayedMessages this refers to the same list object as messages, so an adapter
     * position addresses the same message in both.
     */
    List<ChatMessage> displayedMessages = new ArrayList<>();
    /**
     * Replaced by a new list when selection mode starts or ends, so refreshAdapter and
     * loadMessages must pass the new reference to the adapter.
     */
    List<ChatMessage> selectedMessages = new ArrayList<>();
    ActionMode actionMode;
    Menu menu;
    EditText replyInput;
    ImageView sendButton;
    RelativeLayout replyLayout;
    NotificationData stickyChat;
    AdManager adsManager;
    BroadcastReceiver receiver;



    ClipData clipData;
    /**
     * Drives the contextual bar started by a long press. Delete and copy both finish the mode,
     * which clears the selection and reloads the list in onDestroyActionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_single_activity, menu);
            // Keeps the inflated contextual menu on the activity.
            OpenSingleChatActivity.this.menu=menu;
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete first asks for confirmation, then removes the selected rows on a background
            // task while a non-cancelable progress dialog is shown.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenSingleChatActivity.this, R.style.DialogTheme);
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {


                                new AsyncTask<Void, Void, Void>()
                                {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // progressDialog is created in initViews, so it already
                                        // exists when a delete can be started.
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {
                                            for(int i=0;i<selectedMessages.size();i++){
                                                // Each selected row is deleted by passing its
                                                // message id as the key.
                                                chatDatabase.deleteMessage(selectedMessages.get(i).getId());
                                            }
                                        }catch (Exception e){}
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // If no messages are left for this title, the chat entry
                                        // itself is removed, other screens are told through the
                                        // package broadcast, and the activity closes.
                                        if(chatDatabase.getMessageCount(chatTitle)==0)
                                        {
                                            chatDatabase.deleteChat(chatTitle);
                                            sendUserActionBroadcast();
                                            finish();

                                            onBackPressed();
                                        }

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        if(actionMode!=null){

                                            actionMode.finish();
                                        }
                                        // The visible list is rebuilt only when
                                        // actionMode.finish() triggers onDestroyActionMode, which
                                        // calls loadMessages.
                                        chatAdapter.notifyDataSetChanged();
                                        Toast.makeText(OpenSingleChatActivity.this, "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }
                                }.execute();

                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final AlertDialog dialog = builder.create();
                // Gives the dialog window the app's dialog background colour instead of the theme
                // default.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                return true;
            } else if (item.getItemId() == R.id.copy) {
                copyMessages(selectedMessages);
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whether the user dismisses the bar or copy and delete finish it. The fresh
            // selection list reaches the adapter through the new adapter that loadMessages builds.
            actionMode = null;
            selectionMode = false;
            selectedMessages = new ArrayList<>();
            loadMessages();
        }
    };


    private void refreshStickyBar() {
        // The map is keyed by chat title; an entry means a reply action is available, so the input
        // bar is shown only then.
        stickyChat = NotiService_Sticky.notificationsByChat.get(chatTitle);
        if (stickyChat!=null) {
            replyLayout.setVisibility(View.VISIBLE);
        }
        else {
            replyLayout.setVisibility(View.GONE);
        }
    }

    private void copyMessages(List<ChatMessage> selectedMessages) {

        // Texts are joined line by line starting from an empty item, so messages "a" and "b" give
        // the clipboard text "\na\nb", with a leading newline.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData.Item item = new ClipData.Item("");
        for (int i = 0;i<selectedMessages.size();i++){
         item = new ClipData.Item(item.getText()+"\n"+selectedMessages.get(i).getMessage().trim());
        }

        clipData = new ClipData(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                item);
        clipboard.setPrimaryClip(clipData);

        if (actionMode != null) {
            actionMode.finish();
        }
        // The toast reports the count before the selection is cleared; copying already ended the
        // action mode above.
        if(selectedMessages.size()==1){
            Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this, selectedMessages.size()+" messages copied", Toast.LENGTH_SHORT).show();
        }




    }

    /**
     * Returns 0 when the counter has never been written.
     */
    private int getAdCounter() {
        SharedPreferences firstReward = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        return firstReward.getInt("Value", 0);
    }
    /**
     * Each of these moves the pager held in MainActivity's static field to a fixed page index;
     * this activity itself stays open.
     */
    private void showMusicTab() {
        MainActivity.viewPager.setCurrentItem(5);
    }
    private void showDocumentTab() {
        MainActivity.viewPager.setCurrentItem(6);
    }
    private void showImageTab() {
        MainActivity.viewPager.setCurrentItem(2);
    }
    private void showVideoTab() {
        MainActivity.viewPager.setCurrentItem(3);
    }
    private void showAudioTab() {
        MainActivity.viewPager.setCurrentItem(4);
    }


    /**
     * Handler for the on-screen back area. It mirrors onBackPressed but also calls finish()
     * itself.
     */
    private void onBackClicked(View view)
    {
        // When opened with Check_Back set, back restarts SplashActivity instead of returning to
        // the previous screen.
        if (fromSplash) {

            chatDatabase.setUnreadCount(chatTitle, 0);
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            finish();
            startActivity(intent);

        } else {
            chatDatabase.setUnreadCount(chatTitle,0);

            // Starting from 0, the first four exits raise the counter to 4. The fifth exit shows
            // the ad, resets the counter and then increments it to 1, so after that an ad appears
            // on every fourth exit.
            if (getAdCounter() == 4) {
                adsManager.showInterstitial();
                resetAdCounter();
            }
            incrementAdCounter();

            finish();
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
}

    /**
     * Queries the database off the main thread, then builds a new adapter and layout manager on
     * the main thread and scrolls to the newest message.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadMessages() {


       new AsyncTask<Void, Void, Void>()
        {
           @Override
           protected void onPreExecute() {
               super.onPreExecute();
           }

           @Override
           protected Void doInBackground(Void... voids) {
               // With an empty title the query is skipped and messages keeps its previous value.
               if(!chatTitle.equals("")) {
                   messages = chatDatabase.getMessages(chatTitle);
               }
               // Runs before onPostExecute, so the adapter gets the aliased display list.
               syncDisplayedMessages();
               return null;
           }

           @Override
           protected void onPostExecute(Void aVoid) {
               // A new adapter is built on every load using the current list references, including
               // any selection list replaced since the last load.
               chatAdapter = new ChatMessageAdapter(OpenSingleChatActivity.this, messages, displayedMessages, selectedMessages);
               LinearLayoutManager layoutManager = new LinearLayoutManager(OpenSingleChatActivity.this);
               chatList.setLayoutManager(layoutManager);
               chatList.setItemAnimator(new DefaultItemAnimator());
               chatList.setAdapter(chatAdapter);
               // The last index is the newest message. With an empty list this asks for position
               // -1.
               chatList.scrollToPosition(messages.size()-1);
               refreshStickyBar();
               super.onPostExecute(aVoid);

           }
       }.execute();




    }


    /**
     * setPackage limits delivery to receivers in this app, including the one this activity
     * registers.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_","SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }
    /**
     * apply() writes to disk asynchronously but updates the in-memory values at once, so a read
     * right after a reset sees 0 and this call stores 1.
     */
    private void incrementAdCounter() {
        int counter = getAdCounter();
        SharedPreferences firstReward = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor firstRewardEditor = firstReward.edit();
        counter += 1;
        firstRewardEditor.putInt("Value", counter);
        firstRewardEditor.apply();
    }
    private void resetAdCounter() {
        SharedPreferences firstReward = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor firstRewardEditor = firstReward.edit();
        firstRewardEditor.putInt("Value", 0);
        firstRewardEditor.apply();
    }
   /**
    * Binds the views, reads the extras, marks the chat as read, starts the first load and wires
    * all listeners. The extras must be read first because every later step uses chatTitle.
    */
   private void initViews()
    {
        FrameLayout banner_layout;
        adsManager=new AdManager(this);
        chatList = findViewById(R.id.rw_Chat_List);
        backLayout = findViewById(R.id.rl_back);
        titleLayout = findViewById(R.id.rl_title);
        titleText = findViewById(R.id.tv_title);
        profileImage = findViewById(R.id.iv_dp);
        dateText = findViewById(R.id.tv_date);
        replyInput = findViewById(R.id.ed_reply);
        sendButton = findViewById(R.id.iv_send);
        replyLayout = findViewById(R.id.rl_edittext);
        banner_layout = findViewById(R.id.f_bannerad);
        // The banner is loaded only when the stored purchase state is not "Purchased".
        if(!MediaFiles.getPurchaseState(this).equals("Purchased"))
        {
            adsManager.loadAdMobBanner(banner_layout);
        }
        progressDialog = new ProgressDialog(this);
        moveTopButton=findViewById(R.id.img_move_top);
        chatDatabase = new ChatDatabase(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Check_Back defaults to false, so a normal launch uses the ordinary back path.
                chatTitle = extras.getString("title");
                fromSplash = extras.getBoolean("Check_Back",false);

            }catch (Exception e){}
        }

        // Marks the chat as read and notifies other screens; this broadcast goes out before the
        // receiver below is registered, so this instance does not reload because of it.
        chatDatabase.setUnreadCount(chatTitle,0);
        sendUserActionBroadcast();
        backLayout.setOnClickListener(this::onBackClicked);
        loadMessages();
        titleText.setText("" + chatTitle);
        refreshStickyBar();
        // Any package-wide user-action broadcast, such as one sent after a delete elsewhere,
        // reloads this chat's messages.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               loadMessages();

            }
        };

        IntentFilter intentFilter = new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION");

        // From API 26 the receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // Checks run in order: no sticky entry hides the bar and stops, empty text stops,
        // otherwise the reply is sent, stored and shown.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String replyText=replyInput.getText().toString();
                String title=chatTitle;
                try {
                    if(stickyChat==null){
                        replyLayout.setVisibility(View.GONE);
                        Toast.makeText(OpenSingleChatActivity.this, "Session Expired", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(replyText.equals("")){
                        Toast.makeText(OpenSingleChatActivity.this, "Enter some text first!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // sendReply is declared to throw PendingIntent.CanceledException, which is
                    // caught below and reported with a toast.
                    stickyChat.sendReply(getApplicationContext(),  "" + replyText);
                    try {
                        if(title!=null)
                        chatDatabase.insertMessage(title.trim(),replyText.trim(),"1");
                    } catch (Exception e) {

                    }

                    replyInput.setText("");
                    // Reloading shows the stored reply at the bottom of the list.
                    loadMessages();

                } catch (PendingIntent.CanceledException e) {
                    Toast.makeText(OpenSingleChatActivity.this, "No", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }

            }
        });



        // In selection mode a tap toggles the item; otherwise a message containing one of the
        // marker characters switches the main pager to a media page.
        chatList.addOnItemTouchListener(new RecyclerTouchListener(this, chatList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (selectionMode) toggleSelection(position);
                else{
                    // Adapter positions are indexes of messages, as the adapter binds them. A
                    // message containing one of these marker characters opens the matching media tab.
                    if(messages.get(position).getMessage().contains("\uD83D\uDCF7")){
                        showImageTab();
                    }
                    else if(messages.get(position).getMessage().contains("\uD83C\uDFA5")){
                        showVideoTab();
                    }
                    else if(messages.get(position).getMessage().contains("\uD83C\uDFA4")){
                        showAudioTab();
                    }
                    else if(messages.get(position).getMessage().contains("\uD83D\uDCC4")){
                        showDocumentTab();
                    }
                    else if(messages.get(position).getMessage().contains("\uD83C\uDFB5")){
                        showMusicTab();
                    }
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Only the first long press starts the mode with an empty selection. Every long
                // press then toggles its item, so long-pressing a selected message deselects it.
                if (!selectionMode) {
                    selectedMessages = new ArrayList<>();
                    selectionMode = true;

                    actionMode = startActionMode(actionModeCallback);

                }

                toggleSelection(position);
            }

        }));


        chatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // A smaller bottom means the list shrank, for example from 1800 to 1100 pixels
                // when the keyboard opens, so the newest message is scrolled back into view.
                // Exceptions here, such as messages still being null, are ignored.
                if (bottom < oldBottom) {
                    try {
                        chatList.smoothScrollToPosition(messages.size() - 1);
                    } catch (Exception e) {

                    }
                }
            }
        });


        // The contact icon is read from iconsDir as "<title>.png".
        Glide.with(this)
                .load(StoragePaths.iconsDir.getAbsoluteFile() + "/" + chatTitle+ ".png")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // When no icon file loads, the default logo is posted to the current
                        // thread's looper and set on the image view.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageResource(R.drawable.logo);
                            }
                        });

                        // Returning false lets Glide continue with its own handling of the failure
                        // or result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }

                }).into(profileImage);



   }

   /**
    * Draws the status bar in the app's colour and stops the window from being fullscreen.
    */
   public void applyWindowStyle()

   {

       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

       Window w = getWindow();
       w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
       w.setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));
       // Dark status-bar icons are requested only in day mode, where they show against the bar
       // colour.
       if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
           getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
       }
   }

    /**
     * Assigns the reference, not a copy, so changes to messages are also seen through
     * displayedMessages.
     */
    public void syncDisplayedMessages() {
        displayedMessages = messages;
    }

    /**
     * Adds the message at the index if it is absent, otherwise removes it, and shows the count as
     * the bar title. Example: tapping the only selected item again leaves 0, the title becomes
     * empty, and the mode finishes, which clears the selection and reloads the list.
     */
    public void toggleSelection(int index) {

        if (actionMode != null) {
            if (selectedMessages.contains(displayedMessages.get(index))) {
                selectedMessages.remove(displayedMessages.get(index));
            } else {
                selectedMessages.add(displayedMessages.get(index));
            }
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + selectedMessages.size());
            } else {
                actionMode.setTitle("");
            }
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }

            // Still runs after the mode has finished, pushing the current lists to the adapter.
            refreshAdapter();

        }
    }

    /**
     * Writes the current list references into the adapter's fields, since toggling and mode
     * changes can replace these list objects.
     */
    public void refreshAdapter() {
        chatAdapter.selectedItems = selectedMessages;
        chatAdapter.items = displayedMessages;
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (fromSplash) {

            chatDatabase.setUnreadCount(chatTitle, 0);
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            finish();
            startActivity(intent);

        } else {
            chatDatabase.setUnreadCount(chatTitle, 0);
            // Same counter rule as onBackClicked, but here the reset happens before the ad is
            // shown; the stored value afterwards is 1 on both paths.
            if (getAdCounter() == 4) {
                resetAdCounter();
                adsManager.showInterstitial();
            }
            incrementAdCounter();
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }


    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_open_single_chat);
        applyWindowStyle();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in initViews, which runs once from onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The sticky-notification map can change while the screen is paused, so the reply bar is
        // checked again on every resume.
        refreshStickyBar();
        super.onResume();
    }

    /**
     * Walks the indexes of messages and reads the same positions from displayedMessages, which
     * refers to the same list. The contains check keeps the selection free of duplicates, and the
     * title shows the total message count.
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i=0;i<messages.size();i++) {
                if (selectedMessages.contains(displayedMessages.get(i))) {
                    //Already selected
                } else {
                    selectedMessages.add(displayedMessages.get(i));
                }
            }
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + messages.size());
            } else {
                actionMode.setTitle("");
            }

            refreshAdapter();

        }
    }
}
