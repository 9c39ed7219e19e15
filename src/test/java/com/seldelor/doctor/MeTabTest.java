/*
 * Robolectric tests of the Me tab screens: the profile and its links, the update check and logout,
 * the consultation price and hours, tool icons loaded from the phone's copy, feedback, adding a
 * doctor through chained hospital pickers, and organisation search with nearby places and a map.
 * Before each test the same account is logged in. The helpers click a row and return the class of
 * the screen it started, or open a time dialog by touch and confirm a time. The typing, alert and
 * toast helpers come from RegisterTest.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.alertMessage;
import static com.seldelor.doctor.RegisterTest.toastMessage;
import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melraro.base.R;
import com.melraro.base.activity.AccountScreen;
import com.melraro.base.activity.AddDoctorScreen;
import com.melraro.base.activity.ConsultationScreen;
import com.melraro.base.activity.ConsultationSettingScreen;
import com.melraro.base.activity.FeedbackScreen;
import com.melraro.base.activity.InvitationScreen;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.activity.MapScreen;
import com.melraro.base.activity.MyScreen;
import com.melraro.base.activity.OrgItemListScreen;
import com.melraro.base.activity.OrganizeHospitalScreen;
import com.melraro.base.activity.SearchOrganizeScreen;
import com.melraro.base.activity.SettingScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.activity.ToolsScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.service.UpGradeService;
import com.melraro.base.ui.activity.BrowseImgActivity;
import com.melraro.base.ui.activity.MyApplication;
import com.selnerel.download.ImageLoad;

import java.io.File;
import java.util.stream.IntStream;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6 (Me tab), the invitation part of J12, and J15 (organisations). */
public class MeTabTest extends AppTest {


    @Before
    public void setUp() {
        AppRunner.logIn("13800000001", "123456");
    }

