package com.cyvolin.yalong.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Keyword entry for a search within the brand BrandDetail shows, with the same history as
 * SearchInput. The keyword goes back through "userInfo" → "searchTextBrand", which BrandDetail
 * reads in onResume.
 */
public class SearchInputBrand extends SearchInput {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		et_search.setHint("在該品牌下搜索");
	}

	@Override
	protected void search(String text) {
		SharedPreferences.Editor editor = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
		editor.putString("searchTextBrand", text);
		editor.commit();
		finish();
	}
}
