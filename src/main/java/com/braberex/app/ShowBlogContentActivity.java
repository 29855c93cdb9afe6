package com.braberex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the full text of a blog post whose list row shows only its start.
 */
public class ShowBlogContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_blog_content);

        TextView content_TxtView = findViewById(R.id.blogContent_content_TxtView);
        String content = getIntent().getStringExtra("com.braberex.blogcontent");
        content_TxtView.setText(content == null ? "" : content);

        ImageButton goToPreviousPage_btn = findViewById(R.id.blogContent_goToPreviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
