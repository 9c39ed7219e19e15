/*
 * Exercises the wallet screens against the server's wallet data: balance display, setting,
 * changing and resetting the pay password, withdrawing to an edited card, the paged records list,
 * and a deposit that goes through bank choice into the web payment page. Screens are driven by
 * calling their click handlers. Most results are awaited as toasts or alert dialogs, because the
 * screens reach the server asynchronously. Each test logs in first and relies on fixed seeded
 * data: DOCTOR starts at 1280.00 with a card ending 6789, and 13800000002 starts at 300.00 with
 * pay password 654321.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.alertMessage;
import static com.seldelor.doctor.RegisterTest.toastMessage;
import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.AccountDetailScreen;
import com.melraro.base.activity.AccountScreen;
import com.melraro.base.activity.BankScreen;
import com.melraro.base.activity.CardInfoScreen;
import com.melraro.base.activity.CashScreen;
import com.melraro.base.activity.DepositScreen;
import com.melraro.base.activity.PayModifyScreen;
import com.melraro.base.activity.PayPasswordScreen;
import com.melraro.base.activity.PayResetScreen;
import com.melraro.base.activity.PaymentScreen;
import com.melraro.base.activity.WebScreen;
import com.melraro.base.application.ServiceConstants;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J11: balance, pay password, withdraw to a card, records, deposit. */
public class WalletTest extends AppTest {

    /**
     * Phone number of the first seeded account, used both to log in and as the server's wallet
     * key.
     */
    private static final String DOCTOR = "13800000001";

