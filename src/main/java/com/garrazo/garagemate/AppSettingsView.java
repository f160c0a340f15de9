/*
 * Shows the app settings as a list: a fixed set of five setting identifiers is handed to
 * AppSettingsViewAdapter, which builds the rows. Back presses go through the action bar to
 * SetupView.
 */
package com.garrazo.garagemate;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;

import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;

import java.util.ArrayList;

public class AppSettingsView extends ListActivity{
	private Context context = this;
	private GMActionBar gmActionBar;
	private GMSharedPreferences mSharedPreferences;
	private AppSettingsViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FontUtils.loadLayoutInflaterForFont(this);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.appsettings_view);
		init();
		loadActionBar();
		loadAppSettingsItems();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSharedPreferences.checkGarageAutoOpen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends the activity, so opening the settings again creates it anew and
		// rebuilds the list.
		finish();
	}
	
	private void init(){
		mSharedPreferences = new GMSharedPreferences(context);
	}
	
	private void loadActionBar(){
		gmActionBar = new GMActionBar(this);
		gmActionBar.setTitle(getString(R.string.AppSettingsViewTitle));
		gmActionBar.setTargetBackPage(SetupView.class);		
		gmActionBar.show();
	}
	
	@Override
	public void onBackPressed(){
		gmActionBar.onAbBackButtonClickHandler();
	}
	
	private void loadAppSettingsItems(){
		adapter = new AppSettingsViewAdapter(context, 0, getViewItems());
		setListAdapter(adapter);
	}

	/**
	 * Rows appear in the order of insertion below; adding a setting to the screen means adding its
	 * constant here.
	 */
	private ArrayList<Integer> getViewItems(){
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(Constant.APP_SETTINGS_VIEW_OPEN_WHEN_APP_STARTS);
		items.add(Constant.APP_SETTINGS_USE_DEFAULT_COMMUNICATION_SETTINGS);
		items.add(Constant.APP_SETTINGS_VIEW_FAST_CONNECT_MODE);
		items.add(Constant.APP_SETTINGS_VIEW_ALTERNATE_PAIRING_MODE);
		items.add(Constant.APP_SETTINGS_VIEW_ENHANCED_ANDROID_COMPATIBILITY);
		return items;
	}
}
