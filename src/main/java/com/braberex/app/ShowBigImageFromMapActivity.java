/*
 * Opens a zoomable view showing a placeholder, then asks the server for the signed-in user's map
 * pictures and loads the one whose blog id matches the intent extra. The image URL is built from
 * the matched picture's image id.
 */
package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.User;
import com.braberex.model.VTimage;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows full size the picture of a blog marker tapped on the map. Only the blog id arrives, so
 * the picture is looked up in the same list of map pictures that placed the marker.
 */
public class ShowBigImageFromMapActivity extends AppCompatActivity {

    private API cloudAPI;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_image_from_map);

        cloudAPI = new API();
        // The stored user supplies the uuid for the map picture query.
        user = DatabaseAccess.getInstance(getApplicationContext()).getUser();

        ImageButton goToPreviousPage_btn = findViewById(R.id.mapBigImage_goToPreviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ZoomageView bigImageView = findViewById(R.id.mapBigImage_ZoomageView);
        // The placeholder stays when no image id is found.
        bigImageView.setImageResource(R.drawable.noimage50);

        String blogID = getIntent().getStringExtra("com.braberex.blogID");
        // findImageID waits for the server's reply before onCreate continues.
        String imageID = findImageID(blogID);
        // An unknown blog id leaves the placeholder.
        if (imageID != null) {
            // Picture URLs have the form server/getImage/<imageID>.jpg/.
            String url = cloudAPI.getServerURL() + "/getImage/" + imageID + ".jpg/";
            // Picasso shows the placeholder while loading and shows it again if the download
            // fails.
            Picasso.get().load(url).placeholder(R.drawable.noimage50).error(R.drawable.noimage50).into(bigImageView);
        }
    }

    /**
     * A null id returns null without a request; a failed query, which gives a null list, and a
     * list with no match both give null. When blog ids repeat, the first match wins.
     */
    private String findImageID(String blogID) {
        if (blogID == null) {
            return null;
        }
        VTimage vTimage = new VTimage();
        // The query carries only the viewer's uuid.
        vTimage.setUuid(user.getUuid());
        List<BlogImage> blogImages = cloudAPI.getMapViewBlogImages(vTimage);
        if (blogImages != null) {
            for (BlogImage blogImage : blogImages) {
                if (blogID.equals(blogImage.getBlogID())) {
                    return blogImage.getImageID();
                }
            }
        }
        return null;
    }
}
