package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.VTimage;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one picture of a blog post full size and zoomable. A left swipe shows the post's next
 * picture and a right swipe the previous one; the index stops at both ends.
 */
public class ShowBlogBigImageActivity extends AppCompatActivity {

    private API cloudAPI;
    private ZoomageView bigImageView;
    private TextView numberCount_TxtView;
    private List<String> imageIDs = new ArrayList<String>();
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_blog_big_image);

        cloudAPI = new API();
        bigImageView = findViewById(R.id.blogBigImage_ZoomageView);
        numberCount_TxtView = findViewById(R.id.blogBigImage_numberCount_TxtView);

        BlogImage blogImage = (BlogImage) getIntent().getSerializableExtra("com.braberex.dynamicblog.adapter.blogimage");
        VTimage vtImage = (VTimage) getIntent().getSerializableExtra("com.braberex.dynamicblog.adapter.vtimage");

        // The extras are copies, so the clicked picture is found by its id.
        if (vtImage != null && vtImage.getImageIDs() != null) {
            for (BlogImage image : vtImage.getImageIDs()) {
                imageIDs.add(image.getImageID());
            }
        }
        if (blogImage != null) {
            int index = imageIDs.indexOf(blogImage.getImageID());
            if (index < 0) {
                imageIDs.add(0, blogImage.getImageID());
                index = 0;
            }
            currentIndex = index;
        }

        bigImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                showImage(currentIndex - 1);
            }

            public void onSwipeLeft() {
                showImage(currentIndex + 1);
            }
        });

        ImageButton goToPreviousPage_btn = findViewById(R.id.blogBigImage_goToPreviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        showImage(currentIndex);
    }

    /**
     * Shows the picture at index, clamped to the post's pictures, and the "n/total" counter.
     */
    private void showImage(int index) {
        if (imageIDs.isEmpty()) {
            numberCount_TxtView.setText("0/0");
            return;
        }
        currentIndex = Math.max(0, Math.min(index, imageIDs.size() - 1));
        String url = cloudAPI.getServerURL() + "/getImage/" + imageIDs.get(currentIndex) + ".jpg/";
        Picasso.get().load(url).placeholder(R.drawable.noimage50).error(R.drawable.noimage50).into(bigImageView);
        numberCount_TxtView.setText((currentIndex + 1) + "/" + imageIDs.size());
    }
}
