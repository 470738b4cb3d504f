/*
 * Shows the saved videos in a grid, with a multi-select action mode for sharing and deleting them.
 * The files field is shared by the click listener, the adapter and getSelectedFiles: every fresh
 * listing replaces it, and selected positions are read back as indexes into it. setUserVisibleHint
 * drives the page: becoming visible reloads the folder, and leaving it ends any selection. A
 * delete runs in the background and reloads the grid when it reports back.
 */
package app.deleted.ui;

import android.annotation.SuppressLint;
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
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.FileGridAdapter;
import app.util.AppUtils;
import app.util.MediaFiles;
import storage.StoragePaths;
import the.hexcoders.whatsdelete.pro.R;

/**
 * Video grid of the saved videos. A click plays the video; a long press starts the selection with
 * share, delete and select all. The files are loaded when the page becomes visible.
 */
public class DeletedVideoFragment extends Fragment {
    private FileGridAdapter adapter;
    private TextView emptyView;
    /**
     * Indexed by grid position; stays empty until the first listing arrives.
     */
    private ArrayList<File> files = new ArrayList<>();
    ProgressBar progressBar;
    private ActionMode actionMode;
    /**
     * Positions returned by the adapter's toggle or select-all; null until the first item is
     * checked.
     */
    private List<Integer> selectedPositions;
    Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        context = getContext();
        setupGrid(rootView, context);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has set the context and the views; it is ignored
        // then.
        if (context == null) {
            return;
        }
        if (isVisibleToUser) {
            loadFiles();
        } else {
            finishActionMode();
        }
    }

    private void setupGrid(View root, Context context) {
        progressBar = root.findViewById(R.id.progressbar);
        emptyView = root.findViewById(R.id.tv_nofile_details);
        GridView gridView = root.findViewById(R.id.grid_view);
        // Filter 1 puts the play mark on every thumbnail.
        adapter = new FileGridAdapter(context, files, 1);
        gridView.setAdapter(adapter);
        // The lambda reads the files field at click time, so it plays from the latest listing.
        gridView.setOnItemClickListener((parent, view, position, id) -> VideoPlayerActivity.startPlayer(context, files, position));
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                selectedPositions = adapter.toggleSelection(position);
                // The title shows how many items are selected, e.g. "3".
                mode.setTitle(selectedPositions.size() + "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_media_chat, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because the menu is not changed after it is inflated.
                return false;
            }

            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.select_all:
                        selectedPositions = adapter.selectAll();
                        mode.setTitle(selectedPositions.size() + "");
                        break;
                    case R.id.share:
                        shareSelectedFiles(context);
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                // Hands the current list to the adapter again when the selection mode ends,
                // whether through a menu action or the back key.
                adapter.setFiles(files);
            }
        });
    }

    private void loadFiles() {
        if (adapter == null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // 3 selects the videos media type
        MediaFiles.loadFilesAsync(context, 3, StoragePaths.videosDir.getAbsolutePath(), (success, list) -> {
            // The field and the adapter get the same list, so positions and files stay aligned;
            // after a failed listing the list is empty and the empty view shows.
            files = list;
            adapter.setFiles(list);
            AppUtils.setViewVisible(adapter.getCount(), emptyView);
            progressBar.setVisibility(View.GONE);
        });
    }

    private void confirmDelete(final Context context) {
        AppUtils.showAlertDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, (dialog, which) -> {
            // Only DELETE removes files; the selected files are read here, before finishActionMode
            // below ends the selection.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The grid is reloaded whether or not every file was deleted; the message is not
                // shown.
                AppUtils.deleteFilesAsync(context, getSelectedFiles(), (success, message) -> loadFiles());
            }
            // Runs for either button, so the selection mode always closes with the dialog.
            finishActionMode();
        });
    }

    private void shareSelectedFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            // Each file becomes a content URI through the app's FileProvider authority, so the
            // receiving app can open it.
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        // The wildcard type lets any app that accepts files be offered in the chooser.
        sendIntent.setType("*/*");
        context.startActivity(Intent.createChooser(sendIntent, "Share files to.."));
        finishActionMode();
    }

    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selected = new ArrayList<>();
        for (Integer index : selectedPositions) {
            // Positions index the files field, so they must come from the same listing the adapter
            // shows.
            selected.add(files.get(index));
        }
        return selected;
    }

    private void finishActionMode() {
        // Does nothing when no selection is active.
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
