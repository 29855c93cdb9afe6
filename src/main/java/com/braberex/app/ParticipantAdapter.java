/*
 * Lists redbag receivers, one row per entry, with the receive time, the receiver's picture and the
 * received amount prefixed by the API's currency sign. Tapping a picture opens AddContactActivity
 * for that receiver with the "addTo" action. Pictures load asynchronously through
 * DownloadImageTask from the server URL that the shared API object reports.
 */
package com.braberex.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Redbag;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ParticipantAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private List<Redbag> redbags;
    private API cloudAPI;
    private Context context;

    public ParticipantAdapter(Context context, List<Redbag> redbags, API cloudAPI) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.redbags = redbags;
        this.cloudAPI = cloudAPI;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list must be non-null; a null list throws here.
        return redbags.size();
    }

    @Override
    public Object getItem(int position) {
        return redbags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View lsView = null;
        try {
            // A fresh row is inflated on every call and convertView is not reused.
            lsView = mInflater.inflate(R.layout.participant_details, null);

            Redbag rb = redbags.get(i);

            TextView timeTxtView = lsView.findViewById(R.id.participant_time_TxtView);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            // The receiver timestamp is epoch milliseconds held as a decimal string; text that is
            // not a number throws, and the row is returned with only what was set before the
            // failure.
            c.setTimeInMillis(Long.parseLong(rb.getReceiverTimestamp()));
            timeTxtView.setText(dateFormat.format(c.getTime()));

            RoundRectCornerImageView userImageView = lsView.findViewById(R.id.participant_user_ImageView);

            // The click handler reads the position back from this tag to find the entry that was
            // tapped.
            userImageView.setTag(i);
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Redbag rb = redbags.get(position);

                    Intent addContact = new Intent(context, AddContactActivity.class);
                    addContact.putExtra("com.braberex.contact.friendid", rb.getReceiverID());
                    addContact.putExtra("com.braberex.contact.action", "addTo");
                    context.startActivity(addContact);
                }
            });

            // The address is the server URL, then /getImage/, the receiver ID and a fixed suffix;
            // for a server URL S and receiver R it is S/getImage/R*80.jpg/.
            String address = cloudAPI.getServerURL()+"/getImage/"+rb.getReceiverID()+"*80.jpg/";

            new DownloadImageTask(userImageView).execute(address);

            TextView amountTxtView = lsView.findViewById(R.id.participant_amount_TxtView);
            amountTxtView.setText(cloudAPI.getCurrencySign()+rb.getReceiverAmount());
        } catch (Exception e) {
            Log.e("ParticipantAdapter:", "" + e.getMessage());
            // If inflation itself failed, the returned view is null.
            return lsView;
        }
        return lsView;
    }
}
