/*
 * Shows one contact's profile screen and lets the user act on it. The signed-in user comes from
 * the local database and the contact's details from the cloud API. The screen fills in the avatar,
 * name, social-network buttons and three relationship switches. onCreate must run initApp first,
 * because showUserInfo and renderSocials read cloudAPI, user and socialNetworks. The fields
 * friend, friendUuid and fullName are set while the screen is built and are read later by click
 * handlers that open chat, payment, map or blog screens, delete the contact, or send switch
 * changes to the API.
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.app.chat.DefaultDialogsActivity;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.app.chat.data.model.Chattor;
import com.braberex.model.ChatContact;
import com.braberex.model.Friends;
import com.braberex.model.SocialNetworks;
import com.braberex.model.User;
import com.braberex.model.UserSocials;

import java.util.List;
import java.util.Locale;

public class ContactSettingActivity extends AppCompatActivity {

    private RelativeLayout contactSetting_bigImage_layout;
    private Switch contactSetting_followedBy_switch;
    private Switch contactSetting_following_switch;
    private Switch contactSetting_blocking_switch;

    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User user;
    private int position;
    private String previousPage;
    private Resources resources;
    private Context context;
    /**
     * Lookup table of network ids to base URLs, loaded once in initApp and searched by
     * getSocialUrlById.
     */
    private List<SocialNetworks> socialNetworks;

    private String friendUuid;
    private String fullName;
    /**
     * Set by showUserInfo; every later click handler that reads the contact's image, id or flags
     * depends on it being non-null.
     */
    private Friends friend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_setting);
        // Has to come before showUserInfo, which calls cloudAPI and user.getUuid() right away.
        initApp();
        // Read before showUserInfo because the friend lookup, the social list and the self-check
        // all key on this id.
        friendUuid = this.getIntent().getStringExtra("com.braberex.dynamicblog.adapter.bloggerID");

        showUserInfo();

        ImageButton backBt = findViewById(R.id.contactSetting_goToProviousBt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Assigned after showUserInfo has run, but it is only read inside the delete button's
        // click handler, which cannot fire before onCreate returns.
        context = this;

        contactSetting_bigImage_layout = findViewById(R.id.contactSetting_bigImage_layout);
        // The full-size overlay starts hidden and only becomes visible when the avatar is tapped.
        contactSetting_bigImage_layout.setVisibility(RelativeLayout.INVISIBLE);
        ImageButton bigImage_cancelBtn = findViewById(R.id.contactSetting_bigimage_cancelBtn);
        bigImage_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSetting_bigImage_layout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });

        RoundRectCornerImageView userImage = findViewById(R.id.contactSetting_userImage);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSetting_bigImage_layout.setVisibility(RelativeLayout.VISIBLE);
                // With an empty image string the overlay is still shown, but no download starts,
                // so the view keeps whatever it already held.
                if (!friend.getImage().equals("")) {
                    ZoomageView myZoomageView = findViewById(R.id.contactSetting_userBigImageView);
                    // Full-size URL, e.g. server + "/getImage/" + id + ".jpg/"; it differs from
                    // the thumbnail URL in showUserInfo only by the missing "*80" before ".jpg".
                    String imgURL = cloudAPI.getServerURL() + "/getImage/" + friend.getFriendId() + ".jpg/";
                    new DownloadImageTask(myZoomageView).execute(imgURL);
                }
            }
        });

        Button sendMsgBt = findViewById(R.id.contactSetting_sendMessage_btn);
        sendMsgBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the contact as a type-1 chat entry owned by the current user, so the chat
                // list has a record for it before the chat screen opens.
                ChatContact newChattor = new ChatContact();
                newChattor.setIdentifier(friendUuid);
                newChattor.setOwnerId(user.getUuid());
                newChattor.setType(1);
                newChattor.setName(fullName);
                dbAccess.storeChattor(newChattor, user.getUuid());

                // The application object is cast to VTWebSocket. The contact is recorded as sender
                // and the current user as receiver, and this is set as the current chattor before
                // DefaultDialogsActivity starts.
                VTWebSocket vtWebSocket = (VTWebSocket) getApplication();
                Chattor chattor = new Chattor();
                chattor.setGroupSenderName(fullName);
                chattor.setReceiverID(user.getUuid());
                chattor.setSenderID(friendUuid);
                chattor.setType(1);

                vtWebSocket.setCurrentChattorID(friendUuid);
                vtWebSocket.setCurrentChattor(chattor);

                Intent chatIntent = new Intent(getApplicationContext(), DefaultDialogsActivity.class);
                startActivity(chatIntent);
            }
        });

        Button payBt = findViewById(R.id.contactSetting_pay_btn);
        payBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment screen reads the receiver as a User, so the contact is loaded as one.
                User receiver = new User();
                // Only the uuid is filled in; getCloudUserInfo uses it to fetch the full record
                // that goes into the intent.
                receiver.setUuid(friendUuid);
                Intent intent = new Intent(getApplicationContext(), PaymentReceiptActivity.class);
                intent.putExtra("com.braberex.user", cloudAPI.getCloudUserInfo(receiver));
                startActivity(intent);
            }
        });

    }

    private void showUserInfo() {

        // Runs on the calling thread during onCreate. The rest of this method dereferences friend
        // without a null check.
        friend = cloudAPI.getFriendInfo(user.getUuid(), friendUuid);

        ImageView myImageView = findViewById(R.id.contactSetting_userImage);
        if (!friend.getImage().equals("")) {
            String imgURL = cloudAPI.getServerURL() + "/getImage/" + friend.getFriendId() + "*80.jpg/";
            new DownloadImageTask(myImageView).execute(imgURL);
        }

        TextView userName = findViewById(R.id.contactSetting_userName);
        // For example, first name "Ann" and last name "Lee" give "Ann Lee", or "LeeAnn" under the
        // zh-CN locale; this same string is later used for the chat entry and the blog screen.
        this.fullName = friend.getFirstName() + " " + friend.getLastName();
        // Simplified Chinese shows the family name first, without a space
        if( Locale.getDefault().getLanguage().equalsIgnoreCase("zh")
                && Locale.getDefault().getCountry().equalsIgnoreCase("CN"))
            this.fullName = friend.getLastName() + friend.getFirstName();
        userName.setText(fullName);

        renderSocials();

        Button viewPointerBt = findViewById(R.id.contactSetting_viewPointer_btn);
        viewPointerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers the pointer on the server before the map opens, so the map screen is
                // launched already associated with this contact.
                cloudAPI.addPointer(user.getUuid(), friend.getFriendId());
                Intent intent = new Intent(getApplicationContext(), AMapsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.braberex.uuid", friend.getFriendId());
                intent.putExtra("com.braberex.action", "callFromPointer");
                intent.putExtra("com.braberex.type", "Friend");
                new OpenActivity(ContactSettingActivity.this, intent).execute();
            }
        });

        Button viewBlogBt = findViewById(R.id.contactSetting_viewBlog_btn);
        viewBlogBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BlogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Blog position is passed as the string "0", not as an int extra.
                intent.putExtra("com.braberex.blog.position", "0");
                intent.putExtra("com.braberex.blog.bloggerid", friend.getFriendId());
                intent.putExtra("com.braberex.previouspage", "ContactSetting");
                intent.putExtra("com.braberex.username", fullName);
                new OpenActivity(ContactSettingActivity.this, intent).execute();
            }
        });

        final Button deleteContactBt = findViewById(R.id.contactSetting_deleteContact_btn);
        deleteContactBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(resources.getString(R.string.warning))
                        .setMessage(resources.getString(R.string.deleteconfirmation))
                        .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The server's boolean result decides the outcome: true closes
                                // this screen, false shows the failure dialog and keeps the user
                                // here.
                                boolean deleted = cloudAPI.deleteFriendSet(user.getUuid(), friendUuid);
                                if (deleted)
                                    closeCurrentPage();
                                else
                                    failedToDeleteMessage();
                            }
                        })
                        .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        });

        contactSetting_followedBy_switch = findViewById(R.id.ontactSetting_followedBy_switch);
        contactSetting_followedBy_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the switch has already toggled, so isChecked() is the
                // new state that gets sent.
                cloudAPI.setFollowedBy(user.getUuid(), friendUuid, contactSetting_followedBy_switch.isChecked());
            }
        });
        // setChecked does not fire the OnClickListener, so loading the current state here does not
        // echo a write back to the server.
        contactSetting_followedBy_switch.setChecked(friend.isFollowedBy());

        contactSetting_following_switch = findViewById(R.id.ontactSetting_following_switch);
        contactSetting_following_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudAPI.setFollowing(user.getUuid(), friendUuid, contactSetting_following_switch.isChecked());
            }
        });
        contactSetting_following_switch.setChecked(friend.isFollowing());

        contactSetting_blocking_switch = findViewById(R.id.ontactSetting_blocking_switch);
        contactSetting_blocking_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudAPI.blockFriendSet(user.getUuid(), friendUuid, contactSetting_blocking_switch.isChecked());
            }
        });
        contactSetting_blocking_switch.setChecked(friend.isBlocked());
        // The blocking switch stays usable only when isBlocked2 is false and isFollowedBy2 is
        // true.
        if (friend.isBlocked2() || !friend.isFollowedBy2())
            contactSetting_blocking_switch.setEnabled(false);

        // The map pointer button follows the same isFollowedBy2 flag that gates the blocking
        // switch.
        viewPointerBt.setEnabled(friend.isFollowedBy2());

        // When the contact is the user themself, delete and all three switches are disabled, which
        // overrides the enabled states set above.
        if (friendUuid.equals(user.getUuid())) {
            deleteContactBt.setEnabled(false);
            contactSetting_blocking_switch.setEnabled(false);
            contactSetting_following_switch.setEnabled(false);
            contactSetting_followedBy_switch.setEnabled(false);
        }

    }

    /**
     * Rebuilds the row of social-network buttons for friendUuid from the cloud list. Each button
     * opens the network's base URL with the account name appended.
     */
    private void renderSocials() {
        LinearLayout snsLinearLayout = findViewById(R.id.contact_setting_snsLinearLayout);

        UserSocials searchPara = new UserSocials();
        searchPara.setUuid(friendUuid);
        List<UserSocials> result = cloudAPI.getUserSocialList(searchPara);
        HorizontalScrollView snsScrollView = findViewById(R.id.contact_setting_socials_scrollView);
        // Clearing first means a repeated call replaces the buttons instead of appending
        // duplicates.
        snsLinearLayout.removeAllViews();
        snsLinearLayout.invalidate();
        snsLinearLayout.requestLayout();

        // A null result leaves the row empty, because it was already cleared above.
        if (result != null) {
            // The width is in raw pixels. Fewer than three entries get a fixed 500; otherwise it
            // is 150 per entry, e.g. 4 entries give 600. Each button takes 110 plus 15 and 10 of
            // side margin, which is 135.
            if( result.size() < 3)
                snsLinearLayout.getLayoutParams().width = 500;
            else
                snsLinearLayout.getLayoutParams().width = result.size() * 150;
            SocialNetworkHandler snHandler = new SocialNetworkHandler();
            for (final UserSocials userSl : result) {
                Button snBtn = new Button(this);
                LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(110, 110);
                btParams.setMargins(15, 5, 10, 5);
                snBtn.setLayoutParams(btParams);
                snBtn.setBackgroundResource(snHandler.getBlueImage(userSl.getSnId()));
                // Looked up once per entry and captured as final so the click listener can use it.
                final String url = getSocialUrlById(userSl.getSnId());
                snBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is the base URL joined directly with the account, e.g. a base
                        // ending in "/" plus "ann" gives ".../ann", and it is opened with
                        // ACTION_VIEW.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + userSl.getAccount()));
                        startActivity(browserIntent);
                    }
                });
                snsLinearLayout.addView(snBtn);
            }
            snsLinearLayout.invalidate();
            snsLinearLayout.requestLayout();
        }
    }

    /**
     * Linear scan of socialNetworks that returns the first entry whose id matches, or null when
     * none matches.
     */
    public String getSocialUrlById(int id) {
        for (SocialNetworks item : socialNetworks)
            if (item.getsId() == id)
                return item.getUrl();
        return null;
    }

    /**
     * Called only after the server confirms the delete.
     */
    public void closeCurrentPage() {
        finish();
    }

    /**
     * Informs only: the single OK button just dismisses the dialog, and the contact stays on
     * screen.
     */
    public void failedToDeleteMessage() {
        new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.warning))
                .setMessage(resources.getString(R.string.failedmessage))
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Fills the shared fields that every other method reads: API client, database singleton,
     * stored user, resources and the social-network table, fetched once.
     */
    public void initApp() {
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        resources = this.getResources();
        socialNetworks = cloudAPI.getSoicalList();
    }

}
