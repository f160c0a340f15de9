/*
 * Checks that GMWebView loads the URL passed in the "EXTRA_URI" extra and turns JavaScript on.
 */
package com.garrazo.garagemate;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GMWebViewTest extends GarageTestBase {

    @Test
    public void theWebViewLoadsTheGivenUrl() {
        String url = "https://vendor.example/help?isInApp=true";
        Intent intent = new Intent(app, GMWebView.class).putExtra("EXTRA_URI", url);
        WebView webView = Robolectric.buildActivity(GMWebView.class, intent).setup().get().findViewById(R.id.gmWebView);

        // The shadow records the last URL the WebView was asked to load, so nothing is fetched.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
