package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.fragment.LuckInviteFragment;
import com.cyvolin.yalong.fragment.LuckListFragment;
import com.cyvolin.yalong.fragment.LuckMineFragment;

/**
 * The lucky-draw screen: the draw list, the receipt-number form and the user's own draws as
 * tabs (each fragment has its own title bar and back button). The fragments reach the screen
 * through the static methods: the loading indicator, and the dialog after a chance was gained.
 */
public class LuckPage extends Activity implements OnClickListener {
	// The screen shown now, for the static methods the fragments call.
	private static LuckPage current;
	private TextView luck_tab_list, luck_tab_invite, luck_tab_mine;
	private ProgressBar luck_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.luck_page);
		current = this;
		luck_tab_list = (TextView) findViewById(R.id.luck_tab_list);
		luck_tab_invite = (TextView) findViewById(R.id.luck_tab_invite);
		luck_tab_mine = (TextView) findViewById(R.id.luck_tab_mine);
		luck_progress = (ProgressBar) findViewById(R.id.luck_progress);
		luck_tab_list.setOnClickListener(this);
		luck_tab_invite.setOnClickListener(this);
		luck_tab_mine.setOnClickListener(this);
		onClick(luck_tab_list);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (current == this) {
			current = null;
		}
	}

	// Each switch builds the tab anew, so it loads its data again.
	@Override
	public void onClick(View v) {
		Fragment fragment;
		if (v == luck_tab_invite) {
			fragment = new LuckInviteFragment();
		} else if (v == luck_tab_mine) {
			fragment = new LuckMineFragment();
		} else {
			fragment = new LuckListFragment();
		}
		getFragmentManager().beginTransaction().replace(R.id.luck_content, fragment).commitAllowingStateLoss();
		luck_tab_list.setTextColor(v == luck_tab_list ? 0xffe31436 : 0xff757575);
		luck_tab_invite.setTextColor(v == luck_tab_invite ? 0xffe31436 : 0xff757575);
		luck_tab_mine.setTextColor(v == luck_tab_mine ? 0xffe31436 : 0xff757575);
	}

	public static void showProgress() {
		if (current != null) {
			current.luck_progress.setVisibility(View.VISIBLE);
		}
	}

	public static void hideProgress() {
		if (current != null) {
			current.luck_progress.setVisibility(View.GONE);
		}
	}

	// A chance was gained for draw id: msg is the server's message; 前往抽獎 opens that draw.
	public static void luckSuccess(String msg, final int id) {
		final LuckPage page = current;
		if (page == null) {
			return;
		}
		new AlertDialog.Builder(page).setTitle("獲取成功").setMessage(msg)
				.setPositiveButton("前往抽獎", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(page, LuckDetail.class);
						Bundle bundle = new Bundle();
						bundle.putString("luckId", id + "");
						intent.putExtras(bundle);
						page.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}
}
