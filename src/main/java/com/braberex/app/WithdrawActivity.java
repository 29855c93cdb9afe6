/*
 * Lets the user withdraw part of the wallet balance to the bank account stored on the wallet.
 * initApp fetches the wallet and fills the bank and balance labels. Each edit of the amount field
 * runs handleWithdraw as a preview, and the submit button runs it to create a withdraw task on the
 * cloud. Both paths go through validateInput, which checks the amount against a 0 to 1000 range
 * and against the balance. It then either updates the preview labels or sends the task.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.User;
import com.braberex.model.Wallet;

import java.math.BigDecimal;

public class WithdrawActivity extends AppCompatActivity {
    private EditText withdrawInputAmount__EditTxt;
    private TextView withdrawAmount_TxtView;
    private TextView withdrawBalanceAmount_TxtView;
    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User user;
    private Wallet wallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // Also binds the balance label that validateInput writes to, so it has to run before the
        // text watcher is attached.
        initApp();

        ImageButton cancel_bt = findViewById(R.id.withdraw_goToProviousBt);
        cancel_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        withdrawAmount_TxtView = findViewById(R.id.withdrawAmount_TxtView);
        withdrawInputAmount__EditTxt = findViewById(R.id.withdrawInputAmount__EditTxt);
        // Each change, including deleting the last character, triggers a preview. An empty or
        // invalid entry therefore raises a warning dialog while typing.
        withdrawInputAmount__EditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                handleWithdraw(false);
            }
        });

        Button submit_bt = findViewById(R.id.withdrawSubmit_btn);
        submit_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleWithdraw(true);
            }
        });
    }

    private void handleWithdraw(boolean submit){
        String amountString = withdrawInputAmount__EditTxt.getText().toString().trim();
        // An empty field gets the same range warning as an out-of-range amount.
        if (amountString.equals("")){
            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.amountshouldbelessthan1000));
        }else {
            double amount = 0;
            try {
                amount = Double.parseDouble(amountString);
            } catch (NumberFormatException e) {
                // A lone "." or "-" is no amount yet; it gets the out-of-range warning.
            }
            validateInput(amountString, amount, submit);
        }
    }


    public void closeCurrentPage(){
        finish();
    }


    /**
     * Returns true when the preview is updated or the task is created, and false on any warning.
     * The amount must satisfy 0 < amount <= 1000 and not exceed the balance, so 1000 passes while
     * 0 and 1000.01 do not.
     */
    private boolean validateInput(String amountString, double amount, boolean processSubmit){
        boolean flag = false;
        if (amount <= 0 || amount > 1000){
            flag = false;
            this.showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.amountshouldbelessthan1000));
        }else{
            // The balance goes through its string form to a double so it can be compared with the
            // parsed amount. For example, balance 250.00 with amount 100 passes, while amount 300
            // gets the balance warning.
            double balanceAmount = Double.parseDouble(this.wallet.getBalance().toString());
            if (balanceAmount < amount){
                flag = false;
                this.showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.amountislessthanbalance));
            }else {
                // BigDecimal.valueOf uses each double's shortest decimal string, so 250.0 minus
                // 100.0 gives 150.0 with no binary rounding noise in the label.
                BigDecimal newMoneyRemaining = BigDecimal.valueOf(balanceAmount).subtract(BigDecimal.valueOf(amount));

                if (!processSubmit){
                    // The preview echoes the amount as typed, for example "€ 100", and the
                    // remaining balance, for example "€ 150.0".
                    withdrawAmount_TxtView.setText("€ " + amountString);
                    withdrawBalanceAmount_TxtView.setText("€ " + newMoneyRemaining);
                    flag = true;
                }else{
                    // The requested amount travels in the wallet's balance field; afterwards the
                    // field holds the account balance again, less the amount once the task is made.
                    BigDecimal sendMoney = BigDecimal.valueOf(amount);
                    BigDecimal balance = this.wallet.getBalance();
                    this.wallet.setBalance(sendMoney);
                    String wdTaskID = this.cloudAPI.addWithdrawTask(this.wallet);
                    this.wallet.setBalance(wdTaskID != null ? balance.subtract(sendMoney) : balance);
                    if (wdTaskID != null){
                        showSuccessfullMessageDialog(getApplicationContext().getString(R.string.message), getApplicationContext().getString(R.string.withdrawassignedsuccessfully));
                        flag = true;
                    }else{
                        this.showMessageDialog(getApplicationContext().getString(R.string.message), getApplicationContext().getString(R.string.failedtoaddwithdrawtask));
                        flag = false;
                    }

                }
            }
        }
        return  flag;
    }


    private void showSuccessfullMessageDialog(String title, String message){
        // Confirming starts a new wallet page, whose initApp fetches the wallet again, so it shows
        // the balance as the cloud reports it then.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getApplicationContext(), WalletActivity.class));
            }
        }).create();
        dialog.show();
    }


    private  void showMessageDialog(String title, String message){
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        } ).create().show();
    }


    /**
     * Fetches the wallet the same way the wallet page does, using a Wallet carrying the user's
     * uuid. It then fills the bank name, holder and account labels with trimmed values and the
     * balance label with the full balance, before any amount is typed.
     */
    public void initApp(){
        this.cloudAPI = new API();
        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        this.user = this.dbAccess.getUser();
        Wallet cond = new Wallet();
        cond.setUuid(this.user.getUuid());
        this.wallet = this.cloudAPI.getWallet(cond);

        TextView bankName = findViewById(R.id.bank_BankName_TxtView);
        TextView accountHolder = findViewById(R.id.withdrawAccountHolder_TxtView2);
        TextView bankAccount = findViewById(R.id.withdraw_IbNumber_TxtView);

        bankName.setText(this.wallet.getBankName().trim());
        accountHolder.setText(this.wallet.getAccountHolder().trim());
        bankAccount.setText(this.wallet.getBankAccount().trim());

        withdrawBalanceAmount_TxtView = findViewById(R.id.withdrawBalanceAmount_TxtView);
        withdrawBalanceAmount_TxtView.setText("€ " + this.wallet.getBalance().toString());
    }
}
