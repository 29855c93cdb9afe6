/*
 * Builds each row of the blog feed list by hand. For every VTimage in the shared list it inflates
 * a row layout and adds, in order, the blogger name, the post text (possibly shortened), up to
 * nine image thumbnails with a total count, a delete link on the user's own posts, a timestamp row
 * with a remarks link, and the post's remarks. Images are fetched through DownloadImageTask from
 * URLs built on the API server URL. Taps open the contact, full-text or big-image screens, delete
 * the post after a confirm dialog, or open the remark panel owned by the hosting activity. The
 * remarks link tells that activity which blog is targeted by sending a local broadcast named
 * custom-message, so the activity must register for it before the link is tapped.
 */
package com.braberex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.BlogRemarkView;
import com.braberex.model.User;
import com.braberex.model.VTimage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The list is kept by reference, so the caller and this adapter see the same entries. Additions
 * the caller makes show after notifyDataSetChanged, and a delete here removes the entry from the
 * caller's list too.
 */
public class DynamicBlogAdapter  extends BaseAdapter{

    private LayoutInflater mInflater;
    private List<VTimage> objects;
    private Context context;
    private API cloudAPI;
    /**
     * Holds only the most recently built row, because every getView call overwrites it.
     */
    private View itemView;
    private User user;
    private Resources resources;
    /**
     * The remark panel, its text field and the list view all belong to the host activity; the
     * adapter only shows, focuses and scrolls them.
     */
    private RelativeLayout remarkInputPanel;
    private EditText inputRemarks;
    private ListView listView;
    private RelativeLayout blog_bigImage_layout;

