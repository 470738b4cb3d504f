/*
 * Pages through a list of image files full screen, with delete and share actions and a banner ad
 * unless the purchase state is Purchased. launch stores the list and the start position in static
 * fields that onCreate reads, so launch must run before the activity starts. The page listener
 * keeps currentPosition on the visible page, and the delete and share buttons act on that index.
 * Deleting removes the file from disk and from the same list object the caller passed.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.adapters.MediaPagerAdapter;

import com.brarifen.AdsHelper.AdManager;

import app.callbacks.ImageSelectionListener;

import java.io.File;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

import app.util.MediaFiles;

public class ImageViewerActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Holds the caller's list by reference, not a copy, so removals made here also change the
     * caller's list; currentPosition is zero-based.
     */
    public static List<File> imageFiles;
    public static int currentPosition;
    public static RelativeLayout backButton, forwardButton,deleteButton,textLayout,hideLayout;
    TextView positionText;
    private ViewPager viewPager;
    MediaPagerAdapter imageAdapter;
    int deleted = 0;
    AdManager bannerAdHelper;


    /**
     * Stores the shared state, then starts the viewer. With a null context nothing starts, and any
     * exception from startActivity is swallowed, so the caller sees no error.
     */
    public static void launch(Context context, List<File> files, int position, ImageSelectionListener listener) {
        imageFiles = files;
        currentPosition = position;

        if (context != null) {
            try {
                context.startActivity(new Intent(context, ImageViewerActivity.class));
            } catch (Exception e) {
            }
        }
    }

    private static void onOverlayClick(View v) {

    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.color_black));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_image_viewer);
        viewPager = findViewById(R.id.pager);
        positionText = findViewById(R.id.textviewposition);
        deleteButton = findViewById(R.id.img_delete);
        forwardButton = findViewById(R.id.img_farword);
        backButton = findViewById(R.id.img_back);
        hideLayout = findViewById(R.id.hidethis);
        textLayout = findViewById(R.id.text_layout);
        FrameLayout adContainer = findViewById(R.id.f_bannerad);
        bannerAdHelper = new AdManager(this);
        if (!MediaFiles.getPurchaseState(this).equals("Purchased")) {
            bannerAdHelper.loadAdMobBanner(adContainer);
        }

        // Hides the hidethis layout 1500 ms after creation.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLayout.setVisibility(View.INVISIBLE);
            }
        }, 1500);
        textLayout.setOnClickListener(ImageViewerActivity::onOverlayClick);
        backButton.setOnClickListener(ImageViewerActivity.this::onBackClick);
        // With no file list (the process was restarted), no adapter is set and the viewer closes.
        if (imageFiles != null) {

            // The position is shown one-based: position 0 in a list of 8 reads 1/8.
            positionText.setText(currentPosition + 1 + "/" + imageFiles.size());
            imageAdapter = new MediaPagerAdapter(ImageViewerActivity.this, imageFiles);
            viewPager.setAdapter(imageAdapter);


        } else {
            // finish does not return from onCreate, so the lines below still run before the
            // activity closes.
            finish();
        }
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {

                // currentPosition must follow the visible page because delete and share read it
                // rather than asking the pager.
                positionText.setText(position + 1 + "/" + imageFiles.size());

                currentPosition = position;

            }

        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                new AlertDialog.Builder(ImageViewerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setMessage("Delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    deleted = 1;

                                } catch (Exception e) {

                                }
                                // The index is saved before removal so it can be compared with the
                                // size of the shrunken list.
                                int index = currentPosition;

                                File file = imageFiles.get(currentPosition);
                                // If the file is already gone or cannot be deleted, neither the
                                // list nor the view changes.
                                if (file.exists() && file.delete()) {
                                    // Removing an entry shifts the later files down by one.
                                    // Deleting index 2 of 5 leaves 4 files, and index 2 then holds
                                    // the file that was at index 3.
                                    imageFiles.remove(currentPosition);
                                    imageAdapter.notifyDataSetChanged();

                                    // Asks the media scanner to rescan the deleted path so that
                                    // media indexes drop it.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(new File(String.valueOf(file))));
                                    sendBroadcast(intent);
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(String.valueOf(file)))));
                                    // Deleting the last image closes the viewer
                                    if (index == imageFiles.size()) {
                                        // With 5 files, deleting index 4 leaves size 4, which
                                        // equals the saved index, so the viewer closes. Deleting
                                        // index 2 instead falls to the branch below.
                                        ImageViewerActivity.this.onBackPressed();
                                        ImageViewerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else {
                                        // A new adapter is set so the pager rebuilds its pages.
                                        // The pager then jumps to the saved index, which now holds
                                        // the next file, and the counter is refreshed.
                                        imageAdapter = new MediaPagerAdapter(ImageViewerActivity.this, imageFiles);
                                        viewPager.setAdapter(imageAdapter);
                                        viewPager.setCurrentItem(index);
                                        positionText.setText(index + 1 + "/" + imageFiles.size());

                                    }

                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // Builds and launches the share chooser on a background thread for the file at
                // currentPosition.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        File file = imageFiles.get(currentPosition);

                        // The authority is the package name plus a fixed suffix and must match a
                        // FileProvider declared for this app. getUriForFile throws
                        // IllegalArgumentException if no provider matches or the file lies outside
                        // the provider's configured paths.
                        Uri screenshotUri = FileProvider.getUriForFile(ImageViewerActivity.this, ImageViewerActivity.this.getApplicationContext().getPackageName() + ".my.package.name.provider", file);

                        Intent intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        // Grants the receiving app temporary read access to the content URI, since
                        // it cannot open this app's file path directly.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(Intent.createChooser(intent, "Share File"));
                        } catch (Exception exception) {
                        }

                        return null;
                    }


                }.execute();
            }
        });
    }
}
