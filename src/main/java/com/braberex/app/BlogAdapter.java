/*
 * Feeds a ListView with one row per VTimage blog entry, each built from scratch in getView out of
 * an inflated layout plus views made in code. The constructor keeps the entry list, the API
 * client, the current user and the host screen's remark panel, list and input box, and the click
 * handlers use all of them later. Thumbnails are fetched through DownloadImageTask from URLs built
 * on the API server URL, and taps open other activities, either directly or through OpenActivity.
 * Deleting calls the API and then removes the entry from the same list the caller passed in.
 * Choosing to remark broadcasts the blog id locally and opens the shared input panel.
 */
package com.braberex.app;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.AlignContent;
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

public class BlogAdapter extends BaseAdapter {

    /**
     * This is the caller's own list, not a copy, so the delete handler's removal is visible to the
     * caller as well.
     */
    private List<VTimage> objects;
    private LayoutInflater mInflater;
    private Context context;
    private API cloudAPI;
    private User user;
    private Resources resources;
    /**
     * Compared with the current user's uuid in getView, so the delete link appears on every row or
     * on none.
     */
    private String bloggerID;
    private String fullName;
    /**
     * This field and the next two are views owned by the hosting screen: the remark link scrolls
     * listView, shows remarkInputPanel and focuses inputRemarks, so all three must already be laid
     * out there.
     */
    private RelativeLayout remarkInputPanel;
    private ListView listView;
    private EditText inputRemarks;
    /**
     * Holds the row built by the most recent getView call. Each call overwrites it, and the delete
     * handler invalidates whatever it holds at that moment.
     */
    private View view;

