/*
 * Wraps three server calls, each sent through one NetRequestService created from the context. Each
 * request method builds a relative service path, passes it to requestData with the shared
 * needShowCach flag, and reads the reply as a JSON envelope whose boolean "stat" decides success
 * and whose "data" holds the payload. The flag is read at call time, so setNeedShowCach must be
 * called before a request for it to apply.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuWenZixunJsonService {
    public static final String TAG = "TuWenZixunJsonService";
    private NetRequestService mNetRequestService;
    private Context mContext;

    /**
     * Passed unchanged as the last argument of every requestData call; stays false until
     * setNeedShowCach changes it.
     */
    private boolean needShowCach = false;

    public TuWenZixunJsonService(Context context) {
        this.mNetRequestService = new NetRequestService(context);
        mContext = context;
    }

    public void setNeedShowCach(boolean b) {
        this.needShowCach = b;
    }


    /**
     * 获取图文列表数据
     */
    public ArrayList<JSONObject> getPatientTuwenList(int page, int way_of_zixun) {
        String interfacePara = null;
        // A way_of_zixun of 2 selects the book list and 1 the consult list; for page 3 and way 1
        // the path becomes "talk/consult/listofuser?page=3&size=20".
        if (way_of_zixun == 2) {
            interfacePara = "book/listofuser";
        } else if (way_of_zixun == 1) {
            interfacePara = "talk/consult/listofuser";
        }
        String serviceMethod = interfacePara + "?page=" + page + "&size=" + 20;
        String result = this.mNetRequestService.requestData("GET", serviceMethod, null, this.needShowCach);
        // An empty reply gives null, as do a false stat and a parse error, so the caller cannot
        // tell these cases apart.
        if (!StringUtil.checkStr(result)) {
            return null;
        }
        JSONObject initObject = null;
        try {
            initObject = new JSONObject(result);
            if (initObject.optBoolean("stat")) {
                // The items sit under data.list, and each element is copied in the same order into
                // the returned list.
                JSONArray array = initObject.optJSONObject("data").optJSONArray("list");
                ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
                for (int i = 0; i < array.length(); i++) {
                    dataList.add(array.optJSONObject(i));
                }
                return dataList;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取图文咨询信息
     */
    public JSONObject getorderinfo(String order_id) {
        String service = "talk/consult/getorderinfo?order_id=" + order_id;
        String result = this.mNetRequestService.requestData("GET", service, null, this.needShowCach);
        JSONObject initObject = null;
        if (StringUtil.checkStr(result)) {
            try {
                initObject = new JSONObject(result);
                // Only a true stat returns the inner data object; a false stat returns null.
                if (initObject.optBoolean("stat")) {
                    return initObject.optJSONObject("data");
                } else {
                    return null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the reply was empty or the constructor threw; initObject is still null
        // in both cases, so the method returns null.
        return initObject;
    }

    /**
     * 删除订单
     */
    public boolean delOrder(String order_id) {
        boolean isSuccess = false;
        String service = "talk/consult/deleteorder";
        Map<String, String> paramMaps = new HashMap<String, String>();
        paramMaps.put("order_id", order_id);
        // Sent as a POST with order_id in the parameter map; true comes back only when the reply
        // parses and its stat is true.
        String result = this.mNetRequestService.requestData("POST", service, paramMaps, this.needShowCach);
        JSONObject initObject = null;
        if (StringUtil.checkStr(result)) {
            try {
                initObject = new JSONObject(result);
                isSuccess = initObject.optBoolean("stat");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }
}
