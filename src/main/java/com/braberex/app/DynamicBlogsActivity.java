/*
 * Shows the blog feed for the stored user and lets them post remarks on it. onCreate loads the
 * user through initApp, fetches the blogs once from the API and hands that same list to
 * DynamicBlogAdapter along with the remark panel, list view and text field. When a row's remarks
 * link is tapped, the adapter broadcasts the target blog and blogger IDs, and the receiver
 * registered here stores them in fields that submitRemarks later reads. A remark that the API
 * accepts is appended to the local list and shown without reloading from the server.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braberex.api.handler.API;
import com.braberex.model.BlogRemark;
import com.braberex.model.BlogRemarkView;
import com.braberex.model.User;
import com.braberex.model.VTimage;

import java.util.List;

public class DynamicBlogsActivity extends AppCompatActivity {
	private DatabaseAccess dbAccess;
	private API cloudAPI;
	private String blogID;
	private String bloggerID;
	private EditText inputRemarks_txt;
	private User user;
	private ListView dynamicBlog_listView;
	private List<VTimage> blogs;
	private RelativeLayout dynamicLog_inputPanel_RelativeLayout;
	private String blogType;
	private BroadcastReceiver mMessageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_blogs);
		// initApp must run first, because cloudAPI and user are read further down in onCreate.
		initApp();

		dynamicLog_inputPanel_RelativeLayout = findViewById(R.id.dynamicLog_inputPanel_RelativeLayout);
		// The remark panel starts hidden, and only the adapter's remarks link shows it.
		dynamicLog_inputPanel_RelativeLayout.setVisibility(View.INVISIBLE);
		inputRemarks_txt = findViewById(R.id.dynamicBlog_inputRemarks_EditTxt);

		dynamicBlog_listView = findViewById(R.id.dynamicBlog_listView);
		dynamicBlog_listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() != MotionEvent.ACTION_DOWN
						|| motionEvent.getAction() != MotionEvent.ACTION_UP) {
					hideInputFieldAndKeyboard();
				}
				// Returning false leaves the touch unconsumed, so the list still scrolls and
				// handles taps after the panel is hidden.
				return false;
			}
		});
		// This is the same list object the adapter displays, so updateBlogList changes what the
		// adapter shows in place.
		blogs = cloudAPI.getDynamicBlogs(user.getUuid());
		DynamicBlogAdapter adapter = new DynamicBlogAdapter(cloudAPI, this, blogs, user, getResources(), dynamicLog_inputPanel_RelativeLayout,
				dynamicBlog_listView, inputRemarks_txt);

		dynamicBlog_listView.setAdapter(adapter);

		ImageButton goBackTo_mainActivity_ImgBtn = findViewById(R.id.dynamicBlog_goToProviousBt);
		goBackTo_mainActivity_ImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton createBlog = findViewById(R.id.dynamicBlog_createBlog_ImgageBtn);
		createBlog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent createBlogIntent = new Intent(getApplicationContext(), CreateBlogActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if CreateBlogActivity is already in the task, the
				// activities above it are cleared instead of a second copy being stacked.
				createBlogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				new OpenActivity(DynamicBlogsActivity.this, createBlogIntent).execute();
			}
		});

		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the target of the next remark. Both fields stay null until the first
				// broadcast arrives.
				blogID = intent.getStringExtra("blogID");
				bloggerID = intent.getStringExtra("bloggerID");
			}
		};

		LocalBroadcastManager.getInstance(this).
				registerReceiver(mMessageReceiver,
						new IntentFilter("custom-message"));
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, so the LocalBroadcastManager singleton
		// stops referring to this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private void hideInputFieldAndKeyboard() {
		dynamicLog_inputPanel_RelativeLayout.setVisibility(View.INVISIBLE);
		// The content root's window token is used, so the keyboard is hidden no matter which view
		// has focus.
		View view = this.findViewById(android.R.id.content);
		InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		//hide keyboard
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void initApp() {
		cloudAPI = new API();
		dbAccess = DatabaseAccess.getInstance(getApplicationContext());
		user = dbAccess.getUser();
	}

	/**
	 * The View argument is never read. Input is trimmed first. Over 1500 characters shows a
	 * warning and sends nothing; for example, 1600 characters only open the dialog. An empty
	 * result does nothing at all. Anything else is sent for the blog and blogger last set by the
	 * broadcast.
	 */
	public void submitRemarks(View v) {
		String inputValue = inputRemarks_txt.getText().toString().trim();
		if (inputValue.length() > 1500) {
			String title = getApplicationContext().getString(R.string.warning);
			String msg = getApplicationContext().getString(R.string.content_length_msg);
			showMessageDialog(title, msg);
		}else if (!inputValue.equals("")) {
			BlogRemark remark = new BlogRemark();
			remark.setBloggerID(bloggerID);
			remark.setBlogID(blogID);
			remark.setRemarkerID(user.getUuid());
			remark.setContent(inputValue);

			// Only on success is the remark added locally, the panel and keyboard hidden, the
			// field cleared and the list redrawn. On failure a toast appears and the typed text
			// stays in the field for another try.
			if (cloudAPI.addBlogRemark(remark)) {
				//update display list, and client can see the comment immediately after done
				updateBlogList(blogID, inputValue);
				hideInputFieldAndKeyboard();
				inputRemarks_txt.setText("");
				((DynamicBlogAdapter) dynamicBlog_listView.getAdapter()).notifyDataSetChanged();
			}else{
				Toast.makeText(this, getApplicationContext().getString(R.string.failedmessage), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showMessageDialog(String title,String msg) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {

					}
				})
				.create()
				.show();
	}

	/**
	 * Builds the remark from the current user's ID and names and appends it to every blog whose ID
	 * matches. Because the adapter holds this same list, the next redraw shows the remark.
	 */
	private void updateBlogList(String blogID, String inputValue) {
		BlogRemarkView remarkView = new BlogRemarkView();
		remarkView.setRemarkerID(user.getUuid());
		remarkView.setRemarkerFirstName(user.getFirstName());
		remarkView.setRemarkerLastName(user.getLastName());
		remarkView.setContent(inputValue);

		//only update the remark for the selected blog
		for (VTimage blog : blogs) {
			if (blog.getBlogID().equals(blogID)) {
				blog.getRemarks().add(remarkView);
			}
		}
	}
}
