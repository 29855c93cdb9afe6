/*
 * Lists the user's virtual land parcels (MinerLand) as list rows. Each row shows the serial
 * number, city, acreage and sale status, with a thumbnail fetched from the server. The hosting
 * context must be an AssetActivity, because row clicks go to it: tapping the thumbnail opens a
 * large image, the option button starts or cancels a sale, and the map button shows the parcel's
 * coordinates. The adapter holds the land list by reference, so rows show whatever the list
 * contains when they are next drawn.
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
import com.braberex.app.DownloadImageTask;
import com.braberex.app.R;
import com.braberex.app.RoundRectCornerImageView;
import com.braberex.model.MinerLand;

import java.util.List;

public class AssetAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MinerLand> minerLandList;
    private API cloudAPI;
    private Context context;
    private AssetActivity assetActivity;

    /**
     * The context is cast to AssetActivity here, so building the adapter from any other context
     * throws a ClassCastException at once, not on the first click.
     */
    public AssetAdapter(Context context, List<MinerLand> minerLandList, API cloudAPI) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.minerLandList = minerLandList;
        this.cloudAPI = cloudAPI;
        this.context = context;
        this.assetActivity = ((AssetActivity) context);
    }

    /**
     * The row count follows the backing list: an empty list gives an empty view, and a null list
     * throws.
     */
    public int getCount() {
        return minerLandList.size();
    }

    @Override
    public Object getItem(int position) {
        return minerLandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // A fresh row is inflated on every call and convertView is not reused, so each row's
            // listeners capture the parcel at this position.
            convertView = mInflater.inflate(R.layout.asset_details, null);
            final MinerLand minerLand = minerLandList.get(position);

            TextView minerLandSerialNumber = convertView.findViewById(R.id.asset_land_serieal_number);
            minerLandSerialNumber.setText(context.getResources().getString(R.string.serieal_number) + ": " + minerLand.getSerialNumber());
            TextView asset_land_location = convertView.findViewById(R.id.asset_land_location);
            asset_land_location.setText(context.getResources().getString(R.string.location) + ": " + minerLand.getCity());

            //Acreage
            TextView landAcreage = convertView.findViewById(R.id.asset_land_acreage);
            landAcreage.setText(context.getResources().getString(R.string.acreage) + ": " + minerLand.getAcreage());
            final TextView paymentView = convertView.findViewById(R.id.asset_land_payment);
            String statusStr = context.getResources().getString(R.string.on_hold);
            paymentView.setTextColor(Color.BLUE);
            // Status 0 means the parcel is on sale and gets red text with the on-sale label; any
            // other status keeps the blue on-hold label.
            if (minerLand.getStatus() == 0) {
                paymentView.setTextColor(Color.RED);//On sell
                statusStr = context.getResources().getString(R.string.on_sale);
            }
            paymentView.setText(context.getResources().getString(R.string.mining_tran_status) + ": " + statusStr);


            final RoundRectCornerImageView imageView = convertView.findViewById(R.id.asset_land_ImageView);
            // The thumbnail URL is the server base, then "/getImage/", the parcel's serial number
            // and a fixed suffix. DownloadImageTask loads it into the view asynchronously.
            String imageUri = cloudAPI.getServerURL() + "/getImage/" + minerLand.getSerialNumber() + "*80.jpg/";

            new DownloadImageTask(imageView).execute(imageUri);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    assetActivity.showBigImage(minerLand.getSerialNumber());
                }
            });

            Button btnSellorCancelSold = convertView.findViewById(R.id.asset_land_option_btn);
            // The same status picks the button label: cancel when on sale, sell otherwise. The
            // flag passed to landTrade is re-read from the parcel at tap time and is true only
            // when the parcel is on sale.
            if (minerLand.getStatus() == 0) {//On sell status, show cancel button instead of sell, allow to cancel sell out
                btnSellorCancelSold.setText(context.getResources().getString(R.string.cancel));
                paymentView.setTextColor(Color.RED);
            } else {
                //to sell
                btnSellorCancelSold.setText(context.getResources().getString(R.string.asset_to_sale));
            }
            btnSellorCancelSold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assetActivity.landTrade(minerLand, minerLand.getStatus() == 0);
                }
            });

            Button btnViewOnMap = convertView.findViewById(R.id.asset_viewmap_btn);
            btnViewOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assetActivity.viewLandOnMap(minerLand.getLatitude(), minerLand.getLongitude());
                }
            });
            return convertView;
        } catch (Exception e) {
            Log.e("AssetAdapter:", e.getMessage());
        }
        return null;
    }
}
