/*
 * Shows the saved chats as a RecyclerView list in which chat rows are mixed with banner ads, both
 * taken from one shared list of objects. getItemViewType picks a row type by position and item
 * class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. A chat
 * row gets its avatar from a PNG named after the chat, a background that follows the caller's
 * selection list, and its last message, time and unread badge, which loadChatDetails reads from
 * ChatDatabase on a background task and sets afterwards on the main thread.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import com.bumptech.glide.load.engine.GlideException;
import storage.StoragePaths;
import database.ChatDatabase;
import data.ChatEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder > {

        /**
         * Mixed list of ChatEntry rows and AdView objects; the adapter keeps this reference and
         * reads it on every bind, so whoever changes it must notify the adapter.
         */
        public List<Object> items;
        /**
         * Entries found in this list are drawn with the selected background; the adapter only
         * reads it, so the caller owns and updates it.
         */
        public List<ChatEntry> selectedChats;

        Context context;
        /**
         * One database helper per adapter, used only from loadChatDetails' background work.
         */
        ChatDatabase chatHelper;

        public ChatListAdapter(Context context, List<Object> items, List<ChatEntry> selectedChats){
            this.context = context;
            this.items = items;
            this.selectedChats = selectedChats;
            chatHelper = new ChatDatabase(this.context);
        }

        @Override
        public RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
             // Type 1 from getItemViewType gets the ad container layout; every other value gets a
             // chat row.
             if(viewType != 1) {
                 View v = LayoutInflater.from(parent.getContext())
                         .inflate(R.layout.rowforlistviewallchat, parent, false);
                 return new ChatListViewHolder(v);
             }else {
                 View v = LayoutInflater.from(parent.getContext())
                         .inflate(R.layout.ad_unified_chat, parent, false);
                 return new ChatListAdHolder(v);
             }
        }

        /**
         * Parses the stored time with an hour field of 0 to 11 and milliseconds, then rewrites it
         * as a 12-hour clock with an AM/PM marker. Because the input pattern has no marker, an
         * hour of 3 and minutes of 05 come out as "03:05 AM".
         */
        private String formatTime(String dateTime){
                Log.e("TimeOnly", dateTime);
                SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd K:mm:ss.SSS");
                Date oldDate = null;
                try {
                    oldDate = oldFormat.parse(dateTime);
                    Log.e("TimeOnly1", "" + oldDate);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a");
                try {
                    String formatedDate = newFormat.format(oldDate);
                    Log.e("TimeOnly2", formatedDate);
                    return formatedDate;
                }catch (Exception e){
                    return dateTime;
                }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder  holder, int position) {

            // The type is worked out again from the position with the same rule used at creation,
            // so it matches the holder class made for this row.
            int viewType = getItemViewType(position);

            if (viewType != 1) {
                ChatListViewHolder listHolder = (ChatListViewHolder) holder;;
                // A non-chat item at a type-0 position leaves the holder exactly as it was.
                if(items.get(position) instanceof ChatEntry){

                    ChatEntry entry = (ChatEntry) items.get(position);
                    // The chat's name serves as its id for the icon file, the title and every
                    // database lookup.
                    String chatId = entry.getName();

                    // The avatar path is iconsDir/<chatId>.png, so a chat named "Family"
                    // loads Family.png.
                    Glide.with(context).load(StoragePaths.iconsDir.getAbsoluteFile() + "/" + chatId + ".png").listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            // The logo is set through a Handler created on the thread that calls
                            // onLoadFailed. It runs on that thread's looper after onLoadFailed returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listHolder.avatarView.setImageResource(R.drawable.logo);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(listHolder.avatarView);

                     listHolder.nameView.setText(chatId);

                     //Last message, time and unread messages count
                     loadChatDetails(chatId, listHolder.lastMessageView, listHolder.dateView, listHolder.unreadCountView, listHolder.unreadLayout);

                    // Both branches set a color, so a recycled row never keeps the highlight of
                    // the chat it showed before.
                    if(selectedChats.contains(entry)){
                         listHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
                     }else{
                         listHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
                     }
                 }

            }else {
                if (items.get(position) instanceof AdView) {
                    ChatListAdHolder ad = (ChatListAdHolder) holder;
                    AdView adView = (AdView) items.get(position);

                    // The ad holder's root is only an empty container; it is cleared before the ad
                    // is put in.
                    ViewGroup parent = (ViewGroup) ad.itemView;
                    if (parent.getChildCount() > 0)
                        parent.removeAllViews();

                    // An Android view can have only one parent, so the AdView is detached from any
                    // container that held it before, such as another holder, before it is added
                    // here.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    parent.addView(adView);
                }
            }

        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever items are inserted or removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // Only a non-zero multiple of 5 holding something other than a ChatEntry is an ad row:
            // position 5 with an AdView gives 1, position 5 with a ChatEntry gives 0, and position
            // 0 is always 0.
            if (position != 0 && !(items.get(position) instanceof ChatEntry) && position % 5 == 0) {
                return 1;
            }
            return 0;
        }

        @SuppressLint("StaticFieldLeak")
        private void loadChatDetails(final String chatId, final TextView lastMessageView, final TextView dateView, final TextView unreadCountView, final RelativeLayout unreadLayout){
            // doInBackground runs the three queries off the main thread; onPostExecute then writes
            // the results into the views on the main thread.
            new AsyncTask<Void, Void, Void>() {
                String lastMessage, time;
                int unread;

                @Override
                protected void onPreExecute() {}

                @Override
                protected Void doInBackground(Void... arg0) {
                    lastMessage = chatHelper.getLastMessage(chatId);
                    time = chatHelper.getLastMessageTime(chatId); //time
                    unread = chatHelper.getUnreadCount(chatId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                        lastMessageView.setText(lastMessage);
                        // The stored time string is shown as a 12-hour clock time, or as raw text
                        // when it can't be parsed.
                        dateView.setText(formatTime(time));
                        // A count of zero or less hides the badge with INVISIBLE, so it still
                        // takes its space in the row.
                        if(unread > 0){
                            unreadLayout.setVisibility(View.VISIBLE);
                            unreadCountView.setText(""+unread);
                        }else{
                            unreadLayout.setVisibility(View.INVISIBLE);
                        }
                }
            }.execute();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The item at this position must be a ChatEntry; an ad item there makes the cast throw
         * ClassCastException.
         */
        public String getChatId(int position) {
            ChatEntry entry = (ChatEntry) items.get(position);
            return entry.getName(); //name
        }

    /**
     * Has no fields of its own; onBindViewHolder puts the AdView straight into itemView.
     */
    class ChatListAdHolder extends RecyclerView.ViewHolder {

        ChatListAdHolder(View itemView) {
            super(itemView);
        }
    }

        /**
         * Looks up each child view once when the holder is made, so binding does not search the
         * layout again.
         */
        class ChatListViewHolder extends RecyclerView.ViewHolder {
                TextView nameView;
            RelativeLayout circleLayout;
            ImageView avatarView;
                RelativeLayout itemLayout;
                TextView lastMessageView;
                RelativeLayout titleLayout;
                TextView dateView;
                RelativeLayout unreadLayout;
                TextView unreadCountView;

                ChatListViewHolder(final View itemView) {
                    super(itemView);
                    nameView = itemView.findViewById(R.id.tv_chat_name);
                    circleLayout = itemView.findViewById(R.id.rl_circle);
                    avatarView = itemView.findViewById(R.id.iv_circle);
                    itemLayout = itemView.findViewById(R.id.ll_listitem);

                    // Last message details
                    lastMessageView = itemView.findViewById(R.id.tv_last_message);
                    titleLayout = itemView.findViewById(R.id.rl_title_list);
                    dateView = itemView.findViewById(R.id.tv_date);
                    unreadLayout = itemView.findViewById(R.id.rl_unread_msg);
                    unreadCountView = itemView.findViewById(R.id.tv_unread_msg);


                }
        }
}
