/*
 * Binds messages as simple rows showing the trimmed text and its time of day, and tints a row when
 * the entry at the same index of items is in selectedItems. It reuses the chat row layout but
 * fills only one text view and one time view.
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

import com.brarifen.CustomViews.CustomTextView;

import java.util.ArrayList;
import java.util.List;

import database.ChatMessage;
import app.util.AppUtils;

import the.hexcoders.whatsdelete.pro.R;

public class ChatSummaryAdapter extends RecyclerView.Adapter<ChatSummaryAdapter.ChatSummaryHolder> {

    private List<ChatMessage> messages = new ArrayList<>();
    Context context;
    public List<ChatMessage> items;
    public List<ChatMessage> selectedItems;

    public ChatSummaryAdapter(Context context, List<ChatMessage> messages, List<ChatMessage> all_items, List<ChatMessage> selected_items) {
        this.context = context;
        // Unlike ChatMessageAdapter, there is no null fallback, so messages must be non-null
        // before getItemCount runs.
        this.messages = messages;
        this.items = all_items;
        this.selectedItems = selected_items;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(ChatSummaryHolder holder, int position) {
        String message = messages.get(position).getMessage();
        String dateTime = messages.get(position).getDateTime();
        holder.messageText.setText(message.trim());
        // Converts dateTime to a 12-hour time with an AM/PM marker.
        holder.timeText.setText(AppUtils.convertDateFormat(dateTime, "hh:mm aaa"));

        // items is indexed by the same position as messages, so both lists need the same order and
        // at least as many entries.
        final ChatMessage item = items.get(position);
        if (selectedItems.contains(item)) {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_state));
        } else {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_normal_state));
        }
    }

    @Override
    public ChatSummaryHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rowforallchatactivity, viewGroup, false);
        return new ChatSummaryHolder(view);
    }

    class ChatSummaryHolder extends RecyclerView.ViewHolder {
        /**
         * Only the receiver-side views of the shared layout are looked up; the sender views keep
         * whatever the layout declares.
         */
        RelativeLayout rowLayout;
        CustomTextView messageText;
        TextView timeText;

        ChatSummaryHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.ll_listitem);
            messageText = view.findViewById(R.id.textview_message);
            timeText = view.findViewById(R.id.textviewtime);
        }
    }
}
