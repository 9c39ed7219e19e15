/*
 * Shows the fields of one case record as a list and lets the user edit each one with an editor
 * chosen by the field's kind. The record id and title come from the intent extras.
 * AsyListRecordOfCase then loads the record as a JSON object and splits its entries into two
 * parallel lists, keys and values, sorted by their sort value and handed to
 * ListRecordOfCaseAdapter. Each tap opens an image or audio editor, a date dialog, the province
 * screen for a hospital, or a two-level office popup fed by AsyGetProffice. Each picked value is
 * sent through updateField and also stored in itemValueMaps, so the adapter shows it before any
 * reload. A hospital choice is read from GlobalFlag in onResume.
 */
package com.melraro.base.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.model.KeyItem;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.net.service.HospitalJsonService;
import com.melraro.base.ui.adapter.ListRecordOfCaseAdapter;
import com.melraro.base.ui.view.DateDialog;
import com.melraro.base.ui.view.PopupTwoWheel;
import com.melraro.base.utils.CaseUpdateFieldUtil;
import com.melraro.base.utils.DialogUtil;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRecordOfCaseActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PopupTwoWheel.ResultListener, DateDialog.DateListener {
    private static final String TAG = "ListRecordOfCaseActivity";

    private static final int SELECT_PROVINCE_REQUEST = 0;
    private static final int SEARCH_RESULT = 1;

    private ListView record_case_listview;

    private ListRecordOfCaseAdapter mAdapter;
    private CaseJsonService mCaseService;
    private CaseUpdateFieldUtil mCaseUpdateFieldUtil;

    private PopupTwoWheel mPopupTwoWheel;
    private HospitalJsonService mHospitalJsonService;
    /**
     * Row i of the list is described by keyList[i] and valueList[i]; both stay null until the
     * first load finishes, and onItemClick guards against that.
     */
    private ArrayList<KeyItem> keyList;
    private ArrayList<JSONObject> valueList;
    private JSONObject originObj;
    /**
     * Key of the row tapped last; the date and popup callbacks arrive later and use it to know
     * which field to write.
     */
    private String curKey;

    private TextView del_record;
    /**
     * hospitalCode is set from the loaded record, from GlobalFlag after a hospital pick, or parsed
     * from a row's attr_val, and it is sent with every updateField call.
     */
    private String hospitalCode, hospitalName;
    private AlertDialog dialog;
    /**
     * Values picked on this screen, keyed by field name, handed to the adapter after each change.
     */
    private Map<String, String> itemValueMaps;
    // 界面布局元素
    private TextView hospitalTextview;
    private TextView hospitalKeshiTextview;
    private TextView text2;

    private JSONArray array;// 科室的数据
    /**
     * item1 holds the top-level office titles and item2 maps each of those titles to its child
     * titles; together they are the two wheels of the popup.
     */
    private String[] item1;
    private String[] item2data;
    private int id_2;
    private Map<String, String[]> item2 = new HashMap<String, String[]>();
    /**
     * Anchor view for showing the office popup.
     */
    private View root;

    private int record_id;
    private String name;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.list_record_of_case);
        // 网络服务接口
        mCaseService = new CaseJsonService(mActivity);
        mCaseUpdateFieldUtil = new CaseUpdateFieldUtil(mActivity);
        // 选择科室的弹窗
        mPopupTwoWheel = new PopupTwoWheel(mActivity);

        mHospitalJsonService = new HospitalJsonService(mActivity);
        itemValueMaps = new HashMap<String, String>();
        // initParams must run first because initView uses name for the title and record_id for the
        // adapter, and the load in initData sends record_id.
        initParams();
        initView();
        initData();
    }

    private void initData() {
        // 开启异步线程获取数据
        new AsyListRecordOfCase(null).execute();
    }

    private void initParams() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            record_id = bundle.getInt("record_id");
            name = bundle.getString("casename");
        }
    }

    private void initView() {
        root = findViewById(R.id.root);
        // 设置左侧按钮
        setLeftBtnBg(R.drawable.button_back_selector, this);
        hideRightBtn();

        record_case_listview = (ListView) findViewById(R.id.record_case_listview);
        // 设置标题栏
        setCentreTextView("" + name);
        // The delete action sits in a footer row with its own click listener, so it never goes
        // through onItemClick's field handling.
        View foot_textview = mInflater.inflate(R.layout.foot_textview, null);
        del_record = (TextView) foot_textview.findViewById(R.id.del_record);
        del_record.setOnClickListener(this);
        record_case_listview.addFooterView(foot_textview);
        mAdapter = new ListRecordOfCaseAdapter(mActivity);
        mAdapter.setParams("" + record_id);
        record_case_listview.setAdapter(mAdapter);
        mAdapter.setItemValue(itemValueMaps);
        record_case_listview.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftImg) {
            finish();
        } else if (v.getId() == R.id.del_record) {
            delRecord();
        }
    }

    private void delRecord() {
        // 删除记录
        dialog = DialogUtil.showConfirmCancleDialog(mActivity, "\u786e\u5b9a\u5220\u9664\u672c\u8bb0\u5f55\u5417\uff1f",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AsyDelRecord(null).execute();
                        dialog.dismiss();
                    }

                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The footer's position equals valueList.size(), so a footer tap returns here, as does any
        // tap before the data has loaded.
        if (valueList == null || position >= valueList.size()) {
            return;
        }
        text2 = (TextView) view.findViewById(R.id.text2);
        EditText edit1 = (EditText) view.findViewById(R.id.edit1);

        // json格式:attr_val:
        // {"extid":"A130524","text":"石家庄市(人民)医院"}
        JSONObject jsonObj = valueList.get(position);
        int kind = jsonObj.optInt("kind");
        String attr_val = jsonObj.optString("attr_val");
        String record_id = jsonObj.optString("record_id");
        LogUtil.d(TAG, "onItemClick()==kind is " + kind);
        String fieldname = jsonObj
                .optString("fieldname");
        // 当前编辑字段
        curKey = keyList.get(position).key;
        LogUtil.d(TAG, "onItemClick()==key is " + curKey + ",attr_val is "
                + attr_val);

        // 根据kind 分情况设置弹窗
        Bundle bundle;
        // Kinds other than 2, 3, 5, 6 and 7 do nothing on tap.
        switch (kind) {
            case 2:// 美图型字段

                bundle = new Bundle();
                bundle.putInt("kind", kind);
                bundle.putString("record_id", record_id);
                bundle.putString("field", curKey);// 字段名称
                bundle.putString("fieldname", fieldname);// 字段标题
                bundle.putString("attr_val", attr_val);
                // 跳转
                IntentUtil.activityForward(mActivity, ImgTextEditActivity.class, bundle,
                        false);
                break;
            case 3:// 语音型字段

                bundle = new Bundle();
                bundle.putInt("kind", kind);
                bundle.putString("record_id", record_id);
                bundle.putString("field", curKey);// 字段名称
                bundle.putString("fieldname", fieldname);// 字段标题
                bundle.putString("attr_val", attr_val);
                // 跳转
                IntentUtil.activityForward(mActivity, AudioTextEditActivity.class, bundle,
                        false);
                break;
            case 5:// 选择日期

                LogUtil.d(TAG, "\u9009\u62e9\u65e5\u671f");
                edit1.setVisibility(View.GONE);
                text2.setVisibility(View.VISIBLE);
                DateDialog dateDialog = new DateDialog(mActivity);
                dateDialog.setDateListener(this);
                // The dialog is given the field key and record id and reports the picked date back
                // through dateResult.
                dateDialog.setUploadDate(true);
                dateDialog.setTextView(curKey, record_id);
                dateDialog.showDatePickerDialog();
                break;
            case 6:// 医院选择

                LogUtil.d(TAG, "\u533b\u9662\u9009\u62e9");
                // Remember the hospital row's text view before leaving for the location screens.
                hospitalTextview = (TextView) view.findViewById(R.id.text2);
                selectHospital();
                break;
            case 7:// 科室选择

                LogUtil.d(TAG, "\u79d1\u5ba4\u9009\u62e9");
                hospitalKeshiTextview = (TextView) view.findViewById(R.id.text2);
                // hospitalCode在医院跳转之后自动更新
                if (!StringUtil.checkStr(hospitalCode)) {
                    hospitalCode = getHospitalCode(attr_val);
                }
                onClickSelectOffice();

                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从选择医院返回
        if (StringUtil.checkStr(GlobalFlag.hospital_name)) {
            // The office is reset only when a hospital was already known and the new id differs;
            // for example, an old code of A1 and a new one of B2 clears the office, while an empty
            // old code leaves it as it is.
            boolean hospitalChanged = true;
            if (!StringUtil.checkStr(hospitalCode)
                    || hospitalCode.equals(GlobalFlag.hospital_id)) {
                hospitalChanged = false;
            }
            hospitalCode = GlobalFlag.hospital_id;
            hospitalName = GlobalFlag.hospital_name;

            // 恢复初始值
            GlobalFlag.hospital_name = null;
            GlobalFlag.hospital_id = null;
            refreshItenValueData("hospital", hospitalName);
            updateField("hospital", hospitalName);
            // 科室
            if (hospitalChanged) {
                // The placeholder is shown locally, but the server receives an empty office.
                refreshItenValueData("office", "\u8bf7\u9009\u62e9");
                updateField("office", "");
            }
            mAdapter.notifyDataSetChanged();

        }

        // Another screen can ask for a reload through this flag; it is reset before reloading so
        // the reload happens only once.
        if (GlobalFlag.needRefresh) {
            GlobalFlag.needRefresh = false;
            initData();
        }
    }

    /**
     * 更新服务器中信息
     *
     */
    public void updateField(String field, String text) {
        // record_id is converted to a string, and the current hospitalCode goes with every update,
        // so the hospital must be set before this call when it matters.
        mCaseUpdateFieldUtil.setParams("" + record_id, field, hospitalCode);
        String jsonValue = mCaseUpdateFieldUtil.getJsonStr(text);
        LogUtil.d(TAG, "\u4e0a\u4f20\u7684json is " + jsonValue);
        mCaseUpdateFieldUtil.update(jsonValue);
    }

    /**
     * 选择医院
     *
     */
    public void selectHospital() {

        IntentUtil.activityForward(mActivity, Location1Activity.class, null, false);
    }

    public void onClickSelectOffice() {
        // Checks run in order: a hospital must be known first, then the network must be available,
        // and only then are offices fetched.
        if (StringUtil.isEmpty(hospitalCode)) {
            ToastUtil.showToast(mActivity, 0, "\u8bf7\u5148\u9009\u62e9\u533b\u9662,\u518d\u9009\u62e9\u79d1\u5ba4",
                    true);
        } else if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            ToastUtil.showToast(mActivity, R.string.POOR_NETWORK_STATUS,
                    true);
        } else {
            mPopupTwoWheel.setResultListener(this);
            // 开启异步线程获取数据
            new AsyGetProffice(null).execute();
        }
    }

    public void initKeshiJSONArrayData() {
        LogUtil.d(TAG, "\u79d1\u5ba4\u6570\u636e==array is " + array);
        // A null array, such as from a failed fetch, leaves item1 and item2 as they were.
        if (array != null) {

            item1 = new String[array.length()];
            // For example, [{"title":"A","children":[{"title":"A1"},{"title":"A2"}]}] yields item1
            // = ["A"] and item2 = {"A": ["A1","A2"]}.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                JSONArray children = obj.optJSONArray("children");
                item1[i] = obj.optString("title");

                item2data = new String[children.length()];
                for (int j = 0; j < children.length(); j++) {
                    JSONObject obj2 = children.optJSONObject(j);

                    item2data[j] = obj2.optString("title");
                }
                // If two top-level titles are the same, the later one's children replace the
                // earlier ones in item2.
                item2.put(item1[i], item2data);
            }
        }
    }

    @Override
    public void result(String data1, String data2) {
        // The two wheel picks are joined with a hyphen, so "A" and "A1" become "A-A1", and that
        // one string is both uploaded and shown.
        String data = data1 + "-" + data2;
        LogUtil.d(TAG, "\u9009\u62e9\u7684\u79d1\u5ba4\u4e3a==data is " + data);
        updateField(curKey, data);
        refreshItenValueData(curKey, data);
        // text2 is the text view from the last tapped row; it is null when no row has been tapped.
        if (text2 != null) {
            text2.setText("" + data);
        }

    }

    /**
     * 获取成功之后，更新map的json
     */
    private void refreshItenValueData(String key, String value) {
        // An empty key skips the store, but the adapter is still refreshed.
        if (StringUtil.checkStr(key)) {
            itemValueMaps.put(key, value);
        }
        mAdapter.setItemValue(itemValueMaps);
        mAdapter.notifyDataSetChanged();
    }

    // 选择日期
    @Override
    public void dateResult(String date) {
        updateField(curKey, date);
        refreshItenValueData(curKey, date);

    }

    // 获取细节，找到医院的extid
    private String getHospitalCode(String attr_val) {
        String code = null;
        if (StringUtil.checkStr(attr_val)) {
            // 包含{}
            if (attr_val.startsWith("{") || attr_val.endsWith("}")) {
                try {
                    JSONObject obj = new JSONObject(attr_val);
                    code = obj.optString("extid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return code;
    }

    /**
     * 异步显示科室Adapter
     */
    private class AsyGetProffice extends MyAsyncTask {

        protected AsyGetProffice(String title) {
            super(title);
        }

        @Override
        protected Object doInBackground(Object... params) {

            return mHospitalJsonService.getHospitalKeshi(hospitalCode);

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The result is expected to be a JSONArray of top-level offices, each with a children
            // array.
            array = (JSONArray) result;

            initKeshiJSONArrayData();

            LogUtil.d(TAG, "\u9009\u62e9\u79d1\u5ba4==item1 is " + item1 + ",item2 is " + item2);

            mPopupTwoWheel.setParams(item1, item2);
            // The popup is shown with whatever item1 and item2 hold after the rebuild, including
            // earlier data if this fetch returned null.
            mPopupTwoWheel.showPopupWindow(root);

        }
    }

    /**
     * 异步删除本记录
     */
    private class AsyDelRecord extends MyAsyncTask {

        protected AsyDelRecord(String title) {
            super(title);

        }

        @Override
        protected Object doInBackground(Object... params) {

            return mCaseService.delItemOfCaserecord(record_id + "");
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A true result closes this screen after the toast, and false keeps it open.
            boolean bool = (Boolean) result;
            if (bool) {
                ToastUtil.showToast(mActivity, 0, "\u5220\u9664\u8bb0\u5f55\u6210\u529f",
                        true);
                finish();
            } else {
                ToastUtil.showToast(mActivity, 0, "\u5220\u9664\u8bb0\u5f55\u5931\u8d25",
                        true);
            }
        }
    }

    /**
     * 异步获取“病历记录”
     */
    private class AsyListRecordOfCase extends MyAsyncTask {

        protected AsyListRecordOfCase(String title) {
            super(title);

        }

        @Override
        protected Object doInBackground(Object... params) {

            // 获取病历记录
            return mCaseService.getListofrecordCase(record_id + "");
        }

        private void initHospital(JSONObject jsonObject) {

            try {
                // A missing hospital entry, a missing extid or malformed attr_val throws
                // JSONException, which is caught; hospitalCode and hospitalName then keep their
                // earlier values.
                JSONObject hObj = jsonObject.getJSONObject("hospital");
                JSONObject attrval = new JSONObject(hObj.getString("attr_val"));
                hospitalCode = attrval.getString("extid");
                hospitalName = attrval.optString("text");
                Log.e("-----", hospitalName + "/" + hospitalCode);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            JSONObject jsonObject = (JSONObject) result;

            // A null result leaves the lists and adapter unchanged.
            if (jsonObject != null) {
                // Every value of the record map is cast to JSONObject; its sort field sets the row
                // order and its kind sets the editor.
                originObj = jsonObject;
                initHospital(jsonObject);
                Map<String, Object> maps = JSONUtil.jsonObjtoMap(jsonObject);
                keyList = new ArrayList<KeyItem>();
                valueList = new ArrayList<JSONObject>();
                for (Map.Entry<String, Object> map : maps.entrySet()) {
                    String key = map.getKey();
                    JSONObject value = (JSONObject) map.getValue();
                    int sort = value.optInt("sort");
                    LogUtil.d(TAG, "\u5bf9map\u7684\u904d\u5386key is " + key + ",value is "
                            + value.toString());
                    KeyItem item = new KeyItem();
                    item.key = key;
                    item.sort = sort;
                    keyList.add(item);
                    valueList.add(value);
                }

                LogUtil.d(TAG, "\u5bf9map\u7684\u904d\u5386\u5b8c\u540ekeyList.size is " + keyList.size()
                        + ",valueList.size is " + valueList.size());
                // 排序
                Collections.sort(valueList, new Comparator<JSONObject>() {

                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {

                        return Integer.valueOf(lhs.optInt("sort"))
                                .compareTo(rhs.optInt("sort"));
                    }

                });
                Collections.sort(keyList, new Comparator<KeyItem>() {

                    @Override
                    public int compare(KeyItem lhs, KeyItem rhs) {

                        return Integer.valueOf(lhs.sort).compareTo(
                                rhs.sort);
                    }

                });
                // Data and keys are given to the adapter before the refresh, so rows and keys
                // match when it redraws.
                mAdapter.setData(valueList);
                mAdapter.setKeyList(keyList);
                mAdapter.notifyDataSetChanged();

            }

        }
    }

}
