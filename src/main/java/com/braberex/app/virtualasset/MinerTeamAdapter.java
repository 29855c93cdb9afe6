/*
 * Binds a list of team members to rows showing each member's name and an avatar downloaded from
 * the server by member ID. A tractor icon turns grey for members who have not checked in. Each
 * call inflates a new row; an error while building a row is logged and yields null.
 */
package com.braberex.app.virtualasset;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.app.DownloadImageTask;
import com.braberex.app.R;
import com.braberex.app.RoundRectCornerImageView;
import com.braberex.model.TeamMember;

import java.util.List;

public class MinerTeamAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<TeamMember> teamMembers;
    private API cloudAPI;

    public MinerTeamAdapter(Context context, List<TeamMember> teamMembers, API cloudAPI) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.teamMembers = teamMembers;
        // Holds the list by reference; getCount follows its current size, and a null list throws.
        this.cloudAPI = cloudAPI;
    }

    public int getCount() {
        return teamMembers.size();
    }

    @Override
    public Object getItem(int team_member_position) {
        return teamMembers.get(team_member_position);
    }

    @Override
    public long getItemId(int team_member_position) {
        // The position is used as the id, so ids change when members are inserted or removed.
        return team_member_position;
    }

    public View getView(final int team_member_position, View convertView, ViewGroup parent) {
        try {
            convertView = mInflater.inflate(R.layout.miner_team_member_details, null);
            final TeamMember teamMember = teamMembers.get(team_member_position);

            TextView minerNameTxtView = convertView.findViewById(R.id.mt_miner_name_TxtView);
            minerNameTxtView.setText(teamMember.getMemberName());

            final RoundRectCornerImageView imageView = convertView.findViewById(R.id.trade_land_ImageView);
            // The avatar URL is the server base, then "/getImage/", the member ID and a fixed
            // suffix. The download runs asynchronously into the view.
            String imageUri = cloudAPI.getServerURL() + "/getImage/" + teamMember.getTeamMemberID() + "*80.jpg/";

            new DownloadImageTask(imageView).execute(imageUri);

            // Checked-in members keep the layout's default tractor image; only the others get the
            // grey drawable.
            if(!teamMember.isCheckin()) {
                RoundRectCornerImageView tractorImageView = convertView.findViewById(R.id.mt_tractor_ImageView);
                tractorImageView.setImageResource (R.drawable.tractor_grey);
            }
            return convertView;
        } catch (Exception e) {
            Log.e("TeamMemberAdapter:", e.getMessage());
        }
        return null;
    }

}
