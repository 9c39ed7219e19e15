/*
 * Robolectric tests for registration. The main test picks a country code, confirms the phone, sets
 * a password with the SMS code, fills the first profile with an avatar and nickname, and logs in
 * with the new account. The other tests check the refusals and the agreement page. The static
 * helpers type, resend, alertMessage and toastMessage are imported by the other test classes. They
 * read dialogs and toasts through the text views of the screens' own layouts.
 */
package com.seldelor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.ImagePreviewScreen;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.activity.RegistScreen;
import com.melraro.base.activity.SelectCountryScreen;
import com.melraro.base.activity.SetPasswordAndRegistScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.activity.UserInfoScreen;
import com.melraro.base.activity.WebScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3: register a new phone with the SMS code, fill the first profile, then log in with the new account. */
public class RegisterTest extends AppTest {

    /**
     * wrongCodeIsRefused asserts the server has no user with this phone after a failed attempt.
     */
    private static final String PHONE = "13700000009";

    /**
     * Sets the text directly with no key events, so only listeners that react to text changes see
     * it.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Asks for the SMS code again (重新发送) and waits until the screen has handled the reply. */
    static void resend(Runnable click) {
        // The wait needs the latest dialog to exist and then be dismissed, so the click must show
        // a dialog.
        click.run();
        AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads the message from the confirm_message view of the newest alert dialog.
     */
    static String alertMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_message)).getText().toString();
    }

    /**
     * Toasts here carry a custom view, so the message is read from its toast_message text view.
     */
    static String toastMessage() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** From the start to the register screen, with the country list the splash stored. */
    private RegistScreen openRegister() {
        // Running the splash stores the country list the register screen offers; nextStarted
        // consumes the screen the splash starts.
        SplashScreen splash = AppRunner.start(SplashScreen.class, null);
        AppRunner.nextStarted(splash);
        LoginScreen login = AppRunner.start(LoginScreen.class, null);
        login.findViewById(R.id.login_regist).performClick();
        return (RegistScreen) AppRunner.open(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newDoctorRegistersFillsProfileAndLogsIn() {
        RegistScreen regist = openRegister();
        regist.findViewById(R.id.regist_country_select).performClick();
        // The country picker is started for a result. Clearing the started list afterwards keeps
        // it from being returned by a later nextStarted.
        Intent pick = shadowOf(regist).getNextStartedActivityForResult().intent;
        shadowOf(regist).clearNextStartedActivities();
        SelectCountryScreen countries = (SelectCountryScreen) AppRunner.open(pick);
        ListView list = (ListView) countries.findViewById(R.id.select_country_list);
        // Selects the row by its adapter index, which findRow finds by zh_title.
        shadowOf(list).performItemClick(findRow(list, "新加坡"));
        // The picker's result intent is delivered back to the register screen by hand. 新加坡 must
        // set the prefix field to 65.
        shadowOf(regist).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("65", ((EditText) regist.findViewById(R.id.regist_pre_code)).getText().toString());

        // The agreement box is ticked by a click. After onRegistClick, the positive button
        // confirms the dialog it shows.
        regist.findViewById(R.id.regist_check_protocol).performClick();
        type(regist, R.id.regist_tel, PHONE);
        regist.onRegistClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppRunner.nextStarted(regist);
        // Once the dialog is confirmed, the server has recorded an SMS code for the phone.
        assertNotNull(server.lastSmsCode(PHONE));

        SetPasswordAndRegistScreen setPassword = (SetPasswordAndRegistScreen) AppRunner.open(next);
        // Resending first means the code typed is the newest one, read back from the server.
        resend(() -> setPassword.onClickSendVerify(null));
        type(setPassword, R.id.setpassword_verify_code, server.lastSmsCode(PHONE));
        type(setPassword, R.id.setpassword_password, "abc123");
        type(setPassword, R.id.setpassword_confirm_password, "abc123");
        setPassword.onRegistClick(null);
        Intent profile = AppRunner.nextStarted(setPassword);
        assertEquals(UserInfoScreen.class.getName(), profile.getComponent().getClassName());
        // Registering logs the user in: a token and the phone are stored locally, and the server
        // keeps the country with its plus sign.
        assertNotNull(ApplicationConstants.getToken());
        assertEquals(PHONE, ApplicationConstants.getUserInfo().getTelphone());
        assertEquals("+65", server.user(PHONE).optString("country"));

        UserInfoScreen userInfo = (UserInfoScreen) AppRunner.open(profile);
        // The image preview is started directly with a 32 by 32 bitmap as its data and
        // UserInfoScreen as the screen to return to.
        Intent preview = new Intent(userInfo, ImagePreviewScreen.class)
                .putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
                .putExtra("return", UserInfoScreen.class.getName());
        ImagePreviewScreen imagePreview = AppRunner.start(ImagePreviewScreen.class, preview);
        imagePreview.onClickSave(null);
        // Saving uploads the image. Once the preview finishes, the stored head must be a URL under
        // BASEURL and equal to the one the server keeps.
        AppRunner.waitFor(imagePreview::isFinishing);
        assertTrue(ApplicationConstants.getUserInfo().getHead().startsWith(ServiceConstants.BASEURL));
        assertEquals(ApplicationConstants.getUserInfo().getHead(), server.user(PHONE).optString("head"));

        type(userInfo, R.id.userinfo_nick, "新大夫");
        userInfo.onClickNextStep(null);
        // The next step sends the nickname, and the test waits until the server has it.
        AppRunner.waitFor(() -> "新大夫".equals(server.user(PHONE).optString("nickname")));

        LoginScreen login = AppRunner.start(LoginScreen.class, null);
        type(login, R.id.login_tel, PHONE);
        type(login, R.id.login_password, "abc123");
        // Clearing the token and user info first means loggedIn can only turn true from this
        // login, and the nickname checked after it comes from that login.
        ApplicationConstants.setToken(null);
        ApplicationConstants.setUserInfo(null);
        login.onLoginClick(null);
        AppRunner.waitFor(AppRunner::loggedIn);
        assertEquals("新大夫", ApplicationConstants.getUserInfo().getNickName());
    }

    @Test
    public void wrongCodeIsRefused() {
        // The screen is started directly with the phone and country-code extras, so no code has
        // been sent for this phone.
        Intent intent = new Intent().putExtra("tele", PHONE).putExtra("preCode", "+86");
        SetPasswordAndRegistScreen setPassword = AppRunner.start(SetPasswordAndRegistScreen.class, intent);
        type(setPassword, R.id.setpassword_verify_code, "000000");
        type(setPassword, R.id.setpassword_password, "abc123");
        type(setPassword, R.id.setpassword_confirm_password, "abc123");
        setPassword.onRegistClick(null);
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The code is refused with a toast, no screen is started and no user is created.
        assertEquals("验证码错误", toastMessage());
        assertNull(shadowOf(setPassword).getNextStartedActivity());
        assertNull(server.user(PHONE));
    }

    @Test
    public void missingPhoneUncheckedAgreementAndTakenPhoneAreRefused() {
        RegistScreen regist = AppRunner.start(RegistScreen.class, null);
        // Checks run in order: an empty phone is reported first, then the unticked agreement, and
        // only after both pass is the phone sent on.
        regist.onRegistClick(null);
        assertEquals(regist.getString(R.string.regist_validate_tel), alertMessage());

        type(regist, R.id.regist_tel, PHONE);
        regist.onRegistClick(null);
        assertEquals(regist.getString(R.string.regist_validate_protocol), alertMessage());

        ((CheckBox) regist.findViewById(R.id.regist_check_protocol)).setChecked(true);
        // This phone is already registered, so after the confirm dialog the screen shows a toast
        // and never sends the regist request.
        type(regist, R.id.regist_tel, "13800000001");
        regist.onRegistClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("该手机号已注册", toastMessage());
        assertEquals(0, server.requestCount("/member/user/regist"));
    }

    @Test
    public void agreementOpensInWebScreen() {
        RegistScreen regist = AppRunner.start(RegistScreen.class, null);
        regist.onProtocolClick(null);
        // The web screen must load BASEURL plus WAP_PROTOCOL and show the agreement title in its
        // navigation bar.
        WebScreen web = (WebScreen) AppRunner.open(shadowOf(regist).getNextStartedActivity());
        assertEquals(ServiceConstants.BASEURL + ServiceConstants.WAP_PROTOCOL,
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.regist_protocol),
                ((TextView) web.findViewById(R.id.navigate_bar_title)).getText().toString());
    }

    /**
     * Returns the adapter index of the first item whose zh_title equals the text; each item is a
     * map. A name that is not listed fails the test with an AssertionError instead of returning an
     * index.
     */
    private static int findRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("zh_title"))) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
