/*
 * Shows one blogger's posts in a list and lets the user add remarks to them. onCreate reads the
 * blogger id and display name from the intent, loads the blogger's thumbnail and posts, and hands
 * the list, the remark input panel and the input field to BlogAdapter. The adapter reports which
 * post is being remarked on through a local broadcast, which is stored in blogID. submitRemarks
 * sends the typed remark for that blogID and, on success, appends it to the in-memory post list so
 * the list redraws without another server call. The broadcast receiver registered in onCreate is
 * removed in onDestroy.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braberex.api.handler.API;
import com.braberex.model.BlogRemark;
import com.braberex.model.BlogRemarkView;
import com.braberex.model.User;
import com.braberex.model.VTimage;

import java.util.List;

public class BlogActivity extends AppCompatActivity {

    private DatabaseAccess dbAccess;
    private API cloudAPI;
    private User user;
    private String bloggerID;
    private EditText inputRemarks_txt;
    private ListView blog_listView;
    private List<VTimage> blogs;
    /**
     * blogID stays null until the adapter's broadcast arrives; submitRemarks sends whatever value
     * it holds.
     */
    private String previousPage, blogID;
    private RelativeLayout blog_inputPanel_RelativeLayout;
    private BroadcastReceiver mMessageReceiver;

    public void closeCurrentPage(){
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);
        // Must run before the code below, which uses the user's login state and the API client to
        // load the posts.
        initApp();

        blog_inputPanel_RelativeLayout = findViewById(R.id.blog_inputPanel_RelativeLayout);
        // The remark panel starts hidden; BlogAdapter receives the panel, the input field and the
        // list, and hideInputFieldAndKeyboard hides the panel again.
        blog_inputPanel_RelativeLayout.setVisibility(View.INVISIBLE);
        inputRemarks_txt = findViewById(R.id.blog_inputRemarks_EditTxt);

        blog_listView = findViewById(R.id.blog_listView);
        blog_listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() != MotionEvent.ACTION_DOWN)
                        || (event.getAction() != MotionEvent.ACTION_UP)) {
                    hideInputFieldAndKeyboard();
                }

                // Returning false leaves the touch for the list to handle, so scrolling and row
                // clicks still work.
                return false;
            }
        });

        Intent intent = getIntent();
        bloggerID = intent.getStringExtra("com.braberex.blog.bloggerid");
        String name = intent.getStringExtra("com.braberex.username");

        RoundRectCornerImageView imageView = findViewById(R.id.blog_userImage);
        // Thumbnail URL, for example serverURL + "/getImage/" + bloggerID + "*80.jpg/".
        String imgUrl = cloudAPI.getServerURL() + "/getImage/"+bloggerID+"*80.jpg/";
        new DownloadImageTask(imageView)
                .execute(imgUrl);

        TextView userName = findViewById(R.id.blog_userName_TxtView);
        userName.setText(name);

        // The server receives "Registered" or "Anonymous" according to whether the local user is
        // logged in.
        String bloggerStatus = user.isLogin() ? "Registered" : "Anonymous";
        blogs = cloudAPI.getBlogsByBloggerID(user.getUuid(), bloggerID, bloggerStatus);
        BlogAdapter blogAdapter = new BlogAdapter(cloudAPI, this, blogs, user, getResources(), name, bloggerID, blog_inputPanel_RelativeLayout, blog_listView, inputRemarks_txt);
        blog_listView.setAdapter(blogAdapter);

        ImageButton backBtn = findViewById(R.id.blog_goToProviousBt);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // the adapter reports which blog the remark input belongs to
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                blogID = intent.getStringExtra("adapter-blogID");
            }
        };
        // The action string must match the one the adapter broadcasts with, or blogID is never
        // set.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("blog-custom-message"));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void initApp(){
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }

    /**
     * Hides the remark panel and closes the soft keyboard, using the content view's window token.
     */
    private void hideInputFieldAndKeyboard() {
        blog_inputPanel_RelativeLayout.setVisibility(View.INVISIBLE);
        View view = findViewById(android.R.id.content);
        InputMethodManager keyboard = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Takes the clicked View. Trimmed input over 1500 characters triggers a warning, and empty
     * input is ignored; in both cases nothing is sent.
     */
    public void submitRemarks(View v) {

        String content = inputRemarks_txt.getText().toString().trim();

        if (content.length() > 1500) {
            showMessageDialog(getApplicationContext().getString(R.string.warning), getApplicationContext().getString(R.string.content_length_msg));
        } else if (!content.equals("")) {
            BlogRemark br = new BlogRemark();
            br.setBloggerID(bloggerID);
            br.setBlogID(blogID);
            br.setRemarkerID(user.getUuid());
            br.setContent(content);

            if (cloudAPI.addBlogRemark(br)) {
                // On success the remark is added to the local list instead of reloading from the
                // server, and the adapter redraws the rows.
                updateBlogList(blogID, content);
                hideInputFieldAndKeyboard();
                inputRemarks_txt.setText("");
                ((BlogAdapter) blog_listView.getAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, getApplicationContext().getString(R.string.failedmessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The OK button only dismisses the dialog, so the typed remark stays in the input field to be
     * shortened.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })

                .create()
                .show();
    }

    /**
     * Builds a remark from the current user's id and name and appends it to every post in blogs
     * whose id equals blogID. blogs is the list handed to BlogAdapter in onCreate, and getRemarks
     * must return a list that accepts add.
     */
    private void updateBlogList(String blogID, String content) {
        BlogRemarkView blogRemark = new BlogRemarkView();
        blogRemark.setRemarkerID(user.getUuid());
        blogRemark.setRemarkerFirstName(user.getFirstName());
        blogRemark.setRemarkerLastName(user.getLastName());
        blogRemark.setContent(content);

        for (VTimage blog: blogs) {
            if (blog.getBlogID().equals(blogID)) {
                blog.getRemarks().add(blogRemark);
            }
        }
    }
}
