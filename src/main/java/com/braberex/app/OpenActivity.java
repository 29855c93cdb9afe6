/*
 * Shows a non-cancelable spinner dialog, then after a short pause opens the target intent from the
 * context activity, and finally closes the spinner. The context must be an Activity, since both
 * the finish path and the start path cast it. A map target launched from anything but the pointer
 * or contact-settings screens finishes the caller instead of opening the map. Any exception in
 * either step is only logged.
 */
package com.braberex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.braberex.app.virtualasset.VirtualAssetActivity;

import dmax.dialog.SpotsDialog;

public class OpenActivity extends AsyncTask<Void, Void, Void> {

    Intent target;
    Context context;
    AlertDialog progressDialog;

    public  OpenActivity(Context context, Intent target){
        this.context = context;
        this.target = target;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new SpotsDialog(context, R.style.Custom);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{

            Thread.sleep(100);

            // Compares the target's full component class name, so the intent must name an explicit
            // component or getComponent() is null and the catch block is reached.
            if (target.getComponent().getClassName().equals("com.braberex.app.AMapsActivity") &&
                    !( (context instanceof PointerActivity) ||
                        (context instanceof ContactSettingActivity))
                  ){
                ((Activity)context).finish();
                return null;
            }

            if(context instanceof VirtualAssetActivity){
                // The target intent is not used on this path; the virtual asset screen opens
                // itself.
                VirtualAssetActivity.open(context);
            }
            else {
                ((Activity)context).startActivityForResult(target, 1);
            }
        }
        catch (Exception err){
            Log.e("StartActivity", err.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try{

            // Wallet and blog-creation callers are closed after the start call; other callers stay
            // open.
            if(context instanceof WalletActivity){
                ((WalletActivity)context).finish();
            }
            else if(context instanceof CreateBlogActivity){
                ((CreateBlogActivity)context).finish();
            }

            Thread.sleep(10);

            progressDialog.dismiss();

        }
        catch(Exception err){
            Log.e("StartActivity", err.getMessage());
        }
    }
}
