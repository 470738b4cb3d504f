/*
 * Runs the app's main screen: a seven-page ViewPager with a matching tab row, a navigation drawer
 * whose custom menu views jump between pages or open outside links, ads when the app is not
 * purchased, and a fingerprint overlay that covers the screen until authentication succeeds.
 * onCreate sets up the status bar and then calls initViews once, which wires the drawer, ads,
 * purchase receiver, pager, tabs and fragments, and then handles first-launch preferences.
 * onResume starts the background file service and rebuilds the fingerprint check each time the
 * screen returns, and onPause cancels it. Purchase state is read from SharedPreferences, and a
 * broadcast receiver hides purchase and ad views when that state changes.
 */
package com.brarifen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.deleted.ui.DeletedAudioFragment;
import app.deleted.ui.DeletedVideoFragment;
import app.deleted.ui.DocumentsFragment;
import app.deleted.ui.ImagesFragment;
import app.deleted.ui.StatusTabsFragment;
import app.deleted.ui.TextStatusFragment;
import fragments.VoiceFragment;

import app.util.AppUtils;
import app.util.ExitDialog;
import app.util.FontScaleActivity;
import app.util.MediaFiles;

import database.ChatDatabase;
import fingerprint.FingerprintHelper;
import files.FileCopier;
import billing.PurchaseManager;
import storage.StoragePaths;
import storage.StorageInit;
import sync.ChatSyncHelper;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.brarifen.AdsHelper.AdManager;
import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.BackgroundService.NewfileReciever;

import java.io.IOException;

import the.hexcoders.whatsdelete.pro.R;

