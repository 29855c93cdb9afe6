/*
 * Lets the signed-in user compose a blog post from text and images, uploading each image to the
 * server as soon as it is picked or shot and saving the post with an optional reverse-geocoded
 * location. onCreate loads the API client and the stored user, starts a location lookup, creates
 * one blogID and wires the buttons. Taking or choosing a photo goes through a runtime permission
 * check, then startActivityForResult. onActivityResult uploads the file and appends its server id
 * to imageIDs and the thumbnail strip. Thumbnails open a full-size viewer where swipes move
 * currentIndex through imageIDs and delete removes an image from server and list, while
 * publishBlog sends blogID, the latest kept image id, the text and any address fields.
 */
package com.braberex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.jsibbold.zoomage.ZoomageView;
import com.braberex.api.handler.API;
import com.braberex.model.User;
import com.braberex.model.VTimage;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CreateBlogActivity extends AppCompatActivity {
    /**
     * Request codes that route results back to this screen: the two activity codes are passed to
     * startActivityForResult, the two permission codes to requestPermissions.
     */
    private static final int CHOOSE_IMAGE = 1003;
    private static final int IMAGE_CAPTURE_CODE = 1001;
    private static final int CAMERA_PERMISSION_CODE = 1000;
    private static final int READ_PERMISSION_CODE = 1002;
    /**
     * MediaStore row created by openCamera just before the camera starts. onActivityResult falls
     * back to it when the result Intent carries no URI, so it must be set before that result
     * arrives.
     */
    private Uri camera_image_uri;

    /**
     * Generated once per screen in onCreate. Every upload param and the saved blog carry it, which
     * ties the uploaded images to this post.
     */
    private String blogID;
    private RelativeLayout createBlog_image_control_panel;
    private EditText createBlog_message_MiltiLineEdtTxt;
    private FlexboxLayout createBlog_Image_FlowLayout;

    private RelativeLayout createBlogImageEditor_bigImage_layout;
    private TextView createBlogImageEditor_numberCount_TxtView;
    private ZoomageView createBlogImageEditor_blog_BigImageView;

    /**
     * Stays null until the UserLocation callback delivers a fix; publishBlog then leaves out
     * coordinates and address.
     */
    private Location location;
    /**
     * Server ids of the uploaded images in upload order. A thumbnail's tag and currentIndex are
     * both positions in this list.
     */
    private List<String> imageIDs;
    /**
     * Position in imageIDs shown by the full-size viewer; set by a thumbnail tap, by swipes and
     * after a delete.
     */
    private int currentIndex;

    /**
     * Null before the first successful upload and again after the last image is deleted.
     * publishBlog reads null with empty text as nothing to post.
     */
    private String imageID;
    private API cloudAPI;
    private DatabaseAccess dbAccess;
    private User dbUser;
    /**
     * Request code sent with the location permission request in initLocationManager.
     */
    private int LOCATION_PERMISSION_CODE = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_blog);

        // initApp has to run first: blogID below comes from cloudAPI, and the handlers read
        // dbUser.
        initApp();
        initLocationManager();

        blogID = cloudAPI.getUUID();
        imageIDs = new ArrayList<String>();

        this.createBlog_image_control_panel = findViewById(R.id.createBlog_image_control_panel);
        // The take/choose panel and the full-size viewer start hidden and are shown only on
        // demand.
        this.createBlog_image_control_panel.setVisibility(View.INVISIBLE);
        this.createBlogImageEditor_bigImage_layout = findViewById(R.id.createBlogImageEditor_bigImage_layout);
        this.createBlogImageEditor_bigImage_layout.setVisibility(View.INVISIBLE);
        this.createBlogImageEditor_numberCount_TxtView = findViewById(R.id.createBlogImageEditor_numberCount_TxtView);

        this.createBlogImageEditor_blog_BigImageView = findViewById(R.id.createBlogImageEditor_blog_BigImageView);
        // A right swipe steps back and a left swipe steps forward through imageIDs via
        // getNextIndex, which stops at either end. Each swipe reloads the full image and the
        // counter. Example: with 3 images at index 2, a left swipe keeps index 2.
        this.createBlogImageEditor_blog_BigImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {

            }

            public void onSwipeRight() {
                currentIndex = getNextIndex(false);
                String imageurl = cloudAPI.getServerURL() + "/getImage/" + imageIDs.get(currentIndex) + ".jpg" + "/";
                new DownloadImageTask( createBlogImageEditor_blog_BigImageView).execute(imageurl);
                // The counter is 1-based; index 1 of 3 images shows "2/3".
                createBlogImageEditor_numberCount_TxtView.setText((currentIndex+1)+"/"+imageIDs.size());
            }

            public void onSwipeLeft() {
                currentIndex=getNextIndex(true);
                System.out.println("Left"+currentIndex);
                String imageurl = cloudAPI.getServerURL() + "/getImage/" + imageIDs.get(currentIndex) + ".jpg" + "/";
                new DownloadImageTask( createBlogImageEditor_blog_BigImageView).execute(imageurl);
                createBlogImageEditor_numberCount_TxtView.setText((currentIndex+1)+"/"+imageIDs.size());
            }

            public void onSwipeBottom() {

            }

        });

        this.createBlog_message_MiltiLineEdtTxt = findViewById(R.id.createBlog_message_MiltiLineEdtTxt);
        this.createBlog_Image_FlowLayout = findViewById(R.id.createBlog_Image_FlowLayout);
        // Wrapping lets the thumbnails flow onto further rows instead of one long line.
        this.createBlog_Image_FlowLayout.setFlexWrap(FlexWrap.WRAP);
        this.createBlog_Image_FlowLayout.setAlignContent(AlignContent.CENTER);

        ImageButton createBlog_close_btn = findViewById(R.id.createBlog_close_btn);
        createBlog_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // take photo button event
        RoundRectCornerImageView createBlog_takePhoto_ImageBtn = findViewById(R.id.createBlog_takePhoto_ImageBtn);
        createBlog_takePhoto_ImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only reveals the panel; openCamera and chooseImage hide it again when they
                // launch.
                createBlog_image_control_panel.setVisibility(View.VISIBLE);
            }
        });

        Button createBlog_photo_cancelBtn = findViewById(R.id.createBlog_photo_cancelBtn);
        createBlog_photo_cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createBlog_image_control_panel.setVisibility(View.INVISIBLE);
            }
        });

        Button createBlog_takePhotoBtn = findViewById(R.id.createBlog_takePhotoBtn);
        createBlog_takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runtime checks run only on API 23 and above. When either CAMERA or
                // WRITE_EXTERNAL_STORAGE is missing, both are requested, and a grant continues in
                // onRequestPermissionsResult instead of here.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (CreateBlogActivity.this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                            CreateBlogActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    {
                        String[] permission = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permission,CAMERA_PERMISSION_CODE);
                    }
                    else {
                        openCamera();
                    }
                }
                else {
                    openCamera();
                }
            }
        });

        Button createBlog_choosePhotoBtn = findViewById(R.id.createBlog_choosePhotoBtn);
        createBlog_choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern for the gallery, gated on READ_EXTERNAL_STORAGE; a grant continues
                // in onRequestPermissionsResult.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (CreateBlogActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    {
                        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        requestPermissions(permission,READ_PERMISSION_CODE);
                    }
                    else {
                        chooseImage();
                    }
                }
                else {
                    chooseImage();
                }
            }
        });

        Button createBlog_publish_btn = findViewById(R.id.createBlog_publish_btn);
        createBlog_publish_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publishBlog();
            }
        });

        ImageButton createBlogImageEditor_bigimage_cancelBtn = findViewById(R.id.createBlogImageEditor_bigimage_cancelBtn);
        createBlogImageEditor_bigimage_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createBlogImageEditor_bigImage_layout.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton createBlogImageEditor_deleteBtn = findViewById(R.id.createBlogImageEditor_deleteBtn);
        createBlogImageEditor_deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }



    /**
     * Returns the neighbour of currentIndex without changing it: true means +1, false means -1,
     * clamped to the range 0 to size-1. Example: with 3 images, currentIndex 2 and true gives 3,
     * clamped to 2. currentIndex 0 and false gives -1, clamped to 0.
     */
    public int getNextIndex(boolean isleft)
    {
        int nxt=0;

        if(isleft)
        {
            nxt=currentIndex+1;

            if(nxt>imageIDs.size()-1)
                nxt=imageIDs.size()-1;
        }
        else
        {
            nxt=currentIndex-1;

            if(nxt<0)
                nxt=0;
        }

        return nxt;
    }

    /**
     * The picker accepts any image type. Its result arrives in onActivityResult, where
     * data.getData() carries the chosen URI.
     */
    private void chooseImage() {
        createBlog_image_control_panel.setVisibility(View.INVISIBLE);
        Intent image = new Intent(Intent.ACTION_PICK);
        image.setType("image/*");
        startActivityForResult(image, CHOOSE_IMAGE);
    }

    /**
     * Returns the DATE_TAKEN column. It reads the id after the last ':' in the first
     * column of the first row, then looks that id up in the MediaStore images table.
     */
    private String getImageDateTaken(Uri uri)
    {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + "=?", new String[]{document_id}, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        String date = cursor.getString(column_index);
        cursor.close();
        return date;
    }

    /**
     * An empty MediaStore entry is created first and passed as EXTRA_OUTPUT so the camera writes
     * the picture there. The URI is kept in camera_image_uri because the camera result Intent may
     * carry no URI of its own.
     */
    private void openCamera() {
        createBlog_image_control_panel.setVisibility(View.INVISIBLE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,"New Photo");
        values.put(MediaStore.Images.Media.DESCRIPTION,"From Camera");
        camera_image_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,camera_image_uri);
        startActivityForResult(cameraIntent,IMAGE_CAPTURE_CODE);
    }

    /**
     * A camera grant opens the camera and a read grant opens the gallery. Other request codes end
     * after the super call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openCamera();
            }
            else {
                Toast.makeText(this,"Permission denied ....",Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == READ_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results skip everything. The request code is not consulted: the image source is
        // chosen by whether the result Intent holds a URI. A gallery pick has one; otherwise the
        // URI prepared by openCamera is used.
        if(resultCode == RESULT_OK || resultCode==IMAGE_CAPTURE_CODE){
            try {
                Uri file_uri;

                if(data!=null && data.getData()!=null)
                {
                    file_uri = data.getData(); //The uri with the location of the file
                }
                else {
                    file_uri = camera_image_uri;
                }

                // A fresh server-side id for each image. The field keeps the most recent one
                // uploaded, which publishBlog sends.
                String newImageID = cloudAPI.getUUID();
                // Semicolon-joined upload parameter: user uuid, blog id, new image id and a
                // literal 1, e.g. "u1;b1;i1;1".
                String param = dbUser.getUuid() + ";" + blogID + ";" + newImageID + ";1";
                String uploadUrl = cloudAPI.getServerURL() + "/uploadBlogImage/";

                // Opens the content URI read-only and hands its stream to uploadPhoto. A missing
                // file throws here and lands in the catch.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(file_uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                FileInputStream fileInputStream = new FileInputStream(fileDescriptor);

                cloudAPI.uploadPhoto(fileInputStream,uploadUrl,param);
                // Kept only once the upload has gone through.
                this.imageID = newImageID;
                imageIDs.add(imageID);

                // The new thumbnail's index is size-1, the slot of the id just appended, so its
                // tag matches its place in imageIDs.
                addImageIntoFlowlayout(this.imageID, imageIDs.size()-1);
            }
            catch (Exception ex)
            {
                ex.getMessage();
                // Any failure in opening, uploading or adding is logged and reported with a toast;
                // imageIDs and imageID stay as they were.
                Log.e("CreateBlog: ",String.valueOf(ex));
                Toast.makeText(this, getApplicationContext().getString(R.string.failedmessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a 150x150 px rounded thumbnail with 7 px side and 5 px vertical margins and tags it
     * with index. A tap reads the tag back into currentIndex, so the tag must equal the image's
     * position in imageIDs. The request uses the "*100.jpg" suffix, while the full-size viewer
     * asks for plain ".jpg".
     */
    private void addImageIntoFlowlayout(String imageid, int index)
    {
        RoundRectCornerImageView userBlogImageView = new RoundRectCornerImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(150,150);
        layoutParams.setMargins(7,5,7,5);
        userBlogImageView.setLayoutParams(layoutParams);

        userBlogImageView.setBackgroundResource(R.drawable.roundcorner_image);
        createBlog_Image_FlowLayout.addView(userBlogImageView);

        userBlogImageView.setTag(index);
        userBlogImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentIndex = (int) v.getTag();

                String imageid = imageIDs.get(currentIndex);

                showBigImageEditor(imageid,currentIndex);
            }
        });

        String imageurl = cloudAPI.getServerURL() + "/getImage/" + imageid + "*100.jpg" + "/";
        new DownloadImageTask(userBlogImageView).execute(imageurl);
    }

    /**
     * The OK button moves to DynamicBlogsActivity with CLEAR_TOP through OpenActivity; the dialog
     * has no other button.
     */
    private void showIsDoneDialog(String title, String message) {
        AlertDialog diaBox = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent blogIntent = new Intent(getApplicationContext(), DynamicBlogsActivity.class);
                        blogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        new OpenActivity(CreateBlogActivity.this, blogIntent).execute();
                    }
                })
                .create();
        diaBox.show();
    }

    /**
     * On OK, the image at currentIndex is deleted on the server and removed from imageIDs. The
     * viewer then shows getNextIndex(true) from the same index. Example: [a,b,c] deleting b at 1
     * gives [a,c], min(2,1)=1, showing c. Deleting c at 2 gives [a,b], min(3,1)=1, showing b.
     */
    private void showDeleteDialog() {
        AlertDialog diaBox = new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.warning))
                .setMessage(getApplicationContext().getString(R.string.deleteconfirmation))
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VTimage vtimage = new VTimage();
                        vtimage.setImageID(imageIDs.get(currentIndex));
                        vtimage.setUuid(dbUser.getUuid());
                        cloudAPI.deleteBlogImage(vtimage);
                        imageIDs.remove(currentIndex);
                        // publishBlog sends the most recent image that is still kept.
                        imageID = imageIDs.isEmpty() ? null : imageIDs.get(imageIDs.size() - 1);
                        // Repainting re-tags the thumbnails, because each thumbnail after the
                        // removed one moved down a position.
                        repaintFlowLayout();

                        if(imageIDs.size()==0)
                        {
                            createBlogImageEditor_bigImage_layout.setVisibility(View.INVISIBLE);
                        }
                        else {
                            currentIndex = getNextIndex(true);
                            String imageid = imageIDs.get(currentIndex);
                            showBigImageEditor(imageid,currentIndex);
                        }
                    }
                })
                .setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        diaBox.show();
    }

    /**
     * Rebuilds every thumbnail in list order, so tags again equal positions; each one downloads
     * its image anew.
     */
    public void repaintFlowLayout()
    {
        createBlog_Image_FlowLayout.removeAllViews();
        for(int i=0 ; i<imageIDs.size(); i++)
        {
            String imageid = imageIDs.get(i);
            addImageIntoFlowlayout(imageid,i);
        }
    }
    /**
     * The currentIndex parameter shadows the field and only feeds the counter text; callers set
     * the field themselves.
     */
    private void showBigImageEditor(String imageid, int currentIndex)
    {
        createBlogImageEditor_bigImage_layout.setVisibility(View.VISIBLE);
        createBlogImageEditor_numberCount_TxtView.setText((currentIndex+1)+"/"+imageIDs.size());

        String imageurl = cloudAPI.getServerURL() + "/getImage/" + imageid + ".jpg" + "/";
        new DownloadImageTask(createBlogImageEditor_blog_BigImageView).execute(imageurl);
    }

    /**
     * Information only: the OK button just dismisses.
     */
    private void showFailedDialog(String title, String message) {
        AlertDialog diaBox = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        diaBox.show();
    }

    /**
     * dbUser comes from the local DatabaseAccess singleton; later code calls dbUser.getUuid()
     * without a null check.
     */
    public void initApp()
    {
        cloudAPI = new API();
        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        dbUser = dbAccess.getUser();
    }

    public void closeCurrentPage()
    {
        finish();
    }

    /**
     * Refuses only when no uploaded image is kept on this screen and the trimmed text is empty.
     * The saved content is the untrimmed text.
     */
    public void publishBlog()
    {
        // Trimming is used only for the emptiness test.
        String content = createBlog_message_MiltiLineEdtTxt.getText().toString().trim();
        // Whitespace-only text with no image is refused; the same text with at least one kept
        // image is posted.
        if(imageID==null && content.equals(""))
            showFailedDialog(getApplicationContext().getString(R.string.warning),getApplicationContext().getString(R.string.failedmessage));
        else {
            VTimage vtimage = new VTimage();
            vtimage.setBlogID(blogID);
            vtimage.setUuid(dbUser.getUuid());
            vtimage.setImageID(imageID);
            // Coordinates are set only once a fix has arrived; setLocation then adds the address
            // fields.
            if (location != null) {
                vtimage.setLatitude(BigDecimal.valueOf(location.getLatitude()));
                vtimage.setLongitude(BigDecimal.valueOf(location.getLongitude()));
            }
            setLocation(location, vtimage);
            vtimage.setContent(createBlog_message_MiltiLineEdtTxt.getText().toString());
            cloudAPI.saveBlog(vtimage);
            showIsDoneDialog(getApplicationContext().getString(R.string.message), getApplicationContext().getString(R.string.publishisdone));
        }
    }

    private void initLocationManager() {
        // Runs only on API 21 and above. If neither fine nor coarse location is granted, both are
        // requested and no lookup starts. Otherwise UserLocation fetches asynchronously and the
        // callback stores the fix in location.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if (
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        LOCATION_PERMISSION_CODE
                );
            } else {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location loc) {
                        location = loc;
                    }
                };
                UserLocation myLocation = new UserLocation(getApplicationContext());
                myLocation.getLocation(this, locationResult);
            }
        }
    }

    /**
     * Reverse-geocodes to at most one result. An IOException leaves addresses null, so no address
     * field is set. The street is the text before the first comma of the first address line, e.g.
     * "12 High St, Town" gives "12 High St". A blank first line falls back to the thoroughfare.
     */
    private void setLocation(Location location, VTimage vtimage)
    {
        if (location != null)
        {
            Geocoder geocoder = new Geocoder(this);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {

                for(int i=0; i<addresses.size(); i++)
                {
                    Address address = addresses.get(i);
                    String firstLine = address.getAddressLine(0);
                    if(firstLine!=null && firstLine.trim().equals("")==false)
                    {
                        String[] addLines = address.getAddressLine(0).split(",");
                        vtimage.setStreet(addLines[0]);
                    }
                    else
                    {
                        vtimage.setStreet(address.getThoroughfare());
                    }
                    vtimage.setCity(address.getLocality());
                    vtimage.setPostcode(address.getPostalCode());
                    vtimage.setCountry(address.getCountryName());
                }
            }
        }
    }
}
