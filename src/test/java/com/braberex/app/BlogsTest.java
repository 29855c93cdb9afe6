/*
 * Drives the blog screens end to end under Robolectric against a local test server. Each test
 * starts logged in as "Me", with the device at 52.37, 4.89 and camera and storage permissions
 * granted. It then composes, publishes, browses, comments on and deletes posts through clicks,
 * checking both the screens and what the server stores. Helpers make contacts, posts and remarks
 * directly through API, find rows and views by their text, pass each started intent through a
 * Parcel before opening it, and answer camera and gallery requests from the shared media store.
 * The fixed-address geocoder shadow gives every post the same place.
 */
package com.braberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.braberex.api.handler.API;
import com.braberex.model.BlogImage;
import com.braberex.model.BlogRemark;
import com.braberex.model.User;
import com.braberex.model.VTimage;
import com.braberex.server.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jsibbold.zoomage.ZoomageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Issue 8: blogs, from the main menu's blog buttons. */
@Config(shadows = AppTestBase.FixedAddressGeocoder.class)
public class BlogsTest extends AppTestBase {
    // Photos of different shapes, so a view shows which one it holds.
    private static final byte[] WIDE = BackendServer.png(64, 32, 0xCC0000);
    /**
     * WIDE is 64 pixels wide and TALL 32, so width() returning 64 or 32 tells which of the two an
     * image view holds.
     */
    private static final byte[] TALL = BackendServer.png(32, 64, 0x0000CC);

    private DeviceMediaStore photos;
    private User me;

    @Before
    public void device() {
        // Installed before the app starts so camera and gallery intents resolve against it; shoot
        // and pick write into this same instance.
        photos = installMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same coordinates post() saves, and the latitude later checked against what the
        // server stored.
        placeDeviceAt(52.37, 4.89);
        // Registered and logged in with first name "Me" and last name "Test", so own posts and
        // remarks appear as "Me Test".
        me = startLoggedIn("600000001");
    }

    // ---- 62-65 compose a post ----

    @Test
    public void attachPhotosFromCameraAndGallery() {
        CreateBlogActivity composer = openComposer();
        // A snapshot of the image keys before attaching, so only uploads made by this test are
        // counted.
        Set<String> before = new HashSet<>(server.images.keySet());

        composer.findViewById(R.id.createBlog_takePhoto_ImageBtn).performClick();
        // The photo button only opens the panel that offers camera and gallery; no screen is
        // started yet.
        assertEquals(View.VISIBLE, composer.findViewById(R.id.createBlog_image_control_panel).getVisibility());
        shoot(composer, WIDE);
        pick(composer, TALL);

        ViewGroup thumbnails = composer.findViewById(R.id.createBlog_Image_FlowLayout);
        assertEquals(2, thumbnails.getChildCount());
        // Thumbnails load asynchronously. Waiting for 64 then 32 also proves their order: the
        // camera photo first, then the gallery one.
        waitFor(() -> width(thumbnails.getChildAt(0)) == 64 && width(thumbnails.getChildAt(1)) == 32);
        Set<String> uploaded = new HashSet<>(server.images.keySet());
        uploaded.removeAll(before);
        // Both photos are on the server as soon as they are attached, before anything is
        // published.
        assertEquals(2, uploaded.size());
    }

    @Test
    public void swipesBrowseAttachedPhotos() {
        CreateBlogActivity composer = openComposer();
        shoot(composer, WIDE);
        shoot(composer, TALL);
        ZoomageView big = composer.findViewById(R.id.createBlogImageEditor_blog_BigImageView);
        TextView count = composer.findViewById(R.id.createBlogImageEditor_numberCount_TxtView);

        ((ViewGroup) composer.findViewById(R.id.createBlog_Image_FlowLayout)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, composer.findViewById(R.id.createBlogImageEditor_bigImage_layout).getVisibility());
        // The counter reads position/total, counting from 1.
        assertEquals("1/2", count.getText().toString());
        waitFor(() -> width(big) == 64);

        // A drag from x=300 to x=60, right to left, moves to the next photo.
        swipe(big, 300, 60);
        assertEquals("2/2", count.getText().toString());
        waitFor(() -> width(big) == 32);
        // Two fingers spreading apart must zoom without turning the page: the counter stays 2/2
        // and the scale factor rises above 1.
        pinch(big);
        assertEquals("2/2", count.getText().toString());
        assertTrue(big.getCurrentScaleFactor() > 1);
        // A drag from left to right, even while zoomed, goes back to the first photo.
        swipe(big, 60, 300);
        assertEquals("1/2", count.getText().toString());
        waitFor(() -> width(big) == 64);
    }

