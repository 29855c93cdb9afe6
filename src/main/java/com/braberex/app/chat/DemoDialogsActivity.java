/*
 * Base screen for the dialog list. It builds the Picasso image loader used by list rows and shows
 * a dialog's name as a toast on long press. On destruction it unregisters its adapter from the
 * VTWebSocket application object.
 */
package com.braberex.app.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.braberex.app.R;
import com.braberex.app.chat.data.model.Dialog;
import com.braberex.app.chat.lib.commons.ImageLoader;
import com.braberex.app.chat.lib.dialogs.DialogsListAdapter;
import com.braberex.app.chat.utils.AppUtils;

public abstract class DemoDialogsActivity extends AppCompatActivity
        implements DialogsListAdapter.OnDialogClickListener<Dialog>,
        DialogsListAdapter.OnDialogLongClickListener<Dialog> {

    protected ImageLoader imageLoader;
    protected DialogsListAdapter<Dialog> dialogsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so subclasses must call super.onCreate before creating an adapter
        // that uses it. The same drawable serves as both placeholder and error image.
        imageLoader = (imageView, url, payload) -> {
            Picasso.get().load(url).placeholder(R.drawable.noimage50).error(R.drawable.noimage50).into(imageView);
        };
    }

    /** Leaving the list by any way other than its back button must still unregister it, as the message screen does. */
    @Override
    protected void onDestroy() {
        VTWebSocket vtWebSocket = (VTWebSocket) getApplication();
        // Clears only if the registered adapter is still this screen's, so a newer list's
        // registration is kept.
        if (dialogsAdapter != null && vtWebSocket.getDialogsAdapter() == dialogsAdapter) {
            vtWebSocket.setDialogsAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDialogLongClick(Dialog dialog) {
        AppUtils.showToast(this, dialog.getDialogName(), false);
    }

    @Override
    public void onDialogClick(Dialog dialog) {
    }
}
