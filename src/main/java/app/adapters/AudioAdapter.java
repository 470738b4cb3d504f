/*
 * Shows audio files as rows that play in place, one at a time, through a single MediaPlayer.
 * playingPosition, which is -1 when idle, and currentHolder tie that player to the row on screen.
 * A tap either pauses or resumes that row, or releases the player and starts a new one for the
 * tapped file. While playing, the Handler re-sends message 1845 every 100 ms, and each tick copies
 * the player position into the current row's seek bar until resetHolder or updateHolder removes
 * the pending message. Rows are also tinted by whether the file at the same index of allFiles
 * appears in selectedFiles.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioHolder> implements Handler.Callback {

    private Context context;

    private MediaPlayer player;
    private List<File> files;
    private List<String> displayNames = new ArrayList<>();;
    /**
     * Adapter position of the loaded file, or -1 when nothing is loaded.
     */
    private int playingPosition;
    /**
     * The holder currently showing the loaded file; it is set on tap or rebind and cleared when
     * that view is recycled.
     */
    private AudioHolder currentHolder;
    private Handler handler;

    public List<File> allFiles;
    public List<File> selectedFiles;

    public AudioAdapter(Context context, List<File> files, List<File> all_files, List<File> selected_files) {
        this.context = context;
        this.files = files;
        playingPosition = -1;
        this.allFiles = all_files;
        this.selectedFiles = selected_files;
        // Handler(Callback) binds to the constructing thread's Looper, so seek-bar ticks run on
        // that thread and reach handleMessage.
        handler = new Handler(this);
    }

    /**
     * Resets the row first, which cancels pending ticks while currentHolder is still set, then
     * releases the player and marks nothing as loaded.
     */
    private void stopPlayback() {
        if (currentHolder != null) {
            resetHolder(currentHolder);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        playingPosition = -1;
    }

    private void playAudio(String url) {
        // MediaPlayer.create returns null when the file cannot be prepared; player then stays null
        // and updateHolder shows the idle row.
        player = MediaPlayer.create(context, Uri.fromFile(new File(url)));
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends, the player is released and the row returns to idle, so
                    // the next tap on it creates a fresh player.
                    stopPlayback();
                }
            });
            player.start();
        }
    }

    private void resetHolder(AudioHolder holder) {
        // Ticks are cancelled only when resetting the tracked row, so resetting another recycled
        // row does not stop the playing row's updates.
        if (holder == currentHolder) {
            handler.removeMessages(1845);
        }
        holder.seekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorSeekBarAudio), PorterDuff.Mode.SRC_IN);
        holder.seekBar.getThumb().setColorFilter(context.getResources().getColor(R.color.colorSeekBarAudio), PorterDuff.Mode.SRC_IN);

        holder.seekBar.setEnabled(false);
        holder.seekBar.setProgress(0);
        holder.playPauseButton.setImageResource(R.drawable.svg_play_audio_icon);
    }

    private void updateHolder(AudioHolder holder) {
        holder.seekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorSeekBarAudio), PorterDuff.Mode.SRC_IN);
        holder.seekBar.getThumb().setColorFilter(context.getResources().getColor(R.color.colorSeekBarAudio), PorterDuff.Mode.SRC_IN);

        // With no player (the file could not be prepared) the row keeps the idle look.
        if (player == null) {
            resetHolder(holder);
            return;
        }
        // The bar's units are milliseconds: for a 30000 ms file at 12000 ms, the thumb sits at 40
        // percent.
        holder.seekBar.setMax(player.getDuration());
        holder.seekBar.setProgress(player.getCurrentPosition());

        holder.seekBar.setEnabled(true);

        if (player.isPlaying()) {
            // Schedules the first tick; handleMessage keeps rescheduling from here.
            handler.sendEmptyMessageDelayed(1845, 100);
            holder.playPauseButton.setImageResource(R.drawable.svg_pause_aud_icon);
        } else {
            handler.removeMessages(1845);
            holder.playPauseButton.setImageResource(R.drawable.svg_play_audio_icon);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(AudioHolder holder, @SuppressLint("RecyclerView") int position) {
        // Rebinding the loaded position points currentHolder at the new view so ticks update what
        // is visible. Every other row is reset because holders are reused.
        if (position == playingPosition) {
            currentHolder = holder;
            updateHolder(holder);
        } else {
            resetHolder(holder);
        }

        File displayFile = files.get(position);

        // The eye marker appears only for files whose path lies inside the hidden audio folder.
        if(displayFile.getPath().contains("/WhatsDelete/.WhatsDelete Audio")){
            holder.hiddenEyeView.setVisibility(View.VISIBLE);
        }else{
            holder.hiddenEyeView.setVisibility(View.GONE);
        }

        try {
            // Shows the last-modified time on a 12-hour clock, with seconds and an AM/PM marker.
            holder.dateText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa").format(new Date(displayFile.lastModified())));
        } catch (Exception e) {
        }

        // allFiles is read at the same index as files, so the two lists must be aligned. Selection
        // is tested with File.equals, which compares pathnames.
        final File item = allFiles.get(position);
        if (selectedFiles.contains(item)) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(context).inflate(R.layout.rowforaudioactivity, parent, false));
    }

    @Override
    public void onViewRecycled(AudioHolder holder) {
        super.onViewRecycled(holder);

        // If the recycled view showed the loaded file, its UI is reset and unlinked. Playback
        // continues, and the row is reattached when that position binds again.
        if (playingPosition == holder.getAdapterPosition()) {
            resetHolder(holder);
            currentHolder = null;
        }
    }

    /**
     * Does nothing when no player exists; otherwise it releases the player and idles the row.
     */
    public void stopAudio() {
        if (player != null) {
            stopPlayback();
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message codes return false, so the Handler does not treat them as handled.
        if (msg.what != 1845)
            return false;
            
        // Each tick reads the live position and queues the next tick 100 ms later. The loop ends
        // only when a pending 1845 message is removed.
        currentHolder.seekBar.setProgress(player.getCurrentPosition());
        handler.sendEmptyMessageDelayed(1845, 100);
        return true;
    }

    class AudioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        SeekBar seekBar;
        ImageView playPauseButton;
        CircleImageView circleImage;
        TextView dateText;
        TextView durationText;
        RelativeLayout itemLayout;
        ImageView hiddenEyeView;

        AudioHolder(View itemView) {
            super(itemView);

            playPauseButton = itemView.findViewById(R.id.iv_play_pause);
            playPauseButton.setOnClickListener(this);
            seekBar = itemView.findViewById(R.id.sb_seekbar);
            hiddenEyeView = itemView.findViewById(R.id.iv_hidden_eye);

            circleImage = itemView.findViewById(R.id.iv_circle);
            dateText = itemView.findViewById(R.id.tv_date);
            durationText = itemView.findViewById(R.id.tv_duration);
            itemLayout = itemView.findViewById(R.id.ll_listitem);

            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same row: toggle between pause and resume. If create had failed, player is null and
            // the tap only refreshes the idle look.
            if (getAdapterPosition() == playingPosition) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                }
            } else {
                // New row: record the position, idle the old row and release its player, then
                // create a player for this file.
                playingPosition = getAdapterPosition();
                if (player != null) {
                    if (currentHolder != null) {
                        resetHolder(currentHolder);
                    }
                    player.release();
                }
                currentHolder = this;
                playAudio(files.get(playingPosition).getAbsolutePath());
            }

            // Refreshes the icon, the bar range and the tick scheduling to match whether the
            // player is now playing.
            updateHolder(currentHolder);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the tick's own setProgress calls arrive with fromUser false
            // and must not seek. resetHolder disables the bar, so idle rows take no drags.
            if (fromUser) {
                player.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
