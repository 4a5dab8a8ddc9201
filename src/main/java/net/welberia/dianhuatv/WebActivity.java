/*
 * Hosts a JavaScript-enabled WebView opened at the URL passed in the "url" extra, and watches its
 * navigations for "ebhp" links used as a callback channel. Such a link carries URL-encoded JSON. A
 * "tvpayover" method ends the activity with RESULT_OK and a boolean "pay_result" extra that is
 * true when its status is 0. Any other URL is loaded in the same WebView.
 */
package net.welberia.dianhuatv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URLDecoder;

import net.welberia.dianhuatv.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
    TextView test;
    WebView webView;
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView this navigation was handled here and should not be
            // loaded.
            boolean isReturn = true;
            LOG.D("ebhp", url);
            // Only the first four characters are compared, so any URL beginning with "ebhp" is
            // treated as a callback.
            if (url.substring(0, 4).equals("ebhp")) {
                // Decoding turns escapes such as %7B and %22 back into braces and quotes, so the
                // JSON parser below receives plain text.
                String realUrl = URLDecoder.decode(url);
                LOG.D("realUrl", realUrl);
                try {
                    // JSON payload follows the "ebhp://" prefix
                    JSONObject jObject = new JSONObject(realUrl.substring(7));
                    if (jObject.getString("method").equals("tvpayover")) {
                        if (jObject.getInt("status") == 0) {
                            // Both outcomes return RESULT_OK, so the caller must read pay_result
                            // to tell success from failure. Callbacks with any other method are
                            // consumed without effect.
                            WebActivity.this.getIntent().putExtra("pay_result", true);
                            WebActivity.this.setResult(RESULT_OK, WebActivity.this.getIntent());
                            WebActivity.this.finish();
                        } else {
                            WebActivity.this.getIntent().putExtra("pay_result", false);
                            WebActivity.this.setResult(RESULT_OK, WebActivity.this.getIntent());
                            WebActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Non-callback URLs are loaded in this same WebView.
                view.loadUrl(url);
                isReturn = false;
            }
            return isReturn;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        this.test = (TextView) findViewById(R.id.test);
        this.webView = (WebView) findViewById(R.id.web);
        WebSettings setting = this.webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
