/*
 * Edits one field of a case record that combines typed text, up to six pictures and one short
 * voice clip, and saves them back as a single JSON string. Intent extras supply the record id,
 * field key, title and current value. parseParamJson unpacks that value into text, picture URLs
 * and audio URL and duration before initView fills the widgets. Pictures and audio are uploaded as
 * soon as they are captured through AsyFileUpload, and server URLs (starting with "http") replace
 * local paths. Saving packs everything into JSON and sends it through AsySaveText, which raises a
 * global refresh flag and closes the page on success.
 */
package com.melraro.base.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerel.download.GlobalFlag;
import com.melraro.base.R;
import com.melraro.base.activity.PhotoBrowserScreen;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.net.service.UploadFileService;
import com.melraro.base.ui.adapter.ImgGridAdapter;
import com.melraro.base.utils.AudioUtil;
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

//录音&文字&图片 编辑页
public class AudioTextEditActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, Handler.Callback {

    private static final String TAG = "AudioTextEditActivity";
    private TextView   audio_time_text;
    private View audio_show;
    private View       root;
    private TextView   pic_upload;
    private EditText   content;
    private GridView   img_grid;
    private ImgGridAdapter mAdapter;
    /**
     * Picture list shared with the grid adapter. It can briefly hold local paths, but
     * refreshImgList(true) and saveText drop any entry not starting with "http". Its size is
     * capped at six by the pic_upload click check and pic_uploadState.
     */
    private ArrayList<String> serverimgUrls = new ArrayList<>();
    private ImageView  play_img;
    private boolean isPlaying = false;
    private          String  text;
    private TakePicUtil mTakePic;
    private CaseJsonService    mCaseService;
    private TextView   audio_upload;
    private AudioUtil mAudioUtil;
    /**
     * startTime and endTime are wall-clock milliseconds taken on finger down and up, and the
     * recording duration is derived from them.
     */
    private long startTime, endTime, startTime2;
    /**
     * Recording length in whole seconds. It is read from the saved value, set on finger lift, or
     * delivered by a handler message with what 8.
     */
    private long duration;
    /**
     * Holds the local recording path from AudioUtil until the upload returns, then the server URL.
     * That server URL is what saveText stores.
     */
    private String audioUrl = null;
    private float x1, y1, x2, y2;
    /**
     * isUpload decides whether uploadAudioFIle sends the clip or only re-enables the record
     * button. isRecording is true only while a press that started recording is still active, so a
     * cancelled press is ignored on lift.
     */
    private boolean isUploadRecord = false, isUpload = true, isRecording = false;
    private String  hospitalId, hospitalName;
    /**
     * Routes messages to handleMessage. The touch listener hands it to AudioUtil on every press.
     */
    private Handler mHandler;
    private int     kind;
    private String  record_id;//病例记录id
    private String  field;
    private String  fieldname;
    private String  attr_val;

