/*
 * Posts user feedback text to the feedback endpoint through a NetRequestService and reports the
 * reply's stat flag as success; an empty or unparsable reply gives false. The instance's
 * needShowCach flag, set through setNeedShowCach, is forwarded with the request.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedJsonService {
    public static final String TAG = "FeedJsonService";

    private NetRequestService mNetRequestService;

    private boolean needShowCach = false;

    public FeedJsonService(Context context){
        mNetRequestService = new NetRequestService(context);
    }

    public void setNeedShowCach(boolean needShowCach) {
        this.needShowCach = needShowCach;
    }

    /**
     * 意见反馈
     */
    public boolean sendSuggest(String content) {
        String urlStr = "cms/feedback/post";
        Map<String, String> param = new HashMap<>();
        // The text is sent as the POST parameter "content".
        param.put("content", content);
        boolean flag = false;
        String  str = mNetRequestService.requestData("POST", urlStr, param,needShowCach);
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
}
