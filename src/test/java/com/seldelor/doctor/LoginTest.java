/*
 * Robolectric tests of the login screen. Each test starts a fresh LoginScreen, fills in the phone
 * and password fields and clicks the login button. A successful login is awaited with
 * AppRunner.loggedIn, and then the stored user, the token and the saved user data are checked. A
 * refused login is checked through the toast or alert it shows, and by confirming that no screen
 * was started and no request was sent.
 */
package com.seldelor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.UserData;
import com.melraro.base.database.service.UserDataService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: log in with phone and password; a wrong or missing one is refused. */
public class LoginTest extends AppTest {

    /**
     * The screen is kept in a field because the logIn helper reads its fields.
     */
    private LoginScreen login;

    @Before
    public void setUp() {
        login = AppRunner.start(LoginScreen.class, null);
    }

    private void logIn(String phone, String password) {
        ((EditText) login.findViewById(R.id.login_tel)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click only starts the login; callers that expect a response have to wait for it.
        login.findViewById(R.id.login_btn_login).performClick();
    }

    @Test
    public void rightPasswordStoresTokenAndUser() {
        logIn("13800000001", "123456");
        AppRunner.waitFor(AppRunner::loggedIn);

        assertEquals("张建国", ApplicationConstants.getUserInfo().getRealName());
        assertEquals("北京协和医院", ApplicationConstants.getUserInfo().getDoctorInfo().getHospital().getHospital());
        // The first account's profile counts as completed for "1", and the second account's
        // profile, in the next test, does not.
        assertTrue(ApplicationConstants.getUserInfo().isCompleted("1"));
        // A single token has to agree across ApplicationConstants, the UserData static field and
        // the user data stored on the phone.
        assertEquals(ApplicationConstants.getToken(), UserData.userToken);
        assertEquals(ApplicationConstants.getToken(), new UserDataService(login).getData().get("user_token"));
        assertEquals("1", new UserDataService(login).getData().get("user_id"));
    }

    @Test
    public void incompleteProfileIsNotComplete() {
        logIn("13800000002", "123456");
        AppRunner.waitFor(AppRunner::loggedIn);
        assertFalse(ApplicationConstants.getUserInfo().isCompleted("1"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        logIn("13800000001", "654321");
        // A wrong password is refused only after the server answers, so the toast is awaited.
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from the toast's custom layout view, toast_message.
        assertEquals("手机号或密码错误", ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString());
        assertNull(ApplicationConstants.getToken());
        // Neither a started screen nor a finishing screen is allowed: the user stays on the login
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyPhoneOrPasswordIsRefusedBeforeAnyRequest() {
        logIn("", "123456");
        // Validation shows its alert synchronously, so no wait is needed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(login.getText(R.string.regist_validate_tel).toString(),
                ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());
        // The first alert is dismissed, as a user would, before the second attempt.
        dialog.dismiss();

        logIn("13800000001", "");
        assertEquals(login.getText(R.string.resetpassword_validate_password).toString(),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_message)).getText().toString());
        // A login request count of zero proves that both checks ran before any network call.
        assertEquals(0, server.requestCount("/member/user/login"));
    }
}
