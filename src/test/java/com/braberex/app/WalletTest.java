/*
 * Robolectric tests that drive the wallet screens by clicking through them, from the main map's
 * settings button to top-up, bank details, withdrawal, history, contact payments and the
 * invite-code gate for virtual assets. Each test logs in a fresh user and checks both the UI text
 * and the server's own wallet and record data. The helpers move through screens in launch order:
 * next() pops the next started activity, checks its class and runs it with the intent the caller
 * built. The static BackendServer.wxpayPaid hook decides whether a WeChat Pay order counts as
 * paid. It is shared across tests and so is put back to unpaid after each one.
 */
package com.braberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braberex.api.handler.API;
import com.braberex.app.virtualasset.VirtualAssetActivity;
import com.braberex.model.Payment;
import com.braberex.model.User;
import com.braberex.model.Wallet;
import com.braberex.server.BackendServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 10: settings and the wallet, each job reached from the main menu's settings button. */
public class WalletTest extends AppTestBase {

    /**
     * Runs after every test, so a hook swapped by a test, or left answering paid by a paidTopUp
     * that failed midway, cannot credit wallets in the next test.
     */
    @After
    public void wechatPayUnpaid() {
        BackendServer.wxpayPaid = order -> false;
    }

    @Test
    public void settingsOpensFromMainMenuWithBackAndWallet() {
        startLoggedIn("610000001");
        AMapsActivity map = openMap();
        map.findViewById(R.id.menu_setting_btn).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        // Settings stays a live object after next() opens the wallet, so its back button can still
        // be clicked below.
        settings.findViewById(R.id.settings_wallet_btn).performClick();
        assertNotNull(next(WalletActivity.class));
        settings.findViewById(R.id.settings_goToPreviousBt).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void walletShowsBalanceWithCurrencySign() {
        User me = startLoggedIn("610000002");
        WalletActivity wallet = openWallet();
        // A new wallet shows zero with the euro sign and two decimals.
        assertEquals("€ 0.00", text(wallet, R.id.IBNNumberTxtView));
        // BigDecimal.equals compares scale, so the server must hold 0.00 exactly; 0.0 or 0 would
        // fail here.
        assertEquals(new BigDecimal("0.00"), server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal());
        wallet.findViewById(R.id.wallet_goToProviousBt).performClick();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void topUpStaysUnpaidUnlessWechatPayAnswersPaid() throws Exception {
        User me = startLoggedIn("610000003");
        List<JsonObject> orders = new CopyOnWriteArrayList<>();
        // List.add returns true, so the negation answers unpaid for every order while capturing it
        // for the checks below.
        BackendServer.wxpayPaid = order -> !orders.add(order);
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.topup_wallet_btn).performClick();
        TopupActivity topup = next(TopupActivity.class);
        assertEquals("€", text(topup, R.id.topup_currentSignTxtView));
        type(topup, R.id.topupInputAmount_EditTxt, "50");
        topup.findViewById(R.id.topupSubmit_btn).performClick();
        Intent back = nextIntent(WalletActivity.class);
        // The top-up returns to the wallet with CLEAR_TOP set; that intent is then run as the
        // returning wallet.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        WalletActivity after = Robolectric.buildActivity(WalletActivity.class, back).setup().get();
        // The unpaid answer is processed in the background; the test waits until the app has
        // logged under that tag.
        waitFor(() -> !ShadowLog.getLogsForTag("支付失败：").isEmpty());
        // 50 euro becomes a total_fee of 5000, the amount times 100.
        assertEquals("5000", orders.get(0).get("total_fee").getAsString());
        assertTrue(orders.get(0).get("notify_url").getAsString().startsWith(server.notifyUrl()));
        // An unpaid order shows no toast and leaves the balance at 0.00.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("€ 0.00", text(after, R.id.IBNNumberTxtView));
        assertEquals(new BigDecimal("0.00"), server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal());
        // With the hook still answering unpaid, calling the notify URL is acknowledged with 200
        // yet credits nothing.
        HttpURLConnection notify = (HttpURLConnection) new URL(orders.get(0).get("notify_url").getAsString()).openConnection();
        assertEquals(200, notify.getResponseCode());
        assertEquals(new BigDecimal("0.00"), server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal());

        // WeChat Pay charges the order's total_fee: 1234 fen for 12.345.
        paidTopUp("12.345");
        // 1234 fen shows as 12.34, so the third decimal is dropped, not rounded up to 12.35.
        assertEquals("€ 12.34", text(openWallet(), R.id.IBNNumberTxtView));
        // 8.2 is 820 fen, though 8.2 * 100 falls just short of 820 as a double.
        paidTopUp("8.2");
        // 12.34 plus 8.20 gives 20.54, proving the second top-up was charged 820 fen and not 819.
        assertEquals("€ 20.54", text(openWallet(), R.id.IBNNumberTxtView));
        // The newest record is the top-up: type 1, booked as credit, owned by this user.
        JsonObject record = server.money.records.get(server.money.records.size() - 1);
        assertEquals(1, record.get("type").getAsInt());
        assertEquals("credit", record.get("booking").getAsString());
        assertEquals(me.getUuid(), record.get("uuid").getAsString());
    }

    @Test
    public void bankAccountDetailsAreSaved() {
        User me = startLoggedIn("610000004");
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_bankPage_btn).performClick();
        BankAccountActivity bank = next(BankAccountActivity.class);
        type(bank, R.id.bank_BankName_TxtView, "ING");
        type(bank, R.id.bank_accountHolder__EditTxt, "Me Test");
        type(bank, R.id.Bank_IbanNumber_TxtView, "NL91ABNA0417164300");
        // Saving shows a success dialog; only its positive button finishes the screen.
        bank.findViewById(R.id.bankAccountSave_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.accountupdatesuccessfully), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(bank::isFinishing);
        // Only the bank name and account are checked on the server; the holder name is typed but
        // not asserted.
        JsonObject saved = server.money.wallets.get(me.getUuid());
        assertEquals("ING", saved.get("bankName").getAsString());
        assertEquals("NL91ABNA0417164300", saved.get("bankAccount").getAsString());
    }

