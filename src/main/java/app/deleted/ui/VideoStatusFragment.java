/*
 * Lists the saved status videos from StoragePaths.savedStatusesDir in a three-column grid, opens a
 * tapped entry in ImageViewerActivity, and offers delete, select-all and share in a long-press
 * selection mode. Loads run asynchronously, replace the files field and refresh the adapter, and
 * the adapter's selected positions are mapped back onto files for delete and share. A tap counter
 * in shared preferences, also used by ImageStatusFragment, lets every fifth tap show an
 * interstitial to non-purchasers before the viewer opens. Every later call depends on the context
 * field that onCreateView sets.
 */
package app.deleted.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.brarifen.AppActivities.ImageViewerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.FileGridAdapter;
import app.callbacks.FileListCallback;
import app.callbacks.ImageSelectionListener;
import storage.StoragePaths;
import app.util.AppUtils;
import app.util.MediaFiles;
import the.hexcoders.whatsdelete.pro.R;

public class VideoStatusFragment extends Fragment {

    /**
     * Null until onCreateView runs; setUserVisibleHint returns early while it is null.
     */
    Context context;

    GridView gridView;
    ProgressBar progressBar;
    TextView emptyView;

    private FileGridAdapter adapter;
    /**
     * Filled by the adapter's toggleSelection or selectAll and read by getSelectedFiles.
     */
    private List<Integer> selectedPositions;
    /**
     * Static, so it holds only the latest mode created by any instance of this class;
     * finishActionMode ends it.
     */
    public static ActionMode actionMode;
    private InterstitialAd interstitialAd;
    /**
     * True only between an armed fifth click and the ad callback that opens the viewer.
     */
    private boolean shouldShowAd = false;
    /**
     * Position saved by the arming click for openPendingImage to open later.
     */
    private int clickedPosition = -1;

