package com.zalvera.integrations;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Shows a survey page from the app's assets in a WebView laid over the activity content, as
 * FaqIntegration does; only one page is shown at a time. The page reports that it is complete by
 * going to survey://complete?id=SURVEY_ID: the id reaches the engine (surveyComplete) and the page
 * hides.
 */
public class SurveyIntegration {

	private static WebView webViewSurvey = null;
	private static RelativeLayout webViewSurveyContent = null;

	public static void init() {
		if (webViewSurveyContent == null) {
			final Activity activity = BaseIntegration.getActivity();
			final Context context = BaseIntegration.getContext();
			webViewSurveyContent = new RelativeLayout(context);
			LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(-1, -1);
			activity.addContentView(webViewSurveyContent, prms);
		}
	}

	/** Also drops a page left open, so that the next activity can show one. */
	public static void done() {
		webViewSurveyContent = null;
		webViewSurvey = null;
	}

	public static void showSurveyPage(final String surveyPage, final int x, final int y, final int w, final int h) {
		if (webViewSurveyContent != null && webViewSurvey == null) {
			final Activity activity = BaseIntegration.getActivity();
			final Context context = BaseIntegration.getContext();

			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						webViewSurvey = new WebView(context);
						webViewSurvey.setVerticalScrollBarEnabled(false);
						webViewSurvey.setHorizontalScrollBarEnabled(false);
						webViewSurvey.getSettings().setJavaScriptEnabled(true);
						webViewSurvey.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								Uri uri = Uri.parse(url);
								if (!"survey".equals(uri.getScheme())) return false;
								CommonUtilites.surveyComplete(uri.getQueryParameter("id"));
								hideSurveyPage();
								return true;
							}
						});
						webViewSurvey.loadUrl("file:///android_asset/" + surveyPage);
						webViewSurvey.setBackgroundColor(0x00FFFFFF);

						RelativeLayout.LayoutParams prmsSurvey = new RelativeLayout.LayoutParams(w, h);
						prmsSurvey.leftMargin = x;
						prmsSurvey.topMargin = y;

						webViewSurveyContent.addView(webViewSurvey, prmsSurvey);
					}
					catch (Exception e) {
						Log.e("SurveyIntegration", e.toString());
					}
				}
			});
		}
	}

	public static void hideSurveyPage() {
		if (webViewSurveyContent != null && webViewSurvey != null) {
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (webViewSurveyContent != null) {
						webViewSurveyContent.removeAllViews();
					}
					webViewSurvey = null;
				}
			});
		}
	}
}
