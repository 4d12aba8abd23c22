/*
 * Shows the stored user and sends two kinds of change: a new nickname to /user/update, and a
 * gallery picture, read into bytes and posted to /user/image. Both go through the class's own
 * sendHttpRequest, which reads the answer on a worker thread and posts it to myHandler under
 * save_num or image_num. On result 0 the handler saves the returned user to userInfo and redraws
 * from it; on result 400 it asks for a new login. onResume refills the fields only when the stored
 * userId differs from the one last shown.
 */
package com.cyvolin.yalong.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息, opened from the user tab's avatar and name: the avatar (a picture picked from the
 * gallery is uploaded), the nickname, the phone number and the way to the real-name records.
 * What the server answers is stored as userInfo.user, which the user tab shows on resume.
 */
public class PersonageMessage extends Activity {
	private ImageView person_head;
	private EditText person_nickname;
	private TextView person_phone;
	/**
	 * shownUserId is null until the first onResume, so that first call always fills the fields.
	 */
	private String baseUrl, appkey, shownUserId;

	/**
	 * Shares the value 1 with save_num, but this one is matched only in onActivityResult and
	 * save_num only in myHandler, so the two never meet.
	 */
	private final int pick_image = 1;
	private final int save_num = 1;
	/**
	 * Tells myHandler that the answer is from an avatar upload, which changes only the toast text.
	 */
	private final int image_num = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personage_message);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		((TextView) findViewById(R.id.message_title_name)).setText("個人信息");
		person_head = (ImageView) findViewById(R.id.person_head);
		person_nickname = (EditText) findViewById(R.id.person_nickname);
		person_phone = (TextView) findViewById(R.id.person_phone);

		findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//换头像：从相册选图
		findViewById(R.id.person_head_box).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen picture's Uri comes back in onActivityResult under pick_image.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, pick_image);
			}
		});
		findViewById(R.id.person_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickname = person_nickname.getText().toString().trim();
				// A nickname made only of spaces trims to "" and is refused before anything is
				// sent.
				if (nickname.equals("")) {
					UiUtils.showToast(PersonageMessage.this, "請輸入暱稱");
					return;
				}
				try {
					// URLEncoder writes a space as "+", which the server keeps as it is.
					sendHttpRequest(baseUrl + "/user/update?" + loginQuery() + "&nickname="
							+ URLEncoder.encode(nickname, "UTF-8").replace("+", "%20") + "&appkey=" + appkey,
							save_num, "POST", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//实名认证
		findViewById(R.id.person_realname).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RealNameList reads this flag to choose its own-records mode and then resets it,
				// so the flag is set again before each start.
				SharedPreferences.Editor editor = getSharedPreferences("turnMessage", MODE_PRIVATE).edit();
				editor.putBoolean("isFromPersonMessage", true);
				editor.commit();
				startActivity(new Intent(PersonageMessage.this, RealNameList.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "个人信息");
		// The fields are filled again only for another account (a new login after reLogin may be
		// one), so an unsaved nickname stays.
		String userId = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userId", "");
		if (!userId.equals(shownUserId)) {
			shownUserId = userId;
			showUser();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "个人信息");
	}

	// Fills the screen from the stored login.
	private void showUser() {
		try {
			// With no stored user the string is "", which throws JSONException; the fields then
			// keep what they show.
			JSONObject user = new JSONObject(getSharedPreferences("userInfo", MODE_PRIVATE).getString("user", ""));
			person_nickname.setText(user.optString("nickname"));
			// isNull is true both for an absent phoneNumber and for a JSON null, and both show the
			// unbound text.
			person_phone.setText(user.isNull("phoneNumber") ? "未綁定" : user.optString("phoneNumber"));
			showHead(user.optString("image"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showHead(String image) {
		// An empty URL shows the default avatar at once; otherwise Picasso loads the URL and shows
		// the same default while loading and on error.
		if (image.equals("")) {
			person_head.setImageResource(R.drawable.morentouxiang1);
		} else {
			Picasso.with(this).load(image).placeholder(R.drawable.morentouxiang1)
					.error(R.drawable.morentouxiang1).into(person_head);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == pick_image && resultCode == RESULT_OK && data != null && data.getData() != null) {
			final Uri uri = data.getData();
			// The picture is read off the main thread; sendHttpRequest then starts a thread of its
			// own for the upload.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream in = getContentResolver().openInputStream(uri);
						ByteArrayOutputStream picture = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						// read returns -1 at the end of the stream, which ends the loop; a
						// 20000-byte picture is copied in reads of 8192, 8192 and 3616 bytes.
						for (int n; (n = in.read(buf)) > 0; ) {
							picture.write(buf, 0, n);
						}
						in.close();
						sendHttpRequest(baseUrl + "/user/image?" + loginQuery() + "&appkey=" + appkey,
								image_num, "POST", picture.toByteArray());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// The stored login, read when a request is sent: a new login may have replaced it.
	private String loginQuery() {
		SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
		return "userId=" + myPre.getString("userId", "") + "&token=" + myPre.getString("token", "");
	}

	/**
	 * Sends the request on a new thread (body: the bytes to upload, or null) and posts num with
	 * the answer's text; a failed request posts nothing.
	 */
	public void sendHttpRequest(final String address, final int num, final String way, final byte[] body) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					// A fixed length lets the connection stream the bytes without buffering them,
					// and that length is sent as the content length; a null body sends a request
					// with no body.
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/octet-stream");
						connection.setFixedLengthStreamingMode(body.length);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					connection.connect();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					// num becomes msg.what and the answer's text becomes msg.obj, which is what
					// myHandler parses.
					Message message = myHandler.obtainMessage(num, response.toString());
					myHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject((String) msg.obj);
				int result = jsonObject.optInt("result");
				if (result == 0) {
					// A result-0 answer without a user object throws here, and the catch leaves
					// the stored user and the screen unchanged, with no toast.
					JSONObject user = jsonObject.getJSONObject("user");
					SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
					editor.putString("user", user.toString());
					editor.commit();
					showUser();
					UiUtils.showToast(PersonageMessage.this, msg.what == image_num ? "頭像已更新" : "保存成功");
				} else if (result == 400) {
					UiUtils.reLogin(PersonageMessage.this);
				} else {
					UiUtils.showToast(PersonageMessage.this, jsonObject.optString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