    /**
     * The list the grid shows; each finished load replaces it.
     */
    private ArrayList<File> files = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_videos, container, false);
        context = getContext();
        setupViews(view, context);
        return view;
    }

    private void setupViews(@NonNull View view, Context context) {
        // The first ad is requested only when the stored purchase state is not "Purchased".
        if (!MediaFiles.getPurchaseState(context).equals("Purchased")) {
            loadInterstitialAd();
        }

        progressBar = view.findViewById(R.id.progressbar);
        emptyView = view.findViewById(R.id.tv_nofile_details);
        gridView = view.findViewById(R.id.grid_view);

        // loadFiles sees a null adapter at this point and shows the progress bar, which
        // updateAdapter hides once results reach it.
        loadFiles();

        // Starts on the current files list; the load started above later replaces it through
        // setFiles.
        adapter = new FileGridAdapter(context, files, 3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, itemView, position, id) -> onItemClick(context, parent, itemView, position, id));
        // A long press enters a multi-choice action mode, while normal taps still go to
        // onItemClick.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Delete and share read selectedPositions and end the mode; select-all selects
            // everything and shows the count. Returning true consumes the click.
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.e("Position", item.getTitle() + "");

                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.select_all:
                        selectedPositions = adapter.selectAll();
                        mode.setTitle("" + selectedPositions.size());
                        break;
                    case R.id.share:
                        shareFiles(context);
                        break;
                }
                return true;
            }

            int selectionCount = 0;

            // Keeps the mode in the static field for later ending. Returning true lets it start.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_media_chat, menu);
                selectionCount = 0;
                return true;
            }

            // Hands the current list back to the adapter when the mode ends, which refreshes the
            // empty view and hides the spinner.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                updateAdapter(files);
            }

            // False reports that the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // The adapter toggles the position and returns the whole selection, whose size becomes
            // the title, so two checks show 2.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", "" + position);
            }

        });
    }

    /**
     * The counter is shared with ImageStatusFragment: with four taps already counted across both
     * grids, this tap makes 5, arms the ad for this position and resets the counter.
     */
    private void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {

        incrementClickCount();
        // Every fifth click shows an interstitial if one is ready; the viewer opens once it is
        // dismissed, or at once when no ad can be shown
        if (getClickCount() == 5) {
            // The same condition showInterstitialAd checks, read before the show.
            boolean adReady = interstitialAd != null && !MediaFiles.getPurchaseState(context).equals("Purchased");
            shouldShowAd = true;
            clickedPosition = position;
            showInterstitialAd();
            resetClickCount();
            // When an ad is ready, its dismissal or show-failure callback launches the viewer, so
            // returning here avoids opening it twice.
            if (adReady)
                return;
            shouldShowAd = false;
        }
        // The viewer's callback toasts its message and reloads the list.
        ImageViewerActivity.launch(context, files, position, new ImageSelectionListener() {
            @Override
            public void onComplete(boolean success, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                loadFiles();
            }
        });
    }

    /**
     * Gives the list to the adapter, updates the empty view from the item count and hides the
     * spinner; it does nothing before the adapter exists.
     */
    private void updateAdapter(ArrayList<File> list) {
        if (adapter == null)
            return;

        adapter.setFiles(list);
        AppUtils.setViewVisible(adapter.getCount(), emptyView);
        progressBar.setVisibility(View.GONE);
    }

    private void loadFiles() {
        if (adapter == null && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Passes 3 where ImageStatusFragment passes 1 for the same directory. The callback
        // replaces files before refreshing the grid, so positions stay aligned with what is shown.
        MediaFiles.loadFilesAsync(context, 3, StoragePaths.savedStatusesDir.getAbsolutePath(), new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean success, ArrayList<File> list) {
                files = list;
                updateAdapter(files);
            }
        });
    }

    /**
     * Runs on ad dismissal or failure to show, and only after a fifth click armed it. The flag is
     * cleared first so that a later ad's dismissal cannot reopen the same position.
     */
    private void openPendingImage() {
        if (!shouldShowAd)
            return;

        shouldShowAd = false;
        loadInterstitialAd();
        ImageViewerActivity.launch(context, files, clickedPosition, new ImageSelectionListener() {
            @Override
            public void onComplete(boolean success, String message) {
                loadFiles();
            }
        });
    }

    /**
     * apply() updates the in-memory value at once, so
     * getClickCount() immediately sees the increment.
     */
    private void incrementClickCount() {
        // A stored 4 becomes 5; when the key is absent, the read gives 0, so the first tap stores
        // 1.
        int clickCount = getClickCount();
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", clickCount + 1);
        editor.apply();

    }

    /**
     * Resets the shared counter after a fifth tap, whether or not an ad was shown.
     */
    private void resetClickCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    /**
     * Returns 0 when the counter has never been written.
     */
    private int getClickCount() {
        SharedPreferences prefs = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        int clickCount = prefs.getInt("Value", 0);
        return clickCount;
    }

    /**
     * Only DELETE removes files, but either button ends the selection mode. The selection is read
     * when the button is pressed, and the grid reloads after the asynchronous delete reports back.
     */
    private void confirmDelete(Context context) {

        AppUtils.showAlertDialog(context,
                "Confirm!",
                "Are you sure to delete selected files?",
                "DELETE",
                "CANCEL",
                true,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppUtils.deleteFilesAsync(context, getSelectedFiles(), new ImageSelectionListener() {
                                @Override
                                public void onComplete(boolean success, String message) {
                                    loadFiles();
                                }
                            });
                        }
                        finishActionMode();
                    }
                });
    }

    /**
     * Builds one content URI per selected file and sends them together in an ACTION_SEND_MULTIPLE
     * chooser, then ends the selection mode.
     */
    private void shareFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : getSelectedFiles()) {
            // The authority must equal the one the app's FileProvider declares, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(uri);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        intent.setType("*/*");

        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        finishActionMode();
    }

    private void finishActionMode() {
        // Nothing happens when no mode has been created yet.
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Positions [1, 3] over [a, b, c, d] give [b, d]. The local list shadows the field, so the
     * source is read through this.files.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (int i : selectedPositions) {
            files.add(this.files.get(i));
        }
        return files;
    }
    /**
     * Loads one interstitial for the unit ID in the string resource. Its callbacks clear the field
     * on dismissal or failure to show and pass control to openPendingImage, which requests the
     * next ad.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                context,
                context.getResources().getString(R.string.interstial_adds_keys),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("ContentValues", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // An interstitial object is single-use, so it is dropped once
                                // dismissed.
                                interstitialAd = null;
                                openPendingImage();
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // The pending image opens at once when the ad fails to show.
                                interstitialAd = null;
                                openPendingImage();
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("ContentValues", loadAdError.getMessage());
                        // A failed load leaves the field null, so the next fifth tap opens the
                        // viewer directly.
                        interstitialAd = null;
                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());

                    }
                });
    }

    /**
     * Shows the ad only when one is loaded and the user has not purchased. The cast needs context
     * to be the host Activity.
     */
    public void showInterstitialAd() {

        if (interstitialAd != null) {
            if (!MediaFiles.getPurchaseState(context).equals("Purchased")) {
                interstitialAd.show((Activity) context);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint may run before onCreateView sets context. Visibility reloads the
        // files and hiding ends the selection mode.
        if (context == null) {
            return;
        }
        if (isVisibleToUser) {
            loadFiles();
        } else {
            finishActionMode();
        }
    }

}
