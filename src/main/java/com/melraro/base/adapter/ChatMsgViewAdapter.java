/*
 * Binds a list of chat message entities to list rows, choosing a left layout for incoming
 * messages, a right one for outgoing ones, and a separate layout for system errors. Picture
 * messages decode local content or storage images into a soft-reference cache, and send remote
 * ones to ImageManager. Audio messages share one MediaPlayer; the click handler, the completion
 * listener and restoreNormalBk coordinate through mCurPlayingPos, mCurPlayingView and animaition
 * so that only one row shows the playing animation. Long-pressing content opens a delete
 * confirmation that calls back into the hosting ChatScreen, so the adapter's context must be that
 * activity.
 */
package com.melraro.base.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.ChatScreen;
import com.melraro.base.activity.PhotoBrowserScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.MessageType;
import com.melraro.base.ui.activity.CaseDetailActivity;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.FileUtil;
import com.melraro.base.utils.ImageManager;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.ScreenUtil;
import com.melraro.base.utils.SyncImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class ChatMsgViewAdapter extends BaseAdapter {

    private static final String TAG = "ChatMsgViewAdapter" ;

    /**
     * Row kinds returned by getItemViewType; both values must stay below getViewTypeCount, which
     * returns 2.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private List<ChatMsgEntity> data;
    private LayoutInflater mInflater;
    private Context context;
	/**
	 * Decoded local images keyed by the message text, meaning the path or URI. Soft references let
	 * the collector reclaim bitmaps, so a present key can still hold a cleared reference.
	 */
	private  HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    private SyncImageLoader syncImageLoader = new SyncImageLoader();
    private MediaPlayer.OnCompletionListener mListener ;
    /**
     * Single player shared by every audio row, so starting one message's audio has to stop the
     * previous one.
     */
    private MediaPlayer mp = new MediaPlayer();
    private String loginUserId; //当前登录用户Id
    /**
     * Sender id used for the avatar of incoming messages; outgoing ones use loginUserId.
     */
    private String touseid; //当前对话用户Id
    /**
     * Row view and position of the audio that last started; mCurPlayingPos stays -1 until the
     * first audio click.
     */
    private TextView mCurPlayingView;
    private AnimationDrawable animaition = null;
    private int mCurPlayingPos = -1;

    public void setLoginUserId(String userid){
        loginUserId = userid;
    }

    public void setToUserId(String userid){
        touseid = userid;
    }

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
        this.context = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);


        // When playback finishes on its own, the running animation is stopped and the last clicked
        // row gets its static record icon back.
        mListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "OnCompletionListener");

                if(animaition != null && animaition.isRunning()){
                    animaition.stop();
                }
                if(mCurPlayingView != null){
                    restoreNormalBk(mCurPlayingView,mCurPlayingPos);
                }

            }
        };
        mp.setOnCompletionListener(mListener);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * getMsgType() true marks an incoming message and maps to type 0; false maps to type 1.
     */
    public int getItemViewType(int position) {
        ChatMsgEntity entity = data.get(position);

        if (entity.getMsgType()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every call inflates a fresh layout instead of reusing convertView, so the holder is rebuilt
     * each time and listeners never carry over between rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final ChatMsgEntity entity = data.get(position);
        boolean isComMsg = entity.getMsgType();
        String sendStatus = entity.getSendStatus();

        // The avatar belongs to the other party for incoming messages and to the logged-in user
        // for outgoing ones.
        String curUserid;
        if(isComMsg){
            curUserid = touseid;
        }else {
            curUserid = loginUserId;
        }

        // System error rows use their own layout with only a text field, so they get no holder,
        // avatar or long-click delete.
        if ( MessageType.SYSTEM_ERROR.equals(entity.getMessageType())) {
            convertView = mInflater.inflate(R.layout.chatting_error_info, null);
            TextView errorTextView = (TextView) convertView.findViewById(R.id.chat_error_msg);
            errorTextView.setText(entity.getText());
        }else {
            if (isComMsg) {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            }else {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.isComMsg = isComMsg;
            // Only the outgoing layout has the warning icon and progress bar, so these stay null
            // in holders for incoming rows.
            if(!isComMsg){
                viewHolder.waring = (ImageView)convertView.findViewById(R.id.tv_warning);
                viewHolder.prBar = (ProgressBar)convertView.findViewById(R.id.tv_progressBar);
                viewHolder.waring.setTag(entity.getMessageId());
            }
            viewHolder.sendStatus = sendStatus;
            convertView.setTag(viewHolder);

            viewHolder.tvSendTime.setText(entity.getDate());
            String strMsg = entity.getText();
            // Messages of four characters or fewer are centred in the bubble; longer ones are left
            // aligned and vertically centred.
            if (strMsg.length() <=4) {
                viewHolder.tvContent.setGravity(Gravity.CENTER);
            } else {
                viewHolder.tvContent.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
            }

            viewHolder.tvContent.setText(strMsg);
            if(!isComMsg){
                // For outgoing rows, status "0" shows the progress bar and "2" shows the warning
                // icon. Any other status hides both.
                if("0".equals(sendStatus)){
                    viewHolder.prBar.setVisibility(View.VISIBLE);
                }else if("2".equals(sendStatus)){
                    viewHolder.waring.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.waring.setVisibility(View.GONE);
                    viewHolder.prBar.setVisibility(View.GONE);
                }
            }

            // The customer-service id from resources gets a fixed avatar. Any other user is loaded
            // through SyncImageLoader, which can return a cached drawable right away and otherwise
            // fills the view through the callback.
            if(context.getString(R.string.msg_customer_id).equals(curUserid)){
                viewHolder.ivUserHead.setImageResource(R.drawable.system_custom_service);
            }else {
                CallbackImplements callbackImplements = new CallbackImplements(viewHolder.ivUserHead);
                Drawable cacheImage = syncImageLoader.loadDrawableEx(entity.getHead(), callbackImplements, curUserid );
                if (cacheImage != null) {
                    viewHolder.ivUserHead.setImageDrawable(cacheImage);
                }
            }

            // For pictures the text field holds the image location, so the visible text is cleared
            // and the image is drawn as a compound drawable.
            if(MessageType.PICTURE.equals(entity.getMessageType())){
                viewHolder.tvContent.setText("");
                // Content URIs are parsed directly; the path is also stored as the view tag, which
                // the image click handler reads.
                if(entity.getText().indexOf("content:")>=0){
                    viewHolder.tvContent.setTag(entity.getText());
                    Drawable d ;
                    // Both the key and a live referent are checked, because a reclaimed soft
                    // reference leaves the key in the map.
                    if(imageCache.containsKey(entity.getText()) && imageCache.get(entity.getText()).get() != null){
                        SoftReference<Drawable> softReference = imageCache.get(entity.getText());
                        if (softReference.get() != null) {
                            d = softReference.get();
                            showLocalImage(viewHolder,d);
                        }
                    }
                    else {
                        try {
                            // Decoding with inSampleSize 3 keeps roughly one third of each
                            // dimension, so a 3000x2400 photo decodes to about 1000x800, in
                            // RGB_565 with two bytes per pixel.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inInputShareable = true;
                            options.inPurgeable=true;
                            options.inJustDecodeBounds=false;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inSampleSize=3;
                            String imagePath = entity.getText();

                            InputStream in = context.getContentResolver().openInputStream(Uri.parse(imagePath));
                            // BitmapUtil applies the rotation before wrapping, and the result is
                            // cached only after a successful decode and display.
                            d = new BitmapDrawable(BitmapUtil.rotaingImageView(context,Uri.parse(imagePath),
                                    BitmapFactory.decodeStream(in, null, options)));
                            in.close();
                            showLocalImage(viewHolder,d);
                            imageCache.put(entity.getText(),new SoftReference<Drawable>(d));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(entity.getText().indexOf("/storage/") >=0){
                    viewHolder.tvContent.setTag(entity.getText());
                    Drawable d ;
                    if(imageCache.containsKey(entity.getText()) && imageCache.get(entity.getText()).get() != null){
                        SoftReference<Drawable> softReference = imageCache.get(entity.getText());
                        if (softReference.get() != null) {
                            d = softReference.get();
                            showLocalImage(viewHolder,d);
                        }
                    }
                    else {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inInputShareable = true;
                            options.inPurgeable=true;
                            options.inJustDecodeBounds=false;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inSampleSize=3;
                            String imagePath = entity.getText();

                            InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(new File(imagePath)));
                            d = new BitmapDrawable(BitmapUtil.rotaingImageView(imagePath,
                                            BitmapFactory.decodeStream(in, null, options)));
                            in.close();
                            showLocalImage(viewHolder,d);
                            imageCache.put(entity.getText(),new SoftReference<Drawable>(d));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Anything else is treated as a remote image and handed to ImageManager to
                    // load into the content view.
                    ImageManager.from(context).displayImage(viewHolder.tvContent, entity.getText());
                }

            }else if(MessageType.AUDIO.equals(entity.getMessageType())){
                final String audioFile = entity.getText();
                viewHolder.tvContent.setText("");

                Drawable drawable ;
                if(!isComMsg){
                    drawable = context.getResources().getDrawable(R.drawable.record_not_play_right);//获取资源图片
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,null);
                }else {
                    drawable = context.getResources().getDrawable(R.drawable.record_not_play_left);//获取资源图片
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(drawable,null, null,null);
                }

                int dura = 0;
                // Audio bubbles start 66dp wide and grow with duration up to two thirds of the
                // screen width.
                int srcWidth = ScreenUtil.dip2px(context,66);
                // For a remote address, only the last segment after '/' is used, as the file name
                // inside the local record directory.
                if(audioFile.indexOf("http://")>=0){
                    dura = getAudioFileDuration(audioFile.split("/")[audioFile.split("/").length - 1]);
                }
                else {
                    dura = getAudioFileDuration(audioFile);
                }

                // A failed duration lookup returns -1, and -1 / 1000 is 0 in integer division, so
                // the bubble keeps its base width.
                int seconds = dura / 1000;

                if( seconds > 60){
                    seconds = 60;
                }

                // With a 1080px screen, 66dp at density 3 gives 198px; 30 seconds adds 720 * 30 /
                // 60 = 360 for 558px. At 60 seconds, 198 + 720 = 918 is capped to 720.
                srcWidth += ApplicationConstants.getInstant(context).getScreenWidth() * 2 / 3 * seconds / 60;
                if(srcWidth > ApplicationConstants.getInstant(context).getScreenWidth() * 2 / 3){
                    srcWidth = ApplicationConstants.getInstant(context).getScreenWidth() * 2 / 3;
                }
                viewHolder.tvContent.setWidth(srcWidth);

                // The position is kept as the tag so the click handler can look up the entity and
                // compare it with mCurPlayingPos.
                viewHolder.tvContent.setTag(position);
                viewHolder.tvContent.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v;
                        int pos = (int) v.getTag();
                        final ChatMsgEntity msgentity = data.get(pos);
                        boolean bComMsg = msgentity.getMsgType();

                        // The animated drawable is swapped in on the same side as the static icon:
                        // right, index 2, for outgoing and left, index 0, for incoming. animaition
                        // then points at it for the stop and start calls below.
                        if (bComMsg == false){
                            tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.anim.playrecord_right,0);
                            Drawable[] bk = tv.getCompoundDrawables();
                            animaition = ((AnimationDrawable) bk[2]);
                        }else{
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.anim.playrecord,0, 0,0);
                            Drawable[] bk = tv.getCompoundDrawables();
                            animaition = ((AnimationDrawable) bk[0]);

                        }

                        // Clicking the playing row stops the animation; playAudioFile then sees
                        // isPlaying true and stops the player. Clicking it while stopped restarts
                        // the animation, and playAudioFile resets and plays from the beginning.
                        if(mCurPlayingPos == pos){
                            Log.d(TAG, "mCurPlayingPos == pos");
                            if(mp.isPlaying()){
                                animaition.stop();
                                restoreNormalBk(tv,pos);
                            }
                            else{
                                animaition.start();
                            }

                        }
                        else{
                            Log.d(TAG, "mCurPlayingPos != pos");

                            // Switching rows restores the previous row's icon and stops the player
                            // with the completion listener detached. The later isPlaying check
                            // then fails, so playAudioFile loads the new file.
                            if(mCurPlayingPos != -1){
                                Log.d(TAG, "click other");

                                restoreNormalBk(mCurPlayingView,mCurPlayingPos);

                                mp.setOnCompletionListener(null);
                                mp.stop();
                            }
                            else {
                                Log.d(TAG, "first click");
                            }

                            mp.setOnCompletionListener(mListener);
                            animaition.start();
                        }
                        mCurPlayingPos = pos;
                        mCurPlayingView = tv;

                        if(audioFile.indexOf("http://")>=0){
                            playAudioFile(audioFile.split("/")[audioFile.split("/").length - 1]);
                        }
                        else {
                            playAudioFile(audioFile);
                        }
                    }

                });
            }else if(MessageType.CASE.equals(entity.getMessageType())){
                // Case messages are shown as underlined coloured text; the case id travels in the
                // entity's extend field.
                viewHolder.tvContent.setText(Html.fromHtml("<u><font color='#2B99CC'>"+ entity.getText() + "</font></u>"));
                viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String case_id = entity.getExtend();
                        String title = entity.getText();
                        Bundle b = new Bundle();
                        b.putString("case_id", case_id);
                        b.putString("casename", title);
                        IntentUtil.activityForward(context,
                                CaseDetailActivity.class, b, false);
                    }
                });

            }

            // Every non-error row, whatever its message type, offers deletion on long press, and
            // returning true consumes the event.
            viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showChatDialog(entity);
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Halves width and height together until the width is at most 200dp. For example, 1300px
     * against 600px, which is 200dp at density 3, gives 650 and then 325. Only integer halving is
     * applied, so the aspect ratio is kept approximately.
     */
    private void showLocalImage(ViewHolder viewHolder, Drawable d){

        int width = d.getMinimumWidth();
        int height = d.getMinimumHeight();
        int i = 2;
        // 宽度超过200dp时按比例缩小
        while (width > ScreenUtil.dip2px(context,200) ) {
            width = width / i;
            height = height / i;

        }
        d.setBounds(0, 0, width, height);
        // The click handler reads the tag set in getView, so the tag must already hold the image
        // path before this method is called.
        viewHolder.tvContent.setCompoundDrawablesRelative(d, null, null, null);
        viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImage(v.getTag().toString());
            }
        });
    }

    /**
     * Opens the in-app photo browser, passing the path or URI string under the "imagefilepath"
     * extra.
     */
    public void onClickImage(String path) {
        Intent intent = new Intent(context,PhotoBrowserScreen.class);
        intent.putExtra("imagefilepath",path);
        context.startActivity(intent);
    }

    /**
     * Asks the system for any activity that can view the file as an image, in a new task.
     */
    public void onClickImage(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        context.startActivity(intent);
    }

    /**
     * 播放语音
     * @param fileName
     */
    private void playAudio(String fileName){
        float leftVolumnCoefficientOfRecorder = 1; //左侧音量系数
        float rightVolumnCoefficientOfRecorder = 1; //右侧音量系数
        int priority = 1; //优先级 0最低
        int loop = 0; //循环次数，0不循环，-1永远循环
        float rate = 1; //播放速度 0.5-2，1代表正常速度

        SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        int soundId = soundPool.load(FileUtil.BASE_DIR + FileUtil.BASE_RECORD_DIR + fileName, 1);
        int streamID = soundPool.play(soundId, leftVolumnCoefficientOfRecorder, rightVolumnCoefficientOfRecorder, priority, loop, rate);
        if (streamID == 0) {
            System.out.println("play audio failed");
        }else {
            System.out.println("play audio success");
        }
    }

    /**
     * 播放录音文件
     * @param fileName
     */
    private void playAudioFile(String fileName)
    {
        try {
            if(mp.isPlaying()){
                mp.stop();
            }else {
                mp.reset();
                String fullpath = FileUtil.BASE_DIR + FileUtil.BASE_RECORD_DIR + fileName;
                mp.setDataSource(fullpath);
                mp.prepare();
                mp.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a throwaway player to read the length in milliseconds, prepared synchronously on the
     * calling thread. The finally block releases it on both success and failure, and -1 signals
     * any caught error.
     */
    private int getAudioFileDuration(String fileName)
    {
        MediaPlayer mp = null;
        try {

            mp = new MediaPlayer();
            mp.reset();
            mp.setDataSource(FileUtil.BASE_DIR + FileUtil.BASE_RECORD_DIR + fileName);
            mp.prepare();

            return mp.getDuration();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mp != null) {
                mp.release();
            }
        }

        return -1;
    }

    private void showChatDialog(ChatMsgEntity entity){
        showDeleteDialog(entity);
    }

    /**
     * The confirm button casts the context to ChatScreen, so this throws ClassCastException if the
     * adapter was built with any other context. The negative button only dismisses.
     */
    private void showDeleteDialog(final ChatMsgEntity entity){
        Dialog alertDialog = new AlertDialog.Builder(context).
                setTitle(context.getText(R.string.msg_confrim_delete_message)).
                setMessage(context.getText(R.string.msg_confrim_delete_message_tip)).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChatScreen) context).deleteMessage(entity);
                    }
                }).
                setNegativeButton(context.getText(R.string.dialog_negative_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Puts back the static record icon on the side that matches the message direction at pos, so
     * pos must still be a valid index into data.
     */
    private void restoreNormalBk(TextView tv, int pos){
        Drawable drawable ;
        ChatMsgEntity msgentity = data.get(pos);
        if(!msgentity.getMsgType()){
            drawable = context.getResources().getDrawable(R.drawable.record_not_play_right);//获取资源图片
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,null);
        }else {
            drawable = context.getResources().getDrawable(R.drawable.record_not_play_left);//获取资源图片
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable,null, null,null);
        }
    }

    /**
     * Attached to the row as its tag. waring and prBar are filled only for outgoing messages, and
     * isComMsg records the direction the row was built for.
     */
    static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvContent;
        public ImageView ivUserHead;
        public  boolean isComMsg = true;
        public ImageView waring;
        public ProgressBar prBar;
        public String sendStatus;
    }
}
