/*
 * Fills the trade screen's list with one row per land offer. Each row shows the order, serial,
 * location, acreage and both prices. Its buttons and thumbnail call back into the hosting
 * TradeActivity for buying with options or cash, viewing the map and opening the full-size image.
 * The row's payment code hides whichever payment method the offer does not accept.
 */
package com.braberex.app.virtualasset;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.app.DownloadImageTask;
import com.braberex.app.R;
import com.braberex.app.RoundRectCornerImageView;
import com.braberex.model.MinerLandTrade;

import java.util.List;

public class TradeLandAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MinerLandTrade> minerLandTrades;
    private Context context;
    private TradeActivity tradeActivity;
    private API cloudAPI;
    private String currencySign;

    /**
     * The constructor casts context to TradeActivity, so it must be that activity, or construction
     * fails with a ClassCastException.
     */
    public TradeLandAdapter(Context context, List<MinerLandTrade> minerLandTrades, API cldAPI, String currencySign) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.minerLandTrades = minerLandTrades;
        this.cloudAPI = cldAPI;
        this.context = context;
        this.tradeActivity = (TradeActivity) context;
        this.currencySign = currencySign;
    }

    @Override
    public int getCount() {
        // Uses the list exactly as the API returned it, so the list must not be null.
        return minerLandTrades.size();
    }

    @Override
    public Object getItem(int position) {
        return minerLandTrades.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID, because offers are not given a stable ID here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A fresh row is inflated on every call rather than reusing convertView, so each bind
            // starts its own thumbnail download.
            convertView = mInflater.inflate(R.layout.trade_land_details, null);
            final MinerLandTrade minerLand = minerLandTrades.get(position);
            TextView topTitle = convertView.findViewById(R.id.trade_land_orderID);
            topTitle.setText(context.getResources().getString(R.string.order_number) + ": " + minerLand.getOrderID());
            TextView serialNumber = convertView.findViewById(R.id.trade_land_serieal_number);
            serialNumber.setText(context.getResources().getString(R.string.serieal_number) + ": " + minerLand.getSerialNumber());
            TextView location = convertView.findViewById(R.id.trade_land_location);
            location.setText(context.getResources().getString(R.string.location) + ": " + minerLand.getCountryName() + " " + minerLand.getCity());
            TextView acreage = convertView.findViewById(R.id.trade_land_acreage);
            // Acreage and prices in the row are concatenated as-is, not passed through the rounded
            // format used in TradeActivity's confirmation dialogs.
            acreage.setText(context.getResources().getString(R.string.acreage) + ": " + minerLand.getAcreage());
            TextView payment = convertView.findViewById(R.id.trade_land_payment);
            payment.setText(context.getResources().getString(R.string.payment_method));
            TextView cash = convertView.findViewById(R.id.trade_land_cash);
            cash.setText(context.getResources().getString(R.string.pay_with_cash) + ": "+currencySign+ minerLand.getPrice());
            final TextView option = convertView.findViewById(R.id.trade_land_option);
            option.setText(context.getResources().getString(R.string.pay_with_option) + ": " + minerLand.getPriceInOption());
            final Button option_btn = convertView.findViewById(R.id.trade_land_option_btn);
            option_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tradeActivity.optionBuyLand(minerLand);
                }
            });
            final Button cash_btn = convertView.findViewById(R.id.trade_land_cash_btn);
            cash_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tradeActivity.cashBuyLand(minerLand);
                }
            });
            Button viewmap_btn = convertView.findViewById(R.id.trade_viewmap_btn);
            viewmap_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tradeActivity.viewLandOnMap(minerLand.getLatitude().doubleValue(), minerLand.getLongitude().doubleValue());
                }
            });

            RoundRectCornerImageView image = convertView.findViewById(R.id.trade_land_ImageView);
            // This URL differs from the one showBigImage builds only by the "*80" after the serial
            // number.
            String mImageURL = cloudAPI.getServerURL()+"/getImage/" + minerLand.getSerialNumber() + "*80.jpg/";
            new DownloadImageTask(image).execute(mImageURL);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tradeActivity.showBigImage(minerLand.getSerialNumber());
                }
            });
            // payment type 1 means cash only, so hide the option payment
            if(minerLand.getPayment() == 1) {
                option.setVisibility(View.INVISIBLE);
                option_btn.setVisibility(View.INVISIBLE);
            } else if(minerLand.getPayment() == 3) {
                // 3 means options only, so hide the cash payment the same way
                cash.setVisibility(View.INVISIBLE);
                cash_btn.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        catch (Exception e) {
            // Any failure while binding the row is logged, and null is returned in place of the
            // row view.
            Log.e("TradeLandAdapter:",e.getMessage());
            return null;
        }
    }

    /**
     * Maps a payment code to its label: 1 is cash, 2 is cash or option, 3 is option only, and any
     * other value gives an empty string.
     */
    public String getPayment(int type) {
        if(type == 1) return context.getResources().getString(R.string.cash);
        else if(type == 2) return context.getResources().getString(R.string.cash_option);
        else if(type == 3) return context.getResources().getString(R.string.only_option);
        else return "";
    }

}
