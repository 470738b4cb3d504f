/*
 * Hosts a two-page ViewPager, with the "Text" page backed by DeletedChatFragment and the "Others"
 * page by ChatsFragment, and wires it to a TabLayout the host supplies. newInstance stores that
 * TabLayout in a static field that setupTabs reads, so the fragment must be created through
 * newInstance before its view is built. Each tab gets a custom view whose round label is restyled
 * as tabs are selected and unselected. Hiding this fragment ends the selection mode of one of the
 * child pages.
 */
package app.deleted.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import the.hexcoders.whatsdelete.pro.R;

public class TextStatusFragment extends Fragment {

    /**
     * Public and static, so it points at the pager of the most recently built view.
     */
    public static ViewPager viewPager;
    /**
     * Set only by newInstance and shared by every instance.
     */
    private static TabLayout tabLayout;

    public static TextStatusFragment newInstance(TabLayout hostTabLayout) {
        tabLayout = hostTabLayout;
        return new TextStatusFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        setupPager(view);
        return view;
    }

    private void setupPager(@NonNull View view) {
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.vp_pages);
        // With only two pages, a limit of one keeps both pages' fragments alive while either is
        // shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        setupTabs();
    }


    private void setupTabs() {
        // Must run after the adapter is set, so the TabLayout creates one tab per page and
        // getTabAt(0) and getTabAt(1) below return tabs.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Both tab layouts must contain a TextView with id txt_view_round, because the selection
        // listener looks it up in each custom view.
        RelativeLayout myCustomTab = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_w_s, null);
        tabLayout.getTabAt(0).setCustomView(myCustomTab);

        RelativeLayout myCustomTab2 = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_o, null);
        tabLayout.getTabAt(1).setCustomView(myCustomTab2);

        // Extending ViewPagerOnTabSelectedListener and calling super keeps tab taps switching the
        // pager page in addition to the restyling.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                // Highlighted style for the tab's round label
                View view = tab.getCustomView();
                Drawable d = requireContext().getDrawable(R.drawable.roundshapefortextview_s);

                TextView textView = view.findViewById(R.id.txt_view_round);
                textView.setBackground(d);
                textView.setTextColor(requireContext().getColor(R.color.white));


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Plain style for the tab's round label
                View view = tab.getCustomView();
                Drawable d = requireContext().getDrawable(R.drawable.roundshapefortextview);

                TextView textView = view.findViewById(R.id.txt_view_round);
                textView.setBackground(d);
                textView.setTextColor(requireContext().getColor(R.color.textColorDarkHeader));
                super.onTabUnselected(tab);

            }
        });

    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only one mode ends per hide: DeletedChatFragment's when it is set, otherwise
        // ChatsFragment's.
        if(!isVisibleToUser )
        {
            if(DeletedChatFragment.actionMode!=null)
            {
                DeletedChatFragment.actionMode.finish();
            }
            else if(ChatsFragment.chatActionMode!=null)
            {
                ChatsFragment.chatActionMode.finish();
            }
        }
    }
    class TabsPagerAdapter extends FragmentPagerAdapter {
        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This count of 2 must match the two custom tabs and the cases handled in getPageTitle and getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Text";

                case 1:
                    return "Others";
                default:
                    return null;
            }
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
    }
}
