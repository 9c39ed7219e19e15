/*
 * Loads a contact list from the server and shows it in a ListView grouped under uppercase pinyin
 * initials, with a SideBar for jumping between letters, a search box that filters by name, and a
 * badge counting the entries of a second server list. On every resume a request fetches that
 * second list; its reply sets the badge and only then starts the contact request, and the shared
 * flag field tells doSuccess which reply it is handling. The contact reply is parsed into Contact
 * objects kept in a static list, copied into the Userinfo table, then passed through
 * filterAddressList so the adapter shows the current search result. ContactAdapter builds one of
 * two row layouts depending on the manifest client value, and a row click opens either
 * FriendDetail or an activity named in manifest meta-data.
 */
package com.melraro.base.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNomalActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.UserInfoManager;
import com.melraro.base.database.po.Userinfo;
import com.melraro.base.model.Contact;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.ContactListComparator;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncDataLoader;
import com.melraro.base.utils.SyncImageLoader;
import com.melraro.base.widgets.SideBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of followed doctors / patients, indexed by the pinyin initial of their names.
 */
public class AddressListScreen extends BaseNomalActivity {
    /**
     * Static, so the last loaded list outlives the activity and is shared by every instance of it;
     * the adapter starts out holding this same list object until filterAddressList hands it a
     * filtered copy.
     */
    private static List<Contact> contactList = new ArrayList<Contact>();
    private WindowManager windowManager = null;
    private ListView addressList = null;
    private SideBar sideBar = null;
    private TextView mDialogText = null;   // overlay showing the current index letter
    /**
     * Badge set from the second request's reply: it shows the entry count when there is at least
     * one and is hidden otherwise.
     */
    private TextView verTipTextView = null;
    private EditText searchEditText = null;
    private ContactAdapter contactAdapter = null;

    /**
     * True only until the first follow-list request of this instance, so only that first load
     * shows the progress message; later reloads run without it.
     */
    private boolean needLoading = true;
    /**
     * Tells doSuccess which request the reply belongs to: empty for the pending-request list,
     * "address" for the follow list.
     */
    private String flag = "";

