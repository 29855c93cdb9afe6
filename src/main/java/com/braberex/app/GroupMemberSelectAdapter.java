/*
 * Builds one row per candidate, with name, photo and a checkbox. Ticking adds the person to the
 * group on the server and unticking removes them again. There is no permission check here, so any
 * box can be toggled. The added set remembers ticks so that a freshly inflated row shows the right
 * state.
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

public class GroupMemberSelectAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Member> members;
    /**
     * Holds only the box of the last built row; the listener works from its own button argument.
     */
    private CheckBox vtgroupMember_checkBox;
    private API cloudAPI;
    private User user;
    private String groupId;
    // People ticked here, so a row built again shows them ticked.
    private final Set<Member> added = new HashSet<>();

    public GroupMemberSelectAdapter(Context context, List<Member> members, API cloudAPI, User user, String groupId) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        this.cloudAPI = cloudAPI;
        this.user = user;
        this.groupId = groupId;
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
            // A new view on every call, so each row gets exactly one listener.
            final View vi = mInflater.inflate(R.layout.group_member_select_details, null);
            Member member = members.get(position);

            TextView txtView = vi.findViewById(R.id.groupMember_name_TxtView);
            txtView.setText(member.getFirstName() + " " + member.getLastName());

            vtgroupMember_checkBox = vi.findViewById(R.id.vtgroupMember_checkBox);
            // Restored before the listener is attached, so nothing is sent.
            vtgroupMember_checkBox.setChecked(added.contains(member));
            vtgroupMember_checkBox.setTag(Integer.valueOf(position));
            vtgroupMember_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    // The position comes back from the tag set above, as an Integer unboxed to
                    // int.
                    int position = (int) btn.getTag();
                    Member member = members.get(position);
                    // The member object is changed in place before either call, to carry the group
                    // id and the current user as both adder and updater. For example, user "u1"
                    // ticking a row sends addGroupMember with addedBy "u1", which later lets "u1"
                    // untick that member in EditGroupAdapter.
                    member.setGroupId(groupId);
                    member.setMemberId(member.getMemberId());
                    member.setUpdatedBy(user.getUuid());
                    member.setAddedBy(user.getUuid());

                    if (isChecked) {
                        cloudAPI.addGroupMember(member);
                        added.add(member);
                    } else {
                        cloudAPI.removeGroupMember(member);
                        added.remove(member);
                    }
                }
            });
            // The box already holds this state, so this causes no change and the listener does not
            // fire.
            vtgroupMember_checkBox.setChecked(added.contains(member));
            RoundRectCornerImageView userImageView
                    = vi.findViewById(R.id.groupMember_userImage_ImageView);

            // For member id "m7" this gives the server URL followed by "/getImage/m7*80.jpg/".
            String url = cloudAPI.getServerURL() + "/getImage/" + member.getMemberId() + "*80.jpg/";
            new DownloadImageTask(userImageView).execute(url);

            return vi;

        } catch (Exception ex) {
            Log.e("GroupMemberAdapter:", ex.getMessage());
            return null;
        }
    }
}
