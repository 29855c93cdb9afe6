/*
 * Adapts a list of Friends to rows showing each contact's full name and a profile thumbnail
 * downloaded from the API server. Every getView call inflates a new row. Any exception is logged
 * and gives back a null row.
 */
package com.braberex.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private List<Friends> contacts;
    private LayoutInflater mInflater;
    private API cloudAPI;

    public ContactAdapter(Context context, List<Friends> friends,API cloudAPI) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps the caller's list itself, so getCount and getView always read its current
        // contents.
        contacts = friends;
        this.cloudAPI = cloudAPI;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            // The convertView passed in is replaced by a freshly inflated row, so recycled rows
            // are never reused.
            convertView = mInflater.inflate(R.layout.contact_details, null);


            Friends contact = contacts.get(position);

            TextView nameView = convertView.findViewById(R.id.contact_name_TxtView);
            // String concatenation turns a null first or last name into the text "null".
            nameView.setText(contact.getFirstName() + " " + contact.getLastName());
            RoundRectCornerImageView imageView = convertView.findViewById(R.id.contact_userImage_ImageView);
            // The thumbnail path is keyed by the friend id, with a suffix that differs from the
            // one BlogAdapter uses.
            String imageServerURL = cloudAPI.getServerURL() + "/getImage/" + contact.getFriendId() +
                    "*80.jpg" + "/";


            //Pass the imageView , url to AsyncTask
            // The download runs in the background, so the row is returned before its picture
            // arrives.
            new DownloadImageTask(imageView).execute(imageServerURL);

        } catch (Exception e) {
            Log.e("ContactAdapter:", e.getMessage());
            return null;
        }
        return convertView;
    }
}
