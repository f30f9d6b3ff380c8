/*
 * Shows an HTML page from the app's assets in a WebView placed at a given pixel rectangle inside a
 * full-screen overlay on the activity. init adds the overlay once. showFAQPage builds the WebView
 * on the UI thread, and hideFAQPage removes and destroys it. The webViewFAQ field keeps at most
 * one page alive, and a new one can be shown only after a hide.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FaqIntegration {
	
	private static WebView webViewFAQ = null;
	private static RelativeLayout webViewFAQContent = null;
	
	/**
	 * Adds a full-screen container once. showFAQPage does
	 * nothing until this has run.
	 */
	public static void init() {
		if (webViewFAQContent == null) {
			final Activity activity = BaseIntegration.getActivity();
			final Context context = BaseIntegration.getContext();
			webViewFAQContent = new RelativeLayout(context);
			LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(webViewFAQContent, prms);
		}
	}
	
	/**
	 * Drops only the reference; the container stays in the view tree. Show and hide do nothing
	 * until init runs again, and that adds a second container.
	 */
	public static void done() {
		webViewFAQContent = null;
	}
	
	
	public static void showFAQPage(final String faqPage, int x, int y, int w, int h) {
		// Checked here to skip posting, then checked again on the UI thread.
		if (webViewFAQContent != null && webViewFAQ == null) {
			final Activity activity = BaseIntegration.getActivity();
			final Context context = BaseIntegration.getContext();
			
            activity.runOnUiThread(new Runnable() {
            	public void run() {
                	try {
                		// a second call posted before this one ran finds the page shown
                		if (webViewFAQ != null) return;
                		webViewFAQ = new WebView(context);
                		webViewFAQ.setVerticalScrollBarEnabled(false);
                    	webViewFAQ.setHorizontalScrollBarEnabled(false);
               		webViewFAQ.loadUrl("file:///android_asset/" + faqPage);
               		// An alpha of zero makes the WebView background fully transparent.
               		webViewFAQ.setBackgroundColor(0x00FFFFFF);

               		RelativeLayout.LayoutParams prmsFaq = new RelativeLayout.LayoutParams(w, h);
                	prmsFaq.leftMargin = x;
                	prmsFaq.topMargin = y;

                	webViewFAQContent.addView(webViewFAQ, prmsFaq);

                	}
                	catch (Exception e) {
                		Log.e("FaqIntegration", e.toString());
                	}
                }
            });
		}
		
	}

	
	public static void hideFAQPage() {
		// webViewFAQ is not checked here: a page that showFAQPage posted is hidden once it is made.
		if (webViewFAQContent != null) {
			final Activity activity = BaseIntegration.getActivity();
            activity.runOnUiThread(new Runnable() {
            	public void run() {
                	try {
                		
                		if (webViewFAQContent != null) {
                    		webViewFAQContent.removeAllViews();
                		}

                		if (webViewFAQ != null) {
                			// The view is cleared and destroyed, then set to null so a later
                			// showFAQPage can create a fresh one.
                			webViewFAQ.clearView();
                			webViewFAQ.destroy();
                			webViewFAQ = null;
                		}
                	}
                	catch (Exception e) {
                	}
                }});
		}
		
	}
}
