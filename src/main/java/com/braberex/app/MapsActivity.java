/*
 * Runs the main map screen: it draws markers for user positions, blog images and red-bag items
 * fetched through API, and keeps each marker in a map keyed by its server id so that later loads
 * can reuse, replace or drop it. Marker taps are routed by tag type to an info panel or to detail
 * screens. onCreate requests the map and then calls initApp, and onMapReady depends on the user,
 * cloudAPI and marker maps that initApp sets. Location fixes arrive through UserLocation
 * callbacks, while a scheduled task keeps setting NEEDTOSUBMITLOCATION so that each tick uploads
 * at most one position. Refresh and Relocate run through AsyncTask subclasses that open the shared
 * progressDialog and post the redraw to the main thread, where showPosition, showHongbaoOnMap or
 * the location callback closes it.
 */
package com.braberex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.Friends;
import com.braberex.model.Positioning;
import com.braberex.model.Redbag;
import com.braberex.model.User;
import com.braberex.model.VTimage;
import com.braberex.model.Wallet;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Mirrors user.isLogin(); it picks which home menu the home button toggles, and when true it
     * lets sendLocationToCloud upload whatever the latitude.
     */
    private boolean isLogin = false;
    private boolean isRegistered = false;

    /**
     * Local store for the single User record; initApp reads it, and the login and logout handlers
     * write the changed user back.
     */
    private DatabaseAccess dbAccess;
    private User user;

    private GoogleMap mMap;
    private BitmapDescriptor iconMan;
    private BitmapDescriptor iconFemale;
    private BitmapDescriptor iconMamale;
    private BitmapDescriptor iconCoronaMamale;

    /**
     * The three marker maps are keyed by Positioning uuid, blog id and red-bag id. getUuidByMarker
     * searches them in reverse, matching on the marker value. initApp creates them as
     * ConcurrentHashMaps, so entries can be removed while a loop is iterating over them.
     */
    private Map<String, Marker> pointers;
    private Map<String, Marker> blogImages;
    private Map<String, Marker> hongbaos;

    /**
     * Plain marker at the device's own position; it is removed and re-added whenever a location
     * fix re-centres the camera.
     */
    private Marker cameraMarker;
    private API cloudAPI;
    private Friends friend;

    private Context mainContext;
    private String appUserId;
    /**
     * Intent extra read in initApp; when it is present, onMapReady shows only the position group
     * named by the other extras instead of the full map.
     */
    private String action;
    /**
     * While false, the next location fix moves the camera to the device and then sets it to true;
     * Relocate and the home button set it back to false to force a re-centre.
     */
    private boolean isRegionInitialized;


    private RelativeLayout home_infoPanel_RelativeLayout;
    private RelativeLayout home_menu_layout;
    private RelativeLayout home_menu_not_login_layout;

    private RelativeLayout login_panel_layout;

    /**
     * Arguments of the last showPosition call; Refresh replays them, and the home button returns
     * to the full view when the type is not "All".
     */
    private String positionInGroupUuId;
    private String positionInGroupType;

    private String responseResult;
    /**
     * Shared progress dialog created by ShowProgressMessage; whichever runs first of showPosition,
     * showHongbaoOnMap or the location callback dismisses it.
     */
    AlertDialog progressDialog;

    /**
     * Request code handed to requestPermissions when neither location permission is granted.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 44;
    private static final int INTERNET_CODE = 1004;

    /**
     * Passed to processCurrentLocation: ISNOTFRESHING calls may upload the fix, while ISFRESHING
     * calls, used by Relocate, only re-centre the camera.
     */
    private final boolean ISNOTFRESHING = false;
    private final boolean ISFRESHING = true;
    /**
     * Set to true by every scheduled tick and cleared by the first callback that builds an upload,
     * so repeated callbacks within one tick send at most one position.
     */
    private boolean NEEDTOSUBMITLOCATION = true;
    private ScheduledExecutorService scheduleTaskExecutor, backTaskExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later through this callback, and it expects the fields that initApp
        // below sets.
        mapFragment.getMapAsync(this);

        mainContext = this;
        // Fills user, cloudAPI, the icons and the marker maps that the click handlers and
        // onMapReady read.
        initApp();
        home_menu_layout = findViewById(R.id.home_menu_relativeLayout);
        // All overlays start hidden; the home and login buttons make them visible as needed.
        home_menu_layout.setVisibility(View.INVISIBLE);
        home_infoPanel_RelativeLayout = findViewById(R.id.home_infoPanel_RelativeLayout);
        home_infoPanel_RelativeLayout.setVisibility(View.INVISIBLE);

        home_menu_not_login_layout = findViewById(R.id.home_menu_not_login_relativeLayout);
        home_menu_not_login_layout.setVisibility(View.INVISIBLE);

        login_panel_layout = findViewById(R.id.login_panel_layout);
        login_panel_layout.setVisibility(View.INVISIBLE);
        ImageButton home_infoPanel_close_btn = findViewById(R.id.home_infoPanel_close_btn);
        home_infoPanel_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_infoPanel_RelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton homeBtn = findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users get the full menu and anonymous users get the one with login and
                // registration; either way the button toggles that menu's visibility.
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
                // Leaving a Friend or Group view: clearing isRegionInitialized lets the next
                // location fix re-centre on the device, and ShowHomeActivity redraws the full
                // layers.
                if (!positionInGroupType.equals("All")) {
                    isRegionInitialized = false;
                    new ShowHomeActivity(MapsActivity.this).execute();
                }
            }
        });


        Button menu_profile_btn = findViewById(R.id.menu_profile_btn);
        menu_profile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overlays are hidden before leaving so they are not still open when this screen
                // is shown again.
                cleanupView();

                Intent myIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });

        Button menu_setting_btn = findViewById(R.id.menu_setting_btn);
        menu_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();
                Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });
        Button menu_pointer_btn = findViewById(R.id.menu_pointer_btn);
        menu_pointer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();

                Intent myIntent = new Intent(getApplicationContext(), PointerActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });

        Button menu_contact_btn = findViewById(R.id.menu_contact_btn);
        menu_contact_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();
                Intent myIntent = new Intent(getApplicationContext(), ContactActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });

        Button menu_viewblog_btn = findViewById(R.id.menu_viewblog_btn);
        menu_viewblog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();
                Intent myIntent = new Intent(getApplicationContext(), DynamicBlogsActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });

        Button menu_logout_btn = findViewById(R.id.menu_logout_btn);
        menu_logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();

                // The old user goes to getLogout before any field is reset; the record then
                // becomes anonymous with a fresh UUID from API and is saved, so the next start
                // loads the logged-out state.
                user.setLogin(false);
                isLogin = false;
                cloudAPI.getLogout(user);
                String uuid = cloudAPI.getUUID();
                user.setUuid(uuid);
                appUserId = user.getUuid();
                user.setUserId(0);
                user.setFirstName("");
                user.setLastName("");
                user.setRegistered(false);
                user.setImage("");
                isRegistered = false;
                dbAccess.updateUser(user);
            }
        });

        Button menu_registration_btn = findViewById(R.id.menu_registration_btn);
        menu_registration_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();
                Intent myIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                new OpenActivity(MapsActivity.this, myIntent).execute();
            }
        });

        Button menu_login_btn = findViewById(R.id.menu_login_btn);
        menu_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows the login panel; the credentials are checked in login_btn's handler.
                login_panel_layout.setVisibility(View.VISIBLE);
                home_menu_not_login_layout.setVisibility(View.INVISIBLE);
                home_menu_layout.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupView();
                // Shows the progress dialog, waits one second, then redraws the group recorded by
                // the last showPosition call.
                new ShowProgressMessage(MapsActivity.this, "Refresh").execute();
            }
        });

        ImageButton focusBtn = findViewById(R.id.focusBtn);
        focusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-centres the camera on a new fix; the ISFRESHING path sends no location
                // upload.
                new ShowProgressMessage(MapsActivity.this, "Relocate").execute();

            }
        });

        ImageButton bloggerBtn = findViewById(R.id.bloggerBtn);
        bloggerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a blog needs a logged-in user; anonymous users get a warning dialog and
                // no screen opens.
                if (user.isLogin()) {
                    cleanupView();
                    Intent myIntent = new Intent(getApplicationContext(), CreateBlogActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    new OpenActivity(MapsActivity.this, myIntent).execute();
                } else {
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.not_login_add_contact));
                }
            }
        });
        Button login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText login_mobileNumber_editText = findViewById(R.id.login_phone_editText);
                EditText login_PWD_editText = findViewById(R.id.login_password_editText);

                // Both inputs are trimmed, so whitespace-only input counts as empty; the phone is
                // checked first, so only one warning shows at a time.
                String ph = login_mobileNumber_editText.getText().toString().trim();
                String pwd = login_PWD_editText.getText().toString().trim();
                if (ph.equals("")) {
                    showMessageDialog("Warning", "Mobile number cannot be empty!");
                } else if (pwd.equals("")) {
                    showMessageDialog("Warning", "Password cannot be empty!");
                } else {
                    user.setMobileNumber(ph);
                    user.setPassword(pwd);
                    // A null result is treated as failed login; otherwise the returned User
                    // replaces the local one and gets the login flag before it is saved.
                    User loggedInUser = cloudAPI.getLogin(user);
                    if (loggedInUser != null) {
                        user = loggedInUser;

                        isLogin = true;
                        user.setLogin(isLogin);

                        // The database write runs on its own thread; the StrictMode policy set
                        // there permits all operations and only logs any detections.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().detectAll().penaltyLog().build();
                                StrictMode.setThreadPolicy(threadPolicy);
                                dbAccess.updateUser(user);
                            }
                        }.start();

                        login_panel_layout.setVisibility(View.INVISIBLE);
                        // The keyboard opened by the login fields is hidden once the panel closes.
                        hideKeyboard();
                    } else {
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));
                    }
                }
            }
        });
        ImageButton login_panel_close_btn = findViewById(R.id.login_panel_close_btn);
        login_panel_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_panel_layout.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    public void getInternetPermission() {
        // Asks for INTERNET with INTERNET_CODE only on API 23 and later, and only when
        // checkSelfPermission reports it denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.INTERNET}, INTERNET_CODE);
            }
        }
    }

    /**
     * Hides the login panel and both home menus; the marker info panel is left as it is.
     */
    public void cleanupView(){
        login_panel_layout.setVisibility(View.INVISIBLE);
        home_menu_not_login_layout.setVisibility(View.INVISIBLE);
        home_menu_layout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The click listener is registered before any marker is added, so taps on the first
        // markers already reach onMarkerClick.
        mMap.setOnMarkerClickListener(this);

        // A normal launch locates the device, starts the periodic uploads and draws every layer; a
        // launch with an action clears the map and shows only the requested group.
        if (action == null) {
            processCurrentLocation(ISNOTFRESHING);
            startBackendCode();
            showPosition(user.getUuid(), "All");
            showImagesOnMap();
            showHongbaoOnMap();
        } else {
            mMap.clear();
            showPosition(getIntent().getStringExtra("com.braberex.uuid"), getIntent().getStringExtra("com.braberex.type"));
        }
    }

    @Override
    public boolean onMarkerClick(final Marker markerOnMap) {
        // Dispatch is by tag type, which setMarkerFor* and updateMarker set on each marker.
        // Positioning markers with coronaed equal to 1 open nothing.
        if (markerOnMap.getTag() instanceof Positioning) {
            String uuid = getUuidByMarker(markerOnMap);
            Positioning po = (Positioning) markerOnMap.getTag();
            if (po != null) {
                if (po.getCoronaed() != 1) {

                    // updateMarker sets the title to "first last", so two empty names give " ",
                    // which trims to "" and selects the anonymous branch below.
                    String userName = markerOnMap.getTitle().trim();
                    friend = cloudAPI.getFriendInfo(user.getUuid(), uuid);
                    home_infoPanel_RelativeLayout.setVisibility(View.VISIBLE);

                    TextView more_TxtView = findViewById(R.id.home_infoPanel_more_TxtView);

                    // The listener is re-registered on each tap and reads the friend field when
                    // clicked, which holds the friend of the most recently tapped marker.
                    more_TxtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent myIntent = new Intent(getApplicationContext(), AddContactActivity.class);

                            myIntent.putExtra("com.braberex.contact.friendid", friend.getFriendId());
                            myIntent.putExtra("com.braberex.contact.action", "addTo");
                            new OpenActivity(MapsActivity.this, myIntent).execute();

                        }
                    });

                    // Each social icon starts disabled and greyed by a MULTIPLY filter; the
                    // branches below enable it and remove the filter only when the friend has a
                    // non-blank link.
                    ImageView facebook_ImageView = findViewById(R.id.home_infoPanel_facebook_ImageView);
                    facebook_ImageView.setEnabled(false);
                    facebook_ImageView.setColorFilter(Color.parseColor("#a3a2a2"), android.graphics.PorterDuff.Mode.MULTIPLY);

                    ImageView linkedin_ImageView = findViewById(R.id.home_infoPanel_linkedin_ImageView);
                    linkedin_ImageView.setEnabled(false);
                    linkedin_ImageView.setColorFilter(Color.parseColor("#a3a2a2"), android.graphics.PorterDuff.Mode.MULTIPLY);

                    ImageView twitter_ImageView = findViewById(R.id.home_infoPanel_twitter_ImageView);
                    twitter_ImageView.setEnabled(false);
                    twitter_ImageView.setColorFilter(Color.parseColor("#a3a2a2"), android.graphics.PorterDuff.Mode.MULTIPLY);

                    RoundRectCornerImageView userImage_ImageView = findViewById(R.id.home_infoPanel_userImge_ImageView);
                    // The placeholder image stays in view unless the friend has an image for
                    // DownloadImageTask to load.
                    userImage_ImageView.setImageResource(R.drawable.camera50);

                    TextView userName_TxtView = findViewById(R.id.home_infoPanel_userName_TxtView);
                    if (userName.equals("")) {
                        userName_TxtView.setText(getApplicationContext().getString(R.string.anonymous));
                        more_TxtView.setEnabled(false);
                        more_TxtView.setTextColor(Color.parseColor("#a3a2a2"));
                    } else {
                        userName_TxtView.setText(userName);
                        more_TxtView.setEnabled(true);
                        more_TxtView.setTextColor(Color.parseColor("#006699"));

                        if (friend.getImage() != null && !friend.getImage().equals("")) {
                            // The URL is built from the server URL and the friend id: for friend
                            // id 42 it ends in "/getImage/42*80.jpg/".
                            String userImage = cloudAPI.getServerURL() + "/getImage/" + friend.getFriendId() + "*80.jpg/";
                            DownloadImageTask task = new DownloadImageTask(userImage_ImageView);
                            task.execute(userImage);
                        }

                        if (friend.getLinkedIn() != null && !friend.getLinkedIn().trim().equals("")) {
                            linkedin_ImageView.clearColorFilter();
                            linkedin_ImageView.setEnabled(true);
                        }
                        if (friend.getFacebook() != null && !friend.getFacebook().trim().equals("")) {
                            facebook_ImageView.setEnabled(true);
                            facebook_ImageView.clearColorFilter();
                        }
                        if (friend.getTwitter() != null && !friend.getTwitter().trim().equals("")) {
                            twitter_ImageView.setEnabled(true);
                            twitter_ImageView.clearColorFilter();
                        }
                    }

                    // These listeners are set on every tap, but a disabled view does not deliver
                    // clicks, so only icons enabled above open a link.
                    facebook_ImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.getFacebook()));
                            startActivity(myIntent);
                        }
                    });

                    linkedin_ImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.getLinkedIn()));
                            startActivity(myIntent);
                        }
                    });

                    twitter_ImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(friend.getTwitter()));
                            startActivity(myIntent);
                        }
                    });
                }
            }
        } else if (markerOnMap.getTag() instanceof BlogImage) {
            // Blog-image and red-bag taps open a detail screen, passing the id that
            // getUuidByMarker finds for the marker.
            String uuid = getUuidByMarker(markerOnMap);
            Intent myIntent = new Intent(getApplicationContext(), ShowBigImageFromMapActivity.class);
            myIntent.putExtra("com.braberex.blogID", uuid);
            startActivity(myIntent);
        } else if (markerOnMap.getTag() instanceof Redbag) {
            String uuid = getUuidByMarker(markerOnMap);
            Intent myIntent = new Intent(getApplicationContext(), ShowHongbaoActivity.class);
            myIntent.putExtra("com.braberex.hongbaoid", uuid);
            startActivity(myIntent);
        }
        // Returning false lets the map also run its default marker handling, which moves the
        // camera and opens any info window.
        return false;
    }

    /**
     * Finds the key by a linear scan of the map that matches the tag type; it returns null for an
     * untracked marker or an unknown tag.
     */
    public String getUuidByMarker(Marker markerOnMap) {
        if (markerOnMap.getTag() instanceof Positioning) {
            for (Map.Entry<String, Marker> entry : pointers.entrySet()) {
                if (entry.getValue().equals(markerOnMap)) {
                    return entry.getKey();
                }
            }
        } else if (markerOnMap.getTag() instanceof BlogImage) {
            for (Map.Entry<String, Marker> entry : blogImages.entrySet()) {
                if (entry.getValue().equals(markerOnMap)) {
                    return entry.getKey();
                }
            }
        } else if (markerOnMap.getTag() instanceof Redbag) {
            for (Map.Entry<String, Marker> entry : hongbaos.entrySet()) {
                if (entry.getValue().equals(markerOnMap)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public void showPosition(String currentUserId, String positionType) {
        // The group is recorded before the fetch so that Refresh and the home button act on it
        // even when the fetch returns nothing.
        this.positionInGroupUuId = currentUserId;
        this.positionInGroupType = positionType;
        Positioning po = new Positioning();
        po.setUuid(currentUserId);
        po.setType(positionType);
        List<Positioning> result = cloudAPI.getPositions(po);
        if (result != null && result.size() > 0) {
            // For Friend and Group the first result is the focus: it is drawn with a zoom-18
            // camera move and then removed, so the loop does not draw it a second time.
            if (positionType.equals("Friend") || positionType.equals("Group")) {
                Positioning focusedPosition = result.get(0);
                setMarkerForPointer(focusedPosition, new LatLng(focusedPosition.getLatitude().doubleValue(), focusedPosition.getLongitude().doubleValue()), true);
                result.remove(0);
            }
            for (Positioning position : result) {
                setMarkerForPointer(position, new LatLng(position.getLatitude().doubleValue(), position.getLongitude().doubleValue()), false);
            }
        }
        // Dismisses the dialog even when the result is null or empty, so a failed fetch does not
        // leave it showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showImagesOnMap() {
        VTimage vtImages = new VTimage();
        vtImages.setUuid(user.getUuid());
        List<BlogImage> blogImageList = cloudAPI.getMapViewBlogImages(vtImages);
        if (blogImageList != null) {
            // Adds markers for new blog ids; setMarkerForImage skips ids that already have one.
            for (BlogImage image : blogImageList) {
                setMarkerForImage(image, new LatLng(image.getLatitude().doubleValue(), image.getLongitude().doubleValue()));
            }
            // Removes markers whose blog id the server no longer returns. An empty list removes
            // them all; a null list keeps them all, since this block is skipped.
            for (Map.Entry<String, Marker> entry : this.blogImages.entrySet()) {
                boolean isExist = false;
                for (BlogImage newImage : blogImageList) {
                    if (newImage.getBlogID().equals(entry.getKey())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    entry.getValue().remove();
                    this.blogImages.remove(entry.getKey());
                }
            }
        }
    }

    public void showHongbaoOnMap() {
        Wallet wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        List<Redbag> redbags = cloudAPI.getCurrentAllRedbags(wallet);
        if (redbags != null) {
            // Same add-then-prune pass as showImagesOnMap, keyed by red-bag id.
            for (Redbag redbag : redbags) {
                setMarkerForHongbao(redbag, new LatLng(redbag.getLatitude().doubleValue(), redbag.getLongitude().doubleValue()));
            }
            for (Map.Entry<String, Marker> entry : this.hongbaos.entrySet()) {
                boolean isExist = false;
                for (Redbag newHong : redbags) {
                    if (newHong.getRedbagID().equals(entry.getKey())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    entry.getValue().remove();
                    this.hongbaos.remove(entry.getKey());
                }
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setMarkerForHongbao(Redbag redbag, LatLng locateLL) {
        // A marker is made only for an unseen id; an existing red-bag marker keeps its first
        // position.
        Marker marker = this.hongbaos.get(redbag.getRedbagID());
        if (marker == null) {
            BitmapDescriptor iconredbag = BitmapDescriptorFactory.fromResource(R.drawable.hongbao35);
            MarkerOptions mo = new MarkerOptions();
            mo.position(locateLL);
            mo.icon(iconredbag);
            Marker newMarker = mMap.addMarker(mo);
            newMarker.setTag(redbag);
            this.hongbaos.put(redbag.getRedbagID(), newMarker);
        }

    }

    private void setMarkerForPointer(Positioning po, LatLng locateLL, boolean focused) {
        // Only latitude is compared: an old point at 52.1, 4.3 and a new one at 52.1, 4.4 return
        // early, leaving the marker as it is and skipping any focused camera move.
        Marker marker = this.pointers.get(po.getUuid());
        if (marker != null) {
            double oldLat = marker.getPosition().latitude;
            if (Double.compare(locateLL.latitude, oldLat) == 0) {
                return;
            } else {
                marker.remove();
                updateMarker(po, locateLL, focused);
            }
        } else {
            updateMarker(po, locateLL, focused);
        }
    }

    private void updateMarker(Positioning po, LatLng locateLL, boolean focused) {
        MarkerOptions mo = new MarkerOptions();
        mo.position(locateLL);
        // coronaed equal to 1 gets no title, which makes onMarkerClick read its panel name as "";
        // other people get an icon from the gender string, with iconMamale for any unmatched
        // value.
        if (po.getCoronaed() == 1) {
            mo.icon(iconCoronaMamale);
        } else {
            mo.title(po.getFirstName() + " " + po.getLastName());
            if (po.getGender().equals("Man") || po.getGender().equals("男")) {
                mo.icon(iconMan);
            } else if (po.getGender().equals("Female") || po.getGender().equals("女") || po.getGender().equals("Vrouw")) {
                mo.icon(iconFemale);
            } else {
                mo.icon(iconMamale);
            }
        }
        Marker newMarker = mMap.addMarker(mo);
        newMarker.setTag(po);
        if (focused) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locateLL, 18));
        }
        // put replaces the entry for this uuid, whose old marker setMarkerForPointer has already
        // removed from the map.
        this.pointers.put(po.getUuid(), newMarker);
    }

    private void setMarkerForImage(BlogImage blogImage, LatLng locateLL) {
        try {
            Marker marker = this.blogImages.get(blogImage.getBlogID());
            if (marker == null) {
                // The thumbnail is fetched and decoded here before the marker is created; for
                // image id 7 the URL ends in "/getImage/7*100.jpg/".
                URL urlImageConn = new URL(cloudAPI.getServerURL() + "/getImage/" + blogImage.getImageID() + "*100.jpg/");
                InputStream in = urlImageConn.openConnection().getInputStream();
                Bitmap bitmapImg = BitmapFactory.decodeStream(in);
                in.close();
                // The bitmap is scaled to 100 by 100 pixels without filtering, whatever its
                // original aspect ratio.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapImg, 100, 100, false);
                MarkerOptions mo = new MarkerOptions();
                mo.position(locateLL);
                mo.icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));
                Marker newMarker = mMap.addMarker(mo);
                newMarker.setTag(blogImage);
                this.blogImages.put(blogImage.getBlogID(), newMarker);
            }
        } catch (Exception e) {
            Log.e("setMarkerForImage", e.getMessage());
        }
    }

    public void initApp() {
        // ConcurrentHashMap lets the prune loops remove entries during iteration without a
        // ConcurrentModificationException.
        pointers = new ConcurrentHashMap<String, Marker>();
        blogImages = new ConcurrentHashMap<String, Marker>();
        hongbaos = new ConcurrentHashMap<String, Marker>();

        iconMan = BitmapDescriptorFactory.fromResource(R.drawable.man70);
        iconFemale = BitmapDescriptorFactory.fromResource(R.drawable.femal70);
        iconMamale = BitmapDescriptorFactory.fromResource(R.drawable.mamale70);
        iconCoronaMamale = BitmapDescriptorFactory.fromResource(R.drawable.mamale70);
        cloudAPI = new API();

        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        isLogin = user.isLogin();
        isRegistered = user.isRegistered();

        // On first run there is no uuid, so a user is created from the device id and a new app
        // uuid, and later steps read that new record.
        if (user.getUuid() == null || user.getUuid().equals("")) {
            String deviceId = cloudAPI.getUUID();
            String appUuid = cloudAPI.getNewAppUuid();
            user = dbAccess.createUser(deviceId, appUuid);
        }
        appUserId = user.getUuid();
        isRegionInitialized = false;
        positionInGroupUuId = user.getUuid();
        positionInGroupType = "All";

        action = getIntent().getStringExtra("com.braberex.action");
        // A launch with an action starts as already initialized, so location fixes do not pull the
        // camera away from the group that showPosition focuses.
        if (action == null) {
            isRegionInitialized = false;
        } else {
            isRegionInitialized = true;
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows a modal dialog whose OK button only closes it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialog.show();
    }

    public void sendLocationToCloud(Positioning position) {
        // Logged-in users report under their uuid; anonymous ones use the app id and the type
        // "Anonymous".
        if (user.isLogin()) {
            position.setUuid(user.getUuid());
        } else {
            position.setUuid(user.getAppId());
            position.setType("Anonymous");

        }
        position.setOnline(1);
        position.setTimestamp("");

        // Anonymous uploads are skipped when the latitude equals 52.370216; compareTo ignores
        // scale, so BigDecimal.valueOf(52.370216) matches. Logged-in users upload in every case.
        if (isLogin || (position.getLatitude().compareTo(new BigDecimal("52.370216")) != 0)) {
            cloudAPI.submitUserRGP(position);
        }
    }

    private void processCurrentLocation(final boolean isFreshing) {
        // Below API 21 nothing happens. When both location permissions are missing, only the
        // request is made, and this call gets no fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location loc) {


                        // After a reset, the first non-null fix replaces cameraMarker, zooms to 18
                        // and closes the dialog. If adding the marker throws, the flag stays
                        // false, so the next fix tries again.
                        if (!isRegionInitialized && loc != null) {
                            LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
                            final MarkerOptions mo = new MarkerOptions();
                            mo.position(ll);
                            try {
                                if (cameraMarker != null) {
                                    cameraMarker.remove();
                                }
                                cameraMarker = mMap.addMarker(mo);
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 18));

                                isRegionInitialized = true;
                            } catch (Exception e) {
                                Log.e("ResetCamera", e.getMessage());
                            }

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        // The flag is cleared before the null check, so a null fix still uses up
                        // the tick's upload; a non-null fix is geocoded and then sent.
                        if (!isFreshing) {
                            if (NEEDTOSUBMITLOCATION) {

                                NEEDTOSUBMITLOCATION = false;
                                Positioning position = new Positioning();
                                if (loc != null) {
                                    position.setLatitude(BigDecimal.valueOf(loc.getLatitude()));
                                    position.setLongitude(BigDecimal.valueOf(loc.getLongitude()));
                                    setLocation(loc, position);
                                    sendLocationToCloud(position);
                                }
                            }
                        }
                    }
                };
                UserLocation userLocation = new UserLocation(getApplicationContext());
                // UserLocation delivers the fix to locationResult.gotLocation; the shown code does
                // not say on which thread.
                userLocation.getLocation(this, locationResult);
            }
        }
    }

    private void setLocation(Location location, Positioning position) {
        if (location != null) {
            // Reverse-geocodes to at most one address; after an IOException the list stays null
            // and the address fields are left unset.
            Geocoder coder = new Geocoder(this);
            List<Address> addressList = null;

            try {
                addressList = coder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addressList != null && addressList.size() > 0) {
                for (int i = 0; i < addressList.size(); i++) {
                    Address address = addressList.get(i);
                    String str = address.getAddressLine(0);
                    if (str == null || str.trim().equals("")) {
                        position.setStreet(address.getThoroughfare());
                    } else {
                        position.setStreet(address.getAddressLine(0).split(",")[0]);
                    }
                    position.setCity(address.getLocality());
                    position.setPostcode(address.getPostalCode());
                    position.setCountry(address.getCountryName());
                }
            }
        }
    }

    public static int getScreenWidth() {
        // Read from the system Resources, so the size is the device display and does not depend on
        // any activity.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Public wrapper that lets outside code close this screen.
     */
    public void closeCurrentActity() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The periodic location uploads of startBackendCode and of the back key end with the screen.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdown();
        }
        if (backTaskExecutor != null) {
            backTaskExecutor.shutdown();
        }
    }

    public void startBackendCode() {
        // Five threads with no initial delay and a period of user.getInterTime() seconds; a
        // non-positive period makes scheduleAtFixedRate throw IllegalArgumentException.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            // Each tick re-arms the upload flag and asks for a fix; if run throws, the executor
            // cancels all later runs of this task.
            public void run() {
                NEEDTOSUBMITLOCATION = true;
                processCurrentLocation(ISNOTFRESHING);
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);
    }

    /**
     * super is not called, so Back doesn't close the activity. Each press schedules a periodic
     * location task in place of the one the previous press scheduled.
     */
    @Override
    public void onBackPressed() {
        // Shutting down the earlier executor keeps only one back-key task; the startBackendCode
        // task keeps running on its own executor alongside it.
        if (backTaskExecutor != null) {
            backTaskExecutor.shutdown();
        }
        backTaskExecutor = Executors.newScheduledThreadPool(5);
        backTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                NEEDTOSUBMITLOCATION = true;
                processCurrentLocation(ISNOTFRESHING);
            }
        }, 0, user.getInterTime(), TimeUnit.SECONDS);

    }

    /**
     * Redraws the full view for the home button; doInBackground only posts to the main looper, so
     * the map calls run on the main thread.
     */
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
        protected Void doInBackground(Void... params) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Red bags and images load first, then every position for the current user,
                    // which also records "All" as the active group.
                    showHongbaoOnMap();
                    showImagesOnMap();
                    showPosition(user.getUuid(), "All");
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Drives the Refresh and Relocate buttons: a progress dialog, a one-second wait, then the map
     * work posted to the main thread.
     */
    public class ShowProgressMessage extends AsyncTask<Void, Void, Void> {
        Context context;
        /**
         * Shadows the activity's action field; here it holds the button's "Refresh" or "Relocate".
         */
        String action;

        public ShowProgressMessage(Context context, String action) {

            this.context = context;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread and stores the dialog in the shared field so the map code
            // can dismiss it; setCancelable(false) keeps it open until then.
            progressDialog = new SpotsDialog(context, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (action.equals("Refresh")) {
                try {
                    Thread.sleep(1000);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Images and red bags redraw only in the full view; a Friend or Group
                            // view refreshes just its positions.
                            if (positionInGroupType.equals("All")) {
                                showImagesOnMap();
                                showHongbaoOnMap();
                            }
                            showPosition(positionInGroupUuId, positionInGroupType);
                        }
                    });

                } catch (Exception e) {
                    Log.e("Refresh", e.getMessage());
                }
            } else if (action.equals("Relocate")) {
                try {
                    Thread.sleep(1000);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag makes the next fix re-centre the camera and
                            // dismiss the dialog; the ISFRESHING path sends no upload.
                            isRegionInitialized = false;
                            processCurrentLocation(ISFRESHING);
                        }
                    });
                } catch (Exception e) {
                    Log.e("doInBackground-Relocate", e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }


    }

}
