/*
 * Pages through media files in a ViewPager, one full-screen image per page, with a play button on
 * video pages that opens the video player at that item. A tap on the image toggles
 * ImageViewerActivity's control layout, using touch state held in this adapter and shared by all
 * of its pages. Each page view is made in instantiateItem and added to the container, and that
 * same view is returned as the page's key, which destroyItem and isViewFromObject rely on.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.VideoPlayerActivity;

import java.io.File;
import java.util.List;

import listeners.BaseTouchListener;
import the.hexcoders.whatsdelete.pro.R;

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * Touch state lives on the adapter, not on a page, so every page shares one down point and one
     * hidden-or-shown flag for the controls.
     */
    private float downX, downY;
    private boolean touchStarted = false;
    private boolean controlsHidden = false;

    private final Context context;
    private final List<File> files;
    private final LayoutInflater inflater;

    public MediaPagerAdapter(Context context, List<File> files){
        this.context = context;
        this.files = files;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the inflated page view returned by instantiateItem, so the layout's root
        // is expected to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated without attaching to the container; addView at the end attaches it once it is
        // set up.
        View view = inflater.inflate(R.layout.rowforpageradapter, container, false);

        final ImageView imageView = view.findViewById(R.id.imageView);
        final ImageView playButton= view.findViewById(R.id.btn_play);

        File file = files.get(position);
        // Only names ending in "mp4" get a play button; other pages keep it as the layout defines
        // it.
        if(file.getName().endsWith("mp4")){
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Gets the whole file list and this page's position, so the player can
                        // start at the chosen video.
                        VideoPlayerActivity.startPlayer(context, files, position);
                    }catch (Exception ignored){}
                }
            });
        }
        Glide.with(context).load(file).into(imageView);

        try {
            // The listener reads the touch, then passes every event on to BaseTouchListener
            // through super.onTouch.
            imageView.setOnTouchListener(new BaseTouchListener(context) {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            touchStarted = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // a tap toggles the viewer's controls
                            if (touchStarted) {
                                if (!controlsHidden) {
                                    ImageViewerActivity.hideLayout.setVisibility(View.INVISIBLE);
                                    controlsHidden = true;
                                } else {
                                    ImageViewerActivity.hideLayout.setVisibility(View.VISIBLE);
                                    controlsHidden = false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getX() < downX + 10 && event.getX() > downX - 10) {
                                break;
                            }
                            if (event.getY() < downY + 10) {
                                event.getY();
                                float moveY = downY;
                            }
                            break;
                    }
                    return super.onTouch(v, event);
                }
            });
        }catch (Exception ignored){}
        // The page must be added to the container here; the pager shows only views the adapter
        // adds itself.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A view matches its key only when it is the same object, which holds because
        // instantiateItem returns the view itself.
        return (view == object);
    }
}
