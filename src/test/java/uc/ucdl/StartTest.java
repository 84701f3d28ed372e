/*
 * Launches the app under Robolectric and checks the main screen as it first appears. It verifies
 * that MainActivity.mService is set, that there are three tabs with the last one selected, and
 * that the resources list fills with at least two groups. It also checks that the menu frame
 * toggles on its button and that a left-to-right swipe over the list moves to the middle tab.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /**
     * Returns the text of the first selected tab, or null if no tab is selected.
     */
    private static String selectedTab(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isSelected()) {
                return ((TextView) tabs.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void launcherOpensMainScreenWithSyncedResourcesMenuAndSwipe() throws Exception {
        final MainActivity main = Host.launch();
        assertNotNull(MainActivity.mService);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getChildCount());
        assertEquals("已下载", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("正下载", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("精品栏", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals("精品栏", selectedTab(main));

        final ExpandableListView resources = (ExpandableListView) main.findViewById(R.id.resources_list);
        Host.waitFor(() -> resources.getExpandableListAdapter() != null
                && resources.getExpandableListAdapter().getGroupCount() >= 2);

        View menuFrame = main.findViewById(R.id.main_menu);
        main.findViewById(R.id.menu_menu).performClick();
        assertEquals(View.VISIBLE, menuFrame.getVisibility());
        main.findViewById(R.id.menu_menu).performClick();
        assertEquals(View.GONE, menuFrame.getVisibility());

        // A touch down at x 10 and up at the list width minus 10, 50 ms later and at the same
        // height of 100, gives a rightward swipe across almost the whole list.
        long t = SystemClock.uptimeMillis();
        int w = resources.getWidth();
        resources.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        resources.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w - 10, 100, 0));
        assertEquals("正下载", selectedTab(main));
        // Checked after the swipe, this rules out a zero-width list, where the gesture would have
        // gone from 10 to -10.
        assertTrue(w > 0);
    }
}
