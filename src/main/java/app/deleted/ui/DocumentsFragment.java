/*
 * Lists the files in the documents folder in a grid and opens a tapped file in another app. In a
 * multi-choice mode the user can delete, share or select all files. Files are fetched by
 * MediaFiles.loadFilesAsync each time the tab becomes visible, and the callback replaces the files
 * field and hands the list to FileListAdapter. The adapter tracks checked rows and returns their
 * positions, which getSelectedFiles maps back to File objects, so those positions must index the
 * same list the grid shows. Both delete and share end the action mode when they finish.
 */
package app.deleted.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.adapters.FileListAdapter;
import app.callbacks.FileListCallback;
import app.callbacks.ImageSelectionListener;
import storage.StoragePaths;
import app.util.AppUtils;
import app.util.MediaFiles;
import the.hexcoders.whatsdelete.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentsFragment extends Fragment {
    private FileListAdapter adapter;
    private TextView emptyView;
    /**
     * The list the grid shows. It is replaced on every load.
     */
    private ArrayList<File> files = new ArrayList<>();
    ProgressBar progressBar;
    private ActionMode actionMode;
    /**
     * Positions returned by the adapter, indexing into files.
     */
    private List<Integer> selectedPositions;
    Context context;


    private void confirmDelete(final Context context) {

        // Only the positive button deletes, and the grid reloads when the deletion reports back.
        // Whichever button is pressed, the action mode is finished afterwards.
        AppUtils.showAlertDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppUtils.deleteFilesAsync(context, getSelectedFiles(), new ImageSelectionListener() {
                    @Override
                    public void onComplete(boolean success, String message) {
                        loadFiles();
                    }
                });

            }
            finishActionMode();
        });

    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Maps each selected position to its file. A position past the end of files would throw, so
     * positions must come from the same load as files.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> filesToDelete = new ArrayList<>();
        for (Integer index : selectedPositions) {
            filesToDelete.add(files.get(index));
        }
        return filesToDelete;
    }

    private void shareSelectedFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            // The authority is the package name plus a fixed suffix. It must match a FileProvider
            // the app declares, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(contentUri);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        // A wildcard type lets the share sheet list apps for any mix of files.
        sendIntent.setType("*/*");

        context.startActivity(Intent.createChooser(sendIntent, "Share files to.."));

        finishActionMode();
    }

    private void setupGrid(View root, Context context) {
        progressBar = root.findViewById(R.id.progressbar);
        GridView gridView = root.findViewById(R.id.grid_view);
        emptyView = root.findViewById(R.id.tv_nofile_details);
        adapter = new FileListAdapter(context, files);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                File document = files.get(position);
                String extension = document.getName();
                // Takes the text after the last dot, so "report.pdf" gives "pdf". For a name with
                // no dot, lastIndexOf returns -1, the whole name is used, and the MIME lookup may
                // then return null.
                extension = extension.substring(extension.lastIndexOf(".") + 1);
                String type = null;
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
                Uri selectedUri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", document);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(selectedUri, type);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A long press starts a contextual mode in which taps check items instead of opening
        // files.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int checkedCount = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Ignores the checked flag and lets the adapter flip its own state at this
                // position. The title then shows how many items are selected.
                selectedPositions = adapter.toggleSelection(position);
                Log.e("Position", position + "");
                mode.setTitle(selectedPositions.size() + "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_media_chat, menu);
                checkedCount = 0;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.e("Position", item.getTitle() + "");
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
                if (adapter != null) {
                    // Hands the current list back to the adapter when the mode ends.
                    adapter.setFiles(files);
                }
            }
        });

    }

    private void loadFiles() {

        if (adapter == null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // 6 selects the documents media type
        MediaFiles.loadFilesAsync(context, 6, StoragePaths.documentsDir.getAbsolutePath(), new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean success, ArrayList<File> files) {
                // The field is replaced before the adapter is updated, so later taps and selection
                // lookups index the new list.
                DocumentsFragment.this.files = files;
                adapter.setFiles(files);
                AppUtils.setViewVisible(adapter.getCount(), emptyView);
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document, container, false);
        context = this.getContext();
        setupGrid(rootView, context);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView sets the context, in which case there are no views to
        // update yet.
        if (context == null) {
            return;
        }

        if (isVisibleToUser) {
            // The folder is read again each time the tab is shown.
            loadFiles();
        } else {
            finishActionMode();
        }
    }
}
