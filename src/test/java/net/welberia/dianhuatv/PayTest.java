/*
 * Checks the pay flow. The pay URL taken from a home tile loads in PayWebActivity, and ordinary
 * links are left for the web view to load. An ebhp link finishes the page with a result intent
 * whose pay_result the home screen turns into a success or failure toast. The page's script does
 * not run, so the tests call the WebViewClient callbacks directly. WebActivity is checked to
 * return the same result for the paying link.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestSupport {

	/**
	 * An ebhp link that the tests expect to yield pay_result true.
	 */
	static final String PAID = "ebhp://%7B%22method%22%3A%22tvpayover%22%2C%22status%22%3A0%7D";

	/** 替身支付页上的 ebhp 链接（网页在这里不运行，由测试交给 WebViewClient） */
	static String linkOnPage(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes Scanner return the whole stream as a single token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return page.replaceAll("(?s).*href='(ebhp://[^']*)'.*", "$1");
	}

	static WebViewClient client(Activity activity) {
		// The client the activity set on its web view, so the tests can call its callbacks
		// directly.
		return shadowOf((WebView) activity.findViewById(R.id.web)).getWebViewClient();
	}

	@Test
	public void payPageReturnsThePayResultToHome() throws Exception {
		logIn("买家");
		NewMainActivity home = openHome();
		// The user is logged in but has not paid, so tile 1 opens the pay page.
		tile(home, 1).performClick();
		Intent payIntent = shadowOf(home).getNextStartedActivity();
		String url = payIntent.getStringExtra("url");
		PayWebActivity pay = Robolectric.buildActivity(PayWebActivity.class, payIntent).setup().get();
		WebView web = (WebView) pay.findViewById(R.id.web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// false means the client does not handle the link and the web view loads it itself, as the
		// next assertion shows.
		assertFalse(client(pay).shouldOverrideUrlLoading(web, "http://wap.tvservice.example/ibuy/help.html"));
		assertEquals("http://wap.tvservice.example/ibuy/help.html", shadowOf(web).getLastLoadedUrl());
		client(pay).onPageFinished(web, "http://wap.tvservice.example/ibuy/help.html");
		assertEquals(View.GONE, pay.findViewById(R.id.loading).getVisibility());

		// The link on the server's page is handled by the client and reports failure, so
		// pay_result is false.
		assertTrue(client(pay).shouldOverrideUrlLoading(web, linkOnPage(url)));
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertFalse(shadowOf(pay).getResultIntent().getBooleanExtra("pay_result", true));
		shadowOf(home).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// A fresh pay activity is built from the same intent to check the success link.
		pay = Robolectric.buildActivity(PayWebActivity.class, payIntent).setup().get();
		assertTrue(client(pay).shouldOverrideUrlLoading(web, PAID));
		assertTrue(shadowOf(pay).getResultIntent().getBooleanExtra("pay_result", false));
		shadowOf(home).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageGivesTheSamePayResult() throws Exception {
		Intent intent = new Intent().putExtra("url", "http://wap.tvservice.example/ibuy/2001.html");
		// WebActivity loads its url extra at setup, with no pay flow in front of it.
		WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web);
		assertEquals("http://wap.tvservice.example/ibuy/2001.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(client(page).shouldOverrideUrlLoading(web, PAID));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("pay_result", false));
	}
}
