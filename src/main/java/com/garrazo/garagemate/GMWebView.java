/*
 * Shows the web page whose address arrives in the starting intent under Constant.EXTRA_URI, below
 * an action bar with a fixed title.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.GMActionBar;

public class GMWebView extends Activity
{
	private WebView gmWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		loadActionBar();
		browse();
	}
	
	private void loadActionBar()
	{
		GMActionBar gmActionBar = new GMActionBar(GMWebView.this);
		gmActionBar.setTitle("GarraZo.com");
		gmActionBar.show();
	}
	
	private void browse()
	{
		String uri = getIntent().getStringExtra(Constant.EXTRA_URI);
		this.gmWebView = (android.webkit.WebView) findViewById(R.id.gmWebView);
		WebSettings webSettings = this.gmWebView.getSettings();
		// JavaScript is turned on before loadUrl so that the first page loaded can already run
		// scripts.
		webSettings.setJavaScriptEnabled(true);
		this.gmWebView.loadUrl(uri);
	}


}
