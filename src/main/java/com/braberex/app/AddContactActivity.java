/*
 * Shows another user's profile with their picture, name and social network links, plus buttons to
 * send a contact request, open contact settings, or accept or reject an incoming request. onCreate
 * reads the friend id and action from the intent, wires the back, picture and blog buttons, then
 * showUserInfo loads the friend from the server and builds the socials row and action buttons. The
 * friend's accepted value (0, 1 or -1 here) and the action extra ("addTo" or "acceptFriend")
 * decide button text, enabled state and visibility, first in showUserInfo and then in
 * resetButtons. initApp has to run first because it fills cloudAPI, user, resources and the social
 * network list. Most successful actions end in showMessage, whose OK restarts the activity to
 * reload the contact state.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.model.Friends;
import com.braberex.model.SocialNetworks;
import com.braberex.model.User;
import com.braberex.model.UserSocials;

import java.util.List;

public class AddContactActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User user;
    private Friends friend;
    private Resources resources ;
    private Context context;
    private RelativeLayout addContacts_bigImage_layout;
    /**
     * Catalogue of social networks loaded once in initApp; getSocialUrlById searches it for each
     * link's base URL.
     */
    private List<SocialNetworks> socialNetworks;
    /**
     * Built in showUserInfo and passed to BlogActivity as the display name; it is still null if
     * the server load failed.
     */
    private String fullName;
    private String friendUuid;
    /**
     * Expected to be "addTo" or "acceptFriend"; resetButtons and the action button compare against
     * these exact strings.
     */
    private String action;
    private Button addContact_action_btn, addContact_reject_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // Runs before the extras are read because it needs only the application context, and every
        // later step uses the API client and the local user it sets.
        initApp();

        Intent intent = getIntent();
        friendUuid = intent.getStringExtra("com.braberex.contact.friendid");
        action = intent.getStringExtra("com.braberex.contact.action");

        ImageButton previous_btn = findViewById(R.id.addContact_goToProviousBt);
        previous_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCurrentPage();
            }
        });
        addContacts_bigImage_layout = findViewById(R.id.addContacts_bigImage_layout);
        // The full-size picture overlay stays hidden until the small picture is tapped, and its
        // cancel button hides it again.
        addContacts_bigImage_layout.setVisibility(View.INVISIBLE);
        ImageButton addContacts_bigimage_cancelBtn = findViewById(R.id.addContacts_bigimage_cancelBtn);
        addContacts_bigimage_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContacts_bigImage_layout.setVisibility(View.INVISIBLE);
            }
        });

        RoundRectCornerImageView userImageView = findViewById(R.id.addContact_userImage);

       userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay opens even when nothing can be loaded; the download runs only if the
                // friend loaded and has a non-empty image. Unlike the thumbnail URL in
                // showUserInfo, this one has no "*80" before ".jpg".
                addContacts_bigImage_layout.setVisibility(View.VISIBLE);
                //retrieve big image and display
                if(friend != null && !friend.getImage().equals("")) {
                    ZoomageView imageView = findViewById(R.id.addContacts_userBigImageView);
                    String imgUrl = cloudAPI.getServerURL() + "/getImage/"+friendUuid+".jpg/";
                    new DownloadImageTask(imageView)
                            .execute(imgUrl);
                }
            }
        });

        Button viewBlog_btn = findViewById(R.id.addContact_viewBlog_btn);
        viewBlog_btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Only a logged-in user can open the blog. The blog opens at position "0" with
                // this friend as blogger and "AddContact" as the previous page.
                if (user.isLogin()) {
                    Intent mainIntent = new Intent(getApplicationContext(), BlogActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("com.braberex.blog.position", "0");
                    mainIntent.putExtra("com.braberex.blog.bloggerid", friendUuid);
                    mainIntent.putExtra("com.braberex.previouspage", "AddContact");
                    mainIntent.putExtra("com.braberex.username", fullName);
                    new OpenActivity(AddContactActivity.this, mainIntent).execute();
                }else{
                    showMessage(resources.getString(R.string.not_login));
                }
            }
        });

        // Runs last, after the listeners are wired, so a failed server call still leaves a working
        // back button.
        showUserInfo();
    }

    /**
     * Loads the friend from the server and builds the screen. Any exception is caught, printed and
     * reported in a warning dialog, and a failure part way leaves the screen partly filled.
     */
    private void showUserInfo() {
        try {

            // friend is assigned here, and the picture and action button handlers read it later.
            friend = cloudAPI.getFriendInfo (user.getUuid(), friendUuid);
            // Runs inside the try, so a failure while loading socials also ends in the warning
            // dialog, and the picture, name and buttons are never set.
            renderSocials();

            ImageView userImageView = findViewById(R.id.addContact_userImage);
            if(!friend.getImage().equals("")) {
                // Thumbnail URL, for example serverURL + "/getImage/" + friendId + "*80.jpg/".
                String imageUrl = cloudAPI.getServerURL() + "/getImage/" + friend.getFriendId()+"*80.jpg/";
                new DownloadImageTask(userImageView)
                        .execute(imageUrl);
            }

            TextView fullName_txt = findViewById(R.id.addContact_userName);
             fullName = friend.getFirstName() +" "+friend.getLastName();
            fullName_txt.setText(fullName);

                 addContact_action_btn = findViewById(R.id.addContact_action_btn);
                addContact_action_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(user.isLogin()) {
                            // With "addTo", accepted 0 sends a request and accepted 1 opens
                            // contact settings. With "acceptFriend", the request is accepted by
                            // sending 1. Any other combination, such as "addTo" with -1, does
                            // nothing.
                            if (action.equals("addTo") && friend.getAccepted() == 0) {
                                cloudAPI.addContact(user.getUuid(), friendUuid);
                                showMessage(resources.getString(R.string.add_request_sent));
                            } else if (action.equals("addTo") && friend.getAccepted() == 1 ) {
                                Intent mainIntent = new Intent(getApplicationContext(), ContactSettingActivity.class);
                                mainIntent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", friendUuid);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                new OpenActivity(AddContactActivity.this, mainIntent).execute();
                            } else if(action.equals("acceptFriend")){
                                cloudAPI.acceptNewFriend(user.getUuid(), friendUuid, 1);
                                showMessage(resources.getString(R.string.new_contact_added));
                                // Both buttons are disabled at once so the request cannot be
                                // accepted or rejected again while the dialog is open.
                                addContact_action_btn.setEnabled(false);
                                addContact_reject_btn.setEnabled(false);
                            }
                        }else{
                            // This dialog only dismisses and does not reload the page, unlike
                            // showMessage.
                            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.not_login_add_contact));
                        }
                    }
                });

                 addContact_reject_btn = findViewById(R.id.addContact_reject_btn);
                addContact_reject_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rejecting uses the same server call as accepting, but with -2 instead of
                        // 1, and it does not check login.
                        cloudAPI.acceptNewFriend(user.getUuid(), friendUuid, -2);
                        addContact_action_btn.setEnabled(false);
                        addContact_reject_btn.setEnabled(false);
                        showMessage(resources.getString(R.string.isdone));
                    }
                });

            // An accepted contact hides both buttons. Otherwise the action button is shown and the
            // reject button hidden. resetButtons may later change the reject button's visibility
            // for "acceptFriend".
            if(friend.getAccepted() == 1){
                addContact_action_btn.setEnabled(false);
                addContact_reject_btn.setEnabled(false);
                addContact_action_btn.setVisibility(View.INVISIBLE);
                addContact_reject_btn.setVisibility(View.INVISIBLE);
            }else {
                addContact_action_btn.setEnabled(true);
                addContact_action_btn.setVisibility(View.VISIBLE);
                addContact_reject_btn.setVisibility(View.INVISIBLE);
            }

            // On the user's own profile both buttons are hidden. resetButtons then copies the
            // hidden state to the reject button for "acceptFriend".
            if(friend.getFriendId().equals(user.getUuid())){
                addContact_action_btn.setVisibility(View.INVISIBLE);
                addContact_reject_btn.setVisibility(View.INVISIBLE);
            }

            // Runs after the visibility choices because it sets the button text, and for
            // "acceptFriend" it makes the reject button match the action button's visibility.
            resetButtons();
        }catch(Exception e){
            e.printStackTrace();
            showMessageDialog(resources.getString(R.string.warning), resources.getString(R.string.failedmessage));
        }
    }

    /**
     * Fetches the friend's social accounts with a query object that carries only the friend's
     * uuid, then rebuilds the horizontal row of link buttons from scratch.
     */
    private void renderSocials(){

        LinearLayout snsLinearLayout = findViewById(R.id.addContact_snsLinearLayout);
        UserSocials userSocials = new UserSocials();
        userSocials.setUuid(friendUuid);
        List<UserSocials> userSocialList = cloudAPI.getUserSocialList(userSocials);
        HorizontalScrollView scrollView = findViewById(R.id.add_contact_socials_scrollView);
        // Views are cleared before the null check, so a null list leaves the row empty instead of
        // showing stale buttons.
        snsLinearLayout.removeAllViews();
        snsLinearLayout.invalidate();
        snsLinearLayout.requestLayout();

        if(userSocialList != null ) {
            // Fewer than 3 entries get a fixed 500 px width. Otherwise the width is 150 px per
            // entry, for example 4 entries give 600. Each button takes 110 px plus 25 px of side
            // margins, which is 135 px.
            if(userSocialList.size() < 3){
                snsLinearLayout.getLayoutParams().width = 500;
            }else{
                snsLinearLayout.getLayoutParams().width = userSocialList.size()*150;
            }

            SocialNetworkHandler socialNetworkHandler = new SocialNetworkHandler();
            for (UserSocials userSl : userSocialList) {
                Button button = new Button(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(110 , 110);
                layoutParams.setMargins(15 , 5 , 10 , 5);
                button.setLayoutParams(layoutParams);
                button.setBackgroundResource(socialNetworkHandler.getBlueImage(userSl.getSnId()));
                // Looked up once per entry and captured by the click listener below.
                String url = getSocialUrlById(userSl.getSnId());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is the network's base URL with the account name appended,
                        // opened by whatever app handles ACTION_VIEW.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + userSl.getAccount()));
                        startActivity(myIntent);
                    }
                });
                snsLinearLayout.addView(button);

            }

            snsLinearLayout.invalidate();
            snsLinearLayout.requestLayout();
        }

    }

    /**
     * Linear search that returns the first network whose id matches; it returns null if none
     * matches.
     */
    public  String getSocialUrlById(int snId){
        for(SocialNetworks sns: socialNetworks){
            if(sns.getsId() == snId){
                return sns.getUrl();
            }
        }
        return null;
    }


    /**
     * For "addTo" the text follows the accepted state: -1 is pending and disabled, 1 is view
     * profile, and 0 is add. For "acceptFriend" the reject button is shown only when the action
     * button is visible, that is, when the contact is not yet accepted and is not the user.
     */
    public void resetButtons(){
        if(action.equals("addTo")){
            if(friend.getAccepted()  == -1){
                addContact_action_btn.setText(resources.getString(R.string.confirmation_pending));
                addContact_action_btn.setEnabled(false);
            }else if(friend.getAccepted() == 1){
                addContact_action_btn.setText(resources.getString(R.string.view_profile));
                addContact_action_btn.setEnabled(true);
                addContact_reject_btn.setVisibility(View.INVISIBLE);
            }else if(friend.getAccepted() == 0){
                addContact_action_btn.setText(resources.getString(R.string.add_to_contact));
                addContact_action_btn.setEnabled(true);
            }

        }else if(action.equals("acceptFriend")){
            addContact_reject_btn.setVisibility(addContact_action_btn.getVisibility());
            addContact_action_btn.setText(resources.getString(R.string.accept));
        }
    }

    public void closeCurrentPage(){
        this.finish();
    }

    /**
     * Used after successful actions. The OK button finishes this screen and starts it again with
     * the same intent, so showUserInfo fetches the updated contact state using the same friend id
     * and action.
     */
    public void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.message))
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // reload the page to show the updated contact state
                        finish();
                        startActivity(getIntent());
                    }
                })
                .create()
                .show();
    }

    /**
     * All of these run when the activity is created: the API client, the user stored in the local
     * database, and the server's social network list that renderSocials needs.
     */
    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        resources = getResources();
        socialNetworks = cloudAPI.getSoicalList();
    }

    /**
     * Used for warnings; its OK button only dismisses, so the screen keeps its current state.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })

                .create()
                .show();
    }
}