    /**
     * The toast shadow is reset first, so the wait can only end on a toast raised by this action
     * and never on one left from an earlier step.
     */
    private static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        return toastMessage();
    }

    /**
     * Presses OK on the newest alert dialog; this throws if no dialog has been shown yet.
     */
    private static void okDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the balance from the server side, not from the UI, so the screens can be checked
     * against it.
     */
    private double balance() {
        return Double.parseDouble(server.wallet(DOCTOR).optString("balance"));
    }

    @Test
    public void setPayPasswordThenWithdrawToACard() throws Exception {
        AppRunner.logIn(DOCTOR, "123456");
        AccountScreen account = AppRunner.start(AccountScreen.class, null);
        TextView balance = (TextView) account.findViewById(R.id.account_balance);
        // The balance loads asynchronously, so the test polls until the label shows the seeded
        // 1280.00 before tapping withdraw.
        AppRunner.waitFor(() -> balance.getText().toString().contains("1280.00"));

        // With no pay password set yet, withdraw shows the unset-password alert, and its OK starts
        // PayPasswordScreen.
        account.onClickSubmit(null);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(account.getString(R.string.msg_pay_unset), alertMessage());
        okDialog();
        PayPasswordScreen setPay = (PayPasswordScreen) AppRunner.open(AppRunner.nextStarted(account));
        type(setPay, R.id.pay_password, "112233");
        type(setPay, R.id.pay_confirm, "112233");
        assertEquals(setPay.getString(R.string.msg_set_pay), toastAfter(() -> setPay.onClickSubmit(null)));
        // Checks the server side too, so the later confirm dialog is testing a password that is
        // really stored.
        assertTrue(server.wallet(DOCTOR).optBoolean("pay_password_set"));

        // The dialog shadow is cleared so that the wait below sees the new confirm dialog, not the
        // earlier alert.
        ShadowAlertDialog.reset();
        account.onClickSubmit(null);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) confirm.findViewById(R.id.pay_password)).setText("999999");
        assertEquals("支付密码错误", toastAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        // A wrong pay password must end in the server's error toast and start no activity.
        assertNull(shadowOf(account).getNextStartedActivity());

        account.onClickSubmit(null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) again.findViewById(R.id.pay_password)).setText("112233");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The correct password from above moves on to CashScreen.
        CashScreen cash = (CashScreen) AppRunner.open(AppRunner.nextStarted(account));

        TextView card = (TextView) cash.findViewById(R.id.cash_card_label);
        // Waits for the preset card ending 6789 before editing it.
        AppRunner.waitFor(() -> card.getText().toString().endsWith("6789"));
        cash.findViewById(R.id.account_layout_balance).performClick();
        // The card editor is started for a result; further down, the test feeds CardInfoScreen's
        // result back to CashScreen by hand.
        Intent edit = shadowOf(cash).getNextStartedActivityForResult().intent;
        CardInfoScreen cardInfo = (CardInfoScreen) AppRunner.open(edit);
        cardInfo.findViewById(R.id.cardinfo_type_layout).performClick();
        ((WheelView) cardInfo.findViewById(R.id.wheel)).setCurrentItem(1);
        // Wheel index 1 picks the second ID type, whose label is asserted next.
        cardInfo.onClickWheelButton(cardInfo.findViewById(R.id.wheel_yes));
        assertEquals("护照", ((TextView) cardInfo.findViewById(R.id.cardinfo_type)).getText().toString());
        type(cardInfo, R.id.cardinfo_card, "6222020000001234");
        type(cardInfo, R.id.cardinfo_location, "招商银行北京分行");
        cardInfo.onClickSave(null);
        // The label shows the bank location and the last four card digits, so 6222020000001234
        // becomes *1234.
        shadowOf(cash).receiveResult(edit, Activity.RESULT_OK, shadowOf(cardInfo).getResultIntent());
        assertEquals("招商银行北京分行 *1234", card.getText().toString());

        // The validation order is traced here. "." fails the amount check with an alert. 2000
        // passes locally but is over the 1280.00 balance, so the server refuses it with a toast.
        // 50 gets the limit alert. 200 succeeds.
        type(cash, R.id.cash_money, ".");
        cash.onClickSubmit(null);
        assertEquals(cash.getString(R.string.validate_cardinfo_money), alertMessage());
        type(cash, R.id.cash_money, "2000");
        assertEquals("提现金额超过可提现余额", toastAfter(() -> cash.onClickSubmit(null)));
        type(cash, R.id.cash_money, "50");
        cash.onClickSubmit(null);
        assertEquals(cash.getString(R.string.validate_cardinfo_money_limited), alertMessage());
        type(cash, R.id.cash_money, "200");
        assertEquals(cash.getString(R.string.msg_submit_success), toastAfter(() -> cash.onClickSubmit(null)));
        // 1280.00 − 200 = 1080.00; record index 0 is the new withdrawal, and its title names the
        // card's last digits.
        assertEquals(1080.00, balance(), 0.001);
        JSONObject record = server.wallet(DOCTOR).getJSONArray("records").getJSONObject(0);
        assertEquals("200.00", record.getString("money"));
        assertTrue(record.getString("title").contains("1234"));

        // A fresh AccountScreen fetches the balance again and must show the reduced figure.
        TextView after = (TextView) AppRunner.start(AccountScreen.class, null).findViewById(R.id.account_balance);
        AppRunner.waitFor(() -> after.getText().toString().contains("1080.00"));
    }

    @Test
    public void recordsPastTheFirstPageAreNotAddedAgainOnReturn() {
        AppRunner.logIn(DOCTOR, "123456");
        CashScreen cash = AppRunner.start(CashScreen.class, null);
        TextView card = (TextView) cash.findViewById(R.id.cash_card_label);
        AppRunner.waitFor(() -> card.getText().toString().endsWith("6789"));
        for (int i = 0; i < 6; i++) {   // 5 records and 6 more: two pages
            type(cash, R.id.cash_money, "100");
            toastAfter(() -> cash.onClickSubmit(null));
        }
        // Built through a controller so the test can pause and resume it later.
        ActivityController<AccountDetailScreen> controller = Robolectric.buildActivity(AccountDetailScreen.class).setup();
        ListView records = (ListView) controller.get().findViewById(R.id.account_detail_listview);
        AppRunner.waitFor(() -> records.getAdapter().getCount() == 12);   // with the header and the footer
        View more = ((ViewGroup) records.getAdapter().getView(11, null, records)).getChildAt(0);   // 加载更多
        more.performClick();
        // Loading the next page adds a single row, which takes the count to 13.
        AppRunner.waitFor(() -> records.getAdapter().getCount() == 13);
        // Pausing and resuming reloads the list. The count must fall back to 12, which shows that
        // the second page's rows are replaced, not appended a second time.
        controller.pause().resume();
        AppRunner.waitFor(() -> records.getAdapter().getCount() != 13);
        assertEquals(12, records.getAdapter().getCount());   // the first page again
    }

    @Test
    public void changeAndResetPayPassword() {
        AppRunner.logIn("13800000002", "123456");
        PayModifyScreen modify = AppRunner.start(PayModifyScreen.class, null);
        type(modify, R.id.paymodify_old_password, "000000");
        type(modify, R.id.paymodify_new_password, "111111");
        type(modify, R.id.paymodify_confirm, "111111");
        // A wrong old password is refused by the server with a toast.
        assertEquals("原支付密码错误", toastAfter(() -> modify.onClickSubmit(null)));
        // The seeded pay password of this account is 654321.
        type(modify, R.id.paymodify_old_password, "654321");
        assertEquals(modify.getString(R.string.msg_update_pay), toastAfter(() -> modify.onClickSubmit(null)));

        PayResetScreen reset = AppRunner.start(PayResetScreen.class, null);
        reset.onClickSendVerify(null);
        // The SMS code reaches the server asynchronously; a wrong code is tried first, then the
        // real one.
        AppRunner.waitFor(() -> server.lastSmsCode("13800000002") != null);
        type(reset, R.id.payreset_verify, "000000");
        type(reset, R.id.payreset_new_password, "222222");
        type(reset, R.id.payreset_confirm, "222222");
        assertEquals("验证码错误", toastAfter(() -> reset.onClickSubmit(null)));
        type(reset, R.id.payreset_verify, server.lastSmsCode("13800000002"));
        assertEquals(reset.getString(R.string.msg_reset_pay), toastAfter(() -> reset.onClickSubmit(null)));

        List<Runnable> requests = new ArrayList<>();
        // While the executor is overridden, every AsyncTask is queued in requests instead of being
        // run, so the balance fetch cannot finish before the tap.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);   // the withdraw is tapped before the balance is in
        AccountScreen account = AppRunner.start(AccountScreen.class, null);
        account.onClickSubmit(null);
        ShadowPausedAsyncTask.reset();
        // Restores the normal executor and runs the held tasks in order; the confirm dialog must
        // still appear afterwards.
        requests.forEach(Runnable::run);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) confirm.findViewById(R.id.pay_password)).setText("222222");
        // The password set by the reset, 222222, is accepted and CashScreen follows.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(CashScreen.class.getName(), AppRunner.nextStarted(account).getComponent().getClassName());
    }

    @Test
    public void depositStaysUnpaidUntilThePaymentIsMarkedPaid() throws Exception {
        AppRunner.logIn("13800000002", "123456");
        // The balance extra matches the account's seeded server balance of 300.00.
        DepositScreen deposit = AppRunner.start(DepositScreen.class, new Intent().putExtra("balance", "300.00"));
        deposit.findViewById(R.id.deposit_amount_layout).performClick();
        ((WheelView) deposit.findViewById(R.id.wheel)).setCurrentItem(2);
        // Wheel index 2 picks the 500 amount.
        deposit.onClickWheelButton(deposit.findViewById(R.id.wheel_yes));
        assertEquals("500", ((TextView) deposit.findViewById(R.id.deposti_amount)).getText().toString());
        deposit.findViewById(R.id.deposit_next).performClick();
        PaymentScreen payment = (PaymentScreen) AppRunner.open(AppRunner.nextStarted(deposit));
        // The credit card option leads to BankScreen.
        payment.onClick(payment.findViewById(R.id.payment_creditcard_layout));
        BankScreen bank = (BankScreen) AppRunner.open(AppRunner.nextStarted(payment));
        ListView banks = (ListView) bank.findViewById(R.id.bank_list);
        // The bank list loads asynchronously, and its adapter may still be null until then.
        AppRunner.waitFor(() -> banks.getAdapter() != null && banks.getAdapter().getCount() > 0);
        shadowOf(banks).performItemClick(0);
        WebScreen web = (WebScreen) AppRunner.open(AppRunner.nextStarted(bank));
        android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.webview);
        // The payment page is loaded from a URL that contains WAP_PAY.
        AppRunner.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(ServiceConstants.WAP_PAY));

        JSONObject order = server.wallet("13800000002").getJSONArray("deposits").getJSONObject(0);
        assertEquals("500.00", String.format("%.2f", Double.parseDouble(order.getString("money"))));
        // Opening the payment page creates the order but does not pay it: state "0", and the
        // balance is still 300.00.
        assertEquals("0", order.getString("state"));
        assertEquals(300.00, Double.parseDouble(server.wallet("13800000002").getString("balance")), 0.001);
        // The page URL ends with the order's flow_id, which is what ties the page to this deposit.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(order.getString("flow_id")));

        // markPaid succeeds only once per flow_id, so the balance rises by exactly 500: 300 + 500
        // = 800.
        assertTrue(server.markPaid(order.getString("flow_id")));
        assertFalse(server.markPaid(order.getString("flow_id")));
        assertEquals(800.00, Double.parseDouble(server.wallet("13800000002").getString("balance")), 0.001);
    }
}
