/*
 * Builds a product share card from product JSON stored in the "proInfo" preferences, then draws
 * the card layout into a bitmap so it can be saved to external storage or sent to WeChat (chat or
 * timeline) or Weibo. onCreate reads the system settings before initial(), because initial() uses
 * them to choose which price to show; it then registers both SDKs and wires the buttons. Each
 * export path hides the close and change-price controls while share_content is drawn. The
 * change-price button opens SharePriceChange, and onActivityResult writes the returned price into
 * the card.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.SharePicAdapter;
import com.cyvolin.yalong.bean.HomeNewsBean;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WbShareCallback so that Weibo results passed in through onNewIntent come back to the
 * onWbShare methods below.
 */
public class SharePageGoods extends Activity implements WbShareCallback {
	
	private ImageView share_to_weixin_btn;
	private ImageView share_to_weibo_btn;
	private ImageView close_share;
	private ImageView share_save_img;
	private ImageView share_to_pengyouquan_btn;
	private IWXAPI api;
	/**
	 * Created in regToWb() during onCreate; onNewIntent relies on it already existing when the
	 * Weibo client returns.
	 */
	private WbShareHandler shareHandler;
	
	/** 微博应用注册好的 appkey*/
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "http://www.share-redirect.example:9090/";
    /** 授权范围 */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
	/** 微信应用注册好的appid*/
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private RelativeLayout share_content;
	private ImageView share_pro_img;
	private WrapGridView proDetail_pic_list;
    /**
     * Filled only when the product has more than one image, with at most four entries, and then
     * handed to SharePicAdapter.
     */
    List<HomeNewsBean> realPhotoList = new ArrayList<HomeNewsBean>();
	private TextView share_pro_title;
	private TextView share_pro_explains;
	private TextView share_pro_price;
	
