/*
 * Shows the stored user's pending new contacts, fetched from the server once in onCreate; a null
 * list finishes the screen before any view is wired. CreateNewAdapter renders the rows and handles
 * accept and reject. A row tap calls showFriendInfo and then finishes, and the two buttons lead to
 * SearchActivity or back to ContactActivity.
 */
package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.User;

import java.util.List;

public class CreateNewActivity extends AppCompatActivity {

    private ListView createNew_listView;
    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new);

        initApp();

        // Needs user, so initApp must already have run. An empty list still shows the screen, just
        // with no rows.
        List<Friends> friends = cloudAPI.getNewContactList(user.getUuid());

        if(friends==null)
        {
            closeCurrentPage();
        }
        else {
            this.createNew_listView = findViewById(R.id.createNew_listView);
            createNew_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // showFriendInfo only looks the row's Friends entry up; the screen then
                    // closes.
                    showFriendInfo(position);
                    closeCurrentPage();
                }
            });

            CreateNewAdapter createNewAdapter = new CreateNewAdapter(this, friends, cloudAPI, user);
            createNew_listView.setAdapter(createNewAdapter);

            // Add New Friend
            Button createNew_find_btn = findViewById(R.id.createNew_find_btn);
            createNew_find_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addnewIntent = new Intent(getApplicationContext(), SearchActivity.class);
                    // CLEAR_TOP makes an existing SearchActivity in the back stack come forward,
                    // closing the activities above it.
                    addnewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(addnewIntent);
                }
            });

            // go to previous
            ImageButton createNew_goToProviousBt = findViewById(R.id.createNew_goToProviousBt);
            createNew_goToProviousBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent contactIntent = new Intent(getApplicationContext(), ContactActivity.class);
                    contactIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Goes through OpenActivity, whereas the find button calls startActivity
                    // directly.
                    new OpenActivity(CreateNewActivity.this, contactIntent).execute();
                }
            });
        }
    }

    public void showFriendInfo(int position)
    {
        Friends friend = (Friends) createNew_listView.getItemAtPosition(position);
    }

    public void closeCurrentPage()
    {
        finish();
    }

    public void initApp()
    {
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }
}