    private static String started(Activity from, int rowId) {
        // Robolectric removes each started intent from its queue once it is read, so every call
        // sees only the screen its own click started.
        from.findViewById(rowId).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void myScreenShowsTheProfileAndEachLinkOpensItsScreen() {
        MyScreen my = AppRunner.start(MyScreen.class, null);
        assertEquals("张建国", ((TextView) my.findViewById(R.id.setting_username)).getText().toString());
        assertEquals("北京协和医院", ((TextView) my.findViewById(R.id.setting_location)).getText().toString());
        // The drawable only has to be non-null, because this account has no avatar and the default
        // head is shown instead.
        assertNotNull(((ImageView) my.findViewById(R.id.setting_user_logo)).getDrawable());   // no avatar: the default head
        assertEquals(AccountScreen.class.getName(), started(my, R.id.my_account));
        assertEquals(SettingScreen.class.getName(), started(my, R.id.my_setting));
        assertEquals(ConsultationScreen.class.getName(), started(my, R.id.my_consultation));
        assertEquals(InvitationScreen.class.getName(), started(my, R.id.my_share));
        assertEquals(FeedbackScreen.class.getName(), started(my, R.id.my_feedback));
        assertEquals(SearchOrganizeScreen.class.getName(), started(my, R.id.setting_search_layout));
    }

    @Test
    public void checkForUpdateDownloadsTheNewVersionAndLogOutClearsTheToken() {
        SettingScreen setting = AppRunner.start(SettingScreen.class, null);
        // The click handlers are called directly with a null view, not through their buttons.
        setting.onClickCheckVersion(null);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(setting.getString(R.string.msg_version_upgrade), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
        // Robolectric records a started service without running it, so the test builds
        // UpGradeService from the recorded intent and runs its start command itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpGradeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpGradeService.class, service).create().startCommand(0, 1);
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doctor.apk");
        // The wait ends once the downloaded doctor.apk in the app's files directory reaches the
        // expected byte length.
        AppRunner.waitFor(() -> apk.length() == 6 * 1024 + 2);

        setting.onClickLogout(null);
        assertEquals(LoginScreen.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Logging out both opens the login screen and clears the stored token.
        assertNull(ApplicationConstants.getToken());
    }

    private static void pickTime(ConsultationSettingScreen screen, int id, int hour, int minute) {
        long now = System.currentTimeMillis();
        // The time field opens its dialog on a touch-down event, so a raw ACTION_DOWN is
        // dispatched rather than a click.
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Only the positive button writes the picked time back to the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void consultationPriceAndHoursAreSavedAndReadBack() throws Exception {
        ConsultationSettingScreen settings = AppRunner.start(ConsultationSettingScreen.class, null);
        AppRunner.waitFor(() -> ((TextView) settings.findViewById(R.id.consultation_setting_order)).length() > 0);   // the prices are in
        settings.findViewById(R.id.consultationsetting_order).performClick();
        WheelView wheel = (WheelView) settings.findViewById(R.id.wheel);
        // The last item on the price wheel is chosen; it is saved as talk_price_id "5", as checked
        // below.
        wheel.setCurrentItem(wheel.getViewAdapter().getItemsCount() - 1);
        settings.onClickWheelButton(settings.findViewById(R.id.wheel_yes));
        pickTime(settings, R.id.time_begin, 18, 0);
        pickTime(settings, R.id.time_end, 9, 30);
        settings.onClickSubmit(null);
        // A begin time of 18:00 after an end time of 9:30 is refused with an alert before anything
        // is sent.
        assertEquals(settings.getString(R.string.validate_consultation_setting_time), alertMessage());

        pickTime(settings, R.id.time_begin, 9, 30);
        pickTime(settings, R.id.time_end, 18, 0);
        // Toasts are reset so the wait below catches the toast from this submit, not one shown
        // earlier.
        ShadowToast.reset();
        settings.onClickSubmit(null);
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("设置成功", toastMessage());
        JSONObject doctor = server.user("13800000001").getJSONObject("doctorinfo");
        // The server stores times with seconds, while the screen reopened below shows "09:30"
        // without them.
        assertEquals("09:30:00", doctor.getString("start_time"));
        assertEquals("18:00:00", doctor.getString("end_time"));
        assertEquals("5", doctor.getString("talk_price_id"));

        ConsultationSettingScreen again = AppRunner.start(ConsultationSettingScreen.class, null);
        assertEquals("09:30", ((TextView) again.findViewById(R.id.time_begin)).getText().toString());
        // The saved price id is also written into the locally held user info.
        assertEquals("5", ApplicationConstants.getUserInfo().getDoctorInfo().getTalkPriceId());
    }

    @Test
    public void toolIconsShowAgainFromThePhonesCopyAfterARestart() {
        // On the first pass the icons are fetched and stored on the phone. On the second pass a
        // fresh ImageLoad has nothing in memory, so the icons must come from the phone's copy.
        for (int start = 0; start < 2; start++) {
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            app.mImgLoad = new ImageLoad(app);   // as a new start of the app makes it: nothing in memory, the icons on the phone
            GridView grid = (GridView) AppRunner.start(ToolsScreen.class, null).findViewById(R.id.tools_gridview);
            // An icon still shown as a GradientDrawable counts as not loaded yet.
            AppRunner.waitFor(() -> grid.getChildCount() == 4 && IntStream.range(0, 4).allMatch(i ->
                    !(((ImageView) grid.getChildAt(i).findViewById(R.id.tools_image)).getDrawable() instanceof GradientDrawable)));
        }
        // a picture at another address under the same file name (news 2's "2.png") shows as itself, not as tool 2's icon
        Intent browse = new Intent().putExtra("localimgpath", server.baseUrl() + "/upload/news/2.png");
        ImageView picture = (ImageView) AppRunner.start(BrowseImgActivity.class, browse).findViewById(R.id.img_show);
        // The loaded picture is shown as a TransitionDrawable; its layer 1 is the new bitmap,
        // whose pixel is then compared.
        AppRunner.waitFor(() -> picture.getDrawable() instanceof TransitionDrawable);
        Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) picture.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(0xFF3BAA5C, shown.getPixel(24, 24));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneIsNot() {
        FeedbackScreen feedback = AppRunner.start(FeedbackScreen.class, null);
        // Sending empty feedback must not reach the server, which the zero request count confirms.
        feedback.onClickSend(null);
        AppRunner.waitFor(() -> true);
        assertEquals(0, server.requestCount(ServiceConstants.POST_SEND_FEEDBACK));
        type(feedback, R.id.feedback_edit, "预约提醒能否提前一天？");
        feedback.onClickSend(null);
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(feedback.getString(R.string.msg_feedback_success), toastMessage());
        assertEquals("预约提醒能否提前一天？", server.feedback().get(0));
    }

    @Test
    public void addADoctorAtAChosenHospitalAndOffice() throws Exception {
        // The splash runs first, as in the contacts tests, to prepare the phone's database.
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AddDoctorScreen add = AppRunner.start(AddDoctorScreen.class, null);
        type(add, R.id.adddoctor_name, "刘医生");
        add.onClickSubmit(null);
        // Submitting with a name but no hospital is refused with an alert.
        assertEquals(add.getString(R.string.msg_validate_select_hospital), alertMessage());

        add.findViewById(R.id.adddoctor_hospital_layout).performClick();
        // Each pick opens the next picker from the row chosen in the one before it: province, then
        // city, then hospital.
        Activity provinces = AppRunner.pick(add, R.id.selectPronvince_list, "北京市");
        Activity cities = AppRunner.pick(provinces, R.id.selectPronvince_list, "东城区");
        Activity hospitals = AppRunner.pick(cities, R.id.selectPronvince_list, "北京协和医院");
        // Results are given back innermost first, hospitals to cities, cities to provinces,
        // provinces to the add screen, so the chosen hospital travels out to the add screen.
        AppRunner.giveBack(cities, hospitals);
        AppRunner.giveBack(provinces, cities);
        AppRunner.giveBack(add, provinces);
        assertEquals("北京协和医院", ((TextView) add.findViewById(R.id.adddoctor_hospital)).getText().toString());
        ShadowToast.reset();
        add.onClickSubmit(null);   // no office yet: refused
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请选择科室", toastMessage());
        add.findViewById(R.id.adddoctor_gender_layout).performClick();
        ((WheelView) add.findViewById(R.id.wheel)).setCurrentItem(2);
        add.onClickWheelButton(add.findViewById(R.id.wheel_no));   // the gender turned, then cancelled

        add.findViewById(R.id.adddoctor_office_layout).performClick();
        // The office wheel appears only after its data arrives, so the test waits for wheel_1 to
        // exist.
        AppRunner.waitFor(() -> add.findViewById(R.id.wheel_1) != null);
        // Confirming without turning the wheel accepts its first office, so the office field is no
        // longer empty.
        add.onClickWheelButton(add.findViewById(R.id.wheel_yes));
        assertFalse(((TextView) add.findViewById(R.id.adddoctor_office)).getText().toString().isEmpty());
        assertEquals("", ((TextView) add.findViewById(R.id.adddoctor_gender)).getText().toString());
        add.onClickSubmit(null);
        AppRunner.waitFor(() -> server.addedDoctors().length() == 1);
        JSONObject added = server.addedDoctors().getJSONObject(0);
        assertEquals("刘医生", added.getString("name"));
        assertEquals("北京协和医院", added.getString("hospital"));
        assertFalse(added.getString("office_id").isEmpty());
    }

    @Test
    public void searchAnOrganisationAndOpenItsItemsAndPlacesNearby() {
        // Location permission and a last known network location are set up so that the nearby
        // places and the map have a position to work from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.91);
        here.setLongitude(116.41);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        SearchOrganizeScreen search = AppRunner.start(SearchOrganizeScreen.class, null);
        type(search, R.id.search_organize_keyword, "北京");
        search.onClickSearch(null);
        ListView results = (ListView) search.findViewById(R.id.search_organize_list);
        AppRunner.waitFor(() -> results.getAdapter().getCount() > 2);
        shadowOf(results).performItemClick(1);
        OrganizeHospitalScreen organisation = (OrganizeHospitalScreen) AppRunner.open(shadowOf(search).getNextStartedActivity());
        ListView items = (ListView) organisation.findViewById(R.id.orghospital_list);
        AppRunner.waitFor(() -> items.getAdapter().getCount() > 2);
        shadowOf(items).performItemClick(1);
        OrgItemListScreen nearby = (OrgItemListScreen) AppRunner.open(shadowOf(organisation).getNextStartedActivity());
        ListView places = (ListView) nearby.findViewById(R.id.orgitemlist_listview);
        AppRunner.waitFor(() -> places.getAdapter().getCount() > 2);
        int shown = places.getAdapter().getCount();   // pulled down, the places come again, each once
        // Down at y 10 and up at y 200 form a pull-down drag, which reloads the places.
        places.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        places.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        // The loading dialog is captured right after the drag, so the wait can end once it closes
        // after the second request.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.GET_ORG_MAP_LIST) == 2 && !loading.isShowing());
        // An unchanged count means the reloaded places replaced the old ones rather than being
        // added after them.
        assertEquals(shown, places.getAdapter().getCount());

        nearby.onClick(null);
        MapScreen map = (MapScreen) AppRunner.open(shadowOf(nearby).getNextStartedActivity());
        AppRunner.waitFor(() -> AppRunner.texts(map).contains("(3"));
        // The map's text shows the whole part of the longitude set above, 116.
        assertTrue(AppRunner.texts(map).contains("116."));
    }
}
