/*
 * Shows a refreshable list of hospitals for the id passed in the intent, fetched from the org map
 * list service along with the stored latitude and longitude. onCreate reads the id and title
 * extras and the saved coordinates, binds the list view to an adapter over hospitalList, and calls
 * loadData. The response arrives in doSuccess, which rebuilds hospitalList in place and notifies
 * the adapter. The adapter holds the same list object as the activity, so updates must change that
 * list rather than replace it. onClick hands the same id and title to MapScreen and closes this
 * screen.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.OrgHospital;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgItemListScreen extends BaseNavigateActivity
{

    /**
     * Item id taken from the "id" extra; it is sent as the inspect query parameter, and no request
     * is made while it is empty.
     */
    private String _id;

    private String _title;

    /**
     * Latitude and longitude are read once in onCreate from ApplicationConstants, so every later
     * refresh sends the position held when the screen opened.
     */
    private String myLat;

    private String myLng;

    private String TAG = "OrgItemListScreen";

    private TextView titleView = null;

    private CustomerListView customerListView = null;

    private HospitalAdatper hospitalAdatper = null;

    /**
     * Backing list shared by reference with hospitalAdatper; doSuccess clears and refills this
     * same instance, so assigning a new list to the field would leave the adapter showing the old
     * one.
     */
    private List<OrgHospital> hospitalList = new ArrayList<OrgHospital>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.orgitemlist);

        _id = getIntent().getStringExtra("id");
        _title = getIntent().getStringExtra("title");

        titleView = (TextView)findViewById(R.id.orgitemlist_item);

        // A missing or empty title leaves the layout's own text in place.
        if (StringUtil.isNotEmpty(_title))
        {
            titleView.setText(_title);
        }
        ApplicationConstants.getInstant(this);
        myLat = ApplicationConstants.getLatitude();
        ApplicationConstants.getInstant(this);
        myLng = ApplicationConstants.getLongitude();

        customerListView = (CustomerListView)findViewById(R.id.orgitemlist_listview);

        customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {

                // Starts a new request; the refresh header is closed separately below, not when
                // the data arrives.
                loadData();

                // Waits half a second off the UI thread, then closes the refresh header in
                // onPostExecute, whether or not the load has finished by then.
                new AsyncTask<Void, Void, Void>()
                {

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result)
                    {
                        customerListView.onRefreshComplete();
                    };

                }.execute(null, null, null);
            }
        });

        hospitalAdatper = new HospitalAdatper(this, hospitalList);

        customerListView.setAdapter(hospitalAdatper);

        setMapVisibility(true);

        loadData();

    }

    /**
     * Fetches only when the id, both coordinates and a network connection are present; otherwise
     * it returns silently and the list keeps its current rows.
     */
    private void loadData()
    {

        if (StringUtil.isNotEmpty(_id) && StringUtil.isNotEmpty(myLat)
            && StringUtil.isNotEmpty(myLng) && NetworkUtil.isNetworkAvailable(this))
        {
            TimeConsumingTask t = new TimeConsumingTask(this, true);
            // The position is sent as lat%2Clng, %2C being a URL-encoded comma, so 30.5 and 114.3
            // give pos=30.5%2C114.3; no body map is passed for this GET.
            t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_ORG_MAP_LIST + "?range=100"
                + "&pos=" + myLat + "%2C" + myLng + "&inspect=" + _id, null, "正在加载...", "GET");
        }
    }

    /**
     * Receives the response, which must be a JSONArray; each element needs hospital_id, title,
     * address, tel, latitude, longitude, price, price_unit and a location object with province and
     * city titles.
     */
    @Override
    protected void doSuccess(Object obj)
    {
        try
        {
            JSONArray hospitals = (JSONArray)obj;
            // Clearing before parsing makes a refresh replace the rows rather than append to them.
            hospitalList.clear();

            for (int i = 0; i < hospitals.length(); i++)
            {
                JSONObject hospital = hospitals.getJSONObject(i);
                JSONObject locations = hospital.getJSONObject("location");
                OrgHospital orgHospital = new OrgHospital();

                orgHospital.setId(hospital.getString("hospital_id"));
                orgHospital.setTitle(hospital.getString("title"));
                orgHospital.setAddress(hospital.getString("address"));

                orgHospital.setProvince(locations.getJSONObject("province").getString("title"));
                orgHospital.setCity(locations.getJSONObject("city").getString("title"));
                orgHospital.setTel(hospital.getString("tel"));
                orgHospital.setLat(hospital.getString("latitude"));
                orgHospital.setLng(hospital.getString("longitude"));
                orgHospital.setPrice(hospital.getString("price"));
                orgHospital.setUnit(hospital.getString("price_unit"));

                hospitalList.add(orgHospital);

            }

        }
        catch (JSONException e)
        {
            // A missing key throws JSONException and stops the loop; hospitals parsed before it
            // stay in the list, and the adapter is still notified below.
            e.printStackTrace();
        }

        hospitalAdatper.notifyDataSetChanged();

    }

    private String[] getHospitalLocations()
    {
        List<String> list = new ArrayList<String>();

        return null;
    }

    /**
     * Renders each OrgHospital as a row, reading the list passed to its constructor, so it shows
     * whatever the activity puts into that list.
     */
    class HospitalAdatper extends BaseAdapter
    {
        private Context context;

        private List<OrgHospital> hospitalList = new ArrayList<OrgHospital>();

        public HospitalAdatper(Context context, List<OrgHospital> hospitalList)
        {
            this.context = context;
            this.hospitalList = hospitalList;
        }

        @Override
        public int getCount()
        {

            return hospitalList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return hospitalList.get(position);

        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions, so they do not stay with a hospital across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent)
        {
            OrgHospital hospital = (OrgHospital)getItem(position);

            ViewHolder viewHolder = null;

            // New rows are inflated and their four TextViews cached in a ViewHolder tag; recycled
            // rows reuse that tag, so every field must be set again below.
            if (contentView == null)
            {
                viewHolder = new ViewHolder();

                contentView = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.orghospital_list_item, null);

                viewHolder.title = (TextView)contentView.findViewById(R.id.orghospital_title);
                viewHolder.price = (TextView)contentView.findViewById(R.id.orghospital_price);
                viewHolder.address = (TextView)contentView.findViewById(R.id.orghospital_address);
                viewHolder.tel = (TextView)contentView.findViewById(R.id.orghospital_tel);

                contentView.setTag(viewHolder);

            }
            else
            {
                viewHolder = (ViewHolder)contentView.getTag();
            }

            viewHolder.title.setText(hospital.getTitle());
            // The price is shown in a coloured font, followed by the unit in small text, both
            // parsed as HTML.
            viewHolder.price.setText(Html.fromHtml("<font color='#FF9D9A'>" + hospital.getPrice()
                + "</font><small>" + hospital.getUnit() + "</small>"));
            // Province, city and street are joined with no separator.
            viewHolder.address.setText(hospital.getProvince() + hospital.getCity()
                + hospital.getAddress());
            viewHolder.tel.setText(hospital.getTel());

            return contentView;
        }

    }

    static class ViewHolder
    {

        public TextView title;

        public TextView price;

        public TextView address;

        public TextView tel;

    }

    @Override
    public void onClick(View v)
    {
        // Passes on the same id and title extras this screen received, then finishes so back
        // navigation does not return to this list.
        Intent intent = new Intent(this, MapScreen.class);

        intent.putExtra("id", getIntent().getStringExtra("id"));
        intent.putExtra("title", getIntent().getStringExtra("title"));

        startActivity(intent);

        this.finish();
    }
}
