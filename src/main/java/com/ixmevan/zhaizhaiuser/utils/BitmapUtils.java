/*
 * Helpers for checking external storage, reading an image file and turning a bitmap into a Base64
 * JPEG string.
 */
package com.ixmevan.zhaizhaiuser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/** 存储卡是否可用 */
	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 读取图片文件，文件不存在或无法解码时返回 null */
	public static Bitmap readBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 把图片压缩为 JPEG 并转为 Base64 字符串 */
	public static String bitmaptoString(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// quality runs from 0 to 100, and a higher value gives a longer string; Base64.DEFAULT
		// inserts line breaks in the output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
