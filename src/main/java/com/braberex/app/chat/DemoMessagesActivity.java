package com.braberex.app.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.braberex.app.R;
import com.braberex.app.chat.data.model.Message;
import com.braberex.app.chat.lib.commons.ImageLoader;
import com.braberex.app.chat.lib.messages.MessagesListAdapter;

/**
 * Base for the message screen. It supplies the Picasso image loader and the list callbacks;
 * subclasses create messagesAdapter.
 */
public abstract class DemoMessagesActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener {

    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picasso refuses an empty path, so an empty url shows the placeholder instead.
        imageLoader = (imageView, url, payload) -> {
            if (url == null || url.trim().isEmpty()) {
                imageView.setImageResource(R.drawable.noimage50);
                return;
            }
            Picasso.get().load(url).placeholder(R.drawable.noimage50).error(R.drawable.noimage50).into(imageView);
        };
    }

    /**
     * Leaving the screen by any way other than its back button must still unregister it, or the
     * map would keep feeding a dead adapter and never count unread messages again.
     */
    @Override
    protected void onDestroy() {
        VTWebSocket vtWebSocket = (VTWebSocket) getApplication();
        if (messagesAdapter != null && vtWebSocket.getMessagesAdapter() == messagesAdapter) {
            vtWebSocket.setMessagesAdapter(null);
            vtWebSocket.setCurrentChattorID(null);
            vtWebSocket.setCurrentChattor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onSelectionChanged(int count) {
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // The whole history is loaded when the screen opens, so there is nothing more to load.
    }
}
