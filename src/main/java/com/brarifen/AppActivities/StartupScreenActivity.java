/*
 * Hosts the four startup permission pages in a ViewPager: battery optimization, media permission,
 * storage access and notification access, in that order. An intent extra tells it whether it was
 * opened from MainActivity, and that decides where back leads. The pager is kept in a public
 * static field so other classes can reach it. onCreate begins a fake drag and does not end it;
 * while a fake drag is active, ViewPager ignores the user's touch drags, so pages change through
 * code.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brarifen.MainActivity;

import app.deleted.ui.BatteryOptimizationFragment;
import app.deleted.ui.MediaPermissionFragment;
import app.deleted.ui.NotificationAccessFragment;
import app.deleted.ui.StorageAccessFragment;

import the.hexcoders.whatsdelete.pro.R;

public class StartupScreenActivity extends AppCompatActivity {
    @SuppressLint({"StaticFieldLeak"})
    public static ViewPager viewPager;
    /**
     * Read from the "Check_Info_Startup" preferences under "Count", with 0 when the value is
     * absent.
     */
    int checkCount;
    /**
     * Stays 0 unless the starting intent carries a nonzero "From_Main_Activity" extra.
     */
    int fromMainActivity = 0;


    public void onBackPressed() {
        // When this screen was not opened from MainActivity, back behaves as usual and closes it.
        // Otherwise it finishes and returns to MainActivity with a fade.
        if (this.fromMainActivity == 0) {
            super.onBackPressed();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void setupStatusBar() {
        // setStatusBarColor needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS in order to take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBatteryBar));
        // Dark status bar icons in light mode
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Light icons on the colored bar are kept in night mode; only in light mode are the
            // icons switched to dark.
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_startup_screen);

        setupStatusBar();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // getInt returns 0 when the key is missing, so an extras bundle without this key
            // behaves as a normal launch.
            fromMainActivity = extra.getInt("From_Main_Activity");
        }
        SharedPreferences sharedPreferences = getSharedPreferences("Check_Info_Startup", Context.MODE_PRIVATE);
        try {
            checkCount = sharedPreferences.getInt("Count", 0);
        } catch (Exception e) {}

        viewPager = findViewById(R.id.vp_pages);

        StartupPagerAdapter pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive from any position, so the
        // permission fragments are not destroyed while the user moves between them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.beginFakeDrag();
        // Each listener method is empty, so page changes trigger nothing here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
    }

    /**
     * Fixed four-page adapter with no page titles; getCount keeps positions within 0 to 3.
     */
    class StartupPagerAdapter extends FragmentPagerAdapter {


        public int getCount() {
            return 4;
        }

        public CharSequence getPageTitle(int position) {
            return null;
        }

        StartupPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Each position builds a new fragment. The null fallback is reached only for positions
         * beyond getCount.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new BatteryOptimizationFragment();

                case 1:
                    return new MediaPermissionFragment();

                case 2:
                    return new StorageAccessFragment();

                case 3:
                    return new NotificationAccessFragment();

            }
            return null;
        }
    }
}
