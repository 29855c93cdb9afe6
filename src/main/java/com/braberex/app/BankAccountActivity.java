/*
 * Edits the logged-in user's bank details (bank name, account holder and account number) stored in
 * the server-side wallet. initApp fetches the wallet for the locally stored user's uuid and fills
 * the three input fields. The save button copies the trimmed text back onto that same wallet
 * object and sends it to the server. The returned wallet is kept in updatedWallet, and the message
 * dialog's OK button leaves the screen only when a wallet came back, so after a failed save the
 * user's edits stay on screen for another try.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.User;
import com.braberex.model.Wallet;

public class BankAccountActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private RelativeLayout spinner;
    private API cloudAPI;
    private User user;
    /**
     * updatedWallet stays null until a save returns a wallet. The dialog's OK button checks it to
     * decide whether to leave the screen.
     */
    private Wallet wallet, updatedWallet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_account);
        // Runs after setContentView because initApp looks up the EditTexts to fill them.
        initApp();

        spinner = findViewById(R.id.bankaAccount_spinner);
        spinner.setVisibility(View.INVISIBLE);

        ImageButton goToProviousBt = findViewById(R.id.bankAccount_goToProviousBt);
        goToProviousBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToWalletPage();
            }
        });

        Button saveBt = findViewById(R.id.bankAccountSave_btn);
        saveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText bankName = findViewById(R.id.bank_BankName_TxtView);
                // Values are trimmed before saving, so "  Bank  " is stored as "Bank".
                wallet.setBankName(bankName.getText().toString().trim());

                EditText accountHolder = findViewById(R.id.bank_accountHolder__EditTxt);
                wallet.setAccountHolder(accountHolder.getText().toString().trim());

                EditText iban = findViewById(R.id.Bank_IbanNumber_TxtView);
                wallet.setBankAccount(iban.getText().toString().trim());
                // Reuses the wallet object fetched in initApp, so any wallet data not shown on
                // this screen is sent back as the server returned it. A null result counts as a
                // failed save.
                updatedWallet = cloudAPI.updateWallet(wallet);

                String msg;
                if (updatedWallet != null) {
                    msg = getApplicationContext().getString(R.string.accountupdatesuccessfully);
                } else {
                    msg = getApplicationContext().getString(R.string.failedtoupdateaccount);
                }

                showMessageDialog(getApplicationContext().getString(R.string.message), msg);

            }
        });
    }

    /**
     * Only finishes this activity, returning to the screen that opened it; the back button and a
     * successful save both end here.
     */
    private void goToWalletPage() {
        finish();
    }

    public void closeCurrentPage(){
        this.finish();
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (updatedWallet != null) {
                            goToWalletPage();
                        }
                    }
                })
                .create()
                .show();
    }

    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();

        // The query wallet carries only the user's uuid and is then replaced by the server's
        // wallet, which supplies the initial field values.
        wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        wallet = cloudAPI.getWallet(wallet);

        EditText bankName = findViewById(R.id.bank_BankName_TxtView);
        bankName.setText(wallet.getBankName());

        EditText accountHolder = findViewById(R.id.bank_accountHolder__EditTxt);
        accountHolder.setText(wallet.getAccountHolder());

        EditText iban = findViewById(R.id.Bank_IbanNumber_TxtView);
        iban.setText(wallet.getBankAccount());
    }
}
