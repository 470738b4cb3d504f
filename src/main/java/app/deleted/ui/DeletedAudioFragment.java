/*
 * Shows the audio files found under StoragePaths.audioDir in a list, plays them through
 * AudioAdapter, and lets the user select, share or delete them through a contextual action mode.
 * MediaFiles.loadFilesAsync loads the files each time the fragment becomes visible or a reload
 * broadcast arrives, and its callback replaces allFiles and installs a new adapter. A long press
 * starts the action mode and the selection, and later taps toggle items. Ending the action mode
 * clears selectedFiles and redraws the list. Audio playback stops on pause, when the fragment is
 * hidden and before a selection starts.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.adapters.AudioAdapter;
import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.RecyclerTouchListener;
import app.callbacks.FileListCallback;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

public class DeletedAudioFragment extends Fragment{
    private ActionMode actionMode;
    private TextView emptyView;
    private ProgressDialog progressDialog = null;
    /**
     * True from the long press that starts the action mode until onDestroyActionMode. While it is
     * true, a short tap toggles an item's selection; otherwise a tap does nothing here.
     */
    private boolean inSelectionMode = false;
    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    ProgressBar progressBar;
    /**
     * Replaced by setAllFiles on every completed load. Deletion then removes entries from
     * whichever list is current.
     */
    private List<File> allFiles = new ArrayList<>();
    /**
     * A fresh list is assigned when a selection starts and again when the action mode ends, so
     * each selection begins empty.
     */
    private List<File> selectedFiles = new ArrayList<>();
    private BroadcastReceiver reloadReceiver;
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_media_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after it was created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete returns true once the confirmation dialog is shown. Share and select all fall
            // through to the final return false.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                builder.setTitle("")
                        .setMessage("Are you sure you to delete these Audio Files ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {

                                // The file deletion runs off the UI thread. failed is written in
                                // doInBackground and read in onPostExecute, which runs on the UI
                                // thread after the background step ends.
                                new AsyncTask<Void, Void, Void>() {
                                    int failed = 0;

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // allFiles loses each selected file even when the file is
                                        // already gone from disk, so the list no longer shows
                                        // entries whose file no longer exists. A file that cannot
                                        // be deleted stays listed.
                                        for (int i = 0; i < selectedFiles.size(); i++) {
                                            File file = selectedFiles.get(i);
                                            // The check short-circuits, so delete() is tried only
                                            // on files that still exist. For example, with three
                                            // selected files where one cannot be deleted, failed
                                            // ends at 1, two entries leave allFiles, and the toast
                                            // reads "1 file(s) could not be deleted".
                                            if (file.exists() && !file.delete()) {
                                                failed++;
                                                continue;
                                            }
                                            // The entry is removed by File.equals, which compares
                                            // path names, so a File from the list matches itself.
                                            allFiles.remove(selectedFiles.get(i));
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // progressDialog is built in initViews, so this relies on
                                        // onCreateView having run.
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
                                        adapter.notifyDataSetChanged();
                                        AppUtils.setViewVisible(adapter.getItemCount(),emptyView);
                                        // Finishing the action mode runs onDestroyActionMode,
                                        // which clears the selection and refreshes the adapter
                                        // after the deletion.
                                        finishActionMode();
                                        Toast.makeText(context, failed == 0 ? "Audio Files deleted successfully." : failed + " file(s) could not be deleted", Toast.LENGTH_SHORT).show();
                                    }
                                }.execute();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Answering no ends the action mode and drops the whole selection.
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        });
                final AlertDialog alertDialog = builder.create();
                // The window exists only after create(), so the background is set between create()
                // and show().
                alertDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable( getResources().getColor(R.color.colorDialogBackground)));
                alertDialog.show();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return true;
            } else if (item.getItemId() == R.id.share) {
                // Sharing also ends the action mode inside share, then returns false.
                share(selectedFiles);
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // All selection state is reset here, whether the mode ended from a button, the back
            // key or finishActionMode.
            actionMode = null;
            inSelectionMode = false;
            selectedFiles = new ArrayList<>();
            refreshAdapter();
            finishActionMode();
        }
    };
    /**
     * Set in onCreateView and null before it. setUserVisibleHint uses this to skip hints that
     * arrive earlier.
     */
    Context context;

    /**
     * toggle the selection state of an item.
     * <p>
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * Note that the selection must already be started (actionMode must not be null).
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            // position indexes allFiles, so it must match the adapter's current list. contains and
            // remove compare File values with equals.
            if (selectedFiles.contains(allFiles.get(position)))
                selectedFiles.remove(allFiles.get(position));
            else
                selectedFiles.add(allFiles.get(position));
            // The title is the count of selected files. When the count drops to zero the title
            // becomes empty and the check below ends the action mode. For example, selecting one
            // file and then tapping it again gives size 0, an empty title and finish().
            if (selectedFiles.size() > 0)
                actionMode.setTitle("" + selectedFiles.size());
            else
                actionMode.setTitle("");
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        // Both lists are handed to the adapter again because loadFiles and a new selection can
        // replace these fields with new list objects.
        adapter.selectedFiles = selectedFiles;
        adapter.allFiles = allFiles;
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio, container, false);
        context = getContext();
        initViews(rootView,context);
        return rootView;
    }

    private void loadFiles() {
        // The spinner is shown only before the first adapter exists. Later reloads keep showing
        // the old list until the callback replaces it.
        if (adapter == null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The success flag is not checked in the callback. Each completed load assigns files to
        // allFiles and sets a new AudioAdapter on the RecyclerView, and the previous adapter is no
        // longer referenced here.
        MediaFiles.loadFilesAsync(context,2, StoragePaths.audioDir.getAbsolutePath(),new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean success, ArrayList<File> files) {
                setAllFiles(files);
                adapter = new AudioAdapter(context, files, allFiles, selectedFiles);
                recyclerView.setAdapter(adapter);

                AppUtils.setViewVisible(adapter.getItemCount(),emptyView);

                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Adds every file not yet selected, and the contains check keeps duplicates out. For example,
     * with 5 files and 2 already selected, 3 are added and the title becomes "5".
     */
    private void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < allFiles.size(); i++) {
                if (!selectedFiles.contains(allFiles.get(i)))
                    selectedFiles.add(allFiles.get(i));
            }
            if (selectedFiles.size() > 0)
                actionMode.setTitle("" + allFiles.size());
            else
                actionMode.setTitle("");
            refreshAdapter();
        }
    }


    /**
     * Each file becomes a content URI through FileProvider, with the authority built from the
     * package name plus a fixed suffix. getUriForFile throws if no provider with that authority
     * covers the file's path. All URIs go out in one ACTION_SEND_MULTIPLE chooser with a wildcard
     * MIME type, and the action mode ends once the chooser starts.
     */
    private void share(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
            File file = it.next();
            Uri uriForFile = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(uriForFile);
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,
                uris);
        intent.putExtra(android.content.Intent.EXTRA_TEXT,AppUtils.getShareText());
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        finishActionMode();

    }

    private void setAllFiles(List<File> files) {
        this.allFiles = files;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void initViews(View view,Context context) {
        progressBar = view.findViewById(R.id.progressbar);
        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // One ProgressDialog is made per created view and reused by every delete task.
        progressDialog = new ProgressDialog(context, R.style.ProgressDilaogTheme);
        emptyView = view.findViewById(R.id.tv_nofile_details);

        // The reload receiver is registered only while getActivity() is non-null, until the view
        // is destroyed. Each broadcast reloads the file list.
        if (getActivity()!=null) {
            // Every broadcast reloads the file list through loadFiles, which runs the same path as
            // becoming visible.
            reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadFiles();
                }
            };
            IntentFilter filter = new IntentFilter("the.hexcoders.whatsdelete_reload_data");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Build.VERSION_CODES.O = 26
                getActivity().registerReceiver(reloadReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
            } else{
                getActivity().registerReceiver(reloadReceiver, filter);
            }

        }

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (inSelectionMode)
                    toggleSelection(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Playback stops before a selection starts or changes.
                if (adapter != null)
                    adapter.stopAudio();
                // Only the first long press starts the action mode with an empty selection. Later
                // long presses just toggle their item like a tap.
                if (!inSelectionMode) {
                    selectedFiles = new ArrayList<>();
                    inSelectionMode = true;
                    actionMode = getActivity().startActionMode(actionCallback);
                }
                toggleSelection(position);
            }

        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset keep unregisterReceiver from running twice or without a prior
        // registration.
        if (reloadReceiver != null) {
            requireActivity().unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // adapter is null until the first load completes, so there may be nothing to stop.
            adapter.stopAudio();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has set context, and it is ignored until then.
        if (context == null) {
            return;
        }
        // Hiding ends any selection and stops playback. Showing reloads the files every time the
        // fragment becomes visible.
        if (!isVisibleToUser) {
            finishActionMode();
            if (adapter != null)
                adapter.stopAudio();
        } else {
            loadFiles();
        }
    }
}
