package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.Positioning;
import com.braberex.model.User;
import com.braberex.server.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in on free ports and points the app's API at it; helpers the test classes share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0, 0);
        server.start();
        System.setProperty("braberex.server", server.url());
        System.setProperty("braberex.chat", server.chatUrl());
        // DatabaseAccess is a singleton; each test runs in a fresh application and file system.
        Field instance = DatabaseAccess.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.braberex.app.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- users ----

    static User register(API api, String mobile, String first) {
        User u = new User();
        u.setUuid(api.getUUID());
        u.setMobileNumber(mobile);
        u.setFirstName(first);
        u.setLastName("Test");
        u.setGender("Man");
        u.setPassword("pw");
        api.saveUserProfile(u, "registerUser");
        return u;
    }

    /** A registered user of the given gender, password "pw". */
    static User person(String mobile, String first, String gender) {
        API api = new API();
        User u = new User();
        u.setUuid(api.getUUID());
        u.setMobileNumber(mobile);
        u.setFirstName(first);
        u.setLastName("Test");
        u.setGender(gender);
        u.setPassword("pw");
        assertTrue(api.saveUserProfile(u, "registerUser"));
        return u;
    }

    /** The user's phone reports this position to the server. */
    static void at(User u, double lat, double lon) {
        Positioning p = new Positioning();
        p.setUuid(u.getUuid());
        p.setLatitude(BigDecimal.valueOf(lat));
        p.setLongitude(BigDecimal.valueOf(lon));
        assertTrue(new API().submitUserRGP(p));
    }

    /** Starts the app on its map screen. */
    static AMapsActivity launchMap() {
        return Robolectric.buildActivity(AMapsActivity.class).setup().get();
    }

    /** Starts the app, then logs the local user in as the map's login does. */
    static User startLoggedIn(String mobile) {
        Robolectric.buildActivity(AMapsActivity.class).setup();
        return registerAndLogIn(mobile, "Me");
    }

    /** Registers a new user and logs the local user in as them, as the map's login does. */
    static User registerAndLogIn(String mobile, String first) {
        register(new API(), mobile, first);
        return logInAs(mobile);
    }

    /** Logs the local user in as the registered user with this mobile number, as the map's login does. */
    static User logInAs(String mobile) {
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        User local = db.getUser();
        local.setMobileNumber(mobile);
        local.setPassword("pw");
        User logged = new API().getLogin(local);
        logged.setLogin(true);
        db.updateUser(logged);
        return logged;
    }

    /** The map's login panel, opened from the logged-out menu. */
    static void logIn(Activity map, String mobile, String password) {
        map.findViewById(R.id.homeBtn).performClick();
        map.findViewById(R.id.menu_login_btn).performClick();
        ((EditText) map.findViewById(R.id.login_phone_editText)).setText(mobile);
        ((EditText) map.findViewById(R.id.login_password_editText)).setText(password);
        map.findViewById(R.id.login_btn).performClick();
    }

    /** uuid, login and firstName of the local user as stored, read through an own connection (the app writes from a thread). */
    static String[] storedUser() {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("braberex.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT uuid, login, firstName FROM User", null)) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        } finally {
            d.close();
        }
    }

    // ---- the device ----

    /** The device's GPS has this fix as its last known location, and the app may read it. */
    static Location placeDeviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** The device's location moves to lat/lng: last known fix and a fresh report from GPS. */
    static void moveDeviceTo(double lat, double lng) {
        Location fix = placeDeviceAt(lat, lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Installs the device's media store, which the camera writes into and the gallery picks from. */
    static DeviceMediaStore installMediaStore() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The device's MediaStore: each row holds the bytes of one photo. */
    public static class DeviceMediaStore extends ContentProvider {
        private final Map<Uri, byte[]> files = new HashMap<>();

        /** A photo the gallery holds; returns its uri. */
        Uri add(byte[] photo) {
            Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            write(uri, photo);
            return uri;
        }

        /** The camera writes the photo into the row made for it. */
        void write(Uri uri, byte[] photo) {
            files.put(uri, photo);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(row, new byte[0]);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("photo", ".png");
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(files.get(uri));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device's geocoder: every place is on the Dam. ShadowGeocoder answers per instance, and the screens make a
     * new Geocoder for each lookup, so this shadow gives every Geocoder the same address.
     */
    @Implements(Geocoder.class)
    public static class FixedAddressGeocoder {
        static final String ADDRESS_LINE = "Dam 1, Amsterdam";

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, ADDRESS_LINE);
            address.setLocality("Amsterdam");
            address.setPostalCode("1012");
            address.setCountryName("Netherlands");
            return Collections.singletonList(address);
        }
    }

    /** A second user's chat client: announces itself when the server asks and keeps every other frame. */
    static class ChatPeer extends WebSocketClient {
        final String uuid;
        final List<JsonObject> received = new CopyOnWriteArrayList<>();

        ChatPeer(String url, String uuid) throws Exception {
            super(new URI(url));
            this.uuid = uuid;
            connectBlocking();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            JsonObject f = JsonParser.parseString(new String(Base64.getDecoder().decode(message),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (f.get("action").getAsInt() == 1) {
                send(frame(1, 1, uuid, "", null));
            } else {
                received.add(f);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /** A frame as the app writes them; extra holds further string keys (name, value, ...). */
        String frame(int action, int type, String receiver, String content, String... extra) {
            JsonObject f = new JsonObject();
            f.addProperty("senderID", uuid);
            f.addProperty("receiverID", receiver);
            f.addProperty("type", type);
            f.addProperty("action", action);
            f.addProperty("content", content);
            f.addProperty("timestamp", System.currentTimeMillis());
            for (int i = 0; extra != null && i + 1 < extra.length; i += 2) {
                f.addProperty(extra[i], extra[i + 1]);
            }
            return Base64.getEncoder().encodeToString(f.toString().getBytes(StandardCharsets.UTF_8));
        }

        void say(int type, String receiver, String content, String... extra) {
            send(frame(2, type, receiver, content, extra));
        }
    }

    /** A 40x40 PNG of one colour. */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- screens ----

    /** Forgets the screens started so far, such as the map's location permission requests. */
    static void forgetStartedActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The next screen started (OpenActivity starts it from its background thread); skips the map's permission requests. */
    static Intent nextStarted(Activity activity) {
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the screen the intent starts, after checking that it is the expected one. */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // ---- dialogs and waiting ----

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses OK on the latest alert dialog and runs what that posts. */
    static void clickOkOnLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitFor, moving the paused clock on each round: Picasso hands pictures over after a 200 ms pause on it. */
    static void waitForPicasso(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }
}
