/*
 * Robolectric tests for the doctor's profile: the first fill-in after login, later edits of
 * hospital, rank and office, the hospital search with paging, and the QR card. Each test drives
 * screens through AppRunner and the inherited server. It then checks what the server stored and
 * what ApplicationConstants holds locally. The static pickHospital walks the three-level hospital
 * picker, and chooseInWheel opens a wheel dialog and confirms the item it starts on.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.alertMessage;
import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melraro.base.R;
import com.melraro.base.activity.BarcodeCardScreen;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.activity.MyScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.seldelor.doctor.activity.BottomMenuScreen;
import com.seldelor.doctor.activity.DoctorUserInfoScreen;
import com.seldelor.doctor.activity.UserInfoUpdateScreen;

import java.util.ArrayList;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J5 (the doctor's profile: first fill-in, later edits) and the QR card of J6. */
public class ProfileTest extends AppTest {

    /** Picks hospital 北京医院 in 北京市 / 东城区 through the province, city and hospital screens. */
    static void pickHospital(Activity screen) {
        // Each pick opens the next level from the row chosen on the level before. All three levels
        // use the same list id, selectPronvince_list.
        Activity provinces = AppRunner.pick(screen, R.id.selectPronvince_list, "北京市");
        Activity cities = AppRunner.pick(provinces, R.id.selectPronvince_list, "东城区");
        Activity hospitals = AppRunner.pick(cities, R.id.selectPronvince_list, "北京医院");
        // Results go back innermost first: hospitals to cities, cities to provinces, then
        // provinces to the starting screen. This way each level has its child's answer before it
        // passes its own answer up.
        AppRunner.giveBack(cities, hospitals);
        AppRunner.giveBack(provinces, cities);
        AppRunner.giveBack(screen, provinces);
    }

