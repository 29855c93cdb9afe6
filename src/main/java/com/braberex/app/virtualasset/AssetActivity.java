/*
 * Shows a miner's land and options, lets the user put either up for sale or cancel an open sale,
 * and previews what a sale yields. initApp loads the user, the tax and commission rates and the
 * currency sign, and must run before anything reads them; setMinerAssetInfo then fills the land
 * list and the balance. Opening the sell panel through sellMinerOption or sellMinerLand sets
 * currentSellType and a fresh order number, which showResult, toSaleOptions and
 * updateOnCloudForSellingAsset all read. Every server reply passes through displayMessage, which
 * opens a dialog whose OK action, chosen by a text id in showMessageDialog, refocuses a field,
 * resets the form or reloads the lists.
 */
package com.braberex.app.virtualasset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.app.AMapsActivity;
import com.braberex.app.DatabaseAccess;
import com.braberex.app.DownloadImageTask;
import com.braberex.app.R;
import com.braberex.app.chat.VTWebSocket;
import com.braberex.model.Miner;
import com.braberex.model.MinerLand;
import com.braberex.model.MinerOptionTrade;
import com.braberex.model.MinerSaleAsset;
import com.braberex.model.MinerTransaction;
import com.braberex.model.ReturnMessage;
import com.braberex.model.TaxInfo;
import com.braberex.model.User;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class AssetActivity extends AppCompatActivity {
    /**
     * Created in initApp and used for all server calls, order numbers, dates and number checks, so
     * the other methods expect it to be set.
     */
    private API cloudAPI;
    private TextView optionAmount;
    private ListView asset_listView;
    private ListView asset_trans_list;
    private ImageButton prevPageBtn;
    /**
     * Last transaction button highlighted by cancelOptionSelling, kept so the next tap can restore
     * its plain look; null until the first tap.
     */
    private Button previouseBtn;
    private TextView asset_commision_amount;
    private TextView asset_vat_amount;
    private TextView asset_net_income;
    private TextView asset_sell_date;
    private TextView asset_sellOrderID;
    private TextView asset_sell_property_page_name;
    private TextView asset_sell_property_name;
    private TextView asset_payment_method;
    private ImageView asset_property_image;
    private TextView asset_sell_price_label;
    private RelativeLayout asset_transations_scroll_panel;
    private RelativeLayout asset_bigImage_layout;
    private TextView asset_commision_rate;
    private TextView per_meter_price;
    private TextView asset_vat_txt;
    private EditText asset_sell_option_editText;
    private EditText asset_sell_price_editText;
    private ScrollView asset_sell_option_panel;
    private Button asset_sell_option_submit_btn;
    /**
     * commissionRate, taxRate and minimalOptionToSale are filled by initApp from tax entries with
     * ids 2, 1 and 3; a rate stays 0 if no entry has its id. The rates are whole percentages,
     * divided by 100 when amounts are computed.
     */
    private int commissionRate;
    private int taxRate;
    private int minimalOptionToSale;
    /**
     * Order number shown on the sell panel and sent with the sale; replaced each time the panel
     * opens and after a failed order.
     */
    private String saleOrderID;
    /**
     * Either "option" or "land", set when the sell panel opens and null before that; showResult,
     * toSaleOptions, displayMessage and the upload all branch on it.
     */
    private String currentSellType;
    /**
     * Land picked in landTrade; its acreage gives the land unit price and its id goes into the
     * sale record.
     */
    private MinerLand currentMinerLand;
    private Miner miner;
    private DatabaseAccess dbAccess;
    private User user;
    /**
     * decimalFormat shows the balance with up to four decimals, currencyFormat money with up to
     * two; initApp sets both to round up.
     */
    private DecimalFormat decimalFormat;
    private DecimalFormat currencyFormat;
    private String currencySign;

    /**
     * Starts this screen without extras, since all its data is loaded from the server and the
     * local database.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, AssetActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset);
        // Has to come first: the labels below read currencySign and commissionRate, and
        // setMinerAssetInfo needs cloudAPI and user.
        initApp();
        prevPageBtn = findViewById(R.id.asset_goToProviousBt);
        prevPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Looks up its own list and balance views, so it can run before the remaining lookups.
        setMinerAssetInfo();
        asset_commision_amount = findViewById(R.id.asset_commision_amount);
        asset_vat_amount = findViewById(R.id.asset_vat_amount);
        asset_net_income = findViewById(R.id.asset_net_income);
        per_meter_price = findViewById(R.id.asset_per_meter_price);
        asset_sell_option_submit_btn = findViewById(R.id.asset_sell_option_submit_btn);
        // Stays disabled until showResult finds valid input.
        asset_sell_option_submit_btn.setEnabled(false);
        asset_sell_date = findViewById(R.id.asset_sell_date);
        asset_sell_property_name = findViewById(R.id.asset_sell_property_name);
        asset_sell_property_page_name = findViewById(R.id.asset_sell_property_page_name);
        asset_sellOrderID = findViewById(R.id.asset_sellOrderID);
        asset_property_image = findViewById(R.id.asset_property_image);
        asset_payment_method = findViewById(R.id.asset_payment_method);
        asset_payment_method.setText(getResources().getString(R.string.receive_payment) + getResources().getString(R.string.cash));
        asset_sell_price_label = findViewById(R.id.asset_sell_price_label);
        // With "€" as the sign, the label reads the total price text followed by "(€)".
        asset_sell_price_label.setText(getResources().getString(R.string.total_price) + "(" + currencySign + ")");
        asset_vat_txt = findViewById(R.id.asset_vat_txt);
        // The VAT row stays hidden until showResult computes a positive tax.
        asset_vat_txt.setVisibility(View.INVISIBLE);
        asset_vat_amount.setVisibility(View.INVISIBLE);
        asset_sell_option_panel = findViewById(R.id.asset_sell_option_scroll_panel);
        asset_sell_option_panel.setVisibility(View.INVISIBLE);
        asset_commision_rate = findViewById(R.id.asset_commision_rate);
        asset_commision_rate.setText(getResources().getString(R.string.commision) + commissionRate + "%");
        asset_transations_scroll_panel = findViewById(R.id.asset_transations_scroll_panel);
        asset_transations_scroll_panel.setVisibility(View.INVISIBLE);
        asset_trans_list = findViewById(R.id.asset_trans_list);
        asset_sell_option_editText = findViewById(R.id.asset_sell_option_editText);
        // Each edit of the option amount re-runs the preview with isPrice false, which only checks
        // the option text and never recomputes amounts.
        asset_sell_option_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                showResult(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        asset_sell_price_editText = findViewById(R.id.asset_sell_price_editText);
        // Each edit of the price runs the full preview, which validates the form and, if it is
        // valid, fills commission, VAT, net income and unit price.
        asset_sell_price_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                showResult(true);
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        TextView asset_showTransactions_btn = findViewById(R.id.showTransactionPanel_btn);
        asset_showTransactions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransactionPanel();
            }
        });
        ImageButton asset_close_transation_btn = findViewById(R.id.asset_close_transaction_list_btn);
        asset_close_transation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTransactionsPanel();
            }
        });
        asset_bigImage_layout = findViewById(R.id.asset_bigImage_layout);
        asset_bigImage_layout.setVisibility(View.INVISIBLE);
        ImageButton asset_bigimage_cancel_btn = findViewById(R.id.asset_bigimage_cancelBtn);
        asset_bigimage_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                asset_bigImage_layout.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Hands the coordinates to the main activity held by the application object, then brings the
     * map screen forward; REORDER_TO_FRONT reuses a running map activity instead of stacking a new
     * one. The cast needs the Application to be a VTWebSocket.
     */
    public void viewLandOnMap(double x1, double x2) {
        VTWebSocket webSocket = (VTWebSocket) getApplication();
        webSocket.getMainActivity().zoomInLand(x1, x2);
        Intent newIntent = new Intent(this, AMapsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(newIntent);
    }

    /**
     * The overlay becomes visible even for a null or empty serial number, but then no image is
     * requested. For serial "A7" the URL is the server URL plus "/getImage/A7.jpg/", and
     * DownloadImageTask loads it into the zoomable view.
     */
    public void showBigImage(String serielNumber) {
        asset_bigImage_layout.setVisibility(View.VISIBLE);
        if (serielNumber != null && !serielNumber.equals("")) {
            ZoomageView landBigImageView = findViewById(R.id.asset_landBigImageView);
            String url = cloudAPI.getServerURL() + "/getImage/" + serielNumber + ".jpg" + "/";
            DownloadImageTask task = new DownloadImageTask(landBigImageView);
            task.execute(url);

        }
    }

    private void closeTransactionsPanel() {
        asset_transations_scroll_panel.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the panel first, then asks the server for the transactions of the current user's uuid
     * and binds them to a new adapter; on any exception the stack trace is printed and the list
     * keeps its previous adapter.
     */
    private void showTransactionPanel() {
        asset_transations_scroll_panel.setVisibility(View.VISIBLE);
        try {
            MinerTransaction transactionQuery = new MinerTransaction();
            transactionQuery.setMinerID(user.getUuid());
            List<MinerTransaction> transList = cloudAPI.getMinerTransactions(transactionQuery);
            AssetTransAdapter assetTransAdapter = new AssetTransAdapter(this, transList, cloudAPI);
            asset_trans_list.setAdapter(assetTransAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user's land from the server into a new AssetAdapter, then refreshes the balance;
     * refreshActivity reuses this after sales and cancellations. An exception in any step is
     * printed and skips the steps after it, the balance included.
     */
    private void setMinerAssetInfo() {
        try {
            List<MinerLand> landList = cloudAPI.getMinerAssetList(user);
            asset_listView = findViewById(R.id.asset_listView);
            AssetAdapter assetAdapter = new AssetAdapter(this, landList, cloudAPI);
            asset_listView.setAdapter(assetAdapter);
            optionAmount = findViewById(R.id.asset_options_txt);
            setMinerInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form for the current sell type and, when it is valid, previews commission,
     * VAT, net income and unit price. isPrice tells whether the price field changed, and only then
     * are amounts recomputed. In option mode a non-numeric option amount raises a warning dialog
     * on every edit; in land mode edits of the option field do nothing. Example: price 200,
     * commission 5, tax 10 and 50 options give commission 10, VAT 20, net 170 and a unit price of
     * 4.
     */
    public void showResult(boolean isPrice) {
        String optionStr = asset_sell_option_editText.getText().toString();
        String priceStr = asset_sell_price_editText.getText().toString();
        boolean isValide = false;
        if (currentSellType.equalsIgnoreCase("option")) {
            if (!cloudAPI.isNumeric(optionStr)) {
                verifyInput(minimalOptionToSale, "option", false);
            }

            if (isPrice) {
                if (!cloudAPI.isNumeric(priceStr)) {
                    verifyInput(0, "price", true);
                } else {
                    // The unit price below divides by the option amount, so it must be numeric too.
                    isValide = cloudAPI.isNumeric(optionStr);
                }
            }
        } else if (currentSellType.equalsIgnoreCase("land") && isPrice) {
            // Land needs only a numeric price, because the divisor for the unit price comes from
            // the land's acreage.
            if (!cloudAPI.isNumeric(priceStr)) {
                verifyInput(0, "price", true);
            } else {
                isValide = true;
            }
        }

        if (isValide) {
            asset_sell_option_submit_btn.setEnabled(true);
            // isValide is true only after isNumeric accepted priceStr, so the text is parsed here
            // without a further check.
            float price = Float.parseFloat(priceStr);
            // The integer percentage times the price, over 100: a rate of 5 and a price of 200
            // give 5*200/100 = 10.
            float commission = commissionRate * price / 100;
            float tax = taxRate * price / 100;

            // With a commission rate of 0 this block is skipped, so the commission, net income and
            // unit price fields keep their previous text.
            if (commission > 0) {
                asset_sell_option_submit_btn.setEnabled(true);
                String roundCommision = currencyFormat.format(commission);
                String commisionString = currencySign + roundCommision;
                asset_commision_amount.setText("-" + commisionString);
                String income = currencySign + currencyFormat.format(price - commission - tax);
                asset_net_income.setText(income);
                StringBuilder sb = new StringBuilder();
                sb.append(currencySign);
                if (currentSellType.equalsIgnoreCase("option")) {
                    float floatSellOption = Float.parseFloat(optionStr);
                    // Price per option: 200 for 50 options shows 4, and because currencyFormat
                    // rounds up, 100 for 3 shows 33.34.
                    sb.append(currencyFormat.format(price / floatSellOption));
                } else {
                    // For land the price is divided by the acreage of the land picked in
                    // landTrade.
                    sb.append(currencyFormat.format(price / currentMinerLand.getAcreage()));
                }
                sb.append(getResources().getString(R.string.option_unit));
                per_meter_price.setText(sb.toString());

            }
            // The VAT row is made visible on the first positive tax, and this method never hides
            // it again.
            if (tax > 0) {
                String roundTax = currencyFormat.format(tax);
                String taxString = currencySign + roundTax;
                asset_vat_amount.setText(taxString);
                asset_vat_amount.setVisibility(View.VISIBLE);
                asset_vat_txt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Disables submit and warns with the field label, then the minimum text and minOption;
     * showTextID picks which field gets focus when the dialog is confirmed.
     */
    private void verifyInput(int minOption, String showTextID, boolean isPirce) {
        asset_sell_option_submit_btn.setEnabled(false);
        StringBuilder message = new StringBuilder();
        if (isPirce) {
            message.append(getResources().getString(R.string.total_price));
        } else {
            message.append(getResources().getString(R.string.pay_with_option));
        }
        message.append(getResources().getString(R.string.minimium_to_sale_option) + minOption);

        showMessageDialog(getResources().getString(R.string.warning), message.toString(), showTextID);
    }

    public void closeCurrentPage() {
        finish();
    }

    /**
     * Creates the API client, reads the user from the local database and sets up both formatters
     * with CEILING rounding. It then maps the server's tax entries to rates: ids other than 1, 2
     * and 3 are ignored, and a repeated id overwrites the earlier value.
     */
    public void initApp() {
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
        decimalFormat = new DecimalFormat("#.####");
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
        currencyFormat = new DecimalFormat("#.##");
        currencyFormat.setRoundingMode(RoundingMode.CEILING);
        List<TaxInfo> taxList = cloudAPI.getTaxInfo(user);
        for (TaxInfo taxInfo : taxList) {
            if (taxInfo.getTaxId() == 1) {
                taxRate = taxInfo.getValue();
            } else if (taxInfo.getTaxId() == 2) {
                commissionRate = taxInfo.getValue();
            } else if (taxInfo.getTaxId() == 3) {
                minimalOptionToSale = taxInfo.getValue();
            }

        }
        // Euro by default; a server URL containing ".cn" switches the sign to "¥".
        currencySign = "€";
        if (cloudAPI.getServerURL().contains(".cn"))
            currencySign = "¥";
    }

    /**
     * Fetches the miner from the server and shows the balance through decimalFormat, so 1.23451
     * becomes 1.2346 under CEILING; a null miner leaves the old text.
     */
    public void setMinerInfo() {
        miner = cloudAPI.getMinerInforFromCloud(user);
        if (miner != null) {
            optionAmount.setText(decimalFormat.format(miner.getBalance()));
        }
    }

    /**
     * One dialog serves all messages. showTextID decides what OK does, so callers must pass ids
     * that match the branches below; an unknown id just closes the dialog.
     */
    private void showMessageDialog(String title, String message, final String showTextID) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null id means the dialog has no follow-up action
                if (showTextID == null) {
                    return;
                }
                if (showTextID.equalsIgnoreCase("option")) {
                    asset_sell_option_editText.requestFocus();
                } else if (showTextID.equalsIgnoreCase("price")) {
                    asset_sell_price_editText.requestFocus();
                } else if (showTextID.equalsIgnoreCase("createdSaleOrder")) {
                    // After a created order the form is zeroed, the panel closed and the asset
                    // list and balance reloaded.
                    asset_sell_price_editText.setText("0");
                    asset_sell_option_editText.setText("0");
                    asset_commision_amount.setText("0");
                    asset_vat_amount.setText("0");
                    asset_net_income.setText("0");
                    closeSellPanel();
                    refreshActivity();
                } else if (showTextID.equalsIgnoreCase("failedCreatOrder")) {
                    // A failed order gets a fresh number with the prefix of the current type ("TD"
                    // for land, else "MG"), so a retry does not resend the old number.
                    saleOrderID = cloudAPI.getOrderNumber(9, "land".equalsIgnoreCase(currentSellType) ? "TD" : "MG");
                    asset_sellOrderID.setText(getResources().getString(R.string.order_number) + saleOrderID);
                } else if (showTextID.equalsIgnoreCase("cancelOptionOrderSuccessfully")) {
                    // Reopens and reloads the transaction list so the cancelled order's new state
                    // shows, then reloads the assets.
                    showTransactionPanel();
                    refreshActivity();
                } else if (showTextID.equalsIgnoreCase("cancelLandOrderSuccessfully")) {
                    refreshActivity();
                } else if (showTextID.equalsIgnoreCase("canceledOptionOrder") ||
                        showTextID.equalsIgnoreCase("notExist") ||
                        showTextID.equalsIgnoreCase("contactService")) {
                    showTransactionPanel();
                    refreshActivity();

                }

            }
        }).create();
        alertDialog.show();
    }

    /**
     * Confirms a cancellation. OK cancels the option order when minerTransaction is set and the
     * land order otherwise, so callers pass exactly one of the two; Cancel only closes.
     */
    private void showCancelOrderMessageDialog(String title, String message, final MinerTransaction minerTransaction, final MinerLand minerLand) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (minerTransaction != null) {
                    cancelOptionSellingOrderOnCloud(minerTransaction);
                } else if (minerLand != null) {
                    cancleLandSellingOrderOnCloud(minerLand);
                }
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertDialog.show();
    }

    /**
     * isCanceling chooses between asking to cancel the land's open sale and opening the sell panel
     * for it; the land is stored in currentMinerLand only when selling.
     */
    public void landTrade(MinerLand landTradeInput, boolean isCanceling) {
        if (isCanceling) {
            String message = getResources().getString(R.string.sure_cancel_land_sale_order);
            String serialNumberText = getResources().getString(R.string.serieal_number);
            String serialNumber = landTradeInput.getSerialNumber();
            showCancelOrderMessageDialog(getResources().getString(R.string.warning), message + " " + serialNumberText + ":" + serialNumber + "?" + "\n", null, landTradeInput);
        } else {
            currentMinerLand = landTradeInput;
            sellMinerLand(currentMinerLand);
        }
    }

    /**
     * The reply is shown with id "land", so a 101 result picks the land message and reloads only
     * the asset list.
     */
    public void cancleLandSellingOrderOnCloud(MinerLand landTradeInput) {
        ReturnMessage rMessage = cloudAPI.sendMinerCancelSellingLandToCloud(landTradeInput);
        displayMessage(rMessage, "land");
    }

    /**
     * The cancellation carries only the user's uuid and the order id; the reply is shown with id
     * "option".
     */
    public void cancelOptionSellingOrderOnCloud(MinerTransaction minerTransaction) {
        MinerOptionTrade cancelEntity = new MinerOptionTrade();
        cancelEntity.setMinerID(user.getUuid());
        cancelEntity.setOrderID(minerTransaction.getOrderID());
        ReturnMessage rMessage = cloudAPI.sendMinerCancelSellingOptionToCloud(cancelEntity);
        displayMessage(rMessage, "option");
    }

    /**
     * Highlights the tapped order button in blue and resets the previously tapped one to the plain
     * style, then asks for confirmation with the order id and amount.
     */
    public void cancelOptionSelling(MinerTransaction minerTransaction, Button optionBtn) {
        if (previouseBtn != null) {
            previouseBtn.setBackgroundColor(Color.WHITE);
            previouseBtn.setTextColor(Color.BLACK);
            previouseBtn.setBackgroundResource(R.drawable.button);

        }
        optionBtn.setTextColor(Color.WHITE);
        optionBtn.setBackgroundResource(R.drawable.button_blue);
        previouseBtn = optionBtn;
        String message = getResources().getString(R.string.number);
        String orderID = minerTransaction.getOrderID();
        String optionText = getResources().getString(R.string.pay_with_option);
        double optionAmount = minerTransaction.getAmount();
        String cancelText = getResources().getString(R.string.sure_to_cancel_selling_option);
        showCancelOrderMessageDialog(getResources().getString(R.string.warning), message + ":" + orderID + "\n" + optionText + ":" + optionAmount + "\n" + cancelText + "\n", minerTransaction, null);
    }

    /**
     * Reloads the land list and the balance; the transaction panel is reloaded separately where
     * needed.
     */
    public void refreshActivity() {
        setMinerAssetInfo();
    }

    /**
     * Prepares the panel for selling options: a new order number with prefix "MG", the option
     * field shown, and a 288-pixel-wide name label at 14sp. The View parameter matches the
     * signature a layout onClick attribute needs.
     */
    public void sellMinerOption(View view) {
        asset_sell_option_panel.setVisibility(View.VISIBLE);
        currentSellType = "option";
        asset_property_image.setImageDrawable(this.getResources().getDrawable(R.drawable.virtual_asset50));
        saleOrderID = cloudAPI.getOrderNumber(9, "MG");
        asset_sellOrderID.setText(getResources().getString(R.string.order_number) + saleOrderID);
        asset_sell_date.setText(getResources().getString(R.string.date) + ":" + cloudAPI.getCurrentDate());
        asset_sell_option_editText.setVisibility(View.VISIBLE);
        asset_sell_property_page_name.setText(getResources().getString(R.string.tosale_option_title));
        asset_sell_property_name.setText(getResources().getString(R.string.virtual_options));
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) asset_sell_property_name.getLayoutParams();
        nameParams.width = 288;
        asset_sell_property_name.setLayoutParams(nameParams);
        asset_sell_property_name.setTextSize(14);
    }

    /**
     * Same setup for land with prefix "TD", the option field hidden, and a 620-pixel name label at
     * 12sp listing serial number, acreage and location.
     */
    public void sellMinerLand(MinerLand minerLandInput) {
        asset_sell_option_panel.setVisibility(View.VISIBLE);
        currentSellType = "land";
        asset_property_image.setImageDrawable(this.getResources().getDrawable(R.drawable.asset50));
        saleOrderID = cloudAPI.getOrderNumber(9, "TD");
        asset_sellOrderID.setText(getResources().getString(R.string.order_number) + saleOrderID);
        asset_sell_date.setText(getResources().getString(R.string.date) + ":" + cloudAPI.getCurrentDate());
        asset_sell_option_editText.setVisibility(View.INVISIBLE);
        asset_sell_property_page_name.setText(getResources().getString(R.string.tosell_land_title));
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) asset_sell_property_name.getLayoutParams();
        nameParams.width = 620;
        asset_sell_property_name.setLayoutParams(nameParams);
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.serieal_number)).append(":").append(minerLandInput.getSerialNumber());
        // Acreage goes through currencyFormat, so it shows at most two decimals, rounded up.
        sb.append(", ").append(getResources().getString(R.string.acreage)).append(": ").append(currencyFormat.format(minerLandInput.getAcreage()));
        sb.append(", ").append(getResources().getString(R.string.location)).append(": ").append(minerLandInput.getCountryName() + " " + minerLandInput.getCity());
        asset_sell_property_name.setTextSize(12);
        asset_sell_property_name.setText(sb);
    }

    public void closeSellOptionPanel(View view) {
        closeSellPanel();
    }

    /**
     * Hides the keyboard together with the panel so it does not stay over the list.
     */
    private void closeSellPanel() {
        asset_sell_option_panel.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }

    /**
     * The keyboard is dismissed through the focused view's window token, so nothing happens when
     * no view has focus.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks the form before sending. An empty option field counts as 0, which fails the minimum
     * in option mode, while land mode skips that check. Example: with a minimum of 10, 5 options
     * warn and focus the option field; otherwise a price at or below 0 warns and focuses the price
     * field.
     */
    public void toSaleOptions(View view) {
        String tempOptionStr = asset_sell_option_editText.getText().toString();
        float sellOptionAmount = 0;
        if (tempOptionStr != null && !tempOptionStr.trim().equals("")) {
            sellOptionAmount = Float.parseFloat(asset_sell_option_editText.getText().toString());
        }
        float sellPriceAmount = Float.parseFloat(asset_sell_price_editText.getText().toString());
        if (sellOptionAmount < minimalOptionToSale && currentSellType.equalsIgnoreCase("option")) {
            String optionText = getResources().getString(R.string.virtual_options);
            String minimumOptionText = getResources().getString(R.string.minimium_to_sale_option);
            showMessageDialog(getResources().getString(R.string.warning), optionText + ": " + minimumOptionText + minimalOptionToSale, "option");
        } else if (sellPriceAmount <= 0) {
            String param = getResources().getString(R.string.total_price);
            String minimumOptionText = getResources().getString(R.string.minimium_to_sale_option);
            showMessageDialog(getResources().getString(R.string.warning), param + ": " + minimumOptionText + "0", "price");
        } else {
            sendToCloud(sellOptionAmount, sellPriceAmount);
        }
    }

    /**
     * Sends the sale and shows the reply for the current type; an exception is only printed, so
     * the user sees no dialog.
     */
    public void sendToCloud(float sellOptionAmount, float sellPriceAmount) {
        ReturnMessage message = null;
        try {
            message = updateOnCloudForSellingAsset(sellOptionAmount, sellPriceAmount);
            displayMessage(message, currentSellType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * commission and vat come from the same percentages as the preview, but in unrounded float,
     * so net may differ from the displayed value by the CEILING rounding.
     */
    public ReturnMessage updateOnCloudForSellingAsset(float sellOptionAmount, float sellPriceAmount) {
        // Example: price 200 with rates 5 and 10 gives commission 10, VAT 20 and net 170; only net
        // goes into the record as an amount, while vat and commission are sent as the percentages.
        float commission = sellPriceAmount * commissionRate / 100;
        float vat = sellPriceAmount * taxRate / 100;
        float net = sellPriceAmount - commission - vat;
        MinerSaleAsset minerSaleAsset = new MinerSaleAsset();
        minerSaleAsset.setSaleOrderID(saleOrderID);
        minerSaleAsset.setMinerID(user.getUuid());
        minerSaleAsset.setVat(taxRate);
        minerSaleAsset.setCommission(commissionRate);
        minerSaleAsset.setPrice(sellPriceAmount);

        // Option sales use type 0 and the typed amount; land sales use type 1, an amount of 1.0
        // and the picked land's id.
        if (currentSellType.equalsIgnoreCase("option")) {
            minerSaleAsset.setAmount(sellOptionAmount);
            minerSaleAsset.setSaleType(0);
        } else {
            minerSaleAsset.setLandID(currentMinerLand.getLandID());
            minerSaleAsset.setAmount(1.0);
            minerSaleAsset.setSaleType(1);
        }

        minerSaleAsset.setPayment(1);
        minerSaleAsset.setNet(net);
        return cloudAPI.sendMinerSaleOptionOrderToCloud(minerSaleAsset);
    }

    /**
     * Maps the server's message id to a dialog: -1 gives the invalid user text, -2 the low balance
     * text, and -3 or a null reply the failure text, which renews the order number. 1 reports a
     * created order and 101 a cancelled one; any other id shows nothing.
     */
    public void displayMessage(ReturnMessage rMessage, String showTextID) {
        if (rMessage != null) {
            if (rMessage.getMessageID() == -1) {
                showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.not_valid_user), null);
            } else if (rMessage.getMessageID() == -2) {
                showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.not_enough_balance), null);
            } else if (rMessage.getMessageID() == -3) {
                showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), "failedCreatOrder");
            } else if (rMessage.getMessageID() == 1) {
                // The created-order text follows currentSellType, while 101 below follows the
                // showTextID passed by the cancelling caller.
                if (currentSellType.equalsIgnoreCase("option")) {
                    showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.created_sale_option_order), "createdSaleOrder");
                } else {
                    showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.created_sale_land_order), "createdSaleOrder");
                }

            } else if (rMessage.getMessageID() == 101) {
                if (showTextID.equalsIgnoreCase("land")) {
                    showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.cancel_sale_land_order), "cancelLandOrderSuccessfully");
                } else if (showTextID.equalsIgnoreCase("option")) {
                    showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.canceled_order), "cancelOptionOrderSuccessfully");
                }
            }
        } else {
            showMessageDialog(getResources().getString(R.string.message), getResources().getString(R.string.failedmessage), "failedCreatOrder");

        }
    }

}
