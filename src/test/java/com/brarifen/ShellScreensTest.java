package com.brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarifen.AppActivities.HelpActivity;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.VideoPlayerActivity;
import com.brarifen.CustomViews.CustomTextView;
import com.google.android.material.internal.o_2;
import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AppUtils;
import the.hexcoders.whatsdelete.pro.R;

/** Issue 3 (every screen and layout inflates) and issue 6 item 9 (HelpActivity, CustomTextView, o_2). */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyActivityStartsAndEveryLayoutInflates() throws Exception {
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        File dir = app.getExternalFilesDir(null);
        List<File> media = Arrays.asList(new File(dir, "a.jpg"), new File(dir, "a.mp4"));
        for (File f : media) f.createNewFile();
        ImageViewerActivity.launch(null, media, 0, null); // the viewers are handed their files first
        VideoPlayerActivity.startPlayer(null, media, 1);
        for (ActivityInfo info : activities) {
            Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                    new Intent().setClassName(app, info.name).putExtra("title", "Ann")).setup().get(); // chats open by title
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(info.name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get(); // item 9: shows its page
        ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.how_it_works), ((TextView) page.getChildAt(0)).getText().toString());
        String[] layouts = new File("src/main/res/layout").list();
        assertTrue(layouts.length > 40);
        for (String file : layouts) {
            int id = help.getResources().getIdentifier(file.replace(".xml", ""), "layout", help.getPackageName());
            assertNotNull(file, LayoutInflater.from(help).inflate(id, new FrameLayout(help), false));
        }
    }

    @Test
    public void customTextViewCapsItsWidthFromTheSavedScreenWidth() {
        Activity wide = Robolectric.buildActivity(HelpActivity.class).setup().get();
        AppUtils.saveScreenWidth(wide); // as the splash does
        int saved = AppUtils.getSavedScreenWidth(app);
        RuntimeEnvironment.setQualifiers("w200dp");
        Activity narrow = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(narrow.getResources().getDisplayMetrics().widthPixels != saved);
        View row = LayoutInflater.from(narrow).inflate(R.layout.rowforallchatactivity, new FrameLayout(narrow), false);
        CustomTextView message = row.findViewById(R.id.textview_message);
        TextPaint time = new TextPaint();
        time.setTextSize(AppUtils.dpToPx(22, narrow));
        assertEquals(saved - Math.round(time.measureText("00:00 aa")), message.getMaxWidth());
    }

    @Test
    public void textWidthIsCachedUntilMarkedDirtyOrTheFontChanges() {
        AtomicInteger redraws = new AtomicInteger();
        o_2.b_2 delegate = new o_2.b_2() {
            public void a() { redraws.incrementAndGet(); }
            public int[] getState() { return new int[0]; }
            public boolean onStateChange(int[] state) { return false; }
        };
        TextAppearanceFontCallback[] fontCallback = new TextAppearanceFontCallback[1];
        TextAppearance appearance = new TextAppearance(app, R.style.TextAppearance_AppCompat_Large) {
            @Override
            public void updateMeasureState(android.content.Context c, TextPaint p, TextAppearanceFontCallback cb) {
                super.updateMeasureState(c, p, cb);
                fontCallback[0] = cb; // a font resolved later calls back here
            }
        };
        o_2 measurer = new o_2(delegate);
        measurer.h(appearance, app);
        assertEquals(1, redraws.get());
        assertEquals(appearance.textSize, measurer.e().getTextSize(), 0.01f);
        float shortWidth = measurer.f("ab");
        assertEquals(measurer.e().measureText("ab"), shortWidth, 0.01f);
        assertEquals(shortWidth, measurer.f("a much longer text"), 0.0f); // cached
        measurer.i(true);
        float longWidth = measurer.f("a much longer text");
        assertTrue(longWidth > shortWidth);

        fontCallback[0].onFontRetrieved(Typeface.SERIF, true); // resolved at once: nothing changes
        assertEquals(longWidth, measurer.f("ab"), 0.0f);
        fontCallback[0].onFontRetrieved(Typeface.SERIF, false); // arrived later: width is dirty
        assertEquals(2, redraws.get());
        assertEquals(measurer.e().measureText("ab"), measurer.f("ab"), 0.01f);
    }
}
