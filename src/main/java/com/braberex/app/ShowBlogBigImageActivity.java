/*
 * Loads the picture named by a BlogImage passed in the intent into a zoomable view, showing a
 * placeholder while loading and on error.
 */
package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

/**
 * Shows the picture of a blog post that was tapped, full size and zoomable.
 */
public class ShowBlogBigImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_blog_big_image);

        ImageButton goToPreviousPage_btn = findViewById(R.id.blogBigImage_goToPreviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ZoomageView bigImageView = findViewById(R.id.blogBigImage_ZoomageView);
        // The extra must be present: when it is absent, getSerializableExtra returns null and
        // getImageID throws.
        BlogImage blogImage = (BlogImage) getIntent().getSerializableExtra("com.braberex.dynamicblog.adapter.blogimage");
        // Same URL form as the map viewer: server/getImage/<imageID>.jpg/.
        String url = new API().getServerURL() + "/getImage/" + blogImage.getImageID() + ".jpg/";
        Picasso.get().load(url).placeholder(R.drawable.noimage50).error(R.drawable.noimage50).into(bigImageView);
    }
}
