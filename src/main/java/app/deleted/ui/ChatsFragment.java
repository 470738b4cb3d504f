/*
 * Shows the chats stored in ChatDatabase as a RecyclerView list. A tap opens a chat, and a long
 * press starts a selection mode in which the picked chats can be erased. Chats are read on a
 * background AsyncTask in loadChats, which replaces the items list and then either builds the
 * adapter once or pushes the new list into it. A broadcast receiver and the delete task both call
 * loadChats again. Selection lives in selectedChats and is handed to the adapter by reference
 * before each refresh, while the static chatActionMode marks whether selection is active. Ending
 * the action mode clears the selection.
 */
package app.deleted.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.OtherChatListAdapter;
import database.ChatDatabase;
import data.ChatEntry;
import app.util.RecyclerTouchListener;
import com.google.android.gms.ads.AdView;
import com.brarifen.AppActivities.OpenSingleChatActivityOther;
import the.hexcoders.whatsdelete.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ChatsFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of this fragment. It is set when a long press
     * starts the mode and cleared in onDestroyActionMode. toggleSelection and selectAll do nothing
     * while it is null.
     */
    public static ActionMode chatActionMode;
    Context context;
    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;
    /**
     * Rows from the last finished load. The list is replaced as a whole rather than edited in
     * place, and the adapter is given the same list.
     */
    private List<Object> items;
    private boolean inSelectionMode = false;
    /**
     * Chats picked in the action mode. The field is reassigned to fresh lists, so the adapter's
     * reference must be refreshed before each notify call.
     */
    private List<ChatEntry> selectedChats = new ArrayList<>();
    private ChatDatabase chatDatabase;
    private ProgressDialog progressDialog = null;
    private OtherChatListAdapter adapter;
    private BroadcastReceiver updateBroadcastReceiver;

    /**
     * Shows the empty layout when the adapter has no rows and ends any open action mode. Because
     * it runs after every load, a reload always drops the current selection. Before the first load
     * finishes the adapter is null, so only the action mode part runs.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                 emptyLayout.setVisibility(View.GONE);
            }
        }
        if (ChatsFragment.chatActionMode != null) {
            ChatsFragment.chatActionMode.finish();
        }
    }

    private void setupViews(View rootView) {
        // The context, database and progress dialog must exist before loadChats, because its task
        // and the delete flow use them.
        context = this.getContext();
        chatDatabase = new ChatDatabase(context);
        recyclerView = rootView.findViewById(R.id.rw_chat_titles);
        emptyLayout = rootView.findViewById(R.id.hide_layout);
        progressDialog = new ProgressDialog(context);
        loadChats();
        // Recycler view item click listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (inSelectionMode) {
                    toggleSelection(position);
                } else if (items.get(position) instanceof ChatEntry) {
                    Intent intent = new Intent(getActivity(), OpenSingleChatActivityOther.class);
                    // The adapter, not the raw item, supplies the value sent as the "title" extra.
                    intent.putExtra("title", adapter.getChatId(position));
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (!inSelectionMode) {
                    // A fresh list is used so that no chats carry over from an earlier selection.
                    selectedChats = new ArrayList<>();
                    inSelectionMode = true;
                    // chatActionMode is set before toggleSelection below, which does nothing while
                    // it is null. Starting the mode calls onCreateActionMode, which inflates the
                    // delete menu.
                    chatActionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));

        if (context != null) {
            // Any broadcast of the action in the filter below reloads the list, so other parts of
            // the app can ask for a refresh.
            updateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    loadChats();
                }
            };
            IntentFilter intentFilter = new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
            // On these versions the receiver is registered as not exported, so other apps cannot
            // deliver the action to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(updateBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(updateBroadcastReceiver, intentFilter);
            }
        }
        updateEmptyState();
    }


    /**
     * Adds the chat at pos to the selection, or removes it if List.contains finds it there, then
     * shows the count as the mode title. For example, selecting two chats sets the title to "2".
     * Deselecting both leaves "", which finishes the mode, and onDestroyActionMode then resets the
     * selection.
     */
    private void toggleSelection(int pos) {
        if (ChatsFragment.chatActionMode != null) {
            Object item = items.get(pos);
            // Ad rows cannot be selected.
            if (item instanceof AdView) {
                return;
            }
            ChatEntry chat = (ChatEntry) item;
            if (selectedChats.contains(chat)) {
                selectedChats.remove(chat);
            } else {
                selectedChats.add(chat);
            }
            if (selectedChats.size() > 0) {
                chatActionMode.setTitle("" + selectedChats.size());
            } else {
                chatActionMode.setTitle("");
            }
            if (chatActionMode.getTitle().equals("")) {
                chatActionMode.finish();
            }
            notifyItemChanged(pos);
        }
    }

    /**
     * Copies the current selectedChats reference into the adapter first, because the field may
     * point at a new list since the adapter last saw it.
     */
    private void notifyItemChanged(int pos) {
        adapter.selectedChats = selectedChats;
        adapter.notifyItemChanged(pos);
    }

    private void notifyDataChanged() {
        adapter.selectedChats = selectedChats;
        adapter.notifyDataSetChanged();
    }
    /**
     * Adds every chat not already selected, so no chat appears twice. With five chats of which two
     * are picked, three are added and the title becomes "5". Unlike toggleSelection, it never
     * finishes the mode, and it redraws every row.
     */
    private void selectAll() {
        if (ChatsFragment.chatActionMode != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (!(item instanceof AdView)) {
                    ChatEntry chat = (ChatEntry) item;
                    if (!selectedChats.contains(chat)) {
                        selectedChats.add(chat);
                    }
                }
            }
            if (selectedChats.size() > 0) {
                chatActionMode.setTitle("" + selectedChats.size());
            } else {
                chatActionMode.setTitle("");
            }
            notifyDataChanged();
        }
    }


    /**
     * Drives the contextual action bar: it inflates the delete menu, handles Delete and Select
     * all, and clears the selection state when the mode exits.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_fragment_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Holds the list object itself, so a later reassignment of selectedChats,
                        // as in onDestroyActionMode, does not change which chats are erased.
                        final List<ChatEntry> chatsToDelete = selectedChats;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... params) {
                                // The try wraps the whole loop, so the first exception skips the
                                // remaining chats. onPostExecute still runs, reloads the list and
                                // shows the toast.
                                try {
                                    for (int i = 0; i < chatsToDelete.size(); i++) {
                                        // Each chat is removed by title from two places: its chat
                                        // row and its messages.
                                        chatDatabase.deleteOtherAppChat(chatsToDelete.get(i).getTitle());
                                        chatDatabase.deleteChatMessages(chatsToDelete.get(i).getTitle());
                                    }
                                } catch (Exception ignored) {
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // The reload's updateEmptyState finishes the action mode, which
                                // clears the selection. Nothing else in this flow ends the mode.
                                loadChats();
                               Toast.makeText(context, "Chat Erased", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPreExecute() {
                                super.onPreExecute();
                                // Runs on the main thread before doInBackground. The dialog cannot
                                // be dismissed by the user, so it stays up until onPostExecute.
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                            }
                        }.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Dialog alert = builder.create();
                alert.show();
                // The back button cancels the dialog, but a touch outside it does not.
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));
                return true;
            }
            if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets every piece of selection state and redraws all rows, so no row stays marked
            // as selected.
            chatActionMode = null;
            inSelectionMode = false;
            selectedChats = new ArrayList<>();
            notifyDataChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_other_noti, container, false);
        // Turns on AppCompat's process-wide use of vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (updateBroadcastReceiver != null) {
            // Unregisters on the same context used in setupViews, and clears the field so a second
            // call does nothing.
            context.unregisterReceiver(updateBroadcastReceiver);
            updateBroadcastReceiver = null;
        }
        super.onDestroyView();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateEmptyState();
        } else {
            if (ChatsFragment.chatActionMode != null) {
                ChatsFragment.chatActionMode.finish();
            }
        }
    }
    @SuppressLint("StaticFieldLeak")
    public void loadChats() {
        // The loaded list is created in onPreExecute on the main thread and filled in
        // doInBackground. It is published to items only in onPostExecute, also on the main thread,
        // so the adapter never sees a half-filled list.
        new AsyncTask<Void, Void, Void>() {
            private List<Object> loaded;
            @Override
            public Void doInBackground(Void... params) {
                loaded.addAll(chatDatabase.getChats());
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                items = loaded;
                // The layout manager, animator and adapter are set only on the first load; later
                // loads just swap the list.
                if (adapter == null) {
                    // First time loading adapter
                    adapter = new OtherChatListAdapter(getActivity(), items, selectedChats);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                } else {
                    // Update existing adapter
                    adapter.items = items;
                    notifyDataChanged();
                }
                updateEmptyState();
            }
            @Override
            protected void onPreExecute() {
                loaded = new ArrayList<>();
                super.onPreExecute();
            }
        }.execute();
    }
}
