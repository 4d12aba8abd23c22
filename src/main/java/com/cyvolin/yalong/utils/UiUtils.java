/*
 * Static helpers shared by the app's screens: display metrics and dip/pixel conversion, number and
 * date formatting, a reused toast, image download, tag views built from JSON, and navigation.
 * page_chage ties several together. It reads the base URL and app key from resources and the user
 * id from the "userInfo" preferences, flags a cart change on the application object, fires a
 * background POST through sendHttpRequest whose reply goes to this class's own handler, and then
 * opens the screen named by its key. sendHttpRequest runs each request on a fresh thread and
 * reports back only through the Handler it is given.
 */
package com.cyvolin.yalong.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.cyvolin.yalong.MyApplication;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.CouponCardCenter;
import com.cyvolin.yalong.ui.CouponCenter;
import com.cyvolin.yalong.ui.CouponPointCenter;
import com.cyvolin.yalong.ui.DiscountCoupon;
import com.cyvolin.yalong.ui.ExpressDetail;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.MessageOfficial;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.MyFoot;
import com.cyvolin.yalong.ui.OpinionFeedback;
import com.cyvolin.yalong.ui.OrderList;
import com.cyvolin.yalong.ui.OrderStoreDetail;
import com.cyvolin.yalong.ui.OrderStoreList;
import com.cyvolin.yalong.ui.RealNameList;
import com.cyvolin.yalong.ui.ShareFanLiSel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI相关的util
 * 
 */

public class UiUtils {
	/**
	 * Shared by every showToast call and static, so one toast object lives as long as the class
	 * stays loaded.
	 */
	private static Toast toast;
	/**
	 * Assigned from the calling activity on each page_chage call.
	 */
	private static MyApplication app;
	@SuppressWarnings("deprecation")
	public static int getScreenWidthPixels(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		// Taken from the default display's current metrics, so the value follows the present
		// rotation.
		return dm.widthPixels; // 获取屏幕宽度
	}

	/**
	 * Adds 0.5 before truncating, so the result is the nearest pixel: at density 1.5, 15 dip gives
	 * 22.5 + 0.5 = 23 px, and at density 2, 20 dip gives 40.5, so 40 px.
	 */
	public static int dipToPx(Context context, int dip) {
		return (int) (dip * getScreenDensity(context) + 0.5f);
	}

	// 拆分为整数部分和一位小数部分
	public static String[] divide(double num) {
		// Rounds to the nearest tenth first, and the tenth keeps the sign: 3.14 gives {"3","1"},
		// 3.96 gives {"4","0"}, and -2.3 gives {"-2","-3"}.
		long tenths = Math.round(num * 10.0);
		// Math.round above rounds halves toward positive infinity, and long division truncates
		// toward zero, so -0.25 gives tenths -2 and the pair {"0","-2"}, with no minus sign on the
		// integer part.
		long zheng = tenths / 10;
		long xiao = tenths % 10;
		return new String[]{String.valueOf(zheng), String.valueOf(xiao)};
	}

