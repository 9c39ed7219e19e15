/*
 * Records voice clips to timestamped WAV files, can show a pulsing dialog while recording, and
 * plays audio back through a MediaPlayer or a SoundPool. A caller sets the flags with
 * setShowRecordAnima, setDuration and setImageView, then calls recording() and later stopRec() or
 * stopRecord(). recording() stores the file path that getAudioPath() and the background playback
 * fall back to. While the dialog is showing, a Timer posts a frame index to ShowVolumeHandler
 * every 700 ms, and the handler swaps the image in the static view. The play/pause icon in mImg is
 * kept in step with isPlaying on start, completion, failure and stop.
 */
package com.melraro.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melraro.base.R;
import com.melraro.base.ui.view.Record_Anima;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaRecordUtil {
    private static final String TAG = "MediaRecordUtil";

    public boolean isPlaying = false;
    private Context mContext;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mRecAudioFile;
    private ImageView mImg;
    private long duration;
    private ExtAudioRecorder extRecorder;
    private String recordPath;
    private long startTime;
    private boolean isShowRecordAnima;
    private Dialog recordIndicator;
    /**
     * Static so the static ShowVolumeHandler can reach the dialog's image; it is replaced each
     * time a record dialog is built.
     */
    private static ImageView view;
    private Handler volumeHandler;
    private TimerTask timerTask;
    private Timer timer;
    /**
     * Frame counter shared with the timer thread; it cycles 0 to 3 to index res.
     */
    private int i = 0;
    private static int[] res = new int[]{R.drawable.vm_sending_1,
            R.drawable.vm_sending_2, R.drawable.vm_sending_3,
            R.drawable.vm_sending_4};
    private Record_Anima mRecord_Anima;

    /**
     * Stream ids returned by SoundPool.play, kept so that each new clip can stop the ones still
     * sounding.
     */
    List<Integer> streamList = new ArrayList<Integer>();

    public MediaRecordUtil(Context con) {
        mContext = con;
        // The directory is created before createTempFile, which needs an existing parent; if the
        // temp file fails, mRecAudioFile stays the directory.
        File fPath = new File(FileUtil.getDiskCacheDir(mContext)
                + File.separator + "WJ_RecordList");
        fPath.mkdirs();
        mRecAudioFile = fPath;
        try {
            mRecAudioFile = File.createTempFile(
                    String.valueOf("tmp_record"), ".3gp", mRecAudioFile);
        } catch (IOException e) {
            Log.e("Jarvis", "mRec", e);
        }
    }

    // /////////////////////////////////回放录音//////////////////////////////////////

    public void setImageView(ImageView img) {
        this.mImg = img;
    }

    // /////////////////////////////////语聊录音///////////////////////////////////////
    public void setShowRecordAnima(boolean isShowRecordAnima) {
        this.isShowRecordAnima = isShowRecordAnima;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void recording() {
        String savePath = FileUtil.BASE_DIR + FileUtil.BASE_RECORD_DIR;
        // Millisecond timestamp names, for example 1700000000000.wav, keep each recording in its
        // own file.
        String fileName = System.currentTimeMillis() + ".wav";
        extRecorder = ExtAudioRecorder.getInstanse(true);
        File file = extRecorder.recordChat(savePath, fileName);
        // Kept for getAudioPath(), which palyAudioMedia uses when it is not given an http address.
        recordPath = file.getPath();
        isShowRecordAnima();
    }

    /**
     * extRecorder is only assigned in recording(), so call this after it; unlike stopRec(), it
     * leaves the timer and dialog running.
     */
    public void stopRecord() {
        extRecorder.stopRecord();
    }

    /**
     * 是否显示动画
     */
    private void isShowRecordAnima() {
        if (isShowRecordAnima) {
            initDialogAndStartRecord();
            volumeHandler = new ShowVolumeHandler();
            long x = duration;
            LogUtil.d(TAG, "录音时长==x is " + x);
            timerTask = new TimerTask() {
                public void run() {
                    // Wraps the index so it sends 0,1,2,3,0,... one every 700 ms, always inside
                    // the four-entry res array.
                    if (i > 3)
                        i = 0;
                    volumeHandler.sendEmptyMessage(i);
                    i++;
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 0, 700);
        }
    }

    public void stopRec() {
        extRecorder.stopRecord();
        // The timer and task exist only when the animation flag was set at recording() time, so
        // they are only cancelled under the same flag.
        if (isShowRecordAnima) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
        if (recordIndicator != null && recordIndicator.isShowing()) {
            recordIndicator.dismiss();
        }
    }

    public void playAudio(String audio_url) {
        LogUtil.d(TAG, "开始播放录音==audio_url is " + audio_url);
        if (mImg != null) {
            mImg.setImageResource(R.drawable.pause);
        }
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        try {
            // reset() clears any earlier source, so one player can be reused across calls;
            // prepare() blocks until the file is ready.
            mPlayer.reset();
            mPlayer.setDataSource(audio_url);
            mPlayer.prepare();
            mPlayer.start();
            isPlaying = true;
            // /播放完成按钮还原
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    if (mImg != null)
                        mImg.setImageResource(R.drawable.play);
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // 无法播放时按钮还原
            isPlaying = false;
            if (mImg != null)
                mImg.setImageResource(R.drawable.play);
        }

    }

    private void playAudioBySoundPool(String fileName) {
        // Each call makes a new pool of up to 10 streams on the music stream; playback waits for
        // the load callback, because play() needs a loaded sample.
        final SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        final int soundId = soundPool.load(fileName,1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                for(int id : streamList){
                    soundPool.stop(id);
                }
                // Full left and right volume, priority 1, no loop, normal rate.
                int streamID = soundPool.play(soundId, 1, 1, 1, 0, 1);
                if(!streamList.contains(streamID)){
                    streamList.add(streamID);
                }
            }
        });
    }

    private class AsyPlay extends AsyncTask<Void, Void, Void> {

        String audio_url;

        AsyPlay(String audio_url) {
            this.audio_url = audio_url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs the blocking prepare() off the UI thread.
            palyAudioMedia(audio_url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    private void palyAudioMedia(String audio_url) {
        try {
            String url;
            // Only a value starting with "http" is used as given; anything else, e.g. "clip.wav",
            // is replaced by the last recorded path.
            if (StringUtil.checkStr(audio_url)
                    && audio_url.startsWith("http")) {
                url = audio_url;
            } else {
                url = getAudioPath();
            }
            if (StringUtil.checkStr(url)) {
                mPlayer.setDataSource(url);
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.setLooping(false);
                isPlaying = true;
}
} catch (IllegalArgumentException e) {
e.printStackTrace();
} catch (IllegalStateException e) {
e.printStackTrace();
} catch (IOException e) {
e.printStackTrace();
}
}

public void stopPlayAudio() {
if (mImg != null) {
mImg.setImageResource(R.drawable.play);
}
if (mPlayer != null) {
if (mPlayer.isPlaying()) {
mPlayer.stop();
}
isPlaying = false;
// release() frees the player and the null lets the next playAudio() build a fresh one.
mPlayer.release();
mPlayer = null;
}
}

public String getAudioPath() {
return recordPath;
}

private void initDialogAndStartRecord() {
// startTime marks the moment the recording dialog appears.
startTime = System.currentTimeMillis();

recordIndicator = new Dialog(mContext, R.style.like_toast_dialog_style);
view = new ImageView(mContext);
view.setImageResource(R.drawable.vm_sending_0);
recordIndicator.setContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT));
recordIndicator.setOnDismissListener(new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (recordIndicator.isShowing()) {
            recordIndicator.dismiss();
        }
    }
});
WindowManager.LayoutParams lp = recordIndicator.getWindow().getAttributes();
lp.gravity = Gravity.CENTER;
recordIndicator.show();
}

/**
 * msg.what is the frame index from the timer, 0 to 3, mapped to the matching vm_sending drawable.
 */
static class ShowVolumeHandler extends Handler {
public void handleMessage(Message msg) {
    LogUtil.d(TAG, "更新录音视图==msg.what is " + msg.what);
    view.setImageResource(res[msg.what]);
}
}
}
