/*
 * Shows the user's mining team: the invite code, the team's check-in progress, an hourly mining
 * rate and a list of team members. onCreate first builds the API client and loads the stored user,
 * then fetches the members and the miner record from the cloud, so both fetches depend on initApp
 * having run. The mining rate combines the miner's daily rate with a bonus for each checked-in
 * team member. Other handlers open QR-code screens or share the invite code through the system
 * share sheet.
 */
package com.braberex.app.virtualasset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.MyContactQRActivity;
import com.braberex.app.MyPaymentQRActivity;
import com.braberex.app.OpenActivity;
import com.braberex.app.R;
import com.braberex.model.Miner;
import com.braberex.model.TeamMember;
import com.braberex.model.User;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class MinerTeamActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Database
     */
    private DatabaseAccess dbAccess;
    private API cloudAPI;

    /**
     * Miner record fetched from the cloud. When the fetch returns null, the info views keep their
     * layout text.
     */
    private Miner miner;
    private User user;

    private TextView miner_invite_code;
    private TextView miningRate;
    private DecimalFormat decimalFormat;
    private ListView mt_members_listView;

    private Button mt_total_members_btn;

    /**
     * Per-second mining rate including the team bonus; it is displayed multiplied by 3600 as an
     * hourly figure.
     */
    private double ratePerSeconde;


    /**
     * Starts this screen from any context with an explicit intent.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, MinerTeamActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miner_team);
        // Must run before the cloud calls below, which read cloudAPI and user.
        initApp();
        miner_invite_code = findViewById(R.id.miner_invite_code);
        ImageButton mt_goToProviousBt = findViewById(R.id.mt_goToProviousBt);
        mt_total_members_btn = findViewById(R.id.mt_total_members_btn);
        mt_goToProviousBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeCurrentPage();
            }
        });
        // Members are fetched synchronously before the list is bound, and the adapter draws one
        // row per member.
        List<TeamMember> teamMemberList = cloudAPI.getMiningMembers(user);
        mt_members_listView = findViewById(R.id.mt_members_listView);
        MinerTeamAdapter teamMemberAdapter = new MinerTeamAdapter(MinerTeamActivity.this, teamMemberList, cloudAPI);
        // setting the adapter on to the list view
        mt_members_listView.setAdapter(teamMemberAdapter);
        // miningRate must be looked up before setMinerInfo, which writes into it.
        miningRate = findViewById(R.id.mt_mining_rate_txt);
        setMinerInfo();
    }

    public void closeCurrentPage() {
        finish();
    }


    /**
     * Creates the API client, loads the user from the local database, and prepares a formatter
     * that keeps two decimals and rounds up.
     */
    public void initApp() {
        this.cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
    }

    /**
     * Only the two QR buttons are handled; other ids do nothing. Each opens its screen through
     * OpenActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the task is reused and
     * the activities above it are closed.
     */
    @Override
    public void onClick(View v) {
        String uuid = user.getUuid();
        int id = v.getId();
        if (id == R.id.va_asset_btn) {
            Intent intent = new Intent(getApplicationContext(), MyContactQRActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            new OpenActivity(MinerTeamActivity.this, intent).execute();
        } else if (id == R.id.va_trading_btn) {
            Intent intent = new Intent(getApplicationContext(), MyPaymentQRActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            new OpenActivity(MinerTeamActivity.this, intent).execute();
        }
    }

    public void setMinerInfo() {
        miner = cloudAPI.getMinerInforFromCloud(user);
        if (miner != null) {
            // The invite code shown is the user's mobile number.
            miner_invite_code.setText(user.getMobileNumber());
            // The team bonus adds teamRate percent per checked-in member to the daily rate, and
            // the total is spread over 86400 seconds. Example: daily rate 10, team rate 5 and 2
            // members checked in give 10 times 1.10 over 86400 per second. That is 0.4583 per
            // hour, formatted with ceiling as "0.46".
            ratePerSeconde = miner.getDailyRate() * (1 + ((miner.getTeamRate() * miner.getTotalCheckInMembers()) / 100.0)) / (86400.0);
            ratePerSeconde = ratePerSeconde * 100000;
            ratePerSeconde = ratePerSeconde / 100000;
            miningRate.setText(decimalFormat.format(ratePerSeconde * 3600) + getResources().getString(R.string.mining_unit));
            // The button text shows checked-in members over total members, for example "3/8" after
            // the team label.
            mt_total_members_btn.setText(getResources().getString(R.string.mining_team) + " " + miner.getTotalCheckInMembers() + "/" + miner.getTotalMembers());
        }
    }

    /**
     * A simple dialog with a title and a message. OK only dismisses it.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).create().show();
    }

    /**
     * Takes a View so it can serve as a click handler. It sends a plain-text share with the
     * message title as subject and the invite text followed by the user's mobile number, shown
     * through a chooser.
     */
    public void shareInviteCode(View view) {
        /*
         * Create an intent with action as ACTION_SEND, to trigger the share.
         */
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        /*
         * Set the MIME type for the intent.
         */
        shareIntent.setType("text/plain");

        /*
         * Add extra text to the sharing intent.
         * This consists of
         * 1. The share message title.
         * 2. The invite code, which is the user's mobile number.
         */
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getApplicationContext().getString(R.string.share_message_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getApplicationContext().getString(R.string.share_invite_code) + user.getMobileNumber());
        /*
         * Link to the app's site.
         */
        shareIntent.putExtra("url", "http://www.shop.example");
        /*
         * Calling startActivity() with our Intent displays the chooser.
         */
        startActivity(Intent.createChooser(shareIntent, "choose one"));
    }
}
