/*
 * Builds the rows of the pointer list from Friends entries, each with a name, a date or group
 * label, a picture, an online mark and an info button. An entry with a non-empty timestamp is
 * shown as a friend, with its server picture and its timestamp formatted as a date. An entry
 * without one is shown as a group, with a fixed icon and label. The info button opens
 * ContactSettingActivity for the entry, and the row click itself is left to the list view's own
 * listener.
 */
package com.braberex.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class PointerAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Friends> friends;
    private API cloudAPI;
    private Context context;

    public PointerAdapter(Context context, List<Friends> friends, API cloudAPI) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.friends = friends;
        this.cloudAPI = cloudAPI;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        if (friends != null) {
            return friends.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not guard against a null list.
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View lsView = null;
        try {
            // A new row is inflated on each call and convertView is not reused.
            lsView = mInflater.inflate(R.layout.pointer_details, null);

            final Friends f = friends.get(i);

            TextView name_TxtView = lsView.findViewById(R.id.pointer_name_TxtView);
            name_TxtView.setText(f.getFirstName() + " " + f.getLastName());

            TextView date_TxtView = lsView.findViewById(R.id.pointer_date_TxtView);

            ImageButton info_btn = lsView.findViewById(R.id.pointer_information_btn);
            info_btn.setTag(i);
            // A focusable button inside a ListView row stops the row from receiving item clicks,
            // so it is made non-focusable to keep the row click working.
            info_btn.setFocusable(false);

            info_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the row position, which picks the entry that was clicked.
                    int position = (Integer) v.getTag();
                    Friends f = friends.get(position);

                    Intent settingIntent = new Intent(context, ContactSettingActivity.class);

                    settingIntent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", f.getFriendId());
                    context.startActivity(settingIntent);
                }
            });

            ImageView sign_ImageView = lsView.findViewById(R.id.pointer_sign_ImageView);
            sign_ImageView.setFocusable(false);

            // Offline entries keep whatever image the layout gives the sign view.
            if (f.isOnline()) {
                sign_ImageView.setImageResource(R.drawable.logo_blue35);
            }

            RoundRectCornerImageView picture_ImageView = lsView.findViewById(R.id.pointer_userImage_ImageView);

            if (f.getTimestamp() != null && !f.getTimestamp().equals("")) {
                String address = cloudAPI.getServerURL() + "/getImage/" + f.getFriendId() + "*80.jpg/";
                new DownloadImageTask(picture_ImageView).execute(address);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar c = Calendar.getInstance();
                // The timestamp is epoch milliseconds as a decimal string, formatted in the
                // device's default time zone; non-numeric text throws into the catch block below.
                c.setTimeInMillis(Long.parseLong(f.getTimestamp()));
                date_TxtView.setText(dateFormat.format(c.getTime()));
            } else {
                picture_ImageView.setImageResource(R.drawable.group50);
                date_TxtView.setText(context.getString(R.string.group) );
            }

        } catch (Exception e) {
            Log.e("GroupMemberAdapter:", e.getMessage());
            // Any failure while building the row returns null rather than the partly built row.
            return null;
        }

        return lsView;
    }
}
