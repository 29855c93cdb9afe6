package com.braberex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braberex.api.handler.API;
import com.braberex.model.User;
import com.braberex.server.BackendServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in on free ports and points the app's API at it. */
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

    /** Starts the app, then logs the local user in as the map's login does. */
    static User startLoggedIn(String mobile) {
        Robolectric.buildActivity(AMapsActivity.class).setup();
        API api = new API();
        register(api, mobile, "Me");
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        User local = db.getUser();
        local.setMobileNumber(mobile);
        local.setPassword("pw");
        User logged = api.getLogin(local);
        logged.setLogin(true);
        db.updateUser(logged);
        return logged;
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
}
