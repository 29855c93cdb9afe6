/*
 * Turns transaction records into list rows showing the record number, the date, a description and
 * a signed, coloured amount. Each row reads its record's timestamp, transaction ID, type code and
 * booking. getTransactionDescription maps the type code to a localised string from the resources
 * supplied at construction. Amounts booked as "debt" get a leading minus and show in red, and
 * every other booking shows unsigned in dark green. The currency sign is fixed when the adapter is
 * created.
 */
package com.braberex.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberex.model.TransactionRecords;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RecordAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<TransactionRecords> records;
    private Resources resources;
    private String currencySign;

    public RecordAdapter(Context context, List<TransactionRecords> records, Resources resources,String currencySign) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.records = records;
        this.resources = resources;
        this.currencySign = currencySign;
    }

    @Override
    public int getCount() {
        // A null record list throws here.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View lsView = null;
        try {
            // Each call inflates a new row; convertView is not reused.
            lsView = mInflater.inflate(R.layout.transaction_records_details, null);

            TextView recordsNo_TxtView = lsView.findViewById(R.id.recordsNo_TxtView);
            TextView recordDate_TxtView = lsView.findViewById(R.id.recordDate_TxtView);
            TextView recordDescription_TxtView = lsView.findViewById(R.id.recordDescription_TxtView);
            TextView recordAmount_TxtView = lsView.findViewById(R.id.recordAmount_TxtView);


            TransactionRecords r = records.get(i);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            // The timestamp is epoch milliseconds stored as a decimal string. Non-numeric text
            // throws and is caught below, which returns the row unfilled.
            c.setTimeInMillis(Long.parseLong(r.getTimestamp()));

            recordDate_TxtView.setText(dateFormat.format(c.getTime()));

            // String concatenation converts the ID to text, whatever its type.
            recordsNo_TxtView.setText(""+r.getTransactionID());

            recordDescription_TxtView.setText(getTransactionDescription(r.getType(),resources));

            // With the constant on the left, a null booking falls to the credit branch instead of
            // throwing.
            if("debt".equals(r.getBooking())){
                // For example, a debt whose amount prints as 12.50 shows as a minus, then the
                // currency sign, then 12.50, in red.
                recordAmount_TxtView.setText("-"+currencySign+r.getAmount().toString());
                recordAmount_TxtView.setTextColor(Color.RED);
            }
            else{
                // A null amount throws here and leaves the row with only the date, number and
                // description set.
                recordAmount_TxtView.setText(currencySign+r.getAmount().toString());
                recordAmount_TxtView.setTextColor(Color.parseColor("#006400"));
            }



        } catch (Exception e) {
            Log.e("RecordAdapter:", "" + e.getMessage());
            // If inflation failed, the view returned is null.
            return lsView;
        }

        return lsView;
    }

    /**
     * Maps a numeric transaction type to its label. The codes handled are -1, 1 to 8 and 10 to 12,
     * and any other code, such as 0 or 9, gives an empty string. The resources argument is used
     * rather than the field, so the caller chooses which set is read.
     */
    public String getTransactionDescription(int type, Resources resources) {

        if(type == 1){
            return resources.getString(R.string.topup);
        }
        else if(type == 2){
            return resources.getString(R.string.withdraw);
        }
        else if(type == 3){
            return resources.getString(R.string.hongbao);
        }
        else if(type == 4){
            return resources.getString(R.string.payment);
        }
        else if(type == 5){
            return resources.getString(R.string.moneycollector);
        }
        else if(type == 6){
            return resources.getString(R.string.hongbaoreturn);
        }
        else if(type == -1){
            return resources.getString(R.string.topuppending);
        }
        else if (type== 7){
            return resources.getString(R.string.buy_option);
        }
        else if(type == 8){
            return resources.getString(R.string.sale_option);
        }
        else if(type == 10){
            return resources.getString(R.string.cash_buy_land);
        }
        else if(type == 11){
            return resources.getString(R.string.option_buy_land);
        }
        else if(type == 12){
            return resources.getString(R.string.sell_land);
        }

        return "";
    }
}
