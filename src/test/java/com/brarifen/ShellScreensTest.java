/*
 * Robolectric checks that the app's screens and layouts come up. The first test seeds an image and
 * a video in the external files folder and hands them to both viewers. It then builds every
 * activity the package manager lists for the app with a "title" extra, and each one must put a
 * view into its content frame. Next it checks HelpActivity's first text and inflates every file
 * under src/main/res/layout. The second test saves the screen width at the default size, narrows
 * the screen, and checks CustomTextView's max width against the saved value, not the current one.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.util.AppUtils;
import the.hexcoders.whatsdelete.pro.R;

/** Every screen and layout inflates; HelpActivity shows its page; CustomTextView caps its width. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    /**
     * JUnit makes a new test instance, and so this field, per test method; it holds the
     * application Robolectric set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyActivityStartsAndEveryLayoutInflates() throws Exception {
        // GET_ACTIVITIES fills activities with every activity declared for this package, so a
        // screen added to the manifest is picked up by the loop below without changing the test.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        File dir = app.getExternalFilesDir(null);
        List<File> media = Arrays.asList(new File(dir, "a.jpg"), new File(dir, "a.mp4"));
        // createNewFile makes empty files and returns false, ignored here, when one already
        // exists.
        for (File f : media) f.createNewFile();
        // Both calls share one list: position 0, passed here, is a.jpg, and position 1, passed
        // below, is a.mp4.
        ImageViewerActivity.launch(null, media, 0, null); // the viewers are handed their files first
        VideoPlayerActivity.startPlayer(null, media, 1);
        for (ActivityInfo info : activities) {
            // Class.forName needs each listed activity on the test classpath; setup() drives
            // create, start and resume and makes the activity visible, and the intent names the
            // class explicitly.
            Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                    new Intent().setClassName(app, info.name).putExtra("title", "Ann")).setup().get(); // chats open by title
            // Runs the tasks the activity posted to the main looper during setup, so their views,
            // and any exceptions they throw, land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // The activity's class name is the failure message, so a blank screen is named in the
            // report.
            assertTrue(info.name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get(); // shows its page
        // Takes the first view placed into the content frame as the page root; a view there that
        // is not a ViewGroup fails with ClassCastException.
        ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The page's first child must be a TextView showing the how_it_works string exactly.
        assertEquals(help.getString(R.string.how_it_works), ((TextView) page.getChildAt(0)).getText().toString());
        // The path is relative to the working directory, so the test must run from the module
        // root; list() gives null when the folder is not found there.
        String[] layouts = new File("src/main/res/layout").list();
        // Requiring more than 40 files shows that the real layout folder was read, not a
        // near-empty one.
        assertTrue(layouts.length > 40);
        for (String file : layouts) {
            // Strips .xml to get the resource name, e.g. rowforallchatactivity.xml gives
            // rowforallchatactivity; getIdentifier returns 0 for a name it does not know.
            int id = help.getResources().getIdentifier(file.replace(".xml", ""), "layout", help.getPackageName());
            // Passing a parent with attachToRoot false lets root layout params resolve without
            // adding the view; inflate throws on a broken layout or on id 0.
            assertNotNull(file, LayoutInflater.from(help).inflate(id, new FrameLayout(help), false));
        }
    }

    @Test
    public void customTextViewCapsItsWidthFromTheSavedScreenWidth() {
        // This first activity is built at the default qualifiers, so the width saved next is the
        // default screen's.
        Activity wide = Robolectric.buildActivity(HelpActivity.class).setup().get();
        AppUtils.saveScreenWidth(wide); // as the splash does
        int saved = AppUtils.getSavedScreenWidth(app);
        // Only activities built after this call see the 200dp width.
        RuntimeEnvironment.setQualifiers("w200dp");
        Activity narrow = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Guards that the narrow screen differs from the saved width, so a view that used the
        // current width would fail the final check.
        assertTrue(narrow.getResources().getDisplayMetrics().widthPixels != saved);
        View row = LayoutInflater.from(narrow).inflate(R.layout.rowforallchatactivity, new FrameLayout(narrow), false);
        CustomTextView message = row.findViewById(R.id.textview_message);
        // Recomputes the expected cap: the width of the time text "00:00 aa" at 22dp, rounded,
        // taken away from the saved width.
        TextPaint time = new TextPaint();
        time.setTextSize(AppUtils.dpToPx(22, narrow));
        // For example, a saved width of 320 and a measured text of 60.4 pixels give 320 - 60 =
        // 260.
        assertEquals(saved - Math.round(time.measureText("00:00 aa")), message.getMaxWidth());
    }
}