	/**
	 * 向微信注册应用
	 */
	private void regToWx() {
		// 通过 WXAPIFactory 工厂，获取 IWXAPI 的实例
		api = WXAPIFactory.createWXAPI(this, APP_ID);
		// 将应用注册到微信
		api.registerApp(APP_ID);
	}
	/**
	 * 向新浪微博注册应用
	 */
	private void regToWb() {
		shareHandler = new WbShareHandler(this);
		shareHandler.registerApp();
		shareHandler.setProgressColor(0xff33b5e5);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_page_goods);
		// If the stored settings string is empty or not valid JSON, systemSetObj stays null and
		// initial() sets no price text.
		mySystemPre = getSharedPreferences("mySystemPre", Activity.MODE_PRIVATE);
		//获取系统设置信息
		systemSet = mySystemPre.getString("systemSet", "");
		if (systemSet.length() != 0) {
			try {
				systemSetObj = new JSONObject(systemSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initial();
		regToWx();
		// The SDK is installed with the auth info before regToWb builds its share handler.
		WbSdk.install(this, new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE));
		regToWb();
		share_save_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// The controls are hidden while share_content is drawn into the bitmap and
					// shown again afterwards.
					close_share.setVisibility(View.GONE);
					share_change_price_btn.setVisibility(View.GONE);
					// 存放照片的文件夹
					String fileDir = Environment.getExternalStorageDirectory() + "/gangyan/";
					File file = new File(fileDir);
					if (!file.exists()) {// 如果文件夹不存在
						file.mkdirs();// 创建文件夹
					}
					
					// 判断sd卡是否可以使用
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

						Calendar calendar = new GregorianCalendar();
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
						// File names are 14-digit local timestamps, accurate to the second, with a
						// .png suffix.
						String datetime = format.format(calendar.getTime());
						Bitmap myBitmap = createViewBitmap(share_content);
						FileOutputStream out = null;
						try {
							// The controls are restored right after drawing and before the write,
							// so they reappear even if saving fails.
							close_share.setVisibility(View.VISIBLE);
							share_change_price_btn.setVisibility(View.VISIBLE);
							File mImageFile = new File(fileDir, datetime + ".png");
							out = new FileOutputStream(mImageFile);
							try {
								// 第一个参数代表照片的格式，后面一个数代表照片的质量，最大取值为100
								myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.flush();
							} finally {
								// The inner finally closes the stream even when compress or flush
								// throws. The outer catch then shows the failure toast.
								out.close();
							}
							UiUtils.showToast(SharePageGoods.this, "图片已经保存到手机");
							// 通知更新相册（不然相册中找不到图片）
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mImageFile)));

						} catch (Exception e) {
							// Any failure while writing or broadcasting is logged and reported
							// with a toast.
							e.printStackTrace();
							UiUtils.showToast(SharePageGoods.this, "图片保存失败");
						}

					}
			}
		});
		//分享到微信
		share_to_weixin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close_share.setVisibility(View.GONE);
				share_change_price_btn.setVisibility(View.GONE);
				// 存放照片的文件夹
				String fileDir = Environment.getExternalStorageDirectory() + "/gangyan/";
				File file = new File(fileDir);
				if (!file.exists()) {// 如果文件夹不存在
					file.mkdirs();// 创建文件夹
				}
				
				// 判断sd卡是否可以使用
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					Calendar calendar = new GregorianCalendar();
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					String datetime = format.format(calendar.getTime());
					Bitmap myBitmap = createViewBitmap(share_content);
					FileOutputStream out = null;
					try {
						File mImageFile = new File(fileDir, datetime + ".png");
						out = new FileOutputStream(mImageFile);
						try {
							// 第一个参数代表照片的格式，后面一个数代表照片的质量，最大取值为100
							myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(SharePageGoods.this, "com.cyvolin.yalong.fileProvider", mImageFile);
						} else {
							uri = Uri.fromFile(mImageFile);
						}
						close_share.setVisibility(View.VISIBLE);
						share_change_price_btn.setVisibility(View.VISIBLE);
						Intent intent = new Intent();
						// The chat share screen is targeted by explicit component. The timeline
						// handler below differs only in the component class.
						ComponentName comp = new ComponentName("com.tencent.mm",
								"com.tencent.mm.ui.tools.ShareImgUI");
						intent.setComponent(comp);
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.setType("image/*");
						startActivity(Intent.createChooser(intent, "分享图片"));
						// The share page closes once the chooser has been started.
						finish();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
		//分享到微博
		share_to_weibo_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close_share.setVisibility(View.GONE);
				share_change_price_btn.setVisibility(View.GONE);
				// 1. 初始化微博的分享消息
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				// Weibo gets a freshly drawn bitmap plus the first explains string, and no file is
				// written. The result arrives later through onNewIntent, and onResume shows the
				// hidden controls again when the user returns.
				weiboMessage.imageObject = getImageObj();
				weiboMessage.textObject = getTextObj(explains);
				// 2. 初始化从第三方到微博的消息请求
				shareHandler.shareMessage(weiboMessage, false);
			}
		});
		//分享到朋友圈
		share_to_pengyouquan_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close_share.setVisibility(View.GONE);
				share_change_price_btn.setVisibility(View.GONE);
				// 存放照片的文件夹
				String fileDir = Environment.getExternalStorageDirectory() + "/gangyan/";
				File file = new File(fileDir);
				if (!file.exists()) {// 如果文件夹不存在
					file.mkdirs();// 创建文件夹
				}
				
				// 判断sd卡是否可以使用
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					Calendar calendar = new GregorianCalendar();
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					String datetime = format.format(calendar.getTime());
					Bitmap myBitmap = createViewBitmap(share_content);
					FileOutputStream out = null;
					try {
						File mImageFile = new File(fileDir, datetime + ".png");
						out = new FileOutputStream(mImageFile);
						try {
							// 第一个参数代表照片的格式，后面一个数代表照片的质量，最大取值为100
							myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(SharePageGoods.this, "com.cyvolin.yalong.fileProvider", mImageFile);
						} else {
							uri = Uri.fromFile(mImageFile);
						}
						close_share.setVisibility(View.VISIBLE);
						share_change_price_btn.setVisibility(View.VISIBLE);
						Intent intent = new Intent();
						ComponentName comp = new ComponentName("com.tencent.mm",
								"com.tencent.mm.ui.tools.ShareToTimeLineUI");
						intent.setComponent(comp);
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.setType("image/*");
						startActivity(Intent.createChooser(intent, "分享图片"));
						finish();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
		close_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		share_change_price_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SharePageGoods.this, SharePriceChange.class);
				// Request code 1 is matched in onActivityResult together with result code 2, which
				// SharePriceChange sets only when a price is confirmed.
				startActivityForResult(intent, 1);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling in SharePriceChange returns no result and leaves the price unchanged. The
		// text is parsed to a double, so "12.5" shows as "￥ 12.5" and "12" shows as "￥ 12.0".
		if (requestCode == 1 && resultCode == 2) {
			//获取用户输入的修改后的价格
			String content = data.getStringExtra("data");
			double price = Double.parseDouble(content);
			//更新价格
			share_pro_price.setText("￥ " + price);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the controls again that the share handlers hide, for example after returning from
		// Weibo.
		close_share.setVisibility(View.VISIBLE);
		share_change_price_btn.setVisibility(View.VISIBLE);
	}
	/**
	 * 初始化控件
	 */
	private void initial() {
		share_to_weixin_btn = (ImageView) findViewById(R.id.share_to_weixin_btn);
		share_to_weibo_btn = (ImageView) findViewById(R.id.share_to_weibo_btn);
		close_share = (ImageView) findViewById(R.id.close_share);
		share_save_img = (ImageView) findViewById(R.id.share_save_img);
		share_to_pengyouquan_btn = (ImageView) findViewById(R.id.share_to_pengyouquan_btn);
		share_pro_img = (ImageView) findViewById(R.id.share_pro_img);
		share_pro_title = (TextView) findViewById(R.id.share_pro_title);
		share_change_price_btn = (TextView) findViewById(R.id.share_change_price_btn);
		share_pro_explains = (TextView) findViewById(R.id.share_pro_explains);
		share_pro_price = (TextView) findViewById(R.id.share_pro_price);
		share_content = (RelativeLayout) findViewById(R.id.share_content);
		myProPre = getSharedPreferences("proInfo", Activity.MODE_PRIVATE);
		proDetail_pic_list = (WrapGridView) findViewById(R.id.proDetail_pic_list);
		//获取商品的信息
		String proData = myProPre.getString("proData", "");
		try {
			// If proData is empty or invalid, the JSONException is caught and the rest of the card
			// is left as the layout defines it. If goodinfo or goodimages is missing, the opt
			// calls return null, and the resulting NullPointerException is caught the same way.
			proObj = new JSONObject(proData);
			JSONArray realPhotos = proObj.optJSONObject("goodinfo").optJSONArray("goodimages");
            // Two or more images replace the single image view with a grid capped at four: 6
            // images give l = 4, 3 give l = 3. With exactly one image, index 0 is loaded by
            // Picasso. With zero, getString(0) throws and the catch below skips the title,
            // explains and price.
            if (realPhotos.length()>1) {
            	share_pro_img.setVisibility(View.GONE);
            	proDetail_pic_list.setVisibility(View.VISIBLE);
            	int l;
                if (realPhotos.length() > 4) {
                    l = 4;
                }else {
                    l = realPhotos.length();
                }
                for (int i = 0; i < l; i++) {
                    HomeNewsBean newsBean = new HomeNewsBean();
                    try {
                        // A bad entry is logged, but its bean is still added with no URL, so the
                        // grid keeps l items.
                        newsBean.proDetailRealImgUrl = realPhotos.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    realPhotoList.add(newsBean);
                }
                SharePicAdapter adapterRealPic = new SharePicAdapter(this, realPhotoList,proDetail_pic_list);
                proDetail_pic_list.setAdapter(adapterRealPic);
            }else {
            	share_pro_img.setVisibility(View.VISIBLE);
            	proDetail_pic_list.setVisibility(View.GONE);
            	Picasso.with(this).load(proObj.optJSONObject("goodinfo").optJSONArray("goodimages").getString(0)).into(share_pro_img);
            }
            share_pro_title.setText(proObj.optJSONObject("goodinfo").optString("title"));
			// Only the first explains entry is used. It is kept in the field so that the Weibo
			// share can send it as text.
			explains = proObj.optJSONObject("goodinfo").optJSONArray("explains").getString(0);
			share_pro_explains.setText(explains);
			// shipWay 2 shows priceApp and 3 shows priceOverseaVAT. Any other value, or missing
			// settings, leaves the price text unchanged. optDouble gives NaN when the field is
			// absent.
			if (systemSetObj != null && systemSetObj.optInt("shipWay")==2) {
				share_pro_price.setText("￥ " + proObj.optJSONObject("goodinfo").optDouble("priceApp"));
			}else if (systemSetObj != null && systemSetObj.optInt("shipWay")==3) {
				share_pro_price.setText("￥ " + proObj.optJSONObject("goodinfo").optDouble("priceOverseaVAT"));
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
     * 创建图片分享对象。<br>
     */
    private ImageObject getImageObj() {
    	// Draws share_content at its current laid-out size. The Weibo handler calls this after
    	// hiding the controls.
    	ImageObject imageObject = new ImageObject();
        Bitmap bitmap = createViewBitmap(share_content);
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject getTextObj(String explain) {
        TextObject textObject = new TextObject();
        textObject.text = explain;
        return textObject;
    }
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；结果通过 WbShareCallback 的回调方法返回
        shareHandler.doResultIntent(intent, this);
    }

	/**
	 * Success closes the page. Failure keeps it open, and cancel does nothing.
	 */
	@Override
	public void onWbShareSuccess() {
		UiUtils.showToast(this, "分享到微博成功~");
		finish();
	}

	@Override
	public void onWbShareFail() {
		UiUtils.showToast(this, "对不起，分享失败~");
	}

	@Override
	public void onWbShareCancel() {
		
	}
    /**
     * 分享纯图片。
     *
     * @param flag {@link SendMessageToWX.Req#WXSceneSession} or {@link SendMessageToWX.Req#WXSceneTimeline}
     */
    public void shareToWeChat(int flag) {
        // Sends the snapshot through the WeChat SDK request instead of an intent, with a 100x100
        // thumbnail. The full bitmap is recycled right after scaling, and bmpToByteArray recycles
        // the thumbnail.
        Bitmap bitmap = createViewBitmap(share_content);
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // 设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current epoch milliseconds.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // flag == SendMessageToWX.Req.WXSceneSession == 分享给微信好友
        // flag == SendMessageToWX.Req.WXSceneTimeline == 分享给朋友圈
        req.scene = flag;
        api.sendReq(req);
        finish();
    }
    /**
     * 根据当前的View生成图片
     *
     * @param view view
     * @return Bitmap
     */
    public Bitmap createViewBitmap(View view) {
        // getWidth and getHeight are zero before layout, and createBitmap rejects zero sizes, so
        // this only works on a view that has been measured, as it is in the click handlers.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    /**
     * 把Bitmap对象转换成byte[]数组
     *
     * @param bmp         bmp
     * @param needRecycle 是否需要回收bmp
     * @return byte[]
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens after compress, so when needRecycle is true the caller must not use
        // bmp again.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * 构造一个用于请求的唯一标识
     *
     * @param type 分享的内容类型
     * @return 唯一字符串
     */
    private String buildTransaction(String type) {
        // A null type gives the millisecond count on its own.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
	private JSONObject proObj;
	private SharedPreferences myProPre;
	private TextView share_change_price_btn;
    SharedPreferences mySystemPre;
	private String systemSet;
	/**
	 * Stays null when no system settings are stored or they fail to parse. Both price branches in
	 * initial() check for this.
	 */
	private JSONObject systemSetObj;
	/**
	 * Starts empty, so the Weibo text is empty if initial() fails before reading explains.
	 */
	private String explains = "";
}
