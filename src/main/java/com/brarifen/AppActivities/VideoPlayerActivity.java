/*
 * Full-screen player for a list of video files. Callers set the static playlist and index through
 * startPlayer, which then opens the activity, and onCreate plays the file at that index.
 * playNextVideo and playPreviousVideo step to the nearest file whose name ends in "mp4" and reuse
 * the static player view. The rotation button switches the screen orientation and broadcasts a
 * user-action intent to this app's package. Because the state is static, it is shared by all
 * instances and lasts only as long as the process.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.brarifen.VideoPlayer.BetterVideoPlayer;

import java.io.File;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Set in onCreate; the static playlist methods use it, so they must run after an instance has
     * been created.
     */
    public static BetterVideoPlayer player;
    public static List<File> playlistFiles;
    public static int playlistIndex;
    ImageView rotationButton;
    File currentFile;

    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_Player");
        // setPackage limits delivery of the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public static void startPlayer(Context context, List<File> files, int index) {
        // The caller's list reference is stored as given, and any exception from startActivity is
        // swallowed.
        playlistFiles = files;
        playlistIndex = index;
        if (context != null) {
            try {
                context.startActivity(new Intent(context, VideoPlayerActivity.class));
            } catch (Exception e) {
            }
        }
    }

    public static void playNextVideo() {
        // Nothing happens at the last index. Otherwise the index moves up one and the scan plays
        // the first later "mp4". Example: for [a.mp4, b.jpg, c.mp4] at index 0, the index becomes
        // 1, b.jpg is skipped, c.mp4 plays and the index is set to 2. With no later match, the
        // index stays one past its old value.
        if (playlistFiles.size() != playlistIndex + 1) {
            playlistIndex++;
            if (playlistIndex < playlistFiles.size() && playlistIndex > 0) {
                for (int i = playlistIndex; i < playlistFiles.size(); i++) {
                    if (playlistFiles.get(i).getName().endsWith("mp4")) {
                        File file = playlistFiles.get(i);
                        if (file.getName().endsWith("mp4")) {
                            player.reset();
                            player.setSource(Uri.fromFile(file));
                            player.videoTitleView.setText(file.getName());
                            playlistIndex = i;
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }

    public static void playPreviousVideo() {
        // Mirror of playNextVideo, scanning downward. Example: for [a.mp4, b.jpg, c.mp4] at index
        // 2, the index becomes 1, b.jpg is skipped, a.mp4 plays and the index becomes 0. At index
        // 0 nothing happens.
        if (playlistIndex != 0) {
            playlistIndex--;
            if (playlistIndex < playlistFiles.size() && playlistIndex >= 0) {
                for (int i = playlistIndex; i >= 0; i--) {
                    if (playlistFiles.get(i).getName().endsWith("mp4")) {
                        File file = playlistFiles.get(i);
                        if (file.getName().endsWith("mp4")) {
                            player.reset();
                            player.setSource(Uri.fromFile(file));
                            player.videoTitleView.setText(file.getName());
                            playlistIndex = i;
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the video fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        player = findViewById(R.id.bvp);
        rotationButton = findViewById(R.id.imageview_rotation);

        // With no playlist (the process was restarted), the player closes. Throws if the index
        // is out of range.
        if (playlistFiles == null) {
            finish();
            return;
        }
        // Uses the index that startPlayer stored.
        currentFile = playlistFiles.get(playlistIndex);
        // Autoplay is set before the source, so playback begins as soon as the source is set.
        player.setAutoPlay(true);
        player.setSource(Uri.fromFile(currentFile));
        player.videoTitleView.setText(currentFile.getName());

        rotationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendUserActionBroadcast();
                // The click switches portrait to landscape and otherwise back to portrait.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        player.setHideControlsOnPlay(true);
        player.attachWindow(getWindow());
    }

    public void onPause() {
        // Pauses playback whenever the activity leaves the foreground.
        player.pause();
        super.onPause();
    }
}
