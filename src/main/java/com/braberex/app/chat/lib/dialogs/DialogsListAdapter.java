package com.braberex.app.chat.lib.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braberex.app.R;
import com.braberex.app.chat.lib.commons.ImageLoader;
import com.braberex.app.chat.lib.commons.models.IDialog;
import com.braberex.app.chat.lib.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the dialog list: photo, name, last message, its time and the unread count. Dialogs are
 * matched by id, ignoring case. The most recently active dialog is at the top.
 */
public class DialogsListAdapter<DIALOG extends IDialog>
        extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    private List<DIALOG> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

    public DialogsListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void addItem(DIALOG dialog) {
        items.add(0, dialog);
        notifyItemInserted(0);
    }

    public boolean isChattorExist(String dialogId) {
        return indexOf(dialogId) >= 0;
    }

    /**
     * Sets the last message of the dialog and moves it to the top. Unless isCurrentDialog is
     * true, the message also counts as unread. An unknown id changes nothing.
     */
    @SuppressWarnings("unchecked")
    public void updateDialogWithMessage(String dialogId, IMessage message, boolean isCurrentDialog) {
        int position = indexOf(dialogId);
        if (position < 0) {
            return;
        }
        DIALOG dialog = items.get(position);
        dialog.setLastMessage(message);
        if (!isCurrentDialog) {
            dialog.setUnreadCount(dialog.getUnreadCount() + 1);
        }
        if (position > 0) {
            items.remove(position);
            items.add(0, dialog);
            notifyItemMoved(position, 0);
        }
        notifyItemChanged(0);
    }

    public void removeUnreadCount(String dialogId) {
        int position = indexOf(dialogId);
        if (position >= 0) {
            items.get(position).setUnreadCount(0);
            notifyItemChanged(position);
        }
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        this.onDialogClickListener = listener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> listener) {
        this.onDialogLongClickListener = listener;
    }

    private int indexOf(String dialogId) {
        if (dialogId == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (dialogId.equalsIgnoreCase(items.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog, parent, false);
        return new DialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        final DIALOG dialog = items.get(position);
        holder.name.setText(dialog.getDialogName());

        String photo = dialog.getDialogPhoto();
        // Picasso refuses an empty path, so an empty photo shows the placeholder instead.
        if (imageLoader != null && photo != null && !photo.trim().isEmpty()) {
            imageLoader.loadImage(holder.avatar, photo, null);
        } else {
            holder.avatar.setImageResource(R.drawable.noimage50);
        }

        IMessage lastMessage = dialog.getLastMessage();
        String text = "";
        String date = "";
        if (lastMessage != null) {
            if (lastMessage.getText() != null) {
                text = lastMessage.getText();
            }
            if (lastMessage.getCreatedAt() != null) {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastMessage.getCreatedAt());
            }
        }
        holder.lastMessage.setText(text);
        holder.date.setText(date);

        int unread = dialog.getUnreadCount();
        holder.unreadBubble.setText(String.valueOf(unread));
        holder.unreadBubble.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDialogClickListener != null) {
                    onDialogClickListener.onDialogClick(dialog);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (onDialogLongClickListener != null) {
                    onDialogLongClickListener.onDialogLongClick(dialog);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView lastMessage;
        TextView date;
        TextView unreadBubble;

        DialogViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.dialogAvatar);
            name = (TextView) itemView.findViewById(R.id.dialogName);
            lastMessage = (TextView) itemView.findViewById(R.id.dialogLastMessage);
            date = (TextView) itemView.findViewById(R.id.dialogDate);
            unreadBubble = (TextView) itemView.findViewById(R.id.dialogUnreadCount);
        }
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }
}
