/*
 * Status screen holding an Images tab and a Videos tab in a child ViewPager, tied to a TabLayout
 * owned by the host. Both viewPager and tabLayout are static, so newInstance must run before
 * onCreateView, and other code sees the pager of the last view created. Each tab gets a custom
 * view whose rounded label switches background and text colour on select and unselect. The
 * listener is removed when the view is destroyed. When the fragment becomes hidden, any open
 * selection action mode in the image or video fragment is finished.
 */
package app.deleted.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import the.hexcoders.whatsdelete.pro.R;

public class StatusTabsFragment extends Fragment {
    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    /**
     * Each host instance creates both child fragments once. The adapter hands them out, and
     * FragmentPagerAdapter asks for an item only when the child manager holds no fragment for that
     * position.
     */
    private final ImageStatusFragment imagesFragment = new ImageStatusFragment();
    private final VideoStatusFragment videosFragment = new VideoStatusFragment();
    private Context context;
    private TabLayout.OnTabSelectedListener tabListener;

    public static StatusTabsFragment newInstance(TabLayout hostTabLayout) {
        // The tab layout goes into a static field instead of fragment arguments, so it is not
        // restored if the system recreates this fragment.
        tabLayout = hostTabLayout;
        return new StatusTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_status, container, false);
        context = getContext();

        setupViewPager(root);
        return root;
    }

    private void setupViewPager(View root) {
        StatusPagerAdapter adapter = new StatusPagerAdapter(getChildFragmentManager());
        viewPager = root.findViewById(R.id.vp_pages);
        // With only two pages, a limit of 1 keeps both child fragments alive while either is
        // shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        setupTabs();
    }

    private void setupTabs() {
        // setupWithViewPager builds the tabs from the adapter's page titles. The adapter must be
        // set first, or getTabAt(0) and getTabAt(1) return null.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Inflated without a parent because TabLayout attaches the custom view itself.
        RelativeLayout photos = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_s_images_s, null);
        tabLayout.getTabAt(0).setCustomView(photos);

        RelativeLayout videos = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_s_videos, null);
        tabLayout.getTabAt(1).setCustomView(videos);

        // The listener is kept in a field because the static tab layout outlives this view and
        // must drop it in onDestroyView.
        tabLayout.addOnTabSelectedListener(tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                Drawable drawable = getResources().getDrawable(R.drawable.roundshapefortextview_s);
                // Both tab layouts must contain txt_view_round, or the colour change fails with a
                // null view.
                TextView textView = customView.findViewById(R.id.txt_view_round);
                textView.setBackground(drawable);
                textView.setTextColor(getResources().getColor(R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                Drawable drawable = getResources().getDrawable(R.drawable.roundshapefortextview);
                TextView textView = customView.findViewById(R.id.txt_view_round);
                textView.setBackground(drawable);
                textView.setTextColor(getResources().getColor(R.color.textColorDarkHeader));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout.removeOnTabSelectedListener(tabListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // At most one action mode is finished: the image one if open, and the video one only when
        // no image mode exists.
        if (!isVisibleToUser) {
            ActionMode imageActionMode = ImageStatusFragment.actionMode;
            if (imageActionMode != null) {
                imageActionMode.finish();
            } else {
                ActionMode videoActionMode = VideoStatusFragment.actionMode;
                if (videoActionMode != null) {
                    videoActionMode.finish();
                }
            }
        } else {
            imagesFragment.setUserVisibleHint(this.imagesFragment.getUserVisibleHint());
        }
    }

    class StatusPagerAdapter extends FragmentPagerAdapter {

        StatusPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count is fixed at 2, so only positions 0 and 1 ever reach getItem and
            // getPageTitle.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            if (i != 0) {
                // Positions past 1 give null, and the adapter never asks for them.
                return i != 1 ? null : videosFragment;
            }
            return imagesFragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            if (i != 0) {
                return i != 1 ? null : "Videos";
            }
            return "Images";
        }
    }
}
