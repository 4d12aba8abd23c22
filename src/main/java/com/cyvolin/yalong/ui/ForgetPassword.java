/*
 * Runs the password-reset screen: the user enters a phone number, asks for a verification code,
 * then submits the code with a new password typed twice. Both server calls go through
 * sendHttpRequest, which reads the reply on a worker thread and hands it to myHandler on the main
 * thread, keyed by getCode or resetPasswordNum. myHandler parses the JSON result and shows a toast
 * or an error banner, and on reset success it opens Forget_success. Error banners are hidden by a
 * delayed log_err_out message. The 60-second timer and isRun block new code requests until the
 * countdown runs out.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.MD5Util;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassword extends Activity {

	/**
	 * Message codes shared by sendHttpRequest and myHandler; the index passed to sendHttpRequest
	 * comes back as msg.what, so the three values must stay distinct.
	 */
	private final int getCode = 1;
	private final int log_err_out=3;
	private final int resetPasswordNum = 2;
	private StringBuilder response;
	private String appkey;
	private String baseUrl;
	private EditText forget_phone,forget_code,newPassword,repeatPassword;
	private Button forget_btn;
	private TextView btnGetcode;
	//设置计时器
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
		
		// Integer division turns the remaining milliseconds into whole seconds, e.g. 59400 ms
		// shows 59; isRun is set on every tick so the code button's listener ignores taps while
		// counting.
		@Override
		public void onTick(long millisUntilFinished) {
			//倒计时中时，设置按钮不可点击
			btnGetcode.setText(millisUntilFinished / 1000 + "s後重新獲取");
			isRun = true;
		}
		
		// Clearing isRun and restoring the label is what lets the user request another code.
		@Override
		public void onFinish() {
			isRun = false;
			btnGetcode.setText("獲取驗證碼");
		}
	};
	/**
	 * True while the code countdown runs; cleared by onFinish or by a failed code request in
	 * sendHttpRequest.
	 */
	private boolean isRun;
	private ImageView forget_page_back;
	private LinearLayout log_err_hint;
	private TextView err_con;
	/**
	 * Snapshots of the input fields, re-read from the EditTexts on every click.
	 */
	private String phoneNum,codeNum,password1,password2;
	/**
	 * Per-field flags kept by the TextWatchers; forget_btn is drawn at full opacity only while all
	 * four are true.
	 */
	private boolean phoneStatus,codeStatus,newPasswordStatus,repeatPasswordStatus;
	
	/**
	 * Created during field initialization on the main thread, so every message it gets, including
	 * those sent from sendHttpRequest's worker thread, is handled on the main thread where views
	 * can be changed.
	 */
	private Handler myHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
		case getCode:
		    try {
				String newData = (String) msg.obj;
				JSONObject codeJson = new JSONObject(newData);
				// A result of 0 means the code was sent and any other value gives the failure
				// toast; a body that is not JSON only prints a stack trace.
				if (codeJson.optInt("result") == 0) {
					UiUtils.showToast(ForgetPassword.this, "獲取成功，請查收");
				} else {
					UiUtils.showToast(ForgetPassword.this, "獲取失敗，請稍後重試");
				}
			    break;
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("cuole");
			}
			break;
		case resetPasswordNum:
			try {
				String newData = (String) msg.obj;
				JSONObject jsonObject = new JSONObject(newData);
				int result = jsonObject.optInt("result");
				jsonObject.getString("msg");
				// Result codes 1 to 5 each map to their own banner text; any other non-zero value
				// leaves the screen unchanged.
				if (result == 0) {
					Intent intent=new Intent(ForgetPassword.this,Forget_success.class);
					startActivity(intent);
					
				} else if (result == 1) {
					err_con.setText("修改密碼失敗");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					// Removing any pending log_err_out first restarts the 3-second hide delay, so
					// a new error is not hidden early by the delay left over from an earlier one.
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				} else if (result == 2) {
					err_con.setText("該帳護未註冊");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				} else if (result == 3) {
					err_con.setText("驗證碼錯誤");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				} else if (result == 4) {
					err_con.setText("手機號碼格式錯誤");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				} else if (result == 5) {
					err_con.setText("該賬戶已凍結");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				} 
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		// Arrives 3000 ms after the most recent error banner was shown.
		case log_err_out:
			log_err_hint.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget);
		// baseUrl and appkey come from string resources and are concatenated into both request
		// URLs.
		baseUrl=this.getResources().getString(R.string.baseurl);
		appkey=this.getResources().getString(R.string.appkey);
		btnGetcode=(TextView) findViewById(R.id.forget_getCode);
		forget_phone=(EditText) findViewById(R.id.forget_phone);
		newPassword=(EditText) findViewById(R.id.newPassword);
		repeatPassword=(EditText) findViewById(R.id.repeatPassword);
		forget_code=(EditText) findViewById(R.id.forget_code);
		codeNum=forget_code.getText().toString();
		forget_btn=(Button) findViewById(R.id.forget_btn);
		forget_page_back=(ImageView) findViewById(R.id.forget_page_back);
		phoneStatus=false;
		codeStatus=false;
		newPasswordStatus=false;
		repeatPasswordStatus=false;
		// Starts dimmed because all four status flags start false; the alpha is only a visual cue,
		// since forget_btn's listener runs its own checks whatever the flags say.
		forget_btn.setAlpha((float)0.4);
		getIntent();
		
		log_err_hint=(LinearLayout)findViewById(R.id.log_err_hint);
		err_con=(TextView)findViewById(R.id.err_con);
		btnGetcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored while the countdown runs. Here the phone number must be exactly
				// 11 characters, while the submit check only rejects fewer than 11.
				if (!isRun){
					phoneNum=forget_phone.getText().toString();
					if (phoneNum.length()==11) {
						// The timer starts before the request; if the request throws,
						// sendHttpRequest cancels the timer and clears isRun so the user can retry
						// at once.
						timer.start();
						sendHttpRequest(baseUrl+"/code?phoneNum="+phoneNum+"&appkey="+appkey+"&type=resetpw",getCode,"POST");
					} else {
						err_con.setText("手機號碼格式不正確");
						log_err_hint.setVisibility(View.VISIBLE);
						log_err_hint.setAlpha((float) 0.9);
						myHandler.removeMessages(log_err_out);
						Message message = new Message();
						message.what = log_err_out;
						myHandler.sendMessageDelayed(message, 3000);
					}
					
				}
				
			}
		});
		//修改密码
		forget_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// before stays true only if all four checks pass. The checks are not chained with
				// else, so each failure overwrites the banner text and the last one wins: a
				// 2-digit code with mismatched 8-character passwords shows the mismatch text.
				boolean before=true;
				phoneNum=forget_phone.getText().toString();
				codeNum=forget_code.getText().toString();
				password1=newPassword.getText().toString();
				password2=repeatPassword.getText().toString();

				if (codeNum.length()<4) {
					before=false;
					err_con.setText("請輸入4位驗證碼");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}if (phoneNum.length()<11) {
					before=false;
					err_con.setText("手機號碼格式不正確");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}if (!password1.equals(password2)) {
					before=false;
					err_con.setText("兩次密碼輸入不一致");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}if (password1.length()<6 || password2.length()<6 || password1.length()>16 || password2.length()>16 ) {
					before=false;
					err_con.setText("密碼格式不正確");
					log_err_hint.setVisibility(View.VISIBLE);
					log_err_hint.setAlpha((float) 0.9);
					myHandler.removeMessages(log_err_out);
					Message message = new Message();
					message.what = log_err_out;
					myHandler.sendMessageDelayed(message, 3000);
				}
				if (before) {
					//MD5加密密碼
					String passWoldMD5 = MD5Util.MD5(password1);
					sendHttpRequest(baseUrl+"/resetpwd?phoneNum="+phoneNum+"&password="+passWoldMD5+"&code="+codeNum+"&appkey="+appkey ,resetPasswordNum, "POST");
					
				}
			}
		});
		// Each watcher compares its own field with a minimum length (11, 4, 6 and 6). Reaching
		// that length lights the button only if the other three flags are already true, and
		// dropping below it dims the button at once. For example, typing the 11th phone digit last
		// sets alpha to 1 when the code and both passwords are already long enough.
		forget_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>=11) {
					phoneStatus=true;
					if (phoneStatus && codeStatus && newPasswordStatus && repeatPasswordStatus) {
						forget_btn.setAlpha((float)1);
					}
				}else {
					phoneStatus=false;
					forget_btn.setAlpha((float)0.4);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		forget_code.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>=4) {
					codeStatus=true;
					if (phoneStatus && codeStatus && newPasswordStatus && repeatPasswordStatus) {
						forget_btn.setAlpha((float)1);
					}
				}else {
					codeStatus=false;
					forget_btn.setAlpha((float)0.4);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		newPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>=6) {
					newPasswordStatus=true;
					if (phoneStatus && codeStatus && newPasswordStatus && repeatPasswordStatus) {
						forget_btn.setAlpha((float)1);
					}
				}else {
					newPasswordStatus=false;
					forget_btn.setAlpha((float)0.4);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		repeatPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>=6) {
					repeatPasswordStatus=true;
					if (phoneStatus && codeStatus && newPasswordStatus && repeatPasswordStatus) {
						forget_btn.setAlpha((float)1);
					}
				}else {
					repeatPasswordStatus=false;
					forget_btn.setAlpha((float)0.4);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		forget_page_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	/**
	 * onPageStart and onPageEnd use the same page name so that TCAgent can pair the resume and
	 * pause of one visit.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "修改密码");
	}
	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "修改密码");
	}
	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks from writing to btnGetcode after the screen is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs the request on a new thread so the main thread is not blocked; index is echoed back as
	 * the message code and decides how myHandler reads the reply.
	 */
	private void sendHttpRequest(final String addrUrl,final int index,final String method){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(addrUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(method);
					// Connect and read each give up after 8 seconds, which lands in the catch
					// block and shows the network-error toast.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					// 下面对获取到的输入流进行读取
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in,"UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before it is parsed as JSON.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message=new Message();
					message.what=index;
					message.obj=response.toString();
					myHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// The failure handling is posted to myHandler because the timer and the views
					// may only be touched on the main thread.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							if (index == getCode) {
								timer.cancel();
								isRun = false;
								btnGetcode.setText("獲取驗證碼");
							}
							UiUtils.showToast(ForgetPassword.this, "網絡錯誤，請稍後重試");
						}
					});
				} finally {
					// disconnect runs on success and on failure; connection is still null if the
					// URL constructor or openConnection threw first.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

}