	public static float getScreenDensity(Context context) {
		// Stays 1, the baseline density, if reading the display metrics throws.
		float density = 1;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			d.getMetrics(dm);
			density = dm.density;
		} catch (Exception e) {
		}
		return density;
	}
	public static int pxToDip(Context context,int pxValue) {
        // Subtracts 0.5 before dividing and truncates toward zero: at density 2, 100 px gives 99.5
        // / 2 = 49.75, so 49 dip, and 1 px gives 0.
        return (int) (((float) pxValue - 0.5f) / getScreenDensity(context));
    }
	public static void showToast(Context context,String content) {
			// Only the first call's context builds the toast; later calls change its text and show
			// it again, so a toast already on screen updates instead of queuing another.
			if(toast == null ){
				toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
			} else {
				toast.setText(content);
			}
			toast.show();
	}
	
	/**
	 * Connects and decodes on the caller's thread, so call it off the main thread. Returns null
	 * when an IOException occurs or the data is no image.
	 */
	public static Bitmap netPicToBmp(String src) {
		URL url;
		Bitmap newbm = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		// MalformedURLException is an IOException, so a bad address also yields null, but a
		// non-HTTP scheme fails the HttpURLConnection cast and throws instead.
		try {
			url = new URL(src);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(is);
			if (myBitmap == null) {
				return null;
			}
			int width = myBitmap.getWidth();
			int height = myBitmap.getHeight();
			// The target size equals the decoded size, so both int divisions below give 1 and the
			// matrix is a unit scale; a decoded 300x200 image comes back 300x200.
			int newWidth = width;
			int newHeight = height;
			// 计算缩放率，新尺寸除原始尺寸
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// 创建操作图片用的 matrix 对象
			Matrix matrix = new Matrix();
			// 缩放图片动作
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width,
					height, matrix, true);
			newbm = resizedBitmap;
			return newbm;
		} catch (IOException e) {
			return newbm;
		} finally {
			// Runs on every exit, including the early null return, closing the stream before
			// releasing the connection.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static long dateToStamp(String time) throws ParseException {
		// Parses in the device's default time zone and returns epoch milliseconds. A new formatter
		// is built per call, so no formatter state is shared between callers. Text that does not
		// match the pattern from its start throws ParseException.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = simpleDateFormat.parse(time);
		long ts = date.getTime();
		return ts;
	}
	
	public static float deciMal(int x, int y){
		// Divides in float, then rounds half up to two places: 1 and 3 give 0.33, and 2 and 3 give
		// 0.67. If y is 0 the quotient is infinite or NaN, and the BigDecimal constructor throws
		// NumberFormatException.
		BigDecimal bigDecimal = new BigDecimal((float)x / y); 
		// Going through the double's string and back to float gives the nearest float, so the
		// value is close to the two-place decimal, not exactly equal to it.
		float result = Float.parseFloat(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"");//保留两位小数
		return result;
	}
	public static int getTopOnScreen(View view) {
		int y_buy;
		int[] location = new int[2];
		// Index 1 is the y of the view's top-left corner in screen coordinates, which include the
		// status bar area above the window.
		view.getLocationOnScreen(location);
		y_buy = location[1];
		return y_buy;

	}
	/**
	 * Built when the class loads, so it binds to the Looper of the thread that loads the class.
	 * page_chage uses it as the target of its device request, and every case returns without
	 * acting on the message.
	 */
	private static Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:
				break;

			case 1:
				break;

			default:
				break;
			}

		}

	};

	// 跳转到指定页面
	public static void page_chage(Context context, String className) {
		// The push registration id and the stored user id go straight into the query string; a
		// missing user id is sent as an empty value.
		String baseUrl = context.getResources().getString(R.string.baseurl);
		String appkey = context.getResources().getString(R.string.appkey);
		SharedPreferences myPre = context.getSharedPreferences("userInfo", 0);
		String regId = JPushInterface.getRegistrationID(context);
		String userId = myPre.getString("userId", "");
		String dataUrl = baseUrl
		+ "/jpush/device?appkey=" + appkey
		+ "&userId=" + userId + "&registrationId=" + regId
		+ "&deviceType=Android";
		StringBuilder response_tuisong=new StringBuilder();
		// Casts the context to Activity, so a non-Activity context throws ClassCastException here,
		// before the request starts or any navigation happens.
		app=(MyApplication) ((Activity)context).getApplication();
		app.setCartChange(true);//标识购物车状态改变
		// Starts the POST in the background and returns at once; the navigation below does not
		// wait for the reply.
		sendHttpRequest(dataUrl, 1, "POST", response_tuisong, myHandler);
		// A null className throws NullPointerException, and an unknown key matches no case, so
		// only the request and the cart flag take effect and the caller stays open. Every matched
		// case finishes the caller, and all but buyCart and PersonageMessage first start a new
		// screen.
		switch (className) {
		case "DiscountCoupon":// 跳转到优惠券页面
			Intent intent_6 = new Intent(context, DiscountCoupon.class);
			context.startActivity(intent_6);
			((Activity) context).finish();
			break;
		case "MyCollect":// 跳转到收藏夹页面
			Intent intent_7 = new Intent(context, MyCollect.class);
			context.startActivity(intent_7);
			((Activity) context).finish();
			break;
		case "OrderStoreList":// 跳转到自提订单页面
			Intent intent_5 = new Intent(context, OrderStoreList.class);
			// Both putExtra here and the Bundle used in the next cases store orderTypeIndex as the
			// same String extra.
			intent_5.putExtra("orderTypeIndex", "0");
			context.startActivity(intent_5);
			((Activity) context).finish();
			break;
		case "OrderStoreList1":// 跳转到自提订单已支付页面
			Intent intent_18 = new Intent(context, OrderStoreList.class);
			Bundle bundle_18 = new Bundle();
			String orderTypeIndex_18="1";
			bundle_18.putString("orderTypeIndex", orderTypeIndex_18);
			intent_18.putExtras(bundle_18);
			context.startActivity(intent_18);
			((Activity) context).finish();
			break;
		case "OrderStoreList2":// 跳转到自提订单已完成页面
			Intent intent_19 = new Intent(context, OrderStoreList.class);
			Bundle bundle_19 = new Bundle();
			String orderTypeIndex_19="2";
			bundle_19.putString("orderTypeIndex", orderTypeIndex_19);
			intent_19.putExtras(bundle_19);
			context.startActivity(intent_19);
			((Activity) context).finish();
			break;
		case "OrderStoreList3":// 跳转到自提订单待取货页面
			Intent intent_25 = new Intent(context, OrderStoreList.class);
			intent_25.putExtra("orderTypeIndex", "3");
			context.startActivity(intent_25);
			((Activity) context).finish();
			break;
		case "OrderStoreList4":// 跳转到自提订单已完成页面
			Intent intent_26 = new Intent(context, OrderStoreList.class);
			intent_26.putExtra("orderTypeIndex", "4");
			context.startActivity(intent_26);
			((Activity) context).finish();
			break;
		case "OrderList_0":// 跳转到普通订单全部页面
			Intent intent = new Intent(context, OrderList.class);
			Bundle data = new Bundle();
			String orderTypeIndex = "0";
			data.putString("orderTypeIndex", orderTypeIndex);
			intent.putExtras(data);
			context.startActivity(intent);
			((Activity) context).finish();
			break;
		case "OrderList_1":// 跳转到普通订单待付款页面
			Intent intent_1 = new Intent(context, OrderList.class);
			Bundle bundle_1 = new Bundle();
			String orderTypeIndex_1 = "1";
			bundle_1.putString("orderTypeIndex", orderTypeIndex_1);
			intent_1.putExtras(bundle_1);
			context.startActivity(intent_1);
			((Activity) context).finish();
			break;
		case "OrderList_2":// 跳转到普通订单待收货页面
			Intent intent_2 = new Intent(context, OrderList.class);
			Bundle bundle_2 = new Bundle();
			String orderTypeIndex_2 = "2";
			bundle_2.putString("orderTypeIndex", orderTypeIndex_2);
			intent_2.putExtras(bundle_2);
			context.startActivity(intent_2);
			((Activity) context).finish();
			break;
		case "OrderList_3":// 跳转到普通订单待发货页面
			Intent intent_3 = new Intent(context, OrderList.class);
			Bundle bundle_3 = new Bundle();
			String orderTypeIndex_3 = "3";
			bundle_3.putString("orderTypeIndex", orderTypeIndex_3);
			intent_3.putExtras(bundle_3);
			context.startActivity(intent_3);
			((Activity) context).finish();
			break;
		case "OrderList_4":// 跳转到普通订单已完成页面
			Intent intent_4 = new Intent(context, OrderList.class);
			Bundle bundle_4 = new Bundle();
			String orderTypeIndex_4 = "4";
			bundle_4.putString("orderTypeIndex", orderTypeIndex_4);
			intent_4.putExtras(bundle_4);
			context.startActivity(intent_4);
			((Activity) context).finish();
			break;
		case "MyFoot":// 跳转到我的足迹页面
			Intent intent_20 = new Intent(context, MyFoot.class);
			context.startActivity(intent_20);
			((Activity) context).finish();
			break;
		case "youhuika":// 跳转到优惠卡中心页面
			 Intent intent_23=new Intent(context,CouponCardCenter.class);
			 context.startActivity(intent_23);
			 ((Activity) context).finish();
			break;
		case "fanlizhi":// 跳转到返利值明细页面
			Intent intent_22=new Intent(context,CouponPointCenter.class);
			 context.startActivity(intent_22);
			 ((Activity) context).finish();
			break;
		case "share_fanli":// 跳转到分享返利选择页面
			Intent intent_24=new Intent(context,ShareFanLiSel.class);
			intent_24.putExtra("shareType", "fanli");
			 context.startActivity(intent_24);
			 ((Activity) context).finish();
			break;
		case "buyCart":// 跳转到购物车页面
			((Activity) context).finish();
			break;
		case "PersonageMessage":// 跳转到个人信息页面
			((Activity) context).finish();
			break;
		case "zitiOrderDetail":// 跳转到自提订单详情页面
			Intent intent_15 = new Intent();
			intent_15.setClass(context, OrderStoreDetail.class);
			// If the target already runs in this task, CLEAR_TOP closes every activity above it
			// instead of adding a second copy on top.
			intent_15.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_15);
			((Activity) context).finish();
			break;
		case "expressDetail":// 跳转到普通订单详情页面
			Intent intent_14 = new Intent();
			intent_14.setClass(context, ExpressDetail.class);
			intent_14.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_14);
			((Activity) context).finish();
			break;
		case "messageOfficial":// 跳转到消息详情页面
			Intent intent_16 = new Intent();
			intent_16.setClass(context, MessageOfficial.class);
			intent_16.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_16);
			((Activity) context).finish();
			break;
		case "myRealName":// 跳转到我的实名认证页面
			// commit writes synchronously, so the flag is already stored when the real-name screen
			// starts.
			SharedPreferences preferences = ((Activity) context)
					.getSharedPreferences("turnMessage", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFromPersonMessage", true);
			editor.commit();
			Intent intent_17 = new Intent();
			intent_17.setClass(context, RealNameList.class);
			intent_17.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_17);
			((Activity) context).finish();
			break;
		case "MessageList":// 跳转到消息页面
			Intent intent_9 = new Intent(context, MessageList.class);
			context.startActivity(intent_9);
			((Activity) context).finish();
			break;
		case "CouponCenter":// 跳转到券码中心页面
			Intent intent_11 = new Intent(context, CouponCenter.class);
			context.startActivity(intent_11);
			((Activity) context).finish();
			break;
		case "OpinionFeedback":// 跳转到意见反馈页面
			Intent intent_10 = new Intent(context, OpinionFeedback.class);
			context.startActivity(intent_10);
			((Activity) context).finish();
			break;
		case "cartFragment":// 跳转到购物车页面
			Intent intent_13 = new Intent();
			// The cart and user cases both open ManageFragment and differ only in the tabTo extra.
			intent_13.putExtra("tabTo", "cart");
			intent_13.setClass(context, ManageFragment.class);
			intent_13.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_13);
			((Activity) context).finish();
			break;
		case "LuckFragment":// 跳转到微信大转盘页面
			Intent intent_21 = new Intent(context, LuckPage.class);
			context.startActivity(intent_21);
			((Activity) context).finish();
			break;
		case "UserFragment":// 跳转到个人中心页面
			Intent intent_12 = new Intent();
			intent_12.putExtra("tabTo", "user");
			intent_12.setClass(context, ManageFragment.class);
			intent_12.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent_12);
			((Activity) context).finish();
			break;
		}
	}

	public static Intent getAppDetailSettingIntent(Context context) {
		Intent localIntent = new Intent();
		// NEW_TASK lets the returned intent be started from a non-Activity context.
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// API 9 and later open the system app-details page for this package through a package:
		// URI. Older versions name the settings component directly and pass the package name as an
		// extra. The two conditions together cover every SDK level.
		if (Build.VERSION.SDK_INT >= 9) {
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package",
					context.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= 8) {
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent
					.setClassName("com.android.settings",
							"com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName",
					context.getPackageName());
		}
		return localIntent;
	}
	// http请求
	public static void sendHttpRequest(final String address, final int num,
			final String way, final StringBuilder response,
			final Handler myHandler) {
		// Each call starts its own thread, so concurrent calls run in parallel and their replies
		// can arrive in any order. The caller's builder is filled on that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					// Connecting and reading each give up after 8 seconds, and the timeout ends in
					// the catch below.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					// 得到输入流，输入服务器返回的信息
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					String line;
					// readLine drops line breaks, so a multi-line body arrives as one joined
					// string.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					// The builder travels as the message obj, so a handler can tell which request
					// answered.
					Message message = new Message();
					message.what = num;
					message.obj = response;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// Any failure ends silently and sends no message, so the handler never learns
					// of it. This includes an error status of 400 or more, which makes
					// getInputStream throw.
					return;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
	public static void addTag(Context context, TagLayout tagLayout,JSONArray ary)
			throws JSONException {

		// Each element must be an object with a tagName string. A missing one throws
		// JSONException, and the tags added before it stay in the layout.
		for (int i = 0; i < ary.length(); i++) {
			final JSONObject jsonTag = ary.getJSONObject(i);
			TagTextView tagview = new TagTextView(context, tagLayout);
			tagview.setEllipsize(TextUtils.TruncateAt.END);
			// Text size is in sp and follows the user's font scale, while the height below is
			// fixed at 20 dip through dipToPx.
			tagview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tagview.setTextColor(0xffe41135);
			tagview.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.red_border_bg));
			tagview.setChecked(true);
			tagview.setGravity(Gravity.CENTER);
			int tagHeight = UiUtils.dipToPx(context, 20);
			tagview.setHeight(tagHeight);
			// Padding and the right margin of 10 are raw pixels, not dip, so the gaps between tags
			// look smaller on denser screens.
			tagview.setPadding(4, 0, 4, 0);
			tagview.setText(jsonTag.getString("tagName"));
			tagview.setSingleLine(true);
			ViewGroup.MarginLayoutParams lp = new ZLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.rightMargin = 10;
			lp.bottomMargin = 0;
			tagLayout.addView(tagview, lp);
		}
	}

	// 用户在其他设备登陆或者登陆过期，清空用户缓存信息，提示去登陆
	public static void reLogin(final Activity activity) {
		// Clears only the user key; userId and the other entries under userInfo are kept.
		SharedPreferences.Editor editorlogin = activity.getSharedPreferences("userInfo", 0).edit();
		editorlogin.putString("user", "");
		editorlogin.commit();
		// The calling activity is not finished, so it stays beneath the login screen that the
		// button starts.
		new AlertDialog.Builder(activity).setMessage("当前账号在其他设备登录或登录失效，请重新登录！")
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SharedPreferences.Editor editor = activity.getSharedPreferences("afterLogin", 0).edit();
						// Stores buyCart, a key page_chage also accepts, as the destination to use
						// after login.
						editor.putString("whichClass", "buyCart");
						editor.commit();
						activity.startActivity(new Intent(activity, LoginActivity.class));
					}
				}).show();
	}
}
