/*
 * Shows the signed-in user's contact list and a badge with a count of new items, both fetched
 * through the API in onCreate. initApp has to run before either fetch, because it creates the API
 * client and loads the user from DatabaseAccess, and both calls use that user's uuid. Tapping a
 * contact opens ContactSettingActivity for that friend. The two buttons open the group and
 * create-new screens through OpenActivity, and the back button finishes this activity.
 */
package com.braberex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.User;

import java.util.List;

public class ContactActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private ListView contact_listView;
    private User user;
    private API cloudAPI;
    private ProgressDialog progressDialog;
    private int MY_PERMISSIONS_REQUEST_CALL_PHONE = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        initApp();

        // Both calls hand back their results directly, so the list and the badge are filled only
        // after the calls return.
        List<Friends> contacts = cloudAPI.getContactList(user.getUuid());

        int number = cloudAPI.getNumberOfNew(user.getUuid());
        ImageView newImage = findViewById(R.id.contact_newNumber_imageView);
        // The badge starts hidden and is shown only for a count above zero; a count of zero or
        // less leaves both views hidden.
        newImage.setVisibility(View.INVISIBLE);
        TextView newText = findViewById(R.id.contact_newNumber_TxtView);
        newText.setVisibility(View.INVISIBLE);
        if (number > 0) {
            newText.setVisibility(View.VISIBLE);
            // The number is turned into a String first, because setText with an int would be read
            // as a string resource id.
            newText.setText("" + number);
            newImage.setVisibility(View.VISIBLE);
        }

        contact_listView = findViewById(R.id.contact_group_listView);
        contact_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position goes to showUserInfo, which looks up the friend through the
                // ListView's adapter.
                showUserInfo(position);
            }
        });

        ContactAdapter adapter = new ContactAdapter(ContactActivity.this, contacts, cloudAPI);
        contact_listView.setAdapter(adapter);

        Button groupBtn = findViewById(R.id.contact_group_btn);
        groupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new OpenActivity(ContactActivity.this, intent).execute();
            }
        });

        Button newReqBtn = findViewById(R.id.contact_newrequest_btn);
        newReqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CreateNewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new OpenActivity(ContactActivity.this, intent).execute();
            }
        });

        ImageButton goPreMainBt = findViewById(R.id.contact_goToProviousBt);
        goPreMainBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentPage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void showUserInfo(final int position) {
        Friends selectFrd = (Friends) contact_listView.getItemAtPosition(position);

        Intent intent = new Intent(this, ContactSettingActivity.class);
        // Uses the same extra key as BlogAdapter, so ContactSettingActivity reads one key whether
        // it is opened from a contact, a blogger or a remarker.
        intent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", selectFrd.getFriendId());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new OpenActivity(this, intent).execute();
    }

    public void closeCurrentPage() {
        finish();
    }

    /**
     * Must run before any use of cloudAPI or user; onCreate calls it first.
     */
    public void initApp() {
        //Create API instance
        cloudAPI = new API();

        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }

}
