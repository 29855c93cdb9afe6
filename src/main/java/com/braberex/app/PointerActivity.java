/*
 * Shows the signed-in user's pointer list, fetched from the API, and lets the user open one entry
 * on the map. Picking a row hands a map intent to OpenActivity and then finishes this screen, and
 * the add button opens the contact list the same way. Because OpenActivity sees a PointerActivity
 * context, it starts the map instead of taking its finish-only branch.
 */
package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.User;

import java.util.List;

public class PointerActivity extends AppCompatActivity {
    private User user;
    private API cloudAPI;
    private DatabaseAccess dbAccess;

    private List<Friends> friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pointer);

        initApp();

        // The list may be null, in which case PointerAdapter reports no rows. It is fetched once
        // here and is not refreshed while the screen is open.
        friends = cloudAPI.getPointerList(user.getUuid());

        ListView pointerList_listView = findViewById(R.id.pointerList_pointer_listView);
        pointerList_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                PointerActivity.this.showPointInfo(position);
                PointerActivity.this.closeCurrentPage();
            }
        });

        PointerAdapter pointerAdapter = new PointerAdapter(PointerActivity.this, friends, cloudAPI);
        pointerList_listView.setAdapter(pointerAdapter);

        ImageButton pointerList_goToProviousBt = findViewById(R.id.pointerList_goToProviousBt);
        pointerList_goToProviousBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton  pointerList_addNew_btn = findViewById(R.id.pointerList_addNew_btn);
        pointerList_addNew_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent contactIntent = new Intent(getApplicationContext(), ContactActivity.class);
                // OpenActivity shows its spinner and starts the contact list for result with this
                // activity as the caller; this screen stays open.
                new OpenActivity(PointerActivity.this, contactIntent).execute();

            }
        });
    }

    public void showPointInfo(int position) {
        // The position comes from the list view, which shows this same list, so it indexes friends
        // directly.
        Friends f = friends.get(position);

        String type = "";
        // A null or empty timestamp marks a group and any other value marks a friend. PointerAdapter
        // uses the same test to choose the group icon.
        if (f.getTimestamp() == null || f.getTimestamp().equals(""))
            type = "Group";
        else
            type = "Friend";

        Intent mapIntent = new Intent(getApplicationContext(), AMapsActivity.class);
        // For a group entry the ID sent is still getFriendId(); only the type extra tells the map
        // that the entry is a group.
        mapIntent.putExtra("com.braberex.uuid",f.getFriendId());
        mapIntent.putExtra("com.braberex.action","callFromPointer");
        mapIntent.putExtra("com.braberex.type",type);

        new OpenActivity(PointerActivity.this, mapIntent).execute();
    }

    public void closeCurrentPage() {
        finish();
    }

    /**
     * cloudAPI and user must be set before onCreate fetches the list, which is why this runs
     * first.
     */
    public void initApp(){
        this.cloudAPI = new API();

        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());

        this.user = dbAccess.getUser();
    }

}