    @Test
    public void removeAttachedPhoto() {
        CreateBlogActivity composer = openComposer();
        Set<String> before = new HashSet<>(server.images.keySet());
        shoot(composer, WIDE);
        pick(composer, TALL);
        ViewGroup thumbnails = composer.findViewById(R.id.createBlog_Image_FlowLayout);

        thumbnails.getChildAt(0).performClick();
        composer.findViewById(R.id.createBlogImageEditor_deleteBtn).performClick();
        // Deleting asks for confirmation; nothing is removed until OK is pressed.
        confirm(composer.getString(R.string.deleteconfirmation));

        assertEquals(1, thumbnails.getChildCount());
        // The big view moves to the one remaining photo, now numbered 1 of 1.
        assertEquals("1/1", ((TextView) composer.findViewById(R.id.createBlogImageEditor_numberCount_TxtView)).getText().toString());
        waitFor(() -> width(composer.findViewById(R.id.createBlogImageEditor_blog_BigImageView)) == 32);
        Set<String> left = new HashSet<>(server.images.keySet());
        left.removeAll(before);
        // The removed photo's upload is deleted on the server too, so only the bytes of TALL
        // remain from this test.
        assertEquals(1, left.size());
        assertArrayEquals(TALL, server.images.get(left.iterator().next()));
    }

    @Test
    public void publishPostWithTwoPhotosAndOneWithTextOnly() {
        CreateBlogActivity composer = openComposer();
        shoot(composer, WIDE);
        pick(composer, TALL);
        ((EditText) composer.findViewById(R.id.createBlog_message_MiltiLineEdtTxt)).setText("Two photos");
        composer.findViewById(R.id.createBlog_publish_btn).performClick();
        confirm(composer.getString(R.string.publishisdone));
        // Publishing opens the feed and finishes the composer; both are checked before the second
        // post is made from the feed's own button.
        DynamicBlogsActivity feed = follow(DynamicBlogsActivity.class);
        waitFor(composer::isFinishing);

        feed.findViewById(R.id.dynamicBlog_createBlog_ImgageBtn).performClick();
        composer = follow(CreateBlogActivity.class);
        ((EditText) composer.findViewById(R.id.createBlog_message_MiltiLineEdtTxt)).setText("Only words");
        composer.findViewById(R.id.createBlog_publish_btn).performClick();
        confirm(composer.getString(R.string.publishisdone));
        feed = follow(DynamicBlogsActivity.class);
        // The feed lists both posts made in this test.
        assertEquals(2, ((ListView) feed.findViewById(R.id.dynamicBlog_listView)).getAdapter().getCount());

        List<VTimage> posts = new API().getBlogsByBloggerID(me.getUuid(), me.getUuid(), "Registered");
        assertEquals(2, posts.size());
        // The server returns the newest post first, so the text-only post made second is at index
        // 0.
        assertEquals("Only words", posts.get(0).getContent());
        assertEquals(0, posts.get(0).getImageIDs().size());
        assertEquals("Two photos", posts.get(1).getContent());
        assertEquals(2, posts.get(1).getImageIDs().size());
        JsonObject saved = serverBlogs(posts.get(1).getBlogID());
        // Latitude comes from the device fix. The stored street "Dam 1" is the geocoder's line
        // "Dam 1, Amsterdam" up to its first comma, and city and country come from the address's
        // locality and country name.
        assertEquals(52.37, saved.get("latitude").getAsDouble(), 1e-9);
        assertEquals("Dam 1", saved.get("street").getAsString());
        assertEquals("Amsterdam", saved.get("city").getAsString());
        assertEquals("Netherlands", saved.get("country").getAsString());
    }

