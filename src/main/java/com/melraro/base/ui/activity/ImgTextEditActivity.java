/*
 * Edits one text-and-pictures field of a record. The opening extras carry the record id, field
 * key, display name and a JSON value whose text and picture URLs seed the editor. Each picked or
 * captured photo is uploaded in the background, and only server URLs starting with "http" are
 * added to the list the grid adapter shares. Tapping a thumbnail opens a viewer that may hand back
 * an entry to delete. Saving sends the text, pictures, record id and an empty audio object as JSON
 * through the case service, then sets a global refresh flag and closes on success.
 */
package com.melraro.base.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.net.service.UploadFileService;
import com.melraro.base.ui.adapter.ImgGridAdapter;
import com.melraro.base.utils.FastClickUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.ScreenUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.TakePicUtil;
import com.melraro.base.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图文编辑新增or修改
 *
 */
public class ImgTextEditActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ImgTextEditActivity";

    private GridView img_grid;
    private EditText content;

    private TextView pic_upload;

    private ImgGridAdapter mAdapter;

    private TakePicUtil mTakePic;
    private String record_id;
    private String attr_val;
    private String fieldname;
    private String field;
    private String text;
    /**
     * Holds picture URLs, seeded from attr_val and later grown by uploads and shrunk by deletes;
     * the same list object is given to the adapter, so every change must be followed by setData
     * and notifyDataSetChanged to show up.
     */
    private ArrayList<String> serverimgUrls = new ArrayList<>();

    private String hospitalId;

    private String hospitalName;

    private CaseJsonService mCaseService;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.img_text_edit);
        mCaseService = new CaseJsonService(mActivity);
        mTakePic = new TakePicUtil(mActivity);
        int width = ScreenUtil.getWidth(mActivity);
        int height = ScreenUtil.getHeight(mActivity);
        mTakePic.setWH(width, height);
        // initParams must run before initView, because initView reads fieldname, text and
        // serverimgUrls to decide the title, the editor text and whether the grid is visible.
        initParams();
        initView();
    }

    private void initParams() {

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            record_id = bundle.getString("record_id");
            field = bundle.getString("field");
            fieldname = bundle.getString("fieldname");
            attr_val = bundle.getString("attr_val");
            // Parsing happens only when extras exist; without them text is null and the list stays
            // empty, so the grid starts hidden.
            parseParamJson();

        }

    }

    private void initView() {
        this.setLeftBtnBg(R.drawable.button_back_selector, this);
        // String concatenation turns a missing fieldname into the title text "null".
        this.setCentreTextView("" + fieldname);
        this.hideRightTextView();

        content = (EditText) findViewById(R.id.content);

        img_grid = (GridView) findViewById(R.id.img_grid);
        LogUtil.d(TAG, "initView()==serverimgUrls.size is " + serverimgUrls.size());
        if (serverimgUrls.size() > 0) {
            img_grid.setVisibility(View.VISIBLE);
        } else {
            img_grid.setVisibility(View.GONE);
        }
        img_grid.setAdapter(mAdapter = new ImgGridAdapter(mActivity, serverimgUrls, mImgLoad));
        img_grid.setOnItemClickListener(this);

        pic_upload = (TextView) findViewById(R.id.pic_upload);
        pic_upload.setOnClickListener(this);
        findViewById(R.id.save_upload).setOnClickListener(this);

        if(StringUtil.checkStr(text)){
            content.setText(text);
        }


        // Called only after pic_upload is found, since it changes that view; with six or more
        // seeded pictures the button starts disabled.
        pic_uploadState();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftImg) {
            finish();
        } else if (v.getId() == R.id.save_upload) {//暂存图文
            saveText();
        } else if (v.getId() == R.id.rightText) {

        } else if (v.getId() == R.id.pic_upload) {
            // The fast-click guard drops repeated taps so a double tap does not open two pick
            // dialogs.
            if (!FastClickUtil.isFastClick()) {
                // At most six pictures: with five the dialog opens, with six only a toast is
                // shown.
                if (serverimgUrls.size() < 6) {
                    takePic_upload();
                } else {
                    ToastUtil.showToast(mActivity, 0, "照片至多6张,删除多余照片方可继续上传~", true);
                }
                pic_uploadState();
            }
        }
    }


    private void takePic_upload() {
        mTakePic.ShowPickDialog();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("refreshData", "onActivityResult==requestCode is " + requestCode + ",resultCode is " + resultCode + ",RESULT_OK is " + RESULT_OK + ",data is " + data);
        // Codes 1 and 2 are the album and camera results, 3 reads the static temp file filled by
        // the picker, and 5 is the viewer started from onItemClick; resultCode is not checked, so
        // each branch relies on its own null or empty checks further down.
        switch (requestCode) {
            case 1:
                String pathFromPic = mTakePic.getBitmapFromPic2(data);
                LogUtil.d(TAG, "从相册获取==pathFromPic is " + pathFromPic);
                showPicImg(pathFromPic);
                break;
            case 2:
                String pathFromTakePic = mTakePic.getBitmapPath2(data);
                LogUtil.d(TAG, "从拍照获取==pathFromTakePic is " + pathFromTakePic);
                showPicImg(pathFromTakePic);
                break;
            case 3:
                if (null != data) {
                    showImage();
                }
                break;
            case 5:
                LogUtil.d(TAG, "onActivityResult()==data is " + data);
                if(null != data){
                    String imgurl = data.getStringExtra("localimgpath");
                    LogUtil.d(TAG, "删除图片==onActivityResult()==imgurl is "+imgurl);
                    delImg(imgurl);
                }
                break;

        }
        // The base class still receives every result after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showImage() {
        File uriFile = TakePicUtil.tempFile;
        LogUtil.d(TAG, "showImage()=uriFile is " + uriFile);
        if (null != uriFile) {
            if (uriFile.exists()) {
                showPicImg(TakePicUtil.localimgPath);
            }
        }
    }


    private void delImg(String imgurl) {
        if(StringUtil.checkStr(imgurl)){
            // Removes entries equal to the path the viewer returned, using the same "localimgpath"
            // key that onItemClick sent.
            for(int i = 0; i < serverimgUrls.size(); i++){
                String url = serverimgUrls.get(i);
                if(imgurl.equals(url)){
                    serverimgUrls.remove(i);
                }
            }
            // Passing false only pushes the current list to the adapter, without filtering out
            // local paths.
            refreshImgList(false);
        }
        // Runs even when imgurl is empty, so an emptied list always hides the grid.
        if(serverimgUrls.size() <= 0){
            img_grid.setVisibility(View.GONE);
        }
        pic_uploadState();
    }

    private void refreshImgList(boolean isRemove) {
        if(isRemove){
            for(int i = 0; i < serverimgUrls.size(); i++){
                String url = serverimgUrls.get(i);
                if(StringUtil.checkStr(url) && !url.startsWith("http")){
                    serverimgUrls.remove(i);
                    i--;
                }
            }
        }

        mAdapter.setData(serverimgUrls);
        mAdapter.notifyDataSetChanged();
    }

    private void showPicImg(String imgPath) {
        LogUtil.d(TAG, "showPicImg()==imgPath is " + imgPath);
        uploadPic(imgPath);
    }

    /**
     * An empty path or a missing file is ignored with no message; offline, a network toast is
     * shown and nothing is uploaded.
     */
    private void uploadPic(String imgPath) {
        if(StringUtil.checkStr(imgPath)){
            File imgFile = new File(imgPath);
            if(imgFile.exists()){
                if (!NetworkUtil.isConnected(mActivity)){
                    ToastUtil.showToast(mActivity, R.string.network_exception, true);
                }else{
                    new AsyImgUpload(null).execute(imgPath);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tapped entry is sent under "localimgpath"; the viewer returns it with code 5 when a
        // delete is chosen.
        Intent intent = new Intent(mActivity, BrowseImgActivity.class);
        String imgurl = serverimgUrls.get(position);
        intent.putExtra("localimgpath", imgurl);
        mActivity.startActivityForResult(intent, 5);
    }

    /**
     * 保存文本
     */
    private void saveText(){
        // Audio is always sent as a placeholder with an empty url and duration "0".
        Map<String, String> audioMap = new HashMap<>();
        audioMap.put("url", "");
        audioMap.put("duration", "0");
        JSONObject audioJson = JSONUtil.mapToJson(audioMap);

        JSONObject jsonObject = new JSONObject();

        // Same local-path filter as refreshImgList(true), applied to the shared list before it is
        // serialized, so only "http" URLs (and empty strings) are saved; the adapter is not
        // notified here.
        for(int i = 0; i < serverimgUrls.size(); i++){
            String url = serverimgUrls.get(i);
            if(StringUtil.checkStr(url) && !url.startsWith("http")){
                serverimgUrls.remove(i);
                i--;
            }
        }

        JSONArray picturesArray = JSONUtil.listToJsonArray(serverimgUrls);
        try {
            // A JSONException is only printed, so the save still goes ahead with whatever keys
            // were set before it.
            jsonObject.put("text",content.getText().toString());
            jsonObject.put("pictures", picturesArray);
            jsonObject.put("extid", record_id);
            jsonObject.put("audio", audioJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsySaveText(null).execute(jsonObject.toString());
    }

    private void parseParamJson(){
        // optString yields an empty string when "text" is missing, and a missing "pictures" array
        // leaves the list empty; a parse error is printed and keeps any values read before it.
        if(StringUtil.checkStr(attr_val)){
            LogUtil.d(TAG, "attr_val解析==attr_val is "+attr_val);
            try {
                JSONObject  object = new JSONObject(attr_val);
                text =  object.optString("text");
                JSONArray array = object.optJSONArray("pictures");
                if(null != array){
                    for(int i = 0; i < array.length(); i++){
                        serverimgUrls.add(array.optString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * 设置上传图片按钮的状态
     */
    private void pic_uploadState() {
        // Six or more pictures disable the button and swap its background; below six it is
        // re-enabled and its label reset.
        if (serverimgUrls.size() >= 6) {
            pic_upload.setBackgroundResource(R.drawable.unable_bg);
            pic_upload.setEnabled(false);
        } else {
            pic_upload.setEnabled(true);
            pic_upload.setBackgroundResource(R.drawable.pic_audio_take_bg);
            pic_upload.setText("拍照上传");
        }
    }

    private void uploadSuccess() {
        // The success toast is shown 2500 ms after the upload result through the activity handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(mActivity, 0, "上传图片成功", true);
            }
        }, 2500);
    }

    private class ImgTextUpload extends MyAsyncTask{
        protected ImgTextUpload(String title) {
            super(title);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    /**
     * 异步上传图片
     */
    private class AsyImgUpload extends MyAsyncTask{
        protected AsyImgUpload(String title) {
            super(title);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The single parameter is the local file path handed over by uploadPic.
            String imgpath = (String) params[0];
            UploadFileService service = new UploadFileService(mActivity);
            return service.uploadPic(imgpath);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The service result is read as a JSONObject; a null result shows "upload failed",
            // otherwise "stat" must be true and "data" must hold the url.
            JSONObject jsonObject = (JSONObject) result;

            if(jsonObject == null){
                ToastUtil.showToast(mActivity, 0, "上传失败", true);
            }else{
                if(jsonObject.optBoolean("stat")){
                    jsonObject = jsonObject.optJSONObject("data");
                    if (null != jsonObject) {
                        String url = jsonObject.optString("url");
                        LogUtil.d(TAG, "上传图片成功==url is " + url);
                        // Only a non-empty URL starting with "http" is accepted;
                        // refreshImgList(true) then strips any local paths left in the list before
                        // the adapter refreshes.
                        if(StringUtil.checkStr(url) && url.startsWith("http")){
                            //上传成功提示
                            uploadSuccess();

                            img_grid.setVisibility(View.VISIBLE);
                            serverimgUrls.add(url);
                            refreshImgList(true);
                        }else{
                            ToastUtil.showToast(mActivity, 0, "上传图片失败", true);
                        }
                        // The button state is rechecked because a successful add can bring the
                        // count to six.
                        pic_uploadState();
                    }else{
                        ToastUtil.showToast(mActivity, 0, "上传图片失败", true);
                    }
                }else{
                    ToastUtil.showToast(mActivity, 0, "上传图片失败", true);
                }
            }
        }
    }


    /**
     * 异步保存文字
     */
    private class AsySaveText extends MyAsyncTask{
        protected AsySaveText(String title) {
            super(title);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Sends the record id, field key and JSON payload; the service result is treated as a
            // boolean success flag.
            return mCaseService.updateText(record_id, field,(String) params[0] );
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean isSuccess = (boolean) result;
            if(isSuccess){
                ToastUtil.showToast(mActivity, 0, "保存成功~", true);
                // The shared refresh flag is set before the screen closes, so code that reads it
                // afterwards sees the change.
                GlobalFlag.needRefresh = true;
                finish();
            }else{
                ToastUtil.showToast(mActivity, 0, "保存失败~", true);
            }

        }
    }

}