public class MainActivity extends FontScaleActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so that other classes can reach the main pager and tab row; both are assigned in
     * initViews and hold the last created activity's views.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    private ImagesFragment imagesFragment;
    private DeletedVideoFragment videoFragment;
    private StatusTabsFragment statusFragment;
    private TextStatusFragment chatFragment;
    private DeletedAudioFragment audioFragment;
    private VoiceFragment voiceFragment;
    private DocumentsFragment documentFragment;
    private ExitDialog loadingDialog;
    private RelativeLayout fingerprintLayout;
    private FingerprintHelper fingerprintHelper;
    ImageView fingerprintIcon;
    TextView fingerprintText, fingerprintSubtext;
    private PurchaseManager purchaseManager;
    private BroadcastReceiver purchaseRec;
    /**
     * Set in onPause and cleared in onResume, so that showInterstitialAd does nothing while the
     * activity is not in the foreground.
     */
    boolean paused = false;
    int pageSwitchCount = 0;
    int adThreshold = 1;
    int infoCount;
    int autoStartCount;
    ChatDatabase analyticsHelper;
    ImageView purchaseIcon, settingIcon;
    RelativeLayout purchaseLayout;
    ChatSyncHelper chatSyncHelper;
    private FrameLayout bannerLayout;
    AdManager adsHelper;

    /**
     * Asks the user whether to copy old data now or later, through AppUtils.showAlertDialog with a
     * shared click handler. The positive button only shows a toast, and the negative button sends
     * a broadcast to start the copy at once. Either button then stores HASMOVED1 as true and
     * closes the dialog, so initViews does not show this dialog again.
     */
    private void showMoveDataDialog() {

        AppUtils.showAlertDialog(this, "Attention! Copy Media from old WhatsDelete!!",
                "Your old data will be copied to this WhatsDelete at night(3:00AM).\n" +
                        "You may choose 'Move now!' to start coping data now or 'At night!' to automatically copy data at night.\n" +
                        "Note: Do not uninstall old WhatsDelete before your media is successfully copied to this WhatsDelete.",
                "At night!", "Move now!", true, false, (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Toast.makeText(this, "Data will be copied automatically at night(3:00AM).", Toast.LENGTH_SHORT).show();
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Intent intent = new Intent("the.hexcoders.whatsdelete.MOVE_DATA_NOW");
                            // Limiting the broadcast to this package means only a receiver inside
                            // this app gets the move request.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            Toast.makeText(this, "Data coping in background...", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    // Runs after the switch for either button, so a choice is recorded whichever
                    // button the user presses.
                    SharedPreferences shared_moved = getSharedPreferences("Check_Info_data", MODE_PRIVATE);
                    shared_moved.edit().putBoolean("HASMOVED1", true).apply();
                    dialog.dismiss();
                });

    }

    /**
     * Copies the source storage directory into the target directory on a background thread so that
     * file I/O stays off the main thread. An IOException is printed and then dropped, and no
     * result comes back to the UI, so a failed copy leaves the screen unchanged.
     */
    @SuppressLint("StaticFieldLeak")
    private void moveMediaFiles() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    FileCopier.copyDirectory(StoragePaths.sourceDir, StoragePaths.targetDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shows an interstitial only when the stored purchase state is not "Purchased" and the
     * activity is in the foreground; onPageSelected decides when to call it.
     */
    private void showInterstitialAd() {
        if (!MediaFiles.getPurchaseState(this).equals("Purchased") && !paused) {
            adsHelper.showInterstitial();
        }
    }

    /**
     * Looks up the overlay views again on each resume and, on Android M or later when the lock is
     * enabled, builds a new FingerprintHelper and starts authentication. Its result goes to
     * onFingerprintResult. onPause cancels the helper, so each resume begins a fresh attempt.
     */
    private void bindFingerprintViews() {
        fingerprintLayout = findViewById(R.id.ll_fingerprint);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);
        fingerprintText = findViewById(R.id.tv_fingerprint);
        fingerprintSubtext = findViewById(R.id.tv_fingerprint2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFingerprintEnabled()) {
            fingerprintHelper = new FingerprintHelper(this);
            //Authenticating
            fingerprintHelper.authenticate((result, message) -> onFingerprintResult(result, message));
        }
    }

    /**
     * Wires the drawer header and the action views of menu items 0 to 3. Each handler closes the
     * drawer before it acts, so the drawer is gone when the pager moves or another activity opens.
     */
    private void setupDrawerMenu(NavigationView navigationView) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        View headerView = navigationView.getHeaderView(0);
        setTitle("WD Pro");
        RelativeLayout headerLayout = headerView.findViewById(R.id.ll_header);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
        purchaseLayout = headerView.findViewById(R.id.rl_purchase);
        // purchaseManager is created in initViews after this method returns, but it is set by the
        // time the user can tap this view.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                purchaseManager.launchPurchase();
            }
        });

        // Menu item 0 holds the section shortcuts, and each one selects a pager index. The indexes
        // 0 to 6 must follow the order in TabPagerAdapter.getItem, for example rl_voice gives 4,
        // which is voiceFragment.
        Menu menu = navigationView.getMenu();
        View mActionChat = menu.getItem(0).getActionView();
        // Only these lookups go through setClickListener, which skips the whole group if item 0
        // has no action view; the later items are used directly.
        setClickListener(mActionChat, R.id.rl_chat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(0);
            }
        });
        setClickListener(mActionChat, R.id.rl_status, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(1);
            }
        });
        setClickListener(mActionChat, R.id.rl_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(2);
            }
        });
        setClickListener(mActionChat, R.id.rl_video, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(3);
            }
        });
        setClickListener(mActionChat, R.id.rl_voice, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(4);
            }
        });
        setClickListener(mActionChat, R.id.rl_audio, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(5);
            }
        });
        setClickListener(mActionChat, R.id.rl_document, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                viewPager.setCurrentItem(6);
            }
        });

        // Item 1 links to the startup screen, the app list and the tutorial video. Views are found
        // inside this item's own action view, so its ids can repeat the ids used in item 3.
        View mActionApp = menu.getItem(1).getActionView();

        RelativeLayout aboutUs = mActionApp.findViewById(R.id.rl_aboutus);
        RelativeLayout share = mActionApp.findViewById(R.id.rl_share);
        RelativeLayout help = mActionApp.findViewById(R.id.rl_policy);
        aboutUs.setOnClickListener(v -> openStartupScreen(drawerLayout, v));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, AppListActivity.class);
                startActivity(intent);
            }
        });
        help.setOnClickListener(v -> openTutorialVideo(drawerLayout, v));

        // Item 2 shows two promoted apps, and Glide loads their icons from URLs kept in string
        // resources.
        View mTools = menu.getItem(2).getActionView();
        ImageView instaImage = mTools.findViewById(R.id.iv_insta);
        ImageView bluetickImage = mTools.findViewById(R.id.iv_bluetick);
        com.bumptech.glide.Glide.with(this).load(getResources().getString(R.string.url_bluetick)).into(bluetickImage);
        com.bumptech.glide.Glide.with(this).load(getResources().getString(R.string.url_insta)).into(instaImage);

        RelativeLayout instaSaverLayout = mTools.findViewById(R.id.insta_saver_layout);
        RelativeLayout blueTickLayout = mTools.findViewById(R.id.blue_tick_layout);
        instaSaverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=xcoders.fastsave.videodownloader"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
        blueTickLayout.setOnClickListener(v -> openHideBlueTickApp(drawerLayout, v));
        // Item 3 reuses rl_aboutus and rl_policy, but looks them up under its own action view, so
        // these listeners do not replace the ones set on item 1.
        View mActionNtm = menu.getItem(3).getActionView();
        RelativeLayout ntmAbout = mActionNtm.findViewById(R.id.rl_aboutus);
        RelativeLayout ntmShare = mActionNtm.findViewById(R.id.rl_share);
        RelativeLayout ntmRate = mActionNtm.findViewById(R.id.rl_rate);
        RelativeLayout privacy = mActionNtm.findViewById(R.id.rl_policy);
        ntmAbout.setOnClickListener(v -> openWebsite(drawerLayout, v));
        ntmShare.setOnClickListener(v -> shareApp(drawerLayout, v));
        ntmRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=the.hexcoders.whatsdelete.pro"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/privacy_policies/WhatsDelete.html"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The lock counts as enabled only when the "checked9" switch in "btnfingerdata" is true and
     * AppUtils.isLockScreenEnabled also returns true; with no stored value, the switch reads as
     * false.
     */
    private boolean isFingerprintEnabled() {
        SharedPreferences fingerprintData = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
        return fingerprintData.getBoolean("checked9", false)
                && AppUtils.isLockScreenEnabled(MainActivity.this);
    }

    private void onPurchaseClicked(View v) {
        purchaseManager.launchPurchase();
    }

    private void openSettings(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Updates the overlay at once, then changes visibility after 500 ms so the success or failure
     * icon and text are seen first. On success the overlay is hidden and
     * AppUtils.setLockScreenEnabled is called with false; on failure the overlay stays visible
     * with a prompt to try again.
     */
    private void onFingerprintResult(boolean result, String message) {
        if (result == true) {
            fingerprintIcon.setImageResource(R.drawable.svg_fingerprint_successful);
            fingerprintText.setText("Successfully");
            fingerprintSubtext.setText("Ready to go");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    fingerprintLayout.setVisibility(View.GONE);
                    AppUtils.setLockScreenEnabled(MainActivity.this, false);
                }
            }, 500);
        } else {
            fingerprintIcon.setImageResource(R.drawable.svg_fingerprint_failed);
            fingerprintText.setText("Failed");
            fingerprintSubtext.setText("Touch the fingerprint sensor to unlock WD Pro");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    fingerprintIcon.setBackgroundResource(R.drawable.svg_fingerprint_failed);
                    fingerprintLayout.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

    }

    /**
     * Closes the drawer and restarts the startup screen with two extras that mark the main screen
     * as the caller. finish() runs before startActivity, so this activity leaves the back stack
     * and Back from the startup screen does not return here.
     */
    private void openStartupScreen(DrawerLayout drawerLayout, View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(MainActivity.this, StartupScreenActivity.class);
        intent.putExtra("From_Main_Activity", 999);
        intent.putExtra("isFromMainActivity", true);
        finish();
        startActivity(intent);
    }

    /**
     * If no activity handles the first intent, the second one is started. If that fails too, a
     * toast shows, as for the other links.
     */
    private void openTutorialVideo(DrawerLayout drawerLayout, View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=ZJaq1FjZaMM&feature=youtu.be"));
        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=ZJaq1FjZaMM&feature=youtu.be"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                startActivity(fallbackIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a store page for another app; if no activity can handle the link, a toast shows
     * instead of a crash.
     */
    private void openHideBlueTickApp(DrawerLayout drawerLayout, View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hexcoders.hidebluetick"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebsite(DrawerLayout drawerLayout, View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once from onCreate after setContentView. Views that later listeners use are bound
     * first, then the ad, purchase and receiver setup follows, then the pager and tabs, and last
     * the first-launch checks, which can show dialogs over the ready screen.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupDrawerMenu(navigationView);

        // Turns off the toggle's animated icon and uses a custom hamburger icon. That needs its
        // own click listener, which opens the drawer when it is hidden and closes it when it is
        // visible.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.svg_hamburg_icon);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (drawerLayout.isDrawerVisible(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        purchaseIcon = findViewById(R.id.iv_purchase);
        settingIcon = findViewById(R.id.iv_setting);

        // ChatSyncHelper is started here once, for the activity's life, not on each resume.
        analyticsHelper = new ChatDatabase(this);

        chatSyncHelper = new ChatSyncHelper(this);
        chatSyncHelper.start();

        bannerLayout = findViewById(R.id.f_bannerad);
        adsHelper = new AdManager(this);
        // Ads load only when the app is not purchased. A later purchase hides the banner through
        // refreshPurchaseViews, but an ad that has already loaded is not unloaded here.
        if (!MediaFiles.getPurchaseState(this).equals("Purchased")) {
            adsHelper.loadAdMobInterstitial(0);
            adsHelper.loadAdMobBanner(bannerLayout);
        }

        purchaseManager = new PurchaseManager(this);

        // Called once before the receiver is registered, so a purchase stored earlier takes effect
        // at startup; the receiver then repeats it for each purchase-check broadcast.
        refreshPurchaseViews();

        purchaseRec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshPurchaseViews();
            }
        };

        // From Android O onward the receiver is registered as not exported, so only this app can
        // deliver the purchase-check action. Any failure is ignored, and onDestroy guards its
        // unregister call for the same reason.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(purchaseRec, new IntentFilter("the.hexcoders.whatsdelete_action_menu.purchasing_check"), Context.RECEIVER_NOT_EXPORTED);
            } else
                registerReceiver(purchaseRec, new IntentFilter("the.hexcoders.whatsdelete_action_menu.purchasing_check"));
        } catch (Exception e) {
        }

        showLoadingDialog();

        purchaseIcon.setOnClickListener(v -> onPurchaseClicked(v));
        settingIcon.setOnClickListener(v -> openSettings(v));

        viewPager = findViewById(R.id.vp_pages);
        tabLayout = findViewById(R.id.tbl_pages);
        final TabLayout tbl_pages_text = findViewById(R.id.tbl_pages_text);
        final TabLayout tbl_pages_status = findViewById(R.id.tbl_pages_status);
        final MainActivity.TabPagerAdapter tab_pager_adapter = new MainActivity.TabPagerAdapter(getSupportFragmentManager());
        // A limit of 6 with 7 pages keeps every page alive: from page 0 the six pages to the right
        // are kept, and from page 6 the six to the left, so swiping never destroys a fragment.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(tab_pager_adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Every call to this callback counts one step toward an interstitial, whatever the
            // page. It only counts when the app is not purchased. adThreshold starts at 1,
            // so the first ad comes on the second call (count 0 to 1, then 1 equals 1). After that
            // the count resets to 0 and the threshold becomes 8, so later ads come on every ninth
            // call (eight increments, then a match).
            @Override
            public void onPageSelected(int position) {
                if (!MediaFiles.getPurchaseState(MainActivity.this).equals("Purchased")) {
                    if (pageSwitchCount == adThreshold) {
                        pageSwitchCount = 0;
                        adThreshold = 8;
                        showInterstitialAd();
                    } else {
                        pageSwitchCount++;
                    }
                }

                // Page 0 shows only the chat sub-tab row and page 1 shows only the status
                // sub-tab row. Any other value hides both rows.
                if (position == 0) {
                    tbl_pages_text.setVisibility(View.VISIBLE);
                    tbl_pages_status.setVisibility(View.GONE);
                } else if (position == 1) {
                    tbl_pages_text.setVisibility(View.GONE);
                    tbl_pages_status.setVisibility(View.VISIBLE);

                } else {
                    tbl_pages_text.setVisibility(View.GONE);
                    tbl_pages_status.setVisibility(View.GONE);
                }
            }
        });

        // setupWithViewPager makes one tab per adapter page, seven here, so it must run before
        // setupTabViews, which reads tabs 0 to 6.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupTabViews();

        // Extends the pager-linked listener and calls super, so a tab tap still changes the page
        // while the custom tab views are restyled. getCustomView is only non-null because
        // setupTabViews has already run.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                View tabView = tab.getCustomView();
                // The selected tab gets the filled rounded shape with white text, and
                // onTabUnselected puts back the plain shape and dark header text color.
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshapefortextview_s);
                TextView custom_text = tabView.findViewById(R.id.txt_view_round);
                custom_text.setBackground(drawable);
                custom_text.setTextColor(getResources().getColor(R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                View tabView = tab.getCustomView();
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshapefortextview);
                TextView custom_text = tabView.findViewById(R.id.txt_view_round);
                custom_text.setBackground(drawable);
                custom_text.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
                super.onTabUnselected(tab);
            }
        });

        // getItem returns these fields, so they must be assigned before the pager first asks for
        // its pages. The status and chat fragments receive the sub-tab rows that onPageSelected
        // shows and hides.
        imagesFragment = new ImagesFragment();
        videoFragment = new DeletedVideoFragment();
        statusFragment = StatusTabsFragment.newInstance(tbl_pages_status);
        chatFragment = TextStatusFragment.newInstance(tbl_pages_text);
        audioFragment = new DeletedAudioFragment();
        voiceFragment = new VoiceFragment();
        documentFragment = new DocumentsFragment();

        SharedPreferences checkAutoStart = getSharedPreferences("Check_AutoStart", MODE_PRIVATE);


        try {
            autoStartCount = checkAutoStart.getInt("Count", 0);
        } catch (Exception e) {
        }
        // "Count" in "Check_AutoStart" is set to 1 right after this check, so storage setup and
        // the media copy run only while that value is not 1, which is normally just the first
        // launch. The copy starts only if a directory was stored for the "com.whatsapp" package.
        if (autoStartCount != 1) {
            StorageInit.initStorage(this);
            String dir = AppUtils.getWaDirPref(MainActivity.this, "com.whatsapp");
            if (!dir.isEmpty()) {
                moveMediaFiles();
            }
        }

        SharedPreferences.Editor editor = checkAutoStart.edit();
        editor.putInt("Count", 1);
        editor.apply();

        SharedPreferences checkInfoStartup = getSharedPreferences("Check_Info_Startup", MODE_PRIVATE);
        checkInfoStartup.edit().putInt("Count", 1).apply();

        // The same pattern as above: the how-it-works dialog shows while "Count" in "Check_Info"
        // is not 1, and the value is then set to 1.
        SharedPreferences checkInfo = getSharedPreferences("Check_Info", MODE_PRIVATE);
        infoCount = checkInfo.getInt("Count", 0);
        if (infoCount != 1) {
            showHowItWorksDialog();
        }

        SharedPreferences.Editor infoEditor = checkInfo.edit();
        infoEditor.putInt("Count", 1);
        infoEditor.apply();

        SharedPreferences check_info_data = getSharedPreferences("Check_Info_data", MODE_PRIVATE);
        check_info_data.getInt("Count", 0);

        SharedPreferences.Editor infoDataEditor = check_info_data.edit();

        // infoCount holds the value read before "Check_Info" was updated, so "Check_Info_data" is
        // marked only on a launch where that value was still 0.
        if (infoCount == 0) {
            infoDataEditor.putInt("Count", 1);
            infoDataEditor.apply();
        }

        // The move dialog shows while the old data file exists and no button of that dialog has
        // been pressed; showMoveDataDialog sets HASMOVED1 to true.
        if (StoragePaths.oldDataFile.exists() && !check_info_data.getBoolean("HASMOVED1", false)) {
            showMoveDataDialog();
        }

    }

    /**
     * Sends the store link as plain text through the system chooser; a toast shows if the chooser
     * cannot start.
     */
    private void shareApp(DrawerLayout drawerLayout, View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://play.google.com/store/apps/details?id=the.hexcoders.whatsdelete.pro";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Developed by Example Dev");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates an ExitDialog, shows it and dismisses it at once, and ignores any exception that
     * show or dismiss throws.
     */
    private void showLoadingDialog() {
        loadingDialog = new ExitDialog(this);
        try {
            loadingDialog.show();
            loadingDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing when the parent view is null. A non-null parent is expected to contain viewId,
     * since the lookup result is used directly.
     */
    private void setClickListener(View parentLayout, int viewId, View.OnClickListener clickListener) {
        if (parentLayout != null)
            parentLayout.findViewById(viewId).setOnClickListener(clickListener);
    }

    /**
     * Gives each of the seven tabs its own inflated layout. getTabAt returns null for an index
     * that does not exist, so this list must match TabPagerAdapter.getCount.
     */
    private void setupTabViews() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        tabLayout.getTabAt(0).setCustomView(mInflater.inflate(R.layout.tab1_s, null));
        tabLayout.getTabAt(1).setCustomView(mInflater.inflate(R.layout.tab2, null));
        tabLayout.getTabAt(2).setCustomView(mInflater.inflate(R.layout.tab3, null));
        tabLayout.getTabAt(3).setCustomView(mInflater.inflate(R.layout.tab4, null));
        tabLayout.getTabAt(4).setCustomView(mInflater.inflate(R.layout.tab5, null));
        tabLayout.getTabAt(5).setCustomView(mInflater.inflate(R.layout.tab6, null));
        tabLayout.getTabAt(6).setCustomView(mInflater.inflate(R.layout.tab7, null));
    }

    /**
     * Builds the info dialog from a custom layout with the dialog theme. The Close button has an
     * empty handler, because AlertDialog closes itself after a button click.
     */
    @SuppressLint("SetTextI18n")
    public void showHowItWorksDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        View alertLayout = getLayoutInflater().inflate(R.layout.layoutforalertdialoginfo, null);
        alertDialogBuilder.setView(alertLayout);
        alertDialogBuilder.setTitle("How it Works?");

        alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final Dialog d = alertDialogBuilder.create();
        // The window background is set after create() and before show(), so that the window exists
        // and the color is in place when the dialog first draws.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDialogBackground)));

        d.show();
    }

    /**
     * Only closes the drawer. Returning false leaves the item unselected, since each item's own
     * action view handles its taps.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Leaves full-screen mode and paints the status bar with the app color. Dark status bar icons
     * are set only when the night-mode bits say night mode is off; otherwise the icons stay light.
     */
    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Reads the "Value" string in "check_Purchased"; a missing value reads as empty and changes
     * nothing. It only hides the banner, the purchase icon and the drawer purchase row, never
     * shows them again, and skips views that are not yet bound.
     */
    public void refreshPurchaseViews() {
        SharedPreferences check = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        if (check.getString("Value", "").equals("Purchased")) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.GONE);
            }
            if (purchaseIcon != null) {
                purchaseIcon.setVisibility(View.GONE);
            }
            if (purchaseLayout != null) {
                purchaseLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open drawer. Next, from any page but 0, it returns to page 0 and sets
     * TextStatusFragment's static pager to its first page. Only on page 0 with the drawer closed
     * does the activity handle Back in the usual way.
     */
    @Override
    public void onBackPressed() {
        int n = viewPager.getCurrentItem();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (n != 0) {
            viewPager.setCurrentItem(0);
            TextStatusFragment.viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * setContentView must run before setupStatusBar and initViews, because both look up views or
     * the window decor from the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupStatusBar();
        initViews();
    }

    /**
     * Unregisters the purchase receiver before the activity is torn down. Errors are ignored,
     * since initViews may have failed to register it.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(purchaseRec);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Marks the activity as paused so no interstitial shows, and cancels any running fingerprint
     * attempt so the helper stops listening while the screen is hidden.
     */
    @Override
    protected void onPause() {
        paused = true;
        super.onPause();

        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
        }

    }

    /**
     * Starting the file service on every resume keeps it running after it has been stopped; from
     * Android O onward it is started as a foreground service. Failures to start it are ignored.
     */
    @Override
    protected void onResume() {
        paused = false;
        try {
            Intent service = new Intent(this, NewfileReciever.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } catch (Exception e) {
        }
        // App directories are created again on each resume, before the fingerprint views are
        // bound.
        MediaFiles.createAppDirectories();

        // The overlay is shown or hidden from the same isFingerprintEnabled check that
        // bindFingerprintViews uses to decide whether to authenticate.
        bindFingerprintViews();
        if (isFingerprintEnabled()) {
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }

        super.onResume();
    }

    /**
     * Returns the fragments built in initViews instead of creating new ones. Positions 0 to 6 give
     * chat, status, images, video, voice, audio and documents, and the drawer shortcuts and
     * onBackPressed rely on this order.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }


        /**
         * FragmentPagerAdapter asks for a position only when its fragment is not already held by
         * the fragment manager. Any position outside 0 to 6 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return chatFragment;
                case 1:
                    return statusFragment;
                case 2:
                    return imagesFragment;
                case 3:
                    return videoFragment;
                case 4:
                    return voiceFragment;
                case 5:
                    return audioFragment;
                case 6:
                    return documentFragment;
            }
            return null;
        }

        /**
         * Must equal the number of cases in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            return 7;
        }

        /**
         * These titles become the text of the tabs that setupWithViewPager creates; setupTabViews
         * then gives each tab a custom view. Any position outside 0 to 6 returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Chat";
                case 1:
                    return "Status";
                case 2:
                    return "Images";
                case 3:
                    return "Video";
                case 4:
                    return "Voice";
                case 5:
                    return "Audio";
                case 6:
                    return "Document";

            }
            return null;
        }

    }
}
