/*
 * Lists the groups returned for the signed-in user and routes to EditGroupActivity. Tapping a row
 * opens that group with its id, owner and name as extras, which puts EditGroupActivity in edit
 * mode. The add button opens it with no extras, which puts it in create mode. The list is fetched
 * only once, in onCreate.
 */
package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Groups;
import com.braberex.model.User;

import java.util.List;

public class GroupActivity extends AppCompatActivity {

    private User user;
    private ListView group_listView;
    private API cloudAPI;
    private DatabaseAccess dbAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        initApp();

        // user must already be loaded by initApp, because its uuid selects which groups are
        // fetched.
        List<Groups> groups = cloudAPI.getOwnerGroupList(user.getUuid());

        //Load group list view
        group_listView = findViewById(R.id.group_listView);
        group_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showGroupInfo(position);
            }
        });

        // The adapter keeps this list; showGroupInfo reads rows back from it through the list
        // view.
        GroupAdapter groupAdapter = new GroupAdapter(this, groups);
        group_listView.setAdapter(groupAdapter);

        //Close this page and go back.
        ImageButton groupGoback
                = findViewById(R.id.group_goToProviousBt);
        groupGoback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Back finishes this activity rather than starting another one.
                closeCurrentPage();
            }
        });

        ImageView addNewGroup
                = findViewById(R.id.group_addNew_btn);
        addNewGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Intent newIntent = new Intent(getApplicationContext(), EditGroupActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new OpenActivity(GroupActivity.this,newIntent).execute();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showGroupInfo(int position) {
        // The position comes from the row click listener and matches the adapter's list order, so
        // the cast always meets a Groups.
        Groups group = (Groups) group_listView.getItemAtPosition(position);
        Intent newIntent = new Intent(this,EditGroupActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("com.braberex.group.groupid", group.getGroupId());
        newIntent.putExtra("com.braberex.group.ownerid", group.getOwnerId());
        newIntent.putExtra("com.braberex.group.groupname", group.getGroupName());
        new OpenActivity(this,newIntent).execute();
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
