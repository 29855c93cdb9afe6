/*
 * Renders the user's transaction history (MinerTransaction) as list rows: order number, date, a
 * status label and a description taken from the numeric transaction type and order status. It also
 * shows the amount, signed and coloured by direction, and a price whose currency depends on the
 * server address. Type codes 0 to 4 map to mining earnings, selling an option, selling land,
 * buying an option and buying land. getTransactionStatus and getTransactionDescription turn those
 * codes into localized strings. The context must be an AssetActivity, which receives cancel
 * requests for option sales still on offer.
 */
package com.braberex.app.virtualasset;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.app.R;
import com.braberex.model.MinerTransaction;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class AssetTransAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MinerTransaction> minerTransactions;
    private API cloudAPI;
    private Context context;
    private AssetActivity assetActivity;

    public AssetTransAdapter(Context context, List<MinerTransaction> minerTransactions, API cloudAPI) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.minerTransactions = minerTransactions;
        this.cloudAPI = cloudAPI;
        this.context = context;
        // Because of this cast, any context that is not an AssetActivity fails as soon as the
        // adapter is built.
        this.assetActivity = ((AssetActivity) context);
    }

    public int getCount() {
        return minerTransactions.size();
    }

    @Override
    public Object getItem(int position) {
        return minerTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            String datePattern = "yyyy年MM月dd日";
            String currency = "¥";
            // A server URL containing ".cn" keeps the yuan sign; any other server switches the
            // currency to the euro sign.
            if (!cloudAPI.getServerURL().contains(".cn")) {
                datePattern = "dd-MM-yyyy";
                currency = "€";
            }
            // Amounts keep at most two decimals and round up: 1.231 becomes "1.24", 2.5 stays
            // "2.5", and -1.231 becomes "-1.23" because ceiling rounds toward positive infinity.
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(datePattern);
            convertView = mInflater.inflate(R.layout.asset_transaction_list, null);
            final MinerTransaction minerTransaction = minerTransactions.get(position);

            TextView tranorderIDView = convertView.findViewById(R.id.trade_option_orderID);
            // Without an order id, the view keeps its layout default text.
            if (minerTransaction.getOrderID() != null) {
                tranorderIDView.setText(context.getResources().getString(R.string.order_number) + minerTransaction.getOrderID());
            }
            TextView transTimeView = convertView.findViewById(R.id.trade_option_unit);
            transTimeView.setText(context.getResources().getString(R.string.date) + ": " + minerTransaction.getTranDate());

            TextView transDescView = convertView.findViewById(R.id.trade_option_price);
            transDescView.setText(context.getResources().getString(R.string.mining_tran_status) + ": " + getTransactionStatus(minerTransaction.getTranType(), minerTransaction.getOrderStatus()));

            TextView transPaymentView = convertView.findViewById(R.id.trade_option_payment);
            transPaymentView.setText(context.getResources().getString(R.string.description) + ": " + getTransactionDescription(minerTransaction.getTranType()));
            TextView quantity = convertView.findViewById(R.id.asset_trans_option_quantity);
            String opStr = "";
            // A minus sign and red colour mark these rows: option sales (type 1) that are on sale
            // or paid off, plus all rows of types 2 and 4. Everything else is green with no sign.
            // For example, type 1 with status -3 and amount 5 prints ": 5" in green, while type 4
            // prints ": -5" in red.
            if ((minerTransaction.getTranType() == 1 && (minerTransaction.getOrderStatus() == 0 || minerTransaction.getOrderStatus() == 1)) || minerTransaction.getTranType() == 2 || minerTransaction.getTranType() == 4) {
                opStr = "-";
                quantity.setTextColor(Color.RED);
            } else {
                quantity.setTextColor(context.getResources().getColor(R.color.green_dark));
            }
            quantity.setText(": " + opStr + df.format(minerTransaction.getAmount()));

            TextView priceView = convertView.findViewById(R.id.asset_transaction_net);
            // Negative prices are not written, so the view keeps its default text; a zero price is
            // shown.
            if (minerTransaction.getPrice() >= 0) {
                priceView.setText(context.getResources().getString(R.string.amount) + ": " + currency + df.format(minerTransaction.getPrice()));
            }

            final Button asset_trans_cancel = convertView.findViewById(R.id.asset_trans_cancel);
            // The button starts invisible but still takes up layout space. It becomes visible only
            // for an option sale still on offer (type 1, status 0). The listener is attached in
            // every case and passes both the transaction and the button to the activity.
            asset_trans_cancel.setVisibility(View.INVISIBLE);
            asset_trans_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assetActivity.cancelOptionSelling(minerTransaction,asset_trans_cancel);
                }
            });

            if (minerTransaction.getTranType() == 1 && minerTransaction.getOrderStatus() == 0) {
                asset_trans_cancel.setVisibility(View.VISIBLE);
            }

            return convertView;
        } catch (Exception e) {
            Log.e("AssetAdapter:", e.getMessage());
        }
        return null;
    }

    /**
     * Combinations not listed here return an empty string, for example type 0 with status 0 or
     * type 3 with status 2. The row then shows only the status prefix.
     */
    public String getTransactionStatus(int tranType, int orderStatus) {
        String strOrderStatus = "";
        if (tranType == 0) {
            //Mining income
            if (orderStatus == 1) {
                //income shown as paid off
                strOrderStatus = context.getResources().getString(R.string.paid_off);
            }
        } else if (tranType == 1 || tranType == 2) {
            if (orderStatus == 0) {
                //Sale
                strOrderStatus = context.getResources().getString(R.string.on_sale);
            } else if (orderStatus == 1) {
                strOrderStatus = context.getResources().getString(R.string.paid_off);
            } else if (orderStatus == -3) {
                strOrderStatus = context.getResources().getString(R.string.cancel);
            } else if (orderStatus == 2) {
                strOrderStatus = context.getResources().getString(R.string.refund);
            }
        } else if (tranType == 3 || tranType == 4) {
            if (orderStatus == 0) {
                strOrderStatus = context.getResources().getString(R.string.pending);
            } else if (orderStatus == 1) {
                strOrderStatus = context.getResources().getString(R.string.paid_off);
            }
        }
        return strOrderStatus;
    }

    /**
     * Codes outside 0 to 4 give an empty description.
     */
    public String getTransactionDescription(int num) {
        String strDesc = "";
        if (num == 1) {
            strDesc = context.getResources().getString(R.string.sale_option);
        } else if (num == 2) {
            strDesc = context.getResources().getString(R.string.sale_virtual_land);
        } else if (num == 3) {
            strDesc = context.getResources().getString(R.string.buy_option);
        } else if (num == 4) {
            strDesc = context.getResources().getString(R.string.buy_virtual_land);
        } else if (num == 0) {
            strDesc = context.getResources().getString(R.string.mining_earning);
        }
        return strDesc;
    }
}
