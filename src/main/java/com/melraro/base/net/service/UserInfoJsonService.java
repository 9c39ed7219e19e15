/*
 * Sends the user's profile fields as one POST to member/userinfo/update and reports whether the
 * JSON reply has a true "stat". The request goes through a NetRequestService built from the
 * context, with the flag from setNeedShowCach passed along.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoJsonService {
    public static final String TAG = "UserInfoJsonService";
    private NetRequestService mNetRequestService;

    private boolean needShowCach = false;

    public UserInfoJsonService(Context context) {
        mNetRequestService = new NetRequestService(context);
    }

    public void setNeedShowCach(boolean b) {
        this.needShowCach = b;
    }

    /**
     * 提交本用个人资料
     */
    public boolean sendUserinfo(String nickname, String realname, String province, String city, String gender,
            String birthday, String head) {
        boolean isSuccess = false;
        String service = "member/userinfo/update";
        Map<String, String> paramMaps = new HashMap<String, String>();
        paramMaps.put("nickname", nickname);
        paramMaps.put("realname", realname);
        // Joining with "" turns a null province, city or gender into the text "null", while the
        // other fields go in as given, null included.
        paramMaps.put("province", "" + province);
        paramMaps.put("city", "" + city);
        paramMaps.put("gender", "" + gender);
        paramMaps.put("birthday", birthday);
        paramMaps.put("head", head);
        String result = mNetRequestService.requestData("POST", service, paramMaps, needShowCach);
        JSONObject initObject = null;
        if (StringUtil.checkStr(result)) {
            try {
                initObject = new JSONObject(result);
                // False comes back for an empty reply, a parse error or a false stat.
                isSuccess = initObject.optBoolean("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }
}
