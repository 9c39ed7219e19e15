/*
 * Reads hospital data from the server: the hospitals of a city and province, and a hospital's
 * departments either as the raw "offices" array or mapped into a two-level HospitalKeshi tree.
 * Both department methods call the same hospital/read path and differ only in what they return.
 * Each request goes through one NetRequestService with the instance's needShowCach flag, and
 * empty, unparsable or false-stat replies give null.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.model.HospitalKeshi;
import com.melraro.base.model.LocationM;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalJsonService {

    public static final String TAG = "HospitalJsonService";

    private NetRequestService mNetRequestService;

    /**
     * Forwarded with every request made by this instance; setNeedShowCach changes it for later
     * calls.
     */
    private boolean needShowCach = false;

    public HospitalJsonService(Context context){
        mNetRequestService = new NetRequestService(context);
    }

    public void setNeedShowCach(boolean needShowCach) {
        this.needShowCach = needShowCach;
    }

    /**
     * 获取某城市的所有医院名称
     */
    public ArrayList<LocationM> getHospitalList(String city, String province) {
        // city and province are appended as given, so city=A and province=B give
        // "hospital/pagelist?city=A&province=B".
        StringBuilder urlStr = new StringBuilder("hospital/pagelist?").append("city=").append(city).append("&province=").append(province);

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        ArrayList<LocationM> hospitalList = null;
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

                JSONObject jsoObj = obj.optJSONObject("data");
                // The list is created before checking for "list", so a reply without that key
                // returns an empty list while failures return null; callers can tell the two
                // apart.
                hospitalList = new ArrayList<>();
                if (jsoObj.has("list")) {
                    JSONArray listArray = jsoObj.optJSONArray("list");

                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject hospitalObj = listArray.optJSONObject(i);
                        LocationM hospital = new LocationM();
                        hospital.hospital_id = hospitalObj.optString("hospital_id");
                        hospital.title = hospitalObj.optString("title");
                        hospitalList.add(hospital);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return hospitalList;
    }

    /**
     * 获取某医院的所有科室（简单）
     */
    public JSONArray getHospitalKeshi(String id) {
        StringBuilder urlStr = new StringBuilder("hospital/read?").append("id=").append(id);

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        JSONArray objarray = null;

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
                JSONObject jsoObj = obj.optJSONObject("data");
                // Returns the offices array unchanged, or null when the key is absent or not an
                // array.
                objarray = jsoObj.optJSONArray("offices");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return objarray;
    }

    /**
     * 获取某医院的所有科室(复杂)
     */
    public ArrayList<HospitalKeshi> getHospitalKeshiList(String id) {
        StringBuilder urlStr = new StringBuilder("hospital/read?").append("id=").append(id);

        String str = mNetRequestService.requestData("GET", urlStr.toString(), null,needShowCach);
        ArrayList<HospitalKeshi> keshiList = null;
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
                JSONObject jsoObj = obj.optJSONObject("data");

                // This variant stops with null when "data" is missing.
                if (jsoObj == null) {
                    break;
                }
                JSONArray objarray = jsoObj.optJSONArray("offices");
                keshiList = new ArrayList<>();
                for (int i = 0; i < objarray.length(); i++) {
                    JSONObject jsoObject = objarray.optJSONObject(i);
                    HospitalKeshi hospitalKeshi = new HospitalKeshi();
                    hospitalKeshi.id = jsoObject.optInt("id");
                    hospitalKeshi.title = jsoObject.optString("title");
                    // Each top-level office's children are mapped one level deep; children of
                    // children are not read.
                    JSONArray childarray = jsoObject.optJSONArray("children");
                    hospitalKeshi.children = getChildrenList(childarray);
                    keshiList.add(hospitalKeshi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return keshiList;
    }

    /**
     * Maps a children array to HospitalKeshi items holding id and title only; a null or empty
     * array yields null rather than an empty list, so a department without sub-departments has
     * children set to null.
     */
    private ArrayList<HospitalKeshi> getChildrenList(JSONArray jsoarray) {
        ArrayList<HospitalKeshi> childList = null;
        if (jsoarray != null && jsoarray.length() > 0) {
            childList = new ArrayList<>();
            for (int i = 0; i < jsoarray.length(); i++) {
                JSONObject jsoObj = jsoarray.optJSONObject(i);
                HospitalKeshi hospitalKeshi = new HospitalKeshi();
                hospitalKeshi.id = jsoObj.optInt("id");
                hospitalKeshi.title = jsoObj.optString("title");
                childList.add(hospitalKeshi);
            }
        }
        return childList;
    }
}
