/*
 * Shows a marketplace screen that lists land parcels and option units offered for sale, and walks
 * the user through buying one. onCreate loads the land list, and the two tab handlers swap the
 * ListView's adapter and record the active tab in currentTradeType, which setButton and
 * refreshTradeSheetWindow read. The adapters call back into the buy methods, which keep the chosen
 * trade in currentLandTrade or currentOptionTrade and show a confirmation dialog. On OK, the
 * process methods fetch a balance from the cloud API, check it against the price, send the
 * purchase and turn the returned message ID into a result dialog. Result dialogs for a completed
 * purchase or a sold-out item reload the active list.
 */
package com.braberex.app.virtualasset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.app.AMapsActivity;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.DownloadImageTask;
import com.braberex.app.R;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.model.MinerLandTrade;
import com.braberex.model.MinerOptionTrade;
import com.braberex.model.ReturnMessage;
import com.braberex.model.User;
import com.braberex.model.Wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class TradeActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User user;
    private TextView trade_option_btn, trade_land_btn;
    /**
     * Holds either "land" or "option". It is set by showLandTradeList and showOptionTradeList and
     * read by setButton, refreshTradeSheetWindow and displayMessage. onCreate shows the land list,
     * so it is set before any of those readers can run.
     */
    private String currentTradeType;
    /**
     * The option offer the user last chose to buy. processCashBuyOption reads it after the
     * confirmation dialog closes, so cashBuyOption must set it before that dialog opens.
     */
    private MinerOptionTrade currentOptionTrade;
    /**
     * The land offer the user last chose to buy. processBuyLand reads its prices and order ID once
     * the confirmation dialog is accepted.
     */
    private MinerLandTrade currentLandTrade;
    private ListView trade_listView;
    private RelativeLayout trade_bigImage_layout;
    /**
     * Formats to at most two decimals, rounding toward positive infinity: 12.341 becomes "12.35",
     * 10.001 becomes "10.01", and 3.0 becomes "3".
     */
    private DecimalFormat currencyFormat;
    /**
     * Set to "€", or to "¥" when the server URL contains ".cn". It is prefixed to cash prices both
     * here and in the adapters.
     */
    private String currencySign;

    public static void open(Context context) {
        Intent intent = new Intent(context, TradeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        // Must run before any list is shown, because showLandTradeList needs cloudAPI and user to
        // fetch its data.
        initApp();
        trade_option_btn = findViewById(R.id.trade_option_btn);
        trade_land_btn = findViewById(R.id.trade_land_btn);
        trade_listView = findViewById(R.id.trade_listView);
        trade_bigImage_layout = findViewById(R.id.trade_bigImage_layout);
        // The full-size image overlay stays hidden until showBigImage opens it; the cancel button
        // below hides it again.
        trade_bigImage_layout.setVisibility(View.INVISIBLE);
        ImageButton cancelBtn = findViewById(R.id.trade_bigimage_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trade_bigImage_layout.setVisibility(View.INVISIBLE);
            }
        });
        // The land tab is the default view. This call also sets currentTradeType before any other
        // handler reads it.
        showLandTradeList();
    }

    /**
     * First asks the main activity, reached through the application object, to zoom to the given
     * coordinates. It then brings the map activity forward. FLAG_ACTIVITY_REORDER_TO_FRONT reuses
     * an instance already in the task instead of stacking a new one.
     */
    public void viewLandOnMap(double lat, double lon){
        VTWebSocket webSocket = (VTWebSocket) getApplication();
        webSocket.getMainActivity().zoomInLand(lat, lon);

        Intent mapIntent = new Intent(this, AMapsActivity.class);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mapIntent);
    }

    /**
     * The overlay is shown even when the serial is null or empty. In that case no download starts,
     * and the zoom view keeps whatever image it last held. For serial "A12" the request goes to
     * the server URL followed by "/getImage/A12.jpg/".
     */
    public void showBigImage(String serial_number){
        trade_bigImage_layout.setVisibility(View.VISIBLE);
        if(serial_number!=null && !serial_number.equals("")){
            ZoomageView bigImage = findViewById(R.id.trade_landBigImageView);
            String mImageURL = cloudAPI.getServerURL()+"/getImage/" + serial_number + ".jpg/";
            new DownloadImageTask(bigImage).execute(mImageURL);
        }
    }

    public void goBackToPreviousPage(View view) {
        finish();
    }

    /**
     * The logged-in user comes from the local database singleton and is reused for every API call
     * on this screen. The currency sign depends on which server URL the API is pointing at.
     */
    public void initApp() {
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        currencyFormat = new DecimalFormat("#.##");
        currencyFormat.setRoundingMode(RoundingMode.CEILING);
        currencySign = "€";
        if(cloudAPI.getServerURL().contains(".cn")) currencySign = "¥";
    }


    /**
     * Maps server message IDs to dialogs. -1 means invalid user, -2 means not enough balance, and
     * -3 or a null message means failure. 1 means an order was created, with the text chosen by
     * currentTradeType. 101 means an order was cancelled, with the text chosen by the type
     * argument. Any other ID, or 101 with a type other than "land" or "option", shows nothing.
     */
    public void displayMessage( ReturnMessage rMessage, String type ) {
        if (rMessage != null) {
            if (rMessage.getMessageID() == -1) {
                showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.not_valid_user), null);
            }
            else if (rMessage.getMessageID() == -2) {
                showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.not_enough_balance), null);
            }
            else if (rMessage.getMessageID() == -3) {
                // failed to create new order
                showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), "failedCreatOrder");
            }
            else if (rMessage.getMessageID() == 1) {
                // successfully created
                if(currentTradeType.equalsIgnoreCase("option")) {
                    showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.created_sale_option_order), "createdSaleOrder");
                }
                else{
                    showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.created_sale_land_order), "createdSaleOrder");
                }
            }
            else if (rMessage.getMessageID() == 101) {
                // cancel successfully
                if (type.equalsIgnoreCase("land") ) {
                    showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.cancel_sale_land_order), "cancelLandOrderSuccessfully");
                }
                else if (type.equalsIgnoreCase("option")) {
                    showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.canceled_order), "cancelOptionOrderSuccessfully");
                }
            }
        }
        else {
            showMessageDialog( getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), "failedCreatOrder");
        }
    }

    /**
     * The OK button only dismisses the dialog, so the type argument does not change what happens.
     */
    private void showMessageDialog(String title, String message, final String type) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    public void tradeLand(View view) {
        showLandTradeList();
    }

    /**
     * Marks the land tab active and fetches the list from the cloud API within this call. If
     * anything throws, the stack trace is printed and the ListView keeps its previous adapter, so
     * the old list stays on screen.
     */
    private void showLandTradeList() {
        currentTradeType = "land";
        setButton();
        try {
            List<MinerLandTrade> minerLandTradeList = cloudAPI.getMinerLandTradeList(user);
            TradeLandAdapter adapter = new TradeLandAdapter(this, minerLandTradeList, cloudAPI, currencySign);
            trade_listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showLandTradeList but for option offers, with a TradeOptionAdapter on the
     * shared ListView.
     */
    private void showOptionTradeList() {
        currentTradeType = "option";
        setButton();
        try {
            List<MinerOptionTrade> minerOptionTradeList = cloudAPI.getMinerOptionTradeList(user);
            TradeOptionAdapter adapter = new TradeOptionAdapter(this, minerOptionTradeList, cloudAPI, currencySign);
            trade_listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tradeOption(View view) {
        showOptionTradeList();
    }

    /**
     * The active tab gets blue text and the button drawable, and the other gets white text on the
     * grey drawable. Any value other than "land" is treated as the option tab.
     */
    public void setButton() {
        if (currentTradeType.equalsIgnoreCase("land") ) {
            trade_land_btn.setBackgroundColor(Color.WHITE);
            trade_land_btn.setTextColor(Color.BLUE);
            trade_land_btn.setBackgroundResource(R.drawable.button);
            trade_option_btn.setTextColor(Color.WHITE);
            trade_option_btn.setBackgroundResource(R.drawable.button_grey);
        }
        else {
            trade_option_btn.setBackgroundColor(Color.WHITE);
            trade_option_btn.setTextColor(Color.BLUE);
            trade_option_btn.setBackgroundResource(R.drawable.button);
            trade_land_btn.setTextColor(Color.WHITE);
            trade_land_btn.setBackgroundResource(R.drawable.button_grey);

        }
    }

    /**
     * Builds a summary of order number, serial, acreage and option price, followed by the
     * confirmation question, one item per line. Numbers go through currencyFormat, so an option
     * price of 10.001 shows as "10.01".
     */
    public void optionBuyLand(MinerLandTrade minerLandTrade){
        currentLandTrade = minerLandTrade;
        String orderID = getResources().getString(R.string.number) +": " + minerLandTrade.getOrderID();
        String serial = getResources().getString(R.string.serieal_number)+": "+ minerLandTrade.getSerialNumber();
        String acreage = getResources().getString(R.string.acreage)+": "+ currencyFormat.format(minerLandTrade.getAcreage());
        String option = getResources().getString(R.string.pay_with_option)+": "+ currencyFormat.format(minerLandTrade.getPriceInOption());
        String useOption = getResources().getString(R.string.sure_to_use_option);
        String message = orderID +"\n"+serial+"\n"+acreage+"\n"+option+"\n"+useOption+"\n";
        buyLandMessage("option", getResources().getString(R.string.warning), message);
    }

    /**
     * Same layout as optionBuyLand, but shows the cash price and a "make order" question. The
     * price line carries no currency sign here, unlike cashBuyOption.
     */
    public void cashBuyLand(MinerLandTrade minerLandTrade){
        currentLandTrade = minerLandTrade;
        String orderID = getResources().getString(R.string.number) +": " + minerLandTrade.getOrderID();
        String serial = getResources().getString(R.string.serieal_number)+": "+ minerLandTrade.getSerialNumber();
        String acreage = getResources().getString(R.string.acreage)+": "+ currencyFormat.format(minerLandTrade.getAcreage());
        String cash = getResources().getString(R.string.pay_with_cash)+": "+ currencyFormat.format(minerLandTrade.getPrice());
        String makeOrder = getResources().getString(R.string.sure_to_make_order);
        String message = orderID +"\n"+serial+"\n"+acreage+"\n"+cash+"\n"+makeOrder+"\n";
        buyLandMessage("cash", getResources().getString(R.string.warning), message);

    }

    /**
     * Shows the unit amount and the total price with the currency sign, and stores the offer for
     * processCashBuyOption.
     */
    public void cashBuyOption(MinerOptionTrade minerOptionTrade){
        currentOptionTrade = minerOptionTrade;
        String orderID = getResources().getString(R.string.number) +": " + minerOptionTrade.getOrderID();
        String amount = getResources().getString(R.string.option_unit)+": "+ currencyFormat.format(minerOptionTrade.getAmount());
        String price = getResources().getString(R.string.total_price)+": "+ currencySign + currencyFormat.format(minerOptionTrade.getPrice());
        String makeOrder = getResources().getString(R.string.sure_to_make_order);
        String message = orderID +"\n"+amount + "\n" + price +"\n"+makeOrder+"\n";
        cashBuyOptionMessage( getResources().getString(R.string.warning), message);

    }

    /**
     * OK passes type ("option" or "cash") on to processBuyLand; Cancel only closes the dialog.
     */
    public void buyLandMessage(final String type,String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processBuyLand(type);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Option purchases check the balance from getMinerInforFromCloud, while cash purchases check
     * the wallet balance. A null balance counts as 0, so any positive price fails the check. The
     * server can still refuse with -102 or -103 after this check passes.
     */
    public void processBuyLand(String type) {
        double balance = 0.0;
        if(type.equalsIgnoreCase("option")) {
            User userData = new User();
            userData.setUuid(user.getUuid());
            BigDecimal amount = cloudAPI.getMinerInforFromCloud(userData).getBalance();
            if(amount!=null) balance = amount.doubleValue();
        }
        else {
            Wallet wallet = new Wallet();
            wallet.setUuid(user.getUuid());
            wallet = cloudAPI.getWallet(wallet);
            BigDecimal amount = wallet.getBalance();
            if(amount != null) balance = amount.doubleValue();
        }
        // For example, with a balance of 40 and an option price of 50, the not-enough-balance
        // dialog is shown and no purchase request is sent.
        if (balance < currentLandTrade.getPriceInOption() && type.equalsIgnoreCase("option")) {
            showTradeResultDialog(getResources().getString(R.string.warning), getResources().getString(R.string.not_enough_balance), null);
        }
        else if (balance < currentLandTrade.getPrice() && type.equalsIgnoreCase("cash")) {
            showTradeResultDialog(getResources().getString(R.string.warning), getResources().getString(R.string.amountislessthanbalance), null);
        }
        else {
            // The request carries only the buyer's UUID, the order ID and the one price field that
            // matches the payment type. Cash and option purchases go through the same API call.
            MinerLandTrade minerLandTrade = new MinerLandTrade();
            minerLandTrade.setMinerID(user.getUuid());
            minerLandTrade.setOrderID(currentLandTrade.getOrderID());
            if(type.equalsIgnoreCase("cash")) minerLandTrade.setPrice(currentLandTrade.getPrice());
            else if(type.equalsIgnoreCase("option")) minerLandTrade.setPriceInOption(currentLandTrade.getPriceInOption());
            ReturnMessage rMessage = cloudAPI.sendMinerUseOptionBuyLandUpdateCloud(minerLandTrade);
            // Handles -1, -102, -103, -3, 101 and -5. Only 101 (bought) and -5 (sold out) pass a
            // type that reloads the list. Any other ID shows no dialog at all.
            if (rMessage != null) {
                if (rMessage.getMessageID() == -1) { // not valid user
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.not_valid_user),null);
                }
                else if (rMessage.getMessageID() == -102) {
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.amountislessthanbalance), null);
                }
                else if (rMessage.getMessageID() == -103) {
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.not_enough_balance), null);
                }
                else if (rMessage.getMessageID() == -3) {
                    //failed to create new order
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), null);
                }
                else if (rMessage.getMessageID() == 101) {
                    // successfully created
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.bought_land), "boughtLand");
                }
                else if (rMessage.getMessageID() == -5) {
                    // land sold out
                    showTradeResultDialog(getResources().getString(R.string.message),getResources().getString(R.string.land_sold_out), "landSoldout");
                }
            }
            else {
                showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage),null);
            }
        }
    }

    /**
     * On OK, the list for the active tab is reloaded only for "boughtOption", "optionSoldout",
     * "landSoldout" or "boughtLand". A null or any other type just closes the dialog.
     */
    public void showTradeResultDialog(String title, String message, final String type) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type != null) {
                            if (type.equalsIgnoreCase("boughtOption") || type.equalsIgnoreCase("optionSoldout") || type.equalsIgnoreCase("landSoldout") ||type.equalsIgnoreCase("boughtLand")) {
                                refreshTradeSheetWindow();
                            }
                        }
                    }
                }).create().show();

    }

    /**
     * Re-runs the fetch for whichever tab is active, so a purchased or sold-out offer drops out of
     * the list if the server no longer returns it.
     */
    public void refreshTradeSheetWindow() {
        if (currentTradeType.equalsIgnoreCase("option")) {
            showOptionTradeList();
        }
        else if (currentTradeType.equalsIgnoreCase("land")) {
            showLandTradeList();
        }
    }

    public void cashBuyOptionMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processCashBuyOption();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Only the wallet balance is checked, with null counting as 0. Unlike processBuyLand, this
     * sends currentOptionTrade itself after writing the user's UUID into it as the miner ID.
     */
    public void processCashBuyOption() {
        Wallet wallet = new Wallet();
        wallet.setUuid(user.getUuid());
        wallet = cloudAPI.getWallet(wallet);
        BigDecimal amount = wallet.getBalance();
        double balance = 0;
        if(amount!=null) balance = amount.doubleValue();
        // For example, a wallet balance of 20 against a price of 25 shows the warning and sends
        // nothing.
        if (balance<currentOptionTrade.getPrice()) {
            showTradeResultDialog(getResources().getString(R.string.warning), getResources().getString(R.string.amountislessthanbalance), null);
        }
        else {
            currentOptionTrade.setMinerID(user.getUuid());
            // Handles -1, -102, -3, 101 and -4. Only 101 (bought) and -4 (sold out) reload the
            // list on OK. Any other ID shows no dialog.
            ReturnMessage rMessage = cloudAPI.sendMinerBuyOptionUpdateCloud(currentOptionTrade);
            if (rMessage != null) {
                if (rMessage.getMessageID() == -1) { // not valid user
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.not_valid_user),null);
                }
                else if  (rMessage.getMessageID() == -102) {
                    // not enough balance
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.amountislessthanbalance), null);
                }
                else if (rMessage.getMessageID() == -3) {
                    //failed to create new order
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), null);
                }
                else if (rMessage.getMessageID() == 101) {
                    // successfully bought
                    showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.bought_option), "boughtOption");
                }
                else if (rMessage.getMessageID() == -4) {
                    // option sold out
                    showTradeResultDialog(getResources().getString(R.string.message),getResources().getString(R.string.option_sold_out), "optionSoldout");
                }
            }
            else {
                showTradeResultDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage),null);
            }
        }
    }
}
