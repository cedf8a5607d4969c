/*
 * Stateless helpers shared by the screens for string and file-name building, bitmap conversion and
 * app-wide exit. exitApp and exitLogin both end in finishAll, which finishes every activity in
 * BabybangApplication's list and then empties the list. A screen is closed this way only if it
 * added itself to that list.
 */
package com.prinodor.babybang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.service.BabybangService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 公用方法
 */
public class Utils {

	public static boolean isBlank(String str) {
		// A string of only whitespace counts as blank, so "  " gives true.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 已上传记录的照片文件名，由服务器端id得出
	 */
	public static String createPhotoFileName(String remoteId) {
		// remoteId "42" gives "photo_42.jpg"; a null id gives "photo_null.jpg".
		return "photo_" + remoteId + ".jpg";
	}

	/**
	 * 新拍摄或选取的照片文件名
	 */
	public static String getPhotoFileName() {
		// The name has millisecond precision, so two calls in the same millisecond give the same
		// name. Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmssSSS'.jpg'", Locale.US).format(new Date());
	}

	public static String createAvatarFileName(String sid) {
		return "avatar_" + sid + ".png";
	}

	public static String dateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * 半角字符转全角，使中英文混排的文字整齐换行
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ASCII space maps to the ideographic space U+3000, which does not sit at the
			// +65248 offset.
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > 32 && c[i] < 127) {
				// Visible ASCII from 33 to 126 shifts by 65248 into the full-width block, so 'A'
				// (65) becomes U+FF21.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable needs a positive intrinsic width and height, because createBitmap rejects
		// sizes of zero or less.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * @return 图片资源的{宽, 高}
	 */
	public static int[] getImageWidthHeight(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no bitmap is returned. An
		// undecodable resource leaves -1 for both values.
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
		// only inside the mask, which leaves the corners transparent. The source bitmap is not
		// changed.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 关闭软键盘
	 */
	public static void closeKeyBox(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 退出应用: 关闭所有界面并停止BabybangService
	 */
	public static void exitApp(Activity activity) {
		finishAll(activity);
		activity.stopService(new Intent(activity, BabybangService.class));
	}

	/**
	 * 注销: 清除登录信息并关闭所有界面
	 */
	public static void exitLogin(Activity activity) {
		SharedPref.clearAccount(activity);
		finishAll(activity);
	}

	private static void finishAll(Activity activity) {
		ArrayList<Activity> activities = ((BabybangApplication) activity
				.getApplicationContext()).getActivitys();
		for (Activity a : activities) {
			a.finish();
		}
		// Emptied after finishing, so a later call does not finish the same activities again.
		activities.clear();
	}
}
