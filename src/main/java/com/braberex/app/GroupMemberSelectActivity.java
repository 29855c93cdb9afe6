/*
 * Lets the user add people to a group. It reads the group id, owner id and name passed from
 * EditGroupActivity and shows the name as the title. It then lists the people returned by
 * getNonGroupMemberList for that group and user, and GroupMemberSelectAdapter toggles each on the
 * server. The back button starts EditGroupActivity again with the same three extras.
 */
package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Member;
import com.braberex.model.User;

import java.util.List;

public class GroupMemberSelectActivity extends AppCompatActivity {
    private User user;
    private String groupid;
    private String ownerID;
    private String groupName;
    private API cloudAPI;
    private DatabaseAccess dbAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_select);

        initApp();

        groupid = this.getIntent().getStringExtra("com.braberex.group.groupid");
        ownerID = this.getIntent().getStringExtra("com.braberex.group.ownerid");
        groupName = this.getIntent().getStringExtra("com.braberex.group.groupname");

        TextView groupMember_pagetitle_bt = findViewById(R.id.groupMember_pagetitle_bt);
        groupMember_pagetitle_bt.setText(groupName);

        // Fetched once; ticking a person does not remove them from this list.
        List<Member> members = cloudAPI.getNonGroupMemberList(groupid, user.getUuid());
        ListView group_member_listView = findViewById(R.id.groupMember_member_listView);
        GroupMemberSelectAdapter groupMemberAdapter = new GroupMemberSelectAdapter(this, members, cloudAPI, user, groupid);
        group_member_listView.setAdapter(groupMemberAdapter);

        ImageButton goBackBt
                = findViewById(R.id.groupMember_goToProviousBt);
        goBackBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Because a group id is always passed, EditGroupActivity opens in edit mode, also
                // for a group that was new before; ownerID stays null in that case.
                Intent newIntent = new Intent(getApplicationContext(), EditGroupActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.putExtra("com.braberex.group.groupid", groupid);
                newIntent.putExtra("com.braberex.group.ownerid", ownerID);
                newIntent.putExtra("com.braberex.group.groupname", groupName);
                new OpenActivity(GroupMemberSelectActivity.this, newIntent).execute();
            }
        });
    }

    public void closeCurrentPage() {
        finish();
    }

    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }
}