    /** Find 38: a place whose address has no address line still publishes, with the street name. */
    @Test
    @Config(shadows = LinelessGeocoder.class)
    public void publishWhereTheAddressHasNoLine() {
        CreateBlogActivity composer = openComposer();
        ((EditText) composer.findViewById(R.id.createBlog_message_MiltiLineEdtTxt)).setText("On Damrak");
        // Switched on only around the publish click. The finally resets the static flag, so later
        // tests get the full address again even if the click throws.
        LinelessGeocoder.lineless = true;
        try {
            composer.findViewById(R.id.createBlog_publish_btn).performClick();
        } finally {
            LinelessGeocoder.lineless = false;
        }
        confirm(composer.getString(R.string.publishisdone));
        String blogID = new API().getBlogsByBloggerID(me.getUuid(), me.getUuid(), "Registered").get(0).getBlogID();
        // With no address line, the street is taken from the thoroughfare, "Damrak".
        assertEquals("Damrak", serverBlogs(blogID).get("street").getAsString());
    }

    /** The device's geocoder; while lineless, its address has a street but no address line. */
    @Implements(Geocoder.class)
    public static class LinelessGeocoder extends FixedAddressGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test can reach
         * this switch only through the class.
         */
        static boolean lineless;

        @Implementation
        @Override
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (!lineless) {
                // When off, this gives the same "Dam 1, Amsterdam" address as the base shadow.
                return super.getFromLocation(latitude, longitude, maxResults);
            }
            Address address = new Address(Locale.US);
            address.setThoroughfare("Damrak");
            return Collections.singletonList(address);
        }
    }

    // ---- 56-61 the feed and a blogger's page ----

    @Test
    public void feedShowsPostsOfMeAndMyContacts() {
        User bob = contact("600000002", "Bob");
        // Ten photos on one post: the row shows nine thumbnails and a total of 10.
        post(bob, "Ten photos", WIDE, WIDE, WIDE, WIDE, WIDE, WIDE, WIDE, WIDE, WIDE, WIDE);
        String mine = post(me, "Only words");
        // Bob's remark must appear under my post as "Bob Test: " followed by the text.
        remark(bob, mine, "Nice words");
        DynamicBlogsActivity feed = openFeed();

        ListView list = feed.findViewById(R.id.dynamicBlog_listView);
        assertEquals(2, list.getAdapter().getCount());
        View bobs = row(list, "Ten photos");
        List<String> seen = texts(bobs);
        assertTrue(seen.contains("Bob Test"));
        assertTrue(seen.contains(feed.getString(R.string.total) + ": 10"));
        // The post time is shown as four-digit year, month and day, then hours, minutes and
        // seconds.
        assertTrue(seen.stream().anyMatch(t -> t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));
        // Delete is offered only on the viewer's own posts, so Bob's row has none.
        assertFalse(seen.contains(feed.getString(R.string.delete)));
        List<ImageView> thumbnails = thumbnails(bobs);
        // Only nine of the ten photos get a thumbnail in the row.
        assertEquals(9, thumbnails.size());
        // Waits for the ninth thumbnail, index 8, to show a WIDE photo, proving the last shown one
        // loads too.
        waitFor(() -> width(thumbnails.get(8)) == 64);
        seen = texts(row(list, "Only words"));
        assertTrue(seen.containsAll(List.of("Me Test", feed.getString(R.string.delete),
                feed.getString(R.string.give_remarks), "Bob Test: ", "Nice words")));
    }

    @Test
    public void bloggerPageFromContactPageAndProfile() {
        User bob = contact("600000002", "Bob");
        post(bob, "Bob writes");
        DynamicBlogsActivity feed = openFeed();
        // Tapping the author's name on a row opens that contact's page.
        text(row(feed.findViewById(R.id.dynamicBlog_listView), "Bob writes"), "Bob Test").performClick();
        ContactSettingActivity contactPage = follow(ContactSettingActivity.class);
        contactPage.findViewById(R.id.contactSetting_viewBlog_btn).performClick();
        checkBobsPage(follow(BlogActivity.class));

        // A second route to the same page: search by mobile number, then the found profile's blog
        // button.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input_EditTxt)).setText("600000002");
        search.findViewById(R.id.search_search_btn).performClick();
        AddContactActivity profile = follow(AddContactActivity.class);
        profile.findViewById(R.id.addContact_viewBlog_btn).performClick();
        checkBobsPage(follow(BlogActivity.class));
    }

    /**
     * On Bob's page: his name in the header, his single post, and a remark link but no Delete,
     * since the viewer is not the author.
     */
    private void checkBobsPage(BlogActivity page) {
        assertEquals("Bob Test", ((TextView) page.findViewById(R.id.blog_userName_TxtView)).getText().toString());
        ListView list = page.findViewById(R.id.blog_listView);
        assertEquals(1, list.getAdapter().getCount());
        List<String> seen = texts(row(list, "Bob writes"));
        assertTrue(seen.contains(page.getString(R.string.give_remarks)));
        assertFalse(seen.contains(page.getString(R.string.delete)));
    }

    @Test
    public void commentInFeedAndOnBloggerPage() {
        User bob = contact("600000002", "Bob");
        String blogID = post(bob, "Bob writes");
        DynamicBlogsActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.dynamicBlog_listView);
        comment(feed, text(row(list, "Bob writes"), feed.getString(R.string.give_remarks)),
                R.id.dynamicLog_inputPanel_RelativeLayout, R.id.dynamicBlog_inputRemarks_EditTxt, "First!");
        // shown reads the row as laid out on screen, not a fresh adapter view, so it proves the
        // visible list was refreshed after sending.
        assertTrue(texts(shown(list, "Bob writes")).containsAll(List.of("Me Test: ", "First!")));

        text(row(list, "Bob writes"), "Bob Test").performClick();
        follow(ContactSettingActivity.class).findViewById(R.id.contactSetting_viewBlog_btn).performClick();
        BlogActivity page = follow(BlogActivity.class);
        ListView posts = page.findViewById(R.id.blog_listView);
        comment(page, text(row(posts, "Bob writes"), page.getString(R.string.give_remarks)),
                R.id.blog_inputPanel_RelativeLayout, R.id.blog_inputRemarks_EditTxt, "Second");
        // The page shows the remark sent from the feed as well as its own.
        assertTrue(texts(shown(posts, "Bob writes")).containsAll(List.of("First!", "Me Test: ", "Second")));

        VTimage stored = new API().getBlogsByBloggerID(me.getUuid(), bob.getUuid(), "Registered").get(0);
        assertEquals(blogID, stored.getBlogID());
        // Both remarks are stored in the order sent, each by me.
        assertEquals(2, stored.getRemarks().size());
        for (int i = 0; i < 2; i++) {
            assertEquals(me.getUuid(), stored.getRemarks().get(i).getRemarkerID());
            assertEquals(i == 0 ? "First!" : "Second", stored.getRemarks().get(i).getContent());
        }
    }

    /** Finds 15, 22: the feed and a blogger's page stop listening for their remark links once closed. */
    @Test
    public void closedFeedAndBloggerPageStopListening() throws Exception {
        // Baseline counts, since the map launched in setup may already have registered receivers;
        // only the two these screens add are compared.
        int feeds = listeners("custom-message"), pages = listeners("blog-custom-message");
        ActivityController<DynamicBlogsActivity> feed = Robolectric.buildActivity(DynamicBlogsActivity.class).setup();
        // The blogger page needs the blogger id extra; the logged-in user's own id is used.
        ActivityController<BlogActivity> page = Robolectric.buildActivity(BlogActivity.class,
                new Intent().putExtra("com.braberex.blog.bloggerid", me.getUuid())).setup();
        assertEquals(feeds + 1, listeners("custom-message"));
        assertEquals(pages + 1, listeners("blog-custom-message"));
        // The back buttons are pressed before the lifecycle is driven to destroy, as when a user
        // leaves each screen.
        feed.get().findViewById(R.id.dynamicBlog_goToProviousBt).performClick();
        page.get().findViewById(R.id.blog_goToProviousBt).performClick();
        for (ActivityController<?> screen : List.of(feed, page)) {
            screen.pause().stop().destroy();
        }
        // Each count returns to its baseline, so neither screen leaves a receiver registered.
        assertEquals(feeds, listeners("custom-message"));
        assertEquals(pages, listeners("blog-custom-message"));
    }

    @Test
    public void deleteMyPost() {
        post(me, "Two photos", WIDE, TALL);
        // The image ids are read before deleting, so afterwards each one can be checked as gone
        // from the server.
        List<BlogImage> photos = new API().getBlogsByBloggerID(me.getUuid(), me.getUuid(), "Registered").get(0).getImageIDs();
        DynamicBlogsActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.dynamicBlog_listView);
        text(row(list, "Two photos"), feed.getString(R.string.delete)).performClick();
        confirm(feed.getString(R.string.deleteconfirmation));

        // Deleting removes the row, the stored post and every uploaded image that belonged to it.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new API().getBlogsByBloggerID(me.getUuid(), me.getUuid(), "Registered").size());
        for (BlogImage photo : photos) {
            assertFalse(server.images.containsKey(photo.getImageID()));
        }
    }

    // ---- 58, 59, 14 a post in full, its photo full size, a photo on the map ----

    @Test
    public void longPostOpensInFull() {
        // Twenty copies of a 12-character sentence make 240 characters, and trimming the final
        // space leaves 239.
        String text = "A long day. ".repeat(20).trim();
        post(me, text);
        DynamicBlogsActivity feed = openFeed();
        // The row's preview equals exactly the first 45 characters, so the long text is cut there.
        TextView preview = text(row(feed.findViewById(R.id.dynamicBlog_listView), text.substring(0, 45)), text.substring(0, 45));
        preview.performClick();

        ShowBlogContentActivity full = follow(ShowBlogContentActivity.class);
        assertEquals(text, ((TextView) full.findViewById(R.id.blogContent_content_TxtView)).getText().toString());
        full.findViewById(R.id.blogContent_goToPreviousBt).performClick();
        // The back button finishes the full-text screen.
        assertTrue(full.isFinishing());
    }

    @Test
    public void postPhotoOpensFullSize() {
        String blogID = post(me, "Two photos", WIDE, TALL);
        // The post carries a remark, so any post data handed to the next screen includes remark
        // objects, which must survive follow's Parcel round trip.
        remark(me, blogID, "Carried along");
        DynamicBlogsActivity feed = openFeed();
        // Index 1 is the second thumbnail, TALL, so the full-size view must come out 32 wide.
        thumbnails(row(feed.findViewById(R.id.dynamicBlog_listView), "Two photos")).get(1).performClick();

        ShowBlogBigImageActivity big = follow(ShowBlogBigImageActivity.class);
        ZoomageView image = big.findViewById(R.id.blogBigImage_ZoomageView);
        // This screen loads its picture through Picasso, so the paused clock is moved on while
        // waiting.
        waitForPicasso(() -> width(image) == 32);
        assertTrue(image.isZoomable());
        big.findViewById(R.id.blogBigImage_goToPreviousBt).performClick();
        assertTrue(big.isFinishing());
    }

    @Test
    public void mapPhotoOpensFullSize() {
        String blogID = post(me, "On the map", WIDE);
        AMapsActivity home = launchMap();
        com.amap.api.maps.AMap map = ((MapView) home.findViewById(R.id.map)).getMap();
        // Blog markers appear only after the map fetches posts, so this waits for the marker whose
        // BlogImage belongs to this post.
        waitFor(() -> blogMarker(map, blogID) != null);
        // Calls the map's marker listener directly, with the same marker a tap would pass.
        map.getOnMarkerClickListener().onMarkerClick(blogMarker(map, blogID));

        ShowBigImageFromMapActivity big = follow(ShowBigImageFromMapActivity.class);
        waitForPicasso(() -> width(big.findViewById(R.id.mapBigImage_ZoomageView)) == 64);
        big.findViewById(R.id.mapBigImage_goToPreviousBt).performClick();
        assertTrue(big.isFinishing());
    }

    // ---- rules ----

    @Test
    public void emptyPostAndBadCommentsAreRefused() {
        CreateBlogActivity composer = openComposer();
        composer.findViewById(R.id.createBlog_publish_btn).performClick();
        // An empty post is refused with the failure message, and the composer stays open.
        confirm(composer.getString(R.string.failedmessage));
        assertFalse(composer.isFinishing());
        // Finds 26, 27: a photo that could not be read, or one removed again, leaves the post empty.
        composer.findViewById(R.id.createBlog_takePhoto_ImageBtn).performClick();
        composer.findViewById(R.id.createBlog_choosePhotoBtn).performClick();
        // The gallery returns a file that does not exist: the composer shows a failure toast and
        // adds no thumbnail.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/no/such/photo.png"))));
        // The failure appears as a toast here, not a dialog.
        assertEquals(composer.getString(R.string.failedmessage), ShadowToast.getTextOfLatestToast());
        ViewGroup thumbnails = composer.findViewById(R.id.createBlog_Image_FlowLayout);
        assertEquals(0, thumbnails.getChildCount());
        composer.findViewById(R.id.createBlog_publish_btn).performClick();
        confirm(composer.getString(R.string.failedmessage));
        // Attaching and then removing the only photo leaves the post empty again, so publishing is
        // still refused.
        shoot(composer, WIDE);
        thumbnails.getChildAt(0).performClick();
        composer.findViewById(R.id.createBlogImageEditor_deleteBtn).performClick();
        confirm(composer.getString(R.string.deleteconfirmation));
        composer.findViewById(R.id.createBlog_publish_btn).performClick();
        confirm(composer.getString(R.string.failedmessage));
        assertFalse(composer.isFinishing());

        User bob = contact("600000002", "Bob");
        String blogID = post(bob, "Bob writes");
        DynamicBlogsActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.dynamicBlog_listView);
        TextView link = text(row(list, "Bob writes"), feed.getString(R.string.give_remarks));
        // A 1501-character remark is refused with the length message.
        comment(feed, link, R.id.dynamicLog_inputPanel_RelativeLayout, R.id.dynamicBlog_inputRemarks_EditTxt, "x".repeat(1501));
        confirm(feed.getString(R.string.content_length_msg));
        // A remark of spaces only raises no dialog; the next line shows that neither attempt
        // stored a remark.
        comment(feed, link, R.id.dynamicLog_inputPanel_RelativeLayout, R.id.dynamicBlog_inputRemarks_EditTxt, "   ");
        assertEquals(0, new API().getDynamicBlogs(bob.getUuid()).get(0).getRemarks().size());
        VTimage gone = new VTimage();
        gone.setBlogID(blogID);
        gone.setUuid(bob.getUuid());
        // The post is deleted on the server behind the open feed, so the next remark targets a
        // post that no longer exists and ends in a failure toast.
        new API().deleteBlog(gone);
        comment(feed, link, R.id.dynamicLog_inputPanel_RelativeLayout, R.id.dynamicBlog_inputRemarks_EditTxt, "Too late");
        assertEquals(feed.getString(R.string.failedmessage), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Logs in, opens the map and taps its "new post" button. */
    private CreateBlogActivity openComposer() {
        AMapsActivity home = launchMap();
        home.findViewById(R.id.bloggerBtn).performClick();
        return follow(CreateBlogActivity.class);
    }

    /** Opens the posts from the map's menu. */
    private DynamicBlogsActivity openFeed() {
        AMapsActivity home = launchMap();
        home.findViewById(R.id.homeBtn).performClick();
        // The menu button must first open the menu panel before its blog button can be reached.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_menu_relativeLayout).getVisibility());
        home.findViewById(R.id.menu_viewblog_btn).performClick();
        return follow(DynamicBlogsActivity.class);
    }

    /** Taps a row's comment link, types and sends. */
    private static void comment(Activity screen, View link, int panel, int input, String words) {
        link.performClick();
        // Lets the click's posted work run so the input panel is visible before typing.
        idle();
        ViewGroup inputPanel = screen.findViewById(panel);
        assertEquals(View.VISIBLE, inputPanel.getVisibility());
        ((EditText) screen.findViewById(input)).setText(words);
        // The first Button inside the input panel is taken as its send button.
        views(inputPanel, Button.class).get(0).performClick();
        idle();
    }

    /** A user who is my accepted contact. */
    private User contact(String mobile, String first) {
        API api = new API();
        User other = register(api, mobile, first);
        api.addContact(other.getUuid(), me.getUuid());
        api.acceptNewFriend(me.getUuid(), other.getUuid(), 1);
        return other;
    }

    /** A post made as the composer makes it: photos uploaded under the blog id, then saved here. */
    private String post(User author, String text, byte[]... pictures) {
        API api = new API();
        // The blog id is created before uploading because each upload names the post it belongs
        // to.
        String blogID = api.getUUID();
        try {
            for (byte[] picture : pictures) {
                // Each upload descriptor joins the author, the blog id, a fresh image id and a
                // trailing 1, separated by semicolons, so the photos are on the server before the
                // post itself is saved.
                api.uploadPhoto(new ByteArrayInputStream(picture), api.getServerURL() + "/uploadBlogImage/",
                        author.getUuid() + ";" + blogID + ";" + api.getUUID() + ";1");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        VTimage blog = new VTimage();
        blog.setBlogID(blogID);
        blog.setUuid(author.getUuid());
        blog.setContent(text);
        // Same place as the device fix set up in device().
        blog.setLatitude(BigDecimal.valueOf(52.37));
        blog.setLongitude(BigDecimal.valueOf(4.89));
        assertTrue(api.saveBlog(blog));
        return blogID;
    }

    private static void remark(User who, String blogID, String words) {
        BlogRemark remark = new BlogRemark();
        remark.setBlogID(blogID);
        remark.setRemarkerID(who.getUuid());
        remark.setContent(words);
        assertTrue(new API().addBlogRemark(remark));
    }

    /** The list row holding the text, as the list's adapter builds it. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter with no view to reuse, so rows scrolled off
            // screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The row on screen holding the text, as the list last laid it out. */
    private static View shown(ListView list, String text) {
        // Runs pending work first so the list has laid out its latest rows.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row on screen with " + text);
    }

    /** How many receivers the app's local broadcasts for the action reach. */
    @SuppressWarnings("unchecked")
    private static int listeners(String action) throws ReflectiveOperationException {
        // Reads LocalBroadcastManager's private action map by reflection; an action with no entry
        // gives 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return records == null ? 0 : records.size();
    }

    private static TextView text(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            if (v.getText().toString().equals(text)) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        for (TextView v : views(root, TextView.class)) {
            all.add(v.getText().toString());
        }
        return all;
    }

    private static List<ImageView> thumbnails(View row) {
        List<ImageView> all = new ArrayList<>();
        // Only RoundRectCornerImageView counts as a thumbnail; any other ImageView in the row is
        // left out.
        for (ImageView v : views(row, RoundRectCornerImageView.class)) {
            all.add(v);
        }
        return all;
    }

    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Depth first, each view before its children, so results follow layout order; this is what
        // index-based picks such as get(8) rely on.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Marker blogMarker(com.amap.api.maps.AMap map, String blogID) {
        // Loops over a copy, so markers the app adds while waitFor polls cannot disturb the
        // iteration.
        for (Marker m : new ArrayList<>(map.getMarkers())) {
            if (m.getObject() instanceof BlogImage && blogID.equals(((BlogImage) m.getObject()).getBlogID())) {
                return m;
            }
        }
        return null;
    }

    /** Takes the next started screen, carried through a Parcel as on a device, and opens it. */
    private static <T extends Activity> T follow(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Polls the application's record of started screens, which holds starts made from any
        // screen or thread.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Writing and reading the intent back through a Parcel makes every extra go through
        // parcelling, as between screens on a device; an extra that cannot be written fails here.
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(screen, delivered).setup().get();
    }

    /** The camera app writes the photo into the row the composer made for it. */
    private void shoot(CreateBlogActivity composer, byte[] photo) {
        composer.findViewById(R.id.createBlog_takePhoto_ImageBtn).performClick();
        composer.findViewById(R.id.createBlog_takePhotoBtn).performClick();
        Intent camera = shadowOf(composer).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Puts the photo at the uri the composer passed as EXTRA_OUTPUT, then reports RESULT_OK
        // with no data intent, as a camera app does.
        photos.write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), photo);
        shadowOf(composer).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The gallery hands back the uri of a photo it holds. */
    private void pick(CreateBlogActivity composer, byte[] photo) {
        composer.findViewById(R.id.createBlog_takePhoto_ImageBtn).performClick();
        composer.findViewById(R.id.createBlog_choosePhotoBtn).performClick();
        Intent gallery = shadowOf(composer).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // photos.add creates a new row holding the bytes and returns its uri, which comes back as
        // the result's data.
        shadowOf(composer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photos.add(photo)));
    }

    /** Checks the latest dialog's message and presses its OK button. */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click may be handled through posted work, so this waits until the dialog has
        // actually closed.
        waitFor(() -> !dialog.isShowing());
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart at y=200: down at fromX, a move to the midpoint, and up at toX.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** Two fingers moving apart: a zoom, not a swipe. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Pointer index 1, shifted into the action's index bits, marks the second finger as the
        // one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.dispatchTouchEvent(twoFingers(t, 5, MotionEvent.ACTION_POINTER_DOWN | second, ids, 0));
        // Each of the six moves spreads the fingers 20 px further on each side, up to 120, so the
        // gap grows from 100 px to 340 px.
        for (int step = 1; step <= 6; step++) {
            view.dispatchTouchEvent(twoFingers(t, 5 + 10 * step, MotionEvent.ACTION_MOVE, ids, 20 * step));
        }
        view.dispatchTouchEvent(twoFingers(t, 80, MotionEvent.ACTION_POINTER_UP | second, ids, 120));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 30, 200, 0));
    }

    private static MotionEvent twoFingers(long t, long after, int action, MotionEvent.PointerProperties[] ids, float spread) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        a.x = 150 - spread;
        a.y = 200;
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        b.x = 250 + spread;
        b.y = 200;
        // Two pointers, precision 1 on both axes, and every state, device, edge, source and flag
        // value 0.
        return MotionEvent.obtain(t, t + after, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Width of the picture an image view shows, 0 while it shows none. */
    private static int width(View view) {
        Drawable d = ((ImageView) view).getDrawable();
        // Only a BitmapDrawable counts, so a view with no picture or another kind of drawable
        // reads as 0 and keeps a wait going.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    /** The blog as the server stores it, read from the blogger's list. */
    private JsonObject serverBlogs(String blogID) {
        try {
            // Posts to the server endpoint directly rather than through API, because VTimage has
            // no getters for the street, city or country this test needs to read.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/getBlogsByBloggerID/").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The request body is a JSON object with the logged-in user's id as bloggerId.
                out.write(("{\"bloggerId\":\"" + me.getUuid() + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonArray all = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getAsJsonObject().get("blogID").getAsString().equals(blogID)) {
                        return all.get(i).getAsJsonObject();
                    }
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Reached when the blogger's list holds no post with this id.
        throw new AssertionError("no blog " + blogID);
    }
}
