/*
 * Shared base for the app's activities: it keeps a static list of live instances so exit() can
 * finish them all, owns one app-wide Toast that showToast reuses from any thread, and runs the
 * self-update flow. checkUpdate posts the current version to the update endpoint on a worker
 * thread. baseHandler then compares the reply on the main thread and may offer a download dialog,
 * DownloadManager fetches the APK, and DownloadCompleteReceiver opens it for install only if its
 * package name and signing certificates match the installed app. downloadId is static, so one
 * pending download is shared by every subclass instance.
 */
package net.welberia.dianhuatv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.util.LOG;
import net.welberia.dianhuatv.util.SettingHelper;
import net.welberia.dianhuatv.view.SimpleDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class BaseActivity extends Activity {

	private static final int CHECK_UPDATE = 1;
	/**
	 * Static, so every subclass instance registers in one list; created lazily in onCreate,
	 * trimmed in onDestroy and finish, and walked by exit.
	 */
	private static LinkedList<BaseActivity> activities;
	/**
	 * One Toast shared by all activities, built with the application context so it outlives any
	 * single activity; reusing it makes each new message replace the visible one instead of
	 * queuing behind it.
	 */
	private static Toast toast;
	/**
	 * Id of the in-flight update download, or -1 when none; static so checkUpdate and every
	 * registered receiver see the same value. Set when the request is enqueued, reset to -1 once
	 * the finished download has been handled.
	 */
	private static long downloadId        = -1;
	// 下载管理
	private DownloadManager downloadManager;
	// 下载完成的广播接收器
	private DownloadCompleteReceiver downloadCompleteReceiver;
	/**
	 * Field initializer where this is the activity itself; subclasses pass it to SettingHelper
	 * from their worker threads.
	 */
	protected Context mContext	= this;

	@Override
	protected void onResume() {
		// 注册下载完成的监听事件
		if (downloadCompleteReceiver == null) {
			downloadCompleteReceiver = new DownloadCompleteReceiver();
		}
		// Every resumed subclass instance listens for completion broadcasts, which is why the
		// receiver compares ids before acting.
		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (downloadCompleteReceiver != null) {
			unregisterReceiver(downloadCompleteReceiver);
		}
		// Also removed in finish(); removing an element that is already gone just returns false,
		// so the double removal does no harm.
		activities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 记录该Activity
		if (activities == null) {
			activities = new LinkedList<BaseActivity>();
		}
		activities.add(this);
		if (toast == null){
			toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		}
	}

	protected void checkUpdate() {
		// 正在下载时不再检查更新
		if (downloadId != -1){
			showToast("正在下载更新");
		}else {
			// The network call runs off the main thread; its result comes back through
			// baseHandler.
			new Thread(doCheckUpdate).start();
		}

	}
	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs there and
	 * may show dialogs and toasts.
	 */
	private Handler baseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case CHECK_UPDATE:
				JSONObject jMsg = (JSONObject) msg.obj;
				LOG.D("jMsg", jMsg.toString());
				try {
					// Status 1 means result holds a text to show; any other status means result is
					// itself a JSON string that is parsed a second time.
					if (jMsg.getInt("status") == 1) {
						showToast(jMsg.getString("result"));
					} else {

						JSONObject result = new JSONObject(jMsg
								.getString("result"));

						// Plain string inequality: any version text different from
						// SettingHelper.VERSION opens the dialog, whether higher or lower.
						if (!result.getString("version").equals(SettingHelper.VERSION)) {
							// 此处要根据自定义的check_update的结构来取值
							String apkUrl = result.getString("url");
							showUpdateDialog(apkUrl);
						}else{
							// The up-to-date toast is skipped on NewMainActivity, so checks
							// started there stay silent when nothing changed.
							if (!(BaseActivity.this instanceof NewMainActivity)){
								// 如果不是首页，则提示
								showToast("已是最新版本");
							}
						}
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; the user sees nothing.
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		};
	};
	private Runnable doCheckUpdate = new Runnable() {

		@Override
		public void run() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version",
			 		SettingHelper.VERSION));
			params.add(new BasicNameValuePair("from", SettingHelper.FROM));
			Message msg = new Message();
			msg.what = CHECK_UPDATE;
			// The JSONObject from doHttpPost travels as msg.obj and is cast back in baseHandler.
			msg.obj = HttpHelper.doHttpPost(params,
					"http://api.app.example/update");
			baseHandler.sendMessage(msg);
		}
	};

	protected void showUpdateDialog(final String apkUrl) {
		LOG.D(apkUrl );
		// 创建提示框，提示下载新版本
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("有新版本！");
		builder.setTitle("提示");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Fetched lazily; the receiver performs the same null check, so whichever runs
				// first creates it.
				if (downloadManager == null)
					downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

				// 指定下载地址
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));

				// 设置下载文件的保存位置
				request.setDestinationInExternalPublicDir("DianhuaTV",
						"DianhuaTV.apk");

				request.setTitle("中国点化");

				// 加入下载队列
				downloadId = downloadManager.enqueue(request);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 由于该广播会被所有继承了BaseActivity的Activity所接收，所以需要判断两个下载id 是一致，再做处理
			// 不一致则不处理
			if (downloadId==intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {

				// Reached only for the broadcast carrying this app's own update id; other
				// completed downloads are ignored.
				DownloadManager.Query query = new DownloadManager.Query();

				// 设置下载id
				query.setFilterById(downloadId);
				if (downloadManager == null) {
					downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				}

				// 获取Cursor，该Cursor指向数据库中的一行，并提供了获取当行各种属性信息的方法
				Cursor cursor = downloadManager.query(query);

				// Cursor中有数据时返回true
				if (cursor.moveToFirst()) {

					// 调用方法获取文件路径需要的行索引
					int fileNameIdx = cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					int fileUriIdx = cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

					// 获取下载文件路径
					String fileName = cursor.getString(fileNameIdx);
					String fileUri = cursor.getString(fileUriIdx);
					LOG.D("down", "fileName = " + fileName + "|" + "fileUri = "
							+ fileUri);
					cursor.close();
					// The file goes to the package installer only if it passes the signature
					// check; otherwise the download entry is removed and the user is told
					// verification failed.
					if (isSignedLikeThisApp(fileName)) {
						Intent data = new Intent(Intent.ACTION_VIEW);
						data.setDataAndType(Uri.parse(fileUri),
								"application/vnd.android.package-archive");
						// NEW_TASK is added because the activity is started from the receiver's
						// context.
						data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(data);
					} else {
						downloadManager.remove(downloadId);
						showToast("更新文件校验失败");
					}
					// Reset in both branches so checkUpdate can run again.
					downloadId = -1;
				} else {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns true only when the archive at apkPath parses, declares this app's package name, and
	 * its certificate set equals the installed app's. Sets ignore order and duplicates, so archive
	 * [A, B] matches installed [B, A]; a null path, unparsable file, or missing signatures all
	 * give false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		if (apkPath == null) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up this app's own package failing also counts as a mismatch.
			return false;
		}
	}

	@Override
	public void finish() {
		// Removed as soon as finishing starts, before onDestroy, which removes it again.
		activities.remove(this);
		super.finish();
	}

	public void showToast(final String msg) {
		// Posted to the UI thread, so worker threads such as the login thread can call it
		// directly.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				toast.setText(msg);
				toast.show();
			}
		});
	}

	protected void exit() {
		// finish() removes the activity from the list, so iterate over a copy
		Iterator<BaseActivity> it = new ArrayList<BaseActivity>(activities).iterator();
		while (it.hasNext()) {
			it.next().finish();
		}
		activities.clear();
		// After every tracked activity is finished, the whole process is terminated.
		System.exit(0);
	}

	/**
	 * Kept as a field so the anonymous button listeners below can dismiss it.
	 */
	SimpleDialog dialog;

	public void showExitDialog() {
		// A new dialog is built on each call from dialog_exit; the positive button dismisses it
		// then exits the app, the negative button only dismisses.
		dialog = new SimpleDialog(this);

		dialog.setContentView(R.layout.dialog_exit);

		View btnPositive = dialog.findViewById(R.id.dialog_exit_positive);

		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				exit();
			}
		});

		View btnNegative = dialog.findViewById(R.id.dialog_exit_negative);

		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	View loadingView;

	protected void showLoadingView() {

		if (loadingView == null) {
			// Looked up once and cached; in layouts without R.id.loading it stays null and both
			// loading methods do nothing.
			loadingView = findViewById(R.id.loading);
		}
		if (loadingView != null) {
			// Precondition: the loading view's background must be an AnimationDrawable, or this
			// cast throws.
			AnimationDrawable ad = (AnimationDrawable) loadingView
					.getBackground();
			ad.start();
			loadingView.setVisibility(View.VISIBLE);
		}

	}

	protected void hideLoadingView() {
		// Does nothing if showLoadingView never found the view.
		if (loadingView != null) {
			AnimationDrawable ad = (AnimationDrawable) loadingView
					.getBackground();
			ad.stop();
			loadingView.setVisibility(View.GONE);
		}
	}

}
