/*
 * Shows a two-tab pager: a WhatsApp page backed by DeletedChatFragment and an Others page backed
 * by ChatsFragment, with the action bar's up arrow acting as back. setupViews links the TabLayout
 * to the ViewPager, so the tab titles come from ChatPagerAdapter.getPageTitle. The options menu
 * opens settings or reopens the startup screen. Back steps to the first tab before leaving.
 */
package com.brarifen.AppActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.deleted.ui.DeletedChatFragment;
import app.deleted.ui.ChatsFragment;

import com.google.android.material.tabs.TabLayout;

import the.hexcoders.whatsdelete.pro.R;

public class ChatActivity extends androidx.appcompat.app.AppCompatActivity {
    ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupViews();
    }

    private void setupViews() {
        // These calls need a theme that supplies an action bar, since getSupportActionBar returns
        // null otherwise.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.svg_back_icon);
        getSupportActionBar().setElevation(0);
        viewPager = findViewById(R.id.vp_pages);
        tabLayout = findViewById(R.id.tbl_pages);
        ChatPagerAdapter pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager());
        // A limit of 1 keeps the page next to the current one alive, so with two pages both
        // fragments stay created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Takes the tabs and their titles from the pager's adapter and keeps the selection of tabs
        // and pages in sync.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuforactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_setting) {
            Intent settingsIntent = new Intent(this, SettingActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (id == R.id.action_configure) {
            Intent configureIntent = new Intent(this, StartupScreenActivity.class);
            // The nonzero From_Main_Activity extra tells the startup screen how it was opened.
            // This activity finishes before starting it.
            configureIntent.putExtra("From_Main_Activity", 1000);
            finish();
            startActivity(configureIntent);
            return true;
        } else if (id == android.R.id.home) {
            // The home case has no return of its own, so it falls through to the superclass call
            // and returns that result.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    class ChatPagerAdapter extends FragmentPagerAdapter {
        ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new DeletedChatFragment();
                case 1:
                    return new ChatsFragment();

            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "WhatsApp";
                case 1:
                    return "Others";
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // From the second tab, back returns to the first tab instead of leaving the activity.
        if (viewPager.getCurrentItem() != 0)
            viewPager.setCurrentItem(0);
        else {
            super.onBackPressed();
        }
    }

}
