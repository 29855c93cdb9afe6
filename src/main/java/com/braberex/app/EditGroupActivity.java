/*
 * Shows one group for editing, or starts a new one, and sends each change straight to the cloud
 * API. onCreate reads the group id, owner id and name from the launching intent. With an id it
 * loads the members into EditGroupAdapter; without one it generates a fresh id, so later saves and
 * member picks all refer to one group. Each edit of the name field saves the whole group. The exit
 * and delete buttons confirm through a dialog before calling the API. The ways out reopen
 * GroupActivity or GroupMemberSelectActivity with the same three extras.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Groups;
import com.braberex.model.Member;
import com.braberex.model.User;

import java.util.List;

/**
 * Edits one group, or creates one when no "com.braberex.group.groupid" extra arrives. In create
 * mode the member list, its adapter and the title are never set up, so members stays null.
 */
public class EditGroupActivity extends AppCompatActivity {

    /**
     * Signed-in user, read from the local database in initApp; its uuid is written as updatedBy on
     * the save, exit and delete requests built here.
     */
    private User user;
    /**
     * Taken from the intent, or generated in onCreate for a new group, so in both modes it is set
     * before any button or text change can send it.
     */
    private String groupID;
    private String groupName;
    /**
     * Null for a new group. saveGroupChange then names the current user as owner, and
     * handleDeleteGroup shows the delete button.
     */
    private String ownerID;

