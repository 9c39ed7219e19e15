/*
 * Robolectric test for resetting a forgotten password. The forget screen gets an SMS code sent, a
 * wrong code is refused, and a resent code with a new password succeeds. Logging in then fails
 * with the old password and works with the new one.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.toastMessage;
import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melraro.base.R;
import com.melraro.base.activity.ForgetPwdScreen;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.activity.ResetPasswordScreen;
import com.melraro.base.application.ApplicationConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J4: a forgotten password is reset with an SMS code; the new one logs in, the old one no longer does. */
public class ResetPasswordTest extends AppTest {

    private static final String PHONE = "13800000001";

    /**
     * Logs in from a cleared state and reports whether it worked. Clearing the token and user
     * info, and resetting toasts, means the wait ends only on this attempt's login or its error
     * toast.
     */
    private boolean logIn(String password) {
        ApplicationConstants.getInstant(org.robolectric.RuntimeEnvironment.getApplication());
        ApplicationConstants.setToken(null);
        ApplicationConstants.setUserInfo(null);
        ShadowToast.reset();
        LoginScreen login = AppRunner.start(LoginScreen.class, null);
        type(login, R.id.login_tel, PHONE);
        type(login, R.id.login_password, password);
        login.onLoginClick(null);
        AppRunner.waitFor(() -> AppRunner.loggedIn() || ShadowToast.getLatestToast() != null);
        return AppRunner.loggedIn();
    }

    @Test
    public void resetWithSmsCodeThenOnlyTheNewPasswordWorks() {
        LoginScreen login = AppRunner.start(LoginScreen.class, null);
        type(login, R.id.login_tel, PHONE);
        // The phone is typed on the login screen before the forget screen opens; after submitting,
        // the server holds a code for it.
        login.findViewById(R.id.login_forget).performClick();
        ForgetPwdScreen forget = (ForgetPwdScreen) AppRunner.open(shadowOf(login).getNextStartedActivity());
        forget.onSubmitClick(null);
        Intent next = AppRunner.nextStarted(forget);
        assertNotNull(server.lastSmsCode(PHONE));

        ResetPasswordScreen reset = (ResetPasswordScreen) AppRunner.open(next);
        // A code other than the one sent is refused with a toast, and no screen is started.
        type(reset, R.id.resetpassword_verify, "000000");
        type(reset, R.id.resetpassword_password, "newpass1");
        type(reset, R.id.resetpassword_confirm_password, "newpass1");
        reset.onSubmitClick(null);
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", toastMessage());
        assertNull(shadowOf(reset).getNextStartedActivity());

        RegisterTest.resend(() -> reset.onClickSendVerify(null));   // 重新发送, then the new code
        type(reset, R.id.resetpassword_verify, server.lastSmsCode(PHONE));
        reset.onSubmitClick(null);
        // Success shows a toast asking the user to log in again, then returns to the login screen.
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null && "密码修改成功,请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginScreen.class.getName(), AppRunner.nextStarted(reset).getComponent().getClassName());

        // The old password must now fail with the wrong-credentials toast, and the new one must
        // log in.
        assertEquals(false, logIn("123456"));
        assertEquals("手机号或密码错误", toastMessage());
        assertEquals(true, logIn("newpass1"));
    }
}
