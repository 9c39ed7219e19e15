/*
 * Activity that shows the signed-in user's name, either a hospital or a province-city line, and an
 * avatar, and sends clicks on to other screens. All shown data is read from the shared user info
 * held by ApplicationConstants. onResume redraws the views from that info each time. When the
 * user-info screen returns RESULT_OK, a network request fetches fresh user info. doSuccess parses
 * the reply into the shared info and redraws. Page statistics are opened in onResume and closed in
 * onPause under the same page name.
 */
package com.melraro.base.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNomalActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.FileUtils;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncImageLoader;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MyScreen extends BaseNomalActivity {

    private RelativeLayout myLayout = null;
    private ImageView logoImageView = null;
    private TextView userNameTextView = null;
    private TextView locationTextView = null;
    private RelativeLayout searchLayout = null;

    /**
     * One loader is kept for the activity and reused by every refreshData call.
     */
    private SyncImageLoader syncImageLoader = new SyncImageLoader();

    /**
     * Default share text; onCreate swaps in the doctor variant, and both showShader and its copy
     * listener read this field.
     */
    private int shareMsg = R.string.msg_share_msg_p;
    /**
     * Request code for the user-info screen; onActivityResult checks only resultCode, not this
     * code.
     */
    private int USERINFO_CODE = 5;
    /**
     * The same key must reach both StatService.onPageStart and onPageEnd so the page visit is
     * paired.
     */
    private String pageName = "我";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my);
        myLayout = (RelativeLayout) findViewById(R.id.my_layout);
        logoImageView = (ImageView) findViewById(R.id.setting_user_logo);
        userNameTextView = (TextView) findViewById(R.id.setting_username);
        locationTextView = (TextView) findViewById(R.id.setting_location);
        searchLayout = (RelativeLayout) findViewById(R.id.setting_search_layout);
        // Doctors get the doctor share text; everyone else has the search row made visible.
        if (isDoctor()) {
            shareMsg = R.string.msg_share_msg_d;
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the views match the shared user info whenever the screen
        // comes back to the front, including after child screens close.
        refreshData();
        super.onResume();
        StatService.onPageStart(this, pageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK triggers a refetch; other results leave the views as
        // onResume drew them.
        if (resultCode == RESULT_OK) {
            reloadUserInfo();
        }
    }

    private void refreshData() {

        // Called before the static getUserInfo reads, with its return value ignored.
        ApplicationConstants.getInstant(this);
        userNameTextView.setText(ApplicationConstants.getUserInfo().getRealName());
        // Client flag "1" shows the doctor's hospital name; otherwise the text joins province and
        // city titles with a hyphen, so province A and city B give "A-B".
        if ("1".equals(ManifestUtil.getClient(this))) {
            locationTextView.setText(ApplicationConstants.getUserInfo().getDoctorInfo().getHospital().getHospital());
        } else {
            locationTextView.setText(ApplicationConstants.getUserInfo().getLocation().getProvince().getTitle() + "-"
                    + ApplicationConstants.getUserInfo().getLocation().getCity().getTitle());

        }
        // The callback holds the image view so the loader can set the avatar once it arrives; the
        // URL is the head address with the size suffix appended.
        CallbackImplements callbackImplements = new CallbackImplements(logoImageView);
        syncImageLoader.loadDrawable(
                ApplicationConstants.getUserInfo().getHead() + SyncImageLoader.CUSTOMER_SIZE_82,
                callbackImplements);

    }

    /**
     * Fetches only when the user id is non-empty and the network is up; otherwise this silently
     * does nothing and the views keep their old data.
     */
    private void reloadUserInfo() {
        ApplicationConstants.getInstant(this);
        String userId = ApplicationConstants.getUserInfo().getUserId();
        if (StringUtil.isNotEmpty(userId)) {
            if (NetworkUtil.isNetworkAvailable(MyScreen.this)) {
                boolean needProgressBar = false;
                TimeConsumingTask timeConsumingTask = new TimeConsumingTask(this, needProgressBar);
                // The request URL is base plus path plus "?user_id=" and the id, sent as GET with
                // no progress bar.
                timeConsumingTask.execute(ServiceConstants.BASEURL + ServiceConstants.GET_USER_INFO_BY_USER_ID + "?" + "user_id=" + userId, null, "", "GET");
            }
        }
    }

    @Override
    protected void doSuccess(Object obj) {
        try {
            JSONObject userJsonObject = (JSONObject) obj;
            MessageUtil.parseUserInfo(userJsonObject, MyScreen.this);
            Log.e("++__++__", "");
            refreshData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The target class name comes from this activity's manifest meta-data key "userInfo", and the
     * "return" extra names this class; if the class is not found, nothing opens.
     */
    public void onClickUserInfo(View v) {
        Intent intent;
        Class<?> cls;
        String className = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "userInfo");
        try {
            cls = Class.forName(className);
            intent = new Intent(this, cls);
            intent.putExtra("return", "com.melraro.base.activity.MyScreen");
            startActivityForResult(intent, USERINFO_CODE);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void onClickAccount(View v) {
        Intent intent = new Intent(this, AccountScreen.class);
        startActivity(intent);
    }

    /**
     * Same meta-data lookup as onClickUserInfo, with key "setting", started without waiting for a
     * result.
     */
    public void onClickSetting(View v) {
        Intent intent;
        Class<?> cls;
        String className = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "setting");
        try {
            cls = Class.forName(className);
            intent = new Intent(this, cls);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onClickConcact(View v) {
        // The doConfirmAction override below dials the same number once the dialog is confirmed.
        showConfirm("联系客服", "呼叫客服电话" + "   4000-123-456");
    }

    @Override
    protected void doConfirmAction() {
        // ACTION_CALL places the call directly rather than opening the dialer, so the app needs
        // the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + "4000-123-456"));
        startActivity(intent);
    }

    public void onClickFeedback(View v) {
        Intent intent = new Intent(this, FeedbackScreen.class);
        startActivity(intent);
    }

    public void onClickConsultation(View v) {
        Intent intent = new Intent(this, ConsultationScreen.class);
        startActivity(intent);
    }


    /**
     * Opens the invitation screen; showShader is not called from here.
     */
    public void onClickShare(View v) {
        Intent intent = new Intent(this, InvitationScreen.class);
        startActivity(intent);
    }

    /**
     * Builds the share panel; both the title link and the share link are the download URL, and the
     * text comes from shareMsg.
     */
    @SuppressLint("NewApi") public void showShader() {
        ShareSDK.initSDK(this);
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.share));
        oks.setTitleUrl(ServiceConstants.DOWNLOAD_URL);
        oks.setText(getText(shareMsg).toString());
        // An android.resource URI built from the drawable's package, type and entry names lets the
        // content resolver open the splash image as a stream.
        Uri uri = Uri.parse("android.resource://" +
                getResources().getResourcePackageName(R.drawable.splash)
                + "/" + getResources().getResourceTypeName(R.drawable.splash)
                + "/" + getResources().getResourceEntryName(R.drawable.splash));
        Log.d("MyScreen_uri", uri.toString());
        Log.d("MyScreen", this.getApplicationContext().getFilesDir().getAbsolutePath());
        Log.d("MyScreen", this.getApplicationContext().getPackageResourcePath());
        ContentResolver cr = getContentResolver();
        try {
            InputStream input = cr.openInputStream(uri);
            // Copies the image to splash.png in the seldelor folder, which the image path below
            // points to; if opening fails, the path is still set.
            new FileUtils().write2SDFromInput("seldelor", "splash.png", input);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        oks.setImagePath("/sdcard/seldelor/splash.png");
        oks.setUrl(ServiceConstants.DOWNLOAD_URL);

        // Adds a custom copy entry to the panel, with its own logo and label.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.share_copy);
        String label = getResources().getString(R.string.msg_share_copy);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public
            @SuppressLint("NewApi")
            void onClick(View v) {
                // Copies the share text to the clipboard, shows a toast and closes the panel.
                ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cbm.setText(getText(shareMsg));
                showToast(getText(R.string.msg_share_copy_success));
                oks.finish();
            }
        };
        oks.setCustomerLogo(logo, label, listener);

        // 启动分享GUI
        oks.show(this);
    }


    public void onClickSearch(View v) {
        Intent intent = new Intent(this, SearchOrganizeScreen.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page visit opened in onResume, under the same pageName.
        StatService.onPageEnd(this, pageName);
    }
}
