/*
 * Lets the user top up the wallet with an amount from 1 to 1000. initApp runs first, loading the
 * user, the app's payment settings and a transaction ID. Each edit of the amount is only
 * validated. On submit a Payment is built, encrypted through the API, and passed to doWxpay, which
 * configures Wxpay and starts an order task; the wallet screen is then opened without waiting for
 * the payment result. The currency sign depends on the server URL.
 */
package com.braberex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.braberex.api.handler.API;
import com.braberex.app.wxapi.OrderInfoUtil;
import com.braberex.app.wxapi.Wxpay;
import com.braberex.model.AppInfo;
import com.braberex.model.Payment;
import com.braberex.model.User;
import com.braberex.model.Wallet;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TopupActivity extends AppCompatActivity {

    private User user;
    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private Wallet wallet;
    private Button topupSubmit_btn;
    private EditText topupInputAmount_EditTxt;
    private AppInfo appInfo;
    private RelativeLayout spinner;
    /**
     * Fetched once in initApp and used both as the Payment's transaction ID and as the order
     * number in doWxpay.
     */
    private int transactionID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        initApp();

        spinner = findViewById(R.id.topup_spinner);
        spinner.setVisibility(View.INVISIBLE);

        TextView currentSignTxtView = findViewById(R.id.topup_currentSignTxtView);
        String serverURL = cloudAPI.getServerURL();
        // A server URL containing ".cn" selects the yuan sign, and any other URL selects the euro
        // sign.
        if (serverURL.contains(".cn")){
            currentSignTxtView.setText("¥");
        } else {
            currentSignTxtView.setText("€");
        }

        ImageButton goBackBtn = findViewById(R.id.topup_goToProviousBt);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        topupInputAmount_EditTxt = findViewById(R.id.topupInputAmount_EditTxt);
        // Each change only validates, so an out-of-range value pops a dialog at once; typing
        // "5000" passes at "5", "50" and "500" and warns at "5000", and clearing the field warns
        // too.
        topupInputAmount_EditTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                handleTopup(false);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        topupSubmit_btn = findViewById(R.id.topupSubmit_btn);
        topupSubmit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTopup(true);
            }
        });
    }

    private void goToWalletPage(){
        Context context = getApplicationContext();
        Intent walletActivity = new Intent(context, WalletActivity.class);
        walletActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing WalletActivity in the task forward and closes
        // the activities above it.
        new OpenActivity(this, walletActivity).execute();
    }

    public void closeCurrentPage(){
        finish();
    }

    private void handleTopup(boolean navigation){
        String topupAmountStr = topupInputAmount_EditTxt.getText().toString().trim();
        // Blank or whitespace-only input gets the same range warning as an out-of-range amount.
        if (topupAmountStr.equals("")){
            showMessageDialog(getApplicationContext().getString(R.string.warning),
                    getApplicationContext().getString(R.string.amountshouldbelessthan1000));
        } else {
            double topupAmount = 0;
            try {
                topupAmount = Double.parseDouble(topupAmountStr);
            } catch (NumberFormatException e) {
                // A lone "." is no amount yet; it gets the out-of-range warning.
            }
            validateInput(topupAmountStr, topupAmount, navigation);
        }
    }

    /**
     * The range is 1 to 1000 inclusive; outside it, the method warns and returns false. Inside it,
     * with navigation true, it starts the payment and opens the wallet page.
     */
    private boolean validateInput(String currentStr, double topupAmount, boolean navigation){
        if (topupAmount < 1 || topupAmount > 1000){
            showMessageDialog(getApplicationContext().getString(R.string.warning),
                    getApplicationContext().getString(R.string.amountshouldbelessthan1000));
            return false;
        } else {
            if (navigation){
                Payment payment = new Payment();
                payment.setUuid(user.getUuid());
                payment.setAmount(BigDecimal.valueOf(topupAmount));
                payment.setTransactionID(transactionID);
                String encryptedPayment = cloudAPI.getAESEncrypt(payment);
                // The amount is converted to hundredths by movePointRight(2).intValue(), which
                // truncates; 12.34 becomes 1234 and 12.345 becomes 1234.
                doWxpay(null, encryptedPayment, BigDecimal.valueOf(topupAmount).movePointRight(2).intValue());
                // Runs right after the order task has been started, so the wallet page does not
                // reflect the payment's outcome.
                goToWalletPage();
            }
        }
        return true;
    }

    private void showMessageDialog(String title, final String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    /**
     * The order matters: the user must be loaded before its uuid is copied into the wallet used to
     * fetch the transaction ID, and appInfo must be loaded before doWxpay reads the app ID, keys
     * and notify URL.
     */
    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        appInfo = cloudAPI.getCloudAppInfo();
        wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        transactionID = cloudAPI.getTransactionID(wallet);
    }

    /**
     * toggleSoftInput toggles the keyboard, so it shows the keyboard if it is hidden instead of
     * only hiding it.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sets the static Wxpay configuration, registers a listener that toasts on success and logs
     * the transaction on failure or cancel, and then pays either a given orderInfo or an order
     * built by DefaultOrderTask. The only call shown passes a null orderInfo, so the
     * DefaultOrderTask branch runs.
     */
    private void doWxpay(String orderInfo, String payment, int amount){
        Wxpay.DEBUG = true;
        Wxpay.Config.checkSignature = false;
        Wxpay.Config.app_id = appInfo.getAppId();
        Activity activity = this;
        Wxpay.init(getApplicationContext(), Wxpay.Config.app_id, Wxpay.Config.checkSignature);// 初始化
        final Wxpay wxpay = Wxpay.getInstance(TopupActivity.this);
        wxpay.setPayListener(new Wxpay.PayListener() {//设置支付结果监听器（在支付完成后执行回调）

            @Override
            public void onPaySuccess(BaseResp baseResp) {
                showToast(activity, "支付成功");
            }

            @Override
            public void onPayFailure(BaseResp baseResp) {
                Log.d("支付失败：", baseResp.transaction);
            }

            @Override
            public void onPayCanceled(BaseResp baseResp) {
                Log.d("支付取消：", baseResp.transaction);
            }
        });

        if (!TextUtils.isEmpty(orderInfo)) {// 如果orderInfo不为空，表示使用自定义的订单信息
            wxpay.pay(OrderInfoUtil.getPayReq(orderInfo));
        } else {// 使用默认的下订单方式
            try {
                Wxpay.Config.api_key = appInfo.getAppKey();
                Wxpay.Config.app_id = appInfo.getAppId();
                Wxpay.Config.mch_id = appInfo.getMchId();
                Wxpay.Config.sign = appInfo.getAppSign();
                // The encrypted payment string is appended to the app's notify URL, and the same
                // combined string is passed in the order parameters below.
                Wxpay.Config.notify_url = appInfo.getNotifyUrl() + payment;

                Wxpay.DefaultOrderTask orderTask = new Wxpay.DefaultOrderTask(wxpay);
                // The parameters are the transaction ID as the order number, two description
                // strings, the amount in hundredths as a string, the notify URL, a fresh nonce and
                // the IP address from appInfo.
                orderTask.setParams(OrderInfoUtil.buildOrderParamMap("" + transactionID, "万真现实虚拟app: 充值", "充值", "" + amount,  appInfo.getNotifyUrl() + payment, OrderInfoUtil.genNonceStr(), appInfo.getIpAddress()));
                orderTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showToast(Activity activity, String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the SHA-1 digest of each signing certificate of the package named in the call,
     * Base64-encodes and logs each one, and returns the last. It returns "" when there are no
     * signatures and null when any exception occurs, for example when the package is not
     * installed.
     */
    public String getSignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "ecentinela.mercadotes",
                    PackageManager.GET_SIGNATURES);
            String hashKey = "";
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("hash key", hashKey);
            }
            return hashKey;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return null;
    }
}