    /**
     * The inflater comes from the given context, and the same context later starts activities and
     * builds AlertDialogs, which need an Activity context to show.
     */
    public DynamicBlogAdapter(API api, Context context, List<VTimage> objects, User user, Resources resources,
                              RelativeLayout remarkInputPanel, ListView listView, EditText remarksTField) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.objects = objects;
        this.context = context;
        this.cloudAPI = api;
        this.user = user;
        this.resources = resources;
        this.remarkInputPanel = remarkInputPanel;
        this.listView = listView;
        this.inputRemarks = remarksTField;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Any exception while building the row is logged and null is returned in place of a view.
        // Null content shows as empty text, and a non-numeric timestamp leaves the time blank.
        try {
            // Each call inflates a fresh row with no parent and never reuses convertView, so a row
            // is rebuilt every time it is shown.
            final VTimage vtImage = objects.get(position);

            //load blogger user image
            itemView = mInflater.inflate(R.layout.dynamic_blogs_details, null);
            final LinearLayout contentLayout = itemView.findViewById(R.id.dynamicBlog_Content_LinearLayout);

            ImageView userImage = itemView.findViewById(R.id.dynamicBlog_userImage);
            userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    goToContactSetting(position);
                }
            });
            // The avatar URL is the server URL, then /getImage/, then the blogger ID, then a fixed
            // suffix; DownloadImageTask gets both the URL and the target view.
            String userImLink =cloudAPI.getServerURL() + "/getImage/" + vtImage.getBloggerID() + "*80.jpg/";
            new DownloadImageTask(
                    userImage).execute(userImLink);

            //load blogger user name
            TextView userName = new TextView(context);
            userName.setTextSize(18);
            userName.setTypeface(null, Typeface.BOLD);
            userName.setTextColor(Color.parseColor("#006699"));
            userName.setText(vtImage.getFirstName() + " " + vtImage.getLastName());
            userName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    goToContactSetting(position);
                }
            });
            //load content
            final TextView blogContent = new TextView(context);
            blogContent.setTextSize(18);
            blogContent.setTextColor(Color.parseColor("#000000"));
            blogContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // The click handler below reads this tag back to find which blog to open.
            blogContent.setTag(Integer.valueOf(position));
            String content = vtImage.getContent() == null ? "" : vtImage.getContent();
            // Text longer than 120 characters is cut to its first 45, greyed and made tappable.
            // For example, a 200-character post shows 45 characters, and a tap opens
            // ShowBlogContentActivity with the blog ID and the full text. Text of 120 characters
            // or fewer is shown whole and has no click handler.
            if(content.length() > 120 ) {
                content = content.substring(0, 45);
                blogContent.setBackgroundColor(Color.parseColor("#c9c7c7"));
                blogContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = (int) view.getTag();
                        VTimage selectedBlog = objects.get(i);

                        Intent contentIntent = new Intent(context.getApplicationContext(), ShowBlogContentActivity.class);
                        contentIntent.putExtra("com.braberex.blogid", selectedBlog.getBlogID());
                        contentIntent.putExtra("com.braberex.blogcontent", selectedBlog.getContent());	//get the original full content
                        context.startActivity(contentIntent); //new screen by intent
                    }
                });
            }else{
                blogContent.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            blogContent.setText(content);

            final FlexboxLayout imageLayout = new FlexboxLayout(context);
            imageLayout.setFlexWrap(FlexWrap.WRAP);
            imageLayout.setFlexDirection(FlexDirection.ROW);
            imageLayout.setAlignContent(AlignContent.STRETCH);
            int index = 0;

            // The counter stops the loop after nine thumbnails, but the total label still counts
            // every image. A post with 12 images shows 9 thumbnails and a total of 12.
            for (final BlogImage bImage: vtImage.getImageIDs()) {
                if(index == 9) break;  //only at most show 9 images
                final RoundRectCornerImageView thumbnailView = new RoundRectCornerImageView(context);
                // A tap opens ShowBlogBigImageActivity and passes both the tapped image and the
                // whole blog, so that screen can use the rest of the post as well.
                thumbnailView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent bigImageIntent = new Intent(context.getApplicationContext(), ShowBlogBigImageActivity.class);
                        bigImageIntent.putExtra("com.braberex.dynamicblog.adapter.blogimage", bImage);
                        // VTimage must stay Serializable, or putExtra cannot carry
                        // it.
                        bigImageIntent.putExtra("com.braberex.dynamicblog.adapter.vtimage", objects.get(position));
                        context.startActivity(bigImageIntent);
                    }
                });

                // Each thumbnail is 180 by 180 pixels, with 7 px side margins and 5 px top and
                // bottom margins. The flexbox's wrap mode moves thumbnails that do not fit onto
                // new rows.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(180, 180);
                //set the margins between images
                params.setMargins(7, 5, 7, 5);
                thumbnailView.setLayoutParams(params);
                thumbnailView.setBackgroundResource(R.drawable.roundcorner_image);
                imageLayout.addView(thumbnailView);

                String imLink =cloudAPI.getServerURL() + "/getImage/" + bImage.getImageID() + "*100.jpg/"; //get image thumbnail for the blog
                new DownloadImageTask(
                        thumbnailView).execute(imLink);
                index ++;
            }

            int totalImages = vtImage.getImageIDs().size();
            TextView imageTotal = new TextView(context);
            imageTotal.setTextSize(14);
            imageTotal.setTextColor(Color.parseColor("#a3a2a2"));
            imageTotal.setText(resources.getString(R.string.total) + ": " + totalImages);

            //loading timestamp
            TextView timestamp = new TextView(context);
            timestamp.setTextSize(14);
            timestamp.setTextColor(Color.parseColor("#a3a2a2"));
            // Calendar.getInstance and SimpleDateFormat both use the device's default time zone,
            // so the same epoch value can show different clock times on different devices.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            // The timestamp is a string of epoch milliseconds. Anything else leaves the time
            // blank.
            try {
                cal.setTimeInMillis(Long.parseLong(vtImage.getTimestamp()));
                timestamp.setText(formatter.format(cal.getTime()));
            } catch (NumberFormatException e) {
                // no time to show
            }


            //loading delete button for removing blog
            TextView deleteTxView = new TextView(context);
            deleteTxView.setText(resources.getString(R.string.delete));
            deleteTxView.setTextSize(14);
            deleteTxView.setTextColor(Color.parseColor("#1109e8"));
            deleteTxView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Nothing is sent until the user confirms; cancel only closes the dialog and
                    // leaves the list unchanged.
                    new AlertDialog.Builder(context)
                            .setTitle(resources.getString(R.string.warning))
                            .setMessage(resources.getString(R.string.deleteconfirmation))
                            .setPositiveButton(context.getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // The request carries a new VTimage holding only the blog ID
                                    // and the current user's UUID. The entry is then removed from
                                    // the shared list and notifyDataSetChanged rebuilds the rows,
                                    // with every later item moving up one position.
                                    VTimage vtimage = objects.get(position);
                                    VTimage blogToDelete = new VTimage();
                                    blogToDelete.setBlogID(vtimage.getBlogID());
                                    blogToDelete.setUuid(user.getUuid());
                                    cloudAPI.deleteBlog(blogToDelete);
                                    objects.remove(position);
                                    notifyDataSetChanged();
                                    itemView.invalidate();
                                }
                            })

                            .setNegativeButton(context.getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    //do nothing
                                }
                            })
                            .create()

                            .show();
                }
            });

            //give remarks button
            TextView remarksTxView = new TextView(context);
            remarksTxView.setText(resources.getString(R.string.give_remarks));
            remarksTxView.setPadding(150,0,0,0);
            remarksTxView.setTextSize(14);
            remarksTxView.setGravity(Gravity.RIGHT);
            remarksTxView.setTextColor(Color.parseColor("#1109e8"));
            remarksTxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The IDs are broadcast first, so the activity knows where the next remark
                    // goes before its panel appears. Then the list scrolls to this row, the panel
                    // is shown, the field takes focus and the soft keyboard is requested.
                    passBlogIDToActivity(objects.get(position).getBlogID(), objects.get(position).getBloggerID());
                    listView.smoothScrollToPosition(position); //scroll to the list item
                    remarkInputPanel.setVisibility(View.VISIBLE);
                    inputRemarks.requestFocus();
                    //show keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputRemarks, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            contentLayout.addView(userName);
            // An empty post shows no text view. Null content counts as empty.
            if(!content.equals("")) {
                contentLayout.addView(blogContent);
            }

            // Posts with no images get neither the thumbnail grid nor the total label.
            if (vtImage.getImageIDs().size() > 0) {
                contentLayout.addView(imageLayout);
                contentLayout.addView(imageTotal);
            }

            // The delete link appears only on posts whose blogger ID equals the current user's
            // UUID.
            if(user.getUuid().equals(vtImage.getBloggerID())) {
                contentLayout.addView(deleteTxView);
            }

            // The timestamp and, for a logged-in user, the remarks link share one full-width
            // horizontal row. The link's 150 px left padding and right gravity keep it apart from
            // the time.
            LinearLayout timestampRow = new LinearLayout(context);
            LinearLayout.LayoutParams timestampRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            timestampRow.setLayoutParams(timestampRowParams);
            timestampRow.setOrientation(LinearLayout.HORIZONTAL);
            timestampRow.addView(timestamp);

            //only logined user can give remarks
            if(user.isLogin()) {
                timestampRow.addView(remarksTxView);
            }

            contentLayout.addView(timestampRow);

            //list the remarks of this blog
            for (final BlogRemarkView remark: objects.get(position).getRemarks()) {
                // Each remark becomes a vertical block: the bold remarker name, which opens that
                // remarker's contact screen when tapped, above the remark text.
                LinearLayout remarkLayout = new LinearLayout(context);
                remarkLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 5, 0, 5);
                remarkLayout.setLayoutParams(params);

                TextView remarkProviderView = new TextView(context);
                remarkProviderView.setTextSize(14);
                remarkProviderView.setTypeface(null, Typeface.BOLD);
                remarkProviderView.setTextColor(Color.parseColor("#006699"));
                remarkProviderView.setText(remark.getRemarkerFirstName() + " " + remark.getRemarkerLastName() + ": ");
                remarkProviderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToContactSettingFromRemark(remark.getRemarkerID());
                    }
                });
                remarkLayout.addView(remarkProviderView);

                TextView remarkContentView = new TextView(context);
                remarkContentView.setText(remark.getContent());
                remarkContentView.setTextSize(13);
                remarkContentView.setTextColor(Color.parseColor("#000000"));
                remarkLayout.addView(remarkContentView);

                contentLayout.addView(remarkLayout);
            }
        } catch (Exception e) {
            Log.e("DynamicBlogAdapter:",String.valueOf(e));
            return null;
        }
        return itemView;
    }

    /**
     * Sends the IDs as a local in-process broadcast with action custom-message.
     * DynamicBlogsActivity's receiver stores them for submitRemarks; if no receiver is registered,
     * the broadcast reaches nobody.
     */
    public void passBlogIDToActivity(String blogID, String bloggerID) {
        Intent intent = new Intent("custom-message");
        intent.putExtra("blogID", blogID);
        intent.putExtra("bloggerID", bloggerID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The blogger is looked up by position when the tap happens, not when the row was built.
     */
    private void goToContactSetting(int position) {
        Intent intent = new Intent(context.getApplicationContext(), ContactSettingActivity.class);
        intent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", objects.get(position).getBloggerID());
        context.startActivity(intent);
    }

    /**
     * Uses the same extra key as goToContactSetting, so the contact screen receives a remarker ID
     * exactly as it receives a blogger ID.
     */
    private void goToContactSettingFromRemark(String remarkerID) {
        Intent intent = new Intent(context.getApplicationContext(), ContactSettingActivity.class);
        intent.putExtra("com.braberex.dynamicblog.adapter.bloggerID", remarkerID);
        context.startActivity(intent);
    }
}
