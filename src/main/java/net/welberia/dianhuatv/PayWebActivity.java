/*
 * Shows a payment page in a WebView, loaded from the intent's "url" extra, and turns a callback
 * URL from that page into an activity result. Ordinary links load in the same WebView. URLs
 * starting with "ebhp" are URL-decoded, and the text from index 7 on is parsed as JSON. A
 * "tvpayover" method finishes the activity with a boolean "pay_result" extra, which is true only
 * when status is 0.
 */
package net.welberia.dianhuatv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import net.welberia.dianhuatv.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PayWebActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_web);
		this.webView = (WebView) findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		//加载js脚本
		setting.setJavaScriptEnabled(true);
		//支持缩放
		setting.setSupportZoom(true);
		//显示缩放按钮
		setting.setBuiltInZoomControls(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean toReturn = true;
			// The loading view shown here is hidden again by onPageFinished when a page load ends.
			showLoadingView();
			LOG.D("ebhp", url);
			// Returning true for these URLs keeps the WebView from loading them itself.
			if (url.substring(0, 4).equals("ebhp")) {
				String realUrl = URLDecoder.decode(url);
				LOG.D("realUrl", realUrl);
				try {
					JSONObject jObject = new JSONObject(realUrl.substring(7));
					if (jObject.getString("method").equals("tvpayover")) {
						if (jObject.getInt("status") == 0) {
							// The result goes back in the same intent that started this activity,
							// with RESULT_OK in both branches, so callers must read pay_result to
							// tell success from failure.
							getIntent().putExtra("pay_result", true);
							setResult(RESULT_OK, getIntent());
							finish();
						} else {
							getIntent().putExtra("pay_result", false);
							setResult(RESULT_OK, getIntent());
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				view.loadUrl(url);
				toReturn = false;
			}
			return toReturn;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideLoadingView();
		}

	};
}
