/*
 * Robolectric tests drive the profile screen as opened from the map menu: registration with field
 * checks and invite codes, profile editing, the profile photo from gallery or camera, the
 * full-size photo, social accounts, and the terms and privacy links. Each test fills the fields,
 * taps through the screen and its dialogs, then reads the test server's user records, images and
 * social lists to check what was saved. A fake media store installed before each test supplies
 * gallery picks and receives camera output.
 */
package com.braberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.model.User;
import com.braberex.model.UserSocials;
import com.braberex.server.BackendServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Issue 5: registration, invite code, profile, photo and social accounts on ProfileActivity. */
public class ProfileTest extends AppTestBase {
    /**
     * Fake media store shared by the gallery and camera helpers. It turns byte arrays into content
     * URIs and stores camera output written to a URI.
     */
    private DeviceMediaStore media;

    @Before
    public void setUpDevice() {
        // Camera and storage permissions are granted up front so the photo flows go straight to
        // the pick and capture intents.
        media = installMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void registerFromMenuThenLogInOnMap() {
        AMapsActivity map = launchMap();
        ProfileActivity profile = openFromMenu(map, R.id.menu_registration_btn);
        // The registration mode titles the page "Registration", while the same screen in profile
        // mode shows "Profile".
        assertEquals("Registration", ((TextView) profile.findViewById(R.id.settings_pagetitle_bt)).getText().toString());

        fill(profile, "611111111", "Alice", "secret1", "secret1");
        ((Spinner) profile.findViewById(R.id.genderDropdownList)).setSelection(1);
        click(profile, R.id.saveProfileBt);
        // A valid save first opens the invite-code panel instead of registering right away.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.inviteCode_input_panel).getVisibility());
        click(profile, R.id.invitecode_skip_btn);
        assertTrue(latestDialogMessage().startsWith("Your mobile number cannot be changed"));
        // The confirmation joins the first country code in the API's list to the mobile number
        // with a dash.
        assertTrue(latestDialogMessage().endsWith(new API().getCountryCodeList().get(0) + "-611111111"));
        clickOkOnLatestDialog();
        assertEquals("Your registration is complete.", latestDialogMessage());
        clickOkOnLatestDialog();
        assertTrue(profile.isFinishing());

        // The server's record is read before login, so the later login check relies on the server
        // updating this same object in place.
        JsonObject stored = byMobile("611111111");
        assertEquals("Alice", stored.get("firstName").getAsString());
        assertEquals("secret1", stored.get("password").getAsString());
        assertEquals(new API().getGender(profile)[1], stored.get("gender").getAsString());

        logIn(map, "611111111", "secret1");
        assertEquals(View.INVISIBLE, map.findViewById(R.id.login_panel_layout).getVisibility());
        assertTrue(stored.get("login").getAsBoolean());
        map.findViewById(R.id.homeBtn).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.home_menu_relativeLayout).getVisibility());
    }

    @Test
    public void registrationChecksEachFieldAndRefusesATakenNumber() {
        register(new API(), "612222222", "Taken");
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_registration_btn);
        // Each row holds the mobile number, password, confirmation and expected message. The two
        // invalid numbers are an empty one and one with a letter.
        String[][] cases = {
                {"", "pw", "pw", "Please enter a valid mobile number."},
                {"61x", "pw", "pw", "Please enter a valid mobile number."},
                {"613333333", "", "", "Please enter a password."},
                {"613333333", "pw", "wrong", "The passwords do not match."}};
        for (String[] c : cases) {
            fill(profile, c[0], "Dan", c[1], c[2]);
            click(profile, R.id.saveProfileBt);
            assertEquals(c[3], latestDialogMessage());
        }
        // fill re-ticks both boxes, so each of these checks unticks only the box under test.
        fill(profile, "613333333", "Dan", "pw", "pw");
        ((CheckBox) profile.findViewById(R.id.terms_checkBox)).setChecked(false);
        click(profile, R.id.saveProfileBt);
        assertEquals("You must accept the terms and conditions.", latestDialogMessage());
        fill(profile, "613333333", "Dan", "pw", "pw");
        ((CheckBox) profile.findViewById(R.id.privacy_checkBox)).setChecked(false);
        click(profile, R.id.saveProfileBt);
        assertEquals("You must accept the privacy policy.", latestDialogMessage());
        // None of the failing saves may open the invite panel or add a user, so only the seeded
        // user exists.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.inviteCode_input_panel).getVisibility());
        assertEquals(1, server.users.size());

        fill(profile, "612222222", "Dan", "pw", "pw");
        click(profile, R.id.saveProfileBt);
        // A taken number gets past the local checks and fails only after the confirmation, leaving
        // the original record and the open screen unchanged.
        click(profile, R.id.invitecode_skip_btn);
        clickOkOnLatestDialog();
        assertEquals("Registration failed. Please check your details and try again.", latestDialogMessage());
        assertEquals("Taken", byMobile("612222222").get("firstName").getAsString());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void registerWithInviteCode() {
        register(new API(), "614444444", "Inviter");
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_registration_btn);
        fill(profile, "615555555", "Bob", "pw2", "pw2");
        click(profile, R.id.saveProfileBt);
        EditText code = profile.findViewById(R.id.inviteCode_editText);
        code.setText("614444444");
        // Closing the panel clears the typed code and hides the panel, so the next save reopens it
        // empty.
        click(profile, R.id.invite_panel_close_btn);
        assertEquals("", code.getText().toString());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.inviteCode_input_panel).getVisibility());
        click(profile, R.id.saveProfileBt);
        code.setText("699999999");
        click(profile, R.id.invitecode_validate_btn);
        // An unknown code is refused with a message, and a valid inviter's number then goes on to
        // confirmation.
        assertEquals("This invite code is not valid.", latestDialogMessage());
        code.setText("614444444");
        click(profile, R.id.invitecode_validate_btn);
        clickOkOnLatestDialog();
        assertEquals("Your registration is complete.", latestDialogMessage());
        JsonObject bob = byMobile("615555555");
        assertEquals("Bob", bob.get("firstName").getAsString());
        // The invite code is stored in the new user's linkedIn field as the inviter's mobile
        // number.
        assertEquals("614444444", bob.get("linkedIn").getAsString());
    }

    @Test
    public void editProfileWithAndWithoutNewPassword() {
        User me = startLoggedIn("616666666");
        AMapsActivity map = launchMap();
        ProfileActivity profile = openFromMenu(map, R.id.menu_profile_btn);
        assertEquals("Profile", ((TextView) profile.findViewById(R.id.settings_pagetitle_bt)).getText().toString());
        EditText mobile = profile.findViewById(R.id.mobileEditTxt);
        assertEquals("616666666", mobile.getText().toString());
        // In profile mode the mobile number is shown but cannot be edited.
        assertFalse(mobile.isEnabled());
        assertEquals("Me", ((EditText) profile.findViewById(R.id.firstNameEditTxt)).getText().toString());
        assertTrue(((CheckBox) profile.findViewById(R.id.terms_checkBox)).isChecked());

        ((EditText) profile.findViewById(R.id.firstNameEditTxt)).setText("Carol");
        // With both password fields left empty, saving keeps the old password "pw" and changes
        // only the name.
        click(profile, R.id.saveProfileBt);
        assertEquals("Your profile has been updated.", latestDialogMessage());
        clickOkOnLatestDialog();
        waitFor(profile::isFinishing);
        assertEquals("Carol", server.user(me.getUuid()).get("firstName").getAsString());
        assertEquals("pw", server.user(me.getUuid()).get("password").getAsString());

        // A second profile opening sets a new password and keeps the name saved earlier.
        profile = openFromMenu(map, R.id.menu_profile_btn);
        ((EditText) profile.findViewById(R.id.newPasswordEditTxt)).setText("newpw");
        ((EditText) profile.findViewById(R.id.confirmPasswordEditTxt)).setText("newpw");
        click(profile, R.id.saveProfileBt);
        assertEquals("Your profile has been updated.", latestDialogMessage());
        assertEquals("newpw", server.user(me.getUuid()).get("password").getAsString());
        assertEquals("Carol", server.user(me.getUuid()).get("firstName").getAsString());

        // The cloud refuses the update: the user is told so, not that it was saved.
        server.route("saveUserProfile", q -> false);
        ((EditText) profile.findViewById(R.id.firstNameEditTxt)).setText("Dave");
        click(profile, R.id.saveProfileBt);
        assertEquals("Something went wrong. Please try again.", latestDialogMessage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void genderPickerOnAChinesePhone() {
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_registration_btn);
        Spinner gender = profile.findViewById(R.id.genderDropdownList);
        assertEquals("女", gender.getAdapter().getItem(1));
    }

    @Test
    public void setPhotoFromGalleryAndCamera() throws Exception {
        // A photo picked while registering belongs to the new account.
        AMapsActivity map = launchMap();
        ProfileActivity profile = openFromMenu(map, R.id.menu_registration_btn);
        // The photo is picked before the account exists, so it must be uploaded under the uuid
        // created at registration.
        byte[] picked = BackendServer.png(40, 40, 0x3366CC);
        pickFromGallery(profile, picked);
        fill(profile, "617777777", "Eve", "pw", "pw");
        click(profile, R.id.saveProfileBt);
        click(profile, R.id.invitecode_skip_btn);
        clickOkOnLatestDialog();
        assertEquals("Your registration is complete.", latestDialogMessage());
        String uuid = byMobile("617777777").get("uuid").getAsString();
        // The record's image field must equal its own uuid, and the stored bytes must be the
        // picked bytes exactly.
        assertEquals(uuid, byMobile("617777777").get("image").getAsString());
        assertArrayEquals(picked, server.images.get(uuid));

        // Logged in, the profile shows it (/getImage/<uuid>*80.jpg/); a camera photo replaces it.
        logIn(map, "617777777", "pw");
        profile = openFromMenu(map, R.id.menu_profile_btn);
        ImageView thumb = profile.findViewById(R.id.userProfileImageView);
        // The thumbnail loads asynchronously, so the test waits until it shows the 40-pixel photo.
        waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);
        byte[] taken = BackendServer.png(60, 60, 0xCC3333);
        click(profile, R.id.userProfileImageView);
        click(profile, R.id.profile_takePhotoBtn);
        // Taking a photo hides the control panel before the camera intent is handled.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_image_control_panel).getVisibility());
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result has no data intent, so the screen must read the image from the output
        // URI it supplied.
        media.write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), taken);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(taken, server.images.get(uuid));
    }

    @Test
    public void twoRegistrationsWithPhotosOnOnePhoneKeepTheirOwnAccounts() throws Exception {
        AMapsActivity map = launchMap();
        String[] mobiles = {"621111111", "622222222"};
        // Two photo sizes make it possible to tell which upload ended up under which account.
        byte[][] photos = {BackendServer.png(40, 40, 0x3366CC), BackendServer.png(50, 50, 0xCC3333)};
        for (int i = 0; i < 2; i++) {
            ProfileActivity profile = openFromMenu(map, R.id.menu_registration_btn);
            pickFromGallery(profile, photos[i]);
            fill(profile, mobiles[i], "Reg", "pw", "pw");
            click(profile, R.id.saveProfileBt);
            click(profile, R.id.invitecode_skip_btn);
            clickOkOnLatestDialog();
            assertEquals("Your registration is complete.", latestDialogMessage());
            clickOkOnLatestDialog();
        }
        for (int i = 0; i < 2; i++) {
            String uuid = byMobile(mobiles[i]).get("uuid").getAsString();
            // Each account must hold its own photo, so the second registration cannot reuse the
            // first one's uuid or image.
            assertArrayEquals(photos[i], server.images.get(uuid));
            logIn(map, mobiles[i], "pw");
            // Logging out between logins makes each login start from an anonymous user.
            waitFor(() -> uuid.equals(storedUser()[0]));
            map.findViewById(R.id.homeBtn).performClick();
            map.findViewById(R.id.menu_logout_btn).performClick();
            clickOkOnLatestDialog();
        }
    }

    @Test
    public void viewPhotoFullSize() throws Exception {
        startLoggedIn("618888888");
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_profile_btn);
        ImageView big = profile.findViewById(R.id.profile_userBigImageView);
        click(profile, R.id.profile_showBigImageBtn);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_bigImage_layout).getVisibility());
        // With no photo the large view opens empty, and cancelling closes it.
        assertNull(big.getDrawable());
        click(profile, R.id.profile_bigimage_cancelBtn);

        pickFromGallery(profile, BackendServer.png(70, 70, 0x22AA22));
        click(profile, R.id.profile_showBigImageBtn);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_bigImage_layout).getVisibility());
        // After a pick, the large view loads the 70-pixel image asynchronously.
        waitFor(() -> big.getDrawable() != null);
        assertEquals(70, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        click(profile, R.id.profile_bigimage_cancelBtn);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_bigImage_layout).getVisibility());
    }

    @Test
    public void viewPhotoFullSizeAfterReopeningProfile() throws Exception {
        startLoggedIn("618888889");
        AMapsActivity map = launchMap();
        ProfileActivity profile = openFromMenu(map, R.id.menu_profile_btn);
        pickFromGallery(profile, BackendServer.png(70, 70, 0x22AA22));
        // The picked photo must survive leaving with the back button and reopening the profile.
        click(profile, R.id.setting_goToProviousBt);
        profile = openFromMenu(map, R.id.menu_profile_btn);
        ImageView big = profile.findViewById(R.id.profile_userBigImageView);
        click(profile, R.id.profile_showBigImageBtn);
        waitFor(() -> big.getDrawable() != null);
        assertEquals(70, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void addSocialNetworkAccount() {
        User me = startLoggedIn("619999999");
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_profile_btn);
        ViewGroup panel = profile.findViewById(R.id.profile_socialNetwork_RelativeLayout);
        // Buttons in the social panel are found by tag: ADD_SNS_ACCOUNT for adding and SNS_ACCOUNT
        // for each saved account.
        View add = panel.findViewWithTag("ADD_SNS_ACCOUNT");
        add.performClick();
        // Adding with an empty account field gives a warning and stores nothing.
        assertEquals("Please enter your social media account.", latestDialogMessage());

        ((Spinner) profile.findViewById(R.id.mediaDropdownList)).setSelection(1);
        EditText account = profile.findViewById(R.id.profile_socialNetworkAccount_EditTxt);
        account.setText("carol-l");
        add.performClick();
        Button shown = (Button) panel.findViewWithTag("SNS_ACCOUNT");
        assertEquals("LinkedIn:  carol-l", shown.getText().toString());
        assertEquals("", account.getText().toString());
        List<UserSocials> stored = new API().getUserSocialList(socials(me.getUuid()));
        assertEquals(1, stored.size());
        // Network index 1 in the dropdown is stored as snId 2. The account field is cleared after
        // adding.
        assertEquals(2, stored.get(0).getSnId());
        assertEquals("carol-l", stored.get(0).getAccount());
    }

    @Test
    public void removeSocialNetworkAccount() {
        User me = startLoggedIn("620000000");
        UserSocials s = socials(me.getUuid());
        s.setSnId(1);
        s.setAccount("carol.fb");
        assertTrue(new API().addNewSocialNetwork(s));
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_profile_btn);
        ViewGroup panel = profile.findViewById(R.id.profile_socialNetwork_RelativeLayout);
        Button shown = (Button) panel.findViewWithTag("SNS_ACCOUNT");
        // A stored snId 1 account is shown as a button with its network's label, and a click asks
        // before removing it.
        assertEquals("Facebook:  carol.fb", shown.getText().toString());
        shown.performClick();
        assertEquals("Are you sure you want to remove this social media account?", latestDialogMessage());
        clickOkOnLatestDialog();
        // After confirmation, both the button and the server entry must be gone.
        assertNull(panel.findViewWithTag("SNS_ACCOUNT"));
        assertTrue(new API().getUserSocialList(socials(me.getUuid())).isEmpty());
    }

    @Test
    public void openTermsAndPrivacy() {
        ProfileActivity profile = openFromMenu(launchMap(), R.id.menu_registration_btn);
        // The terms and privacy texts each open a view intent to their own page.
        click(profile, R.id.termsTxtView);
        Intent terms = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.terms-host.example/web/files/terms-and-conditions.html", terms.getDataString());
        click(profile, R.id.privacyTxtView);
        Intent privacy = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.terms-host.example/web/files/privacy.html", privacy.getDataString());
    }

    private static ProfileActivity openFromMenu(AMapsActivity map, int buttonId) {
        // the location permission request made at start
        forgetStartedActivities();
        // The home menu is opened before the button because the menu buttons live on the menu
        // panel.
        map.findViewById(R.id.homeBtn).performClick();
        map.findViewById(buttonId).performClick();
        // The screen is built from the intent the menu button started, so it gets the same mode
        // extras.
        return open(nextStarted(map), ProfileActivity.class);
    }

    private static void fill(ProfileActivity p, String mobile, String first, String pass, String confirm) {
        ((EditText) p.findViewById(R.id.mobileEditTxt)).setText(mobile);
        ((EditText) p.findViewById(R.id.firstNameEditTxt)).setText(first);
        ((EditText) p.findViewById(R.id.lastNameEditTxt)).setText("Test");
        ((EditText) p.findViewById(R.id.newPasswordEditTxt)).setText(pass);
        ((EditText) p.findViewById(R.id.confirmPasswordEditTxt)).setText(confirm);
        ((CheckBox) p.findViewById(R.id.terms_checkBox)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.privacy_checkBox)).setChecked(true);
    }

    private static void click(Activity a, int id) {
        // Idling after the click runs posted work such as dialogs and server replies before the
        // next assertion.
        a.findViewById(id).performClick();
        idle();
    }

    private JsonObject byMobile(String mobile) {
        // It scans all server users by mobileNumber and returns the first match, skipping records
        // without a number.
        for (JsonObject u : server.users.values()) {
            if (u.has("mobileNumber") && mobile.equals(u.get("mobileNumber").getAsString())) {
                return u;
            }
        }
        // A missing user fails the test with the number in the message instead of returning null.
        throw new AssertionError("no user " + mobile);
    }

    /** Taps the photo, "choose photo", and answers the gallery pick with a content URI of the given image. */
    private void pickFromGallery(ProfileActivity profile, byte[] image) {
        click(profile, R.id.userProfileImageView);
        // Tapping the photo must open the control panel before the choose-photo button is used.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_image_control_panel).getVisibility());
        click(profile, R.id.profile_choosePhotoBtn);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries the content URI the fake store made for these bytes.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add(image)));
    }

    private static UserSocials socials(String uuid) {
        // It builds a record holding only the uuid, used both as the lookup query and as the base
        // for a new account.
        UserSocials s = new UserSocials();
        s.setUuid(uuid);
        return s;
    }
}
