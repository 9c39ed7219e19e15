/*
 * Image helpers on Android's Bitmap, BitmapFactory and ExifInterface, plus ZXing for QR codes.
 * compressImageDisplayEx reads an image twice, first only for its size, then decoded at the
 * power-of-two scale computeSampleSize picks. rotaingImageView reads the EXIF orientation from a
 * path or content Uri and rotates by 90, 180 or 270 degrees, returning the input bitmap unchanged
 * for any other orientation or on a read failure.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理。
 */
public class BitmapUtil {

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90, so any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
	/**
	 * 生成内容的二维码图片
	 */
	public static Bitmap create2DCode(String content) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Set modules become opaque black, others opaque white, stored row by row.
				pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/**
	 * 按显示尺寸缩小读入图片，出错时返回 null
	 */
	public static Bitmap compressImageDisplayEx(Context context, Uri uri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds-only decode consumes it without
			// building a bitmap.
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			// Passes the smaller requested side and the requested area; width 400 and height 300
			// give limits 300 and 120000.
			options.inSampleSize = computeSampleSize(options, Math.min(width, height), width * height);
			options.inJustDecodeBounds = false;
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解码时的缩小倍数(2 的幂)，使图片不超过最小边长与像素数(-1 表示不限)
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth, h = options.outHeight;
		// lower is the smallest scale keeping the pixel count within maxNumOfPixels; upper is the
		// largest keeping both sides at least minSideLength.
		int lower = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// If upper falls below lower the area limit wins; 4000×3000 with 300 and 120000 gives
		// lower ceil(sqrt(100)) = 10 and upper min(13, 10) = 10, so size 10.
		int size = Math.max(1, upper < lower ? lower : (minSideLength == -1 ? lower : upper));
		int sample = 1;
		// Round down to a power of two: size 10 yields 8, so that image decodes at 500×375.
		while (sample * 2 <= size) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * 按照片的拍摄方向(EXIF)转正图片
	 */
	public static Bitmap rotaingImageView(String path, Bitmap bitmap) {
		try {
			// A missing or unreadable file raises IOException and the bitmap comes back unrotated.
			return rotate(bitmap, new ExifInterface(path));
		} catch (IOException e) {
			return bitmap;
		}
	}

	public static Bitmap rotaingImageView(Context context, Uri uri, Bitmap bitmap) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return rotate(bitmap, new ExifInterface(in));
		} catch (IOException e) {
			return bitmap;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, ExifInterface exif) {
		int degree;
		// Only the three pure rotations are handled; flipped or transposed orientations fall to
		// default and keep the bitmap as is.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Filtering is on for smoother rotated pixels; the input bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
