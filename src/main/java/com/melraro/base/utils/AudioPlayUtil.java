/*
 * Plays one remote audio clip at a time with MediaPlayer, using the url and views given to
 * setParams. playAudio first releases any earlier player, shows the loading view and prepares
 * asynchronously; once prepared it hides loading, shows the pause image and starts. Completion and
 * a failed data source both go through stopPlay, which releases the player and restores the play
 * image.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.melraro.base.R;

import java.io.IOException;

/**
 * 播放网络语音：准备期间显示加载视图，播放中按钮为暂停，播完还原。
 */
public class AudioPlayUtil {

	private final Context context;
	private MediaPlayer player;
	private String url;
	private ImageView playImage;
	private View loadingView;

	public AudioPlayUtil(Context context) {
		this.context = context;
	}

	public void setParams(String url, ImageView playImage, View loadingView) {
		this.url = url;
		this.playImage = playImage;
		this.loadingView = loadingView;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * Call setParams first: loadingView and playImage are used here without null checks.
	 */
	public void playAudio() {
		stopPlay();
		player = new MediaPlayer();
		loadingView.setVisibility(View.VISIBLE);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingView.setVisibility(View.GONE);
				playImage.setImageResource(R.drawable.pause);
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		try {
			player.setDataSource(context, android.net.Uri.parse(url));
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlay();
		}
	}

	public void stopPlay() {
		if (player != null) {
			// Clearing the reference after release makes isPlaying false and a second stopPlay
			// harmless.
			player.release();
			player = null;
		}
		if (playImage != null) {
			playImage.setImageResource(R.drawable.play);
			loadingView.setVisibility(View.GONE);
		}
	}
}
