/*
 * Builds one row per group member for EditGroupActivity, each showing the name, a photo and a
 * checkbox. Toggling the box removes that member on the server or adds them back. A row is
 * inflated afresh on every getView call, and the removed set carries each untick across rebuilds
 * so scrolling does not reset a box. The same permission test runs twice: once to enable the box
 * and again inside its listener.
 */
package com.braberex.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Member;
import com.braberex.model.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditGroupAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Member> members;
    /**
     * Holds only the box of the row built last; each listener works from its own button argument
     * instead.
     */
    private CheckBox editGroup_checkBox;
    private API cloudAPI;
    private User user;
    /**
     * Owner id from EditGroupActivity; a user matching it may change any box except their own.
     */
    private String groupAdminID;
    private int cPosition;
    // Members unticked here, so a row built again shows them unticked.
    private final Set<Member> removed = new HashSet<>();

    public EditGroupAdapter(Context context, List<Member> members, API cloudAPI, User user, String groupAdminID) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        this.cloudAPI = cloudAPI;
        this.user = user;
        this.groupAdminID = groupAdminID;
    }

    @Override
    public int getCount(){
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // convertView is ignored, so each call inflates a new view and attaches a new
            // listener.
            final View vi = mInflater.inflate(R.layout.edit_group_details, null);
            Member member = members.get(position);
            TextView txtView = vi.findViewById(R.id.editGroup_name_TxtView);
            txtView.setText(member.getFirstName() + " " + member.getLastName());

            editGroup_checkBox = vi.findViewById(R.id.editGroup_checkBox);
            // Set before the listener is attached, so restoring the state sends no request.
            editGroup_checkBox.setChecked(!removed.contains(member));
            editGroup_checkBox.setFocusable(false);
            // Editable only by the member's adder or the group admin, and never for oneself
            editGroup_checkBox.setEnabled((member.getAddedBy().equals(user.getUuid()) || groupAdminID.equals(user.getUuid())) && !member.getMemberId().equals(user.getUuid()));
            // The position is stored on the box and read back in the listener to find the member.
            editGroup_checkBox.setTag(Integer.valueOf(position));
            editGroup_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    int position = (int) btn.getTag();
                    Member member = members.get(position);
                    // Acts on members the signed-in user added, or on any member for the group
                    // admin, never on themselves: the same rule that enables the box.
                    if ((member.getAddedBy().equals(user.getUuid()) || groupAdminID.equals(user.getUuid())) && !member.getMemberId().equals(user.getUuid())) {
                        // Example: user "u1" unticks a member added by "u1", so removeGroupMember
                        // is sent and the member joins removed. Ticking it again sends
                        // addGroupMember and takes the member out of removed.
                        member.setUpdatedBy(user.getUuid());
                        if (isChecked) {
                            // Re-adding records the current user as the adder, so by the enable
                            // rule above that user keeps the right to untick this member.
                            member.setAddedBy(user.getUuid());
                            cloudAPI.addGroupMember(member);
                            removed.remove(member);
                        } else {
                            cloudAPI.removeGroupMember(member);
                            removed.add(member);
                        }
                    }
                }
            });

            RoundRectCornerImageView userImageView = vi.findViewById(R.id.editGroup_userImage_ImageView);

            // For member id "m7" this gives the server URL followed by "/getImage/m7*80.jpg/",
            // which is handed to DownloadImageTask for this row's image view.
            String url = cloudAPI.getServerURL() + "/getImage/" + member.getMemberId() + "*80.jpg/";
            new DownloadImageTask(userImageView).execute(url);

            return vi;

        } catch (Exception ex) {
            Log.e("EditGroupAdapter:", ex.getMessage());
            return null;
        }
    }
}
