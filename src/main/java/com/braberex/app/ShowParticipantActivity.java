/*
 * Lists the participants of one redbag through ParticipantAdapter and shows that redbag's
 * advertising image; the close button finishes the activity. The redbag ID comes from the intent
 * extra that ShowHongbaoActivity sets, and initApp has to run before the participant list is
 * fetched.
 */
package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.Redbag;
import com.braberex.model.User;

import java.util.List;

public class ShowParticipantActivity extends AppCompatActivity {

    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_participant);

        initApp();

        // Initial hongbao
        String hongbaoID = getIntent().getStringExtra("com.braberex.hongbaoID");
        Redbag input_redbag = new Redbag();
        input_redbag.setRedbagID(hongbaoID);
        // A null list leaves the ListView with no adapter at all, while an empty list gives an
        // adapter with no rows.
        List<Redbag> participants = cloudAPI.getRedbagParticipantList(input_redbag);

        if (participants != null){
            ListView participantListView = findViewById(R.id.showParticipant_list_ListView);
            ParticipantAdapter adapter = new ParticipantAdapter(this, participants, cloudAPI);
            participantListView.setAdapter(adapter);
        }

        ImageView advertisingImageView = findViewById(R.id.showParticipant_advertising_ImageView);
        // Uses the same URL shape as ShowHongbaoActivity but takes the ID straight from the
        // intent, so a missing extra yields ".../getImage/null.jpg/".
        String hongbaoImageUrl = cloudAPI.getServerURL() + "/getImage/" + hongbaoID + ".jpg/";
        DownloadImageTask downloadHongbaoImage = new DownloadImageTask(advertisingImageView);
        downloadHongbaoImage.execute(hongbaoImageUrl);

        ImageButton closeBtn = findViewById(R.id.showParticipant_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentActivity();
            }
        });
    }

    public void closeCurrentActivity(){
        finish();
    }

    /**
     * Creates the API client and loads the stored user from the DatabaseAccess singleton.
     */
    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }
}
