/*
 * Drives a screen on which a person either registers or, once logged in, edits a profile that is
 * kept on a server. onCreate loads the locally stored user through DatabaseAccess, fills four
 * spinners from lists returned by the API object, and wires the buttons. onResume then loads the
 * server copy of a logged-in user into the form and redraws the social-account buttons. Saving
 * goes through saveUserProfile, which validates the form and, for a user who is not logged in,
 * shows the invite-code panel; that panel's buttons lead to the startRegistering confirm dialog.
 * Photos from the camera or gallery come back through onActivityResult and are uploaded under the
 * user's uuid, and the single user object is the state these handlers share.
 */
package com.braberex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.model.SocialNetworks;
import com.braberex.model.User;
import com.braberex.model.UserSocials;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Local store, opened in initApp. After a successful registration the user record is written
     * back through updateUser.
     */
    private DatabaseAccess dbAccess;
    /**
     * The one User instance that the form is copied into and that uploads, registration and
     * social-account calls take their uuid from. An empty image string is what the code tests to
     * decide whether a full-size photo can be fetched and whether saveUserProfile assigns a fresh
     * uuid.
     */
    private User user;
    private API cloudAPI;

    private boolean isLogin = false;
    private boolean isRegistered=false;
    private boolean isTermsAccepted = false;
    private boolean isPrivacyAccepted = false;
    private RelativeLayout profile_socialNetwork_RelativeLayout;
    private ScrollView scrollView;
    // declare spinner
    private Spinner gender;
    private Spinner yearOfBirth;
    private Spinner countryCode;
    /**
     * Filled by getSNSDropdownlist during onCreate. getSNSById and getSnId search it, so they
     * depend on that call having run first; renderSNS from onResume always runs after onCreate.
     */
    private List<SocialNetworks> socialNetworks;

    /**
     * Spinner of network names; getSnId maps its selected name back to a numeric id.
     */
    private Spinner userSNS;
    // declare view object
    private EditText mobileNumber;
    private EditText inviteCode_editText;
    private EditText firstName;
    private EditText lastName ;
    private EditText newPass ;
    private EditText confPass;

    private CheckBox termChbox;
    private CheckBox privacyChbox;
    private TextView termTxtView;
    private TextView privacyTxtView;
    private Button saveProfileBt;

    /**
     * The two permission codes are matched in onRequestPermissionsResult. The two activity codes
     * go to startActivityForResult, and onActivityResult tells the sources apart by whether the
     * result intent carries a URI.
     */
    private  static final int IMAGE_CAPTURE_CODE =1001;
    private  static final int CAMERA_PERMISSION_CODE =1000;
    private static final int READ_PERMISSION_CODE=1002;
    private static final int CHOOSE_IMAGE = 1003;


    private ImageView userProfileImageView;
    private RelativeLayout imageControlPanel;
    private RelativeLayout inviteCode_input_panel;
    private RelativeLayout profile_bigImg_layout;



    /**
     * Content URI of the MediaStore row created in openCamera. onActivityResult falls back to it
     * when the result intent carries no data URI, as happens when the camera writes to
     * EXTRA_OUTPUT.
     */
    private Uri camera_image_uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initApp must run before the dropdown fillers and listeners below, because they use
        // cloudAPI, user and the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initApp();

        // Each filler calls the API synchronously on the UI thread and sets its spinner's adapter.
        getCountryCodeDropdownlist();
        getGenderDropdownlist();
        getYearOfBirthDropdownlist();
        getSNSDropdownlist();


        ImageButton backButton = findViewById(R.id.setting_goToProviousBt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

           }
        });
        imageControlPanel = findViewById(R.id.profile_image_control_panel);
        // The photo action panel stays hidden until the profile image is tapped.
        imageControlPanel.setVisibility(View.INVISIBLE);

        inviteCode_input_panel = findViewById(R.id.inviteCode_input_panel);
        inviteCode_input_panel.setVisibility(View.INVISIBLE);

        userProfileImageView = findViewById(R.id.userProfileImageView);
        userProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageControlPanel.setVisibility(View.VISIBLE);
            }
        });

        profile_bigImg_layout = findViewById(R.id.profile_bigImage_layout);
        profile_bigImg_layout.setVisibility(View.INVISIBLE);

        ImageButton bigimage_cancelBt = findViewById(R.id.profile_bigimage_cancelBtn);
        bigimage_cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_bigImg_layout.setVisibility(View.INVISIBLE);

            }
        });
        Button photo_cancelBtn = findViewById(R.id.profile_photo_cancelBtn);
        photo_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageControlPanel.setVisibility(View.INVISIBLE);

            }
        });

        ImageButton showBigImgBtn =findViewById(R.id.profile_showBigImageBtn);
        showBigImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_bigImg_layout.setVisibility(View.VISIBLE);
                // Only a user with a recorded image gets a fetch. The full-size URL is server +
                // "/getImage/" + uuid + ".jpg/", for example ".../getImage/abc.jpg/" for uuid
                // "abc", while showUserInfo requests the "*80.jpg/" form for the thumbnail.
                if (!user.getImage().equals("")){
                    ZoomageView myZoomageView = findViewById(R.id.profile_userBigImageView);
                    String serverAddress = cloudAPI.getServerURL();
                    String  paramsURL = serverAddress + "/getImage/" + user.getUuid() + ".jpg/";
                    new DownloadImageTask(myZoomageView).execute(paramsURL);
                }
            }
        });

        ImageButton invite_panel_close_btn = findViewById(R.id.invite_panel_close_btn);
        invite_panel_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Clearing the field means that reopening the panel starts with no code.
                 inviteCode_editText.setText("");
                 inviteCode_input_panel.setVisibility(View.INVISIBLE);
            }
        });


        Button takePhotoBtn = findViewById(R.id.profile_takePhotoBtn);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Runtime permission requests exist from API 23 (M) onward; below that,
                    // permissions are granted at install, so the camera opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                         // Both permissions are needed because openCamera inserts a MediaStore row
                         // for the camera to write into. If either is missing, both are requested
                         // and onRequestPermissionsResult resumes the action.
                         if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                             String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                             requestPermissions(permissions, CAMERA_PERMISSION_CODE);
                         } else {
                             openCamera();
                         }
                    }else {
                         openCamera();
                    }

            }
        });
        Button chooseBtn = findViewById(R.id.profile_choosePhotoBtn);
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The gallery picker reads shared storage, so read permission is checked first on
                 // API 23 and later.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                          String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                          requestPermissions(permissions, READ_PERMISSION_CODE);
                     } else {
                         chooseImage();
                      }
                  }else {
                    chooseImage();
                 }
             }
        });
        saveProfileBt = findViewById(R.id.saveProfileBt);
        saveProfileBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from saveUserProfile, including failures inside the synchronous
                // API calls, is logged and shown as the generic failure dialog so that the screen
                // stays open.
                try {
                    saveUserProfile();
                }catch (Exception  err){
                    Log.e("SaveUserProfile",err.toString());
                    showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
                }
            }
        });

        // skip to register without invite code
        Button inviteskip_btn = findViewById(R.id.invitecode_skip_btn);
        inviteskip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The skip path confirms registration without touching the user's invite
                    // value, so whatever setLinkedIn last stored is sent with the profile.
                    inviteCode_input_panel.setVisibility(View.INVISIBLE);
                    startRegistering();

                }catch (Exception  err){
                    Log.e("SaveUserProfile",err.toString());
                    showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
                }
            }
        });
        // validate invite code

        Button validate_btn = findViewById(R.id.invitecode_validate_btn);
        validate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String invite_code = inviteCode_editText.getText().toString().trim();
                    // Local checks reject an empty code or one that API.isNumeric refuses, before
                    // any server round trip.
                    if (invite_code.equals("")||!cloudAPI.isNumeric(invite_code)){
                        showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.invalid_invite_code_msg));
                        inviteCode_editText.requestFocus();
                        return;

                    }
                    // Only a code the server accepts is stored on the user through setLinkedIn.
                    // startRegistering then sends it with the rest of the profile.
                    if (!cloudAPI.checkInviteCodeOnCloud(invite_code)){
                        showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.invalid_invite_code_msg));
                        inviteCode_editText.requestFocus();
                        return;
                    }else {
                        user.setLinkedIn(invite_code);
                    }
                    startRegistering();
                }catch (Exception  err){
                    Log.e("SaveUserProfile",err.toString());
                    showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
                }
            }
        });
    }

    /**
     * Hides the action panel and opens the system picker for any image type. The chosen item's URI
     * comes back as data in onActivityResult.
     */
    private void chooseImage() {
        imageControlPanel.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent,CHOOSE_IMAGE);


    }
    private String getImagePath(Uri uri) {

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media._ID + "=?", new String[]{document_id}, null);
        cursor.moveToFirst();
        @SuppressLint("Range") String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
        cursor.close();



        return path;
    }

    /**
     * Inserts an empty image row titled "New Photo" to obtain a content URI and passes it as
     * EXTRA_OUTPUT so that the camera writes the full image there. The URI is kept in a field
     * because the camera's result intent may carry no data.
     */
    private void openCamera() {
        imageControlPanel.setVisibility(View.INVISIBLE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,"New Photo");
        values.put(MediaStore.Images.Media.DESCRIPTION,"From Camera");
        camera_image_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,camera_image_uri);
        startActivityForResult(cameraIntent, IMAGE_CAPTURE_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case CAMERA_PERMISSION_CODE:{
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    openCamera();
                }else {
                    Toast.makeText(this, "Permission denied ....", Toast.LENGTH_SHORT).show();
                }
            }
                break;
            case READ_PERMISSION_CODE:{
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    chooseImage();
                }else {
                    Toast.makeText(this, "Permission denied ....", Toast.LENGTH_SHORT).show();
                }
            }
                break;


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK||resultCode==IMAGE_CAPTURE_CODE) {
            try {
                Uri image_uri;
                // A gallery pick returns its URI in data. A camera capture with EXTRA_OUTPUT
                // usually returns none, so the URI saved by openCamera is used instead.
                if (data != null && data.getData()!=null){
                    image_uri= data.getData();
                }else{
                    image_uri = camera_image_uri;
                }

                // A uuid is created if the user has none yet, because the upload tag and the image
                // name recorded below both depend on it.
                if (user.getUuid()==null){
                    user.setUuid(cloudAPI.getUUID());
                }
                // The upload tag is uuid + ";1", for example "abc;1" for uuid "abc". It is posted
                // with the image to server + "/UploadUserImage/".
                String uuidTag = user.getUuid()+";1";

                String serverAddress = cloudAPI.getServerURL();
                String  paramsURL = serverAddress + "/UploadUserImage/";
                // Opens the content URI read-only as a file descriptor and wraps it in a
                // FileInputStream, which uploadPhoto reads.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(image_uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                InputStream inputStream = new FileInputStream(fileDescriptor);
                cloudAPI.uploadPhoto(inputStream, paramsURL, uuidTag);
                // Recording the uuid as the image marks that a photo exists. showBigImgBtn and
                // saveUserProfile test this, and saveUserProfile then keeps the uuid the photo was
                // stored under.
                user.setImage(user.getUuid());
            } catch (Exception err) {
                Log.e("UploadImage: ", err.toString());
                showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
            }
        }
    }
    @Override
    protected void onResume() {
        // Runs after onCreate and again each time the screen comes back, for example after the
        // picker or camera closes, so the server data and social buttons are reloaded.
        super.onResume();
        showUserData();
        renderSNS();
    }
      // initial all variables
    public void initApp() {
        // Creates the API helper and gets the DatabaseAccess singleton with the application
        // context. It then reads the stored user and binds the views; any method that uses
        // cloudAPI, user or a view field relies on this having run.
        cloudAPI = new API();
         // user local data management
        dbAccess =  DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        isLogin = user.isLogin();
        isRegistered = user.isRegistered();
        initLayout();
    }

    // find the layout variables
    private void initLayout() {
        // Only looks views up by id, so repeating it from saveUserProfile and showUserInfo just
        // rebinds the same views.
        scrollView = findViewById(R.id.profileScrollView);
        countryCode = findViewById(R.id.countryCodeDropdownList);
        yearOfBirth = findViewById(R.id.yearOfBirthDropdownList);
        gender =findViewById(R.id.genderDropdownList);
        userSNS = findViewById(R.id.mediaDropdownList);
        mobileNumber =findViewById(R.id.mobileEditTxt);
        inviteCode_editText = findViewById(R.id.inviteCode_editText);
        firstName = findViewById(R.id.firstNameEditTxt);
        lastName = findViewById(R.id.lastNameEditTxt);
        newPass = findViewById(R.id.newPasswordEditTxt);
        confPass = findViewById(R.id.confirmPasswordEditTxt);
        termChbox = findViewById(R.id.terms_checkBox);
        privacyChbox = findViewById(R.id.privacy_checkBox);
        termTxtView = findViewById(R.id.termsTxtView);
        privacyTxtView = findViewById(R.id.privacyTxtView);

        userProfileImageView = findViewById(R.id.userProfileImageView);
        profile_socialNetwork_RelativeLayout =findViewById(R.id.profile_socialNetwork_RelativeLayout);
    }

    /**
     * Its View parameter matches the signature Android requires for a handler named in a layout's
     * onClick attribute. A blank account gets a warning. Otherwise the selected network name is
     * mapped to its id (-1 if no name matches) and sent to the server with the user's uuid. On
     * success the list is redrawn and the field cleared.
     */
    public void addNewMediaAccount(View view){
        EditText accountEditTxt = findViewById(R.id.profile_socialNetworkAccount_EditTxt);
        String account = accountEditTxt.getText().toString().trim();
        if (!account.equals("")){
            UserSocials userSocials = new UserSocials();
            userSocials.setAccount(account);
            userSocials.setSnId(getSnId(userSNS.getSelectedItem().toString().trim()));
            userSocials.setUuid(user.getUuid());
            if (cloudAPI.addNewSocialNetwork(userSocials)){
                renderSNS();
                accountEditTxt.setText("");
                accountEditTxt.setHint(R.string.media_account);
            }else{
                showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));

            }

        }else {
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.empty_media_account_msg));
        }
    }


    public void renderSNS(){
        // The first account button sits 165 px below the container's top, and each later one is
        // 100 px further down.
        int margin_distance =165;
        // Old account buttons are removed first and the container height is reset to 450 px, so
        // repeated calls do not stack buttons or keep growing the container.
        removeAllButtons();
        profile_socialNetwork_RelativeLayout.getLayoutParams().height = 450;
        UserSocials userSocials = new UserSocials();
        userSocials.setUuid(user.getUuid());
        List<UserSocials> userSocialsList = cloudAPI.getUserSocialList(userSocials);
        if (userSocialsList!=null) {
            // The button width is the full screen width minus 30 px, with 500 px used if that
            // comes out negative.
            int buttonWidth = Resources.getSystem().getDisplayMetrics().widthPixels-30;
            if (buttonWidth <0)buttonWidth =500;
            int changingLayout_height = profile_socialNetwork_RelativeLayout.getLayoutParams().height;
            // The container grows 130 px per account beyond the second. For example, 5 accounts
            // give 450 + 3 * 130 = 840 px. A null list leaves it empty at 450 px.
            if (userSocialsList.size() > 2) {
                changingLayout_height = changingLayout_height+(userSocialsList.size()-2)*130;
            }
            profile_socialNetwork_RelativeLayout.getLayoutParams().height = changingLayout_height;
            profile_socialNetwork_RelativeLayout.invalidate();
            profile_socialNetwork_RelativeLayout.requestLayout();
            // The tops step 165, 265, 365 px and so on, one per account in server order.
            for (UserSocials uSocial : userSocialsList) {
                renderSNSButton(profile_socialNetwork_RelativeLayout, margin_distance, buttonWidth, uSocial);
                margin_distance+=100;
            }
        }
    }
    /**
     * Builds one 90 px-tall button whose vertical position comes only from the top margin within
     * the parent. The tag "SNS_ACCOUNT" lets removeAllButtons find it, and the id carries the
     * record's sId for the delete dialog to read back through v.getId().
     */
    public void renderSNSButton(RelativeLayout relativeLayout,int layout_marginTop,int width,UserSocials uSocial){
        RelativeLayout.LayoutParams snsLayoutParam = new RelativeLayout.LayoutParams(width, 90);
        snsLayoutParam.setMargins(5, layout_marginTop, 5, 5);
        snsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        snsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
        snsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Button btn = new Button(this);
        btn.setBackgroundColor(Color.WHITE);
        Drawable closeDrawable = getResources().getDrawable(R.drawable.close50);
        // The cast requires close50 to be a bitmap resource. The icon is rescaled to 65x65 px and
        // drawn at the button's right edge.
        Bitmap closeBitmap = ((BitmapDrawable) closeDrawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(closeBitmap, 65, 65, true);
        BitmapDrawable closeIcon = new BitmapDrawable(getResources(), bitmapResized);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, closeIcon, null);
        btn.setCompoundDrawablePadding(15);
        btn.setTag("SNS_ACCOUNT");
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        btn.setId(uSocial.getsId());
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);
        btn.setPadding(20, 0, 0, 0);
        btn.setIncludeFontPadding(true);
        btn.setAllCaps(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteSNSDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.are_sure_to_delete_sns),v);
            }
        });
        // The label is the network name, two spaces and the account, for example "N/A:  abc" when
        // the id is not in socialNetworks.
        String sn_name = getSNSById(uSocial.getSnId());
        btn.setText(sn_name+":  "+uSocial.getAccount());
        btn.setLayoutParams(snsLayoutParam);
        btn.setVisibility(View.VISIBLE);
        relativeLayout.addView(btn);
        relativeLayout.invalidate();
        relativeLayout.requestLayout();

    }
    /**
     * Only Button children tagged "SNS_ACCOUNT" are removed, so the container's own layout views
     * stay in place.
     */
    public void removeAllButtons() {
        // walk backwards so removing a child does not skip the next one
        for (int i = profile_socialNetwork_RelativeLayout.getChildCount() - 1; i >= 0; i--){
            View view = profile_socialNetwork_RelativeLayout.getChildAt(i);
            if (view instanceof Button){
                Button btn =(Button)view;
                if (btn.getTag().equals("SNS_ACCOUNT")){
                    ViewGroup parent = (ViewGroup) btn.getParent();
                    if (null != parent) {
                        parent.removeView(btn);
                    }
                }
            }
        }
    }

    public void onClickTermTxtView(View view) {
       // Opens the terms page in whichever app handles ACTION_VIEW for the URL.
       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms-host.example/web/files/terms-and-conditions.html")));
    }
    public void onClickPrivacyTxtView(View view) {
        // Opens the privacy page the same way as the terms page.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms-host.example/web/files/privacy.html")));
    }
    /**
     * Copies the API's country code list into an array for ArrayAdapter and selects entry 0. The
     * local spinner is the same view as the countryCode field.
     */
    public void getCountryCodeDropdownlist() {
        Spinner countryCode = findViewById(R.id.countryCodeDropdownList);

        String[] spinnerArray;
        List<String> countryCodeStringArray = cloudAPI.getCountryCodeList();

        spinnerArray = new String[countryCodeStringArray.size()];
        for (int i = 0; i < countryCodeStringArray.size(); i++) {
            spinnerArray[i] = countryCodeStringArray.get(i);
        }

        ArrayAdapter<String> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCode.setAdapter(spinnerAdapter);
        countryCode.setSelection(0);

    }
    public void getSNSDropdownlist() {
        Spinner socialNetworkSpinner = findViewById(R.id.mediaDropdownList);

        String[] spinnerArray;
        // The list is kept in the field so that the spinner's positions and the name/id lookups
        // use the same order.
        this.socialNetworks = cloudAPI.getSoicalList();

        spinnerArray = new String[this.socialNetworks.size()];
        for (int i = 0; i < this.socialNetworks.size(); i++) {
            spinnerArray[i] = this.socialNetworks.get(i).getName();
        }

        ArrayAdapter<String> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        socialNetworkSpinner.setAdapter(spinnerAdapter);
        socialNetworkSpinner.setSelection(0);

    }
    public void getSocialNetworkPlatformlist() {
        Spinner countryCode = findViewById(R.id.countryCodeDropdownList);

        String[] spinnerArray;
        List<String> countryCodeStringArray = cloudAPI.getCountryCodeList();

        spinnerArray = new String[countryCodeStringArray.size()];
        for (int i = 0; i < countryCodeStringArray.size(); i++) {
            spinnerArray[i] = countryCodeStringArray.get(i);
        }

        ArrayAdapter<String> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCode.setAdapter(spinnerAdapter);
        countryCode.setSelection(0);

    }
    public void getGenderDropdownlist() {
        gender =findViewById(R.id.genderDropdownList);

        // The gender labels come from the API with this activity passed in as the Context; no
        // default selection is set.
        String[] gendersList = cloudAPI.getGender(this);

        ArrayAdapter<String> spinnerAdapter;

        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, gendersList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(spinnerAdapter);

    }
    public void getYearOfBirthDropdownlist() {
        Spinner yearOfBirth = findViewById(R.id.yearOfBirthDropdownList);

        String[] spinnerArray;
        // Year labels come from the API and are shown in the order it returns them.
        List<String> yearOfBirthStringArray = cloudAPI.getYearOfBirth();

        spinnerArray = new String[yearOfBirthStringArray.size()];
        for (int i = 0; i < yearOfBirthStringArray.size(); i++) {
            spinnerArray[i] = yearOfBirthStringArray.get(i);
        }

        ArrayAdapter<String> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearOfBirth.setAdapter(spinnerAdapter);
    }

    // judge the user profile information and regiser user in the cloud database

    public void saveUserProfile(){
        // Rebinds the views, then copies every form value into the user before any check, so the
        // user holds the new values even when validation fails. The checks run in this order:
        // mobile number non-empty and numeric, password present for a user who is not logged in,
        // password matching the confirmation, terms, then privacy. Each failure shows a dialog,
        // focuses and scrolls to the field, and returns.
        initLayout();
        String confirmPassword = confPass.getText().toString().trim();

        user.setCountryCode(countryCode.getSelectedItem().toString().trim());
        user.setMobileNumber(mobileNumber.getText().toString().trim());
        user.setFirstName(firstName.getText().toString().trim());
        user.setLastName(lastName.getText().toString().trim());
        user.setYearBirth(yearOfBirth.getSelectedItem().toString().trim());
        user.setGender(gender.getSelectedItem().toString().trim());
        user.setPassword(newPass.getText().toString().trim());

        boolean isAcceptedTerms = termChbox.isChecked();
        boolean isAcceptedPrivacy = privacyChbox.isChecked();

        if (user.getMobileNumber().equals("")|| !cloudAPI.isNumeric(user.getMobileNumber())){
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.mobile_requried));
            mobileNumber.requestFocus();
            this.scrollView.smoothScrollTo(mobileNumber.getLeft(),mobileNumber.getTop());
            return;
        }
        if (!user.isLogin()) {
            // A registering user with no uploaded photo gets a fresh uuid. One who uploaded a
            // photo keeps the uuid it was stored under.
            if (user.getImage().equals("")) {
                user.setUuid(cloudAPI.getUUID());
            }
            if (user.getPassword().equals("")) {
                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.password_required));
                newPass.requestFocus();
                this.scrollView.smoothScrollTo(newPass.getLeft(),newPass.getTop());
                return;
            }
        }
        // A logged-in user may leave the password blank to keep it. Any non-empty password must
        // equal the confirmation exactly after trimming.
        if (!user.getPassword().equals("")){
            if (!user.getPassword().equals(confirmPassword)) {
                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.password_not_match));
                newPass.requestFocus();
                this.scrollView.smoothScrollTo(newPass.getLeft(), newPass.getTop());
                return;
            }
        }
        if (!isAcceptedTerms){
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.termsconditonmustaccept));
            termTxtView.requestFocus();
            this.scrollView.smoothScrollTo(termTxtView.getLeft(),termTxtView.getTop());
            return;
        }
        if (!isAcceptedPrivacy){
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.privacypolicymustaccept));
            privacyTxtView.requestFocus();
            this.scrollView.smoothScrollTo(privacyTxtView.getLeft(),privacyTxtView.getTop());
            return;
        }
        // if user already logins, user can modify its profile;
        if (!user.isLogin()){
           // if user doesn't login, then un-editable information, in this case(mobile information),
           // must be confirmed. The invite code panel is shown first.
            inviteCode_input_panel.setVisibility(View.VISIBLE);
        }else {
            // A logged-in user's edits are sent directly with the "registerUser" action, the same
            // one startRegistering uses.
            boolean is_updated = cloudAPI.saveUserProfile(user, "registerUser");
            if (!is_updated) {
                showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
            } else if (user.isLogin()) {
                // On success, OK launches AMapsActivity through OpenActivity with
                // FLAG_ACTIVITY_CLEAR_TOP. If that activity is already in the task, the activities
                // above it are finished.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getApplicationContext().getString(R.string.message))
                        .setMessage(getApplicationContext().getString(R.string.profile_updated))
                        .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // this for going back to AMapsActivity
                                Intent myIntent = new Intent(getApplicationContext(), AMapsActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                new OpenActivity(ProfileActivity.this, myIntent).execute();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                if (is_updated) {
                    if (!user.getImage().equals("")) {
                        user.setImage("");
                        dbAccess.updateUser(user);
                        afterRegistered();
                    }
                } else {
                    mobileNumber.requestFocus();
                    this.scrollView.smoothScrollTo(mobileNumber.getLeft(), mobileNumber.getTop());
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.regiser_with_error));
                }
            }
        }
    }
    private void startRegistering(){
        // The dialog repeats the number that will become uneditable, formatted as code-number. For
        // example, code "86" and number "123" give "...: 86-123".
        String tips = getApplicationContext().getString(R.string.mobilenumberuneditable)+" "+getApplicationContext().getString(R.string.mobilenumber)+": "+ user.getCountryCode()+"-"+user.getMobileNumber();
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.warning))
                .setMessage(tips)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button sends the profile. Cancel has no listener, so it just
                        // dismisses and nothing is saved.
                        boolean is_updated = cloudAPI.saveUserProfile(user,"registerUser");

                        if (user.isLogin()) {
                            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.profile_updated));
                        }else {
                            if (is_updated) {
                                // After a successful registration the image value is cleared, the
                                // logged-out phone takes a fresh uuid so that the next registration
                                // cannot reuse the account's, and the local record is updated
                                // before the completion dialog finishes this screen.
                                if (!user.getImage().equals("")) {
                                    user.setImage("");
                                    user.setUuid(cloudAPI.getUUID());
                                    dbAccess.updateUser(user);
                                }
                                afterRegistered();
                            } else {
                                // A failed registration returns the user to the mobile number
                                // field with an error, leaving the form as entered for another
                                // try.
                                mobileNumber.requestFocus();
                                scrollView.smoothScrollTo(mobileNumber.getLeft(), mobileNumber.getTop());
                                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.regiser_with_error));
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }
    /**
     * Shows a one-button notice. show() returns at once, so a caller's following lines, such as
     * focus and scroll, run while the dialog is up.
     */
    private void showMessageDialog(String title,String message) {
       AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.show();
    }
    /**
     * v is the tapped account button, whose id renderSNSButton set to the record's sId. Only
     * positive ids are sent for deletion with the user's uuid, and a success redraws the list.
     */
    private void showDeleteSNSDialog(String title,String message, View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int sId =v.getId();
                        if (sId>0) {
                            UserSocials selectedSN = new UserSocials();
                            selectedSN.setUuid(user.getUuid());
                            selectedSN.setsId(sId);
                            if (cloudAPI.deleteUserSocialNetwork(selectedSN)) {
                                renderSNS();
                                dialog.dismiss();

                            }else {
                                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));

                            }
                        }

                    }
                })
                .setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }
    /**
     * The OK button finishes this activity, returning to whatever screen started it.
     */
    public void afterRegistered(){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.congratulaion))
                .setMessage(getApplicationContext().getString(R.string.registration_done))
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        alertDialog.show();
    }
    /**
     * For a logged-in user the server copy fills the form, and its image value is copied to the
     * local user so that the photo checks use it. Both checkboxes are checked and disabled. If the
     * server returns null, the form and title are left unchanged. A user who is not logged in gets
     * the registration title and submit label instead.
     */
    public void showUserData() {
        Button headTxt = findViewById(R.id.settings_pagetitle_bt);
        if(user.isLogin()){
            // it means that the user can only see its information from cloud server
            User new_user = cloudAPI.getCloudUserInfo(user);
            if (new_user!=null){
                showUserInfo(new_user);
                user.setImage(new_user.getImage());
                // a logged-in user has already accepted both, so both are marked accepted
                new_user.setTermsCondition(true);
                new_user.setPrivacyPolicy(true);
                isTermsAccepted =true;
                isPrivacyAccepted = true;
                CheckBox chbox_term = findViewById(R.id.terms_checkBox);
                CheckBox chbox_privacy = findViewById(R.id.privacy_checkBox);
                chbox_term.setChecked(true);
                chbox_privacy.setChecked(true);
                chbox_term.setEnabled(false);
                chbox_privacy.setEnabled(false);
                headTxt.setText(R.string.profile);
            }
        }else{
            headTxt.setText(R.string.registration);
            saveProfileBt.setText(R.string.submit_confirm);
        }

    }
    public void showUserInfo(User user) {
        // The parameter shadows the user field, so the values shown here are the server copy's.
        // Country code and mobile number are disabled because startRegistering warns that they
        // cannot be edited after registration.
        initLayout();
        gender.setSelection(findGender(user.getGender()));
        countryCode.setSelection(findCountry(user.getCountryCode()));
        yearOfBirth.setSelection(findYearOfBirth(user.getYearBirth()));
        countryCode.setEnabled(false);
        mobileNumber.setEnabled(false);
        mobileNumber.setText(user.getMobileNumber(), TextView.BufferType.EDITABLE);
        firstName.setText(user.getFirstName(), TextView.BufferType.EDITABLE);
        lastName.setText(user.getLastName(), TextView.BufferType.EDITABLE);
        if (!user.getImage().equals("")) {
            String serverAddress = cloudAPI.getServerURL();
            // The thumbnail URL is server + "/getImage/" + uuid + "*80.jpg/", for example
            // ".../getImage/abc*80.jpg/".
            String  paramsURL = serverAddress + "/getImage/"+user.getUuid()+"*80.jpg/";
            new DownloadImageTask(this.userProfileImageView).execute(paramsURL);
        }
    }

    /**
     * Fetches the gender list again and returns the index of the first exact match. An unknown or
     * null value yields 0, so the spinner shows the first entry.
     */
    public int findGender(String gender) {
        int selectedGender = 0;
        String[] gendersList = cloudAPI.getGender(this);
        for (int i=0;i<gendersList.length;i++){
            if (gendersList[i].equals(gender)){
                selectedGender = i;
                break;
            }
        }
        return selectedGender;
    }
    /**
     * Fetches the country code list again and returns the first exact match's index, or 0 when
     * none matches.
     */
    public int findCountry(String countCode) {
        int selectedCountryCode = 0;
        List<String> countryCodeStringArray = cloudAPI.getCountryCodeList();

        for (int i=0;i<countryCodeStringArray.size();i++){
             if (countryCodeStringArray.get(i).equals(countCode)){
                 selectedCountryCode = i;
                 break;
             }
        }
        return selectedCountryCode;
    }
    /**
     * Fetches the year list again and returns the first exact match's index, or 0 when none
     * matches.
     */
    public int findYearOfBirth(String selectedYear) {
        int selectedYearIndex = 0;
        List<String> yearOfBirthStringArray = cloudAPI.getYearOfBirth();

        for (int i=0;i<yearOfBirthStringArray.size();i++){
            if (yearOfBirthStringArray.get(i).equals(selectedYear)){
                selectedYearIndex = i;
                break;
            }
        }
        return selectedYearIndex;
    }
    /**
     * Returns "N/A" when no loaded network has this id, for example when the server list no longer
     * contains it.
     */
    public String getSNSById(int sid){

        String sn_name ="N/A";
        for (SocialNetworks sn:this.socialNetworks) {
            if (sid==sn.getsId()){
                sn_name = sn.getName();
                break;
            }
        }
        return sn_name;
    }
    /**
     * Returns -1 when no loaded network has this exact name; that value is then sent as the
     * account's network id.
     */
    public int getSnId(String sName){

        int snId =-1;
        for (SocialNetworks sn:this.socialNetworks) {
            if (sn.getName().equals(sName)){
                snId = sn.getsId();
                break;
            }
        }
        return snId;
    }

}
