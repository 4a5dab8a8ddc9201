package net.welberia.dianhuatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import net.welberia.dianhuatv.info.RoomInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * 启动应用：开启替身服务器，在 Robolectric 里打开清单中的 MAIN/LAUNCHER 页面，等栏目加载完后打印首页显示的栏目。
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ViewGroup box = (ViewGroup) home.findViewById(R.id.main_box);
		// 栏目逐个加进来：等到有栏目且一秒内没有新的为止（最多 10 秒）
		long end = System.currentTimeMillis() + 10000;
		// With 50 ms per pass, `still` reaching 20 means about one second of unchanged, non-zero
		// counts.
		for (int count = -1, still = 0; still < 20 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Runs the main-thread work posted by background loads; without it no views would ever
			// be added to the box.
			shadowOf(Looper.getMainLooper()).idle();
			// `count` starts at -1, so the first pass can never count as unchanged.
			still = box.getChildCount() > 0 && box.getChildCount() == count ? still + 1 : 0;
			count = box.getChildCount();
		}
		System.out.println(home.getClass().getSimpleName() + " 显示 " + box.getChildCount() + " 个栏目：");
		for (int i = 0; i < box.getChildCount(); i++) {
			// Assumes every child's tag is a `RoomInfo`; any other tag makes this cast throw.
			RoomInfo room = (RoomInfo) box.getChildAt(i).getTag();
			System.out.println("  " + room.getName() + "（fid " + room.getFid() + "，"
					+ (room.getItemId() == 0 ? "免费" : "购买项目 " + room.getItemId()) + "）");
		}
	}
}
