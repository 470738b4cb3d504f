/*
 * Shows a list of chats mixed with banner ads in a RecyclerView, using one list of objects in
 * which ChatEntry rows and AdView items sit together. getItemViewType picks a row type by position
 * and item class, onCreateViewHolder inflates the chat or ad layout, and onBindViewHolder fills
 * it. A chat row shows an avatar loaded from a PNG named after the chat, with a fallback logo,
 * plus the chat's name and a background that follows the caller's selection list; unlike the main
 * chat list it reads nothing from a database.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import data.ChatEntry;

import java.util.List;

import the.hexcoders.whatsdelete.pro.R;

public class OtherChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder > {

    /**
     * Mixed list of ChatEntry rows and AdView objects; the adapter keeps this reference and reads
     * it on every bind, so whoever changes it must notify the adapter.
     */
    public List<Object> items;
    /**
     * Entries found in this list are drawn with the selected background; the caller owns and
     * updates it.
     */
    public List<ChatEntry> selectedChats;
    Context context;

    public OtherChatListAdapter(Context context, List<Object> items, List<ChatEntry> selectedChats){
        this.context = context;
        this.items = items;
        this.selectedChats = selectedChats;
    }

    @Override
    public RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the shared ad container layout; any other value gets the chat row layout.
        if(viewType != 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rowforlistotherchat, parent, false);
            return new OtherChatListAdapter.OtherChatViewHolder(v);
        }else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_unified_chat, parent, false);
            return new OtherChatListAdapter.OtherChatAdHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder  holder, int position) {


        // The type is worked out again from the position with the same rule, so the cast below
        // matches the holder class made for this row.
        int viewType = getItemViewType(position);

        if (viewType != 1) {
            OtherChatListAdapter.OtherChatViewHolder listHolder = (OtherChatListAdapter.OtherChatViewHolder) holder;
            // A non-chat item at a type-0 position leaves the holder as it was.
            if(items.get(position) instanceof ChatEntry){

                ChatEntry entry = (ChatEntry) items.get(position);
                String chatId = entry.getName();

            // The avatar path is iconsDir/<chatId>.png. The logo set from onLoadFailed is posted
            // through a Handler on the calling thread's looper, so it runs after onLoadFailed returns.
            Glide.with(context).load(StoragePaths.iconsDir.getAbsoluteFile() + "/" + chatId + ".png").listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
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


            // A null name leaves whatever text the recycled row already showed.
            if (chatId != null) listHolder.nameView.setText(chatId);

                // Both branches set a color, so a recycled row drops the highlight of the chat it
                // showed before.
                if(selectedChats.contains(entry)){
                    listHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
                }else{
                    listHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
                }

        }
        }else {
            if (items.get(position) instanceof AdView) {
                OtherChatListAdapter.OtherChatAdHolder ad = (OtherChatListAdapter.OtherChatAdHolder) holder;
                AdView adView = (AdView) items.get(position);

                // The ad holder's root is only a container; it is cleared before the ad is put in.
                ViewGroup parent = (ViewGroup) ad.itemView;
                if (parent.getChildCount() > 0)
                    parent.removeAllViews();

                // An Android view can have only one parent, so the AdView is detached from its
                // previous container before it is added, which would throw otherwise.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                parent.addView(adView);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Only a non-zero multiple of 5 that holds something other than a ChatEntry is an ad row:
        // position 10 with an AdView gives 1, while position 10 with a ChatEntry or position 0
        // gives 0.
        if (position != 0 && !(items.get(position) instanceof ChatEntry) && position % 5 == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The item must be a ChatEntry; an ad item at this position makes the cast throw
     * ClassCastException.
     */
    public String getChatId(int position) {
        ChatEntry entry = (ChatEntry) items.get(position);
        return entry.getName(); //name
    }

    /**
     * Has no fields of its own; binding puts the AdView straight into itemView.
     */
    class OtherChatAdHolder extends RecyclerView.ViewHolder {

        OtherChatAdHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's views once when the holder is made; this layout has no last-message, time
     * or unread views.
     */
    class OtherChatViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RelativeLayout circleLayout;
        ImageView avatarView;
        RelativeLayout itemLayout;
        RelativeLayout titleLayout;

        OtherChatViewHolder(final View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_chat_name);
            circleLayout = itemView.findViewById(R.id.rl_circle);
            avatarView = itemView.findViewById(R.id.iv_circle);
            itemLayout = itemView.findViewById(R.id.ll_listitem);
            //Title
            titleLayout = itemView.findViewById(R.id.rl_title_list);


        }
    }
}