    /**
     * Page label passed to StatService both on resume and on pause, so the two calls pair up under
     * the same name.
     */
    private String pageName = "\u6211\u7684\u533b\u751f/\u60a3\u8005\u5217\u8868\u9875";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addresslist);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        verTipTextView = (TextView) findViewById(R.id.addresslist_notice_tip);
        searchEditText = (EditText) findViewById(R.id.addresslist_search);
        addressList = (ListView) findViewById(R.id.addresslist_list);
        // The adapter receives the static list itself, so rows reflect it directly until the first
        // filter swaps in a separate list.
        contactAdapter = new ContactAdapter(AddressListScreen.this, contactList);
        addressList.setAdapter(contactAdapter);
        sideBar = (SideBar) findViewById(R.id.addresslist_sidebar);
        sideBar.setListView(addressList);
        // The side bar is told its height from its layout params as declared in the layout file.
        sideBar.setHeight(sideBar.getLayoutParams().height);
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);

        // Overlay window params: wrap-content size, not focusable and not touchable, so the
        // floating letter never takes input and touches pass through to the list beneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        // The letter overlay is added as its own window above the activity; the side bar gets it
        // next so it can show the letter being touched.
        windowManager.addView(mDialogText, lp);
        sideBar.setTextView(mDialogText);

        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Each row stores its ViewHolder as the view tag in getView, which is how the
                // listener reaches that row's data here.
                ContactAdapter.ViewHolder viewHolder = (ContactAdapter.ViewHolder) view.getTag();

                // A "detail" meta-data entry in the manifest overrides the default detail screen
                String className = ManifestUtil.getActivityMetaValue(AddressListScreen.this, getComponentName(), "detail");
                // Without the "detail" meta-data the default path reads userId, ivAvatar and
                // realName, which only the standard row layout fills; the meta-data path reads
                // userIdStr, which only the client-"2" row sets.
                if (StringUtil.isEmpty(className)) {
                    Intent intent;
                    intent = new Intent(AddressListScreen.this, FriendDetail.class);
                    intent.putExtra("userId", viewHolder.userId.getText().toString());
                    // The avatar view's tag holds the image address, set at the end of getView.
                    intent.putExtra("userHead", (String) viewHolder.ivAvatar.getTag());
                    intent.putExtra("userName", viewHolder.realName.getText().toString());
                    intent.putExtra("doctorPrice", viewHolder.price);
                    startActivity(intent);
                } else {
                    Intent intent;
                    try {
                        // The meta-data value must be a fully qualified activity class name; if it
                        // cannot be loaded, the error is only logged and nothing opens.
                        intent = new Intent(AddressListScreen.this, Class.forName(className));
                        intent.putExtra("doctorId", viewHolder.userIdStr);
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters after every edit, including deletions, so clearing the box brings back
                // the full list.
                filterAddressList();
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so every return to the screen restarts the chain of the two
        // requests.
        refreshVerificationNotice();
        super.onResume();
        // Paired with StatService.onPageEnd in onPause.
        StatService.onPageStart(this, pageName);
    }

    /**
     * Shows only the contacts whose name contains the search text.
     */
    private void filterAddressList() {
        String keyword = searchEditText.getText().toString();
        // Always filters the full static list, not the adapter's current one, so narrowing and
        // then widening the keyword works.
        int len = contactList.size();
        List<Contact> tmpList = new ArrayList<Contact>();
        for (int i = 0; i < len; i++) {
            String title = contactList.get(i).getUserName();
            // Case-sensitive substring match; an empty keyword matches every non-null name, and
            // contacts with a null name never appear while this filter is in use. Example: keyword
            // "Li" keeps "Li Lei" and "Wang Li" but drops "Zhang".
            if (title != null && title.contains(keyword)) {
                tmpList.add(contactList.get(i));
            }
        }
        // Replaces the adapter's list with a new one, leaving the static list intact for the next
        // filter.
        contactAdapter.contactList = tmpList;
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for the pending friend requests: their reply shows the count, then reloads the follow list.
     */
    private void refreshVerificationNotice() {
        // When offline nothing is sent, so the badge and the list keep whatever they showed
        // before.
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Cleared before sending so that doSuccess handles this reply as the pending-request
            // list rather than the follow list.
            flag = "";
            TimeConsumingTask t = new TimeConsumingTask(AddressListScreen.this, false);
            t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_FRIEND_CREATE_LIST, null, "", "GET");
        }
    }

    /**
     * Reloads the follow list from the server.
     */
    private void refreshAddressList() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Passes needLoading as the progress switch, then clears it below, so only the first
            // call shows the loading text.
            TimeConsumingTask t = new TimeConsumingTask(AddressListScreen.this, needLoading);
            t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_FOLLOW_LIST, null, "\u6b63\u5728\u52a0\u8f7d...", "GET");
            // The flag is switched after execute and is read by doSuccess when the follow-list
            // reply is handled.
            flag = "address";
            needLoading = false;
        }
    }


    @Override
    protected void doSuccess(Object obj) {
        // Dispatches on flag: the "address" branch parses the follow list, the other branch
        // handles the pending-request reply.
        if ("address".equals(flag)) {
            // Cleared first, so an empty reply leaves an empty list; the stored Userinfo table is
            // only cleared when the reply has entries.
            contactList.clear();
            JSONArray jsonArray = (JSONArray) obj;
            if (jsonArray.length() > 0) {
                // The table is wiped and then refilled by the single save after the loop, so it
                // mirrors this reply.
                UserInfoManager.clearTable(this);
                List<Userinfo> userinfoList = new ArrayList<Userinfo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // One Contact per element; it is added after the try block, so an element that
                    // throws partway still gives a row with whatever fields were set before the
                    // failure.
                    Contact contact = new Contact();
                    try {
                        // An element without a non-null "userinfo" yields a bare Contact and no
                        // Userinfo record.
                        if (!jsonArray.getJSONObject(i).isNull("userinfo")) {
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("user_id")) {
                                contact.setUserId(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("user_id"));
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("realname")) {
                                contact.setUserName(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("realname"));
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("birthday")
                                    && StringUtil.isNotEmpty(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("birthday"))) {
                                // Age is computed from the birthday string, with a fixed suffix
                                // appended; empty birthdays are skipped so no age is set.
                                contact.setAge(DatetimeUtil.getAge(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("birthday")) + "\u5c81");
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("head")) {
                                contact.setImage(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("head"));
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("location")) {
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("location").isNull("city")
                                        && !jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("location").isNull("province")) {

                                    // Province and city codes are kept only when both objects
                                    // exist; the standard row turns them into location text
                                    // through SyncDataLoader.
                                    String provinceId = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("location").getJSONObject("province").getString("code");
                                    String cityId = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("location").getJSONObject("city").getString("code");

                                    contact.setProvinceId(provinceId);
                                    contact.setCityId(cityId);
                                }
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("utype")) {
                                contact.setUserType(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("utype"));
                            }
                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("hospital")) {
                                    contact.setHospital(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("hospital").getString("title"));
                                }
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("talk_price")
                                        && !jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("talk_unit")) {
                                    String price = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("talk_price");
                                    String talkUnit = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("talk_unit");
                                    // DecimalFormat "##0" prints the price with no decimals using
                                    // its default half-even rounding: "30.0" gives "30", "12.5"
                                    // gives "12". A non-numeric price throws
                                    // NumberFormatException, caught below.
                                    String priceStr = "<font color='#8FC31F'>" + new DecimalFormat("##0").format(Float.parseFloat(price)) + "\u5143</font><font color='#CCCCCC'>/\u6708</font>";
                                    contact.setPrice(priceStr);
                                }
                            }

                            if (!jsonArray.getJSONObject(i).isNull("is_buy")) {
                                contact.setIsBuy(jsonArray.getJSONObject(i).getString("is_buy"));
                            }

                            if (!jsonArray.getJSONObject(i).isNull("is_tel")) {
                                contact.setIsTel(jsonArray.getJSONObject(i).getString("is_tel"));
                            }

                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("description")) {
                                    contact.setDescription(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("description"));
                                }
                            }

                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("is_verified")) {
                                    contact.setIsVerified(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("is_verified"));
                                }
                            }

                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("rank")) {
                                    // An empty rank arrives as a JSON array, whose getString text
                                    // is "[]"; only an object is read for its title.
                                    if (!"[]".equals(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("rank"))) {
                                        String rankStr = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("rank").getString("title");
                                        String officeStr = "";
                                        // The office text is built as poffice then "-office"; with
                                        // poffice "P" and office "O" it is "P-O", with only office
                                        // it is "-O", and with neither it stays empty.
                                        if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("poffice") && !"[]".equals(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("poffice"))) {
                                            officeStr = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("poffice").getString("title");
                                        }

                                        if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("office") && !"[]".equals(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("office"))) {
                                            officeStr = officeStr + "-" + jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("office").getString("title");
                                        }
                                        // Example: rank "A" with offices "P" and "O" gives "A
                                        // <font color='#CCCCCC'>(P-O)</font>", rendered later with
                                        // Html.fromHtml.
                                        contact.setRank(rankStr + " <font color='#CCCCCC'>(" + officeStr + ")</font>");
                                    }
                                }

                            }

                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                // The call price needs both tel_price and tel_unit; missing
                                // either, or missing doctorinfo, gives the fixed grey placeholder
                                // text instead.
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("tel_price")
                                        && !jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("tel_unit")) {
                                    String price = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("tel_price");
                                    String talkUnit = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("tel_unit");
                                    // The unit value sits inside the grey part between fixed text
                                    // fragments.
                                    String priceStr = "<font color='#FF78C1'>" + new DecimalFormat("##0").format(Float.parseFloat(price)) + "\u5143</font><font color='#CCCCCC'>/" + talkUnit + "\u5206\u949f</font>";
                                    // A price that rounds to "0" is shown as the placeholder:
                                    // "0.4" rounds to "0", while "0.6" rounds to "1" and keeps the
                                    // price.
                                    if ("0".equals(new DecimalFormat("##0").format(Float.parseFloat(price)))) {
                                        priceStr = "<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>";
                                    }
                                    contact.setTalkPriceStr(priceStr);
                                } else {
                                    contact.setTalkPriceStr("<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>");
                                }
                            } else {
                                contact.setTalkPriceStr("<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>");
                            }


                            if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                // The message price needs only talk_price; it reuses the pink
                                // colour of the call price rather than the green one used by
                                // setPrice above.
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").isNull("talk_price")) {
                                    String price = jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getString("talk_price");
                                    String priceStr = "<font color='#FF78C1'>" + new DecimalFormat("##0").format(Float.parseFloat(price)) + "\u5143</font><font color='#CCCCCC'>/\u6708</font>";
                                    if ("0".equals(new DecimalFormat("##0").format(Float.parseFloat(price)))) {
                                        priceStr = "<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>";
                                    }
                                    contact.setMessagePriceStr(priceStr);
                                } else {
                                    contact.setMessagePriceStr("<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>");
                                }
                            } else {
                                contact.setMessagePriceStr("<font color='#CCCCCC'>\u6682\u672a\u5b9a\u4ef7</font>");
                            }

                            // parseUserInfo copies the full profile fields of the element into a
                            // Userinfo for local storage.
                            Userinfo userinfo = parseUserInfo(jsonArray.getJSONObject(i));
                            if (userinfo == null) {
                                userinfo = new Userinfo();
                                userinfo.setUser_id(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("user_id"));//id
                                userinfo.setHead(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("head"));
                                userinfo.setRealname(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("realname"));
                                userinfo.setUtype(jsonArray.getJSONObject(i).getJSONObject("userinfo").getString("utype"));
                                if (!jsonArray.getJSONObject(i).getJSONObject("userinfo").isNull("doctorinfo")) {
                                    userinfo.setHospital(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("hospital").getString("title"));//医院
                                    userinfo.setPoffice(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("poffice").getString("title"));//院区
                                    userinfo.setOffice(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("office").getString("title"));//科室
                                    userinfo.setRank(jsonArray.getJSONObject(i).getJSONObject("userinfo").getJSONObject("doctorinfo").getJSONObject("rank").getString("title"));//职称
                                }
                            }

                            // Userinfo records are collected only for elements that reached this
                            // point without an exception.
                            if (userinfo != null) {
                                userinfoList.add(userinfo);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    contactList.add(contact);
                    // The list is re-sorted with ContactListComparator after every add, so its
                    // final order is the comparator's.
                    Collections.sort(contactList, new ContactListComparator());
                }

                // All records go to the table in one save after the loop.
                UserInfoManager.save(this, userinfoList);

            }
            // Reapplies the current search text to the fresh data; this is what pushes the new
            // list into the adapter.
            filterAddressList();
            // Reset so a stray later reply is not parsed as the follow list.
            flag = "";
        } else {
            JSONArray jsonArray = (JSONArray) obj;
            if (jsonArray.length() > 0) {
                // The badge text is the number of entries in the reply.
                verTipTextView.setText(jsonArray.length() + "");
                verTipTextView.setVisibility(View.VISIBLE);
            } else {
                verTipTextView.setVisibility(View.GONE);
            }

            // The follow list is only reloaded after this reply arrives, so it depends on the
            // first request succeeding.
            refreshAddressList();
        }

    }

    /**
     * Opens VerificationNoticeScreen; the View parameter lets it serve as a click handler.
     */
    public void onClickVerification(View v) {
        Intent intent = new Intent(this, VerificationNoticeScreen.class);
        startActivity(intent);
    }


    /**
     * Converts a name to the uppercase pinyin initials of its characters.
     *
     * @param chines the name
     * @return the initials, or "#" if the result is empty or numeric
     */
    public static String converterToFirstSpell(String chines) {
        String pinyinName = "";
        // A null name becomes an empty array, so the result is "#".
        char[] nameChar = chines == null ? new char[0] : chines.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            // Characters with a code above 128 go through pinyin4j; lower ones are copied
            // unchanged.
            if (nameChar[i] > 128) {
                try {
                    String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
                    // The first letter of the first reading is used, so a two-character name read
                    // "zhang" and "san" gives "ZS"; a character with no reading is kept as is, and
                    // one that throws is dropped.
                    pinyinName += pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : nameChar[i];
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pinyinName += nameChar[i];
            }
        }
        // Empty or numeric results become "#"; otherwise uppercased, so "bob" gives "BOB". The
        // result is never empty, which keeps the callers' substring(0, 1) valid.
        return StringUtil.isEmpty(pinyinName) || StringUtil.isNumber(pinyinName) ? "#" : pinyinName.toUpperCase();
    }

    /**
     * Adapter that renders contacts and answers the side bar's jump requests through
     * getPositionForSection.
     */
    static class ContactAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;
        /**
         * Replaced wholesale by filterAddressList, so it may be the static list or a filtered
         * copy.
         */
        private List<Contact> contactList = new ArrayList<Contact>();
        /**
         * One image loader and one data loader per adapter, shared by all rows it builds.
         */
        private SyncImageLoader syncImageLoader = new SyncImageLoader();
        private SyncDataLoader syncDataLoader = new SyncDataLoader();

        public ContactAdapter(Context context, List<Contact> contactList) {
            this.mContext = context;
            this.contactList = contactList;
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position within the current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // Row values are read up front from the current list so both layouts can use them.
            String isBuy = contactList.get(position).getIsBuy();
            String userId = contactList.get(position).getUserId();
            String realName = contactList.get(position).getUserName();
            String provinceId = contactList.get(position).getProvinceId();
            String cityId = contactList.get(position).getCityId();
            String age = contactList.get(position).getAge();
            String hospital = contactList.get(position).getHospital();
            String userType = contactList.get(position).getUserType();
            String price = contactList.get(position).getPrice();

            // Client "2" in the manifest picks the doctor-style row; any other value picks the
            // standard row.
            if ("2".equals(ManifestUtil.getClient(mContext))) {
                viewHolder = new ViewHolder();
                // A new row view is inflated on every call.
                view = LayoutInflater.from(mContext).inflate(R.layout.address_list_item2, null);
                viewHolder.tvCatalog = (TextView) view.findViewById(R.id.addressitem_catalog);
                viewHolder.userName = (TextView) view.findViewById(R.id.doctor_name);
                viewHolder.talkPrice = (TextView) view.findViewById(R.id.doctor_price);
                viewHolder.hospital = (TextView) view.findViewById(R.id.doctor_hospital);
                viewHolder.img = (ImageView) view.findViewById(R.id.doctor_img);
                viewHolder.priceTV = (TextView) view.findViewById(R.id.doctor_message_price);
                viewHolder.isTel = (ImageView) view.findViewById(R.id.doctor_istel);
                viewHolder.isBuyImg = (ImageView) view.findViewById(R.id.doctor_isbuy);
                viewHolder.isVerified = (ImageView) view.findViewById(R.id.doctor_verified);
                viewHolder.description = (TextView) view.findViewById(R.id.doctor_description);
                viewHolder.rank = (TextView) view.findViewById(R.id.doctor_rank);

                // The tag lets the click listener reach this row's holder.
                view.setTag(viewHolder);

                viewHolder.price = price;
                // userIdStr is the field the meta-data click path passes as "doctorId".
                viewHolder.userIdStr = userId;
                viewHolder.head = contactList.get(position).getImage();
                viewHolder.userName.setText(realName);
                // Both price strings are HTML built in doSuccess and are always set there,
                // including the placeholder case.
                viewHolder.priceTV.setText(Html.fromHtml(contactList.get(position).getMessagePriceStr()));
                viewHolder.talkPrice.setText(Html.fromHtml(contactList.get(position).getTalkPriceStr()));
                viewHolder.hospital.setText(hospital);
                // The default logo is shown until a loaded image replaces it.
                viewHolder.img.setImageResource(R.drawable.user_logo);

                // Show the index letter only where it differs from the previous item
                String catalog = converterToFirstSpell(realName).substring(0, 1);
                // Example with names "Anna", "Amy", "Bob": row 0 shows "A", row 1 hides its header
                // because "A" matches the row above, row 2 shows "B".
                if (position == 0) {
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalog);
                } else {
                    String lastCatalog = converterToFirstSpell(contactList.get(position - 1).getUserName()).substring(0, 1);
                    if (catalog.equalsIgnoreCase(lastCatalog)) {
                        viewHolder.tvCatalog.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                        viewHolder.tvCatalog.setText(catalog);
                    }
                }

                // The callback is bound to this row's image view; a cached drawable returned at
                // once is applied straight away.
                CallbackImplements callbackImplements = new CallbackImplements(viewHolder.img);
                Drawable cacheImage = syncImageLoader.loadDrawable(viewHolder.head, callbackImplements);
                if (cacheImage != null) {
                    viewHolder.img.setImageDrawable(cacheImage);
                }

                // In this layout only VISIBLE is ever set for the badges and the description, so
                // hidden is whatever the layout declares.
                if ("1".equals(isBuy)) {
                    viewHolder.isBuyImg.setVisibility(View.VISIBLE);
                }

                if ("1".equals(contactList.get(position).getIsTel())) {
                    viewHolder.isTel.setVisibility(View.VISIBLE);
                }

                if (StringUtil.isNotEmpty(contactList.get(position).getDescription())) {
                    viewHolder.description.setVisibility(View.VISIBLE);
                    // The description text is prefixed with a string resource.
                    viewHolder.description.setText(mContext.getText(R.string.doctor_user_info_goodat_tv2) + contactList.get(position).getDescription());
                }

                if ("1".equals(contactList.get(position).getIsVerified())) {
                    viewHolder.isVerified.setVisibility(View.VISIBLE);
                }

                if (StringUtil.isNotEmpty(contactList.get(position).getRank())) {
                    // Rank is HTML with a grey office part, built in doSuccess.
                    viewHolder.rank.setText(Html.fromHtml(contactList.get(position).getRank()));
                }

            } else {
                // Standard row layout, used for every client value other than "2".
                view = LayoutInflater.from(mContext).inflate(R.layout.address_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.userId = (TextView) view.findViewById(R.id.addressitem_userid);
                viewHolder.tvCatalog = (TextView) view.findViewById(R.id.addressitem_catalog);
                viewHolder.ivAvatar = (ImageView) view.findViewById(R.id.addressitem_avatar_iv);
                viewHolder.realName = (TextView) view.findViewById(R.id.addressitem_realname);
                viewHolder.address = (TextView) view.findViewById(R.id.addressitem_address);
                viewHolder.age = (TextView) view.findViewById(R.id.addressitem_age);
                viewHolder.isBuyImage = (ImageView) view.findViewById(R.id.addressitem_isbuy);

                view.setTag(viewHolder);

                // Show the index letter only where it differs from the previous item
                String catalog = converterToFirstSpell(realName).substring(0, 1);
                // Headers compare against the previous item of the adapter's current list, so
                // after filtering they follow the filtered neighbours.
                if (position == 0) {
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalog);
                } else {
                    String lastCatalog = converterToFirstSpell(contactList.get(position - 1).getUserName()).substring(0, 1);
                    if (catalog.equalsIgnoreCase(lastCatalog)) {
                        viewHolder.tvCatalog.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                        viewHolder.tvCatalog.setText(catalog);
                    }
                }


                viewHolder.price = price;
                viewHolder.isBuy = isBuy;
                // Unlike the other layout, the buy badge is set both ways here.
                if ("1".equals(isBuy)) {
                    viewHolder.isBuyImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.isBuyImage.setVisibility(View.GONE);
                }
                viewHolder.userId.setText(userId);
                viewHolder.ivAvatar.setImageResource(R.drawable.user_logo);

                viewHolder.realName.setText(realName);
                // The age field shows the hospital when there is one, otherwise the age text.
                viewHolder.age.setText(StringUtil.isNotEmpty(hospital) ? hospital : age);
                // Type "1" rows show the HTML price in the address field; other types show a
                // location resolved from the province and city codes.
                if ("1".equals(userType)) {
                    if (StringUtil.isNotEmpty(price)) {
                        viewHolder.address.setText(Html.fromHtml(price));
                    }
                } else {
                    SyncDataLoader.TextCallback textCallback = syncDataLoader.new TextCallbackImp(viewHolder.address);
                    // A location text returned at once is shown now; the callback is bound to the
                    // address view for a result delivered later.
                    String location = syncDataLoader.loadLocationText(mContext, provinceId, cityId, textCallback);
                    if (StringUtil.isNotEmpty(location)) {
                        viewHolder.address.setText(location);
                    }
                    // Stores age and whatever the address view holds at this moment against the
                    // user id.
                    UserInfoManager.save(mContext, userId, age, viewHolder.address.getText().toString());
                }

                CallbackImplements callbackImplements = new CallbackImplements(viewHolder.ivAvatar);
                Drawable cacheImage = syncImageLoader.loadDrawable(contactList.get(position).getImage(), callbackImplements);
                if (cacheImage != null) {
                    viewHolder.ivAvatar.setImageDrawable(cacheImage);
                }

                // The avatar tag keeps the image address that the click listener sends as
                // "userHead".
                viewHolder.ivAvatar.setTag(contactList.get(position).getImage());
            }

            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear scan for the first contact whose initial matches; with section 'B' (66) and
            // names "Anna", "Bob", "Ben" it returns 1.
            for (int i = 0; i < contactList.size(); i++) {
                String l = converterToFirstSpell(contactList.get(i).getUserName()).substring(0, 1);
                char firstChar = l.toUpperCase().charAt(0);
                // The section is compared as a character code against the uppercased initial.
                if (firstChar == section) {
                    return i;
                }
            }
            // -1 when no contact has that initial.
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Holds views for both row layouts: tvCatalog through isBuy serve the standard row,
         * userIdStr onward serve the client-"2" row, and price is filled by both.
         */
        static class ViewHolder {
            TextView tvCatalog;
            ImageView ivAvatar;
            ImageView isBuyImage;
            TextView nick;
            TextView realName;
            TextView age;
            TextView address;
            TextView userId;
            public TextView hospital;
            String price;
            String isBuy;
            public String userIdStr;
            public ImageView img;
            public TextView userName;
            public TextView talkPrice;
            public TextView priceTV;
            public String doctorId;
            public String head;
            public ImageView isTel;
            public ImageView isBuyImg;
            public ImageView isVerified;
            public TextView description;
            public TextView rank;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page timing opened in onResume.
        StatService.onPageEnd(this, pageName);
    }

    /**
     * Returns null only when "userinfo" is missing or null; otherwise copies each present field,
     * leaving absent ones unset.
     */
    private Userinfo parseUserInfo(JSONObject userJson) throws JSONException {
        Userinfo userinfo;
        if (!userJson.isNull("userinfo")) {
            JSONObject userinfoJsonObject = userJson.getJSONObject("userinfo");
            userinfo = new Userinfo();
            if (!userinfoJsonObject.isNull("user_id")) {
                userinfo.setUser_id(userinfoJsonObject.getString("user_id"));
            }
            if (!userinfoJsonObject.isNull("email")) {
                userinfo.setEmail(userinfoJsonObject.getString("email"));
            }
            if (!userinfoJsonObject.isNull("nickname")) {
                userinfo.setNickname(userinfoJsonObject.getString("nickname"));
            }
            if (!userinfoJsonObject.isNull("telephone")) {
                userinfo.setTelephone(userinfoJsonObject.getString("telephone"));
            }
            if (!userinfoJsonObject.isNull("country")) {
                userinfo.setCountry(userinfoJsonObject.getString("country"));
            }
            if (!userinfoJsonObject.isNull("head")) {
                userinfo.setHead(userinfoJsonObject.getString("head"));
            }
            if (!userinfoJsonObject.isNull("realname")) {
                userinfo.setRealname(userinfoJsonObject.getString("realname"));
            }
            if (!userinfoJsonObject.isNull("address")) {
                userinfo.setAddress(userinfoJsonObject.getString("address"));
            }
            if (!userinfoJsonObject.isNull("gender")) {
                userinfo.setGender(userinfoJsonObject.getString("gender"));
            }
            if (!userinfoJsonObject.isNull("utype")) {
                userinfo.setUtype(userinfoJsonObject.getString("utype"));
            }
            if (!userinfoJsonObject.isNull("birthday")) {
                userinfo.setBirthday(userinfoJsonObject.getString("birthday"));
            }
            if (!userinfoJsonObject.isNull("reg_ip")) {
                userinfo.setReg_ip(userinfoJsonObject.getString("reg_ip"));
            }
            if (!userinfoJsonObject.isNull("reg_time")) {
                userinfo.setReg_time(userinfoJsonObject.getString("reg_time"));
            }
        } else {
            userinfo = null;
        }

        return userinfo;
    }
}