    /**
     * The values saved are the wheels' starting items, because nothing is scrolled. The wait needs
     * a showing dialog that contains wheel_yes, since the latest dialog may be another one. The
     * yes button is handed to onClickWheelButton directly rather than clicked.
     */
    private static void chooseInWheel(DoctorUserInfoScreen screen, int rowId) {
        screen.findViewById(rowId).performClick();
        AppRunner.waitFor(() -> {
            Dialog wheel = ShadowDialog.getLatestDialog();
            return wheel != null && wheel.isShowing() && wheel.findViewById(R.id.wheel_yes) != null;
        });
        screen.onClickWheelButton(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_yes));
    }

    @Test
    public void anIncompleteDoctorFillsTheProfileAndGoesOnToTheMainScreen() throws Exception {
        // Runs the splash once and consumes the screen it starts, so the next nextStarted call
        // sees only what the login starts.
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        LoginScreen login = AppRunner.start(LoginScreen.class, null);
        type(login, R.id.login_tel, "13800000002");
        type(login, R.id.login_password, "123456");
        login.onLoginClick(null);
        // This phone's doctor has no complete profile, so logging in leads to the fill-in screen.
        DoctorUserInfoScreen fill = (DoctorUserInfoScreen) AppRunner.open(AppRunner.nextStarted(login));

        // Validation reports one field at a time: an empty form reports the name first, and once a
        // name is typed it reports the missing hospital.
        fill.findViewById(R.id.doctor_user_info_complete).performClick();
        assertEquals(fill.getString(R.string.validate_user_name), alertMessage());
        type(fill, R.id.doctor_user_info_name, "赵新");
        fill.findViewById(R.id.doctor_user_info_complete).performClick();
        assertEquals(fill.getString(R.string.validate_hospital), alertMessage());

        fill.onClickSelectHospital(null);
        pickHospital(fill);
        // The office, rank and both price wheels keep their first items. The server checks below
        // show the first office is 心血管内科 and the first rank is 主任医师.
        chooseInWheel(fill, R.id.doctor_user_info_office);
        chooseInWheel(fill, R.id.doctor_user_info_title);
        chooseInWheel(fill, R.id.price_text);
        chooseInWheel(fill, R.id.price_tel);
        fill.findViewById(R.id.doctor_user_info_complete).performClick();
        assertEquals(BottomMenuScreen.class.getName(), AppRunner.nextStarted(fill).getComponent().getClassName());

        JSONObject doctor = server.user("13800000002").getJSONObject("doctorinfo");
        assertEquals("北京医院", doctor.getJSONObject("hospital").getString("title"));
        assertEquals("心血管内科", doctor.getJSONObject("office").getString("title"));
        assertEquals("主任医师", doctor.getJSONObject("rank").getString("title"));
        assertTrue(ApplicationConstants.getUserInfo().isCompleted("1"));

        // A second splash now sends the completed doctor straight to the main menu instead of the
        // fill-in screen.
        Intent next = AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        assertEquals(BottomMenuScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theHospitalIsEditedLaterAndShownAfterAReload() throws Exception {
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AppRunner.logIn("13800000001", "123456");
        // The return extra names the screen to go back to; every update screen in these tests is
        // given MyScreen.
        UserInfoUpdateScreen update = AppRunner.start(UserInfoUpdateScreen.class,
                new Intent().putExtra("return", MyScreen.class.getName()));
        update.onClickSelectHospital(null);
        pickHospital(update);
        // The test waits on what follows onClickYes: first the server's hospital, then the local
        // profile's, must both be the new one.
        update.onClickSelectOffice(null);
        AppRunner.waitFor(() -> update.findViewById(R.id.doctoruserinfo_wheel).isShown());
        update.onClickYes(null);
        AppRunner.waitFor(() -> server.user("13800000001").optJSONObject("doctorinfo").optJSONObject("hospital")
                .optString("title").equals("北京医院"));
        AppRunner.waitFor(() -> "北京医院".equals(ApplicationConstants.getUserInfo().getDoctorInfo().getHospital().getHospital()));

        // A freshly started MyScreen reads the hospital from the stored profile, so this shows the
        // edit survives a reload.
        MyScreen my = AppRunner.start(MyScreen.class, null);
        assertEquals("北京医院", ((TextView) my.findViewById(R.id.setting_location)).getText().toString());
    }

    /** Types the keyword into the hospital search box and presses search. */
    private static void search(Activity provinces, String keyword) {
        type(provinces, R.id.selectProvince_search, keyword);
        ((EditText) provinces.findViewById(R.id.selectProvince_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aHospitalSearchShowsEachKeywordFromItsFirstResults() {
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AppRunner.logIn("13800000001", "123456");
        UserInfoUpdateScreen update = AppRunner.start(UserInfoUpdateScreen.class,
                new Intent().putExtra("return", MyScreen.class.getName()));
        update.onClickSelectHospital(null);
        // Only the province screen is opened, since the search box and the result list both live
        // on it.
        Activity provinces = AppRunner.open(shadowOf(update).getNextStartedActivityForResult().intent);
        ListView results = (ListView) provinces.findViewById(R.id.selectPronvince_search_list);
        search(provinces, "北京");   // 14 hospitals: 10, then 4 more
        // Ten hospitals give twelve rows, so the adapter holds two rows beyond the hospitals, and
        // index 11 is the load-more row. After loading more, the count is 16: the 14 hospitals
        // plus the same two rows.
        AppRunner.waitFor(() -> results.isShown() && results.getAdapter().getCount() == 12);
        ArrayList<View> more = new ArrayList<>();   // the list's last row
        // getView builds a fresh row for index 11. The 加载更多 view found in it is kept and clicked
        // again at the end of the test.
        results.getAdapter().getView(11, null, results).findViewsWithText(more, "加载更多", View.FIND_VIEWS_WITH_TEXT);
        more.get(0).performClick();
        AppRunner.waitFor(() -> results.getAdapter().getCount() == 16);

        search(provinces, "医院");   // another keyword starts at its first page
        AppRunner.waitFor(() -> results.getAdapter().getCount() == 12);
        // The row at position 1 must be 北京协和医院, which shows the list now holds 医院's first page
        // rather than 北京's rows.
        assertEquals("北京协和医院", ((Map<?, ?>) results.getItemAtPosition(1)).get("title"));

        type(provinces, R.id.selectProvince_search, "");   // cleared, the same keyword is searched again
        assertFalse(results.isShown());
        search(provinces, "医院");
        AppRunner.waitFor(() -> results.isShown() && results.getAdapter().getCount() == 12);

        type(provinces, R.id.selectProvince_search, "医院(");   // a bracket in the box as the rows are drawn
        more.get(0).performClick();
        // Five search requests in all: 北京, its next page, 医院, 医院 again after clearing, and this
        // next page. After that the load-more view must be gone.
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.GET_SEARCH_HOSPITAL) == 5 && more.get(0).getVisibility() == View.GONE);
        assertTrue(AppRunner.texts(results).contains("北京协和医院"));
    }

    @Test
    public void theRankPickedBeforeThePricesLoadLeavesThePriceWheelsFilled() throws Exception {
        AppRunner.logIn("13800000002", "123456");
        // Only create runs, so the rank row is tapped before the screen has started and before the
        // prices it asked for have arrived. Start, resume and visible follow the tap.
        ActivityController<DoctorUserInfoScreen> opening = Robolectric.buildActivity(DoctorUserInfoScreen.class).create();
        DoctorUserInfoScreen fill = opening.get();
        fill.findViewById(R.id.doctor_user_info_title).performClick();   // tapped before the prices it asked for are in
        opening.start().resume().visible();
        // The wheel dialog shows only after that, so the test waits for it here rather than
        // calling chooseInWheel, which would tap the row again.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wheel_yes) != null);
        fill.onClickWheelButton(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_yes));
        assertEquals("主任医师", ((TextView) fill.findViewById(R.id.doctor_user_info_title_name)).getText().toString());
        chooseInWheel(fill, R.id.price_text);
        // Confirming the first price wheel still fills the order price, 30元/次, after the early
        // rank choice.
        assertEquals("30元/次", ((TextView) fill.findViewById(R.id.doctor_user_info_order)).getText().toString());
    }

    /** The office the update screen shows, as it reads it from the stored profile when it opens. */
    private static String officeShown() {
        // Each call starts a new update screen, so the text comes from the stored profile and not
        // from the screen being edited.
        UserInfoUpdateScreen update = AppRunner.start(UserInfoUpdateScreen.class, new Intent().putExtra("return", MyScreen.class.getName()));
        return ((TextView) update.findViewById(R.id.userinfoupdate_office_name)).getText().toString();
    }

    @Test
    public void aNewRankOrOfficeIsSavedWithBothOfficeTitles() throws Exception {
        AppRunner.logIn("13800000001", "123456");
        UserInfoUpdateScreen update = AppRunner.start(UserInfoUpdateScreen.class,
                new Intent().putExtra("return", MyScreen.class.getName()));
        update.onClickTitle(null);
        AppRunner.waitFor(() -> update.findViewById(R.id.doctoruserinfo_wheel_title).isShown());
        ((WheelView) update.findViewById(R.id.doctoruserinfo_wheel_title)).setCurrentItem(1);
        update.onClickYes(null);
        AppRunner.waitFor(() -> "2".equals(ApplicationConstants.getUserInfo().getDoctorInfo().getRank().getId()));
        // Changing only the rank leaves the office shown as department and office joined by a
        // dash.
        assertEquals("内科-心血管内科", officeShown());

        update.onClickSelectOffice(null);
        AppRunner.waitFor(() -> update.findViewById(R.id.doctoruserinfo_depart).isShown());
        ((WheelView) update.findViewById(R.id.doctoruserinfo_depart)).setCurrentItem(1);
        update.onClickYes(null);
        AppRunner.waitFor(() -> "12".equals(ApplicationConstants.getUserInfo().getDoctorInfo().getOffice().getId()));
        assertEquals("内科-消化内科", officeShown());
    }

    @Test
    public void theQrCardDecodesToTheDoctorsCardAddress() throws Exception {
        AppRunner.logIn("13800000001", "123456");
        BarcodeCardScreen card = AppRunner.start(BarcodeCardScreen.class, null);
        // The card's ImageView holds a BitmapDrawable, and its bitmap is the QR code.
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode_barcode)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes. If no
        // code is found, decode throws and the test fails.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded text must be BASEURL plus WAP_DOCTOR plus the id 1.
        assertEquals(ServiceConstants.BASEURL + ServiceConstants.WAP_DOCTOR + "1", text);
        assertNotNull(((ImageView) card.findViewById(R.id.barcodecard_image)).getDrawable());   // no avatar: the default head
    }
}
