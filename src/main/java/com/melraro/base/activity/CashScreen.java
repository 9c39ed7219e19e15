/*
 * Shows the balance passed in the launching intent, loads the user's payment cards and lets the
 * user edit the card details before submitting an amount. Card fields are filled either from the
 * first card in the list response or from the result returned by CardInfoScreen, and are sent
 * together with the typed amount in a POST request. doSuccess handles both responses, telling them
 * apart by the flag field, which is set to "listcard" just before the list request. After a submit
 * response it shows a toast and closes the screen four seconds later.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashScreen extends BaseNavigateActivity {

    /**
     * Request code used to start CardInfoScreen and matched again in onActivityResult.
     */
    private static final int MODIFY_CARD = 0;

    TextView cardTextView = null;
    TextView methodeTextView = null;
    TextView cashAmountTextView = null;
    TextView moneyTextView = null;
    private String cardId = "";
    /**
     * Card detail fields, each starting empty; validate requires all of them and onClickSubmit
     * sends them as request parameters.
     */
    private String name = "";
    private String type = "";
    private String num = "";
    private String card = "";
    private String address = "";
    /**
     * Set to "listcard" before the card list request and cleared after handling it, so any
     * response arriving while it is empty is treated as the submit result.
     */
    private String flag = "";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.cash);
        cardTextView = (TextView) findViewById(R.id.cash_card_label);
        methodeTextView = (TextView) findViewById(R.id.cash_method);
        cashAmountTextView = (TextView) findViewById(R.id.cash_amount);
        moneyTextView = (TextView) findViewById(R.id.cash_money);

        initData();
    }

    private void initData() {
        Intent intent = this.getIntent();
        String balance = intent.getStringExtra("balance");
        // A missing or empty balance is shown as "￥0.00".
        if (StringUtil.isEmpty(balance)) {
            balance = "0.00";
        }
        cashAmountTextView.setText("￥" + balance);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the card list is fetched again when returning from
        // CardInfoScreen; because onActivityResult runs before onResume, a just-edited card is
        // shown first and then replaced by the first listed card when that response arrives.
        listCard();
        super.onResume();
    }

    private void listCard() {
        if (NetworkUtil.isNetworkAvailable(CashScreen.this)) {
            flag = "listcard";

            TimeConsumingTask task = new TimeConsumingTask(CashScreen.this,
                    false);
            // A GET request with no parameters and an empty loading message.
            task.execute(
                    ServiceConstants.BASEURL
                            + ServiceConstants.GET_PAYMENTS_CARD_LIST, null,
                    "", "GET");
        }

    }

    @Override
    public void onClick(View v) {

        // Only the view with the account_layout_balance id opens the card editor, prefilled with
        // the current card fields.
        if (v.getId() == R.id.account_layout_balance) {
            Intent intent = new Intent(CashScreen.this,
                    CardInfoScreen.class);
            intent.putExtra("cardId", cardId);
            intent.putExtra("name", name);
            intent.putExtra("type", type);
            intent.putExtra("number", num);
            intent.putExtra("card", card);
            intent.putExtra("address", address);
            startActivityForResult(intent, MODIFY_CARD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored; for MODIFY_CARD the returned extras replace
        // the card fields and refresh the label.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MODIFY_CARD:
                    name = data.getStringExtra("name");
                    type = data.getStringExtra("type");
                    num = data.getStringExtra("number");
                    address = data.getStringExtra("address");
                    card = data.getStringExtra("card");
                    resetCardInfo();
                    break;
                default:

                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void resetCardInfo() {
        // The label is updated only when both address and card are present; it shows the address
        // and the last four card digits, for example address "X" and card "6222001234" give "X
        // *1234", so card must hold at least four characters.
        if (StringUtil.isNotEmpty(address) && StringUtil.isNotEmpty(card)) {
            cardTextView
                    .setText(address
                            + " *"
                            + card.substring(card.length() - 4, card.length()));
            methodeTextView.setText(R.string.msg_cash_modify);
        }

    }

    /**
     * Checks the card fields in a fixed order and alerts on the first empty one; the amount is
     * checked only after all card fields pass, and true is returned only when everything passes.
     */
    private boolean validate() {
        if (StringUtil.isEmpty(name)) {
            showAlert(getText(R.string.validate_cardinfo_name));
        } else if (StringUtil.isEmpty(type)) {
            showAlert(getText(R.string.validate_cardinfo_type));
        } else if (StringUtil.isEmpty(num)) {
            showAlert(getText(R.string.validate_cardinfo_num));
        } else if (StringUtil.isEmpty(card)) {
            showAlert(getText(R.string.validate_cardinfo_card));
        } else if (StringUtil.isEmpty(address)) {
            showAlert(getText(R.string.validate_cardinfo_address));
        } else {
            String money = moneyTextView.getText().toString();
            // The pattern accepts plain decimals such as "100", "100.", "100.50" and ".5", and
            // rejects signs, exponents and empty text.
            if (StringUtil.isEmpty(money) || !money.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
                showAlert(getText(R.string.validate_cardinfo_money));
            } else {
                // Amounts under 100 are rejected, for example "99.99" alerts while "100" passes.
                if (Float.parseFloat(money) < 100f) {
                    showAlert(getText(R.string.validate_cardinfo_money_limited));
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public void onClickSubmit(View view) {
        if (validate()) {
            if (NetworkUtil.isNetworkAvailable(CashScreen.this)) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("type", type);
                params.put("number", num);
                params.put("card", card);
                params.put("address", address);
                // The amount is sent as typed, as the same string that validate checked.
                params.put("money", moneyTextView.getText().toString());
                TimeConsumingTask task = new TimeConsumingTask(this);
                task.execute(
                        ServiceConstants.BASEURL
                                + ServiceConstants.POST_PAYMENTS_CASH, params,
                        "正在提交...", "POST");
            }
        }
    }

    @Override
    protected void doSuccess(Object obj) {
        // The flag decides which request this response belongs to.
        if ("listcard".equals(flag)) {
            // The list response is expected to be a JSON array; only its first card is used.
            JSONArray data = (JSONArray) obj;
            if (data.length() > 0) {
                try {
                    JSONObject object = data.getJSONObject(0);
                    name = object.getString("name");
                    type = object.getString("type");
                    num = object.getString("number");
                    address = object.getString("address");
                    card = object.getString("card");
                    resetCardInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Cleared even when the list is empty, so the next response is handled as a submit
            // result.
            flag = "";
        } else {
            // Every response that is not the card list is reported as a successful submission.
            showToast(getText(R.string.msg_submit_success));
            // A background thread waits 4000 ms before finishing the activity, giving the toast
            // time to be seen.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CashScreen.this.finish();
                }
            }).start();

        }
    }
}
