/*
 * Lists chat entries read from ChatDatabase, opens one in OpenSingleChatActivity on tap, and lets
 * the user select and erase chats through a contextual action mode. loadChats queries the database
 * on a background thread. Back on the UI thread, it either creates the ChatListAdapter on the
 * first load or hands the new list to the existing adapter. items is typed as Object, and the code
 * that reads a position checks for AdView or ChatEntry before treating it as a chat. Erasing makes
 * three database calls per selected chat in the background, then reloads. actionMode is static, so
 * it is shared by every instance of this fragment.
 */
package app.deleted.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brarifen.AppActivities.OpenSingleChatActivity;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ChatListAdapter;
import app.util.MediaFiles;
import app.util.RecyclerTouchListener;
import database.ChatDatabase;
import data.ChatEntry;
import the.hexcoders.whatsdelete.pro.R;

public class DeletedChatFragment extends Fragment{

    /**
     * Created in initViews from the fragment's context and used by both background tasks.
     */
    private ChatDatabase chatDatabase;
    /**
     * The RecyclerView object
     */
    private RecyclerView recyclerView;

    /**
     * The object of the recycler view adapter
     */
    private ChatListAdapter chatAdapter;

    /**
     * The layout shown when there are no chat list item available.
     */
    private RelativeLayout emptyLayout;

    /**
     * The ActionMode object, created as soon as the user selects an item in the chat list.
     * It allows some operations to be done on the selected items, such as deleting them.
     */
    public static ActionMode actionMode;

    /**
     * A boolean is set to true only when there is minimum one item selected in a chat list
     */
    private boolean inSelectionMode = false;

    /**
     * It keeps the track of the ChatList items that has been currently selected.
     */
    private List<ChatEntry> selectedChats = new ArrayList<>();

    /**
     * Combined list of chat entries and ad views shown in the list.
     */
    private List<Object> items;

    /**
     * Created in initViews and reused by every erase task.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * checkPurchase sets this to true whenever the purchase state is not "Purchased". No code in
     * this class sets it back to false.
     */
    private boolean showAd = false;
    /**
     * Set from getContext() at the start of initViews. The receiver is registered and unregistered
     * on this same context.
     */
    Context context;
    private BroadcastReceiver reloadReceiver;

    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_fragment_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            // Delete shows a confirmation dialog and returns true. Select all falls through to the
            // final return false.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {

