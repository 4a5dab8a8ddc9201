/*
 * Exercises the course list screens: NewCourseActivity, opened with a folder id and a title
 * picture URL, and the older CourseActivity, opened with a folder id and a name. Tests wait until
 * the list has loaded, then check rows of four tiles, image loading, the focus frame and what a
 * click starts. For a guest, folder "1" plays its courses and folder "2" starts nothing.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import net.welberia.dianhuatv.info.NewCourseInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CourseListTest extends AppTestSupport {

	NewCourseActivity openCourses(String fid) throws Exception {
		// The title picture URL follows the folder id, for example fid "1" gives
		// ".../folder1_titlepic.png", the same URL the home tests expect a tile click to pass.
		Intent intent = new Intent().putExtra("fid", fid)
				.putExtra("titlepic", "http://i.tvcourse.example/img/folder" + fid + "_titlepic.png");
		final NewCourseActivity courses = Robolectric.buildActivity(NewCourseActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are awaited: the loading view must be gone and the title picture
				// must be set.
				return courses.findViewById(R.id.loading).getVisibility() == View.GONE
						&& courses.findViewById(R.id.course_title).getBackground() != null;
			}
		});
		return courses;
	}

	static View item(ViewGroup list, int row, int place) {
		// row picks a child of the list and place picks a tile inside that row; each row holds
		// four places, numbered 0 to 3.
		return ((ViewGroup) list.getChildAt(row)).getChildAt(place);
	}

	static boolean showsDefault(View tile) {
		// A tile whose background still comes from the default drawable has not had its own
		// picture set yet.
		return shadowOf(tile.getBackground()).getCreatedFromResId() == R.drawable.course_item_default_normal;
	}

	@Test
	public void courseListShowsRowsOfFourWithImagesAndFocusFrame() throws Exception {
		NewCourseActivity courses = openCourses("1");
		final ViewGroup list = (ViewGroup) courses.findViewById(R.id.course_list);
		// Six courses give two rows: row 0 is full, and row 1 shows places 0 and 1 while places 2
		// and 3 stay INVISIBLE, not GONE.
		assertEquals(2, list.getChildCount());
		assertEquals(View.VISIBLE, item(list, 1, 1).getVisibility());
		assertEquals(View.INVISIBLE, item(list, 1, 2).getVisibility());
		assertEquals(View.INVISIBLE, item(list, 1, 3).getVisibility());
		assertEquals("第五课 画梅", ((NewCourseInfo) item(list, 1, 0).getTag()).getName());
		// Pictures load in the background, so the test waits until the first tile and the last
		// shown tile have replaced the default.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !showsDefault(item(list, 0, 0)) && !showsDefault(item(list, 1, 1));
			}
		});
		View focus = courses.findViewById(R.id.course_focus);
		assertEquals(View.VISIBLE, focus.getVisibility());
		// The focus frame keeps the view it currently frames in its tag; at first that is row 0,
		// and moving focus to a tile moves the tag to that tile.
		assertSame(list.getChildAt(0), focus.getTag());
		item(list, 0, 2).requestFocus();
		assertSame(item(list, 0, 2), focus.getTag());
	}

	@Test
	public void clickOnCoursePlaysItWhenFreeOrPaid() throws Exception {
		NewCourseActivity courses = openCourses("1");
		ViewGroup list = (ViewGroup) courses.findViewById(R.id.course_list);
		item(list, 0, 1).performClick();
		// Place 1 of row 0 is course 102, so the player receives its id and its video URL.
		Intent player = waitForStarted(courses);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("102", player.getStringExtra("id"));
		assertEquals("http://i.tvcourse.example/video/102.mp4", player.getStringExtra("purl"));

		// Folder "2" is opened by a guest without payment, and its click must not start the
		// player.
		final NewCourseActivity unpaid = openCourses("2");
		list = (ViewGroup) unpaid.findViewById(R.id.course_list);
		item(list, 0, 0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the activity clears hasClicked, after which no started
				// activity may be queued.
				return !unpaid.hasClicked;
			}
		});
		assertNull(shadowOf(unpaid).getNextStartedActivity());
	}

	@Test
	public void oldCourseListShowsTitleRowsAndPlaysOnClick() throws Exception {
		Intent intent = new Intent().putExtra("fid", "1").putExtra("name", "少儿国画基础班");
		final CourseActivity courses = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
		// The title background is picked from the name extra and is checked right after setup,
		// without waiting.
		assertEquals(R.drawable.course_title_guohua,
				shadowOf(courses.findViewById(R.id.course_title).getBackground()).getCreatedFromResId());
		final ListView list = (ListView) courses.findViewById(R.id.course_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// populateItems makes the ListView create its adapter rows under Robolectric; it
				// is repeated on every poll because the adapter fills only after the data arrives.
				shadowOf(list).populateItems();
				return list.getChildCount() == 2 && !showsDefault(item(list, 1, 1));
			}
		});
		assertEquals(View.INVISIBLE, item(list, 1, 2).getVisibility());
		// Place 3 of row 0 holds a course in its tag, and clicking it plays course 104.
		assertNotNull(item(list, 0, 3).getTag());
		item(list, 0, 3).performClick();
		Intent player = waitForStarted(courses);
		assertEquals("104", player.getStringExtra("id"));
		assertEquals("http://i.tvcourse.example/video/104.mp4", player.getStringExtra("purl"));
	}
}
