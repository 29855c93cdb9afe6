/*
 * Binds each pending Friends entry to an inflated create_new_details row with the full name, an
 * avatar download and accept and reject buttons. Both buttons call acceptNewFriend with the stored
 * user's uuid and the friend id, 1 for accept and -1 for reject, then disable themselves. The
 * friends list is kept as given, so rows stay after a decision.
 */
package com.braberex.app;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.User;

import java.util.List;

public class CreateNewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Friends> friends;
    private API cloudAPI;
    private User user;

    public CreateNewAdapter(Context context, List<Friends> friends, API cloudAPI, User user) {
        // The context is used only to obtain the inflater.
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.friends = friends;
        this.cloudAPI = cloudAPI;
        this.user = user;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int i) {
        return friends.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row is inflated on every call without reusing convertView, so each bind also
            // starts a fresh avatar download.
            View view = mInflater.inflate(R.layout.create_new_details, null);
            Friends friend = friends.get(position);

            TextView createNew_name_TxtView = view.findViewById(R.id.createNew_name_TxtView);
            createNew_name_TxtView.setText(friend.getFirstName() + " " + friend.getLastName());

            RoundRectCornerImageView createNew_user_ImageView = view.findViewById(R.id.createNew_user_ImageView);

            // The avatar is fetched by friend id with the "*80.jpg" suffix.
            String imageurl = cloudAPI.getServerURL() + "/getImage/" + friend.getFriendId() + "*80.jpg" + "/";
            new DownloadImageTask(createNew_user_ImageView).execute(imageurl);

            Button createNew_accept_btn = view.findViewById(R.id.createNew_accept_btn);
            // The position is stored in the tag and read back on click to find which friend the
            // button belongs to.
            createNew_accept_btn.setTag(position);
            createNew_accept_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Button createNew_accept_btn = (Button) v;
                    createNew_accept_btn.setTextColor(Color.parseColor("#a3a2a2"));
                    // Disabling and recolouring stops a second tap on this row from sending again.
                    createNew_accept_btn.setEnabled(false);

                    int position = (int) v.getTag();
                    Friends accept_friend = friends.get(position);
                    // The last argument 1 marks acceptance.
                    cloudAPI.acceptNewFriend(user.getUuid(),accept_friend.getFriendId(),1);

                }
            });

            Button createNew_reject_btn = view.findViewById(R.id.createNew_reject_btn);
            createNew_reject_btn.setTag(position);
            createNew_reject_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Button createNew_reject_btn = (Button) v;
                    createNew_reject_btn.setEnabled(false);
                    createNew_reject_btn.setTextColor(Color.parseColor("#a3a2a2"));

                    int position = (int) v.getTag();
                    Friends reject_friend = friends.get(position);
                    // The same server call with -1 marks rejection.
                    cloudAPI.acceptNewFriend(user.getUuid(),reject_friend.getFriendId(),-1);
                }
            });

            return view;
        }
        catch (Exception ex)
        {
            // Any exception while building the row is logged, and null is returned to the
            // ListView.
            Log.e("CreateNewAdapter:",ex.getMessage());
            return null;
        }

    }
}
