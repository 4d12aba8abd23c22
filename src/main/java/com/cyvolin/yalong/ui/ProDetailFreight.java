/*
 * Shows the freight text passed in the "text" extra and closes with a fade transition when the
 * close icon is tapped.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.R;

public class ProDetailFreight extends Activity{

	private String selectPromotionId;
	private ImageView closeSelCouponCard;
	private TextView freightText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_detail_freight);
		
		Bundle bundle=this.getIntent().getExtras();
		String text = bundle.getString("text");
		
		// The views must be looked up before setText and the click listener use them.
		init();
		
		// Each literal backslash followed by n in the extra becomes a real line break, so a text
		// holding backslash-n between two words shows on two lines.
		freightText.setText(text.replace("\\n", "\n"));
		closeSelCouponCard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.enteralpha,R.anim.exitalpha);
			}
		});
		
	}

	private void init() {
		closeSelCouponCard = (ImageView) findViewById(R.id.closeSelCouponCard);
		freightText = (TextView) findViewById(R.id.freightText);
	}
		
}