    /**
     * The helpers and the handler are created before initParams and initView. initParams must run
     * before initView, which reads the title, text, picture list and audio URL that parseParamJson
     * fills in. The camera helper is given the screen width and height.
     */
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.audio_text_edit);
        mAudioUtil = new AudioUtil(mActivity);
        mAudioUtil.setShowRecordAnima(true);
        mCaseService = new CaseJsonService(mActivity);
        mTakePic = new TakePicUtil(mActivity);
        int width = ScreenUtil.getWidth(mActivity);
        int height = ScreenUtil.getHeight(mActivity);
        mTakePic.setWH(width, height);
        mHandler = new Handler(this);
        initParams();
        initView();
    }

    /**
     * Without extras, every parameter keeps its default (null or 0) and nothing is parsed.
     */
    private void initParams() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            kind = b.getInt("kind");
            record_id = b.getString("record_id");
            field = b.getString("field");
            fieldname = b.getString("fieldname");
            attr_val = b.getString("attr_val");
            parseParamJson();
        }
    }

    private void initView() {
        setLeftBtnBg(R.drawable.button_back_selector, this);
        setCentreTextView("" + fieldname);//标题
        hideRightTextView();
        root = findViewById(R.id.root);
        content = (EditText) findViewById(R.id.content);
        if (StringUtil.checkStr(text))
            content.setText(text);
        //附图片
        img_grid = (GridView) findViewById(R.id.img_grid);
        // The grid is shown only when the saved value already carries pictures.
        if (serverimgUrls.size() > 0)
            img_grid.setVisibility(View.VISIBLE);
        else img_grid.setVisibility(View.GONE);
        img_grid.setAdapter(mAdapter = new ImgGridAdapter(mActivity, serverimgUrls, mImgLoad));
        img_grid.setOnItemClickListener(this);

        audio_upload = (TextView) findViewById(R.id.audio_upload);

        audio_show = findViewById(R.id.audio_show);
        audio_show.setOnClickListener(this);
        audio_time_text = (TextView) findViewById(R.id.audio_time_text);
        findViewById(R.id.del_audio).setOnClickListener(this);

        play_img = (ImageView) findViewById(R.id.play_img);
        findViewById(R.id.play_record).setOnClickListener(this);
        pic_upload = (TextView) findViewById(R.id.pic_upload);
        pic_upload.setOnClickListener(this);
        findViewById(R.id.save_upload).setOnClickListener(this);
        findViewById(R.id.audio_upload).setOnTouchListener(new RecordTouchListener());
        LogUtil.d(TAG, "后audio_url is " + audioUrl);
        // The audio panel is restored only for an already uploaded clip. Disabling the record
        // button keeps a single clip per field until it is deleted.
        if (StringUtil.checkStr(audioUrl) && audioUrl.startsWith("http")) {
            showAudio();
            audio_uploadState(false);
        }
        mAudioUtil.setImageView(play_img);
        pic_uploadState();
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LogUtil.d(TAG, "点击了root");
            }
        });
    }

    /**
     * Dispatches clicks by view id. The rightText branch does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftImg) {
            finish();
        } else if (v.getId() == R.id.save_upload) {
            saveText();
        } else if (v.getId() == R.id.rightText) {

        } else if (v.getId() == R.id.pic_upload) {
            // Rapid repeated taps are filtered out, so one tap opens the picker once.
            if (!FastClickUtil.isFastClick()) {
                if (serverimgUrls.size() < 6) {//只允许最多上传六张图片
                    takePic_upload();
                } else {
                    ToastUtil.showToast(mActivity, 0, "照片至多6张,删除多余照片方可继续上传~", true);
                }
                pic_uploadState();
            }
        } else if (v.getId() == R.id.play_record) {
            // The player's own flag is read first, so the toggle follows AudioUtil's state rather
            // than only the last tap here.
            isPlaying = mAudioUtil.isPlaying;
            if (isPlaying) {
                isPlaying = false;
                mAudioUtil.stopPlay();
                play_img.setImageResource(R.drawable.play);
            } else {
                isPlaying = true;
                play_img.setImageResource(R.drawable.pause);
                mAudioUtil.playRecord(audioUrl);
            }
        } else if (v.getId() == R.id.del_audio) {
            del_audio();
        }
    }

    /**
     * Stops playback, deletes the file when audioUrl names an existing file, then clears the clip,
     * hides its panel and re-enables recording.
     */
    private void del_audio() {
        if (isPlaying) {
            mAudioUtil.stopPlay();
        }
        if (StringUtil.checkStr(audioUrl)) {
            File audioFile = new File(audioUrl);
            if (audioFile.exists())
                audioFile.delete();
        }
        audioUrl = null;
        audio_show.setVisibility(View.GONE);
        audio_uploadState(true);
    }

    //录音状态
    private void audio_uploadState(boolean isEnable) {
        audio_upload.setEnabled(isEnable);
        if (isEnable) {
            audio_upload.setText(down_audio_text);
            audio_upload.setBackgroundResource(R.drawable.pic_audio_take_bg);
        } else {
            audio_upload.setText(up_audio_text);
            audio_upload.setBackgroundResource(R.drawable.unable_bg);
        }
    }

    private static final String down_audio_text = "按下录音";
    private static final String up_audio_text   = "松手结束录音";

    /**
     * Receives the path returned by the photo browser (request code 5) and removes matching
     * entries from the list. It hides the grid once the list is empty and re-enables the picture
     * button below six.
     */
    private void delImg(String imgurl) {
        isUpload = true;
        if (StringUtil.checkStr(imgurl)) {
            String url;
            for (int i = 0; i < serverimgUrls.size(); i++) {
                url = serverimgUrls.get(i);
                if (imgurl.equals(url)) {
                    serverimgUrls.remove(i);
                }
            }
            refreshImgList(false);
        }
        if (serverimgUrls.size() <= 0)
            img_grid.setVisibility(View.GONE);
        pic_uploadState();
    }


    /**
     * With isRemove true, non-http entries are dropped before the list is pushed to the adapter.
     * With false, the current list is redrawn as is.
     */
    private void refreshImgList(boolean isRemove) {
        if (isRemove) {
            String url;
            for (int i = 0; i < serverimgUrls.size(); i++) {
                url = serverimgUrls.get(i);
                if (StringUtil.checkStr(url)) {
                    if (!url.startsWith("http")) {
                        serverimgUrls.remove(i);
                    }
                }
            }
        }
        mAdapter.setData(serverimgUrls);
        mAdapter.notifyDataSetChanged();
    }

    private void takePic_upload() {
        mTakePic.ShowPickDialog();
    }

    /**
     * Request codes: 1 is an album pick, 2 is a camera shot, 3 is the TakePicUtil temp file, and 5
     * is the return from the photo browser started in onItemClick. Codes 1 to 3 each end in
     * uploadPic, and code 5 ends in delImg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("refreshData", "onActivityResult==requestCode is " + requestCode + ",resultCode is " + resultCode + ",RESULT_OK is -1,data is " + data);
        String pathFromPic, pathFromTakePic;
        switch (requestCode) {// 回调
            case 1:// 如果是直接从相册获取
                pathFromPic = mTakePic.getBitmapFromPic2(data);
                LogUtil.d(TAG, "从相册获取==pathFromPic is " + pathFromPic);
                showPicImg(pathFromPic);
                break;
            case 2:// 如果是调用相机拍照时
                pathFromTakePic = mTakePic.getBitmapPath2(data);
                LogUtil.d(TAG, "从拍照获取==pathFromTakePic is " + pathFromTakePic);
                showPicImg(pathFromTakePic);
                break;
            case 3:
                if (data != null) {
                    showImage();
                }
                break;
            case 5:
                LogUtil.d(TAG, "onActivityResult()==data is " + data);
                if (data != null) {
                    String imgurl = data.getStringExtra("localimgpath");
                    LogUtil.d(TAG, "删除图片==onActivityResult()==imgurl is " + imgurl);
                    delImg(imgurl);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Relies on TakePicUtil's static tempFile and localimgPath. It uploads only when that temp
     * file exists.
     */
    private void showImage() {
        File uriFile = TakePicUtil.tempFile;
        if (uriFile != null && uriFile.exists()) {
            showPicImg(TakePicUtil.localimgPath);
        }
    }

    private void showPicImg(String imgPath) {
        LogUtil.d(TAG, "showPicImg()==imgPath is " + imgPath);
        uploadPic(imgPath);
    }

    /**
     * Uploads only a non-empty path naming an existing file. With no network it shows a toast and
     * nothing is sent.
     */
    private void uploadPic(String imgPath) {
        if (StringUtil.checkStr(imgPath)) {
            File file = new File(imgPath);
            if (file.exists()) {
                if (!NetworkUtil.isConnected(mActivity))
                    ToastUtil.showToast(mActivity, R.string
                            .network_exception, true);
                else new AsyFileUpload(null, true).execute(imgPath);
            }
        }
    }

    /**
     * One task serves both uploads: isPic picks the picture endpoint for the passed path or the
     * audio endpoint. The audio branch reads the audioUrl field, not params[0].
     */
    private class AsyFileUpload extends MyAsyncTask {
        boolean isPic = false;

        protected AsyFileUpload(String title, boolean isPic) {
            super(title);
            this.isPic = isPic;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String imgpath = (String) params[0];
            UploadFileService service = new UploadFileService(mActivity);
            JSONObject object;
            if (isPic) {
                object = service.uploadPic(imgpath);
            } else {
                // Marks an audio upload in progress and sets isUpload false until the next press
                // sets it again.
                isUpload = false;
                isUploadRecord = true;
                object = service.uploadAudio(audioUrl);
            }

            return object;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            JSONObject jsonObject = (JSONObject) result;
            if (jsonObject == null) {
                ToastUtil.showToast(mActivity, 0, "上传失败", true);
            } else {
                // A success response looks like {"stat":true,"data":{"url":"http..."}}. A null
                // result, a false stat, a missing data object or a url not starting with "http"
                // all show the failure toast.
                if (jsonObject.optBoolean("stat")) {
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject == null) {
                        ToastUtil.showToast(mActivity, 0, "上传失败", true);
                    } else {
                        String url = jsonObject.optString("url");
                        if (StringUtil.checkStr(url) && url.startsWith("http")) {
                            LogUtil.d(TAG, "上传图片成功==url is " + url);
                            // Pictures get a delayed success toast and are appended. The refresh
                            // then strips any local paths left in the list.
                            if (isPic) {
                                uploadSuccess();
                                img_grid.setVisibility(View.VISIBLE);
                                serverimgUrls.add(url);
                                refreshImgList(true);
                            } else {
                                // Replacing the local path with the server URL lets saveText store
                                // the remote clip.
                                audioUrl = url;
                                isUploadRecord = false;
                                audio_upload.setText(down_audio_text);
                                ToastUtil.showToast(mActivity, 0, "上传成功", true);
                            }
                        } else {
                            ToastUtil.showToast(mActivity, 0, "上传失败", true);
                        }
                    }
                } else {
                    ToastUtil.showToast(mActivity, 0, "上传失败", true);
                }
            }
        }
    }

    /**
     * Opens the tapped picture in the browser with request code 5. A path sent back from there
     * deletes that picture in onActivityResult.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String imgurl = serverimgUrls.get(position);
        Intent intent = new Intent(mActivity, PhotoBrowserScreen.class);
        intent.putExtra("imagefilepath", imgurl);
        mActivity.startActivityForResult(intent, 5);
    }

    /**
     * The background result is the Boolean from updateText. On true, it sets
     * GlobalFlag.needRefresh and closes the page; otherwise it toasts and stays.
     */
    private class AsySaveText extends MyAsyncTask {
        protected AsySaveText(String title) {
            super(title);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return mCaseService.updateText(record_id, field, (String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if ((Boolean) result) {
                GlobalFlag.needRefresh = true;
                ToastUtil.showToast(mActivity, 0, "保存成功", true);
                finish();
            } else
                ToastUtil.showToast(mActivity, 0, "保存失败", true);

        }
    }

    private void saveText() {
        Map<String, String> audioMap = new HashMap<>();
        audioMap.put("url", audioUrl);
        audioMap.put("duration", "" + duration);
        JSONObject audioJson = JSONUtil.mapToJson(audioMap);
        JSONObject jsonObject = new JSONObject();
        String url;
        for (int i = 0; i < serverimgUrls.size(); i++) {
            url = serverimgUrls.get(i);
            if (StringUtil.checkStr(url)) {
                if (!url.startsWith("http")) {
                    // Decrementing i after a removal keeps the next entry from being skipped,
                    // because later items shift down by one.
                    serverimgUrls.remove(i--);
                }
            }
        }
        JSONArray picturesArray = JSONUtil.listToJsonArray(serverimgUrls);
        // A JSONException is only logged, and the save still runs with whatever keys were set.
        try {
            jsonObject.put("text", content.getText().toString());
            jsonObject.put("pictures", picturesArray);
            jsonObject.put("extid", record_id);
            jsonObject.put("audio", audioJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String fieldValue = jsonObject.toString();
        LogUtil.d(TAG, "保存文字 图片链接==fieldValue is " + fieldValue);
        new AsySaveText(null).execute(fieldValue);
    }

    /**
     * Stops the recorder first so the file is complete before uploadAudioFIle reads its path.
     */
    private void endRecord() {
        mAudioUtil.endRecord();
        uploadAudioFIle();
    }

    /**
     * Called from endRecord and from handleMessage. When isUpload is false (press too short or
     * slid away), it only restores the record button.
     */
    public void uploadAudioFIle() {
        if (isUpload) {
            audioUrl = mAudioUtil.getAudioPath();
            new AsyFileUpload(null, false).execute(audioUrl);
            audio_upload.setText(down_audio_text);
            showAudio();
        } else {
            audio_uploadState(true);
        }
    }

    /**
     * Shows the clip only for 1 to 60 seconds. For example, a duration of 12 shows 录音12'', while 0
     * (a press under a second) leaves the panel hidden.
     */
    public void showAudio() {
        if (duration >= 1 && duration <= 60) {
            audio_show.setVisibility(View.VISIBLE);
            audio_time_text.setText("录音" + duration + "''");
            audio_uploadState(false);
        }
    }

    /**
     * Expects attr_val to be a JSON object with optional text, pictures and audio keys. Missing
     * keys give empty values, and invalid JSON is logged with the defaults kept.
     */
    private void parseParamJson() {
        if (StringUtil.checkStr(attr_val)) {
            LogUtil.d(TAG, "attr_val解析==attr_val is " + attr_val);
            try {
                JSONObject object = new JSONObject(attr_val);
                JSONObject audio = object.optJSONObject("audio");
                if (audio != null) {
                    audioUrl = audio.optString("url");
                    duration = audio.optLong("duration");
                }
                LogUtil.d(TAG, "前audio_url is " + audioUrl + ",audio is " + audio);
                text = object.optString("text");
                JSONArray array = object.optJSONArray("pictures");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        serverimgUrls.add(array.optString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the audio helper when the page is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioUtil.release();
    }

    /**
     * At six or more pictures the button is disabled and greyed. Below six it is re-enabled with
     * its prompt text.
     */
    private void pic_uploadState() {
        if (serverimgUrls.size() >= 6) {
            pic_upload.setBackgroundResource(R.drawable.unable_bg);
            pic_upload.setEnabled(false);
        } else {
            pic_upload.setEnabled(true);
            pic_upload.setBackgroundResource(R.drawable.pic_audio_take_bg);
            pic_upload.setText("拍照上传");
        }
    }

    /**
     * Press and hold records, lifting stops and uploads, and vertical sliding cancels. Returning
     * true consumes ACTION_DOWN, so the view keeps receiving the MOVE and UP events of the same
     * gesture.
     */
    public class RecordTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LogUtil.d(TAG, "开始录音==event.getAction() is " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.d("RecordTouchListener", "手指按下");
                    mAudioUtil.setHandler(mHandler);
                    isRecording = true;
                    isUpload = true;
                    x1 = event.getX();
                    y1 = event.getY();
                    startTime = System.currentTimeMillis();
                    ToastUtil.showToast(mActivity, 0, "开始录音~", true);
                    LogUtil.d("RecordTouchListener", "开始录音==startTime is " + startTime + ",x1 is " + x1 + ",y1 is " + y1);
                    audio_upload.setText(up_audio_text);
                    audio_upload.setBackgroundResource(R.drawable.unable_bg);
                    // The handler is attached and the current duration passed to AudioUtil before
                    // recording starts.
                    mAudioUtil.setDuration(duration);
                    mAudioUtil.doRecord();
                    break;
                // The cancel threshold is the screen height divided by 37 with integer division.
                // For example, 1850 px gives 50 px of vertical drift from the press point. Only
                // vertical distance counts, and isRecording makes the cancel fire once per press.
                case MotionEvent.ACTION_MOVE:
                    x2 = event.getX();
                    y2 = event.getY();
                    float x = x2 - x1, y = y2 - y1;
                    x = Math.abs(x);
                    y = Math.abs(y);

                    LogUtil.d("RecordTouchListener", "y is " + y + ",y2 is " + y2 + "y1 is " + y1
                            + ",x is " + x + ",x2 is " + x2 + ",x1 is " + x1);
                    // 手指纵向滑出一定距离即取消录音上传
                    if (isRecording && y > ScreenUtil.getHeight(AudioTextEditActivity.this) / 37) {
                        isRecording = false;
                        isUpload = false;
                        ToastUtil.showToast(mActivity, 0, "录音文件上传已取消", true);
                        endRecord();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    LogUtil.d("RecordTouchListener", "手指抬起");
                    if (!isRecording) {// 已滑出取消
                        break;
                    }
                    isRecording = false;
                    endTime = System.currentTimeMillis();
                    // Integer division truncates, so a 2700 ms press gives 2 seconds. A press
                    // under 1000 ms sets isUpload false, so endRecord skips the upload.
                    duration = (endTime - startTime) / 1000;
                    if ((endTime - startTime) < 1000) {
                        isUpload = false;
                        ToastUtil.showToast(mActivity, 0, "录音时间太短", true);
                    }
                    LogUtil.d("RecordTouchListener", "结束录音==timeStamp is " + duration + ",x2 is " + x2 + ",y2 is " + y2);
                    endRecord();
                    LogUtil.d("RecordTouchListener", "结束录音==audioUrl is " + audioUrl);
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Installs a touch listener on the root view that stores press and lift coordinates and ends
     * an active recording when the finger lifts anywhere on the page.
     */
    private void upEndRecord() {
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.d("upEndRecord", "event.getAction()==is " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x1 = event.getX();
                    y1 = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    x2 = event.getX();
                    y2 = event.getY();
                    LogUtil.d("upEndRecord", "x1 is " + x1 + ",y1 is " + y1 + ",x2 is "
                            + x2 + ",y2 is " + y2);
                    if (isRecording) {//说明自手指按下以来可以录音，结束录音
                        endRecord();//当手指抬起时
                    }
                }
                return true;
            }
        });
    }

    /**
     * A message with what 8 carries the recording length as a Long in obj. It sets duration and
     * runs the same upload path as finger lift.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 8:
                duration = (Long) msg.obj;
                LogUtil.d(TAG, "handleMessage()==duration is " + duration + ",audioUrl is " + audioUrl);
                uploadAudioFIle();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows the picture success toast 2.5 seconds after the upload result arrives, posted on this
     * page's handler.
     */
    private void uploadSuccess() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ToastUtil.showToast(mActivity, 0, "上传成功", true);
            }
        }, 2500);
    }

}
