package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class UpdateTest extends AppTestSupport {

	/** 设备上 targetSdk 19 的应用仍用旧的外部存储，可在其中建自己的下载目录；Robolectric 的 Request 只接受标准目录 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * Robolectric fills this with the real `Request` being shadowed, so the method can return
		 * it.
		 */
		@RealObject
		DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// `mkdirs` makes sure the public directory exists before it is used as the download
			// base.
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			// Returning the real request keeps the app's builder-style call chain working.
			return request;
		}
	}

	@Test
	@Config(shadows = LegacyStorageRequest.class)
	public void newVersionIsDownloadedAndAnUnsignedFileIsRemoved() throws Exception {
		// Appends 1.9 as the last version, which is the one the update answer reports as latest.
		server.release("1.9", "http://i.tvcourse.example/apk/DianhuaTV-1.9.apk");
		Robolectric.buildActivity(NewMainActivity.class, new Intent()).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted before the download manager is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(manager);
		assertEquals(1, downloads.getRequestCount());
		// Reads the id from the first row of the query, which is the single request counted above.
		Cursor cursor = manager.query(new DownloadManager.Query());
		cursor.moveToFirst();
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		assertEquals("http://i.tvcourse.example/apk/DianhuaTV-1.9.apk", shadowOf(downloads.getRequest(id)).getUri().toString());

		// Imitates the system broadcast for that id; the test expects the app's check of the
		// downloaded file to fail.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitForToast("更新文件校验失败");
		// Zero requests left shows the app removed the download after the failed check.
		assertEquals(0, downloads.getRequestCount());
	}

	@Test
	public void sameVersionOrFailedCheckShowsToastOffTheHomePage() throws Exception {
		Robolectric.buildActivity(NewMainActivity.class, new Intent()).setup();
		// Gives the background update check time to finish; idling the looper then delivers its
		// result. No toast means the home page stays silent when the version is current.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForToast("已是最新版本");

		// With the server stopped, the next check cannot connect, and the app's toast carries the
		// connection error text asserted below.
		StandInServer.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast().contains("refused");
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection to http://api.app.example"));
	}
}
