/*
 * Lists the banks available for a payment and hands the chosen one to a web payment screen.
 * initData reads the payment extras from the starting intent, and fetches the bank list only for
 * pay_type "1" with pay_method "1" or "2". doSuccess turns the reply into Bank objects for
 * BankAdatper. Tapping a row forwards the stored payment extras plus that row's bank code to
 * WebScreen, and the screen registers itself with ScreenManager.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Bank;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.ScreenManager;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 支付网关
 *
 */
public class BankScreen extends BaseNavigateActivity {

    private ListView bankListView = null;

    /**
     * Shown by doSuccess when the server returns no banks; it stays hidden when no request was
     * made.
     */
    TextView emptyTextView = null;

    /**
     * Payment extras read in initData and passed on unchanged to WebScreen when a bank is tapped.
     */
    private String method;

    private String payType;

    private String type;

    private String money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank);

        bankListView = (ListView) findViewById(R.id.bank_list);
        emptyTextView = (TextView) findViewById(R.id.bank_empty);
        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The bank code comes from the row's ViewHolder, which getView refreshes on every
                // bind, so a recycled row still carries the code of the bank it shows.
                ViewHolder viewHolder = (ViewHolder) view.getTag();

                Intent intent = new Intent(BankScreen.this, WebScreen.class);
                intent.putExtra("type", "pay");
                intent.putExtra("ptype", type);
                intent.putExtra("bank", viewHolder.bankCode);
                intent.putExtra("money", money);
                intent.putExtra("pay_method", method);
                intent.putExtra("pay_type", payType);
                // The "return" extra this screen received is passed through untouched.
                intent.putExtra("return",
                        getIntent().getStringExtra("return"));

                startActivity(intent);
            }
        });
        initData();
        ScreenManager sereenManager = ScreenManager.getScreenManager();
        sereenManager.pushActivity(this);
    }

    private void initData() {
        method = getIntent().getStringExtra("pay_method");
        payType = getIntent().getStringExtra("pay_type");
        type = getIntent().getStringExtra("type");
        money = getIntent().getStringExtra("money");
        String bankType = "";
        // Maps the payment to a bank-list type: pay_type "1" with pay_method "1" requests type
        // "1", and with "2" requests type "2". Every other combination leaves bankType empty, so
        // no request is made and the list stays empty.
        if ("1".equals(payType)) {
            if ("1".equals(method)) {
                bankType = "1";
            } else if ("2".equals(method)) {
                bankType = "2";
            }
        }

        if (StringUtil.isNotEmpty(bankType)) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                TimeConsumingTask t = new TimeConsumingTask(this, false);
                t.execute(ServiceConstants.BASEURL
                        + ServiceConstants.GET_PAYMENTS_BANKS + "?type="
                        + bankType, null, "", "GET");
            }
        }
    }

    /**
     * Expects the reply as a JSONArray, which is serialised again and parsed by JSONUtil into Bank
     * objects; the adapter is set even when the list is empty.
     */
    @Override
    protected void doSuccess(Object obj) {
        JSONArray json = (JSONArray) obj;

        List<Bank> bankList = JSONUtil.formatList(json.toString(), Bank.class);
        if (bankList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        BankAdatper bankAdatper = new BankAdatper(BankScreen.this, bankList);
        bankListView.setAdapter(bankAdatper);
    }

    /**
     * Per-row cache of the child views, plus the bank code that the click listener reads.
     */
    static class ViewHolder {
        public String bankCode;
        public TextView code;
        public ImageView logo;
        public TextView title;
    }

    class BankAdatper extends BaseAdapter {

        private Context context;
        private List<Bank> bankList = new ArrayList<Bank>();
        private SyncImageLoader syncImageLoader = new SyncImageLoader();

        public BankAdatper(Context context, List<Bank> bankList) {
            this.context = context;
            this.bankList = bankList;
        }

        @Override
        public int getCount() {
            return bankList.size();
        }

        @Override
        public Object getItem(int position) {
            return bankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the view and its ViewHolder when one is passed in; otherwise it inflates
         * bank_item and tags it with a new holder.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            Bank bank = (Bank) getItem(position);
            String code = bank.getBank();
            String logo = bank.getLogo();
            String title = bank.getTitle();
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.bank_item, null);
                viewHolder.code = (TextView) view.findViewById(R.id.bank_code);
                viewHolder.logo = (ImageView) view.findViewById(R.id.bank_icon);
                viewHolder.title = (TextView) view.findViewById(R.id.bank_title);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.bankCode = code;
            viewHolder.code.setText(code);
            CallbackImplements callbackImplements = new CallbackImplements(viewHolder.logo);
            // A drawable the loader already has is shown at once. When it returns null, nothing is
            // set here, and the callback was built around this row's ImageView.
            Drawable cacheImage = syncImageLoader.loadDrawable(logo, callbackImplements);
            if (cacheImage != null) {
                viewHolder.logo.setImageDrawable(cacheImage);
            }
            viewHolder.title.setText(title);
            return view;
        }

    }
}
