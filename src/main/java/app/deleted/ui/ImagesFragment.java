/*
 * Shows the images folder as a grid and opens a tapped image in ImageViewerActivity. A
 * multi-choice mode offers delete, share and select all, as in the documents grid. Taps are
 * counted in SharedPreferences, so the count survives restarts. Every fifth tap may show an
 * interstitial ad first, unless the purchase state reads "Purchased". When the ad is shown, the
 * tap is held in showAdPending and pendingPosition, and the ad's dismiss or failure callback opens
 * the image through openPendingImage.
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
import android.view.MenuInflater;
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

import app.adapters.FileGridAdapter;
import app.callbacks.ImageSelectionListener;
import storage.StoragePaths;
import app.util.AppUtils;
import app.util.MediaFiles;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import the.hexcoders.whatsdelete.pro.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends Fragment {
    private FileGridAdapter adapter;
    private TextView emptyView;
    private ArrayList<File> files = new ArrayList<>();
    ProgressBar progressBar;
    private ActionMode actionMode;
    private List<Integer> selectedPositions;
    Context context;
    /**
     * The loaded ad that is ready to show. It is null while none is loaded and after one has been
     * shown.
     */
    private InterstitialAd interstitialAd;
    /**
     * True while a tap waits for an ad to close.
     */
    private boolean showAdPending = false;
    /**
     * The grid position of the waiting tap.
     */
    private int pendingPosition = -1;

    /**
     * Replaces the files field before updating the adapter, so later position lookups use the new
     * list. It then updates the empty view and hides the progress bar.
     */
    private void onFilesLoaded(boolean success, ArrayList<File> files) {
        this.files = files;
        adapter.setFiles(files);
        AppUtils.setViewVisible(adapter.getCount(), emptyView);
        progressBar.setVisibility(View.GONE);
    }
    private void incrementClickCount() {
        // SharedPreferences.apply updates the in-memory value at once, so a getClickCount call
        // right after this sees the new count before it reaches disk.
        int currentCount = getClickCount();
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", currentCount + 1);
        editor.apply();
    }

    private void resetClickCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    private void confirmDelete(final Context context) {

        // Only DELETE removes files, and the grid reloads when the deletion is done. Either button
        // then finishes the action mode.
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
     * Positions from the adapter index into files, so they must come from the same load.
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
            // The authority must match a FileProvider the app declares, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(contentUri);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        sendIntent.setType("*/*");

        context.startActivity(Intent.createChooser(sendIntent, "Share files to.."));

        finishActionMode();
    }

    private void setupGrid(View root, Context context) {
        // Ads are loaded only when the purchase state is not "Purchased".
        if (!MediaFiles.getPurchaseState(context).equals("Purchased")) {
            loadInterstitialAd();
        }
        progressBar = root.findViewById(R.id.progressbar);
        emptyView = root.findViewById(R.id.tv_nofile_details);
        GridView gridView = root.findViewById(R.id.grid_view);
        adapter = new FileGridAdapter(context, files, 0);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemClick(context, parent, view, position, id));
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter flips its own selection at this position and returns all selected
                // positions. The title shows their count.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle(selectedPositions.size() + "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_media_chat, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is not changed after creation.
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
        // 1 selects the images media type
        MediaFiles.loadFilesAsync(context, 1, StoragePaths.imagesDir.getAbsolutePath(), (success, files) -> onFilesLoaded(success, files));
    }
    private int getClickCount() {
        return context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).getInt("Value", 0);
    }
    /**
     * Taps one to four only raise the stored count and open the image. The fifth tap makes the
     * count 5, holds the position, tries to show the ad and resets the count to 0. If an ad was
     * loaded and the user has not purchased, the method returns and the ad callback opens the
     * image. Otherwise the flag is cleared and the image opens at once.
     */
    private void onItemClick(final Context context, AdapterView<?> parent, View view, int position, long id) {
        incrementClickCount();
        if (getClickCount() == 5) {
            // This uses the same test as showInterstitialAd and is computed before that call, so
            // it tells whether the ad was actually shown.
            boolean adReady = interstitialAd != null && !MediaFiles.getPurchaseState(context).equals("Purchased");
            showAdPending = true;
            pendingPosition = position;
            showInterstitialAd();
            resetClickCount();
            if (adReady) {
                return;
            }
            // No ad could be shown, so open the image right away
            showAdPending = false;
        }
        // The viewer reports back through this listener; its message is shown and the grid
        // reloads.
        ImageViewerActivity.launch(context, files, position, new ImageSelectionListener() {
            @Override
            public void onComplete(boolean success, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                loadFiles();
            }
        });
    }

    /**
     * Runs when the ad is dismissed or fails to show. The flag makes sure the image opens once, and
     * only when a click is waiting.
     */
    private void openPendingImage() {
        if (showAdPending) {
            loadInterstitialAd(); // Load the next ad
            showAdPending = false; // Reset the flag
            // Uses the files list as it stands when the ad closes, at the position saved on the
            // tap.
            ImageViewerActivity.launch(context, files, pendingPosition, (success, message) -> onImageViewerResult(success, message));
        }
    }
    /**
     * Shows the viewer's message and reloads the folder.
     */
    private void onImageViewerResult(boolean success, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        loadFiles();
    }

    // Load the Interstitial Ad
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource, and the result arrives in one of the two
        // callbacks below.
        InterstitialAd.load(context, context.getResources().getString(R.string.interstial_adds_keys), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ContentValues", loadAdError.getMessage());
                        // With no ad stored, the next fifth tap opens the image directly.
                        interstitialAd = null;
                        String error = String.format("domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        ImagesFragment.this.interstitialAd = interstitialAd;
                        Log.i("ContentValues", "onAdLoaded");
                        // Both the dismiss and the failure callbacks clear the stored ad so it is
                        // not shown again, then open any waiting image.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                ImagesFragment.this.interstitialAd = null;
                                openPendingImage(); // Open pending image only after the ad is dismissed
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                ImagesFragment.this.interstitialAd = null;
                                openPendingImage();
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    // Show Interstitial Ad
    public void showInterstitialAd() {
        if (interstitialAd != null && !MediaFiles.getPurchaseState(context).equals("Purchased")) {
            // The show call needs an Activity, so the context must be the host activity.
            interstitialAd.show((Activity) context);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        context = this.getContext();
        setupGrid(rootView, context);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView sets the context, in which case nothing is loaded.
        if (context == null) {
            return;
        }

        // Showing the tab reloads the folder, and hiding it ends any open selection.
        if (isVisibleToUser) {
            loadFiles();
        } else {
            finishActionMode();
        }
    }
}
