/*
 * Records microphone audio as 16-bit mono PCM into a WAV file. A fresh recorder is built by
 * getInstanse; recordChat then runs prepare (opens AudioRecord and file, writes a 44-byte
 * placeholder header) and start (begins capture and a worker thread running readLoop). The worker
 * appends raw samples and counts payloadSize. stopRecord clears the recording flag, waits for the
 * worker, and rewrites the header with the real sizes before releasing both resources. State moves
 * INITIALIZING → READY → RECORDING → STOPPED, or to ERROR on failure.
 */
package com.melraro.base.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 录音：用 AudioRecord 录 16 位单声道 PCM，写成 WAV 文件（停止时写入 RIFF 头）。
 * <p>
 * 用法：ExtAudioRecorder.getInstanse(compressed).recordChat(dir, fileName) 开始录音，stopRecord() 结束。
 */
public class ExtAudioRecorder {
	private static final String TAG = "ExtAudioRecorder";

	/** 录音机状态 */
	public enum State {
		/** 刚创建 */
		INITIALIZING,
		/** 已准备好文件与录音设备 */
		READY,
		/** 正在录音 */
		RECORDING,
		/** 出错，录音不可用 */
		ERROR,
		/** 已停止，文件已写完 */
		STOPPED
	}

	/** 不压缩时依次尝试的采样率 */
	private static final int[] SAMPLE_RATES = { 44100, 22050, 16000, 11025, 8000 };
	/** 压缩（小文件、语音质量）时的采样率 */
	private static final int COMPRESSED_SAMPLE_RATE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;

	private final int sampleRate;
	/**
	 * Volatile because the state is set on the caller's thread and may be read from others through
	 * getState.
	 */
	private volatile State state = State.INITIALIZING;
	private AudioRecord audioRecord;
	private RandomAccessFile out;
	private Thread worker;
	/**
	 * Loop flag polled by the worker thread; clearing it ends readLoop after its current read or
	 * sleep.
	 */
	private volatile boolean recording;
	/**
	 * Written only by the worker. stopRecord reads it after join, which makes the final count
	 * visible.
	 */
	private long payloadSize;

	private ExtAudioRecorder(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * @param recordingCompressed true 录 8kHz 的小文件（语音足够，便于上传）；false 取设备支持的最高采样率
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		if (!recordingCompressed) {
			for (int rate : SAMPLE_RATES) {
				// getMinBufferSize returns a negative error code for unsupported rates, so the
				// first rate with a positive size wins.
				if (AudioRecord.getMinBufferSize(rate, CHANNEL_CONFIG, AUDIO_FORMAT) > 0) {
					return new ExtAudioRecorder(rate);
				}
			}
		}
		// Reached when compression is requested or when no listed rate is supported.
		return new ExtAudioRecorder(COMPRESSED_SAMPLE_RATE);
	}

	public State getState() {
		return state;
	}

	/**
	 * 在目录 dir 下建文件 fileName 并开始录音；失败时状态为 ERROR。
	 *
	 * @return 录音文件
	 */
	public File recordChat(String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		try {
			prepare(file);
			start();
		} catch (Exception e) {
			Log.e(TAG, "recordChat failed", e);
			state = State.ERROR;
			// Frees any AudioRecord or file opened before the failure. The returned File may exist
			// holding only a header, or may not exist at all.
			release();
		}
		return file;
	}

	/** 停止录音，写好 WAV 头并释放录音设备；未在录音时只释放资源 */
	public void stopRecord() {
		if (state == State.RECORDING) {
			recording = false;
			try {
				// Waits up to 2 s for the worker to see the cleared flag. If it is still running,
				// the interrupt breaks its sleep and the second join waits for it to exit.
				worker.join(2000);
				if (worker.isAlive()) {
					worker.interrupt();
					worker.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			try {
				audioRecord.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop failed", e);
			}
			try {
				// Runs only after the worker has stopped, so payloadSize is final and no write can
				// race the header rewrite.
				writeHeader();
				state = State.STOPPED;
			} catch (IOException e) {
				Log.e(TAG, "writing wav header failed", e);
				state = State.ERROR;
			}
		}
		release();
	}

	private void prepare(File file) throws IOException {
		int minBuffer = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
		// 至少能装 100ms 的数据
		int bufferSize = Math.max(minBuffer, sampleRate * CHANNELS * BITS_PER_SAMPLE / 8 / 10);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNEL_CONFIG,
				AUDIO_FORMAT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IOException("AudioRecord not initialized");
		}
		out = new RandomAccessFile(file, "rw");
		// Truncates any older file of the same name so stale bytes cannot trail the new data.
		out.setLength(0);
		payloadSize = 0;
		// The header is written with zero lengths, so the samples start at byte 44. stopRecord
		// overwrites it with the real lengths.
		writeHeader(); // 占位，停止时写入真实长度
		state = State.READY;
		worker = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, TAG);
	}

	private void start() {
		// Capture starts before the worker, so the worker's first read has an active recorder.
		audioRecord.startRecording();
		recording = true;
		state = State.RECORDING;
		worker.start();
	}

	private void readLoop() {
		final int byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8;
		// Each read takes at most 100 ms of audio, matching the minimum buffer chosen in prepare.
		byte[] buffer = new byte[byteRate / 10];
		long startNanos = System.nanoTime();
		try {
			while (recording) {
				int n = audioRecord.read(buffer, 0, buffer.length);
				if (n < 0) {
					Log.e(TAG, "read error " + n);
					break;
				}
				if (n > 0) {
					out.write(buffer, 0, n);
					payloadSize += n;
				}
				// 真机上 read 会阻塞到数据就绪；没有麦克风立即返回时，也不要写得比时间快
				long due = (System.nanoTime() - startNanos) * byteRate / 1000000000L;
				// With payloadSize 35200 and due 32000, the recorder is 3200*1000/16000 = 200 ms
				// ahead and sleeps 200 ms. A read that returns 0 sleeps at least 10 ms.
				long aheadMs = (payloadSize - due) * 1000 / byteRate;
				if (n == 0 || aheadMs > 0) {
					Thread.sleep(Math.max(10, aheadMs));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "writing audio failed", e);
		} catch (InterruptedException e) {
			// 结束
		}
	}

	private void writeHeader() throws IOException {
		int byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8;
		ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		h.put(new byte[] { 'R', 'I', 'F', 'F' });
		// The RIFF chunk size is the file length minus 8: the 36 remaining header bytes plus the
		// payload.
		h.putInt((int) (36 + payloadSize));
		h.put(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		h.putInt(16); // fmt 块长度
		h.putShort((short) 1); // PCM
		h.putShort(CHANNELS);
		h.putInt(sampleRate);
		h.putInt(byteRate);
		h.putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8)); // block align
		h.putShort(BITS_PER_SAMPLE);
		h.put(new byte[] { 'd', 'a', 't', 'a' });
		// Both size fields are 32-bit, so payloadSize is cast to int.
		h.putInt((int) payloadSize);
		// Rewinds so the header replaces the 44 bytes reserved at the start.
		out.seek(0);
		out.write(h.array());
	}

	private void release() {
		// Also stops a worker that is still running, for example after a failure in recordChat.
		recording = false;
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			out = null;
		}
	}
}
