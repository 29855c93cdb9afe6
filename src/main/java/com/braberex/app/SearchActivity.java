/*
 * Looks up a single user by a typed key and opens AddContactActivity for the match. While the
 * field is non-empty, a result panel and a search button labelled with the trimmed key are shown,
 * and clearing the field hides them and the no-result message again. Pressing the search button
 * asks the API for a match. A hit opens the add-contact screen with the "addTo" action, and a miss
 * shows the no-result message and hides the button until the text changes again.
 */
package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.User;

public class SearchActivity extends AppCompatActivity {
    private User user;
    private API cloudAPI;
    private DatabaseAccess dbAccess;

    private EditText search_input_EditTxt;
    private Button search_result_btn;
    private Button search_search_btn;
    private RelativeLayout search_result_RelativeLayout;
    private TextView search_noResultMsg_TxtView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initApp();

        search_result_RelativeLayout = findViewById(R.id.search_result_RelativeLayout);
        // The result panel, the no-result message and the search button all start hidden and
        // appear only through the text watcher or a failed search.
        search_result_RelativeLayout.setVisibility(View.INVISIBLE);

        search_noResultMsg_TxtView = findViewById(R.id.search_noResultMsg_TxtView);
        search_noResultMsg_TxtView.setVisibility(View.INVISIBLE);

        search_search_btn = findViewById(R.id.search_search_btn);
        search_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // search_input_EditTxt is assigned further down in onCreate; the listener reads it
                // only when clicked, after onCreate has finished.
                String searchKey = search_input_EditTxt.getText().toString().trim();
                // The lookup runs on the UI thread, and a null result is treated as no match.
                Friends f = cloudAPI.searchFriend(searchKey);

                if (f != null) {
                    Intent addContact = new Intent(getApplicationContext(), AddContactActivity.class);
                    addContact.putExtra("com.braberex.contact.friendid",f.getFriendId());
                    addContact.putExtra("com.braberex.contact.action", "addTo");
                    // This screen stays open underneath the add-contact screen.
                    startActivity(addContact);
                }else{
                    search_noResultMsg_TxtView.setVisibility(View.VISIBLE);
                    search_result_RelativeLayout.setVisibility(View.VISIBLE);
                    // Hiding the button prevents a repeat search for the same key; the next edit
                    // that leaves non-empty text shows it again.
                    search_search_btn.setVisibility(View.INVISIBLE);
                }
            }
        });
        search_search_btn.setVisibility(View.INVISIBLE);

        search_input_EditTxt = findViewById(R.id.search_input_EditTxt);
        search_input_EditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchKey = search_input_EditTxt.getText().toString().trim();
                if(searchKey.equals("")){
                    search_result_RelativeLayout.setVisibility(View.INVISIBLE);
                    search_search_btn.setVisibility(View.INVISIBLE);
                    // The no-result message is hidden only here, so after a miss it stays visible
                    // while the user edits to another non-empty key.
                    search_noResultMsg_TxtView.setVisibility(View.INVISIBLE);
                }else{
                    search_result_RelativeLayout.setVisibility(View.VISIBLE);

                    search_search_btn.setVisibility(View.VISIBLE);
                }
                // The button's label always mirrors the trimmed key, including the empty string.
                search_search_btn.setText(searchKey);
            }
        });

        Button search_cancel_btn = findViewById(R.id.search_cancel_btn);
        search_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.this.closeCurrentActivity();
            }
        });
    }

    public void closeCurrentActivity() {
        finish();
    }

    /**
     * Runs first in onCreate so that cloudAPI exists before any search can be made.
     */
    public void initApp(){
        this.cloudAPI = new API();

        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());

        this.user = dbAccess.getUser();
    }
}