    @Test
    public void withdrawalDebitsTheBalance() {
        User me = startLoggedIn("610000005");
        paidTopUp("300");
        // Withdrawal needs both a balance and saved bank details; without details the wallet only
        // warns.
        saveBankDetails(me);
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_withdrawPage_btn).performClick();
        WithdrawActivity withdraw = next(WithdrawActivity.class);
        assertEquals("€ 300.00", text(withdraw, R.id.withdrawBalanceAmount_TxtView));
        type(withdraw, R.id.withdrawInputAmount__EditTxt, "100");
        // The preview while typing is 300 - 100, shown with one decimal, unlike the two-decimal
        // balance line.
        assertEquals("€ 200.0", text(withdraw, R.id.withdrawBalanceAmount_TxtView));
        withdraw.findViewById(R.id.withdrawSubmit_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.withdrawassignedsuccessfully), shadowOf(dialog).getMessage().toString());
        // Typing on previews from the balance left after the withdrawal, in cents.
        type(withdraw, R.id.withdrawInputAmount__EditTxt, "33.33");
        // 200 - 33.33 = 166.67, here with two decimals.
        assertEquals("€ 166.67", text(withdraw, R.id.withdrawBalanceAmount_TxtView));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the submitted 100 was debited; the 33.33 typed afterwards was never sent.
        assertEquals("€ 200.00", text(next(WalletActivity.class), R.id.IBNNumberTxtView));
        assertEquals(1, server.money.withdrawTasks.size());
        JsonObject record = server.money.records.get(server.money.records.size() - 1);
        // The withdrawal's record is type 2, booked as debt.
        assertEquals(2, record.get("type").getAsInt());
        assertEquals("debt", record.get("booking").getAsString());
    }

    @Test
    public void transactionHistoryLabelsEachTypeAndDebitsInRed() {
        User me = startLoggedIn("610000006");
        User bob = register(new API(), "610000106", "Bob");
        paidTopUp("100");
        Payment p = new Payment();
        p.setUuid(me.getUuid());
        p.setReceiverID(bob.getUuid());
        p.setAmount(new BigDecimal("30"));
        // The 30 euro payment goes straight through the API, with no UI involved.
        assertTrue(new API().procesPayment(p).isDone());
        // A record whose timestamp is no number still gets its row.
        JsonObject odd = server.money.records.get(server.money.records.size() - 1).deepCopy();
        odd.addProperty("timestamp", "2024-05-01 09:30:00");
        odd.addProperty("uuid", me.getUuid());
        server.money.records.add(0, odd);
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_transactionPage_btn).performClick();
        TransactionRecordsActivity records = next(TransactionRecordsActivity.class);
        ListView list = records.findViewById(R.id.transacRecord_listView);
        // Idling the main looper lets the loaded records reach the list before its rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows: the top-up, the payment and the copied record.
        assertEquals(3, list.getChildCount());
        // getView with a null convert view builds a fresh row from the adapter, independent of any
        // laid-out child.
        View payment = list.getAdapter().getView(0, null, list);
        assertEquals(string(R.string.payment), text(payment, R.id.recordDescription_TxtView));
        assertEquals("-€ 30.00", text(payment, R.id.recordAmount_TxtView));
        // The payer's side of a payment shows a minus sign and red text; the top-up below is
        // neither.
        assertEquals(Color.RED, ((TextView) payment.findViewById(R.id.recordAmount_TxtView)).getCurrentTextColor());
        View topup = list.getAdapter().getView(1, null, list);
        assertEquals(string(R.string.topup), text(topup, R.id.recordDescription_TxtView));
        assertEquals("€ 100.00", text(topup, R.id.recordAmount_TxtView));
        assertFalse(Color.RED == ((TextView) topup.findViewById(R.id.recordAmount_TxtView)).getCurrentTextColor());
    }

    /** Job 79: paying a contact from their page takes the money from my wallet into theirs. */
    @Test
    public void payingAContactMovesMoneyToThem() {
        User me = startLoggedIn("610000007");
        User bob = register(new API(), "610000107", "Bob");
        paidTopUp("100");
        PaymentReceiptActivity pay = payFromContactPage(bob);
        assertEquals("Bob Test", text(pay, R.id.payment_userName_TxtView));
        type(pay, R.id.payment_inputAmount_EditTxt, "40");
        pay.findViewById(R.id.payment_submit_btn).performClick();
        // The submit button is already disabled right after the click, before the result dialog is
        // confirmed.
        assertFalse(pay.findViewById(R.id.payment_submit_btn).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.paymentisdone), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(pay::isFinishing);
        // 100 - 40 leaves 60.00 for the payer, and the receiver's balance becomes 40.00.
        assertEquals("€ 60.00", text(openWallet(), R.id.IBNNumberTxtView));
        assertEquals(new BigDecimal("40.00"), server.money.wallets.get(bob.getUuid()).get("balance").getAsBigDecimal());
        // One payment yields two records, type 4 for the payer and type 5 for the receiver,
        // sharing one transaction ID.
        assertEquals(4, transactions(me).get(0).getType());
        assertEquals(5, transactions(bob).get(0).getType());
        assertEquals(transactions(me).get(0).getTransactionID(), transactions(bob).get(0).getTransactionID());
    }

    @Test
    public void amountsOutOfRangeOrOverTheBalanceWarn() {
        User me = startLoggedIn("610000008");
        User bob = register(new API(), "610000108", "Bob");
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_withdrawPage_btn).performClick();
        // With no bank details saved, the withdraw button warns instead of opening the screen.
        assertEquals(string(R.string.bankacountinformempty), latestDialogMessage());

        wallet.findViewById(R.id.topup_wallet_btn).performClick();
        TopupActivity topup = next(TopupActivity.class);
        // Limits are checked while typing, without submitting: 1001 is over the limit and a lone
        // dot is not an amount, and both give the same warning.
        type(topup, R.id.topupInputAmount_EditTxt, "1001");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        type(topup, R.id.topupInputAmount_EditTxt, ".");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());

        paidTopUp("50");
        saveBankDetails(me);
        openWallet().findViewById(R.id.wallet_withdrawPage_btn).performClick();
        WithdrawActivity withdraw = next(WithdrawActivity.class);
        // 80 is within the limit but over the 50 balance, which is only caught on submit.
        type(withdraw, R.id.withdrawInputAmount__EditTxt, "80");
        withdraw.findViewById(R.id.withdrawSubmit_btn).performClick();
        assertEquals(string(R.string.amountislessthanbalance), latestDialogMessage());
        type(withdraw, R.id.withdrawInputAmount__EditTxt, "1500");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        type(withdraw, R.id.withdrawInputAmount__EditTxt, ".");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        // No warned withdrawal created a server task.
        assertTrue(server.money.withdrawTasks.isEmpty());

        PaymentReceiptActivity pay = payFromContactPage(bob);
        // Zero is rejected as out of range, like amounts over the limit.
        type(pay, R.id.payment_inputAmount_EditTxt, "0");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        // A payment of 70 against a balance of 50 fails on submit, and the balance stays 50.00.
        type(pay, R.id.payment_inputAmount_EditTxt, "70");
        pay.findViewById(R.id.payment_submit_btn).performClick();
        assertEquals(string(R.string.paymentisnotdonecorrectly), latestDialogMessage());
        type(pay, R.id.payment_inputAmount_EditTxt, ".");
        assertEquals(string(R.string.amountshouldbelessthan1000), latestDialogMessage());
        assertEquals(new BigDecimal("50.00"), server.money.wallets.get(me.getUuid()).get("balance").getAsBigDecimal());
    }

    @Test
    public void inviteCodeUnlocksVirtualAssets() {
        User me = startLoggedIn("610000009");
        register(new API(), "610000109", "Inviter");
        WalletActivity wallet = openWallet();
        View panel = wallet.findViewById(R.id.wallet_inviteCode_input_panel);
        // With no miner account yet, the virtual-asset button shows the invite-code panel.
        wallet.findViewById(R.id.wallet_virtual_asset_btn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        type(wallet, R.id.wallet_inviteCode_editText, "123");
        // Skip hides the panel and clears what was typed.
        wallet.findViewById(R.id.wallet_inviteCode_skip_btn).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("", text(wallet, R.id.wallet_inviteCode_editText));

        wallet.findViewById(R.id.wallet_virtual_asset_btn).performClick();
        // A code matching no registered user is refused with a dialog.
        type(wallet, R.id.wallet_inviteCode_editText, "610000999");
        wallet.findViewById(R.id.wallet_invitecode_validate_btn).performClick();
        assertEquals(string(R.string.invalid_invite_code_msg), latestDialogMessage());
        // The registered inviter's number is accepted, opens the virtual-asset screen and creates
        // a miner record with blocked set to 0.
        type(wallet, R.id.wallet_inviteCode_editText, "610000109");
        wallet.findViewById(R.id.wallet_invitecode_validate_btn).performClick();
        assertNotNull(next(VirtualAssetActivity.class));
        assertEquals(0, server.money.mining.miners.get(me.getUuid()).get("blocked").getAsInt());
    }

    @Test
    public void blockedMinerIsTurnedAway() {
        User me = startLoggedIn("610000010");
        register(new API(), "610000110", "Inviter");
        // The inviter's number goes into the linked field before the miner account is created
        // through the API.
        me.setLinkedIn("610000110");
        assertTrue(new API().createMinerAccountOnCloud(me));
        // Nothing in the app blocks a miner; the operator does, here through the server's data.
        server.money.mining.miners.get(me.getUuid()).addProperty("blocked", 1);
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_virtual_asset_btn).performClick();
        // A blocked miner gets the permanent-block message, and the invite panel stays hidden.
        assertEquals(string(R.string.miner_permanet_blocked_msg), latestDialogMessage());
        assertEquals(View.INVISIBLE, wallet.findViewById(R.id.wallet_inviteCode_input_panel).getVisibility());
    }

    /** The main menu's settings button, then the settings screen's wallet button. */
    private static WalletActivity openWallet() {
        AMapsActivity map = openMap();
        map.findViewById(R.id.menu_setting_btn).performClick();
        next(SettingsActivity.class).findViewById(R.id.settings_wallet_btn).performClick();
        return next(WalletActivity.class);
    }

    /** The main screen; the permission requests it starts with are left unanswered. */
    private static AMapsActivity openMap() {
        AMapsActivity map = launchMap();
        forgetStartedActivities();
        return map;
    }

    /** Money arrives as the app gets it: a top-up that the WeChat Pay stand-in, told by this test, answers paid. */
    private static void paidTopUp(String amount) {
        // The hook answers paid only for this top-up and is set back to unpaid once the success
        // toast appears.
        BackendServer.wxpayPaid = order -> true;
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.topup_wallet_btn).performClick();
        TopupActivity topup = next(TopupActivity.class);
        type(topup, R.id.topupInputAmount_EditTxt, amount);
        topup.findViewById(R.id.topupSubmit_btn).performClick();
        waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        BackendServer.wxpayPaid = order -> false;
        // Consumes the wallet launched on return, so the next next() call does not meet this
        // leftover intent and fail its class check.
        next(WalletActivity.class);
        // Clearing toasts keeps this success toast from being read by later toast checks.
        ShadowToast.reset();
    }

    /** The Pay button on the contact's page. */
    private static PaymentReceiptActivity payFromContactPage(User contact) {
        // The contact page reads the contact's uuid from this extra.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), ContactSettingActivity.class)
                .putExtra("com.braberex.dynamicblog.adapter.bloggerID", contact.getUuid());
        Robolectric.buildActivity(ContactSettingActivity.class, page).setup().get().findViewById(R.id.contactSetting_pay_btn).performClick();
        return next(PaymentReceiptActivity.class);
    }

    private static void saveBankDetails(User me) {
        // Bank details are saved through the API rather than the UI; a null result fails the test.
        Wallet w = new Wallet();
        w.setUuid(me.getUuid());
        w.setBankName("ING");
        w.setAccountHolder("Me Test");
        w.setBankAccount("NL91ABNA0417164300");
        assertNotNull(new API().updateWallet(w));
    }

    /** Runs the next started activity with the intent its caller built. */
    private static <T extends Activity> T next(Class<T> target) {
        // setup() runs the activity through create, start and resume with the caller's intent, so
        // any extras it set arrive.
        return Robolectric.buildActivity(target, nextIntent(target)).setup().get();
    }

    /** Waits for the next started activity and checks its class. */
    private static Intent nextIntent(Class<?> target) {
        // Launches can come from background work, so this waits on peek, which leaves the queue
        // alone, then pops with getNextStartedActivity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Comparing the class name makes a launch of the wrong screen, or one out of order, fail
        // right here.
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<com.braberex.model.TransactionRecords> transactions(User u) {
        Wallet w = new Wallet();
        w.setUuid(u.getUuid());
        // A wallet carrying only the uuid is enough to fetch that user's records.
        return new API().getTransactions(w);
    }
}
