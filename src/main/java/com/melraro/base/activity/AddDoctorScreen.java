/*
 * Collects a new doctor's name, gender, hospital, office and location, and posts them to the
 * server. Hospital and location come back from SelectProvinceScreen through onActivityResult.
 * Gender and office are chosen on wheel overlays added to rootLayout: showWheel opens a single
 * gender wheel, and loadOffice fetches the hospital's office tree, which doSuccess parses into a
 * linked two-wheel picker. onClickWheelButton copies the chosen wheel values into the text views
 * and closes the overlay. The flag field tells doSuccess whether the finished request was the
 * submit or the office load, and offices can only be loaded after a hospital has been picked.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDoctorScreen extends BaseNavigateActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; both launch
     * SelectProvinceScreen, so the code alone decides whether a result is read as a location or as
     * a hospital.
     */
    private final static int SELECT_CITY_REQUEST = 0;

    private final static int SELECT_PROVINCE_REQUEST = 1;

    private RelativeLayout rootLayout = null;

    /**
     * Overlay holding the single gender wheel; showWheel adds it to rootLayout and closeWheel
     * removes it.
     */
    private View sigleWheelView = null;

    private WheelView wheelView = null;

    /**
     * Overlay holding the linked department and office wheels, built by showMultWheel.
     */
    private View multipleWheelView = null;

    private EditText nameEditText = null;

    private TextView genderTextView = null;

    private TextView hospitalTextView = null;

    private TextView officeTextView = null;

    private TextView locationTextView = null;

    /**
     * Must stay in ascending String order, because onClickSubmit and setWheelViewItem both look
     * labels up with Arrays.binarySearch; the first entry is the value an unset gender label reads
     * as.
     */
    private String[] gender = new String[]{"", "女", "男"};

    /**
     * Index-aligned with gender: the code sent for a label sits at the same index as the label, so
     * a blank gender label is submitted as "0".
     */
    private String[] genderCode = new String[]{"0", "2", "1"};

    /**
     * Department titles; pofficeIds shares these indices, and offices[i] and officeIds[i] hold the
     * titles and ids of the offices under department i. doSuccess rebuilds all four together on
     * each office load.
     */
    private String[] poffices;

    private String[][] offices;

    private String[] pofficeIds;

    private String[][] officeIds;

    private WheelView pofficeWheelView;

    private WheelView officeWheelView;

    /**
     * Ids of the last confirmed department and office, set in onClickWheelButton; the submit sends
     * the displayed office text, not these codes.
     */
    private String pofficeCode;

    private String officeCode;

    /**
     * Set from the hospital result; loadOffice refuses to fetch offices while it is empty.
     */
    private String hospitalCode;

    private String province;

    private String city;

    /**
     * Stored from the location result, but the submit sends only the displayed "province city"
     * text.
     */
    private String provinceCode;

    private String cityCode;

    /**
     * True while the department wheel is being dragged, so its change listener skips rebuilding
     * the office wheel on every step; the rebuild happens once, when scrolling finishes.
     */
    private boolean scrolling = false;

    /**
     * Tells doSuccess which request finished: "submit" once onClickSubmit starts the post, and
     * reset to "" before loadOffice's fetch.
     */
    private String flag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adddoctor);
        setBackVisibility(false);
        setCancelVisibility(true);
        rootLayout = (RelativeLayout) findViewById(R.id.adddoctor_layout);
        nameEditText = (EditText) findViewById(R.id.adddoctor_name);
        genderTextView = (TextView) findViewById(R.id.adddoctor_gender);
        hospitalTextView = (TextView) findViewById(R.id.adddoctor_hospital);
        officeTextView = (TextView) findViewById(R.id.adddoctor_office);
        locationTextView = (TextView) findViewById(R.id.adddoctor_location);

        // A name passed in by the caller pre-fills the field; an empty or missing extra leaves it
        // blank.
        String name = getIntent().getStringExtra("name");
        if (StringUtil.isNotEmpty(name)) {
            nameEditText.setText(name);
        }
    }

    /**
     * Posts only when validate passes and the network is available; otherwise nothing is sent, and
     * validate shows its own alert.
     */
    public void onClickSubmit(View view) {
        if (validate()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                Map<String, String> params = new HashMap<String, String>();

                params.put("name", nameEditText.getText().toString());
                // Finds the displayed label in the sorted gender array and sends the code at the
                // same index; for example, a blank label is found at index 0 and sends "0".
                params.put("gender", genderCode[Arrays.binarySearch(gender, genderTextView.getText().toString())]);
                params.put("hospital", hospitalTextView.getText().toString());
                params.put("office", officeTextView.getText().toString());
                params.put("address", locationTextView.getText().toString());

                TimeConsumingTask t = new TimeConsumingTask(this);
                t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_NEW_DOCTOR, params, "正在提交...", "POST");
                flag = "submit";
            }
        }
    }

    /**
     * Only the hospital is required; name, gender, office and location may all be blank when
     * submitted.
     */
    public boolean validate() {
        boolean validate = true;
        if (StringUtil.isEmpty(hospitalTextView.getText().toString())) {
            showAlert(getText(R.string.msg_validate_select_hospital));
            validate = false;
        }
        return validate;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigate_button_cancel:
                finish();
                break;
            case R.id.adddoctor_gender_layout:
                showWheel();
                break;
            case R.id.adddoctor_hospital_layout:
                // The hospital picker is SelectProvinceScreen started in "PROVINCE" mode; the
                // "return" extra names this class, and the result arrives under
                // SELECT_PROVINCE_REQUEST.
                Intent selectHospitalIntent = new Intent(this, SelectProvinceScreen.class);
                selectHospitalIntent.putExtra("type", "PROVINCE");
                selectHospitalIntent.putExtra("return", "com.melraro.base.activity.AddDoctorScreen");
                startActivityForResult(selectHospitalIntent, SELECT_PROVINCE_REQUEST);
                break;
            case R.id.adddoctor_office_layout:
                loadOffice();
                break;
            case R.id.adddoctor_location_layout:
                Intent selectLocationIntent = new Intent(this, SelectProvinceScreen.class);
                selectLocationIntent.putExtra("type", "CITY");
                selectLocationIntent.putExtra("return", "com.melraro.base.activity.AddDoctorScreen");
                startActivityForResult(selectLocationIntent, SELECT_CITY_REQUEST);
                break;
            default:
                break;
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, leave every field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_CITY_REQUEST:
                    province = data.getStringExtra("province");
                    provinceCode = data.getStringExtra("provinceCode");
                    city = data.getStringExtra("city");
                    cityCode = data.getStringExtra("cityCode");
                    locationTextView.setText(province + " " + city);
                    break;
                case SELECT_PROVINCE_REQUEST:
                    hospitalTextView.setText(data.getStringExtra("hospital"));
                    hospitalCode = data.getStringExtra("hospitalCode");
                    // A new hospital invalidates the chosen office, so the office text is cleared;
                    // the next office picker then starts its office wheel at item 0.
                    officeTextView.setText("");
                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is consumed here; the screen closes through the cancel button
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    /**
     * Calls closeWheel first, so only one overlay is attached and the office wheel references are
     * nulled; this keeps onClickWheelButton from also applying an office selection.
     */
    public void showWheel() {
        closeWheel();
        LayoutInflater inflater = getLayoutInflater();
        sigleWheelView = inflater.inflate(R.layout.wheel_sigle, null);
        wheelView = (WheelView) sigleWheelView.findViewById(R.id.wheel);
        wheelView.setVisibleItems(5);
        wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        wheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);

        wheelView.setViewAdapter(new GenderAdapter(this, gender));
        setWheelViewItem();

        Button noButton = (Button) sigleWheelView.findViewById(R.id.wheel_no);
        Button yesButton = (Button) sigleWheelView.findViewById(R.id.wheel_yes);

        rootLayout.addView(sigleWheelView);
    }

    /**
     * Moves the wheel to the label currently shown, found by binary search in the sorted gender
     * array; a blank label lands on item 0.
     */
    private void setWheelViewItem() {
        String gender = genderTextView.getText().toString();
        wheelView.setCurrentItem(Arrays.binarySearch(this.gender, gender));
    }

    /**
     * Detaches both overlays and nulls all three wheel references; onClickWheelButton relies on
     * those nulls to tell which picker was open.
     */
    public void closeWheel() {
        rootLayout.removeView(sigleWheelView);
        rootLayout.removeView(multipleWheelView);
        wheelView = null;
        pofficeWheelView = null;
        officeWheelView = null;
    }

    /**
     * The yes button copies the open picker's selection into its text view, and any other button,
     * such as no, just closes the overlay. Office text is stored as "department-office", the
     * format that doSuccess and updateOffice split on "-" to preselect the wheels next time.
     */
    public void onClickWheelButton(View view) {
        switch (view.getId()) {
            case R.id.wheel_yes:
                if (wheelView != null) {
                    int selectItem = wheelView.getCurrentItem();
                    genderTextView.setText(gender[selectItem]);
                }
                if (officeWheelView != null && pofficeWheelView != null) {
                    pofficeCode =pofficeIds[pofficeWheelView.getCurrentItem()];
                    String pofficeText = poffices[pofficeWheelView.getCurrentItem()];

                    // The office wheel shows offices[departmentIndex], so both indices are needed
                    // to reach the id and title; for example, department 2 and office 1 read
                    // officeIds[2][1].
                    officeCode =  officeIds[pofficeWheelView.getCurrentItem()][officeWheelView.getCurrentItem()];
                    String officeText =  offices[pofficeWheelView.getCurrentItem()][officeWheelView.getCurrentItem()];
                    officeTextView.setText(pofficeText + "-" + officeText);
                }
                break;
            default:
                break;
        }
        closeWheel();
    }

    /**
     * Needs a hospital id; with one, it sends a GET carrying the id as a query parameter, and
     * doSuccess builds the wheels from the reply.
     */
    private void loadOffice() {
        if (StringUtil.isEmpty(hospitalCode)) {
            showAlert(getText(R.string.msg_selete_office));
        } else {
            if (NetworkUtil.isNetworkAvailable(this)) {
                flag = "";
                TimeConsumingTask t = new TimeConsumingTask(this);
                t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_HOSPITAL_OFFICE + "?id=" + hospitalCode, null, "正在加载...", "GET");
            }
        }
    }

    /**
     * Handles both requests. After a submit it shows a toast and closes the screen. Otherwise it
     * expects a JSONObject whose "offices" array lists departments, each with "title", "id" and a
     * "children" array of offices that have their own "title" and "id".
     */
    @Override
    protected void doSuccess(Object obj) {
        if ("submit".equals(flag)) {
            showToast(getText(R.string.msg_submit_success));
            finish();
        } else if (obj != null) {
            JSONObject jsonObject = (JSONObject) obj;
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("offices");
                // An empty "offices" array returns without opening the picker and keeps the arrays
                // from any earlier load.
                if (jsonArray.length() > 0) {
                    poffices = new String[jsonArray.length()];
                    pofficeIds = new String[jsonArray.length()];
                    offices = new String[jsonArray.length()][];
                    officeIds = new String[jsonArray.length()][];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject pofficeJsonObject = jsonArray.getJSONObject(i);
                        poffices[i] = pofficeJsonObject.getString("title");
                        pofficeIds[i] = pofficeJsonObject.getString("id");
                        JSONArray childrenJsonArray = pofficeJsonObject.getJSONArray("children");
                        String[] child = new String[childrenJsonArray.length()];
                        String[] childId = new String[childrenJsonArray.length()];
                        for (int j = 0; j < childrenJsonArray.length(); j++) {
                            child[j] = childrenJsonArray.getJSONObject(j).getString("title");
                            childId[j] = childrenJsonArray.getJSONObject(j).getString("id");
                        }
                        offices[i] = child;
                        officeIds[i] = childId;
                    }
                } else {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            showMultWheel();

            pofficeWheelView.setViewAdapter(new OfficeAdapter(this, poffices));
            pofficeWheelView.setCurrentItem(0);
            // When an office is already chosen, the part before "-" selects the department with
            // that title; for example, "Surgery-Orthopedics" selects "Surgery". The loop does not
            // stop at a match, so with duplicate titles the last one wins, and no match leaves
            // item 0.
            if (StringUtil.isNotEmpty(officeTextView.getText().toString())) {
                String department = officeTextView.getText().toString().split("-")[0];
                int k = 0;
                for (String c : poffices) {
                    if (department.equals(c)) {
                        pofficeWheelView.setCurrentItem(k);
                    }
                    k++;
                }
            }

            // Fills the office wheel for the selected department; this must run after the
            // department wheel's position is final.
            updateOffice(officeWheelView, offices, pofficeWheelView.getCurrentItem());
        }
    }

    /**
     * Builds the two-wheel overlay; its listeners keep the office wheel showing the offices of the
     * current department.
     */
    public void showMultWheel() {
        closeWheel();

        LayoutInflater inflater = getLayoutInflater();
        multipleWheelView = inflater.inflate(R.layout.wheel_multiple, null);
        pofficeWheelView = (WheelView) multipleWheelView.findViewById(R.id.wheel_1);
        pofficeWheelView.setVisibleItems(5);
        pofficeWheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        pofficeWheelView.setWheelForeground(R.drawable.wheel_val_holo);
        pofficeWheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);

        officeWheelView = (WheelView) multipleWheelView.findViewById(R.id.wheel_2);
        officeWheelView.setVisibleItems(5);
        officeWheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        officeWheelView.setWheelForeground(R.drawable.wheel_val_holo);
        officeWheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);

        OnWheelChangedListener pofficeWheelViewListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Skipped while the user drags; onScrollingFinished does the rebuild instead.
                if (!scrolling) {
                    updateOffice(officeWheelView, offices, newValue);
                }
            }
        };
        pofficeWheelView.addChangingListener(pofficeWheelViewListener);


        OnWheelScrollListener pofficeWheelViewScrollListener = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateOffice(officeWheelView, offices, pofficeWheelView.getCurrentItem());
            }
        };
        pofficeWheelView.addScrollingListener(pofficeWheelViewScrollListener);

        Button noButton = (Button) multipleWheelView.findViewById(R.id.wheel_no);
        Button yesButton = (Button) multipleWheelView.findViewById(R.id.wheel_yes);
        rootLayout.addView(multipleWheelView);

    }

    /**
     * Replaces the adapter of the officeWheelView field with offices[index]. If office text is
     * shown, the part after "-" selects the matching title, and the last match wins if titles
     * repeat. With no office text the wheel starts at item 0.
     */
    private void updateOffice(WheelView wheel, String[][] offices, int index) {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, offices[index]);
        adapter.setItemResource(R.layout.wheel_layout);
        adapter.setItemTextResource(R.id.wheel_name);
        officeWheelView.setViewAdapter(adapter);
        if (StringUtil.isNotEmpty(officeTextView.getText().toString())) {
            String department = officeTextView.getText().toString().split("-")[1];
            int k = 0;
            for (String c : offices[index]) {
                if (department.equals(c)) {
                    officeWheelView.setCurrentItem(k);
                }
                k++;
            }
        } else {
            officeWheelView.setCurrentItem(0);
        }
    }

    /**
     * Wheel adapter over a fixed array of titles, drawn with the wheel_layout item and its
     * wheel_name text view; the item count is the array length.
     */
    private class OfficeAdapter extends AbstractWheelTextAdapter {

        private String[] office;

        protected OfficeAdapter(Context context, String[] office) {
            super(context, R.layout.wheel_layout, NO_RESOURCE);
            setItemTextResource(R.id.wheel_name);
            this.office = office;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return office.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return office[index];
        }

    }

    /**
     * Uses the same row layout as OfficeAdapter, for the gender labels, so wheel item i is
     * gender[i] and the wheel index maps straight back into the gender array.
     */
    private class GenderAdapter extends AbstractWheelTextAdapter {

        private String[] gender;

        protected GenderAdapter(Context context, String[] gender) {
            super(context, R.layout.wheel_layout, NO_RESOURCE);
            setItemTextResource(R.id.wheel_name);
            this.gender = gender;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return gender.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return gender[index];
        }

    }
}
