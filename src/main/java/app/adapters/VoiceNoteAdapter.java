/*
 * Lists voice-note files as rows with a play button and a seek bar, sharing one MediaPlayer across
 * the list. playingPosition, which is -1 when idle, and currentHolder record which file is loaded
 * and which view shows it. Tapping another row releases the old player and creates one for the new
 * file, while tapping the loaded row pauses or resumes it. During playback a Handler re-posts
 * message 1845 at 100 ms intervals to move the seek bar, and both resetHolder and updateHolder can
 * cancel it. The selection tint comes from checking whether the entry of allFiles at the row's
 * position is in selectedFiles.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class VoiceNoteAdapter extends RecyclerView.Adapter<VoiceNoteAdapter.VoiceNoteHolder> implements Handler.Callback {

    private Context context;

    private MediaPlayer player;
    private List<File> files;
    /**
     * -1 means no file is loaded; otherwise this is the adapter position of the loaded file.
     */
    private int playingPosition;
    /**
     * The view bound to playingPosition; handleMessage writes progress into it.
     */
    private VoiceNoteHolder currentHolder;
    private Handler handler;

    public List<File> allFiles;
    public List<File> selectedFiles;

    public VoiceNoteAdapter(Context context, List<File> files, List<File> all_files, List<File> selected_files) {
        this.context = context;
        this.files = files;
        playingPosition = -1;
        this.allFiles = all_files;
        this.selectedFiles = selected_files;
        // Created on the constructing thread's Looper with this adapter as the callback, so ticks
        // arrive on that thread in handleMessage.
        handler = new Handler(this);
    }

    /**
     * Order matters: the row reset cancels ticks only while currentHolder still matches. Releasing
     * afterwards leaves player null for the later null checks.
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

    private void playVoice(String url) {
        // A file that cannot be prepared makes create return null, and no playback starts.
        player = MediaPlayer.create(context, Uri.fromFile(new File(url)));
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion releases the player and idles the row, so the position no longer
                    // counts as loaded.
                    stopPlayback();
                }
            });
            player.start();
        }
    }

    private void resetHolder(VoiceNoteHolder holder) {
        // Pending ticks belong to the loaded row; resetting any other row leaves them running.
        if (holder == currentHolder) {
            handler.removeMessages(1845);
        }
        holder.seekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorSeekBarVoice), PorterDuff.Mode.SRC_IN);
        holder.seekBar.getThumb().setColorFilter(context.getResources().getColor(R.color.colorSeekBarVoice), PorterDuff.Mode.SRC_IN);

        holder.seekBar.setEnabled(false);
        holder.seekBar.setProgress(0);
        holder.playPauseButton.setImageResource(R.drawable.svg_play_voice_icon);
    }

    private void updateHolder(VoiceNoteHolder holder) {

        holder.seekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorSeekBarVoice), PorterDuff.Mode.SRC_IN);
        holder.seekBar.getThumb().setColorFilter(context.getResources().getColor(R.color.colorSeekBarVoice), PorterDuff.Mode.SRC_IN);

        // With no player (the file could not be prepared) the row keeps the idle look.
        if (player == null) {
            resetHolder(holder);
            return;
        }
        // Max and progress are in milliseconds: a 90000 ms note at 45000 ms puts the thumb at the
        // midpoint.
        holder.seekBar.setMax(player.getDuration());
        holder.seekBar.setProgress(player.getCurrentPosition());

        holder.seekBar.setEnabled(true);

        // A playing player starts the tick loop; a paused one cancels it so the bar stays still.
        if (player.isPlaying()) {
            handler.sendEmptyMessageDelayed(1845, 100);
            holder.playPauseButton.setImageResource(R.drawable.svg_pause_voice_icon);
        } else {
            handler.removeMessages(1845);
            holder.playPauseButton.setImageResource(R.drawable.svg_play_voice_icon);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(VoiceNoteHolder holder, @SuppressLint("RecyclerView") int position) {
        File displayFile = files.get(position);

        // The loaded row rebinds with live state and becomes currentHolder again; other rows are
        // forced idle because views are reused.
        if (position == playingPosition) {
            currentHolder = holder;
            updateHolder(holder);
        } else {
            resetHolder(holder);
        }

        // Shows the eye marker only for files inside the hidden voice-notes folder.
        if(displayFile.getPath().contains("/WhatsDelete/.WhatsDelete Voice Notes")){
            holder.hiddenEyeView.setVisibility(View.VISIBLE);
        }else{
            holder.hiddenEyeView.setVisibility(View.GONE);
        }

        try {
            holder.dateText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa").format(new Date(displayFile.lastModified())));
        } catch (Exception e) {
        }

        // allFiles must follow the same order as files; File.equals compares pathnames.
        final File item = allFiles.get(position);
        if (selectedFiles.contains(item)) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }

    }

    @Override
    public VoiceNoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoiceNoteHolder(LayoutInflater.from(context).inflate(R.layout.rowforvoiceactivity, parent, false));
    }

    @Override
    public void onViewRecycled(VoiceNoteHolder holder) {
        super.onViewRecycled(holder);

        // A recycled view that showed the loaded file is idled and unlinked without stopping
        // playback.
        if (playingPosition == holder.getAdapterPosition()) {
            resetHolder(holder);
            currentHolder = null;
        }
    }

    /**
     * Does nothing when idle; otherwise it releases the player and idles the row.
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
        // Unknown codes return false, so the Handler falls through to its own handling.
        if (msg.what != 1845) return false;
        // Copies the live position and re-queues itself 100 ms later, until removeMessages stops
        // it.
        currentHolder.seekBar.setProgress(player.getCurrentPosition());

        handler.sendEmptyMessageDelayed(1845, 100);
        return true;
    }

    class VoiceNoteHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        SeekBar seekBar;
        ImageView playPauseButton;
        TextView dateText;
        TextView durationText;
        RelativeLayout itemLayout;
        ImageView hiddenEyeView;

        VoiceNoteHolder(View itemView) {
            super(itemView);
            seekBar = itemView.findViewById(R.id.sb_seekbar);
            playPauseButton = itemView.findViewById(R.id.iv_play_pause);
            hiddenEyeView = itemView.findViewById(R.id.iv_hidden_eye);

            dateText = itemView.findViewById(R.id.tv_date);
            durationText = itemView.findViewById(R.id.tv_duration);
            itemLayout = itemView.findViewById(R.id.ll_listitem);

            playPauseButton.setOnClickListener(this);
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Toggles only when this is the loaded row and a player exists. A tap on a row whose
            // create failed falls to the else branch and tries to create the player again.
            if (getAdapterPosition() == playingPosition && player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
            } else {
                // Switching rows: store the new position, idle the previous row and free its
                // player, then load this file.
                playingPosition = getAdapterPosition();
                if (player != null) {
                    if (currentHolder != null) {
                        resetHolder(currentHolder);
                    }
                    player.release();
                }
                currentHolder = this;
                playVoice(files.get(playingPosition).getAbsolutePath());
            }

            // Syncs the icon, the bar and the tick loop with the new player state.
            updateHolder(currentHolder);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks only on user drags, ignoring the progress values set by ticks.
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