                                // Holds the current list object. onDestroyActionMode assigns a new
                                // list to selectedChats, and that later assignment does not change
                                // which chats this task erases.
                                final List<ChatEntry> chatsToErase = selectedChats;
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {
                                            for (int i = 0; i < chatsToErase.size(); i++) {
                                                // All three calls use the chat's title as the key.
                                                // An exception from any call leaves the loop through
                                                // the catch, so later chats in the list are not
                                                // processed, and the reload then shows what remains.
                                                chatDatabase.removeChat(chatsToErase.get(i).getTitle());
                                                chatDatabase.clearChat(chatsToErase.get(i).getTitle());
                                                chatDatabase.deleteUnreadCount(chatsToErase.get(i).getTitle());
                                            }

                                        } catch (Exception e) {
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // The reload's onPostExecute calls updateEmptyState, which
                                        // finishes the action mode and so ends the selection after
                                        // erasing.
                                        loadChats();
                                        checkPurchase();
                                        Toast.makeText(context, "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }
                                }.execute();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Answering no only closes the dialog. The action mode and the
                            // selection stay active.
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                // The window background is set after show(), on the dialog's existing window.
                alertDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable( getResources().getColor(R.color.colorDialogBackground)));
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all selection state however the mode ends, and redraws every row so no item
            // still looks selected.
            actionMode = null;
            inSelectionMode = false;
            selectedChats = new ArrayList<>();
            refreshAdapter();
        }
    };


    /**
     * toggle the selection state of an item.
     * <p>
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * Note that the selection must already be started (actionMode must not be null).
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            // Ad positions cannot be selected. The early return leaves the selection and title
            // unchanged.
            Object object = items.get(position);
            if (object instanceof AdView) {
                return;
            }
            ChatEntry chat = (ChatEntry)items.get(position);
            if (selectedChats.contains(chat)) selectedChats.remove(chat);
            else selectedChats.add(chat);
            // The title is the count of selected chats. When it drops to zero the title becomes
            // empty and the action mode is finished.
            if (selectedChats.size() > 0)
                actionMode.setTitle("" + selectedChats.size());
            else
                actionMode.setTitle("");
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            // Only the toggled row is redrawn, unlike selectAll and onDestroyActionMode, which
            // redraw the whole list.
            refreshItem(position);
        }
    }

    private void refreshItem(int position) {
        chatAdapter.selectedChats = selectedChats;
        chatAdapter.notifyItemChanged(position);
    }

    private void refreshAdapter() {
        chatAdapter.selectedChats = selectedChats;
        chatAdapter.notifyDataSetChanged();
    }

    //Called to asynchronously query database for getting list of chat titles
    @SuppressLint("StaticFieldLeak")
    private void loadChats() {
        // items and the adapter are touched only in onPostExecute on the UI thread. The background
        // step fills only its own private list.
        new AsyncTask<Void, Void, Void>() {
            private List<Object> loaded;

            @Override
            protected void onPreExecute() {
                // A new list is created on the UI thread before the background step fills it.
                // Readers of items keep the shown list until loading ends.
                loaded = new ArrayList<>();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The database query runs on the background thread.
                loaded.addAll(chatDatabase.getAllChats());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The loaded list replaces items in one assignment, so position lookups switch to
                // the new list here.
                items = loaded;
                if (chatAdapter == null) {
                    // The RecyclerView is set up only on the first load. Later loads keep the
                    // adapter and pass it the new list before a full redraw.
                    chatAdapter = new ChatListAdapter(context, items, selectedChats);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(chatAdapter);
                } else {
                    chatAdapter.items = items;
                    refreshAdapter();
                }
                // updateEmptyState also finishes any action mode, so every reload ends the current
                // selection.
                updateEmptyState();
            }
        }.execute();

    }


    private void selectAll() {
        if (actionMode != null) {
            // Ad entries are skipped, so the title counts chats only. For example, items of chat
            // A, an ad and chat B give a title of "2".
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof AdView)
                    continue;
                ChatEntry chat = (ChatEntry) object;
                if (!selectedChats.contains(chat))
                    selectedChats.add(chat);
            }
            if (selectedChats.size() > 0)
                actionMode.setTitle("" + selectedChats.size());
            else
                actionMode.setTitle("");
            refreshAdapter();

        }
    }

    /**
     * Checks whether the chat list is empty or not.
     *
     */
    private void updateEmptyState() {
        // Before the first load chatAdapter is null, and the empty layout is left as it is.
        if (chatAdapter != null) {
            if (chatAdapter.getItemCount() == 0)
                emptyLayout.setVisibility(View.VISIBLE);
            else
                emptyLayout.setVisibility(View.GONE);
        }
        // Finishing here runs onDestroyActionMode, which clears the selection.
        if (actionMode != null)
            actionMode.finish();
    }
    
    private void checkPurchase() {
        // The purchase state is compared to the exact string "Purchased". Any other value turns on
        // showAd.
        String status = MediaFiles.getPurchaseState(context);
        if (!status.equals("Purchased")) {
            showAd = true;
        }
    }

    /**
     * context has to be set first, because ChatDatabase, the ProgressDialog, the touch listener
     * and the receiver all use it. loadChats starts before the listener is attached, but its
     * results arrive later on the UI thread.
     */
    private void initViews(View v) {
        context = getContext();
        chatDatabase = new ChatDatabase(context);
        /*
         *Recycler view initialisation 
         */ 
        recyclerView = v.findViewById(R.id.rw_chat_titles);


        emptyLayout = v.findViewById(R.id.hide_layout);
        progressDialog = new ProgressDialog(context);

        /** We asynchronously query database from background thread for getting list of chat titles and adding them to Recyclerview. */
        loadChats();

        /*
         * Set on click listener for each item of the recyclerview.
         * */
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (inSelectionMode) {
                    // Taps on ad positions are ignored both in and out of selection mode.
                    if (items.get(position) instanceof ChatEntry) {
                        toggleSelection(position);
                    }
                } else {
                    /*
                     * if not in selection mode then start chat window with corresponding chat id
                     *  on clicking an item of the recyclerview.
                     * */
                    if (items.get(position) instanceof ChatEntry) {
                        Intent intent = new Intent(context, OpenSingleChatActivity.class);
                        // The extra named "title" carries the adapter's chat id for the tapped
                        // position.
                        intent.putExtra("title", chatAdapter.getChatId(position));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                /*
                 * if in selection mode then toggle selection state of item at corresponding position.
                 * */
                if (!inSelectionMode) {
                    /*
                     * if not in selection mode then start selection mode on long click by user on
                     * any item of recyclerview and toggle selection state of that item.
                     * */
                    if (items.get(position) instanceof ChatEntry) {
                        selectedChats = new ArrayList<>();
                        inSelectionMode = true;
                        actionMode = getActivity().startActionMode(actionCallback);
                    }
                }
                toggleSelection(position);
            }

        }));
        
        // Every broadcast with this action reloads the chat list, and that reload ends any active
        // selection.
        if (context != null) {
            reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("devlog","onReceive");
                    loadChats();
                }
            };
            IntentFilter filter = new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Below this API level the
            // plain registration is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.e("devlog","Build.VERSION_CODES.O");
                context.registerReceiver(reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else{
                Log.e("devlog","Build.VERSION_CODES.O else");
                context.registerReceiver(reloadReceiver, filter);
            }

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_whats_app, container, false);
        // Turns on AppCompat's app-wide support for loading vector drawables from resources before
        // the layout's views are set up.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered from the same context it was registered on, and the field
        // is cleared to prevent a second unregister.
        if (reloadReceiver != null) {
            context.unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Both branches end any selection, because updateEmptyState also finishes the action mode.
        // Becoming visible also refreshes the empty layout from the adapter's item count.
        if (visible) {
            updateEmptyState();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }
}
