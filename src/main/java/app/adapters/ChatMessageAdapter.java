/*
 * Binds chat messages into rows that show either a left or a right bubble, depending on the
 * message's from field, with the time of day under the text. It also writes a date into the static
 * dateText view of OpenSingleChatActivity: once from the last message at construction, and again
 * on every bind. That header therefore follows whichever row was bound most recently. A row is
 * tinted when the entry at the same index of items is in selectedItems.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.CustomViews.CustomTextView;

import java.util.ArrayList;
import java.util.List;

import database.ChatMessage;
import app.util.AppUtils;

import the.hexcoders.whatsdelete.pro.R;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageHolder> {

    private List<ChatMessage> messages = new ArrayList<>();
    Context context;
    public List<ChatMessage> items;
    public List<ChatMessage> selectedItems;

    public ChatMessageAdapter(Context context, List<ChatMessage> messages, List<ChatMessage> all_items, List<ChatMessage> selected_items) {
        this.context = context;
        // A null list becomes empty, so getItemCount returns 0 instead of throwing.
        this.messages = messages == null ? new ArrayList<>() : messages;
        this.items = all_items;
        this.selectedItems = selected_items;

        // For an empty list, lastPosition is -1 and the header is left unchanged.
        int lastPosition = this.messages.size() - 1;
        if (lastPosition >= 0) {
            OpenSingleChatActivity.dateText.setText(AppUtils.convertDateFormat(this.messages.get(lastPosition).getDateTime(), "MMM dd,yyyy"));
        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(ChatMessageHolder holder, int position) {
        String message = messages.get(position).getMessage();
        String dateTime = messages.get(position).getDateTime();
        String from = messages.get(position).getFrom();
        OpenSingleChatActivity.dateText.setText(AppUtils.convertDateFormat(dateTime, "MMM dd,yyyy"));
        // A from value of "0" selects the receiver bubble; any other value selects the sender
        // bubble. from must be non-null, since equals is called on it.
        if (from.equals("0")) {
            // Both layouts are set on every bind, because recycled holders keep the visibility
            // left by their previous message.
            holder.receiverLayout.setVisibility(View.VISIBLE);
            holder.senderLayout.setVisibility(View.GONE);
            holder.messageText.setText(message.trim());
            holder.timeText.setText(AppUtils.convertDateFormat(dateTime, "hh:mm aaa"));
        } else {
            holder.senderLayout.setVisibility(View.VISIBLE);
            holder.receiverLayout.setVisibility(View.GONE);
            holder.senderMessageText.setText(message.trim());
            holder.senderTimeText.setText(AppUtils.convertDateFormat(dateTime, "hh:mm aaa"));
        }

        // items must be aligned with messages by index; the contains check uses
        // ChatMessage.equals.
        final ChatMessage item = items.get(position);
        if (selectedItems.contains(item)) {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    @Override
    public ChatMessageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rowforallchatactivity, viewGroup, false);
        return new ChatMessageHolder(view);
    }

    class ChatMessageHolder extends RecyclerView.ViewHolder {
        /**
         * Views for both bubble sides, plus the whole row, which receives the selection tint.
         */
        RelativeLayout rowLayout;
        CustomTextView messageText;
        TextView timeText;
        CustomTextView senderMessageText;
        TextView senderTimeText;
        RelativeLayout receiverLayout;
        RelativeLayout senderLayout;


        ChatMessageHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.ll_listitem);
            messageText = view.findViewById(R.id.textview_message);
            timeText = view.findViewById(R.id.textviewtime);
            senderMessageText = view.findViewById(R.id.textview_message_sender);
            senderTimeText = view.findViewById(R.id.textviewtime_sender);
            receiverLayout = view.findViewById(R.id.layout_receiver);
            senderLayout = view.findViewById(R.id.layout_sender);
        }
    }
}
