/*
 * Plays a video from the intent's "purl" extra on a SurfaceView, driven by the D-pad or by touch,
 * and reports watch progress to a server. The MediaPlayer is built when the surface exists and is
 * prepared asynchronously. onPrepared starts playback, records the duration and view sizes, and
 * starts a timer thread that can run only once. Each second that thread counts down the control
 * bar's auto-hide, reads the position, posts UI work to mHandler and, about once a minute, calls
 * DoUploadTime. A seek target is staged in timeSeekTo while onSeek is true, and seekTo pauses and
 * seeks; the position is saved as history in onStop and restored after preparation.
 */
package net.welberia.dianhuatv;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.welberia.dianhuatv.util.LOG;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Message codes posted by the timer thread so that every view change runs on the main thread
	 * through mHandler.
	 */
	static final int MSG_HIDE_VIEW = 1;
	static final int MSG_UPDATE_PROGRESS = 2;
	static final int MSG_SHOW_LOADING = 3;
	static final int MSG_HIDE_LOADING = 4;

	MediaPlayer mPlayer;
	SurfaceView mPreview;
	SurfaceHolder mHolder;
	View bottomBar;
	ProgressBar progressBar;
	TextView timeTotalShowView;
	TextView timeNowShowView;
	View screen1;
	View screen2;
	View screen3;
	View menu;
	View iconPause;
	int videoWidth;
	int videoHeight;
	// to reset surface
	int screenWidth;
	int screenHeight;

	/**
	 * Last playback position in ms read by the timer thread; onStop saves it as history.
	 */
	int timeNow;
	/**
	 * seconds left before the bars hide, 0..5
	 */
	int hideTime = 0;
	/**
	 * Duration in ms from onPrepared, also used as the progress bar maximum, so all progress
	 * values share this scale.
	 */
	int timeTotal;

	// move to seek to
	int timeSeekTo;
	/**
	 * True while a seek target is being chosen; it stops the timer from overwriting timeSeekTo
	 * with the live position, and onSeekComplete clears it.
	 */
	boolean onSeek = false;

	/**
	 * Time of the last Back press; a second press within 2000 ms is needed to leave.
	 */
	long exitTime = 0L;
	/**
	 * when seek not stop
	 */
	boolean canHide = true;
	/**
	 * do seek from history
	 */
	boolean hasSeekToHistory = false;
	/**
	 * 1=原始,2=全屏,3=拉伸
	 */
	int screenType = 2;
	String id;

	String purl;
	/**
	 * Position seen on the previous timer tick; if it has not moved while playing, the loading
	 * view is shown.
	 */
	int checkTime;

	TextView test;
	/**
	 * Milliseconds until the next progress upload, lowered by 1000 on each timer tick.
	 */
	int uploadTimer = 60 * 1000;
	/**
	 * Created in onPrepared before the timer starts, because the timer thread calls it.
	 */
	DoUploadTime doUploadTime;

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_VIEW:
				hideView();
				break;
			case MSG_UPDATE_PROGRESS:
				updateProgress();
				break;
			case MSG_SHOW_LOADING:
				showLoadingView();
				break;
			case MSG_HIDE_LOADING:
				hideLoadingView();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Maps a touch on the progress bar to a seek target: ACTION_DOWN freezes auto-hide and live
	 * updates, each move sets the target, and ACTION_UP performs the seek.
	 */
	View.OnTouchListener onProgressTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float p = x * 1.0f / v.getWidth();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				canHide = false;
				onSeek = true;
				break;
			case MotionEvent.ACTION_UP:
				seekTo();
				canHide = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (p < 0) {
					timeSeekTo = 0;
				} else if (p > 1) {
					timeSeekTo = timeTotal - 1;
				} else {
					// The fraction of the bar width picks the target, e.g. x=300 on a 600-pixel
					// bar with timeTotal 120000 gives 60000 ms; values off the bar clamp to 0 or
					// timeTotal-1.
					timeSeekTo = (int) (timeTotal * p);
				}
				updateProgress();
				break;
			default:
				break;
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		test = (TextView) findViewById(R.id.test);
		id = getIntent().getStringExtra("id");
		purl = getIntent().getStringExtra("purl");
		mPreview = (SurfaceView) findViewById(R.id.player_surface);
		mPreview.setOnClickListener(this);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		progressBar = (ProgressBar) findViewById(R.id.player_progress);
		progressBar.setOnTouchListener(onProgressTouchListener);
		timeNowShowView = (TextView) findViewById(R.id.player_time_now);
		timeTotalShowView = (TextView) findViewById(R.id.player_time_total);
		bottomBar = findViewById(R.id.player_bottom);
		iconPause = findViewById(R.id.player_pause);
		screen1 = findViewById(R.id.scream_yuanshi);
		screen1.setOnClickListener(this);
		screen2 = findViewById(R.id.scream_quanping);
		screen2.setOnClickListener(this);
		screen3 = findViewById(R.id.scream_lasheng);
		screen3.setOnClickListener(this);
		menu = findViewById(R.id.player_menu);
		menu.setVisibility(View.GONE);
		hideView();
	}

	/**
	 * Formats ms as two-digit minutes and seconds; 125000 gives 02:05, and minutes are not folded
	 * into hours, so 3723000 gives 62:03.
	 */
	private String getTimeString(int time) {
		int s = time / 1000;
		int m = s / 60;
		s = s % 60;
		return String.format("%1$02d:%2$02d", m, s);

	}

	/**
	 * Primary progress shows the seek target, which equals the live position unless seeking;
	 * secondary shows the real position, so the two differ only during a seek.
	 */
	private void updateProgress() {
		progressBar.setProgress(timeSeekTo);
		progressBar.setSecondaryProgress(timeNow);
		timeNowShowView.setText(getTimeString(timeSeekTo));
	}

	/**
	 * Runs until the activity is finishing or clear() interrupts the sleep; hideTime drops by one
	 * per tick, and the bars hide once it is 0 while playing and no touch seek is held.
	 */
	Thread timer = new Thread(new Runnable() {

		@Override
		public void run() {
			while (!isFinishing()) {
				if (hideTime == 0 && canHide) {
					if (mPlayer.isPlaying()) {
						mHandler.sendEmptyMessage(MSG_HIDE_VIEW);
					}
				} else {
					hideTime--;
					hideTime = Math.max(hideTime, 0);
				}
				timeNow = mPlayer.getCurrentPosition();
				if (!onSeek) {
					timeSeekTo = timeNow;
				}
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				// A position unchanged since the last tick while the player reports playing is
				// taken as buffering.
				if (checkTime == timeNow && mPlayer.isPlaying()) {
					mHandler.sendEmptyMessage(MSG_SHOW_LOADING);
				} else {
					mHandler.sendEmptyMessage(MSG_HIDE_LOADING);
				}
				checkTime = timeNow;
				// Starting at 60000 and dropping 1000 per tick, the counter reaches 0 after 60
				// ticks and the upload fires on the next one, so about every 61 seconds.
				if (uploadTimer > 0) {
					uploadTimer = uploadTimer - 1000;
				} else {
					uploadTimer = 60 * 1000;
					doUploadTime.start(timeNow, timeTotal);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			// One last upload after the loop so the final position is reported.
			doUploadTime.start(timeNow, timeTotal);
		}
	});

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * A player left from an earlier surface is released first; setup errors are only logged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(purl);
			mPlayer.setDisplay(holder);
			mPlayer.setOnPreparedListener(PlayerActivity.this);
			mPlayer.setOnBufferingUpdateListener(PlayerActivity.this);
			mPlayer.setOnSeekCompleteListener(PlayerActivity.this);
			mPlayer.setOnCompletionListener(PlayerActivity.this);
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		showLoadingView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		timeTotal = player.getDuration();
		progressBar.setMax(timeTotal);
		timeTotalShowView.setText(getTimeString(timeTotal));
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		screenWidth = mPreview.getWidth();
		screenHeight = mPreview.getHeight();
		videoWidth = mPlayer.getVideoWidth();
		videoHeight = mPlayer.getVideoHeight();
		doUploadTime = new DoUploadTime(SettingHelper.getK(mContext), id);
		// A Thread can be started only once, so this check avoids an IllegalThreadStateException
		// when a new surface prepares the player again.
		if (timer.getState() == Thread.State.NEW) {
			timer.start();
		}
		SettingHelper.getPlayHistory(mContext, id);
		// Restores the saved position one second after playback starts; history 0 means start from
		// the beginning.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int history = SettingHelper.getPlayHistory(mContext, id);
				if (history != 0) {
					mPlayer.seekTo(history);
				}
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	/**
	 * Interrupts the timer and waits for it to end, so the thread no longer touches mPlayer when
	 * the player is released.
	 */
	private void clear() {
		timer.interrupt();
		try {
			timer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mPlayer.release();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent) {
	}

	/**
	 * Setting hideTime to 5 lets the timer hide the bars after about five idle ticks.
	 */
	private void showView() {
		bottomBar.setVisibility(View.VISIBLE);
		iconPause.setVisibility(View.VISIBLE);
		hideTime = 5;
	}

	private void hideView() {
		bottomBar.setVisibility(View.GONE);
		iconPause.setVisibility(View.GONE);
		hideTime = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The step grows with key repeat, capped at 20 s: repeats 0 to 9 give 1 s and repeat count
		// 35 gives 35/10+1 = 4, so each event moves 4000 ms.
		int s = Math.min(20, (event.getRepeatCount() / 10 + 1));
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			}
			hideTime = 5;
			// Key down only moves the target; the seek itself happens in onKeyUp.
			onSeek = true;
			timeSeekTo -= s * 1000;
			timeSeekTo = Math.max(timeSeekTo, 0);
			updateProgress();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			}
			hideTime = 5;
			onSeek = true;
			timeSeekTo += s * 1000;
			timeSeekTo = Math.min(timeSeekTo, timeTotal);
			updateProgress();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A target of 0 is moved to 500 ms. A target equal to timeTotal, reachable only through the
	 * right key's clamp, ends the activity instead of seeking, and timeNow is set so that onStop
	 * stores history 0.
	 */
	private void seekTo() {
		LOG.D("timeSeekTo", timeSeekTo + "");
		if (timeSeekTo == 0)
			timeSeekTo += 500;
		if (timeSeekTo == timeTotal) {
			timeNow = timeSeekTo;
			finish();
		} else {
			// Playback stays paused during the seek and onSeekComplete restarts it.
			mPlayer.pause();
			mPlayer.seekTo(timeSeekTo);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// While the screen menu is hidden, keys control playback; while it is shown, Menu and Back
		// only close it, and every key is consumed.
		if (menu.getVisibility() == View.GONE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				bottomBar.setVisibility(View.VISIBLE);
				hideTime = 5;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				seekTo();
				break;
			case KeyEvent.KEYCODE_ENTER:
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					showView();
				} else {
					mPlayer.start();
					iconPause.setVisibility(View.GONE);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				menu.setVisibility(View.VISIBLE);
				// Focuses the button for the current screenType so the menu opens on the active
				// mode.
				switch (screenType) {
				case 1:
					screen1.requestFocus();
					break;
				case 2:
					screen2.requestFocus();
					break;
				case 3:
					screen3.requestFocus();
					break;
				}
				break;
			default:
				break;
			}
			// Back is handled in a second switch so that all keys other than Back go to the
			// superclass.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				long newExitTime = System.currentTimeMillis();

				if (newExitTime - exitTime > 2000) {
					showToast("再次按下返回键退出");
					exitTime = newExitTime;
				} else {
					finish();
				}
				break;
			default:
				return super.onKeyUp(keyCode, event);
			}
			return true;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				menu.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Computes a surface size for a screen mode and centres it with equal margins. Original keeps
	 * the video size unless it exceeds the screen, full screen fills the screen, and stretch
	 * scales the video to fit its limiting side. For example, on a 1280x720 view with 640x480
	 * video, the screen ratio 1.78 exceeds 1.33, so stretch gives 960x720 with 160 px side
	 * margins.
	 */
	private void changeScreen(int id) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
		int width = 0;
		int height = 0;
		float videoAspectRatio = 1f * videoWidth / videoHeight;
		float screenAspectRatio = 1f * screenWidth / screenHeight;
		switch (id) {
		case R.id.scream_yuanshi:
			if (screenAspectRatio > videoAspectRatio) {
				if (videoHeight > screenHeight) {
					height = screenHeight;
					width = (int) (height * videoAspectRatio);
				} else {
					width = videoWidth;
					height = videoHeight;
				}
			} else {
				if (videoWidth > screenWidth) {
					width = screenWidth;
					height = (int) (width / videoAspectRatio);
				} else {
					width = videoWidth;
					height = videoHeight;
				}
			}
			screenType = 1;
			break;
		case R.id.scream_quanping:
			width = screenWidth;
			height = screenHeight;
			screenType = 2;
			break;
		case R.id.scream_lasheng:
			if (screenAspectRatio > videoAspectRatio) {
				height = screenHeight;
				width = (int) (height * videoAspectRatio);
			} else {
				width = screenWidth;
				height = (int) (width / videoAspectRatio);
			}
			screenType = 3;
			break;
		default:
			break;
		}
		lp.setMargins((screenWidth - width) / 2, (screenHeight - height) / 2, (screenWidth - width) / 2,
				(screenHeight - height) / 2);
		mPreview.setLayoutParams(lp);
	}

	@Override
	protected void onStop() {
		LOG.D("history=" + timeNow);
		// A finished video is stored as 0 so it starts from the beginning next time.
		SettingHelper.setPlayHistory(PlayerActivity.this, id, timeNow == timeTotal ? 0 : timeNow);
		super.onStop();
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		player.start();
		onSeek = false;
		hideTime = 5;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		timeNow = 0;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.player_surface:
			if (bottomBar.getVisibility() == View.VISIBLE) {
				hideView();
			} else {
				bottomBar.setVisibility(View.VISIBLE);
				hideTime = 5;
			}
			break;
		case R.id.scream_yuanshi:
		case R.id.scream_quanping:
		case R.id.scream_lasheng:
			changeScreen(v.getId());
			menu.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts progress as form fields: k, id, lid, ctime (duration in seconds) and ltime (furthest
	 * position in seconds). ltime only grows, so seeking back never lowers the reported value.
	 */
	class DoUploadTime {
		private static final String uploadUrl = "http://i.studyhost.example/studylog";

		public DoUploadTime(String k, String id) {
			super();
			this.k = k;
			this.id = id;
			this.lid = "";
		}

		private int ltime;

		public String k;

		public String id;

		public String lid;

		public ArrayList<NameValuePair> params;

		public void start(long time, long length) {
			int ctime = (int) (length / 1000);
			ltime = (int) Math.max(ltime, time / 1000);
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k", k));
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("lid", lid));
			params.add(new BasicNameValuePair("ctime", "" + ctime));
			params.add(new BasicNameValuePair("ltime", "" + ltime));
			LOG.D("DoUploadTime", "params:" + id + "|" + lid + "|" + ctime + "|" + ltime);
			// The POST runs off the main thread. onPostExecute runs on the main thread and stores
			// a non-zero status from a 200 JSON reply in lid, which later uploads send.
			new AsyncTask<Void, Void, Void>() {

				String result;

				boolean isSucceed = false;

				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						// upload
						HttpPost httpRequest = new HttpPost(uploadUrl);
						// 得到httppost对象，传入请求的URL
						httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						// 编码传输的参数，这样服务器才能解析传输的数据
						HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
						// 用HttpClient发送请求
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							result = EntityUtils.toString(httpResponse.getEntity());
							isSucceed = true;
						} else {
							result = "Error Response: " + httpResponse.getStatusLine().toString();
						}
					} catch (ClientProtocolException e) {
						result = e.getMessage();
						e.printStackTrace();
					} catch (IOException e) {
						result = e.getMessage();
						e.printStackTrace();
					} catch (Exception e) {
						result = e.getMessage();
						e.printStackTrace();
					}
					LOG.D("DoUploadTime", "result" + result);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (isSucceed) {
						try {
							JSONObject returnJson = new JSONObject(this.result);
							int status = returnJson.getInt("status");
							if (status != 0) {
								lid = "" + status;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return false;
	}

}
