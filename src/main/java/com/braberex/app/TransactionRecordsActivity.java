/*
 * Lists the current user's wallet transactions from the API through RecordAdapter, with a currency
 * sign that depends on the server URL. onCreate runs initApp first because the wallet query needs
 * the stored user's uuid, and the back button finishes the activity.
 */
package com.braberex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.TransactionRecords;
import com.braberex.model.User;
import com.braberex.model.Wallet;

import java.util.List;

public class TransactionRecordsActivity extends AppCompatActivity {

    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User user;

    /**
     * A static launcher, so callers can open this screen from any Context without building the
     * Intent themselves.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, TransactionRecordsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_records);

        initApp();

        ListView transactionListView = findViewById(R.id.transacRecord_listView);
        Wallet wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        // The result goes to RecordAdapter unchecked; it is not tested for null the way
        // ShowParticipantActivity tests its list.
        List<TransactionRecords> transactions = cloudAPI.getTransactions(wallet);
        String serverURL = cloudAPI.getServerURL();
        String currencySign = "";
        // The sign carries a trailing space, for example "¥ ", so that RecordAdapter can put it
        // directly before an amount.
        if (serverURL.contains(".cn")){
            currencySign = "¥ ";
        } else {
            currencySign = "€ ";
        }
        RecordAdapter adapter = new RecordAdapter(this, transactions, getResources(), currencySign);
        transactionListView.setAdapter(adapter);

        ImageButton goBackBtn = findViewById(R.id.transaction_goToProviousBt);
        goBackBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }
}
