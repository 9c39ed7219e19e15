/*
 * Lets the user take a photo or pick one from the gallery, then saves a JPEG scaled to fit within
 * width×height. ShowPickDialog starts the camera with request code 2, writing to tempFile, or the
 * gallery with request code 1. The caller's onActivityResult then calls getBitmapPath2 or
 * getBitmapFromPic2, and both go through save. tempFile and localimgPath are static, so they carry
 * the pending and latest paths across instances.
 */
package com.melraro.base.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 拍照或从相册选图：选中的图片按屏幕尺寸缩小后存为本地文件(相册为请求 1，拍照为请求 2)。
 */
public class TakePicUtil {

	/** 相机照片的文件 */
	public static File tempFile;
	/** 最近一张图片的本地路径 */
	public static String localimgPath;

	private final Activity activity;
	/**
	 * The default bounds are 720×1280 pixels unless setWH is called before save runs.
	 */
	private int width = 720;
	private int height = 1280;

	public TakePicUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 新照片的本地路径(应用目录下的 images)
	 */
	public static String getLocalImgPath(Context context) {
		File dir = new File(FileUtil.BASE_DIR + "images");
		dir.mkdirs();
		// The name comes from the current time in milliseconds. Each call returns a new path, and
		// the folder is created first.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}

	/** 图片的最大宽高 */
	public void setWH(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 选择拍照或相册 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(activity).setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					tempFile = new File(getLocalImgPath(activity));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera write the full image to tempFile, which is why
					// getBitmapPath2 reads that file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
					activity.startActivityForResult(intent, 2);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					activity.startActivityForResult(intent, 1);
				}
			}
		}).show();
	}

	/** 相册选中的图片存为本地文件，返回其路径(未选中时为 null) */
	public String getBitmapFromPic2(Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		try (InputStream input = activity.getContentResolver().openInputStream(data.getData())) {
			return save(BitmapFactory.decodeStream(input));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 相机拍下的照片缩小后的路径(未拍照时为 null) */
	public String getBitmapPath2(Intent data) {
		// Reads tempFile rather than the intent. It returns null when no photo was requested or
		// the camera wrote nothing.
		if (tempFile == null || !tempFile.exists()) {
			return null;
		}
		return save(BitmapFactory.decodeFile(tempFile.getAbsolutePath()));
	}

	private String save(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The scale is capped at 1, so smaller images are never enlarged. A 1440×2560 image with
		// bounds 720×1280 gives min(0.5, 0.5) = 0.5 and becomes 720×1280.
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		// Dimensions are clamped to at least 1 because createScaledBitmap rejects zero.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		// Every save writes a new file, so a camera photo keeps both its original in tempFile and
		// this scaled copy.
		String path = getLocalImgPath(activity);
		try (FileOutputStream out = new FileOutputStream(path)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			// localimgPath changes only after the JPEG is written without error.
			localimgPath = path;
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
