/*
 * Lists the saved voice-note files, reloading them whenever the tab becomes visible and building a
 * new adapter on each load. The selection lives in selectedFiles, which the adapter holds by
 * reference. The ActionMode exists only while something is selected, and when it ends the
 * selection is reset and the list redrawn. A long press stops playback, opens the mode if needed
 * and toggles the row; later taps toggle rows. Delete and share act on the selection and then
 * finish the mode, and delete reloads the list afterwards.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.VoiceNoteAdapter;
import app.util.AppUtils;
import app.util.MediaFiles;
import app.util.RecyclerTouchListener;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/**
 * Voice tab: the saved voice notes with inline playback. A long press starts the selection with
 * share, delete and select all; leaving the page or pausing stops playback.
 */
public class VoiceFragment extends Fragment {
    /**
     * Non-null exactly while a selection is active; plain taps only toggle rows then.
     */
    private ActionMode actionMode;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private VoiceNoteAdapter adapter;
    ProgressBar progressBar;
    /**
     * The list currently shown, replaced by each load; touch positions index into it.
     */
    private List<File> allFiles = new ArrayList<>();
    /**
     * Replaced rather than cleared when a selection starts or ends, so refreshAdapter has to hand
     * the new list to the adapter.
     */
    private List<File> selectedFiles = new ArrayList<>();
    Context context;

    private final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_media_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no update after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                confirmDelete();
            } else if (item.getItemId() == R.id.share) {
                share(selectedFiles);
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including back and finish(). Resetting here and
            // redrawing keeps the adapter from still highlighting the old rows.
            actionMode = null;
            selectedFiles = new ArrayList<>();
            refreshAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio, container, false);
        // context stays null until the view is created, and setUserVisibleHint checks it before
        // loading.
        context = getContext();
        progressBar = rootView.findViewById(R.id.progressbar);
        emptyView = rootView.findViewById(R.id.tv_nofile_details);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (actionMode != null)
                    toggleSelection(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (adapter != null)
                    adapter.stopAudio();
                if (actionMode == null) {
                    // A fresh list for the new selection; the adapter keeps the old one until
                    // refreshAdapter runs.
                    selectedFiles = new ArrayList<>();
                    actionMode = getActivity().startActionMode(actionCallback);
                }
                toggleSelection(position);
            }
        }));
        return rootView;
    }

    private void loadFiles() {
        if (adapter == null) {
            // The spinner shows only on the first load, while later reloads keep the current list
            // visible until results arrive.
            progressBar.setVisibility(View.VISIBLE);
        }
        // 4 selects the voice notes media type
        MediaFiles.loadFilesAsync(context, 4, StoragePaths.savedVoiceNotesDir.getAbsolutePath(), (success, files) -> {
            if (adapter != null)
                adapter.stopAudio();
            allFiles = files;
            // files and allFiles are the same list here. The current selection is passed in so its
            // highlights carry over to the new adapter.
            adapter = new VoiceNoteAdapter(context, files, allFiles, selectedFiles);
            recyclerView.setAdapter(adapter);
            AppUtils.setViewVisible(adapter.getItemCount(), emptyView);
            progressBar.setVisibility(View.GONE);
        });
    }

    /** Selects or unselects the row; unselecting the last one ends the selection. */
    private void toggleSelection(int position) {
        // Guards against toggles arriving after the mode has ended.
        if (actionMode == null)
            return;
        // position indexes allFiles, so it must match the adapter's current list.
        File file = allFiles.get(position);
        if (selectedFiles.contains(file))
            selectedFiles.remove(file);
        else
            selectedFiles.add(file);
        if (selectedFiles.isEmpty()) {
            // Finishing the mode runs onDestroyActionMode, which resets the selection and redraws,
            // so no refresh is needed on this path.
            actionMode.finish();
            return;
        }
        // The title shows the selected count, for example "3" after three rows are tapped.
        actionMode.setTitle("" + selectedFiles.size());
        refreshAdapter();
    }

    private void selectAll() {
        for (File file : allFiles) {
            // Adds only files not yet selected, so repeated taps leave the count at
            // allFiles.size().
            if (!selectedFiles.contains(file))
                selectedFiles.add(file);
        }
        actionMode.setTitle("" + selectedFiles.size());
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (adapter == null)
            return;
        // Both lists are pushed again because the fragment replaces its list objects instead of
        // changing them in place.
        adapter.selectedFiles = selectedFiles;
        adapter.allFiles = allFiles;
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete() {
        AppUtils.showAlertDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, (dialog, which) -> {
            // Both buttons end the selection; only the positive one deletes.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The deletion gets a copy, so it works on a fixed list while the selection is
                // reset. The list reloads when the callback runs, whatever the result.
                AppUtils.deleteFilesAsync(context, new ArrayList<>(selectedFiles), (success, message) -> loadFiles());
            }
            finishActionMode();
        });
    }

    private void share(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // The authority must equal the one the app's FileProvider is declared with, or
            // getUriForFile throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        // The wildcard type lets any target accept the mixed set of files.
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        // The mode ends as soon as the chooser opens, not when sharing completes.
        finishActionMode();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment pauses.
        if (adapter != null) {
            adapter.stopAudio();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can run before onCreateView, while context is still null, and then does nothing.
        // Becoming visible reloads the list, and being hidden ends any selection and stops
        // playback.
        super.setUserVisibleHint(isVisibleToUser);
        if (context == null) {
            return;
        }
        if (isVisibleToUser) {
            loadFiles();
        } else {
            finishActionMode();
            if (adapter != null)
                adapter.stopAudio();
        }
    }
}
