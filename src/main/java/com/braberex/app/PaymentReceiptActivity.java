/*
 * Lets the signed-in user send an amount to another user. onCreate fills in the receiver's name
 * and picture, then wires the amount field and the submit button to handlePayment. Typing runs
 * handlePayment(false), which only checks the amount and warns. The submit button runs
 * handlePayment(true), which checks the amount and then sends the payment through the API. initApp
 * must run before the rest of onCreate, because the picture address and every payment read the API
 * object and stored user it sets up.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.braberex.model.Payment;
import com.braberex.model.User;

import java.math.BigDecimal;

/**
 * Sends a payment to the user passed under "com.braberex.user". That extra must be present, since
 * onCreate dereferences it straight away.
 */
public class PaymentReceiptActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User dbUser;

    private EditText payment_inputAmount_EditTxt;
    private Button payment_submit_btn;
    private User receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_receipt);

        initApp();

        this.receiver = (User)getIntent().getSerializableExtra("com.braberex.user");

        ImageButton  issueHongbao_close_btn = findViewById(R.id.issueHongbao_close_btn);
        issueHongbao_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentReceiptActivity.this.closeCurrentPage();
            }
        });

        payment_submit_btn = findViewById(R.id.payment_submit_btn);
        payment_submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentReceiptActivity.this.handlePayment(true);
            }
        });

        RoundRectCornerImageView payment_userImage_ImageView = findViewById(R.id.payment_userImage_ImageView);

        // An empty image string means the receiver has no picture, so the layout's default image
        // stays.
        if (!receiver.getImage().equals("")){
            String address = cloudAPI.getServerURL()+"/getImage/"+receiver.getUuid()+".jpg/";
            new DownloadImageTask(payment_userImage_ImageView).execute(address);
        }

        TextView payment_userName_TxtView = findViewById(R.id.payment_userName_TxtView);
        payment_userName_TxtView.setText(receiver.getFirstName()+" "+receiver.getLastName());


        payment_inputAmount_EditTxt = findViewById(R.id.payment_inputAmount_EditTxt);


        payment_inputAmount_EditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke that leaves the field empty or out of
                // range brings up a warning dialog.
                handlePayment(false);
            }
        });
    }

    /**
     * allowSubmit separates checking while typing from sending on submit; both paths share the
     * same range test.
     */
    private void handlePayment(boolean allowSubmit){

        String amountStr = payment_inputAmount_EditTxt.getText().toString().trim();
        if(!amountStr.equals("")){
            double amount = 0;
            try {
                amount = Double.parseDouble(amountStr);
            } catch (NumberFormatException e) {
                // A lone "." is no amount yet; it gets the out-of-range warning.
            }
            // Text that does not parse arrives as 0, which fails the range test.
            validateInput(amountStr, amount, allowSubmit);
        }
        else{
            // An empty field gets the same out-of-range warning as an invalid amount.
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.amountshouldbelessthan1000));
        }

    }

    /**
     * Returns false only for an out-of-range amount; an in-range amount returns true whether or
     * not a payment was sent or succeeded.
     */
    private boolean validateInput(String amountStr, double amount, boolean allowSubmit){
        boolean ret = true;

        // The valid range is above 0 up to and including 1000: 1000 passes, while 0, -5 and
        // 1000.01 get the warning.
        if (amount>0 && amount<=1000){
            if(allowSubmit){

                // The button is disabled before the request and is not enabled again anywhere in
                // this class, so it stays disabled after a failure too.
                payment_submit_btn.setEnabled(false);

                Payment p = new Payment();
                p.setUuid(dbUser.getUuid());
                p.setReceiverID(receiver.getUuid());
                p.setAmount(BigDecimal.valueOf(amount));

                // The request runs on the calling thread, which here is the UI thread, and its
                // result replaces p.
                p = cloudAPI.procesPayment(p);

                // A null result and a result that is not done both show the same not-done warning.
                if(p==null){
                    showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.paymentisnotdonecorrectly));
                }
                else{
                    if(p.isDone()){
                        showIsDoneDialog(getApplicationContext().getString(R.string.message),getApplicationContext().getString(R.string.paymentisdone));
                    }
                    else{
                        showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.paymentisnotdonecorrectly));
                    }
                }
            }
        }
        else{
            ret = false;
            showMessageDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.amountshouldbelessthan1000));
        }
        return ret;
    }

    /**
     * Warning dialog whose OK button only dismisses it.
     */
    private void showMessageDialog(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message).setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Same as showMessageDialog, except that OK also finishes this activity.
     */
    private void showIsDoneDialog(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message).setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PaymentReceiptActivity.this.closeCurrentPage();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * The API object and the stored user are read by onCreate and validateInput, so this must run
     * before either uses them.
     */
    public void initApp(){

        this.cloudAPI = new API();

        this.dbAccess = DatabaseAccess.getInstance(getApplicationContext());

        dbUser = dbAccess.getUser();

    }

    public void closeCurrentPage(){
        finish();
    }
}
