/*
 * Shows one hospital's name, address and phone, with a paged, refreshable list of its items below.
 * The hospital comes in as the serializable "hospital" extra. initData fills the header and starts
 * the first load, and every later load goes through loadData with the current page. doSuccess
 * clears the list only for page 1 and otherwise appends. It also shows or hides the list footer by
 * comparing total with page times size. Tapping an item opens OrgItemListScreen with its id and
 * title; tapping the phone asks for confirmation, and doConfirmAction then places the call.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.OrgHospital;
import com.melraro.base.model.OrgHospitalItem;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizeHospitalScreen extends BaseNavigateActivity
{

    private TextView titleTextView;

    private TextView addressTextView;

    private TextView telTextView;

    private CustomerListView itemListView;

    private ItemAdapter itemAdapter;

    private List<OrgHospitalItem> itemList = new ArrayList<OrgHospitalItem>();

    /**
     * Set from the intent in initData; loadData reads its id, so it must be non-null before any
     * load runs.
     */
    private OrgHospital hospital;

    /**
     * Page to request next; pull-to-refresh resets it to 1, and load-more increments it before
     * each request.
     */
    private int page = 1;

    /**
     * Number captured when the phone text is tapped and kept for doConfirmAction, which runs only
     * after the confirmation dialog.
     */
    private String orgTelPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.orghospital);

        titleTextView = (TextView)findViewById(R.id.orghospital_title);
        addressTextView = (TextView)findViewById(R.id.orghospital_address);
        telTextView = (TextView)findViewById(R.id.orghospital_tel);
        telTextView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The number is read before the dialog opens, so doConfirmAction has it when the
                // user confirms.
                orgTelPhone = telTextView.getText().toString();

                showConfirm(getString(R.string.msg_confirm_call_title),
                    getString(R.string.msg_confirm_callhospital) + orgTelPhone);
            }
        });

        itemListView = (CustomerListView)findViewById(R.id.orghospital_list);

        itemAdapter = new ItemAdapter(this, itemList);

        itemListView.setAdapter(itemAdapter);

        itemListView.setOnRefreshListener(new CustomerListView.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                // Going back to page 1 makes doSuccess clear the list before adding the response.
                page = 1;
                loadData();

                // The header closes at once, not when the response arrives.
                itemListView.onRefreshComplete();
            }
        });

        itemListView.setOnLoadListener(new CustomerListView.OnLoadListener()
        {

            @Override
            public void onLoad()
            {
                nextPageData();
            }
        });

        itemListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped entry is cast to OrgHospitalItem; the id and title extras use the
                // keys OrgItemListScreen reads.
                OrgHospitalItem item = (OrgHospitalItem)parent.getItemAtPosition(position);
                Intent intent = new Intent(OrganizeHospitalScreen.this, OrgItemListScreen.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("title", item.getTitle());
                startActivity(intent);
            }
        });

        initData();
    }

    private void nextPageData()
    {
        // The page advances before loading, so load-more while on page 2 requests page 3.
        page++;

        loadData();

    }

    private void initData()
    {
        hospital = (OrgHospital)getIntent().getSerializableExtra("hospital");

        // Without the extra, the header stays blank and no request is made.
        if (hospital != null)
        {
            // Province, city and street are separated by spaces; an empty street leaves a trailing
            // space.
            String addr = hospital.getProvince() + " " + hospital.getCity();
            titleTextView.setText(StringUtil.isNotEmpty(hospital.getTitle()) ? hospital.getTitle()
                : "");
            addressTextView.setText(addr + " "
                + (StringUtil.isNotEmpty(hospital.getAddress()) ? hospital.getAddress() : ""));
            telTextView.setText(StringUtil.isNotEmpty(hospital.getTel()) ? hospital.getTel() : "");

            loadData();
        }
    }

    private void loadData()
    {

        String id = hospital.getId();

        // Skips the request silently when the id is empty or no network is available.
        if (StringUtil.isNotEmpty(id) && NetworkUtil.isNetworkAvailable(this))
        {
            TimeConsumingTask t = new TimeConsumingTask(this, true);
            // For example, page 2 of id 7 requests the item list with ?page=2&id=7.
            t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_ORG_ITEMTS + "?page=" + page
                + "&id=" + id, null, "正在加载..", "GET");
        }

    }

    @Override
    protected void doSuccess(Object obj)
    {
        try
        {
            // The response must be a JSONObject with page, size, total and a list array whose
            // entries have id, title, price and price_unit.
            int currentPage = ((JSONObject)obj).getInt("page");
            int pageSize = ((JSONObject)obj).getInt("size");
            int total = ((JSONObject)obj).getInt("total");

            // Only the first page replaces the list; later pages append to it, which is how
            // load-more grows it.
            if (currentPage == 1)
            {
                itemList.clear();
            }

            // The footer shows only while more items remain: with size 10 and total 25, page 2
            // gives 25 > 20, so it shows, and page 3 gives 25 > 30, which is false, so it hides.
            if (total > currentPage * pageSize)
            {
                itemListView.setFooterVisibility(View.VISIBLE);
            }
            else
            {
                itemListView.setFooterVisibility(View.GONE);
            }

            JSONArray items = ((JSONObject)obj).getJSONArray("list");

            for (int i = 0; i < items.length(); i++)
            {
                OrgHospitalItem item = new OrgHospitalItem();
                item.setId(items.getJSONObject(i).getString("id"));
                item.setTitle(items.getJSONObject(i).getString("title"));
                item.setPrice(items.getJSONObject(i).getString("price"));
                item.setUnit(items.getJSONObject(i).getString("price_unit"));

                itemList.add(item);
            }
        }
        catch (JSONException e)
        {
            // A missing key stops parsing; items already added stay, and the adapter is still
            // notified.
            e.printStackTrace();
        }
        itemAdapter.notifyDataSetChanged();

    }

    /**
     * Adapter over the shared itemList; each row shows only the title and price.
     */
    class ItemAdapter extends BaseAdapter
    {
        private Context context;

        private List<OrgHospitalItem> itemList = new ArrayList<OrgHospitalItem>();

        public ItemAdapter(Context context, List<OrgHospitalItem> itemList)
        {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount()
        {
            return itemList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent)
        {
            OrgHospitalItem item = (OrgHospitalItem)getItem(position);

            ViewHolder viewHolder = null;

            // New rows get a ViewHolder tag holding the title and price views; recycled rows reuse
            // it, so both are set again below.
            if (contentView == null)
            {
                viewHolder = new ViewHolder();

                contentView = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.orghospital_item_item2, null);

                viewHolder.title = (TextView)contentView.findViewById(R.id.orghospitalitem_title);
                viewHolder.price = (TextView)contentView.findViewById(R.id.orghospitalitem_price);

                contentView.setTag(viewHolder);

            }
            else
            {
                viewHolder = (ViewHolder)contentView.getTag();
            }

            viewHolder.title.setText(item.getTitle());
            // Same price markup as the hospital list: price in a coloured font, then the unit in
            // small text.
            viewHolder.price.setText(Html.fromHtml("<font color='#FF9D9A'>" + item.getPrice()
                + "</font><small>" + item.getUnit() + "</small>"));

            return contentView;
        }

    }

    static class ViewHolder
    {

        public TextView title;

        public TextView price;

    }

    @Override
    protected void doConfirmAction()
    {

        // ACTION_CALL dials directly instead of opening the dialer, and Android requires the
        // CALL_PHONE permission for it.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orgTelPhone));

        startActivity(intent);

    }

}