    private TextView editGroup_pagetitle_bt;
    private EditText editGroup_name_EditTxt;
    private ListView group_member_listView;
    private API cloudAPI;
    private DatabaseAccess dbAccess;
    /**
     * Read by the row click listener, which maps a clicked position back to a member.
     */
    private List<Member> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);

        // Must run first: both branches below call cloudAPI, and handleDeleteGroup reads user.
        initApp();

        groupID = this.getIntent().getStringExtra("com.braberex.group.groupid");
        ownerID = this.getIntent().getStringExtra("com.braberex.group.ownerid");
        groupName = this.getIntent().getStringExtra("com.braberex.group.groupname");

        editGroup_pagetitle_bt = findViewById(R.id.editGroup_pagetitle_bt);
        editGroup_name_EditTxt = findViewById(R.id.editGroup_name_EditTxt);
        // Attached before the name is filled in below, so the setText in edit mode also fires it
        // once.
        editGroup_name_EditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, even a single typed character, and saves the whole group
                // each time; typing a five-letter name sends five saves.
                groupName = editGroup_name_EditTxt.getText().toString();
                editGroup_pagetitle_bt.setText(groupName);
                saveGroupChange();
            }
        });
        // The group id extra alone picks the mode: GroupActivity's add button sends no extras,
        // while its list rows send all three.
        if (groupID != null) {
            // Fetched once here; nothing in this activity reloads it later.
            this.members = cloudAPI.getGroupMemberList(groupID);

            group_member_listView = findViewById(R.id.group_member_listView);
            // A transparent selector keeps a tapped row from being highlighted.
            group_member_listView.setSelector(android.R.color.transparent);

            group_member_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes members directly, which matches the adapter because it
                    // shows members in list order.
                    Member member = members.get(position);
                    Intent newIntent = new Intent(getApplicationContext(), AddContactActivity.class);
                    // If AddContactActivity is already in the task, CLEAR_TOP closes the
                    // activities above it rather than stacking another copy on top.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.putExtra("com.braberex.contact.friendid", member.getMemberId());
                    newIntent.putExtra("com.braberex.contact.action", "addTo");
                    new OpenActivity(EditGroupActivity.this, newIntent).execute();
                }
            });

            // ownerID reaches the adapter as the admin id, which decides which member checkboxes
            // can be changed.
            EditGroupAdapter editGroupAdapter = new EditGroupAdapter(this, members, cloudAPI, user, ownerID);
            group_member_listView.setAdapter(editGroupAdapter);

            editGroup_pagetitle_bt.setText(groupName);
            // This fires the watcher, so opening an existing group saves its unchanged name once.
            editGroup_name_EditTxt.setText(groupName);
        } else {
            // New group: generate an id for it
            groupID = cloudAPI.getUUID();
        }

        ImageButton goBackBt
                = findViewById(R.id.editGroup_goToProviousBt);
        goBackBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                goToPreviousePage();
            }
        });

        Button addNewMember = findViewById(R.id.group_addNewMember_btn);
        addNewMember.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                goToGroupMemberSelect();
            }
        });

        // handleDeleteGroup reads ownerID, so it must come after the extras are read above.
        handleExitGroup();
        handleDeleteGroup();
    }

    /**
     * Resolves the row through the list view's adapter rather than members, and opens
     * ContactSettingActivity with that member's id. It needs edit mode, because only then does the
     * list view have an adapter.
     */
    public void showMemberInfo(int position) {
        Member member = (Member) group_member_listView.getItemAtPosition(position);
        Intent newIntent = new Intent(this.getApplicationContext(),ContactSettingActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", member.getMemberId());
        new OpenActivity(this,newIntent).execute();
    }

    private void handleExitGroup(){
        Button exitGroup = findViewById(R.id.group_exit_btn);
        exitGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitGroupMsg();
            }
        });
    }

    /**
     * Asks for confirmation. Only OK removes the current user from the group, using a Member that
     * carries just the group id, the user's uuid as member id and the user as updater; it then
     * returns to the group list.
     */
    private void exitGroupMsg(){
        new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.warning))
                .setMessage(getApplicationContext().getString(R.string.deleteconfirmation))

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Member member = new Member();
                        member.setGroupId(groupID);
                        member.setMemberId(user.getUuid());
                        member.setUpdatedBy(user.getUuid());

                        cloudAPI.exitGroup(member);

                        goToPreviousePage();
                    }
                })

                // An empty listener just lets the button dismiss the dialog.
                .setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Every way back to the group list (back button, leaving, deleting) goes through this launch
     * of GroupActivity.
     */
    private void goToPreviousePage() {
        Intent newIntent = new Intent(getApplicationContext(), GroupActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new OpenActivity(this,newIntent).execute();
    }

    /**
     * The button starts invisible and is shown only when there is no owner yet (a new group) or
     * the user is the owner. For example, ownerID "u2" with user "u1" keeps it hidden.
     */
    private void handleDeleteGroup(){
        Button deleteGroup = findViewById(R.id.group_delete_btn);
        deleteGroup.setVisibility(View.INVISIBLE);

        if (ownerID == null || ownerID.equals(user.getUuid())) {
            deleteGroup.setVisibility(View.VISIBLE);
        }

        // The listener is attached even while the button is hidden; an invisible view takes no
        // taps.
        deleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteGroupMsg();
            }
        });
    }

    /**
     * On OK, sends a Groups holding the id, the owner id as read from the intent (null for a new
     * group) and the user as updater, then returns to the group list.
     */
    private void deleteGroupMsg(){
        new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.warning))
                .setMessage(getApplicationContext().getString(R.string.deleteconfirmation))

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Groups group = new Groups();
                        group.setGroupId(groupID);
                        group.setOwnerId(ownerID);
                        group.setUpdatedBy(user.getUuid());

                        cloudAPI.removeGroup(group);

                        goToPreviousePage();
                    }
                })

                // An empty listener just lets the button dismiss the dialog.
                .setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Passes the current state on so GroupMemberSelectActivity can send it back. For a new group
     * this means the generated id, a null owner and whatever name was typed.
     */
    private void goToGroupMemberSelect() {
        Intent newIntent = new Intent(this, GroupMemberSelectActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("com.braberex.group.groupid", groupID);
        newIntent.putExtra("com.braberex.group.ownerid", ownerID);
        newIntent.putExtra("com.braberex.group.groupname", groupName);
        new OpenActivity(this,newIntent).execute();
    }

    /**
     * Builds the full group from the current fields rather than the intent. With ownerID null and
     * user uuid "u1", the owner sent is "u1", while ownerID itself stays null, so later deletes
     * still send a null owner.
     */
    private void saveGroupChange(){
        Groups group = new Groups();
        group.setGroupId(groupID);
        if (ownerID == null) {
            group.setOwnerId(user.getUuid());
        } else {
            group.setOwnerId(ownerID);
        }
        group.setUpdatedBy(user.getUuid());
        // Reads the field itself rather than groupName; the watcher sets both to the same text
        // just before calling this.
        group.setGroupName(editGroup_name_EditTxt.getText().toString());

        cloudAPI.saveGroup(group);
    }

    public void closeCurrentPage() {
        finish();
    }
    /**
     * Creates an API client for this activity and loads the stored user, which every request here
     * needs.
     */
    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }
}
