/*
 * Lets the signed-in user fill in a red packet (amount, quantity, message, reach distance and an
 * optional banner image) and send it to the server through the API object. initApp loads the local
 * user and a prepared packet from the server. That packet's ID later names both the uploaded
 * banner and the packet sent, and its service cost drives the fee shown. Field watchers check
 * input as it changes, and the send button runs the checks again before wrapDataInHongbao builds
 * the Redbag. Location lookups on resume and before sending fill the location field, which sending
 * requires and setLocation turns into an address.
 */
package com.braberex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braberex.api.handler.API;
import com.braberex.model.Messages;
import com.braberex.model.Redbag;
import com.braberex.model.User;
import com.braberex.model.Wallet;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class HongbaoActivity extends AppCompatActivity {

    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User user;
    /**
     * ID of the packet the server prepared in initApp; it is the packet ID when sending, and the
     * file name for the banner upload and its download URL.
     */
    private String hongbaoID;
    /**
     * Stays null until a banner upload succeeds, and is sent as the packet's image, so a packet
     * sent without a banner carries null here.
     */
    private String bannerID;
    /**
     * Fee rate taken from the prepared packet; validateAmount multiplies it by the entered amount
     * for the fee shown, and it is sent unchanged with the packet.
     */
    private BigDecimal serviceCost;

    private Button issueHongbao_send_btn, issueHongbao_showAddress_btn;
    private TextView issueHongbao_showAmount_TxtView, hongbao_serviceCost_amount_txtView;
    private EditText issueHongbao_amount_EditTxt, issueHongbao_quantity_EditTxt;
    private RelativeLayout issueHongbao_image_control_panel;
    private ImageView issueHongbao_advertising_ImageView;
    private ScrollView scrollView;

    /**
     * The selected entry's text becomes the packet's distance when sending.
     */
    private Spinner distance;


    /**
     * Request code for the location permission request, matched again in
     * onRequestPermissionsResult to recompute locationDenied.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 44;
    /**
     * Written only by the UserLocation callback and stays null until a fix arrives; below Lollipop
     * no lookup is ever started, so it stays null there.
     */
    private android.location.Location location;

    private int ACCTION = 0;

    // Set when the location permission was refused, so the resume that follows is not asked again.
    private boolean locationDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);

        // Must run before anything below that touches cloudAPI, user or serviceCost, including the
        // distance list and the currency sign choice.
        initApp();

        getHongbaoDistanceDropdownlist();

        hongbao_serviceCost_amount_txtView = findViewById(R.id.hongbao_serviceCost_amount_txtView);

        scrollView = findViewById(R.id.issuHongbao_scrollView);

        issueHongbao_image_control_panel = findViewById(R.id.issueHongbao_image_control_panel);
        issueHongbao_image_control_panel.setVisibility(View.INVISIBLE);

        issueHongbao_advertising_ImageView = findViewById(R.id.issueHongbao_advertising_ImageView);

        ImageButton close_btn = findViewById(R.id.issueHongbao_close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToWalletActivity();
            }
        });

        issueHongbao_showAddress_btn = findViewById(R.id.issueHongbao_showAddress_btn);
        issueHongbao_showAddress_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAddress();
            }
        });

        issueHongbao_showAmount_TxtView = findViewById(R.id.issueHongbao_showAmount_TxtView);
        issueHongbao_showAmount_TxtView.setVisibility(View.INVISIBLE);

        issueHongbao_send_btn = findViewById(R.id.issueHongbao_send_btn);
        // Starts disabled; only a successful validateAmount enables it, and an out-of-range amount
        // disables it again.
        issueHongbao_send_btn.setEnabled(false);
        issueHongbao_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks short-circuit in this order, so validateWallet parses the amount only
                // after validateAmount has shown it is a number; each failing check opens its own
                // dialog.
                if (validateAmount() && validateQuantity() && validateWallet()) {

                    // The lookup stores the last known fix before wrapDataInHongbao reads it.
                    initializeLocationManager();
                    wrapDataInHongbao();
                }
            }
        });

        issueHongbao_amount_EditTxt = findViewById(R.id.issueHongbao_amount_EditTxt);

        // A server URL containing .cn picks the yuan sign drawable and any other URL the euro one;
        // validateAmount uses the same test for the text sign.
        int currencySign = (cloudAPI.getServerURL().contains(".cn")) ? R.drawable.rmb_sign16 : R.drawable.euro_sign20;
        issueHongbao_amount_EditTxt.setCompoundDrawablesWithIntrinsicBounds(currencySign, 0, 0, 0);
        issueHongbao_amount_EditTxt.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

                // Runs on every edit, so each change that leaves the field empty, non-numeric or
                // out of range opens another warning dialog.
                validateAmount();
            }
        });

        ImageButton imgBtn = findViewById(R.id.issuHongbao_banner_ImageBtn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The panel holds the camera and gallery buttons; openCamera and chooseImage both
                // hide it again before starting.
                issueHongbao_image_control_panel.setVisibility(View.VISIBLE);
            }
        });

        Button cancelBtn = findViewById(R.id.issueHongbao_photo_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                issueHongbao_image_control_panel.setVisibility(View.INVISIBLE);
            }
        });

        issueHongbao_quantity_EditTxt = findViewById(R.id.issueHongbao_quantity_EditTxt);
        issueHongbao_quantity_EditTxt.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

                // Same per-edit checking as the amount field: an empty or non-numeric entry, or
                // one below 1, raises a dialog each time.
                validateQuantity();
            }
        });

        Button takePhoto_btn = findViewById(R.id.issueHongbao_takePhotoBtn);
        takePhoto_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // From Marshmallow on, a missing camera or storage permission sends a request
                    // for both, and onRequestPermissionsResult opens the camera once it is
                    // granted; older versions grant permissions at install time.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permissions, CAMERA_PERMISSION_CODE);
                    } else {

                        openCamera();
                    }
                } else {

                    openCamera();
                }
            }
        });

        Button choosePhoto_btn = findViewById(R.id.issueHongbao_choosePhotoBtn);
        choosePhoto_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When read access is missing, chooseImage runs later from
                    // onRequestPermissionsResult if the first result comes back granted.
                    int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (result == PackageManager.PERMISSION_DENIED) {

                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissions(permissions, READ_PERMISSION_CODE);
                    } else {

                        chooseImage();
                    }
                } else {

                    chooseImage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. Closing the permission dialog also resumes the activity, so a
        // freshly granted permission starts the lookup here, and a refused one is not asked again.
        if (!locationDenied) {
            initializeLocationManager();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        setLocation();
    }

    /**
     * Fills the spinner from the API's list in its order and preselects the first entry;
     * wrapDataInHongbao parses the chosen text as an int, so each entry must be whole-number text.
     */
    public void getHongbaoDistanceDropdownlist() {
        // Spinner element
        distance = findViewById(R.id.hongbao_distance_DropdownList);

        List<String> list = cloudAPI.getDistance();

        String[] items = new String[list.size()];

        for (int i=0; i<list.size(); i++) {
            items[i] = list.get(i);
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, items);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        distance.setAdapter(dataAdapter);
        distance.setSelection(0);
    }

    /**
     * Only finishes this activity; no other screen is started here.
     */
    private void goToWalletActivity() {

        finish();
    }

    public void closeCurrentPage() {
        finish();
    }

    /**
     * Request codes for the capture result and the two permission requests; the gallery pick uses
     * the literal 1003, and onActivityResult does not compare request codes, so both image results
     * take the same path.
     */
    private static final int IMAGE_CAPTURE_CODE = 1001;
    private static final int CAMERA_PERMISSION_CODE = 1000;

    private static final int READ_PERMISSION_CODE = 1002;

    /**
     * Target entry created by openCamera; onActivityResult falls back to it when the returned
     * intent has no data URI.
     */
    private Uri camera_image_uri;

    private void chooseImage() {

        issueHongbao_image_control_panel.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        // The picked image comes back through onActivityResult, which uploads whatever the
        // returned data URI points to.
        startActivityForResult(intent, 1003);
    }

    /**
     * Reads the first column of the first row for the given URI, keeps the text after its last
     * colon as an image ID, then looks that ID up in the external images table.
     */
    private String getImagePath(Uri uri) {

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();

        String document_id = cursor.getString(0);
        // For example "image:42" gives "42"; with no colon lastIndexOf returns -1, so the whole
        // string is kept.
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);

        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

        cursor.close();

        return path;
    }

    private void openCamera() {

        issueHongbao_image_control_panel.setVisibility(View.INVISIBLE);

        // Creating an entry in the external images collection first gives the camera app a URI to
        // write the photo into through EXTRA_OUTPUT.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Photo");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");

        camera_image_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_image_uri);

        startActivityForResult(intent, IMAGE_CAPTURE_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The flag comes from the current permission state rather than from grantResults, so it
        // holds even when the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // Either location permission is enough for the lookup.
            locationDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

        switch (requestCode) {

            case CAMERA_PERMISSION_CODE: {
                // The request asked for camera and storage together; only grantResults[0], the
                // camera entry, decides whether the camera opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openCamera();
                } else {

                    Toast.makeText(this, "Permission denied ....", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case READ_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    chooseImage();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery and camera returns both arrive here and are handled alike.
        if (resultCode == RESULT_OK || resultCode == IMAGE_CAPTURE_CODE) {

            try {

                Uri selectedImageUri = null;

                // A capture written to EXTRA_OUTPUT usually returns no data URI, so a missing URI
                // is what selects the camera entry.
                if (data == null || data.getData() == null) {

                    //From Camera
                    selectedImageUri = camera_image_uri;
                } else {

                    //From the picked image
                    selectedImageUri = data.getData();
                }

                String hongbaoServicesPath = cloudAPI.getServerURL() + "/UploadRedbagBanner/";
                // The image is read through the content resolver as a read-only descriptor, so no
                // file path is needed; an unreadable URI throws and lands in the catch below.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                FileInputStream is = new FileInputStream(fileDescriptor);

                // A false return becomes an exception, so a failed upload takes the same logging
                // and dialog path as any other error.
                if (!cloudAPI.uploadPhoto(is, hongbaoServicesPath, hongbaoID)) {
                    throw new IOException("upload failed");
                }

                // The download URL reuses hongbaoID as the file name; for an ID abc it is the
                // server URL followed by /getImage/abc.jpg/.
                String imageURL = cloudAPI.getServerURL() + "/getImage/" + hongbaoID + ".jpg/";
                // Set only after the upload succeeds; if anything above throws, bannerID keeps its
                // earlier value and the failure is shown.
                bannerID = hongbaoID;
                new DownloadImageTask(issueHongbao_advertising_ImageView).execute(imageURL);
            } catch (Exception ex) {

                // Any exception, including a failed upload, is logged with its message and shown
                // as the generic failure dialog; the banner view keeps whatever it showed before.
                String errorMessage = ex.getMessage();
                Log.e("HongbaoBanner: ", "" + errorMessage);
                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));
            }
        }
    }

    /**
     * Only refreshes the button text from the stored fix; no new lookup is started.
     */
    private void showAddress() {
        setLocation();
    }

    /**
     * Accepts amounts from 1 to 1000 inclusive. The fee is serviceCost times the amount and the
     * net is the amount minus the fee. With a rate of 0.02, 100 gives fee 2.000 and net 98.000; 2
     * gives 0.040, raised to 0.10, net 1.90.
     */
    private boolean validateAmount() {

        try {
            double d = Double.parseDouble(issueHongbao_amount_EditTxt.getText().toString().trim());
            if (d >= 1 && d <= 1000) {
                String sign = "€ ";
                if (cloudAPI.getServerURL().contains(".cn"))
                {
                    sign = "¥ ";
                }

                BigDecimal amount = BigDecimal.valueOf(d);
                amount = serviceCost.multiply(amount);
                // The 0.10 floor applies only when the rate is positive, so a zero rate gives a
                // zero fee and a net equal to the amount.
                if (amount.doubleValue() < 0.1 && serviceCost.doubleValue() > 0) amount = new BigDecimal("0.10");
                BigDecimal netAmount = BigDecimal.valueOf(d);
                netAmount = netAmount.subtract(amount);

                // Both texts are the sign plus BigDecimal.toString, so the shown scale follows the
                // inputs, as in 98.000 from 100 at rate 0.02.
                hongbao_serviceCost_amount_txtView.setText(sign + amount.toString());
                issueHongbao_showAmount_TxtView.setVisibility(View.VISIBLE);
                issueHongbao_showAmount_TxtView.setText(sign + netAmount.toString());
                issueHongbao_send_btn.setEnabled(true);
                return true;
            } else {
                // Out of range hides the net amount and disables sending until a valid amount is
                // entered.
                issueHongbao_showAmount_TxtView.setText("");
                issueHongbao_showAmount_TxtView.setVisibility(View.INVISIBLE);
                issueHongbao_send_btn.setEnabled(false);

                String strWarning = getApplicationContext().getString(R.string.warning);
                String strAmount = getApplicationContext().getString(R.string.amountshouldbelessthan1000);

                showMessageDialog(strWarning, strAmount);

                scrollView.smoothScrollTo(issueHongbao_showAmount_TxtView.getLeft(), issueHongbao_showAmount_TxtView.getTop());
                issueHongbao_showAmount_TxtView.setSelectAllOnFocus(true);

                return false;
            }
        } catch (NumberFormatException nfe) {

            // An unparsable amount, such as an empty field, shows the same warning, but unlike the
            // range branch it leaves the net text and the send button as they were.
            String strWarning = getApplicationContext().getString(R.string.warning);
            String strAmount = getApplicationContext().getString(R.string.amountshouldbelessthan1000);

            showMessageDialog(strWarning, strAmount);

            scrollView.smoothScrollTo(issueHongbao_showAmount_TxtView.getLeft(), issueHongbao_showAmount_TxtView.getTop());
            issueHongbao_showAmount_TxtView.setSelectAllOnFocus(true);

            return false;
        }
    }

    private boolean validateQuantity() {

        try {
            // Any whole number of at least 1 passes; no upper bound is checked here.
            int i = Integer.parseInt(issueHongbao_quantity_EditTxt.getText().toString().trim());
            if (i >= 1) {
                return true;
            } else {

                String strWarning = getApplicationContext().getString(R.string.warning);
                String strQuantity = getApplicationContext().getString(R.string.quantityshouldbelessthan1000);

                showMessageDialog(strWarning, strQuantity);

                scrollView.smoothScrollTo(issueHongbao_quantity_EditTxt.getLeft(), issueHongbao_quantity_EditTxt.getTop());
                issueHongbao_quantity_EditTxt.setSelectAllOnFocus(true);

                return false;
            }
        } catch (NumberFormatException nfe) {

            String strWarning = getApplicationContext().getString(R.string.warning);
            String strQuantity = getApplicationContext().getString(R.string.quantityshouldbelessthan1000);

            showMessageDialog(strWarning, strQuantity);

            scrollView.smoothScrollTo(issueHongbao_quantity_EditTxt.getLeft(), issueHongbao_quantity_EditTxt.getTop());
            issueHongbao_quantity_EditTxt.setSelectAllOnFocus(true);

            return false;
        }
    }

    /**
     * Fetches the user's wallet from the server on each call and passes when the balance is at
     * least the entered amount, fee not added. A balance of 50 with an amount of 50 passes; with
     * 50.01 it fails.
     */
    private boolean validateWallet() {

        // Cannot throw here, because the send button calls this only after validateAmount has
        // parsed the same text.
        double d = Double.parseDouble(issueHongbao_amount_EditTxt.getText().toString().trim());

        Wallet wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        wallet = this.cloudAPI.getWallet(wallet);
        double balance = wallet.getBalance().doubleValue();

        if (balance < d) {
            String strWarning = getApplicationContext().getString(R.string.warning);
            String strAmountLessThanBalance = getApplicationContext().getString(R.string.amountislessthanbalance);

            showMessageDialog(strWarning, strAmountLessThanBalance);

            return false;
        }

        return true;
    }

    /**
     * Builds the Redbag from the fields and the stored state, sends it, and shows a dialog for
     * each returned message; amount and quantity are parsed again, and the send button's checks
     * guarantee both are numbers.
     */
    private void wrapDataInHongbao() {

        double amount = Double.parseDouble(issueHongbao_amount_EditTxt.getText().toString().trim());
        int quantity = Integer.parseInt(issueHongbao_quantity_EditTxt.getText().toString().trim());

        String enteredMessage = ((EditText) findViewById(R.id.issueHongbao_message_EditTxt)).getText().toString().trim();
        String hongbaoMessage = "";

        String strPleaseInputWishes = getApplicationContext().getString(R.string.pleaseinputwishes);

        // An empty message is replaced with the localized wishes prompt, so the packet always
        // carries some text.
        if (enteredMessage.equals("")) {

            hongbaoMessage = strPleaseInputWishes;
        } else {

            hongbaoMessage = enteredMessage;
        }

        Redbag redbag = new Redbag();
        redbag.setRedbagID(hongbaoID);
        redbag.setUuid(user.getUuid());
        redbag.setAmount(BigDecimal.valueOf(amount));
        redbag.setQuantity(quantity);
        redbag.setMessage(hongbaoMessage);
        // Requires location to have been set by an earlier lookup; without one nothing is sent.
        if (location == null) {
            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.fetch_user_curr_position_error));
            return;
        }
        redbag.setLatitude(BigDecimal.valueOf(location.getLatitude()));
        redbag.setLongitude(BigDecimal.valueOf(location.getLongitude()));
        redbag.setImage(bannerID);
        redbag.setServiceCost(serviceCost);
        // Distance is the selected spinner text parsed as an int; for example an entry "500" gives
        // 500.
        redbag.setDistance(Integer.parseInt(distance.getSelectedItem().toString().trim()));

        // A null list shows nothing. Otherwise every message gets its own dialog: ID 105 shows the
        // done dialog, whose OK button closes this screen, and any other ID shows the failure
        // dialog.
        List<Messages> msgList = cloudAPI.sendRedbag(redbag);
        if (msgList != null) {

            for (Messages msg : msgList) {

                int messageID = msg.getMessageId();
                if (messageID == 105) {

                    AlertDialog dialog = new AlertDialog.Builder(HongbaoActivity.this)
                            .setTitle(getApplicationContext().getString(R.string.message))
                            .setMessage(getApplicationContext().getString(R.string.sendredbagisdone))
                            .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    goToWalletActivity();
                                }
                            }).create();

                    dialog.show();
                } else {

                    String strWarning = getApplicationContext().getString(R.string.warning);
                    String strFailedMessage = getApplicationContext().getString(R.string.failedmessage);

                    showMessageDialog(strWarning, strFailedMessage);
                }
            }
        }
    }

    /**
     * Does nothing below Lollipop. When neither fine nor coarse permission is held, it only
     * requests both and returns, and the answer arrives in onRequestPermissionsResult. With either
     * permission, it starts a UserLocation lookup whose callback overwrites the location field.
     */
    private void initializeLocationManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {

                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(android.location.Location location) {
                        //Got the location!
                        HongbaoActivity.this.location = location;
                    }
                };

                // The lookup helper is built on the application context, while the activity itself
                // is passed to getLocation.
                Context context = getApplicationContext();
                UserLocation myLocation = new UserLocation(context);
                myLocation.getLocation(this, locationResult);
            }
        }
    }

    /**
     * Reverse-geocodes the stored fix, asking for at most one address, and puts its first address
     * line on the address button; an IOException leaves the list null, so the text stays as it
     * was.
     */
    private void setLocation() {
        if (location != null) {

            Geocoder geocoder = new Geocoder(HongbaoActivity.this);

            List<Address> listAddress = null;

            try {
                listAddress = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (listAddress != null && listAddress.size() > 0) {
                for (int i = 0; i < listAddress.size(); i++) {
                    String address = listAddress.get(i).getAddressLine(0);
                    // With more than one result the last address would win; the limit of 1 keeps
                    // this to a single one. An address without a line leaves the text unchanged.
                    if (address != null) {
                        issueHongbao_showAddress_btn.setText(address.trim());
                    }
                }
            }
        }
    }

    /**
     * Every call builds and shows a new dialog, so several failures in one action stack several
     * dialogs; the OK button only closes this one.
     */
    private void showMessageDialog(String title, String message) {

        AlertDialog dialog = new AlertDialog.Builder(HongbaoActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        dialog.show();
    }

    /**
     * Runs once per onCreate: creates the API client, reads the stored user from the local
     * database, and asks the server for a prepared packet for that user's uuid, keeping its ID and
     * service cost.
     */
    public void initApp() {
        cloudAPI = new API();
        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        this.user = dbAccess.getUser();
        Redbag redbag = this.cloudAPI.getPreRedbag(this.user.getUuid());
        hongbaoID = redbag.getRedbagID();
        serviceCost = redbag.getServiceCost();
    }
}
