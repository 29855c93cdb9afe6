/*
 * Shows the signed-in user's wallet balance and sends each wallet button to its page: top-up, bank
 * account, withdraw, hongbao, transactions or virtual assets. onCreate runs initApp first, which
 * loads the user from the local database and the wallet from the cloud API. The balance label, the
 * withdraw check and the miner check all read those fields afterwards. The virtual asset button
 * either opens that page or shows an invite code panel. That panel's validate button registers a
 * miner account and then opens the same page.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.app.virtualasset.VirtualAssetActivity;
import com.braberex.model.Miner;
import com.braberex.model.User;
import com.braberex.model.Wallet;

public class WalletActivity extends AppCompatActivity implements View.OnClickListener{
    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User user;
    /**
     * Fetched once in initApp and never reassigned here, so the shown balance and the bank-name
     * check reflect the wallet as it was when the page was created.
     */
    private Wallet wallet;
    private EditText inviteCode_editText;
    /**
     * Hidden on creation. The virtual asset button shows it only when the user has no usable miner
     * account; skip or a successful registration hides it again.
     */
    private RelativeLayout inviteCode_input_panel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // Must run before any wallet or API field is read below, since the balance label needs the
        // fetched wallet.
        initApp();

        inviteCode_editText = findViewById(R.id.wallet_inviteCode_editText);
        inviteCode_input_panel = findViewById(R.id.wallet_inviteCode_input_panel);
        inviteCode_input_panel.setVisibility(View.INVISIBLE);

        TextView bal_textView = findViewById(R.id.IBNNumberTxtView);
        String balanceString = "";
        // The currency sign follows the server address: a host containing ".cn" gets ¥ and any
        // other gets €. For example, a balance of 12.50 on a non-.cn server shows as "€ 12.50".
        if (this.cloudAPI.getServerURL().contains(".cn")){
            balanceString = "¥ " + this.wallet.getBalance().toString();
        }else {
            balanceString = "€ "  + this.wallet.getBalance().toString();
        }
        bal_textView.setText(balanceString);

        ImageButton goBack_bt = findViewById(R.id.wallet_goToProviousBt);
        goBack_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button topUp_bt = findViewById(R.id.topup_wallet_btn);
        topUp_bt.setOnClickListener(this);

        Button showAccount_bt = findViewById(R.id.wallet_bankPage_btn);
        showAccount_bt.setOnClickListener(this);

        Button showWithdraw_bt = findViewById(R.id.wallet_withdrawPage_btn);
        showWithdraw_bt.setOnClickListener(this);

        Button showSendHongbao_bt = findViewById(R.id.wallet_sendHongbaoPage_btn);
        showSendHongbao_bt.setOnClickListener(this);

        Button showTransacList_bt = findViewById(R.id.wallet_transactionPage_btn);
        showTransacList_bt.setOnClickListener(this);

        Button showCustomHongbaoList_bt = findViewById(R.id.wallet_customHongbaoPage_btn);
        showCustomHongbaoList_bt.setOnClickListener(this);

        Button showVirtualAsset_bt = findViewById(R.id.wallet_virtual_asset_btn);
        showVirtualAsset_bt.setOnClickListener(this);



        ImageButton skip_bt = findViewById(R.id.wallet_inviteCode_skip_btn);
        skip_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field means the panel starts empty the next time it is shown.
                inviteCode_editText.setText("");
                inviteCode_input_panel.setVisibility(View.INVISIBLE);
            }
        });

        Button validate_bt = findViewById(R.id.wallet_invitecode_validate_btn);
        validate_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    String inputText = inviteCode_editText.getText().toString().trim();
                    // Empty and non-numeric input are rejected before any cloud call. Both cases
                    // share one message and return focus to the field for correction.
                    if (inputText.equals("") || !cloudAPI.isNumeric(inputText)){
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.invalid_invite_code_msg));
                        inviteCode_editText.requestFocus();
                    }else {
                        // Only a code the cloud accepts is stored on the user as the linked value.
                        // The miner account is then created from that same user object.
                        boolean validateRs = cloudAPI.checkInviteCodeOnCloud(inputText);
                        if (validateRs == false){
                            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.invalid_invite_code_msg));
                            inviteCode_editText.requestFocus();
                        }else {
                            user.setLinkedIn(inputText);
                            boolean saveRs = cloudAPI.createMinerAccountOnCloud(user);
                            if (saveRs == false){
                                showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));
                            }else{
                                // The panel is hidden only on a successful save, so a failed save
                                // leaves the entered code in place for another try.
                                inviteCode_input_panel.setVisibility(View.INVISIBLE);
                                showVirtualAssetPage();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here gets the same dialog as a failed save.
                    Log.e("SaveUserProfile", "" + e.getMessage());
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.failedmessage));
                }
            }
        });

    }

    public void closeCurrentPage(){
        finish();
    }

    /**
     * Reads the user from the local database singleton. It then asks the cloud API for that user's
     * wallet, passing a new Wallet whose uuid is the user's as the lookup condition.
     */
    public void initApp(){
        this.cloudAPI = new API();
        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        this.user = this.dbAccess.getUser();
        Wallet cond = new Wallet();
        cond.setUuid(this.user.getUuid());
        this.wallet = this.cloudAPI.getWallet(cond);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Every wallet button shares this listener and is told apart by view id; an id not listed
        // reaches default and does nothing.
        switch (v.getId()) {
            case R.id.topup_wallet_btn:
                intent = new Intent(getApplicationContext(), TopupActivity.class);
                // Most pages open through OpenActivity with an explicit intent; the transaction
                // list uses its own open helper instead.
                new OpenActivity(this, intent).execute();
                break;
            case R.id.wallet_bankPage_btn:
                intent = new Intent(getApplicationContext(), BankAccountActivity.class);
                new OpenActivity(this, intent).execute();
                break;
            case R.id.wallet_withdrawPage_btn:
                // A wallet with no bank name gets the bank-information warning instead of the
                // withdraw page.
                if (this.wallet.getBankName() != null){
                    intent = new Intent(getApplicationContext(), WithdrawActivity.class);
                    new OpenActivity(this, intent).execute();
                }else{
                    showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.bankacountinformempty));
                }

                break;
            case R.id.wallet_sendHongbaoPage_btn:
                intent = new Intent(getApplicationContext(), HongbaoActivity.class);
                new OpenActivity(this, intent).execute();
                break;
            case R.id.wallet_transactionPage_btn:
                TransactionRecordsActivity.open(this);
                break;
            case R.id.wallet_customHongbaoPage_btn:
                intent = new Intent(getApplicationContext(), CustomHongbaoActivity.class);
                new OpenActivity(this, intent).execute();
                break;
            case R.id.wallet_virtual_asset_btn:
                // The miner account is looked up on every tap, not cached. Blocked 0 opens the
                // page, and blocked 1 gives the permanent-block warning. A missing account, or any
                // other blocked value such as 2, shows the invite code panel so the user can
                // register.
                Miner miner = this.cloudAPI.hasMinerAccount(this.user);
                if (miner == null || miner.getBlocked() != 0){
                    if (miner != null && miner.getBlocked() == 1){
                        showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.miner_permanet_blocked_msg));
                    }else {
                        inviteCode_input_panel.setVisibility(View.VISIBLE);
                    }
                }else{
                    showVirtualAssetPage();
                }

                break;
            default:
                break;
        }
    }

    private void showVirtualAssetPage(){
        VirtualAssetActivity.open(this);
    }

    /**
     * OK only dismisses the dialog; nothing else happens on close.
     */
    private  void showMessageDialog(String title, String message){
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        } ).create().show();
    }


}
