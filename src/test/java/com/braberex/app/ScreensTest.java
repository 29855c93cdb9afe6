/*
 * Opens each screen of the app under Robolectric as a logged-in user and checks that none of them
 * throws while starting. A second registered user and a stored wallet with bank details give the
 * screens that take another user's id, or that need bank details, real data to load. Screens that
 * need no extras get a bare intent, and the others get the extras written beside them. Each intent
 * is built and set up in turn, and any Throwable is recorded against that screen's short class
 * name. The final check against an empty list therefore reports every broken screen at once, not
 * just the first one.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.braberex.api.handler.API;
import com.braberex.app.chat.DefaultDialogsActivity;
import com.braberex.app.chat.DefaultMessagesActivity;
import com.braberex.app.virtualasset.AssetActivity;
import com.braberex.app.virtualasset.MinerTeamActivity;
import com.braberex.app.virtualasset.TradeActivity;
import com.braberex.app.virtualasset.VirtualAssetActivity;
import com.braberex.model.BlogImage;
import com.braberex.model.User;
import com.braberex.model.VTimage;
import com.braberex.model.Wallet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 3: every screen opens, as a logged-in user, with the extras its callers pass. */
public class ScreensTest extends AppTestBase {

    @Test
    public void everyScreenOpens() {
        User me = startLoggedIn("600000001");
        User other = register(new API(), "600000002", "Bob");
        BlogImage image = new BlogImage();
        VTimage blog = new VTimage();
        // WalletActivity opens the withdrawal only once bank details exist.
        Wallet wallet = new Wallet();
        // The wallet is keyed by the logged-in user's uuid and is saved through the API before any
        // screen is built, so every screen below can load it.
        wallet.setUuid(me.getUuid());
        wallet.setBankName("Bank");
        wallet.setAccountHolder("Me");
        wallet.setBankAccount("NL00BANK0123456789");
        new API().updateWallet(wallet);
        List<Intent> intents = new ArrayList<>();
        // These screens are started with an explicit intent that carries no extras.
        Class<?>[] plain = {AMapsActivity.class, MapsActivity.class, BankAccountActivity.class,
                ContactActivity.class, CreateBlogActivity.class, CreateNewActivity.class,
                CustomHongbaoActivity.class, DynamicBlogsActivity.class, EditGroupActivity.class,
                GroupActivity.class, HongbaoActivity.class, MyContactQRActivity.class,
                MyPaymentQRActivity.class, PointerActivity.class, ProfileActivity.class,
                SearchActivity.class, SettingsActivity.class, TopupActivity.class,
                TransactionRecordsActivity.class, WalletActivity.class, WithdrawActivity.class,
                DefaultDialogsActivity.class, DefaultMessagesActivity.class, AssetActivity.class,
                MinerTeamActivity.class, TradeActivity.class, VirtualAssetActivity.class};
        for (Class<?> c : plain) {
            intents.add(intent(c));
        }
        // The extra keys are plain strings, so each one must match exactly the key its screen
        // reads.
        intents.add(intent(AddContactActivity.class).putExtra("com.braberex.contact.friendid", other.getUuid())
                .putExtra("com.braberex.contact.action", "addTo"));
        intents.add(intent(BlogActivity.class).putExtra("com.braberex.blog.bloggerid", other.getUuid())
                .putExtra("com.braberex.username", "Bob Test"));
        intents.add(intent(ContactSettingActivity.class)
                .putExtra("com.braberex.dynamicblog.adapter.bloggerID", other.getUuid()));
        intents.add(intent(GroupMemberSelectActivity.class).putExtra("com.braberex.group.groupid", "g1")
                .putExtra("com.braberex.group.ownerid", me.getUuid()).putExtra("com.braberex.group.groupname", "G"));
        intents.add(intent(ShowHongbaoActivity.class).putExtra("com.braberex.hongbaoid", "rb1"));
        intents.add(intent(ShowParticipantActivity.class).putExtra("com.braberex.hongbaoID", "rb1"));
        intents.add(intent(PaymentReceiptActivity.class).putExtra("com.braberex.user", other));
        intents.add(intent(ShowBigImageFromMapActivity.class).putExtra("com.braberex.blogID", "blog1"));
        intents.add(intent(ShowBlogContentActivity.class).putExtra("com.braberex.blogid", "blog1")
                .putExtra("com.braberex.blogcontent", "text"));
        intents.add(intent(ShowBlogBigImageActivity.class).putExtra("com.braberex.dynamicblog.adapter.blogimage", image)
                .putExtra("com.braberex.dynamicblog.adapter.vtimage", blog));
        List<String> failed = new ArrayList<>();
        for (Intent i : intents) {
            try {
                @SuppressWarnings("unchecked")
                Class<Activity> c = (Class<Activity>) Class.forName(i.getComponent().getClassName());
                // setup() runs the activity through create, start and resume, so an exception in
                // any of those steps counts as a failure for this screen.
                Robolectric.buildActivity(c, i).setup();
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(i.getComponent().getShortClassName() + ": " + t);
            }
        }
        // Comparing against an empty list puts every failure message into the assertion output.
        assertEquals(new ArrayList<String>(), failed);
    }

    /**
     * Builds an explicit intent for the class within the test application context.
     */
    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }
}
