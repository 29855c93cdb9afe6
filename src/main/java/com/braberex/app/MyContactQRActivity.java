/*
 * Shows the stored user's contact QR screen: their name, a QR image downloaded from the URL the
 * API builds from the user's uuid with the type Contact, and their profile picture when an image
 * name is on record. initApp must run first, because every view step reads user or cloudAPI. The
 * loading overlay is hidden at once, and the back button only finishes the activity.
 */
package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.User;

public class MyContactQRActivity extends AppCompatActivity {

    private API cloudAPI;
    private RelativeLayout spinner;
    private String uuid;
    private DatabaseAccess dbAccess;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contact_q_r);

        initApp();

        spinner = this.findViewById(R.id.myqr_spinner);
        spinner.setVisibility(View.INVISIBLE);

        TextView userName_TxtView = findViewById(R.id.myqr_userName);
        userName_TxtView.setText(user.getFirstName() + " " + user.getLastName());

        ImageView qrImage_ImageView = findViewById(R.id.myqr_QRImage);
        String QRCodeUrl = cloudAPI.getQRCodeImageURL(user.getUuid(), "Contact");
        new DownloadImageTask(qrImage_ImageView).execute(QRCodeUrl);

        ImageView profile_ImageView = findViewById(R.id.myqr_userImage);
        String userImageNm = user.getImage();
        // An empty image name skips the download; otherwise the URL is built from the uuid rather
        // than from the stored name.
        if (!userImageNm.equals("")) {

            String userImageUrl = cloudAPI.getServerURL() + "/getImage/"+ user.getUuid() + "*80.jpg/";
            new DownloadImageTask(profile_ImageView).execute(userImageUrl);
        }

        ImageButton goToPreviousPage_btn = findViewById(R.id.myContact_goToProviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });
    }

    public void closeCurrentPage() {
        finish();
    }

    public void initApp() {
        cloudAPI = new API();
        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        this.user = dbAccess.getUser();
    }
}
