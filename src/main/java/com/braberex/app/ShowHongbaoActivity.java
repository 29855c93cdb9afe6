/*
 * Shows one red envelope (redbag) and lets a logged-in user claim it when close enough to where it
 * was placed. onCreate first runs initApp, which loads the stored user and creates the API client,
 * and it starts a location lookup whose callback fills the location field. It then fetches the
 * redbag by the ID passed in the intent and fills the issuer's name, message, avatar and
 * advertising image. The open button checks login, location and checkDistance in that order before
 * calling competeRedbag and showing the amount and claim time. The avatar and the advertising
 * image open AddContactActivity for the issuer, and the "more" button opens
 * ShowParticipantActivity.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braberex.api.handler.API;
import com.braberex.model.Redbag;
import com.braberex.model.User;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.droidsonroids.gif.GifImageView;

public class ShowHongbaoActivity extends AppCompatActivity {

    private API cloudAPI;
    private DatabaseAccess dbAccess;

    /**
     * Set by the gotLocation callback in initializeLocationManager; it stays null until a fix
     * arrives, and it is never set when permission is missing.
     */
    private Location location;
    private GifImageView hongbao_gear_gif;
    private TextView hongbao_amount_TxtView;
    private ImageView hongbao_open_ImageView;
    private TextView hongbao_date_TxtView;

    private String hongbaoID;
    private User user;

    /**
     * The redbag as returned by getRedbagSet in onCreate; checkDistance reads its coordinates and
     * its allowed distance.
     */
    private Redbag redbag;
    /**
     * The uuid carried by the returned redbag, passed as the friend ID to AddContactActivity.
     */
    private String hongbaoIssuerID;
    /**
     * Request code handed to requestPermissions when location access is asked for.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_hongbao);

        // Must run before the lookup below, which reads user.getUuid() and calls cloudAPI.
        initApp();
        // Started early so that a fix may already be stored by the time the open button is tapped.
        initializeLocationManager();

        // The extra key here is all lowercase, unlike the "com.braberex.hongbaoID" key this
        // activity passes on to ShowParticipantActivity.
        hongbaoID = getIntent().getStringExtra("com.braberex.hongbaoid");
        hongbao_gear_gif = findViewById(R.id.hongbao_gear_gif);
        // The gear animation, the amount and the date stay hidden until the open button leads to a
        // claim.
        hongbao_gear_gif.setVisibility(View.INVISIBLE);
        hongbao_open_ImageView = findViewById(R.id.hongbao_open_ImageView);

        ImageView advertisingImageView = findViewById(R.id.issueHongbao_advertising_ImageView);
        advertisingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAddContactActivity();
            }
        });

        RoundRectCornerImageView userImageView = findViewById(R.id.hongbao_userImage_ImageView);

        TextView userNameTxtView = findViewById(R.id.hongbao_userName_TxtView);
        TextView messageTxtView = findViewById(R.id.hongbao_message_TxtView);
        hongbao_amount_TxtView = findViewById(R.id.hongbao_amount_TxtView);
        hongbao_amount_TxtView.setVisibility(View.INVISIBLE);
        hongbao_date_TxtView = findViewById(R.id.hongbao_date_TxtView);
        hongbao_date_TxtView.setVisibility(View.INVISIBLE);

        // The query carries the redbag ID and the current user's uuid; the uuid on the returned
        // object, not the query's, is then taken as the issuer ID.
        Redbag input_redbag = new Redbag();
        input_redbag.setRedbagID(hongbaoID);
        input_redbag.setUuid(user.getUuid());
        redbag = cloudAPI.getRedbagSet(input_redbag);
        hongbaoIssuerID = redbag.getUuid();

        // Built from the server URL and the redbag ID; for example, ID "abc" gives
        // <server>/getImage/abc.jpg/.
        String hongbaoImageUrl = cloudAPI.getServerURL() + "/getImage/" + redbag.getRedbagID() + ".jpg/";
        DownloadImageTask downloadHongbaoImage = new DownloadImageTask(advertisingImageView);
        downloadHongbaoImage.execute(hongbaoImageUrl);

        // The avatar URL uses the issuer's uuid with the suffix "*80.jpg/" in place of the redbag
        // ID.
        String userImageUrl = cloudAPI.getServerURL() + "/getImage/" + redbag.getUuid() + "*80.jpg/";
        DownloadImageTask downUserImage = new DownloadImageTask(userImageView);
        downUserImage.execute(userImageUrl);
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAddContactActivity();
            }
        });

        String userName = redbag.getFirstName() + " " + redbag.getLastName();
        userNameTxtView.setText(userName);
        messageTxtView.setText(redbag.getMessage());

        hongbao_open_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.isLogin()) {
                    // Before the first fix, or right after the permission was granted, the fix is
                    // looked up again; without one the distance cannot be checked.
                    if (location == null) {
                        initializeLocationManager();
                    }
                    if (location == null) {
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.fetch_user_curr_position_error));
                    } else if (checkDistance()) {
                        hongbao_amount_TxtView.setVisibility(View.VISIBLE);
                        hongbao_open_ImageView.setVisibility(View.INVISIBLE);
                        hongbao_gear_gif.setVisibility(View.VISIBLE);
                        // This local Redbag shadows the field, so the fetched redbag that
                        // checkDistance reads is left as loaded.
                        Redbag redbag = new Redbag();
                        redbag.setUuid(user.getUuid());
                        redbag.setRedbagID(hongbaoID);
                        Redbag competedRedbag = cloudAPI.competeRedbag(redbag);
                        // A null result is shown as the empty-redbag message, in smaller 16sp
                        // text.
                        if (competedRedbag == null) {
                            hongbao_amount_TxtView.setText(getApplicationContext().getString(R.string.redbagisempty));
                            hongbao_amount_TxtView.setTextSize(16);
                        } else {
                            hongbao_date_TxtView.setVisibility(View.VISIBLE);
                            // The amount is shown through doubleValue, so a BigDecimal of 1.50
                            // appears as the currency sign followed by 1.5.
                            hongbao_amount_TxtView.setText(cloudAPI.getCurrencySign() + competedRedbag.getAmount().doubleValue());
                            SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar cal = Calendar.getInstance();
                            // The receiver timestamp is a string of epoch milliseconds and is
                            // formatted in the device's default time zone; a non-numeric string
                            // throws NumberFormatException.
                            cal.setTimeInMillis(Long.parseLong(competedRedbag.getReceiverTimestamp()));
                            hongbao_date_TxtView.setText(simpDate.format(cal.getTime()));
                        }
                        hongbao_gear_gif.setVisibility(View.INVISIBLE);
                    } else {
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.distanceistoofar));
                    }
                }else{
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.not_login_add_contact));
                }
            }
        });

        ImageButton closeBtn = findViewById(R.id.issueHongbao_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentActivity();
            }
        });

        ImageButton moreImageButton = findViewById(R.id.hongbao_more_ImageBtn);
        moreImageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Context ctx = getApplicationContext();
                // ShowParticipantActivity reads the ID under this exact key.
                Intent intent = new Intent(ctx, ShowParticipantActivity.class);
                intent.putExtra("com.braberex.hongbaoID", hongbaoID);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens AddContactActivity with the issuer's uuid and the action "addTo"; both the avatar and
     * the advertising image use it.
     */
    private void goToAddContactActivity(){
        Context cxt = getApplicationContext();
        Intent intent = new Intent(cxt, AddContactActivity.class);
        intent.putExtra("com.braberex.contact.friendid", hongbaoIssuerID);
        intent.putExtra("com.braberex.contact.action", "addTo");
        startActivity(intent);
    }

    public void closeCurrentActivity(){
        finish();
    }

    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }

    /**
     * The OK button only dismisses the dialog.
     */
    private void showMessageDialog(String title, final String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    /**
     * The caller must make sure location is non-null. The user's fix is passed through
     * cloudAPI.convertGps84_To_Gcj02, while the redbag's stored coordinates are used as they are.
     * distanceTo returns meters, and the claim is allowed when that distance is at most
     * redbag.getDistance(). For example, with a limit of 100, a distance of 80.5 returns true and
     * a distance of 120 returns false.
     */
    public boolean checkDistance(){
        boolean allowed = false;

        Location redBagLoc = new Location("redbag");
        redBagLoc.setLatitude(redbag.getLatitude().doubleValue());
        redBagLoc.setLongitude(redbag.getLongitude().doubleValue());

        Redbag userPosition = new Redbag();
        userPosition.setLatitude(new BigDecimal(location.getLatitude()));
        userPosition.setLongitude(new BigDecimal(location.getLongitude()));
        userPosition = cloudAPI.convertGps84_To_Gcj02(userPosition);

        Location userLoc = new Location("userCurrentLocal");
        userLoc.setLatitude(userPosition.getLatitude().doubleValue());
        userLoc.setLongitude(userPosition.getLongitude().doubleValue());

        float distance = redBagLoc.distanceTo(userLoc);
        if (this.redbag.getDistance() >= distance)
            allowed = true;

        return allowed;
    }

    /**
     * On API 21 and above, if neither fine nor coarse location is granted, it requests both and
     * returns with no fix. Otherwise it asks UserLocation for a fix, which the callback stores.
     * Below API 21 it does nothing, so location stays null and the open button shows the position
     * error.
     */
    private void initializeLocationManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
            }else{
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location lcation) {
                        location = lcation;
                    }
                };
                UserLocation myLocation = new UserLocation(getApplicationContext());
                myLocation.getLocation(this, locationResult);

            }
        }
    }
}
