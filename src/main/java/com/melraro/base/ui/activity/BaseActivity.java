/*
 * Base activity that subclasses extend to get a portrait, untitled window, the shared image
 * loader, title-bar helpers, toast and alert helpers, pull-to-refresh list wiring and a background
 * task that shows a progress dialog. onCreate sets up the shared fields and then calls the onInit
 * hook, so subclasses build their screens in onInit rather than in onCreate. The pull-to-refresh
 * helpers work on fields that initPullView fills, and pulling calls the loadData hook that
 * subclasses override. Every MyAsyncTask of the activity and onDestroy share the single pdialog
 * field. onResume and onPause report page start and end to Baidu statistics under one page name.
 */
package com.melraro.base.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.PullToRefreshBase;
import com.handmark.pulltorefresh.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Progress dialog shown by the MyAsyncTask constructor and dismissed in onPostExecute or
     * onDestroy; it is one field, so it holds the dialog of the task constructed last.
     */
    private ProgressDialog pdialog;
    protected Activity mActivity;
    protected MyApplication mContext;
    protected LayoutInflater mInflater;
    protected ImageLoad mImgLoad;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which for an activity is the main thread, so work posted here runs on the UI thread.
     */
    public Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this;

        // The cast assumes the application class is MyApplication; any other application class
        // makes it throw ClassCastException.
        this.mContext = (MyApplication) this.getApplicationContext();
        this.mInflater = LayoutInflater.from(mActivity);

        // Every activity takes the application's loader object instead of creating its own.
        mImgLoad = mContext.mImgLoad;

        // requestWindowFeature must be called before any content is set, which is why it runs
        // here, ahead of onInit where subclasses call setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 竖屏显示
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 初始化行为
        onInit(savedInstanceState);
    }

    /**
     * Hook for subclasses that runs at the end of onCreate, after the title feature and
     * orientation are applied; the base body does nothing.
     */
    protected void onInit(Bundle savedInstanceState) {
    }

    protected TextView loading_txt;
    protected View progressbar;
    protected View mEmptyView;
    protected PullToRefreshListView pull_listview;
    protected ListView listview;
    public String currentUID;

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same pageName, so each period the screen is
        // in front is reported as one page visit.
        StatService.onPageStart(this, pageName);
    }

    /**
     * 初始化标题 隐藏左边的按钮
     */
    protected void hideLeftBtn() {
        View leftimg = findViewById(R.id.leftImg);
        if (leftimg != null) {
            leftimg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 初始化标题 隐藏右上角不需要的按钮
     */
    protected void hideRightBtn() {
        View rightimg = findViewById(R.id.rightImg);
        if (rightimg != null) {
            rightimg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置中间标题
     */
    protected void setCentreTextView(int id) {
        TextView textview = (TextView) findViewById(R.id.textview);
        if (textview != null) {
            textview.setText(id);
        }
    }

    protected void setCentreTextView(String text) {
        TextView textview = (TextView) findViewById(R.id.textview);
        if (textview != null) {
            textview.setText(text);
        }
    }

    /**
     * Sets the left title-bar image and its click listener; like the other title helpers, it does
     * nothing when the current layout has no such view.
     */
    protected void setLeftBtnBg(int resId, View.OnClickListener listener) {
        ImageView imgView = (ImageView) findViewById(R.id.leftImg);
        if (imgView != null) {
            imgView.setImageResource(resId);
            imgView.setOnClickListener(listener);
        }
    }

    /**
     * 设置右侧按钮图片和监听
     *
     * @param resId    id
     * @param listener 监听
     */
    protected void setRightBtnBg(int resId, View.OnClickListener listener) {
        ImageView imgView = (ImageView) findViewById(R.id.rightImg);
        if (imgView != null) {
            imgView.setImageResource(resId);
            imgView.setOnClickListener(listener);
        }
    }

    /**
     * 设置右侧文字信息
     */
    protected void setRightTextView(int id, View.OnClickListener listener) {
        TextView textview = (TextView) findViewById(R.id.rightText);
        if (textview != null) {
            textview.setText(id);
            textview.setOnClickListener(listener);
        }
    }

    protected void hideRightTextView() {
        TextView textview = (TextView) findViewById(R.id.rightText);
        if (textview != null) {
            textview.setVisibility(View.GONE);
        }
    }

    /**
     * Page counter for paged lists; a pull-down resets it to 1, and a pull-up leaves it for
     * loadData to use as it stands.
     */
    protected int page = 1;

    protected void setNodataDefaultImg(int resId, View.OnClickListener listener) {
        ImageView nodata_default_img = null;
        if (nodata_default_img != null) {
            nodata_default_img.setImageResource(resId);
            nodata_default_img.setOnClickListener(listener);
        }
    }

    /**
     * 设置无数据提示文字
     */
    protected void setNodataDefaultTxt(int id) {
        TextView nodata_default_txt = null;
        if (nodata_default_txt != null) {
            nodata_default_txt.setText(id);
        }
    }

    protected void showNodataDefaultTxt() {
        View nodata_default_ll = null;
        if (nodata_default_ll != null) {
            nodata_default_ll.setVisibility(View.VISIBLE);
        }
    }

    protected void hideNodataDefaultTxt() {
        View nodata_default_ll = null;
        if (nodata_default_ll != null) {
            nodata_default_ll.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mImgLoad is the application-wide loader object, so this call acts on that shared
        // instance rather than on a per-activity copy.
        mImgLoad.clearCachBitmap();
        // The dialog is dismissed and the field cleared only while it is showing, so a task still
        // running when the activity is destroyed does not leave its dialog window attached.
        if (pdialog != null) {
            if (pdialog.isShowing()) {
                pdialog.dismiss();
                pdialog = null;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 成功失败提示框
     */
    protected void showAlert(final CharSequence messageStr) {
        LayoutInflater inflater = getLayoutInflater();
        View customerView = inflater.inflate(R.layout.customer_confirm, null);
        TextView titleTextView = (TextView) customerView.findViewById(R.id.confirm_title);
        TextView messageTextView = (TextView) customerView.findViewById(R.id.confirm_message);

        titleTextView.setVisibility(View.GONE);
        messageTextView.setText(messageStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customerView);

        // The only button carries the btn_cancel label; tapping it closes the dialog first and
        // then runs the doAlertAction hook.
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                doAlertAction();
            }
        });

        // No cancelable setting is made, so a back press closes the dialog by the AlertDialog
        // default without running doAlertAction.
        builder.show();
    }

    protected void doConfirmAction() {

    }

    protected void doAlertAction() {

    }

    protected void showToast(final CharSequence message) {
        // The one-argument form uses Toast.LENGTH_LONG.
        showToast(message, Toast.LENGTH_LONG);
    }

    protected void showToast(final CharSequence message, final int duration) {
        final LayoutInflater inflater = getLayoutInflater();
        final View toastView = inflater.inflate(R.layout.customer_toast, null);
        final TextView messageTextView = (TextView) toastView.findViewById(R.id.toast_message);
        messageTextView.setText(message);

        // Toast with a custom view, centred on screen instead of the default bottom position.
        final Toast toast = new Toast(this);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.show();
    }

    /** pull to refresh部分 **/
    protected void initPullView() {
        // Requires a PullToRefreshListView with id pull_listview in the layout already set by
        // setContentView.
        pull_listview = (PullToRefreshListView) findViewById(R.id.pull_listview);
        listview = pull_listview.getRefreshableView();

        // The order matters: setLodingView and the refresh listener use mEmptyView, progressbar
        // and loading_txt, which setEmptyView fills.
        setEmptyView(); // 设置listview的EmptyView
        setLodingView();
        setRefreshListener();
    }

    protected void setEmptyView() {
        mEmptyView = findViewById(R.id.empty);
        pull_listview.setEmptyView(mEmptyView);
        // loading_txt and progressbar sit inside the empty view, so they only appear while the
        // list has no items.
        loading_txt = (TextView) mEmptyView.findViewById(R.id.loading_txt);
        progressbar = mEmptyView.findViewById(R.id.progressbar);
    }

    /**
     * Puts the empty view into its loading state, with the spinner and the please-wait text
     * visible.
     */
    private void setLodingView() {
        mEmptyView.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.VISIBLE);
        loading_txt.setVisibility(View.VISIBLE);
        loading_txt.setText("正在加载，请稍候...");
    }

    /**
     * Must run after initPullView; it sets which pull directions are enabled and, with no network,
     * swaps the spinner for the retry prompt at once.
     */
    protected void setViewMode(Mode mode) {
        pull_listview.setMode(mode);
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            progressbar.setVisibility(View.GONE);
            loading_txt.setText("网络连接失败，请下拉重试");
        }
    }

    /**
     * Called when a load ends with no data: the spinner is hidden either way, and the text becomes
     * the retry prompt without a network or blank with one.
     */
    protected void nodataStatus() {
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            loading_txt.setText("网络连接失败，请下拉重试");
        } else {
            loading_txt.setText("");
        }
        progressbar.setVisibility(View.GONE);
    }

    /**
     * Ends the refresh animation; a subclass calls this when its loadData work ends, or the header
     * stays in its refreshing state.
     */
    protected void onRefreshComplete() {
        pull_listview.onRefreshComplete();
    }

    private void setRefreshListener() {
        pull_listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time, abbreviated, as its
                // last-updated label.
                String label = DateUtils.formatDateTime(mActivity.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down goes back to the first page before loading; a pull-up calls loadData
                // with page unchanged.
                page = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
    }

    /**
     * Called by both pull directions; the base does nothing, so a list screen must override it.
     */
    protected void loadData() {

    }

    /*********************************************************
     * pull to refresh部分****end
     **************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One page name for every subclass, so statistics count all screens built on this class under
     * that one name.
     */
    private String pageName = "病历相关页";

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, pageName);
    }

    /**
     * Background task that shows a progress dialog in its constructor, so it has to be created on
     * the UI thread, and hides it in onPostExecute; subclasses that override onPostExecute call
     * super to close it.
     */
    protected abstract class MyAsyncTask extends AsyncTask<Object, Object, Object> {
        protected MyAsyncTask(String notice) {
            Resources res = mActivity.getResources();
            String waiting;
            // When StringUtil.isEmpty reports the notice empty, the data_loading_waiting string
            // resource is shown instead.
            if (StringUtil.isEmpty(notice)) {
                waiting = res.getString(R.string.data_loading_waiting);
            } else {
                waiting = notice;
            }
            pdialog = ProgressDialog.show(mActivity, "", waiting);
            // Touching outside closes the dialog but does not cancel the task; onPostExecute still
            // runs and then finds the dialog no longer showing.
            pdialog.setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (pdialog != null) {
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                    pdialog = null;
                }
            }

        }

        /**
         * Declared abstract again so each subclass must supply its background work; the value it
         * returns reaches onPostExecute on the UI thread.
         */
        protected abstract Object doInBackground(Object... params);
    }
}
