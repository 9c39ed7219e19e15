/*
 * Fetches location lists: getProvinceList reads all provinces and getCityList the cities of one
 * province, each mapping the "data" array into LocationM items holding code and title. Both use
 * one NetRequestService with the instance's needShowCach flag and return null on an empty,
 * unparsable or false-stat reply.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.model.LocationM;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsonService {
    public static final String TAG="LocationJsonService";

    private NetRequestService mNetRequestService;

    /**
     * Passed as the last argument of both requests; changes through setNeedShowCach apply to later
     * calls.
     */
    private boolean needShowCach = false;

    public LocationJsonService(Context context) {
        mNetRequestService = new NetRequestService(context);
    }

    public void setNeedShowCach(boolean needShowCach) {
        this.needShowCach = needShowCach;
    }

    /**
     * 获取所有省/直辖市
     */
    public ArrayList<LocationM> getProvinceList() {
        String urlStr = "location/list-province";
        String str = mNetRequestService.requestData("GET", urlStr, null,needShowCach);
        ArrayList<LocationM> provinceList = null;

        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                boolean flag = obj.optBoolean("stat");
                if (!flag) {
                    break;
                }
                // "data" is read directly as an array; each element's code and title become one
                // LocationM, with absent keys giving empty strings.
                JSONArray json = obj.optJSONArray("data");
                provinceList = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsoObj = json.optJSONObject(i);
                    LocationM p = new LocationM();
                    p.code = jsoObj.optString("code");
                    p.title = jsoObj.optString("title");
                    provinceList.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);

        return provinceList;
    }

    /**
     * 获取某省/直辖市下面所有城市
     */
    public ArrayList<LocationM> getCityList(String province) {
        // province is appended without encoding, so province=11 gives
        // "location/list-city?province=11".
        StringBuilder urlStr = new StringBuilder("location/list-city?").append("province=").append(province);

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        ArrayList<LocationM> cityList = null;

        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                boolean flag = obj.optBoolean("stat");
                if (!flag) {
                    break;
                }
                JSONArray json = obj.optJSONArray("data");
                cityList = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsoObj = json.optJSONObject(i);
                    LocationM p = new LocationM();
                    p.code = jsoObj.optString("code");
                    p.title = jsoObj.optString("title");
                    cityList.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);

        return cityList;
    }

}
