/*
 * Shows the saved status images from StoragePaths.savedStatusesDir in a three-column grid. A tap
 * opens the image in ImageViewerActivity, and a long press starts a multi-choice selection mode
 * with delete, select-all and share actions. loadFiles fetches files asynchronously into the files
 * field, and updateAdapter pushes them to the adapter; the adapter reports selected positions,
 * which getSelectedFiles maps back onto files. Taps are counted in shared preferences, and for
 * non-purchasers every fifth tap may show an interstitial whose callbacks then open the tapped
 * image. Every path relies on the context field that onCreateView sets first.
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
import app.callbacks.ImageSelectionListener;
import storage.StoragePaths;
import app.util.AppUtils;
import app.util.MediaFiles;
import the.hexcoders.whatsdelete.pro.R;

public class ImageStatusFragment extends Fragment {

    /**
     * Set from getContext() in onCreateView and used by every later call. It stays null until
     * then, which setUserVisibleHint checks, and showInterstitialAd casts it to Activity.
     */
    Context context;

    GridView gridView;
    ProgressBar progressBar;
    TextView emptyView;

    /**
     * Created once in setupViews; updateAdapter and loadFiles test it for null to tell whether the
     * view has been built.
     */
    private FileGridAdapter adapter;
    /**
     * Positions returned by the adapter's toggleSelection or selectAll. They index into files and
     * are read by getSelectedFiles for delete and share.
     */
    private List<Integer> selectedPositions;
    /**
     * Static and overwritten whenever an action mode is created. finishActionMode, the delete and
     * share paths, and setUserVisibleHint end it through this field.
     */
    public static ActionMode actionMode;
    private InterstitialAd interstitialAd;
    /**
     * Armed by a fifth click and cleared either by openPendingImage or by onItemClick when no ad
     * is ready, so the ad callbacks open the viewer only for an armed click.
     */
    private boolean shouldShowAd = false;
    /**
     * Grid position of the click that armed shouldShowAd; it is -1 until such a click happens.
     */
    private int clickedPosition = -1;

    /**
     * The list the grid shows, replaced as a whole by each completed load; grid and adapter
     * positions index into it.
     */
    private ArrayList<File> files = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        View view = inflater.inflate(R.layout.fragment_status_images, container, false);
        context = getContext();
        setupViews(view, context);
        return view;
    }

    private void setupViews(@NonNull View view, Context context) {
        // The first interstitial is requested here only when the stored purchase state is not the
        // string "Purchased"; showInterstitialAd checks the same state again before showing.
        if (!MediaFiles.getPurchaseState(context).equals("Purchased")) {
            loadInterstitialAd();
        }

        progressBar = view.findViewById(R.id.progressbar);
        emptyView = view.findViewById(R.id.tv_nofile_details);
        gridView = view.findViewById(R.id.grid_view);

        // The adapter starts with the empty list. In this fragment files arrive only through
        // loadFiles, which runs when setUserVisibleHint reports the fragment visible or after
        // the viewer or a delete calls back.
        adapter = new FileGridAdapter(context, files, 3);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, itemView, position, id) -> onItemClick(context, parent, itemView, position, id));
        // MULTIPLE_MODAL makes a long press start an ActionMode driven by the listener below,
        // while plain taps still reach onItemClick.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Delete and share act on the current selectedPositions and both end the mode.
            // Select-all asks the adapter to mark every item and shows the new count as the title.
            // Returning true marks the click as handled.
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

            // Storing the mode in the static field lets finishActionMode and setUserVisibleHint
            // end it later. Returning true lets the mode start; false would cancel it.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_media_chat, menu);
                selectionCount = 0;
                return true;
            }

            // When the mode ends by Done, delete, share or the fragment being hidden, the current
            // list is handed back to the adapter, which also reruns the empty-view and
            // progress-bar updates.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                updateAdapter(files);
            }

            // Returning false tells the framework the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Each check or uncheck toggles that position in the adapter, which returns the full
            // selection; the title then shows its size, for example 3 after three items are
            // checked.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", "" + position);
            }

        });
    }

    private void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {

        // The counter lives in the "Click_ad" preferences under "Value", and VideoStatusFragment
        // uses the same keys, so clicks in either grid count toward the same five. For example,
        // clicks one to four open the viewer directly, and the fifth records its position, tries
        // the ad and resets the count to 0.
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
            // When adReady is true, the ad's dismissal or show-failure callback opens the viewer
            // through openPendingImage, so this method must not open it too. Otherwise the flag is
            // dropped and the viewer opens below.
            if (adReady)
                return;
            shouldShowAd = false;
        }
        // Opens the viewer on the whole list at the tapped position; when the viewer reports back,
        // its message is toasted and the grid reloads.
        ImageViewerActivity.launch(context, files, position, (success, message) -> showToastAndReload(context, success, message));
    }

    /**
     * The message is shown whatever the success flag says, and the list is then reloaded.
     */
    private void showToastAndReload(Context context, boolean success, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        loadFiles();
    }

    /**
     * Gives the list to the adapter, lets AppUtils toggle the empty view from the new item count,
     * and hides the progress bar. It does nothing before setupViews has created the adapter.
     */
    private void updateAdapter(ArrayList<File> list) {
        if (adapter == null)
            return;

        adapter.setFiles(list);
        AppUtils.setViewVisible(adapter.getCount(), emptyView);
        progressBar.setVisibility(View.GONE);
    }

    private void loadFiles() {
        // The spinner is turned on here only while no adapter exists yet; updateAdapter hides it
        // when the load returns.
        if (adapter == null && progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Passes 1 where VideoStatusFragment passes 3 for the same directory. The result arrives
        // later through onFilesLoaded.
        MediaFiles.loadFilesAsync(context, 1, StoragePaths.savedStatusesDir.getAbsolutePath(),
                (success, list) -> onFilesLoaded(success, list));
    }

    private void onFilesLoaded(boolean success, ArrayList<File> files) {
        // The field is replaced before the adapter is updated, so later clicks, selections and
        // viewer launches index the same list the grid shows.
        this.files = files;
        updateAdapter(files);
    }

    /**
     * Runs when an ad is dismissed or fails to show, and acts only if a fifth click armed it. It
     * reloads the next ad first so one is ready for the next fifth click, and it clears the flag so
     * that dismissing a later ad does not reopen this image.
     */
    private void openPendingImage() {
        if (!shouldShowAd)
            return;

        loadInterstitialAd();
        shouldShowAd = false;
        ImageViewerActivity.launch(context, files, clickedPosition,
                (success, message) -> onViewerClosed(success, message));
    }

    /**
     * Reloads after an ad-delayed viewer returns; unlike showToastAndReload, it shows no toast.
     */
    private void onViewerClosed(boolean success, String message) {
        loadFiles();
    }

    /**
     * apply() updates the in-memory value at once, so the
     * getClickCount() call right after this already sees the new count.
     */
    private void incrementClickCount() {
        // Read then write: a stored 4 becomes 5, and a missing key counts as 0, so the first click
        // stores 1.
        int clickCount = getClickCount();
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", clickCount + 1);
        editor.apply();

    }

    /**
     * Runs right after the fifth click's show attempt, so counting starts over whether or not an
     * ad appeared.
     */
    private void resetClickCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    /**
     * Reads the shared counter and falls back to 0 when nothing has been stored.
     */
    private int getClickCount() {
        SharedPreferences prefs = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        int clickCount = prefs.getInt("Value", 0);
        return clickCount;
    }

    /**
     * Only the positive button deletes, but any button ends the selection mode. The selected files
     * are resolved when the button is pressed, before the mode ends, and the grid reloads once the
     * asynchronous delete reports back.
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
     * Wraps each selected file in a FileProvider content URI, sends them all in one
     * ACTION_SEND_MULTIPLE intent through a chooser, then ends the selection mode.
     */
    private void shareFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : getSelectedFiles()) {
            // This authority must match the one the app's FileProvider is declared with, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(uri);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        // The wildcard type lets the chooser offer any app that accepts the streams.
        intent.setType("*/*");

        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        finishActionMode();
    }

    private void finishActionMode() {
        // The null check covers the case where no mode has been created yet.
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Maps each selected position onto files in the adapter's order; for example, positions [0, 2]
     * over [a, b, c] give [a, c]. The local list shadows the field, hence this.files.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (int i : selectedPositions) {
            files.add(this.files.get(i));
        }
        return files;
    }

    /**
     * Requests one interstitial for the unit ID held in the string resource. On load, the ad is
     * kept in interstitialAd and given callbacks, so that its dismissal or failure to show clears
     * the field and passes control to openPendingImage.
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
                                // An interstitial object is single-use, so the field is cleared;
                                // openPendingImage requests the next one when a click was armed.
                                interstitialAd = null;
                                openPendingImage();
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // If the ad cannot be shown, the pending image opens at once.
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
                        // With the field null, the next fifth click finds no ad ready and opens
                        // the viewer directly.
                        interstitialAd = null;
                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());


                    }
                });
    }

    /**
     * Shows the loaded ad only to non-purchasers. With no ad, or for a purchaser, it does nothing,
     * and onItemClick opens the viewer itself. The cast requires context to be the host Activity.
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

        // setUserVisibleHint can arrive before onCreateView has set context, and it is ignored
        // until then. Becoming visible reloads the files; becoming hidden ends any selection
        // mode.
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
