/*
 * Shows one lucky-draw activity, lets the signed-in user spend a draw chance, and lists the
 * winners once the draw has opened. onCreate reads the draw id from the intent and wires the click
 * handlers. onResume asks for the detail, and the shared handler renders it differently for each
 * status code. Joining sends a PUT and, on success, requests the detail again so the chance count
 * and qualification id refresh. Each toast shown through errorAlertShow is hidden by a log_err_out
 * message posted two seconds later. Request results, the current qualification and prize ids and
 * the expand state live in fields shared by the listeners and the handler.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.CircleImageView;
import com.cyvolin.yalong.utils.UiUtils;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckDetail extends Activity {

	private String baseUrl;
	private String appkey;
	private StringBuilder luckDetailResponce; // 活动详情
	private String luckId;
	/**
	 * Id of the first remaining draw chance; empty means the user has none. Cleared on every
	 * detail parse and set again only for status 3, so a stale id never survives a refresh.
	 */
	private String qualificationId = ""; // 抽奖机会id
	/**
	 * Id of the user's win record, set only when a prize exists and has not been received; it
	 * gates opening the prize-code screen.
	 */
	private String zhongjiangId = ""; // 中奖id
	private StringBuilder luckJoinResponce; // 抽奖结果
	private String userId; // 用户id
	
	private TextView title_name;
	private ImageView message_back_btn; // 返回
	
	private LinearLayout log_err_hint;
	private ImageView toast_icon;
	private TextView err_con;
	
	private TextView luck_more_text; // 展开列表文字
	private RelativeLayout luck_subTitle_box;// 子标题
	private LinearLayout no_canyu, has_zhongjiang, no_zhongjiang; // 参与和中奖情况
	private TextView luck_in_all_no;
	
	private TextView luck_invite;
	private TextView luck_sytimes;
	private LinearLayout no_kaijiang_box, has_kaijiang_box; // 开奖或未开奖
	private LinearLayout luck_in_list; // 中奖名单列表
	private LinearLayout luck_more_in; // 查看更多
	private TextView luck_level_in;
	private TextView luck_in_all;
	private TextView luck_num_look;
	private JSONArray luckDrawInfos; // 参与记录
	
	private ImageView luck_list_img;
	private ImageView luck_more_in_icon;
	private TextView luck_number;
	private TextView luck_status;
	private TextView luck_title;
	private TextView luck_rule;
	private ImageView luck_tag;
	private TextView luck_subTitle;
	private TextView luck_time;
	private TextView luck_joinCount;
	private View luck_line;

	/**
	 * True for statuses 3 and 4. The invite button acts only while it is true.
	 */
	private boolean luckStart = false; // 是否开始抽奖
	private boolean hasReceiveFlag = false;
	private boolean isOpen = false; // 是否展开中奖名单
	/**
	 * Guards against a second join request while one is in flight. Set on tap, cleared when the
	 * join reply is handled and again in onResume.
	 */
	private boolean joining = false; // 抽奖请求进行中
	
	private final int openNum = 2;
	/**
	 * The message codes must stay distinct, because the handler tells replies and the toast-hide
	 * timer apart by msg.what alone.
	 */
	private final int luckDetailStatus = 1;
	private final int luckJoinStatus = 2;
	private final int log_err_out = 20;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.luck_detail);

		baseUrl = this.getResources().getString(R.string.baseurl);
		appkey = this.getResources().getString(R.string.appkey);
		// The draw id is required: both the detail URL and the join URL embed it.
		luckId = getIntent().getExtras().getString("luckId");
		init();

		message_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		luck_invite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Status 4 also sets luckStart, but qualificationId is then empty because only
				// status 3 fills it. A tap after the draw therefore shows the no-chances toast
				// instead of sending a request.
				if(luckStart && !joining){
					if(!qualificationId.equals("")){
						joining = true;
						// A fresh buffer for each join, so the handler never reads text left over
						// from an earlier reply.
						luckJoinResponce = new StringBuilder();
						String joinLuckDetailtUrl = baseUrl + "/luckdrawinfo/add?appkey=" + appkey + "&luckdrawId=" + luckId + "&qualificationId=" + qualificationId;
						 UiUtils.sendHttpRequest(joinLuckDetailtUrl, luckJoinStatus, "PUT", 
								 luckJoinResponce, myHandler);
					}else{
						errorAlertShow("對不起，您抽獎機會用光了", false);
						Message message1 = new Message();
						message1.what = log_err_out;
						myHandler.sendMessageDelayed(message1, 2000); 
					}
				}
			}
		});
		
		luck_num_look.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Opens the prize-code screen only for an unreceived win, since zhongjiangId is
				// non-empty only in that branch of status 4.
				if(!hasReceiveFlag && !zhongjiangId.equals("")){
					Intent intent = new Intent(LuckDetail.this, LuckReceiveNum.class);
					Bundle bundle = new Bundle();
					bundle.putString("luckId", zhongjiangId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		luck_more_in.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The flag is flipped before the rebuild, so the list and the toggle's label and
				// icon always match the new state. The rows come from the last fetched winner
				// list.
				isOpen = !isOpen;
				try {
					zhankai(isOpen, luckDrawInfos);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void init() {
		luck_more_text = (TextView) findViewById(R.id.luck_more_text);
		luck_subTitle_box = (RelativeLayout) findViewById(R.id.luck_subTitle_box);
		
		no_canyu = (LinearLayout)  findViewById(R.id.no_canyu);
		has_zhongjiang = (LinearLayout)  findViewById(R.id.has_zhongjiang);
		no_zhongjiang = (LinearLayout)  findViewById(R.id.no_zhongjiang);
		luck_in_all_no = (TextView)  findViewById(R.id.luck_in_all_no);
		
		toast_icon = (ImageView) findViewById(R.id.toast_icon);
		luck_invite = (TextView) findViewById(R.id.luck_invite);
		luck_sytimes = (TextView) findViewById(R.id.luck_sytimes);
		no_kaijiang_box = (LinearLayout) findViewById(R.id.no_kaijiang_box);
		has_kaijiang_box = (LinearLayout) findViewById(R.id.has_kaijiang_box);
		luck_in_list = (LinearLayout) findViewById(R.id.luck_in_list);
		luck_more_in = (LinearLayout) findViewById(R.id.luck_more_in);
		luck_level_in = (TextView) findViewById(R.id.luck_level_in);
		luck_in_all = (TextView) findViewById(R.id.luck_in_all);
		luck_num_look = (TextView) findViewById(R.id.luck_num_look);

		luck_list_img = (ImageView) findViewById(R.id.luck_list_img);
		luck_more_in_icon = (ImageView) findViewById(R.id.luck_more_in_icon);
		luck_number = (TextView) findViewById(R.id.luck_number);
		luck_status = (TextView) findViewById(R.id.luck_status);
		luck_title = (TextView) findViewById(R.id.luck_title);
		luck_rule = (TextView) findViewById(R.id.luck_rule);
		luck_tag = (ImageView) findViewById(R.id.luck_tag);
		luck_subTitle = (TextView) findViewById(R.id.luck_subTitle);
		luck_line  = (View) findViewById(R.id.luck_line);
		luck_time = (TextView) findViewById(R.id.luck_time);
		luck_joinCount = (TextView) findViewById(R.id.luck_joinCount);
		
		title_name = (TextView) this.findViewById(R.id.message_title_name);
		title_name.setText("活動詳情");
		message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
		log_err_hint = (LinearLayout) findViewById(R.id.log_err_hint);
		err_con = (TextView) findViewById(R.id.err_con);
	}
	
	protected void onResume() {
		super.onResume();
		// Clears a join guard that may have been left set when the screen was left mid-request.
		joining = false;
		TCAgent.onPageStart(this, "抽奖详情");
		SharedPreferences myPre = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		String user = myPre.getString("user", "");
		// The detail is fetched only when a "user" entry is stored. Otherwise the views keep their
		// layout defaults.
		if (!user.equals("")) {
			userId = myPre.getString("userId", "");
			luckDetailResponce = new StringBuilder();
			String getLuckDetailtUrl = baseUrl + "/luckdraw/appdetail?appkey=" + appkey + "&userId=" + userId  + "&id=" + luckId;
			UiUtils.sendHttpRequest(getLuckDetailtUrl, luckDetailStatus, "GET", luckDetailResponce, myHandler);
		}
	}

	/**
	 * The handler is created on the activity's thread, so every view update below runs on the UI
	 * thread. It reads the same StringBuilder that was handed to UiUtils.sendHttpRequest for that
	 * request code.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			String data;
			switch (msg.what) {
			case luckDetailStatus:
				try {
					data = luckDetailResponce.toString();
					JSONObject jsonObject = new JSONObject(data);
					// optInt returns 0 when "result" is absent, so only an explicit nonzero result
					// skips rendering.
					int result = jsonObject.optInt("result");
					if (result == 0) {
						qualificationId = "";
						zhongjiangId = "";
						JSONObject luckDraw = jsonObject.optJSONObject("luckDraw");
						String imgPath = luckDraw.optString("imgpath");
						Picasso.with(LuckDetail.this)
						.load(imgPath)
						.placeholder(R.drawable.zheng_zhangwei)
						.into(luck_list_img);
						luck_number.setText(luckDraw.optString("number"));
						
						int luck_status_no = luckDraw.optInt("status");
						String statusTx = "";
						String timeTx = "";
						String joinCount = "";
						int statusImgId = 0;
						// Gray is the default, and statuses 2, 3 and 4 override it with their own
						// colours.
						luck_time.setTextColor(0xff999999);
						// A status outside 1 to 4 leaves the tag resource at 0 and the status,
						// time and join texts empty.
						switch(luck_status_no){
							case 1:
								luckStart = false;
								luck_sytimes.setText("- 本期抽獎暫未開始  -");
								luck_in_all_no.setText("已有0人參與");
								has_kaijiang_box.setVisibility(View.GONE);
								no_kaijiang_box.setVisibility(View.VISIBLE);
								statusTx = "未開始";
								timeTx = luckDraw.optString("drawTime") + "活動開始";
								statusImgId = R.drawable.luck_tag_wks;
								luck_line.setVisibility(View.GONE);
							break;
							// Status 2 matches status 1 except for a gray invite background and a
							// blue time colour.
							case 2:
								luckStart = false;
								luck_sytimes.setText("- 本期抽獎暫未開始  -");
								luck_invite.setBackgroundResource(R.drawable.gray_radius_btn_bg);
								luck_in_all_no.setText("已有0人參與");
								has_kaijiang_box.setVisibility(View.GONE);
								no_kaijiang_box.setVisibility(View.VISIBLE);
								statusTx = "未開始";
								timeTx = luckDraw.optString("drawTime") + "活動開始";
								statusImgId = R.drawable.luck_tag_wks;
								luck_time.setTextColor(0xff1fb6fd);
								luck_line.setVisibility(View.GONE);
							break;
							case 3:
								luckStart = true;
								// The number of remaining chances is the length of
								// luckDrawQualifications. Only the first entry's id is used for
								// the next join.
								luck_sytimes.setText("- 本期您還有" + luckDraw.optJSONArray("luckDrawQualifications").length() + "次抽獎機會  -");
								if(!luckDraw.isNull("luckDrawQualifications")){
									if(luckDraw.optJSONArray("luckDrawQualifications").length() > 0){
										qualificationId = luckDraw.optJSONArray("luckDrawQualifications").getJSONObject(0).optString("id");
									}
								}
								luck_time.setTextColor(0xffe31436);
								luck_joinCount.setTextColor(0xffe31436);
								luck_in_all_no.setText("已有" + luckDraw.optInt("totalDrawCount") + "人參與");
								has_kaijiang_box.setVisibility(View.GONE);
								no_kaijiang_box.setVisibility(View.VISIBLE);
								statusTx = "進行中";
								timeTx = luckDraw.optString("openTime") + "自動開獎";
								statusImgId = R.drawable.luck_tag_ks;
								joinCount = "已參與" + luckDraw.optInt("joinCount") + "次";
								luck_line.setVisibility(View.VISIBLE);
							break;
							case 4:
								luck_time.setTextColor(0xff999999);
								luck_joinCount.setTextColor(0xff999999);
								luckStart = true;
								joinCount = "已參與" + luckDraw.optInt("joinCount") + "次";
								// luckDrawInfo is the current user's own result; when it is absent
								// the not-joined panel is shown.
								if(!jsonObject.isNull("luckDrawInfo")){
									JSONObject luckDrawInfo = jsonObject.optJSONObject("luckDrawInfo");
									// A negative luckdrawPrizeId means the user joined without
									// winning. Zero or above means a prize, whose level is shown
									// as a Chinese numeral.
									if(luckDrawInfo.optInt("luckdrawPrizeId") < 0){
										has_zhongjiang.setVisibility(View.GONE);
										no_zhongjiang.setVisibility(View.VISIBLE);
										no_canyu.setVisibility(View.GONE);
									}else{
										has_zhongjiang.setVisibility(View.VISIBLE);
										no_zhongjiang.setVisibility(View.GONE);
										no_canyu.setVisibility(View.GONE);
										luck_level_in.setText("恭喜您獲得" + level(luckDrawInfo.optInt("level")) + "等獎！");
										// With receiveFlag 1 the button turns gray, and the click
										// listener ignores it because hasReceiveFlag is true.
										if(luckDrawInfo.optInt("receiveFlag") == 1){
											hasReceiveFlag = true;
											joinCount = "獎品已領取";
											luck_num_look.setText("獎品已領取");
											luck_num_look.setBackgroundResource(R.drawable.luck_to_num_bg_gray);
										}else{
											zhongjiangId = luckDrawInfo.optInt("id") + "";
											hasReceiveFlag = false;
											luck_num_look.setText("查看領獎碼");
											luck_num_look.setBackgroundResource(R.drawable.luck_to_num_bg);
											try {
												// The claim deadline is parsed and compared with the
												// server's nowtime. For example, a nowtime later
												// than the parsed deadline labels the prize as
												// expired, and otherwise as waiting in red. If
												// parsing fails, joinCount keeps the "joined N
												// times" text.
												long lastObtainTime = UiUtils.dateToStamp(luckDraw.optString("lastObtainTime"));
												if(jsonObject.optLong("nowtime") > lastObtainTime){
													joinCount = "過期未領取";
												}else{
													luck_joinCount.setTextColor(0xffe31436);
													joinCount = "獎品待領取";
												}
											} catch (ParseException e) {
												e.printStackTrace();
											}
											if(hasReceiveFlag){
												joinCount = "獎品已領取";
											}
										}
									}
								}else{
									has_zhongjiang.setVisibility(View.GONE);
									no_zhongjiang.setVisibility(View.GONE);
									no_canyu.setVisibility(View.VISIBLE);
								}
								if(!luckDraw.isNull("luckDrawInfos")){
									luckDrawInfos = luckDraw.optJSONArray("luckDrawInfos");
									// The expand toggle appears only for three or more records,
									// because the collapsed list already shows two.
									if(luckDrawInfos.length() < 3){
										luck_more_in.setVisibility(View.GONE);
									}else{
										luck_more_in.setVisibility(View.VISIBLE);
									}
									if(luckDrawInfos.length() > 0){
										zhankai(isOpen,luckDrawInfos);
									}
								}else{
									luck_in_list.removeAllViews();
								}
								// The thank-you count uses the draw's totalDrawCount, not the
								// length of the winner list.
								luck_in_all.setText("感謝" + luckDraw.optInt("totalDrawCount") + "人參與");
								has_kaijiang_box.setVisibility(View.VISIBLE);
								no_kaijiang_box.setVisibility(View.GONE);
								statusTx = "已開獎";
								timeTx = luckDraw.optString("openTime") + "已開獎";
								statusImgId = R.drawable.luck_tag_ykj;
								luck_line.setVisibility(View.VISIBLE);
							break;
						}
						luck_tag.setImageResource(statusImgId);
						luck_status.setText(statusTx);
						luck_title.setText(luckDraw.optString("title"));
						
						// optString returns "" for a missing subTitle, so a missing and an empty
						// subtitle both hide the box.
						if(luckDraw.optString("subTitle").equals("")){
							luck_subTitle_box.setVisibility(View.GONE);
						}else{
							luck_subTitle_box.setVisibility(View.VISIBLE);
							luck_subTitle.setText(luckDraw.optString("subTitle"));
						}
						luck_time.setText(timeTx);
						luck_joinCount.setText(joinCount);
						luck_rule.setText(luckDraw.optString("rule"));
					}
				} catch (JSONException e) {
				}
			    break;
			case luckJoinStatus:
				// Cleared before parsing, so another tap is allowed whatever the outcome.
				joining = false;
				try {
					data = luckJoinResponce.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");
					if (result == 0) {
						
						errorAlertShow("參與成功", true);
						Message message1 = new Message();
						message1.what = log_err_out;
						myHandler.sendMessageDelayed(message1, 2000); 
						// A new detail request refreshes the remaining-chance text and
						// qualificationId after a successful join.
						luckDetailResponce = new StringBuilder();
						String getLuckDetailtUrl = baseUrl + "/luckdraw/appdetail?appkey=" + appkey + "&userId=" + userId  + "&id=" + luckId;
						UiUtils.sendHttpRequest(getLuckDetailtUrl, luckDetailStatus, "GET", 
								luckDetailResponce, myHandler);
					}else{
						errorAlertShow(jsonObject.optString("msg"), false);
						Message message1 = new Message();
						message1.what = log_err_out;
						myHandler.sendMessageDelayed(message1, 2000); 
					}
				} catch (Exception e) {
					errorAlertShow("參與失敗，請稍後再試", false);
					Message message1 = new Message();
					message1.what = log_err_out;
					myHandler.sendMessageDelayed(message1, 2000); 
				}
			    break;
			case log_err_out:
				errorAlertHide();
			    break;
			}
		}
	};
	
	/**
	 * Maps levels 1 to 10 to Chinese numerals. Any other value gives "", so the label would read
	 * only the suffix.
	 */
	private String level(int level){
		String levelName = "";
		switch(level){
			case 1:
				levelName = "一";
			break;
			case 2:
				levelName = "二";
			break;
			case 3:
				levelName = "三";
			break;
			case 4:
				levelName = "四";
			break;
			case 5:
				levelName = "五";
			break;
			case 6:
				levelName = "六";
			break;
			case 7:
				levelName = "七";
			break;
			case 8:
				levelName = "八";
			break;
			case 9:
				levelName = "九";
			break;
			case 10:
				levelName = "十";
			break;
		}
		return levelName;
	}
	
	/**
	 * Rebuilds the winner rows from scratch each call. Expanded shows every record; collapsed
	 * shows at most the first two.
	 */
	private void zhankai(boolean isZK,JSONArray list) throws JSONException{
		
		luck_in_list.removeAllViews();
		if(isZK){
			luck_more_text.setText("收起");
			luck_more_in_icon.setImageResource(R.drawable.luck_shouqi);
			// lastLevel puts the level label only on the first row of each run of equal levels.
			// For example, levels 1, 1, 2 produce "一等獎", blank, "二等獎". Because it starts at 0,
			// rows with level 0 get no label.
			int lastLevel = 0;
			for(int i=0; i<list.length(); i++){
				JSONObject luckDrawInfosItem =  list.getJSONObject(i);
				View view = LayoutInflater.from(this).inflate(R.layout.luck_has_zj_item, null);
				TextView luck_in_list_level = (TextView) view.findViewById(R.id.luck_in_list_level);
				CircleImageView userHeadPic = (CircleImageView) view.findViewById(R.id.userHeadPic);
				TextView luck_in_list_phone = (TextView) view.findViewById(R.id.luck_in_list_phone);
				if(lastLevel == luckDrawInfosItem.optInt("level")){
					luck_in_list_level.setText("");
				}else{
					lastLevel = luckDrawInfosItem.optInt("level");
					luck_in_list_level.setText(level(luckDrawInfosItem.optInt("level")) + "等獎");
				}
				Picasso.with(this)
				.load(luckDrawInfosItem.optJSONObject("user").optString("image"))
				.placeholder(R.drawable.zheng_zhangwei)
				.into(userHeadPic);
				// 手机号中间四位打码
				luck_in_list_phone.setText( luckDrawInfosItem.optJSONObject("user").optString("phoneNumber").substring(0, 3) 
						+ "****" + luckDrawInfosItem.optJSONObject("user").optString("phoneNumber").substring(7, 11));
				luck_in_list.addView(view);
			}
		}else{
			luck_more_text.setText("展開更多");
			luck_more_in_icon.setImageResource(R.drawable.luck_zhankai);
			int lastLevel = 0;
			// Same row building as above, but capped at two rows.
			for(int i=0; i<list.length() && i < 2; i++){
				JSONObject luckDrawInfosItem = list.getJSONObject(i);
				View view = LayoutInflater.from(this).inflate(R.layout.luck_has_zj_item, null);
				TextView luck_in_list_level = (TextView) view.findViewById(R.id.luck_in_list_level);
				CircleImageView userHeadPic = (CircleImageView) view.findViewById(R.id.userHeadPic);
				TextView luck_in_list_phone = (TextView) view.findViewById(R.id.luck_in_list_phone);
				if(lastLevel == luckDrawInfosItem.optInt("level")){
					luck_in_list_level.setText("");
				}else{
					lastLevel = luckDrawInfosItem.optInt("level");
					luck_in_list_level.setText(level(luckDrawInfosItem.optInt("level")) + "等獎");
				}
				Picasso.with(this)
				.load(luckDrawInfosItem.optJSONObject("user").optString("image"))
				.placeholder(R.drawable.zheng_zhangwei)
				.into(userHeadPic);
				// 手机号中间四位打码
				luck_in_list_phone.setText( luckDrawInfosItem.optJSONObject("user").optString("phoneNumber").substring(0, 3) 
						+ "****" + luckDrawInfosItem.optJSONObject("user").optString("phoneNumber").substring(7, 11));
				luck_in_list.addView(view);
			}
		}
		
	}
	
	/**
	 * Shows the overlay toast with a success or hint icon at 0.9 alpha. Callers post log_err_out
	 * two seconds later to hide it.
	 */
	private void errorAlertShow(String text, boolean suc) {
		if (suc) {
			toast_icon.setImageResource(R.drawable.toast_success);
		} else {
			toast_icon.setImageResource(R.drawable.tishi);
		}
		err_con.setText(text);
		log_err_hint.setVisibility(View.VISIBLE);
		log_err_hint.setAlpha(0.9f);
	}
	
	private void errorAlertHide() {
		log_err_hint.setVisibility(View.GONE);
	}

	/**
	 * Ends the analytics page that onResume started, using the same page name.
	 */
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "抽奖详情");
	}
}