    public BlogAdapter(API cloudAPI, Context context, List<VTimage> blogs, User user,
                       Resources resources,String fullName,String bloggerID,RelativeLayout remarkInputPanel,
                        ListView list,EditText inputRemarks) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        objects = blogs;
        this.context = context;
        this.cloudAPI = cloudAPI;
        this.user = user;
        this.resources = resources;
        this.fullName = fullName;
        this.bloggerID= bloggerID;
        this.remarkInputPanel = remarkInputPanel;
        this.listView=list;
        this.inputRemarks=inputRemarks;
    }

    @Override
    public int getCount() {
        // Reads the list size live, so after a delete followed by notifyDataSetChanged the
        // ListView sees one row fewer.
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift down by one for every entry after a deleted one.
        return position;
    }

    /**
     * Builds a new row on every call (convertView is not reused). Views are added in a fixed
     * order: text, thumbnails and total, timestamp, delete link, remark link, then remarks. Null
     * content shows as empty text. Any exception is logged, and the row comes back as null.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final VTimage timage = objects.get(position);
            // Inflated with a null parent, so the XML root's layout params are not applied, and
            // every call gets a fresh view with no state left over from another position.
            view = mInflater.inflate(R.layout.blogs_details, null);

            LinearLayout pagePanel = view.findViewById(R.id.blog_Content_LinearLayout);

            TextView contentView = new TextView(context);
            contentView.setTextSize(18);
            contentView.setTextColor(Color.parseColor("#000000"));

            contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            String content = timage.getContent() == null ? "" : timage.getContent();

            // Only text longer than 120 characters is cut, and then down to its first 45. For
            // example, 200 characters show as 45 on grey, and a tap opens the full text, while 100
            // characters show whole with no tap action.
            if (content.length() > 120) {
                content = content.substring(0,45);
                contentView.setBackgroundColor(Color.parseColor("#c9c7c7"));
                // The listener reads the position back from this tag rather than from the
                // enclosing variable.
                contentView.setTag(position);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        VTimage timage = objects.get(position);

                        Intent intent = new Intent(context.getApplicationContext(), ShowBlogContentActivity.class);
                        intent.putExtra("com.braberex.blogid", timage.getBlogID());
                        intent.putExtra("com.braberex.blogcontent", timage.getContent());
                        context.startActivity(intent);
                    }
                });
            } else {
                contentView.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            contentView.setText(content);

            FlexboxLayout flexboxPanel = new FlexboxLayout(context);
            flexboxPanel.setFlexWrap(FlexWrap.WRAP);
            flexboxPanel.setAlignContent(AlignContent.CENTER);

            // Counts the thumbnails added so far; the loop stops once 9 are shown. For example, 12
            // images give 9 thumbnails, while the total line below still reads 12.
            int i = 0;
            for (final BlogImage blogImage : timage.getImageIDs()) {
                if (i == 9) { // Don't show all images
                    break;
                } else {
                    final RoundRectCornerImageView thumbnailView = new RoundRectCornerImageView(context);
                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context.getApplicationContext(), ShowBlogBigImageActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.putExtra("com.braberex.dynamicblog.adapter.blogimage", blogImage);
                            // The big-image screen gets both the tapped image and its whole entry,
                            // looked up by position when the tap happens.
                            intent.putExtra("com.braberex.dynamicblog.adapter.vtimage", objects.get(position));

                            new OpenActivity(context, intent).execute();
                        }
                    });

                    // Fixed 180 by 180 pixel size with small margins, so the flexbox wraps
                    // thumbnails into rows of equal tiles.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            180, 180);
                    params.setMargins(7, 5, 7, 5);

                    thumbnailView.setBackgroundResource(R.drawable.roundcorner_image);
                    thumbnailView.setLayoutParams(params);

                    flexboxPanel.addView(thumbnailView);

                    // The image id and a fixed suffix form the path. ContactAdapter builds the
                    // same pattern with a friend id and a different suffix.
                    String imageServerURL = cloudAPI.getServerURL() + "/getImage/" + blogImage.getImageID() +
                            "*100.jpg" + "/";

                    //Pass the imageView , url to AsyncTask
                    new DownloadImageTask(thumbnailView).execute(imageServerURL);
                    i++;
                }
            }
            // Counts every image of the entry, not only the up to 9 that were drawn.
            int numberOfTotal = timage.getImageIDs().size();
            TextView totalView = new TextView(context);
            totalView.setTextSize(14);
            totalView.setTextColor(Color.parseColor("#a3a2a2"));
            totalView.setText(resources.getString(R.string.total) + ": " + numberOfTotal);

            final TextView timestampView = new TextView(context);
            timestampView.setTextSize(14);
            timestampView.setTextColor(Color.parseColor("#a3a2a2"));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            // The timestamp is a string of epoch milliseconds. A non-numeric value leaves the
            // time blank.
            try {
                // Long.parseLong also throws NumberFormatException on null, so a missing timestamp
                // leaves the text blank too. The time is shown in the device's default time zone.
                calendar.setTimeInMillis(Long.parseLong(timage.getTimestamp()));
                timestampView.setText(simpleDateFormat.format(calendar.getTime()));
            } catch (NumberFormatException e) {
                // no time to show
            }

            TextView deleteBlogView = new TextView(context);
            deleteBlogView.setText(resources.getString(R.string.delete));
            deleteBlogView.setTextSize(14);
            deleteBlogView.setTextColor(Color.parseColor("#1109e8"));
            deleteBlogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // Nothing is deleted unless OK is pressed; Cancel only closes the dialog.
                    builder.setTitle(resources.getString(R.string.warning))
                            .setMessage(resources.getString(R.string.deleteconfirmation))
                            .setPositiveButton(context.getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    VTimage removedObj = objects.get(position);
                                    // deleteBlog gets a fresh VTimage carrying only the blog id
                                    // and the current user's uuid.
                                    VTimage blogToDelete = new VTimage();
                                    blogToDelete.setBlogID(removedObj.getBlogID());
                                    blogToDelete.setUuid(user.getUuid());
                                    cloudAPI.deleteBlog(blogToDelete);
                                    // Remove the object from list
                                    objects.remove(position);
                                    notifyDataSetChanged();
                                    view.invalidate();
                                }
                            })
                            .setNegativeButton(context.getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog

                                }
                            });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            TextView giveRemarksView = new TextView(context);
            giveRemarksView.setText(resources.getString(R.string.give_remarks));
            giveRemarksView.setTextSize(14);
            giveRemarksView.setTextColor(Color.parseColor("#1109e8"));
            giveRemarksView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The blog id is broadcast first, so any receiver registered for
                    // "blog-custom-message" knows which entry the typed remark belongs to. Then
                    // the list scrolls to the row and the input panel is shown.
                    passBlogIDToActivity(objects.get(position).getBlogID());
                    listView.smoothScrollToPosition(position);
                    remarkInputPanel.setVisibility(View.VISIBLE);
                    inputRemarks.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT is a soft request to open the keyboard; the requestFocus just
                    // above gives it the input box as its target.
                    imm.showSoftInput(inputRemarks, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // Views go in only when they have content: text only when it is not empty, and
            // thumbnails plus total only when the entry has images.
            if (!content.equals("")) {
                pagePanel.addView(contentView);
            }

            if (timage.getImageIDs().size() > 0) {
                pagePanel.addView(flexboxPanel);
                pagePanel.addView(totalView);
            }
            pagePanel.addView(timestampView);
            // The delete link shows only when the current user is the blogger whose page this is.
            // A null uuid throws here and, through the catch below, the row comes back null.
            if (user.getUuid().equals(bloggerID)) {
                pagePanel.addView(deleteBlogView);
            }
            // The remark link is offered only to a logged-in user.
            if(user.isLogin()) {
                pagePanel.addView(giveRemarksView);
            }

            // Each remark becomes a full-width vertical block with the remarker's bold name above
            // the remark text, appended after the links in list order.
            for (final BlogRemarkView remark:objects.get(position).getRemarks()) {
                LinearLayout remarkLayout = new LinearLayout(context);
                remarkLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                linearParam.setMargins(0, 5, 0, 5);
                remarkLayout.setLayoutParams(linearParam);

                TextView remarkerFullNameView = new TextView(context);
                remarkerFullNameView.setTextSize(14);
                remarkerFullNameView.setTypeface(null, Typeface.BOLD);
                remarkerFullNameView.setTextColor(Color.parseColor("#006699"));
                remarkerFullNameView.setText(remark.getRemarkerFirstName() + " " + remark.getRemarkerLastName()+": ");
                remarkerFullNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the name opens the contact page of that remarker.
                        goToContactSettingFromRemark(remark.getRemarkerID());
                    }
                });
                remarkLayout.addView(remarkerFullNameView);

                TextView remarkContentView = new TextView(context);
                remarkContentView.setText(remark.getContent());
                remarkContentView.setTextSize(13);
                remarkContentView.setTextColor(Color.parseColor("#000000"));
                remarkLayout.addView(remarkContentView);

                pagePanel.addView(remarkLayout);
            }
        }catch (Exception e){
            Log.e("DynamicBlogAdapter:",String.valueOf(e));
            return null;
        }

        return view;
    }

    /**
     * Opens the contact page of the entry's blogger through OpenActivity with CLEAR_TOP, using the
     * same extra key that ContactSettingActivity is given elsewhere in this code.
     */
    private void goToContactSetting(int position){
        Intent intent = new Intent(context.getApplicationContext(), ContactSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.braberex.dynamicblog.adapter.bloggerID",objects.get(position).getBloggerID());
        new OpenActivity(context, intent).execute();
    }

    /**
     * Unlike goToContactSetting, this starts the activity directly from the context and adds no
     * intent flags.
     */
    private void goToContactSettingFromRemark(String remarkerID){
        Intent intent = new Intent(context.getApplicationContext(), ContactSettingActivity.class);
        intent.putExtra("com.braberex.dynamicblog.adapter.bloggerID",remarkerID);
        context.startActivity(intent);
    }

    /**
     * A local broadcast with action "blog-custom-message" and extra "adapter-blogID". It reaches
     * only receivers registered with LocalBroadcastManager in this app process for that action.
     */
    public void passBlogIDToActivity(String blogID) {
        //send data to activity
        Intent intent = new Intent("blog-custom-message");
        intent.putExtra("adapter-blogID", blogID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
