/*
 * Checks the two bases the app screens rest on: the device's local user record, kept through the
 * DatabaseAccess singleton, and account registration and login sent through API to the test
 * backend. The first test reads back the defaults of a newly created user; the second registers a
 * profile, then logs in with a wrong and then a right password.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.braberex.api.handler.API;
import com.braberex.model.User;

import org.junit.Test;

/** Issue 2: the local database and the cloud account through API. */
public class FoundationTest extends AppTestBase {

    @Test
    public void createsLocalUserInBundledDatabase() {
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        db.createUser("device-uuid", "app-id");
        User user = db.getUser();
        assertEquals("device-uuid", user.getUuid());
        assertEquals("app-id", user.getAppId());
        // A newly created local user starts with an interval of 25 and is logged out.
        assertEquals(25, user.getInterTime());
        assertFalse(user.isLogin());
        // The first call made the AppVersion table; a second user is still stored and returned.
        assertEquals("uuid-2", db.createUser("uuid-2", "app-id").getUuid());
        assertEquals("uuid-2", db.getUser().getUuid());
    }

    @Test
    public void registersThenLogsInThroughApi() {
        API api = new API();
        User user = new User();
        user.setUuid(api.getUUID());
        user.setMobileNumber("612345678");
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setPassword("secret");
        assertTrue(api.saveUserProfile(user, "registerUser"));

        User login = new User();
        login.setMobileNumber("612345678");
        login.setPassword("wrong");
        // A wrong password gives null instead of a user, and the right one returns the saved
        // profile with its uuid, name and a positive interval.
        assertNull(api.getLogin(login));
        login.setPassword("secret");
        User logged = api.getLogin(login);
        assertNotNull(logged);
        assertEquals(user.getUuid(), logged.getUuid());
        assertEquals("Ann", logged.getFirstName());
        assertTrue(logged.getInterTime() > 0);
    }
}
