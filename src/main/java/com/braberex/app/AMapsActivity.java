/*
 * Runs the main map screen. It draws other users, blog images, red bags, land tags and short text
 * bubbles on an AMap view, and holds the menu, login and bubble-input panels. onCreate calls
 * setUpMapIfNeeded, then initApp, then init. initApp loads or creates the local user and builds
 * the marker maps and icon lists. init either starts the periodic refresh tasks in
 * startBackendCode or replays one position view named by intent extras. Each marker kind sits in
 * its own map keyed by a server id, so a refresh adds only unseen ids and drops markers whose id
 * no longer comes back. Chat traffic travels over a WebSocketClient as Base64-encoded JSON Chattor
 * objects, and handleReceivedMessage routes it by action and type to the bubble, position or chat
 * handlers.
 */
package com.braberex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.braberex.api.handler.API;
import com.braberex.api.handler.Gps;
import com.braberex.app.chat.DefaultDialogsActivity;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.app.chat.data.model.Chattor;
import com.braberex.app.chat.data.model.Message;
import com.braberex.app.chat.lib.dialogs.DialogsListAdapter;
import com.braberex.app.chat.lib.messages.MessagesListAdapter;
import com.braberex.model.BlogImage;
import com.braberex.model.BubbleMessage;
import com.braberex.model.ChatMessage;
import com.braberex.model.Friends;
import com.braberex.model.LandOnMap;
import com.braberex.model.Positioning;
import com.braberex.model.Redbag;
import com.braberex.model.SocialNetworks;
import com.braberex.model.User;
import com.braberex.model.UserSocials;
import com.braberex.model.VTimage;
import com.braberex.model.Wallet;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class AMapsActivity extends Activity {

    /**
     * The MapView must receive every lifecycle call this activity gets (create, resume, pause,
     * destroy, save state). aMap is taken from it once in setUpMapIfNeeded and is used by every
     * marker method.
     */
    private MapView mapView;
    private AMap aMap;

    /**
     * isLogin mirrors user.isLogin(). initApp, the login button and logoutUser keep it in step.
     * Some handlers test this field and others test the user object.
     */
    private boolean isLogin = false;
    private boolean isRegistered = false;

    /**
     * Holds the last fix delivered by a UserLocation callback. It stays null until the first
     * callback arrives, and dynamicSubmitPosition does nothing while it is null.
     */
    private Location initLocation;
    /**
     * Request code passed to ActivityCompat.requestPermissions when neither location permission is
     * granted.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 44;
    private RelativeLayout login_panel_layout;
    private RelativeLayout home_menu_layout;
    private RelativeLayout home_menu_not_login_layout;
    private RelativeLayout home_infoPanel_RelativeLayout;
    private EditText bubbleEditText;
    private RelativeLayout bubbleMsg_input_panel_layout;
    private Button bubbleMsg_submit_btn;

    private NotificationManager mNotificationManager;
    private WebSocketClient webSocketClient;
    /**
     * The last position that dynamicSubmitPosition sent. init sets it to 0,0, so the first real
     * fix is more than 5 m away unless it lies next to 0,0, and it is submitted.
     */
    private double currentLatitude;
    private double currentLongitude;
    /**
     * The single marker for the device's own position. It is replaced each time a fix arrives
     * while isRegionInitialized is false.
     */
    private Marker cameraMarker;
    /**
     * Holds the "com.braberex.action" intent extra. null means a normal start with background
     * tasks; any value makes init replay the uuid and type extras instead.
     */
    private String action;
    /**
     * While false, the next location callback moves the camera to the fix and sets it true. The
     * focus button resets it to false to recenter, and initApp sets it true when an action extra
     * is present so fixes do not pull the camera away from the replayed view.
     */
    private boolean isRegionInitialized;
    private Resources resources;

    /**
     * One map per marker kind, keyed by the id that getUuidByMarker hands back on a click:
     * pointers by user uuid, blog images by blog id, red bags by red bag id, bubbles by user id
     * and land tags by land id. initApp creates them as ConcurrentHashMaps, and they are read and
     * written from scheduler threads as well as the UI thread.
     */
    private Map<String, Marker> hongbaos;
    private Map<String, Marker> blogImages;
    private Map<String, Marker> pointers;
    private Map<String, Marker> bubbleMessages;
    private Map<String, Marker> landTags;
    /**
     * Three lists of five scaled frames each. updateMarker hands one list to MarkerOptions.icons,
     * chosen by the user's gender string.
     */
    private ArrayList<BitmapDescriptor> iconMans, iconFemales, iconMamales;
    /**
     * Both adapters are read again from the application object on every chat message. When both
     * are null, the message counts as unread and raises a notification.
     */
    MessagesListAdapter<com.braberex.app.chat.data.model.Message> messagesAdapter;
    private DialogsListAdapter<com.braberex.app.chat.data.model.Dialog> dialogsAdapter;
    private DatabaseAccess dbAccess;
    private String appUserId;
    /**
     * Counts unread chat messages shown on the badge view. The chat button sets it back to zero
     * and hides the badge.
     */
    private int unreadMessageCount;
    private TextView unreadMessageBubble;
    /**
     * The local user record from DatabaseAccess. A successful login replaces it with the server's
     * object, and logoutUser changes it in place before saving it back.
     */
    private User user;
    private API cloudAPI;
    private VTWebSocket vtWebSocket;
    /**
     * Loaded once in initApp. getSocialUrlById searches it to turn a network id into a URL prefix.
     */
    private List<SocialNetworks> socialNetworks;
    /**
     * Set on each pointer-marker click. The "more" link reads it later, at its own click time.
     */
    private Friends friend;
    private Context mainContext;
    /**
     * The uuid and type last passed to showPosition. The position scheduler and the Refresh action
     * read them again, so repeated refreshes keep showing the same friend, group or "All" view.
     */
    private String positionInGroupUuId;
    private String positionInGroupType;

    /**
     * Passed as isFreshing to processCurrentLocation. ISFRESHING (true) recenters the camera
     * without submitting the position.
     */
    private final boolean ISNOTFRESHING = false;
    private final boolean ISFRESHING = true;
    private String responseResult;
    /**
     * Each pool holds one periodic task. onDestroy shuts down every pool that was created.
     */
    private ScheduledExecutorService positionScheduler, hongbaoScheduler, blogImageScheduler, positionSubmitScheduler, backScheduler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amaps);
        // Used by showNotification for the channel and the notification itself.
        mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        unreadMessageCount = 0;



        // Stays hidden until handleReceivedChatMessage counts a message that no chat screen is
        // showing.
        unreadMessageBubble = findViewById(R.id.dialogUnreadBubble);
        unreadMessageBubble.setTextColor(Color.WHITE);
        unreadMessageBubble.setVisibility(View.INVISIBLE);

        // The AMap SDK needs its privacy flags set before a map is created, so these calls come
        // before the MapView is used.
        MapsInitializer.updatePrivacyShow(getApplicationContext(),true,true);
        MapsInitializer.updatePrivacyAgree(getApplicationContext(),true);
        mapView = findViewById(R.id.map);
        // Forwards the saved state so the MapView can restore itself. It must come before getMap
        // is called in setUpMapIfNeeded.
        mapView.onCreate(savedInstanceState);
        // aMap has to exist before init, which may call aMap.clear or start tasks that add
        // markers, and before the marker click listener is set below.
        setUpMapIfNeeded();

        mainContext = AMapsActivity.this;
        // initApp must run first, because init's location call and startBackendCode use cloudAPI,
        // user and the marker maps that initApp sets up.
        initApp();
        init();

        // Marker clicks act only for a logged-in user. Otherwise a dialog opens, and its OK button
        // shows the login panel. Returning false leaves the map's default click handling in place.
        AMap.OnMarkerClickListener markerClick = new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker amapMarker) {
                if (user.isLogin()) {
                    return onAmapMarkerClick(amapMarker);
                } else {
                    showMessage(resources.getString(R.string.not_login));
                    return false;
                }
            }
        };
        aMap.setOnMarkerClickListener(markerClick);

        // Every panel starts hidden. The buttons below open them, and cleanupView or their close
        // buttons hide them.
        home_menu_layout = findViewById(R.id.home_menu_relativeLayout);
        home_menu_layout.setVisibility(View.INVISIBLE);

        home_infoPanel_RelativeLayout = findViewById(R.id.home_infoPanel_RelativeLayout);
        home_infoPanel_RelativeLayout.setVisibility(View.INVISIBLE);

        home_menu_not_login_layout = findViewById(R.id.home_menu_not_login_relativeLayout);
        home_menu_not_login_layout.setVisibility(View.INVISIBLE);

        login_panel_layout = findViewById(R.id.login_panel_layout);
        login_panel_layout.setVisibility(View.INVISIBLE);

        bubbleMsg_input_panel_layout = findViewById(R.id.bubbleMsg_panel_layout);
        bubbleMsg_input_panel_layout.setVisibility(View.INVISIBLE);

        ImageButton home_infoPanel_close_btn = findViewById(R.id.home_infoPanel_close_btn);
        home_infoPanel_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_infoPanel_RelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton homeBtn = findViewById(R.id.homeBtn);

        // Toggles whichever menu matches the login state. It always hides the login panel, so the
        // two never overlap.
        homeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                if (isLogin) {
                    if (home_menu_layout.getVisibility() == View.VISIBLE) {
                        home_menu_layout.setVisibility(View.INVISIBLE);
                    } else {
                        home_menu_layout.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (home_menu_not_login_layout.getVisibility() == View.VISIBLE) {
                        home_menu_not_login_layout.setVisibility(View.INVISIBLE);
                    } else {
                        home_menu_not_login_layout.setVisibility(View.VISIBLE);
                    }
                }
                login_panel_layout.setVisibility(View.INVISIBLE);

            }
        });

        ImageButton bubbleMsg_panel_close_btn = findViewById(R.id.bubbleMsg_panel_close_btn);
        bubbleMsg_panel_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleMsg_input_panel_layout.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton bubbleBtn = findViewById(R.id.bubbleBtn);
        bubbleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin) {
                    bubbleMsg_input_panel_layout.setVisibility(View.VISIBLE);
                } else {
                    showMessage(resources.getString(R.string.not_login));
                }
            }
        });

        // Each navigation button first hides the panels with cleanupView. It then starts the
        // target screen through the OpenActivity task instead of calling startActivity directly.
        Button menu_profile_btn = findViewById(R.id.menu_profile_btn);
        menu_profile_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();
            }
        });

        Button menu_setting_btn = findViewById(R.id.menu_setting_btn);
        menu_setting_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();

            }
        });

        Button menu_pointer_btn = findViewById(R.id.menu_pointer_btn);
        menu_pointer_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), PointerActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();

            }
        });

        Button menu_contact_btn = findViewById(R.id.menu_contact_btn);
        menu_contact_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();

            }
        });

        Button menu_viewblog_btn = findViewById(R.id.menu_viewblog_btn);
        menu_viewblog_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), DynamicBlogsActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();

            }
        });


        // logoutUser only shows a confirmation dialog; the logout happens in its OK handler.
        Button menu_logout_btn = findViewById(R.id.menu_logout_btn);
        menu_logout_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                logoutUser();
            }
        });

        // Registration opens the same ProfileActivity as the profile button.
        Button menu_registration_btn = findViewById(R.id.menu_registration_btn);
        menu_registration_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                new OpenActivity(AMapsActivity.this, intent).execute();

            }
        });

        // Opening the login panel hides both menus so only one overlay is visible.
        Button menu_login_btn = findViewById(R.id.menu_login_btn);
        menu_login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                login_panel_layout.setVisibility(View.VISIBLE);
                home_menu_not_login_layout.setVisibility(View.INVISIBLE);
                home_menu_layout.setVisibility(View.INVISIBLE);
            }
        });

        // Only a logged-in user can open the dialog list. Opening it clears the unread counter and
        // hides the badge, because the list now shows those messages.
        ImageButton chatBtn = findViewById(R.id.chatBtn);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {


                    if (user.isLogin()) {
                        cleanupView();
                        unreadMessageCount = 0;
                        unreadMessageBubble.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(getApplicationContext(), DefaultDialogsActivity.class);
                        startActivity(intent);
                    } else {
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.not_login_add_contact));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Shares a fixed subject and body as plain text through the system chooser.
        ImageButton shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getApplicationContext().getString(R.string.share_message_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "" + getApplicationContext().getString(R.string.share_message));
                shareIntent.putExtra("url", "http://www.mapshare.example");
                startActivity(Intent.createChooser(shareIntent, "choose one"));
            }
        });


        // ShowProgressMessage with "Refresh" shows a blocking spinner, reconnects the socket and
        // redraws the current view. showPosition dismisses the spinner at the end.
        ImageButton refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cleanupView();
                new ShowProgressMessage(AMapsActivity.this, "Refresh").execute();
            }
        });


        // Recenters on the next fix without submitting it (see FocusCurrentLocationActivity).
        ImageButton focusBtn = findViewById(R.id.focusBtn);
        focusBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                new FocusCurrentLocationActivity(AMapsActivity.this).execute();
            }
        });


        // CLEAR_TOP reuses an existing CreateBlogActivity further up the task stack instead of
        // stacking a second one.
        ImageButton bloggerBtn = findViewById(R.id.bloggerBtn);
        bloggerBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (user.isLogin()) {
                    cleanupView();

                    Intent intent = new Intent(getApplicationContext(), CreateBlogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    new OpenActivity(AMapsActivity.this, intent).execute();
                } else {
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.not_login_add_contact));
                }

            }
        });

        // The phone number is checked first, then the password. An empty password gets the
        // wrong-credentials message rather than a "required" message.
        Button login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                EditText mobile_editText = findViewById(R.id.login_phone_editText);
                EditText password_editText = findViewById(R.id.login_password_editText);

                String mobile = mobile_editText.getText().toString().trim();
                String password = password_editText.getText().toString().trim();

                if (mobile.equals("")) {
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.mobile_requried));
                } else if (password.equals("")) {
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.wrong_username_password));
                } else {

                    // The credentials are written onto the current user object, and that object is
                    // what getLogin receives.
                    user.setMobileNumber(mobile);
                    user.setPassword(password);

                    // getLogin runs here on the UI thread. A null result counts as a failed login
                    // and leaves user and isLogin as they were.
                    User newUser = cloudAPI.getLogin(user);
                    if (newUser != null) {

                        // Both the field and the user object's flag are set, because different
                        // handlers test one or the other.
                        user = newUser;
                        isLogin = true;
                        user.setLogin(true);

                        // The database write runs on its own thread. That thread's StrictMode
                        // policy logs violations instead of stopping on them.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().detectAll()
                                        .penaltyLog()
                                        .build();
                                StrictMode.setThreadPolicy(policy);

                                dbAccess.updateUser(user);
                            }
                        };
                        thread.start();
                        // The chat socket opens only after a successful login; initApp does the
                        // same at start-up when the stored user is logged in.
                        initSocket();

                        login_panel_layout.setVisibility(View.INVISIBLE);
                        hideKeyboard();

                    } else {
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));

                    }
                }
            }
        });


        ImageButton login_panel_close_btn = findViewById(R.id.login_panel_close_btn);
        login_panel_close_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                login_panel_layout.setVisibility(View.INVISIBLE);
            }
        });

        // The text watcher keeps this button disabled while the field is empty. The empty check in
        // the handler still guards a click.
        bubbleMsg_submit_btn = findViewById(R.id.bubbleMsg_submit_btn);
        bubbleMsg_submit_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (bubbleEditText.getText().toString().isEmpty()) {
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.empty_message_warning));
                } else {
                    sendBubMessage(bubbleEditText.getText().toString());
                }
            }
        });

        // bubbleEditText is assigned only here, after the submit listener above was set. That
        // listener reads the field at click time, so the order holds.
        bubbleEditText = findViewById(R.id.bubbleMsg_editText);
        bubbleEditText.addTextChangedListener(filterTextWatcher);
        // This may finish this activity and start a new instance, so it runs last in onCreate.
        setSystemDefaultChinese(this);

    }

    /**
     * Centers the map on the point at zoom level 16, without animation.
     */
    public void zoomInLand(double latitude, double longitude) {

        LatLng latLng = new LatLng(latitude, longitude);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    public void sendBubMessage(String bubmsg) {
        try {
            // getCorrectLengthBubMessage applies the 88 or 40 character rule first, then a hard
            // cap of 100 characters. For example, a 120-character result would be cut to its first
            // 100.
            String correctdBubMessage = getCorrectLengthBubMessage(bubmsg);
            if (correctdBubMessage.length() > 100) {
                correctdBubMessage = correctdBubMessage.substring(0, 100);
            }

            final BubbleMessage message = new BubbleMessage();
            message.setUserID(user.getUuid());


            // java.util.Base64 needs API 26, so the text is encoded and stored only there.
            // getBubbleImage decodes it again when drawing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String base64EncodedMsg = new String(Base64.getEncoder().encode(correctdBubMessage.getBytes()), StandardCharsets.UTF_8);
                message.setMessage(base64EncodedMsg);
            }

            // The input is reset before sending. The socket gets the message at once, and the
            // cloud copy is sent on a separate thread.
            setBackBubbleMessage();
            sendBubbleMessageToChatServer(message.getMessage());
            bubbleMsg_input_panel_layout.setVisibility(View.INVISIBLE);

            // The cloud update is a network call, so it runs off the UI thread. No result is
            // awaited.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    cloudAPI.updateBubbleMessage(message);
                }
            };
            thread.start();
            hideKeyboard();
        } catch (Exception e) {

            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));

        }
    }

    /**
     * Action 2 with type 8 is the pair that handleReceivedMessage routes to
     * handleReceivedBubbleMessage on other clients.
     */
    public void sendBubbleMessageToChatServer(String bubbleMsg) {

        Chattor chattor = new Chattor();
        chattor.setContent(bubbleMsg);
        chattor.setSenderID(user.getUuid());
        chattor.setAction(2);
        chattor.setType(8);
        sendMessageToServer(chattor);
    }

    /**
     * Clears the field, restores the hint and disables the submit button until the text watcher
     * sees new input.
     */
    public void setBackBubbleMessage() {

        bubbleEditText.setText("");
        bubbleEditText.setHint(resources.getString(R.string.pleaseinputtext));
        bubbleEditText.setHintTextColor(getResources().getColor(R.color.warm_grey_two));
        bubbleMsg_submit_btn.setEnabled(false);
    }

    /**
     * Confirmation dialog whose OK button sends an empty bubble. showBubbleMessageOnMapView skips
     * empty messages, so that user's bubble disappears on the next redraw.
     */
    public void cleanBubbleMessage(View v) {
        showDeleteBubbleMessageDialog(resources.getString(R.string.warning), resources.getString(R.string.delete_bubMesg));
    }

    /**
     * Steps through code points, not chars, so a surrogate pair is tested once. It returns on the
     * first Han character; for example "ab中" returns true at index 2. Empty input returns false.
     */
    public boolean containsHanScript(String s) {
        for (int i = 0; i < s.length(); ) {
            int codepoint = s.codePointAt(i);
            i += Character.charCount(codepoint);
            if (Character.UnicodeScript.of(codepoint) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limits the bubble field while typing: 88 characters for text without Han characters, 40 for
     * text with any.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {


            boolean isContainChinese = containsHanScript(s.toString());
            if (!isContainChinese) {
                // An 89-character Latin entry is cut to its first 87 characters. setText fires
                // this watcher again, and that second pass finds the text within the limit.
                if (bubbleEditText.getText().toString().length() > 88) {
                    bubbleEditText.setText(bubbleEditText.getText().toString().substring(0, 87));
                }
            } else {
                // As soon as one Han character is present, the lower limit applies; 41 characters
                // are cut to 39.
                if (bubbleEditText.getText().toString().length() > 40) {
                    bubbleEditText.setText(bubbleEditText.getText().toString().substring(0, 39));
                }
            }

            // The submit button is enabled exactly when the field is non-empty, including after
            // the cuts above.
            if (s.toString().length() > 0) {
                bubbleMsg_submit_btn.setEnabled(true);
            } else {
                bubbleMsg_submit_btn.setEnabled(false);
            }

        }
    };

    /**
     * The message itself is returned while it is within its limit. Above the limit, the text is
     * taken from the input field instead. For example, a 50-character Han message with a
     * 50-character field returns the field's first 39 characters. A 90-character Latin message
     * with a field of 80 returns the whole field.
     */
    private String getCorrectLengthBubMessage(String message) {
        String correctLengthBubMesg = message;
        boolean isContainChinese = containsHanScript(correctLengthBubMesg);
        if (!isContainChinese) {
            if (message.length() > 88) {
                if (bubbleEditText.getText().toString().length() < 88) {
                    correctLengthBubMesg = bubbleEditText.getText().toString();
                } else {
                    correctLengthBubMesg = bubbleEditText.getText().toString().substring(0, 88);
                }
            }
        } else {
            if (message.length() > 40) {
                if (bubbleEditText.getText().toString().length() < 40) {
                    correctLengthBubMesg = bubbleEditText.getText().toString();
                } else {
                    correctLengthBubMesg = bubbleEditText.getText().toString().substring(0, 39);
                }
            }
        }

        return correctLengthBubMesg;
    }

    private void logoutUser() {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.sure_to_logout))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The logout message takes its sender id from the uuid before it is
                        // replaced below, so the server sees the logged-in identity.
                        Chattor chattor = new Chattor();
                        chattor.setSenderID(user.getUuid());
                        chattor.setAction(3);
                        chattor.setType(3);
                        chattor.setTimestamp(Calendar.getInstance().getTimeInMillis());
                        chattor.setContent("");

                        cleanupView();

                        // Order: cloud logout with the old identity, then a fresh uuid from the
                        // API. After that the profile fields are cleared, the record is saved, and
                        // the socket message goes last.
                        user.setLogin(false);
                        isLogin = false;
                        cloudAPI.getLogout(user);
                        user.setUuid(cloudAPI.getUUID());
                        appUserId = user.getUuid();
                        user.setUserId(0);
                        user.setFirstName("");
                        user.setLastName("");
                        user.setRegistered(false);
                        user.setImage("");

                        isRegistered = false;
                        dbAccess.updateUser(user);
                        sendMessageToServer(chattor);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // do nothing
            }
        }).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AMap's MapView has to be told of resume and pause to start and stop rendering with the
        // activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The periodic work of startBackendCode and of the back key ends with the screen.
        for (ScheduledExecutorService pool : new ScheduledExecutorService[]{positionScheduler, hongbaoScheduler, blogImageScheduler, positionSubmitScheduler, backScheduler}) {
            if (pool != null) {
                pool.shutdown();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the same bundle that onCreate passes back to it.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Request code for the permission request in getInternetPermission.
     */
    private static final int INTERNET_CODE = 1004;

    public void getInternetPermission() {
        // Runtime permission checks exist only from API 23, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {

                requestPermissions(new String[]{Manifest.permission.INTERNET, android.Manifest.permission.INTERNET}, INTERNET_CODE);

            }
        }

    }

    /**
     * Hides the login panel and both menus. Navigation buttons call it first so the overlays are
     * gone when the user comes back.
     */
    public void cleanupView() {
        login_panel_layout.setVisibility(View.INVISIBLE);
        home_menu_not_login_layout.setVisibility(View.INVISIBLE);
        home_menu_layout.setVisibility(View.INVISIBLE);
    }

    private void setUpMapIfNeeded() {

        // The null guard makes repeat calls keep the same map object and listeners.
        if (aMap == null) {

            aMap = mapView.getMap();

            aMap.showMapText(true);
            aMap.showBuildings(true);


            // A tap on empty map area only takes focus away from the map view.
            AMap.OnMapClickListener onMapClick = new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    mapView.clearFocus();
                }
            };
            aMap.setOnMapClickListener(onMapClick);


        }


    }

    private void init() {
        // Zero coordinates make the first dynamicSubmitPosition see a large distance, so it
        // submits the first fix.
        currentLatitude = 0.00D;
        currentLongitude = 0.00D;

        // A normal start requests a location and starts the periodic tasks. With an action extra,
        // the map is cleared and only the uuid and type from the intent are shown once, and
        // startBackendCode is not called.
        if (action == null) {
            processCurrentLocation(ISNOTFRESHING);
            startBackendCode();
        } else {
            aMap.clear();
            new ShowProgressMessage(this, "comeBackHomePage").execute();
        }


    }


    /**
     * Chooses the branch by the object each setMarker method attached to the marker. The id comes
     * back from getUuidByMarker's reverse lookup. Bubble and land tag markers match no branch. The
     * result is false in every case, so the map still runs its default click handling.
     */
    public boolean onAmapMarkerClick(final Marker markerOnMap) {
        if (markerOnMap.getObject() instanceof Positioning) {
            String uuid = getUuidByMarker(markerOnMap);
            Positioning po = (Positioning) markerOnMap.getObject();

            if (po != null) {
                // updateMarker builds the title as first name, a space, then last name. With both
                // names empty the title is " ", and after trim it is "", which takes the anonymous
                // branch.
                String userName = markerOnMap.getTitle().trim();

                // The friend record is fetched synchronously here and kept in the field for the
                // "more" link.
                friend = cloudAPI.getFriendInfo(user.getUuid(), uuid);
                home_infoPanel_RelativeLayout.setVisibility(View.VISIBLE);

                TextView home_infoPanel_more_TxtView = findViewById(R.id.home_infoPanel_more_TxtView);
                home_infoPanel_more_TxtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), AddContactActivity.class);
                        // Reads the friend field at click time, so it uses whatever the last
                        // pointer click fetched.
                        intent.putExtra("com.braberex.contact.friendid", friend.getFriendId());
                        intent.putExtra("com.braberex.contact.action", "addTo");
                        new OpenActivity(AMapsActivity.this, intent).execute();
                    }
                });

                RoundRectCornerImageView roundRectCornerImageView_userImage = findViewById(R.id.home_infoPanel_userImge_ImageView);
                // The placeholder image is set on every open, so no photo from a previous user
                // stays visible.
                roundRectCornerImageView_userImage.setImageResource(R.drawable.noimage50);

                LinearLayout snBtnsLinearLayout = findViewById(R.id.home_infoPanel_sns_layout);

                TextView home_infoPanel_userName_TxtView = findViewById(R.id.home_infoPanel_userName_TxtView);

                // Anonymous users get no "more" link and no social buttons. Removing all views
                // clears the buttons of the user shown before.
                if (userName.equals("")) {
                    home_infoPanel_userName_TxtView.setText(getApplicationContext().getString(R.string.anonymous));

                    home_infoPanel_more_TxtView.setVisibility(View.INVISIBLE);
                    snBtnsLinearLayout.removeAllViews();
                    snBtnsLinearLayout.invalidate();
                    snBtnsLinearLayout.requestLayout();
                } else {

                    home_infoPanel_more_TxtView.setVisibility(View.VISIBLE);
                    home_infoPanel_userName_TxtView.setText(userName);
                    home_infoPanel_more_TxtView.setTextColor(Color.parseColor("#006699"));
                    renderUserSocials(uuid, snBtnsLinearLayout);
                }

            }
        } else if (markerOnMap.getObject() instanceof BlogImage) {
            // Blog image markers are keyed by blog id. The image screen receives that id, not the
            // image id.
            String blogId = getUuidByMarker(markerOnMap);
            Intent intent = new Intent(getApplicationContext(), ShowBigImageFromMapActivity.class);
            intent.putExtra("com.braberex.blogID", blogId);
            startActivity(intent);

        } else if (markerOnMap.getObject() instanceof Redbag) {
            String hongbaoId = getUuidByMarker(markerOnMap);
            Intent intent = new Intent(getApplicationContext(), ShowHongbaoActivity.class);
            intent.putExtra("com.braberex.hongbaoid", hongbaoId);
            startActivity(intent);

        }

        return false;
    }

    private void renderUserSocials(String uuid, LinearLayout snBtnsLinearLayout) {
        UserSocials socials = new UserSocials();
        socials.setUuid(uuid);
        // The list is fetched synchronously. The old buttons are removed before it is checked, so
        // a null result leaves an empty row.
        List<UserSocials> userSocialsList = cloudAPI.getUserSocialList(socials);
        HorizontalScrollView horizontalScrollView = findViewById(R.id.home_infoPanel_scrollView);

        snBtnsLinearLayout.removeAllViews();
        snBtnsLinearLayout.invalidate();
        snBtnsLinearLayout.requestLayout();
        if (userSocialsList != null) {
            int width;

            int btnTotal = userSocialsList.size();
            // The row gets 200 px for up to two buttons and 150 px per button after that; for
            // example, four buttons give 600 px. Each button takes 110 px plus 25 px of side
            // margins.
            if (btnTotal < 3) {
                width = 200;
            } else {
                width = btnTotal * 150;
            }

            snBtnsLinearLayout.getLayoutParams().width = width;
            SocialNetworkHandler handler = new SocialNetworkHandler();

            for (final UserSocials userSl : userSocialsList) {
                Button snButton = new Button(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(110, 110);
                lp.setMargins(15, 5, 10, 5);
                snButton.setLayoutParams(lp);
                int sid = userSl.getSnId();

                int imageID = handler.getWhiteImage(sid);
                snButton.setBackgroundResource(imageID);

                // The link is the network's URL prefix followed by the account, opened with
                // ACTION_VIEW.
                final String url = getSocialUrlById(userSl.getSnId());

                snButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + userSl.getAccount()));
                        startActivity(myIntent);
                    }
                });

                snBtnsLinearLayout.addView(snButton);
            }
            snBtnsLinearLayout.invalidate();
            snBtnsLinearLayout.requestLayout();
        }
    }

    /**
     * Linear search that returns the first network whose id matches, or null when none does.
     */
    public String getSocialUrlById(int sId) {
        String url = null;
        for (SocialNetworks n : socialNetworks) {
            if (n.getsId() == sId) {
                url = n.getUrl();
                break;
            }
        }
        return url;
    }

    /**
     * Reverse lookup: only the map that matches the marker's attached object type is scanned, and
     * each scan is linear in that map's size. It returns null when the marker is in no map, for
     * example after a prune removed it.
     */
    public String getUuidByMarker(Marker value) {
        if (value.getObject() instanceof Positioning) {
            if (pointers != null) {
                for (Map.Entry<String, Marker> entry : pointers.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
            }
        }
        if (value.getObject() instanceof BlogImage) {
            if (blogImages != null) {
                for (Map.Entry<String, Marker> entry : blogImages.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
            }
        }
        if (value.getObject() instanceof Redbag) {
            if (hongbaos != null) {
                for (Map.Entry<String, Marker> entry : hongbaos.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
            }
        }
        if (value.getObject() instanceof BubbleMessage) {
            if (bubbleMessages != null) {
                for (Map.Entry<String, Marker> entry : bubbleMessages.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
            }
        }
        if (value.getObject() instanceof LandOnMap) {
            if (landTags != null) {
                for (Map.Entry<String, Marker> entry : landTags.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        return entry.getKey();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stores the uuid and type first, so later scheduler runs and Refresh repeat this same view
     * even if the fetch returns nothing.
     */
    public void showPosition(String uuid, String type) {
        positionInGroupUuId = uuid;
        positionInGroupType = type;

        Positioning po = new Positioning();
        po.setUuid(uuid);
        po.setType(type);
        po.setTimestamp("");
        List<Positioning> positioningList = cloudAPI.getPositions(po);
        if (positioningList != null && positioningList.size() > 0) {
            // The list is copied before the first entry may be removed below, so bubbles are
            // matched against every returned position.
            List<Positioning> bubblePositions = new ArrayList<>(positioningList);
            // Only the first entry moves the camera; it is removed so the loop below does not draw
            // it a second time. Bubbles are drawn for the whole list.
            if (type.equals("Friend") || type.equals("Group")) {
                Positioning position = positioningList.get(0);
                LatLng latLng = new LatLng(position.getLatitude().doubleValue(), position.getLongitude().doubleValue());
                setMarkerForPointer(position, latLng, true);
                positioningList.remove(0);
            }

            for (Positioning p : positioningList) {
                LatLng latLng = new LatLng(p.getLatitude().doubleValue(), p.getLongitude().doubleValue());
                setMarkerForPointer(p, latLng, false);
            }
            showBubbleMessage(bubblePositions);
        }

        // Ends the spinner opened by ShowProgressMessage. The periodic position task runs through
        // here too and finds it already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches every bubble visible to the current user. The empty timestamp is sent the same way
     * as in the other cloud queries.
     */
    private void showBubbleMessage(List<Positioning> positioningList) {
        BubbleMessage bMessage = new BubbleMessage();
        bMessage.setUserID(user.getUuid());
        bMessage.setTimestamp("");

        List<BubbleMessage> bubbleMessageList = cloudAPI.getAllBubbleMessages(bMessage);

        showBubbleMessageOnMapView(positioningList, bubbleMessageList);
    }


    /**
     * Removes every bubble marker from the map, then redraws only bubbles with non-empty text
     * whose author has a position in the list.
     */
    public void showBubbleMessageOnMapView(List<Positioning> positioningList, List<BubbleMessage> bubbleMessageList) {
        removeAllBubbleMessageOnMap();
        for (BubbleMessage bsm : bubbleMessageList) {
            if (bsm.getMessage() != null && !bsm.getMessage().equals("")) {
                checkWithPointer(bsm, positioningList);
            }
        }
    }

    /**
     * Matches uuids without regard to case. If the author appears more than once, each match
     * redraws the bubble, and setMarkerForBubbleMessage keeps only the last.
     */
    public void checkWithPointer(BubbleMessage bsm, List<Positioning> positioningList) {
        for (Positioning pt : positioningList) {
            if (bsm.getUserID().equalsIgnoreCase(pt.getUuid())) {
                LatLng latLng = new LatLng(pt.getLatitude().doubleValue(), pt.getLongitude().doubleValue());
                setMarkerForBubbleMessage(bsm, latLng);
            }
        }

    }

    /**
     * Takes the markers off the map but leaves the entries. setMarkerForBubbleMessage later
     * replaces them by user id.
     */
    public void removeAllBubbleMessageOnMap() {
        if (bubbleMessages != null && !bubbleMessages.isEmpty()) {
            for (Map.Entry<String, Marker> entry : bubbleMessages.entrySet()) {
                entry.getValue().remove();
            }
        }
    }

    /**
     * Fetches synchronously, then adds markers for unseen blog ids. A second pass drops markers
     * whose id is missing from this response. ConcurrentHashMap iterators allow the removal during
     * iteration. A null response changes nothing.
     */
    public void showImagesOnMap() {
        VTimage vTimage = new VTimage();
        vTimage.setUuid(user.getUuid());
        List<BlogImage> blogImageList = cloudAPI.getMapViewBlogImages(vTimage);
        if (blogImageList != null) {

            for (BlogImage img : blogImageList) {
                LatLng latLng = new LatLng(img.getLatitude().doubleValue(), img.getLongitude().doubleValue());
                setMarkerForImage(img, latLng);
            }

            for (Map.Entry<String, Marker> entry : blogImages.entrySet()) {
                boolean isAlive = false;
                for (BlogImage img : blogImageList) {

                    if (img.getBlogID().equals(entry.getKey())) {
                        isAlive = true;
                        break;
                    }
                }
                if (!isAlive) {
                    entry.getValue().remove();
                    blogImages.remove(entry.getKey());
                }
            }
        }

    }

    /**
     * Adds a marker for each unseen land id, draws that land's outline from its coordinate string,
     * and removes the map markers of lands no longer returned.
     */
    public void showLandTagOnMap() {

        User user_Land = new User();
        user_Land.setUuid(user.getUuid());
        List<LandOnMap> listLand = cloudAPI.getLandTagsFromCloud(user_Land);
        if (listLand != null) {

            for (LandOnMap land : listLand) {
                LatLng latLng = new LatLng(land.getLatitude().doubleValue(), land.getLongitude().doubleValue());
                setMarkerForLandTag(land, latLng);
                String coordinates = land.getCoordinates();
                drawPolylineOnMap(coordinates);
            }

            for (Map.Entry<String, Marker> entry : landTags.entrySet()) {
                boolean isAlive = false;
                for (LandOnMap land : listLand) {

                    if (land.getLandID().equals(entry.getKey())) {
                        isAlive = true;
                        break;
                    }
                }
                if (!isAlive) {
                    entry.getValue().remove();
                }
            }
        }
    }


    /**
     * The same add-then-prune pass as for blog images, keyed by red bag id. It also dismisses the
     * shared spinner.
     */
    public void showHongbaoOnMap() {
        Wallet wallet = new Wallet();
        wallet.setUuid(user.getUuid());

        List<Redbag> redBags = cloudAPI.getCurrentAllRedbags(wallet);

        if (redBags != null) {
            for (Redbag rb : redBags) {

                LatLng latLng = new LatLng(rb.getLatitude().doubleValue(), rb.getLongitude().doubleValue());
                setMarkerForHongbao(rb, latLng);

            }

            for (Map.Entry<String, Marker> entry : hongbaos.entrySet()) {
                boolean isAlive = false;
                for (Redbag rb : redBags) {

                    if (rb.getRedbagID().equals(entry.getKey())) {
                        isAlive = true;
                        break;
                    }
                }
                if (!isAlive) {
                    entry.getValue().remove();
                    hongbaos.remove(entry.getKey());
                }
            }
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setMarkerForHongbao(Redbag redbag, LatLng latLng) {

        // A red bag that is already known keeps its marker and position. Only new ids decode and
        // scale the icon to 100 x 155 px.
        Marker existingMarker = hongbaos.get(redbag.getRedbagID());

        if (existingMarker == null) {

            Bitmap hongbao_icon = BitmapFactory.decodeResource(getResources(), R.drawable.hongbao_100);
            Bitmap hongbao_icon_res = Bitmap.createScaledBitmap(hongbao_icon, 100, 155, false);
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latLng);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(hongbao_icon_res));
            Marker marker = aMap.addMarker(markerOption);
            marker.setObject(redbag);
            hongbaos.put(redbag.getRedbagID(), marker);

        }
    }

    private void setMarkerForPointer(Positioning po, LatLng newLatLng, boolean isAtStart) {

        // Only latitude is compared, with exact Double.compare. The marker is rebuilt when it
        // differs and left as it is otherwise, so an unchanged marker never moves the camera even
        // with isAtStart.
        Marker mmarker = pointers.get(po.getUuid());

        if (mmarker != null) {
            double currlat = mmarker.getPosition().latitude;
            int intComp = Double.compare(newLatLng.latitude, currlat);
            if (intComp != 0) {

                mmarker.remove();
                updateMarker(po, newLatLng, isAtStart);

            }
        } else {
            updateMarker(po, newLatLng, isAtStart);
        }

    }

    /**
     * A received bubble is placed at the sender's current pointer marker; a sender without one on
     * the map is skipped. Its content is still Base64, which getBubbleImage decodes.
     */
    public void handleReceivedBubbleMessage(Chattor chattor) {

        if (pointers != null && pointers.get(chattor.getSenderID()) != null) {
            BubbleMessage bubbleMessage = new BubbleMessage();
            bubbleMessage.setUserID(chattor.getSenderID());
            bubbleMessage.setMessage(chattor.getContent());
            LatLng latLng = pointers.get(chattor.getSenderID()).getPosition();
            setMarkerForBubbleMessage(bubbleMessage, latLng);
        }

    }

    private void setMarkerForBubbleMessage(BubbleMessage bsm, LatLng latLng) {

        // One bubble per user: any earlier bubble marker of the same user is removed before the
        // new one is added.
        Marker oldBSmarker = bubbleMessages.get(bsm.getUserID());
        if (oldBSmarker != null) {
            oldBSmarker.remove();
        }

        // The anchor is a fraction of the icon size. A y value above 1 places the icon's bottom
        // that many heights minus one above the point. A 120 px bubble (y 2.5) ends 180 px above
        // it; a 250 px bubble (y 1.8) ends 200 px above.
        float anchorY = 1.8F;
        Bitmap bsm_icon = getBubbleImage(bsm.getMessage());
        if (bsm_icon.getHeight() < 200) {
            anchorY = 2.5F;
        }


        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(bsm_icon));
        Marker marker = aMap.addMarker(markerOption);
        marker.setObject(bsm);
        marker.setAnchor(0.5F, anchorY);
        bubbleMessages.put(bsm.getUserID(), marker);

    }

    /**
     * Renders the text into a bitmap used as a marker icon. The text is wrapped at 260 px and
     * centered in blue at size 30 on a random background. The background is scaled to 275 px wide
     * and the layout height plus 90 px tall, so text 100 px high gives a 275 x 190 bitmap.
     */
    public Bitmap getBubbleImage(String message) {


        String decodedString = message;


        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(30);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Bubble text arrives Base64-encoded, both from the cloud and over the socket, so it
            // is decoded first on API 26 and up.
            decodedString = new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8);
        }
        StaticLayout sl = new StaticLayout(decodedString, textPaint, 260, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        Bitmap bubbleImg = BitmapFactory.decodeResource(getResources(), getBackGroundImage());

        Bitmap bubbleImgConverted = Bitmap.createScaledBitmap(bubbleImg, 275, sl.getHeight() + 90, true);

        Bitmap bubbleBitmap = Bitmap.createBitmap(bubbleImgConverted.getWidth(), bubbleImgConverted.getHeight(), bubbleImgConverted.getConfig());

        Canvas canvas = new Canvas(bubbleBitmap);
        canvas.drawBitmap(bubbleImgConverted, 0, 0, null);

        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        clearPaint.setAlpha(0x00);
        clearPaint.setTextSize(30);
        clearPaint.setAntiAlias(true);
        clearPaint.setUnderlineText(false);
        canvas.drawPaint(clearPaint);

        canvas.save();
        // Offsets the text 5 px from the top-left corner. save and restore keep the offset from
        // outlasting the text drawing.
        canvas.translate(5, 5);

        sl.draw(canvas);
        canvas.restore();


        return bubbleBitmap;
    }

    public int getBackGroundImage() {
        // Math.random() * 7 lies in [0, 7). The cast gives 0 to 6 and the +1 gives 1 to 7, so each
        // of the six colours and the white fallback (7) has about a one-in-seven chance.
        int bubbleImageId = (int) (Math.random() * 7) + 1;

        if (bubbleImageId == 1) {
            return R.drawable.bubble_blue;
        } else if (bubbleImageId == 2) {
            return R.drawable.bubble_darkpurper;
        } else if (bubbleImageId == 3) {
            return R.drawable.bubble_green;
        } else if (bubbleImageId == 4) {
            return R.drawable.bubble_orange;
        } else if (bubbleImageId == 5) {
            return R.drawable.bubble_perpur;
        } else if (bubbleImageId == 6) {
            return R.drawable.bubble_yellow;
        }

        return R.drawable.bubblewhite;
    }


    /**
     * Always adds a new marker and overwrites the pointer entry for this uuid. setMarkerForPointer
     * removes the old marker before calling this.
     */
    private void updateMarker(Positioning po, LatLng latLng, boolean isAtStart) {
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.title(po.getFirstName() + " " + po.getLastName());
        // The gender strings are compared exactly, in the forms the server may send. Any other
        // value gets the third icon list.
        if (po.getGender().equals("Man") || po.getGender().equals("男")) {
            markerOption.icons(iconMans);
        } else if (po.getGender().equals("Female") || po.getGender().equals("女") || po.getGender().equals("Vrouw")) {
            markerOption.icons(iconFemales);
        } else {
            markerOption.icons(iconMamales);
        }
        Marker marker = aMap.addMarker(markerOption);
        marker.setObject(po);

        // Only the first position of a Friend or Group view moves the camera, at zoom 18.
        if (isAtStart) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
        pointers.put(po.getUuid(), marker);
    }

    private void setMarkerForLandTag(LandOnMap land, LatLng latLng) {

        try {
            // The image is downloaded only for a land id without a marker. The download runs on
            // the calling thread.
            Marker existingMarker = landTags.get(land.getLandID());
            if (existingMarker == null) {


                URL url = new URL(cloudAPI.getServerURL() + "/getImage/" + land.getSerialNumber() + "*tag.png/");

                InputStream in = url.openConnection().getInputStream();
                Bitmap thumbnail = BitmapFactory.decodeStream(in);
                in.close();
                int width = 300;
                int height = 95;
                // The tag image is scaled to 300 x 95 px without filtering.
                Bitmap thumbnailResized = Bitmap.createScaledBitmap(thumbnail, width, height, false);
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(latLng);

                markerOption.icon(BitmapDescriptorFactory.fromBitmap(thumbnailResized));
                Marker marker = aMap.addMarker(markerOption);
                marker.setObject(land);
                landTags.put(land.getLandID(), marker);
            }
        } catch (Exception e) {
            // On any failure no marker is stored, so the next call tries the same land id again.
            Log.e("setMarkerForLandTag", e.getMessage());
        }
    }

    private void setMarkerForImage(BlogImage blogImg, LatLng latLng) {

        try {

            // Same scheme as land tags: a blog id with a marker is skipped, and a failure leaves
            // the id absent for a later retry.
            Marker existingMarker = blogImages.get(blogImg.getBlogID());
            if (existingMarker == null) {

                URL url = new URL(cloudAPI.getServerURL() + "/getImage/" + blogImg.getImageID() + "*100.jpg/");


                InputStream in = url.openConnection().getInputStream();
                Bitmap thumbnail = BitmapFactory.decodeStream(in);
                in.close();

                int width = 120;
                int height = 120;

                // The thumbnail is scaled to 120 x 120 px. addBorder then adds 3 px on each side,
                // giving 126 x 126 px.
                Bitmap thumbnailResized = Bitmap.createScaledBitmap(thumbnail, width, height, false);

                Bitmap bitmap = addBorder(thumbnailResized, 3);


                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(latLng);
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                Marker marker = aMap.addMarker(markerOption);
                marker.setObject(blogImg);
                blogImages.put(blogImg.getBlogID(), marker);
            }
        } catch (Exception e) {
            Log.e("setMarkerForImage", e.getMessage());

        }
    }

    /**
     * Makes a bitmap larger by twice the border width in each direction and fills it with the
     * border colour. The source is drawn inset by the border width, so for example 120 px with a 3
     * px border gives 126 px.
     */
    private Bitmap addBorder(Bitmap bmp, int borderWidth) {
        int bw = bmp.getWidth() + (borderWidth * 2);
        int bh = bmp.getHeight() + (borderWidth * 2);
        Bitmap bordered = Bitmap.createBitmap(bw, bh, bmp.getConfig());
        Canvas canvas = new Canvas(bordered);
        int bColor = Color.rgb(237, 116, 46);
        canvas.drawColor(bColor);
        canvas.drawBitmap(bmp, borderWidth, borderWidth, null);
        return bordered;
    }


    public void initApp() {
        // The maps must exist before init starts the tasks that fill them.
        pointers = new ConcurrentHashMap();
        blogImages = new ConcurrentHashMap();
        hongbaos = new ConcurrentHashMap();
        bubbleMessages = new ConcurrentHashMap();
        landTags = new ConcurrentHashMap();

        List<Integer> manImages = new ArrayList();
        manImages.add(R.drawable.man1);
        manImages.add(R.drawable.man2);
        manImages.add(R.drawable.man3);
        manImages.add(R.drawable.man4);
        manImages.add(R.drawable.man5);

        // getBitmap builds an ArrayList, so the cast holds. The female icons use the same 150 x
        // 225 px size; the third list is 130 x 190 px.
        iconMans = (ArrayList<BitmapDescriptor>) getBitmap(manImages, 150, 225);

        List<Integer> femeleImages = new ArrayList();
        femeleImages.add(R.drawable.female1);
        femeleImages.add(R.drawable.female2);
        femeleImages.add(R.drawable.female3);
        femeleImages.add(R.drawable.female4);
        femeleImages.add(R.drawable.female5);
        iconFemales = (ArrayList<BitmapDescriptor>) getBitmap(femeleImages, 150, 225);

        List<Integer> mamaleImages = new ArrayList();
        mamaleImages.add(R.drawable.mamale1);
        mamaleImages.add(R.drawable.mamale2);
        mamaleImages.add(R.drawable.mamale3);
        mamaleImages.add(R.drawable.mamale4);
        mamaleImages.add(R.drawable.mamale5);
        iconMamales = (ArrayList<BitmapDescriptor>) getBitmap(mamaleImages, 130, 190);

        cloudAPI = new API();
        // The application object keeps the socket client, the chat adapters and a reference to
        // this activity for the chat screens.
        vtWebSocket = (VTWebSocket) getApplication();
        vtWebSocket.setMainActivity(this);
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        // isLogin and isRegistered are read from the stored record before the check below. A newly
        // created record therefore does not change them.
        user = dbAccess.getUser();
        isLogin = user.isLogin();
        isRegistered = user.isRegistered();
        resources = getResources();

        // A missing or empty uuid means no local user yet. One is created with a fresh uuid and
        // app id from the API.
        if (user.getUuid() == null || user.getUuid().equals("")) {
            String uuid = cloudAPI.getUUID();
            String appid = cloudAPI.getNewAppUuid();
            user = dbAccess.createUser(uuid, appid);

        }

        appUserId = user.getUuid();

        isRegionInitialized = false;
        positionInGroupUuId = user.getUuid();
        positionInGroupType = "All";

        // With an action extra, isRegionInitialized starts true, so location fixes do not move the
        // camera away from the view init replays.
        action = getIntent().getStringExtra("com.braberex.action");


        if (action == null) {
            isRegionInitialized = false;
        } else {
            isRegionInitialized = true;
        }

        socialNetworks = cloudAPI.getSoicalList();

        if (isLogin) {
            // A user stored as logged in reconnects the chat socket at start-up, without the login
            // panel.
            initSocket();
        }
    }

    public void hideKeyboard() {
        // toggleSoftInput toggles the keyboard, so it hides the keyboard when the keyboard is
        // showing.
        InputMethodManager imm = (InputMethodManager) getSystemService(AMapsActivity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();

    }

    /**
     * Cancel does nothing. OK sends an empty bubble, which removes the user's bubble on the next
     * redraw.
     */
    private void showDeleteBubbleMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBubMessage("");
                    }
                }).create().show();
    }


    /**
     * Decodes each drawable, scales it with filtering to the given size and wraps it for AMap,
     * keeping the input order.
     */
    public List<BitmapDescriptor> getBitmap(List<Integer> imageIDs, int width, int height) {
        List<BitmapDescriptor> icons = new ArrayList();

        for (Integer imageID : imageIDs) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), imageID);
            Bitmap icon_res = Bitmap.createScaledBitmap(icon, width, height, true);
            icons.add(BitmapDescriptorFactory.fromBitmap(icon_res));
        }

        return icons;
    }

    public void sendLocationToCloud(Positioning po) {
        // A logged-in user reports under the account uuid. Otherwise the report uses the app id
        // with type "Anonymous".
        if (user.isLogin()) {
            po.setUuid(user.getUuid());

        } else {
            po.setUuid(user.getAppId());
            po.setType("Anonymous");
        }
        po.setOnline(1);
        po.setTimestamp("");

        // A logged-in user's position is always submitted. An anonymous one is skipped when its
        // latitude equals 52.370216; compareTo ignores scale, so 52.3702160 is also skipped.
        if (isLogin || (!isLogin && po.getLatitude().compareTo(new BigDecimal("52.370216")) != 0)) {
            cloudAPI.submitUserRGP(po);
        }

    }

    private void processCurrentLocation(final boolean isFreshing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When neither permission is granted, this call only requests them and gets no fix. A
            // later call after the user answers can proceed. Below Lollipop nothing happens at
            // all.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        // Every fix is stored for dynamicSubmitPosition, including a null one.
                        initLocation = location;
                        if (!isRegionInitialized && location != null) {

                            // The camera marker uses the position returned by
                            // cloudAPI.convertGps84_To_Gcj02, while the submission below uses the
                            // raw Location values.
                            Gps gps = cloudAPI.convertGps84_To_Gcj02(location.getLatitude(), location.getLongitude());

                            LatLng latLng = new LatLng(gps.getWgLat(), gps.getWgLon());

                            MarkerOptions markerOption = new MarkerOptions();
                            markerOption.position(latLng);
                            try {
                                if (cameraMarker != null) {
                                    cameraMarker.remove();
                                }
                                cameraMarker = aMap.addMarker(markerOption);
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                                isRegionInitialized = true;
                            } catch (Exception e) {
                                Log.e("ResetCamera", e.getMessage());
                            }

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        }
                        // Submission needs a non-refresh call and the flag. The flag is cleared
                        // before submitting, so each time a scheduler sets it, one fix is sent.
                        if (!isFreshing) {
                            if (NEEDTOSUBMITLOCATION) {
                                NEEDTOSUBMITLOCATION = false;

                                Positioning p = new Positioning();
                                if (location != null) {
                                    p.setLatitude(BigDecimal.valueOf(location.getLatitude()));
                                    p.setLongitude(BigDecimal.valueOf(location.getLongitude()));
                                    // Street, city, postcode and country are filled by reverse
                                    // geocoding before the position is sent.
                                    setLocation(location, p);
                                    sendLocationToCloud(p);
                                }

                            }

                        }
                    }
                };


                UserLocation userLocation = new UserLocation(getApplicationContext());
                userLocation.getLocation(this, locationResult);
            }

        }

    }

    /**
     * initializeLocationManager only starts an asynchronous request, so this run compares the fix
     * stored earlier. Distances are metres from distanceTo: a 3 m move is skipped and an 8 m move
     * is sent and becomes the new reference.
     */
    public void dynamicSubmitPosition() {
        initializeLocationManager();
        if (initLocation != null) {
            Location previousLocation = new Location("previousLocation");
            previousLocation.setLatitude(currentLatitude);
            previousLocation.setLongitude(currentLongitude);
            Location currentLocation = new Location("currentLocation");
            currentLocation.setLatitude(initLocation.getLatitude());
            currentLocation.setLongitude(initLocation.getLongitude());

            float distance = previousLocation.distanceTo(currentLocation);
            if (distance > 5) {
                currentLatitude = initLocation.getLatitude();
                currentLongitude = initLocation.getLongitude();
                Positioning p = new Positioning();
                p.setLatitude(BigDecimal.valueOf(initLocation.getLatitude()));
                p.setLongitude(BigDecimal.valueOf(initLocation.getLongitude()));
                sendLocationToCloud(p);
            }
        }
    }


    /**
     * Refreshes initLocation only, with the same permission handling as processCurrentLocation.
     */
    private void initializeLocationManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        initLocation = location;
                    }
                };


                UserLocation userLocation = new UserLocation(getApplicationContext());
                userLocation.getLocation(this, locationResult);
            }

        }
    }

    /**
     * Starts true, so the first fix after start-up is submitted.
     */
    private boolean NEEDTOSUBMITLOCATION = true;

    private void setLocation(Location location, Positioning p) {


        if (location != null) {
            // Reverse geocoding asks for at most one result. An IOException leaves the address
            // fields unset.
            Geocoder gcd = new Geocoder(this);
            List<Address> addresses = null;
            try {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {

                    Address ads = addresses.get(i);
                    String street = ads.getAddressLine(0);
                    if (street != null && !street.trim().equals("")) {
                        // The street is the first comma-separated part of the first address line;
                        // "12 Main St, Town" gives "12 Main St". When that line is empty, the
                        // thoroughfare is used.
                        street = ads.getAddressLine(0).split(",")[0];
                        p.setStreet(street);
                    } else {
                        p.setStreet(ads.getThoroughfare());
                    }
                    p.setCity(ads.getLocality());
                    p.setPostcode(ads.getPostalCode());
                    p.setCountry(ads.getCountryName());

                }
            }
        }
    }


    /**
     * Pixel size from the system resources, so it does not follow this activity's own
     * configuration.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void closeCurrentActity() {
        this.finish();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();


    }

    public void startBackendCode() {

        // Every user.getInterTime() seconds, starting at once, this marks the next fix for
        // submission and requests a location. It then redraws positions for the view stored by
        // showPosition. The interval must be positive, or scheduleAtFixedRate throws.
        positionScheduler = Executors.newScheduledThreadPool(5);
        positionScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                NEEDTOSUBMITLOCATION = true;
                processCurrentLocation(ISNOTFRESHING);
                showPosition(positionInGroupUuId, positionInGroupType);
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);

        // Red bags and blog images are refreshed on the same interval, each on its own pool.
        hongbaoScheduler = Executors.newScheduledThreadPool(5);
        hongbaoScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // call service
                showHongbaoOnMap();
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);

        blogImageScheduler = Executors.newScheduledThreadPool(5);
        blogImageScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // call service
                showImagesOnMap();
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);


        // A fixed 5-second task submits the position only after the device has moved more than 5
        // m.
        positionSubmitScheduler = Executors.newScheduledThreadPool(5);
        positionSubmitScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // call service
                dynamicSubmitPosition();
            }
        }, 0, 5, TimeUnit.SECONDS);

        // Land tags load once, on a plain thread. Refresh and ShowHomeActivity load them again.
        Thread t = new Thread() {
            @Override
            public void run() {
                showLandTagOnMap();
            }
        };
        t.start();

    }

    /**
     * super is not called, so back never closes this screen. Each press starts a periodic
     * location task in place of the one the previous press started.
     */
    @Override
    public void onBackPressed() {
        // shutdown lets a running task finish but stops the earlier press's future runs before the
        // new task starts.
        if (backScheduler != null) {
            backScheduler.shutdown();
        }
        backScheduler = Executors.newScheduledThreadPool(5);
        backScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                NEEDTOSUBMITLOCATION = true;
                processCurrentLocation(ISNOTFRESHING);
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);

    }

    public void showMessage(String message) {

        // OK opens the login panel, since this dialog is mainly shown to users who are not logged
        // in.
        new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.message))
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login_panel_layout.setVisibility(View.VISIBLE);
                    }
                })
                .create().show();
    }

    public void setSystemDefaultChinese(Context context) {
        String defaultLanaguage = Locale.getDefault().getDisplayLanguage();
        String nowlanaguage = context.getResources().getConfiguration().locale.getDisplayLanguage();
        // Runs only when both display-language names equal "Chinese". It then forces Simplified
        // Chinese, finishes this instance and starts a new one in a cleared task, so the new
        // configuration applies from onCreate.
        if (defaultLanaguage.equals("Chinese") && nowlanaguage.equals("Chinese")) {
            Resources resources = this.getResources();//获得res资源对象
            Configuration config = resources.getConfiguration();//获得设置对象
            DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
            config.locale = Locale.SIMPLIFIED_CHINESE; //简体中文
            resources.updateConfiguration(config, dm);

            finish();

            Intent intent = new Intent(this, AMapsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);

        }

    }

    /**
     * Each call closes the previous client and builds a new one on a background thread. connect()
     * returns before the handshake finishes, so messages sent right after can fail until onOpen.
     * The client is also handed to the application object for the chat screens.
     */
    public void initSocket() {


        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    // The chat server URL is fetched on this background thread. Any earlier client
                    // is closed before its replacement is built.
                    String chatServerUrl = cloudAPI.getChatServerUrl();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                    webSocketClient = new WebSocketClient(new URI(chatServerUrl), new Draft_6455()) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            Log.i("Websocket", "Opened");

                        }

                        @Override
                        public void onMessage(final String msg) {
                            // onMessage runs on the client's own thread, so the handlers below run
                            // there. Chat work moves to the UI thread with runOnUiThread.
                            handleReceivedMessage(msg);
                        }

                        @Override
                        public void onClose(int i, String s, boolean b) {
                            Log.i("Websocket", "Closed " + s);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i("Websocket", "Error " + e.getMessage());
                        }
                    };
                    webSocketClient.connect();
                    // The client is handed to the application object right after connect, even
                    // though the handshake may still be running.
                    vtWebSocket.setWebSocketClient(webSocketClient);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void handleReceivedMessage(String input) {
        String decodedString = null;
        // Frames are Base64-encoded JSON. Below API 26 nothing is decoded and the frame is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decodedString = new String(Base64.getDecoder().decode(input), StandardCharsets.UTF_8);
        }
        if (decodedString != null) {
            Gson gson = new Gson();
            Chattor chattor = gson.fromJson(decodedString, Chattor.class);
            // Action 1 is answered with initializeOnMessagerServer. For action 2, type 8 goes to
            // bubbles, 9 to positions and all other types to chat. Any other action is only
            // logged.
            if (chattor.getAction() == 1) {
                initializeOnMessagerServer();

            } else if (chattor.getAction() == 2) {
                if (chattor.getType() == 8) {
                    handleReceivedBubbleMessage(chattor);
                } else if (chattor.getType() == 9) {
                    handleReceivedPosition(chattor);
                } else {
                    handleReceivedChatMessage(chattor);
                }


            }
          Log.i("Received message", decodedString);
        }

    }

    private void handleReceivedChatMessage(final Chattor chattor) {
        dialogsAdapter = vtWebSocket.getDialogsAdapter();
        messagesAdapter = vtWebSocket.getMessagesAdapter();

        // For types 5 and 3 the message may carry a block or unblock id. When it matches this
        // user, the flag is stored locally, sent to the cloud and set on the application object.
        if (chattor.getType() == 5 || chattor.getType() == 3) {
            if (chattor.getBlockID().equalsIgnoreCase(user.getUuid())) {
                dbAccess.handleBlockGroupChat(true);
                User u = new User();
                u.setUuid(user.getUuid());
                u.setBlockGroupChat(true);
                cloudAPI.handleGroupChatBlocking(u);
                vtWebSocket.setBlockGroupChat(true);
            } else if (chattor.getUnblockID().equalsIgnoreCase(user.getUuid())) {
                dbAccess.handleBlockGroupChat(false);
                User u = new User();
                u.setUuid(user.getUuid());
                u.setBlockGroupChat(false);
                cloudAPI.handleGroupChatBlocking(u);
                vtWebSocket.setBlockGroupChat(false);
            }
        }


        try {

            // The timestamp is epoch milliseconds, as the outgoing messages set it with
            // Calendar.getTimeInMillis.
            Date createDate = new Date(chattor.getTimestamp());

            String imageUrl =
                    cloudAPI.getServerURL() + "/getImage/" + chattor.getSenderID() + "*80.jpg/";
            final com.braberex.app.chat.data.model.User sender = new com.braberex.app.chat.data.model.User("1", "", imageUrl, true);

            final String senderDialogId = chattor.getSenderID();
            // For types 5 and 3 the dialog is the receiver id; otherwise it is the sender id. A
            // type 3 message from user A to group G lands in dialog G, and a direct message from A
            // lands in dialog A.
            final String dialogId = (chattor.getType() == 5 || chattor.getType() == 3) ? chattor.getReceiverID() : senderDialogId;

            final Message chatMessage =
                    new Message(dialogId, sender, chattor.getContent(), createDate);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String currentChattorId = vtWebSocket.getCurrentChattorID();
                    // The message is added to the open conversation only when its dialog id
                    // matches the chat screen's current id, ignoring case.
                    if (messagesAdapter != null && currentChattorId.equalsIgnoreCase(dialogId)) {
                        messagesAdapter.addToStart(chatMessage, true);
                    }
                    boolean isChattorExist = false;
                    if (dialogsAdapter != null) {
                        try {
                            isChattorExist = dialogsAdapter.isChattorExist(dialogId);
                            // An unknown dialog is added with the resolved sender name. A known
                            // one is updated, marked as current when it is the open chat.
                            if (!isChattorExist) {
                                String groupSender = getUserName(chattor);
                                dialogsAdapter.addItem(
                                        new com.braberex.app.chat.data.model.Dialog(chattor.getReceiverID(),
                                                dialogId,
                                                groupSender,
                                                imageUrl,
                                                new ArrayList<>(), chatMessage, 0, chattor.getType()));

                                chattor.setGroupSenderName(groupSender);

                            } else {
                                final boolean isCurrentDialog = ((currentChattorId != null) && currentChattorId.equalsIgnoreCase(dialogId));
                                dialogsAdapter.updateDialogWithMessage(
                                        dialogId,
                                        chatMessage, isCurrentDialog);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Without a dialog list, the sender name is still resolved so the
                        // notification and the database row carry it.
                        chattor.setGroupSenderName(getUserName(chattor));
                    }

                    if (chattor.getAction() != 1) {
                        // Unread counting and the notification happen only when no chat screen has
                        // published an adapter.
                        if (messagesAdapter == null && dialogsAdapter == null) {
                            unreadMessageCount++;
                            unreadMessageBubble.setVisibility(View.VISIBLE);
                            unreadMessageBubble.setText("" + unreadMessageCount);
                            showNotification(chattor.getGroupSenderName(), chattor.getContent());
                        }
                    }

                    // isChattorExist is false whenever the dialog list is absent, and the database
                    // call receives it as is.
                    insertIntoDb(chattor, createDate, isChattorExist);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a display name from the friend record: family name then given name with no space for
     * a zh-CN locale, else given name, space, family name. "First"/"Last" gives "LastFirst" or
     * "First Last". "N/A" is returned when the lookup fails or returns null.
     */
    private String getUserName(Chattor chattor) {
        String groupSender = "N/A";
        try {
            Friends senderInfo = cloudAPI.getFriendInfo(chattor.getReceiverID(), chattor.getSenderID());
            if (senderInfo != null) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
                    groupSender = senderInfo.getLastName() + senderInfo.getFirstName();
                } else {
                    groupSender = senderInfo.getFirstName() + " " + senderInfo.getLastName();
                }
            }
        } catch (Exception ex) {

        }

        return groupSender;
    }

    public void insertIntoDb(Chattor chattor, Date createDate, boolean isChattorExist) {

        try {
            // The send date is stored in the device's default time zone, in "yyyy-MM-dd HH:mm:ss"
            // form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setSendDate(sdf.format(createDate));
            chatMessage.setText(chattor.getContent());
            chatMessage.setSenderType(chattor.getType());
            chatMessage.setGroupSenderName(chattor.getGroupSenderName());

            // For group types the row belongs to the local user and the group (the receiver id) is
            // its sender. The real author goes into the group sender fields. Direct messages keep
            // the receiver as owner and the sender as sender.
            if (chattor.getType() == 5 || chattor.getType() == 3) {
                chatMessage.setGroupSenderID(chattor.getSenderID());
                chatMessage.setGroupSenderName(chattor.getGroupSenderName());
                chatMessage.setOwnerID(user.getUuid());
                chatMessage.setSenderID(chattor.getReceiverID());
            } else {
                chatMessage.setOwnerID(chattor.getReceiverID());
                chatMessage.setSenderID(chattor.getSenderID());
            }

            dbAccess.storeChatMessage(chatMessage, chattor.getReceiverID(), isChattorExist);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Reply to an action-1 message from the server: action 1, type 1, with the own uuid as both
     * sender and receiver and empty content.
     */
    public void initializeOnMessagerServer() {
        try {
            Chattor chattor = new Chattor();
            chattor.setSenderID(user.getUuid());  // senderID
            chattor.setReceiverID(user.getUuid()); // receiverID
            chattor.setAction(1);
            chattor.setType(1);
            chattor.setTimestamp(Calendar.getInstance().getTimeInMillis());
            chattor.setContent("");

            sendMessageToServer(chattor);

        } catch (Exception ex) {
            Log.i("initialize on Server error:", ex.getMessage());
        }
    }

    /**
     * Serializes the Chattor to JSON, encodes the bytes as Base64 and sends the text frame. This
     * happens only on API 26 and up. Failures are printed, including a missing client before any
     * initSocket or a socket that is not yet open.
     */
    public void sendMessageToServer(Chattor chattor) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String base64EncodedMsg = new String(Base64.getEncoder().encode(chattor.toJSON().toString().getBytes()), StandardCharsets.UTF_8);
                webSocketClient.send(base64EncodedMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showNotification(String headLineTitle, String bodyText) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        Intent intent = new Intent(getApplicationContext(), DefaultDialogsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(bodyText);
        // A null title falls back to the generic "message" string.
        headLineTitle = headLineTitle == null ? resources.getString(R.string.message) : headLineTitle;
        bigText.setBigContentTitle(headLineTitle);


        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.notification100);
        mBuilder.setContentTitle(headLineTitle);
        mBuilder.setContentText(bodyText);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setStyle(bigText);

        // Creating a channel that already exists with the same values does nothing, so repeating
        // it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "notify_001";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "unread message",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channelId);
        }

        // Every call uses notification id 0, so a new message replaces the previous notification.
        mNotificationManager.notify(0, mBuilder.build());

    }

    private void drawPolylineOnMap(String coordinates) {

        PolylineOptions polylineOptions = new PolylineOptions();
        // The string alternates latitude and longitude. The loop's own i++ plus the one in the
        // body steps two numbers per point, so "1.0,2.0,3.0,4.0" gives (1,2) and (3,4). An odd
        // count of numbers throws ArrayIndexOutOfBoundsException on the last pair.
        String[] latlongs = coordinates.split(",");
        for (int i = 0; i < latlongs.length; i++) {
            double latitude = Double.parseDouble(latlongs[i]);
            double longitude = Double.parseDouble(latlongs[i + 1]);
            polylineOptions.add(new LatLng(latitude, longitude));
            i++;
        }


        //设置折线的属性
        polylineOptions.color(Color.RED);
        polylineOptions.width(10);

//adds polylines in the amap
        aMap.addPolyline(polylineOptions);
    }

    /**
     * The one spinner shared by the activity. ShowProgressMessage creates it; showPosition,
     * showHongbaoOnMap and the first location fix dismiss it.
     */
    AlertDialog progressDialog;

    public void handleReceivedPosition(Chattor chattor) {

    }


    public class ShowHomeActivity extends AsyncTask<Void, Void, Void> {
        Context context;

        public ShowHomeActivity(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The work is posted back to the main looper, so all four loads run on the UI thread
            // and the background step returns at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    showHongbaoOnMap();
                    showImagesOnMap();
                    showLandTagOnMap();
                    showPosition(user.getUuid(), "All");
                }
            });
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

    }

    public class ShowProgressMessage extends AsyncTask<Void, Void, Void> {
        Context context;
        String action;

        public ShowProgressMessage(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is created on the UI thread before the background step, and it cannot be
            // cancelled. It stays until a later showPosition dismisses it.
            progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        @Override
        protected Void doInBackground(Void... voids) {


            // This task's own action field shadows the activity's action. Refresh reloads images,
            // red bags and land tags only for the "All" view; positions are reloaded for every
            // view.
            if (action.equals("Refresh")) {
                initSocket();

                if (positionInGroupType.equals("All")) {
                    showImagesOnMap();
                    showHongbaoOnMap();
                    showLandTagOnMap();
                }
                showPosition(positionInGroupUuId, positionInGroupType);

            } else if (action.equals("Relocate")) {

            } else if (action.equals("initAll")) {
               showPosition(user.getUuid(), "All");

            } else if (action.equals("comeBackHomePage")) {
                // comeBackHomePage shows the uuid and type passed in the intent that started this
                // activity.
                String id = getIntent().getStringExtra("com.braberex.uuid");
                String type = getIntent().getStringExtra("com.braberex.type");

                showPosition(id, type);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }


    public class FocusCurrentLocationActivity extends AsyncTask<Void, Void, Void> {
        Context context;

        public FocusCurrentLocationActivity(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the main thread. Resetting isRegionInitialized makes the next fix recenter
            // the camera, and ISFRESHING keeps that fix from being submitted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    isRegionInitialized = false;
                    processCurrentLocation(ISFRESHING);

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

    }

}
