/*
 * Calls the member endpoints for doctor profiles and following: getDoctor fetches a doctor's data
 * object by user id, and three POST calls add, cancel or query a follow relation for a given
 * f_uid, each returning the reply's stat flag. Every request goes through one NetRequestService
 * built from the constructor's Context, with the instance's needShowCach flag forwarded each time.
 * An empty or unparsable reply gives null or false, as does a false stat for getDoctor.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.model.DoctorInfo;
import com.melraro.base.model.Hospital;
import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorJsonService {
    public static final String TAG = "ConversationJsonService";

    private NetRequestService mNetRequestService;

    private Context mContext;

    /**
     * Forwarded as the last argument to every requestData call; setNeedShowCach changes it for all
     * later requests.
     */
    private boolean needShowCach = false;

    public DoctorJsonService(Context context) {
        mNetRequestService = new NetRequestService(context);
        mContext = context;
    }

    public void setNeedShowCach(boolean needShowCach) {
        this.needShowCach = needShowCach;
    }


    /**
     * 获取医生信息
     */
    public JSONObject getDoctor(String user_id) {

        JSONObject jsonobj = null;
        // user_id is appended as given, without an encoding step, so "7" gives
        // "member/doctor/show?user_id=7".
        String urlStr = "member/doctor/show?" + "user_id=" + user_id;
        String str = mNetRequestService.requestData("GET", urlStr, null,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                // A false or missing stat leaves the result null, the same as an empty reply.
                boolean flag = obj.optBoolean("stat");
                if (!flag) {
                    break;
                }
                jsonobj = obj.optJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (false);
        return jsonobj;

    }

    private DoctorInfo getDoctorinfo(JSONObject jsonObj) {
        DoctorInfo doctorInfo = new DoctorInfo();
        doctorInfo.hospital= getHospital(jsonObj.optJSONObject("hospital"));
        return null;
    }

    /**
     * Copies hospital_id and title from the given object into a new Hospital; absent keys become
     * empty strings.
     */
    private Hospital getHospital(JSONObject obj) {
        Hospital hospital = new Hospital();
        hospital.hospital_id=obj.optString("hospital_id");
        hospital.title=obj.optString("title");

        return hospital;
    }

    /**
     * 添加关注
     */
    public boolean followAdd(String f_uid) {
        String urlStr = "member/follow/add";
        Map<String, String> param = new HashMap<>();
        param.put("f_uid", f_uid);
        boolean flag = false;
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (false);
        return flag;
    }

    /**
     * 取消关注
     */
    public boolean followCancle(String f_uid) {
        String urlStr = "member/follow/cancel";
        Map<String, String> param = new HashMap<>();
        param.put("f_uid", f_uid);
        boolean flag = false;
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (false);
        return flag;
    }

    /**
     * 查询关注关系
     */
    public boolean follow_relation(String f_uid) {

        String urlStr = "member/follow/relation";
        Map<String, String> param = new HashMap<>();
        param.put("f_uid", f_uid);
        boolean flag = false;
        String str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
        do {
            if (!StringUtil.checkStr(str)) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(str);
                // The relation answer is stat itself, so a false or missing stat reads the same as
                // a failed request.
                flag = obj.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (false);
        return flag;
    }
}
