/*
 * Uploads a local medical-record file, either a picture or a voice clip, and returns the server's
 * JSON reply. Each method joins ServiceConstants.BASEURL, a slash and a fixed path, then gives
 * HttpClientUtil.post a map holding the File under the key "file" together with the context.
 */
package com.melraro.base.net.service;

import android.content.Context;

import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadFileService {
    private static final String TAG = "AddressJsonService";
    private Context mContext;
    private NetRequestService mNetRequService;

    public int code = -1;
    public boolean mNeedCach = false;

    public UploadFileService(Context context) {
        mContext = context;
        mNetRequService = new NetRequestService(mContext);
    }

    public void setNeedCach(boolean b) {
        mNeedCach = b;
    }

    /**
     * 上传病历图片
     */
    public JSONObject uploadPic(String localFilpath) {
        String mWebUrl;
        String UPLOADPIC_URL = "anamnesis/upload/pic";
        // A base of X becomes X + "/anamnesis/upload/pic" after the next line.
        mWebUrl = ServiceConstants.BASEURL + "/";
        mWebUrl += UPLOADPIC_URL;
        JSONObject jobject = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("file", new File(localFilpath));
            String result = HttpClientUtil.post(mWebUrl, params, mContext);
            jobject = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobject;
    }

    /**
     * 上传病历语音
     */
    public JSONObject uploadAudio(String localFilpath) {
        String mWebUrl;
        String UPLOADAUDIO_URL = "anamnesis/upload/voice";
        mWebUrl = ServiceConstants.BASEURL + "/";
        mWebUrl += UPLOADAUDIO_URL;
        JSONObject jobject = null;
        try {
            File f = new File(localFilpath);
            // This existence and size check only logs; the upload goes ahead even when the file is
            // missing or empty.
            LogUtil.d(TAG, "上传病历语音文件=f.exists is " + f.exists() + ",f.length is " + f.length());
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("file", new File(localFilpath));
            String result = HttpClientUtil.post(mWebUrl, params, mContext);
            jobject = new JSONObject(result);
        } catch (Exception e) {
            // As with pictures, a failed post or an unparsable reply returns null.
            e.printStackTrace();
        }
        return jobject;
    }
}
