/*
 * Launches the map screen as on a first start and checks that the locally stored user has a uuid
 * and a non-empty app id but is not logged in. It then checks that each press of the home button
 * toggles the not-logged-in menu between invisible and visible.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.braberex.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: the app starts on its map with an anonymous local user. */
public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchCreatesAnonymousUserAndHomeTogglesMenu() {
        AMapsActivity activity = launchMap();
        User user = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication()).getUser();
        assertNotNull(user.getUuid());
        assertFalse(user.getAppId().isEmpty());
        assertFalse(user.isLogin());

        View menu = activity.findViewById(R.id.home_menu_not_login_relativeLayout);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // The menu starts invisible, so the first click must show it and the second must hide it
        // again.
        activity.findViewById(R.id.homeBtn).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.homeBtn).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }
}
