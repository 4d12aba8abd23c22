/*
 * Lets a user claim a lucky-draw entry by typing the sales order number from a store receipt.
 * onCreateView inflates the layout, sizes the scroll box to the screen, and wires the back and
 * submit buttons. onResume reads the stored userId, which the submit button then puts into a PUT
 * request together with the order number. The reply goes through a per-request Handler into
 * myHandler. On success myHandler clears the input and passes the reply's message and first draw
 * id to LuckPage.luckSuccess; on failure it shows an error hint and later hides it with a delayed
 * message.
 */
package com.cyvolin.yalong.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuckInviteFragment extends Fragment{
	private ImageView message_back_btn;
	private TextView luck_invite_text;
	private TextView message_title_name;
	private ScrollView luck_scroll_box;
	private EditText luck_num_inter;
	private TextView luck_sure_btn;
	private LinearLayout log_err_hint;
	private TextView err_con;//log_err_hint顯示的內容
	/**
	 * Message code for the submit reply; it is also the case label in myHandler.
	 */
	private final int luckInviteStatus=1;
	private StringBuilder luckInviteResponce;
	private String baseUrl, appkey; 
	private String user;
	/**
	 * Message code for hiding the error hint; it differs from luckInviteStatus, so both kinds of
	 * message share myHandler.
	 */
	private final int log_err_out=20;
	/**
	 * Loaded in onResume from the userInfo preferences; if nothing is stored it stays empty and is
	 * sent as "userId=".
	 */
	private String userId = "";
	private int Height = 0;
	private int Width = 0;
	private int statusBarHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.luck_invite_fragment, container, false);
		baseUrl = getActivity().getResources().getString(R.string.baseurl);
		appkey = getActivity().getResources().getString(R.string.appkey);
		message_back_btn=(ImageView)view.findViewById(R.id.message_back_btn);
		luck_invite_text=(TextView)view.findViewById(R.id.luck_invite_text);
		message_title_name=(TextView)view.findViewById(R.id.message_title_name);
		luck_scroll_box=(ScrollView)view.findViewById(R.id.luck_scroll_box);
		luck_num_inter=(EditText)view.findViewById(R.id.luck_num_inter);
		luck_sure_btn=(TextView)view.findViewById(R.id.luck_sure_btn);
        log_err_hint = (LinearLayout) view.findViewById(R.id.log_err_hint);
		err_con = (TextView) view.findViewById(R.id.err_con);
		//顶部标题文本
		message_title_name.setText("獲取抽獎機會");
		String text="門店訂單輸入小票上的<font color='#e31436'>銷售單號</font>以獲取參與資格";
		luck_invite_text.setText(Html.fromHtml(text));
		
		//屏高
		getScreenWidthAndHeight();
		// The scroll box fills the screen minus the status bar and a 96dp band; e.g. 1920 px - 72
		// px - 288 px (96dp at density 3) = 1560 px.
		int view_height = Height - statusBarHeight - UiUtils.dipToPx(getActivity(),96);
		ViewGroup.LayoutParams para = luck_scroll_box.getLayoutParams();
		para.height = view_height;
		luck_scroll_box.setLayoutParams(para);
	
		message_back_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
			
		});		
		
		luck_sure_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String val=luck_num_inter.getText().toString();
				// Input shorter than 10 characters only shows a toast and sends nothing; any
				// characters count, not just digits.
				if(val.length()>=10){
					// A fresh builder is made for each submission, and each reply is handled
					// with the builder of its own request.
					luckInviteResponce=new StringBuilder();
					final StringBuilder response=luckInviteResponce;
					// Only the typed number goes through Uri.encode, so characters such as '&' or
					// spaces in it cannot split the query; appkey and userId are inserted as they
					// are.
					String qualificationUrl=baseUrl+"/luckdrawqualification/storeadd?"+"appkey="+appkey+"&userId="+userId+"&outOrderNo="+Uri.encode(val);
					UiUtils.sendHttpRequest(qualificationUrl, luckInviteStatus, "PUT", response, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// myHandler reads the field, not the local, so the field is pointed
							// back at this request's builder before the reply is handed on.
							luckInviteResponce=response;
							myHandler.handleMessage(msg);
						}
					});
				}else{
					UiUtils.showToast(getActivity(),"請填寫正確的銷售單號");
				}	
			}	
		});
		
		return view;
	}
	
	//获取当前屏幕宽高
	private void getScreenWidthAndHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Height = dm.heightPixels;//螢幕高,即螢幕尺寸（以像素為單位）
		Width = dm.widthPixels;
		// If the platform has no status_bar_height dimen, the id is 0 and statusBarHeight keeps
		// its 0 default.
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
        	statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//先查询本地
		SharedPreferences preferences=getActivity().getSharedPreferences("userInfo", getActivity().MODE_PRIVATE);
		user=preferences.getString("user", "");
		userId = preferences.getString("userId", "");
	}

	/**
	 * The Handler is bound to the looper of the thread that creates the fragment, so its UI
	 * updates run on that thread.
	 */
	private Handler myHandler = new Handler(){
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case luckInviteStatus://门店订单	
		   		String data = luckInviteResponce.toString();
		   		try{
		   			JSONObject jsonObject = new JSONObject(data);
					// optInt gives 0 when "result" is absent, so such a reply takes the success
					// branch.
					int result = jsonObject.optInt("result");
					if(result==0){//成功
		   			    luck_num_inter.setText("");
		   			    JSONArray msgArray = jsonObject.optJSONArray("luckDraws");
		   			    // Only the first element of luckDraws supplies the id passed on.
		   			    int id = msgArray.getJSONObject(0).optInt("id");
						LuckPage.luckSuccess(jsonObject.optString("msg"),id);
					}else{// 失败	
						err_con.setText(jsonObject.optString("msg"));
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						// Clearing pending hide messages first means only the newest failure's
						// 3000 ms timer hides the hint.
						myHandler.removeMessages(log_err_out);
						Message message1 = new Message();
						message1.what = log_err_out;
						// Hides the hint after 3000 ms. Each failure replaces any hide that is
						// still pending.
						myHandler.sendMessageDelayed(message1, 3000);
					}
				}catch(Exception e){
				}
				// Any exception during parsing ends the handling silently: the input is kept and
				// no hint is shown.
				break;
			case log_err_out:
				log_err_hint.setVisibility(View.GONE);
				break;
			}
		}
	};

}
