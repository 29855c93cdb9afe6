/*
 * Fetches one image over HTTP on a background thread, then on the UI thread puts it into the view
 * only when a bitmap was decoded.
 */
package com.braberex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the picture at a URL in the background and shows it in the given view. When the
 * download or decoding fails, the view keeps what it showed before.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used; calling execute with no URLs throws inside the try and
            // yields null.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Waits up to 10 s to connect and 20 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // A non-200 status yields null, so the view keeps its current picture.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // decodeStream gives null for data it cannot decode, which also leaves the view
            // unchanged.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            // String concatenation turns a null message into the text "null".
            Log.e("DownloadImageTask", "" + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including errors and non-200 replies.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
