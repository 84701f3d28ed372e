/*
 * Drives search end to end under Robolectric. A key typed in SearchActivity returns to the main
 * screen as an activity result, and the main screen lists the matches, pages through them, opens a
 * detail screen and downloads from a row. setUp waits for the recommended search bar to get
 * children, then sets the page size to 2, so one query's matches span two pages. The second test
 * covers the re-search and cancel buttons, the history drop-down of the search field and clearing
 * history from the menu.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uc.ucdl.Activity.SearchActivity;
import uc.ucdl.Activity.SearchResultDetailActivity;
import uc.ucdl.UcControls.DropDownControl.UcAutoCompleteTextView;
import uc.ucdl.UcControls.DropDownControl.UcComboBox;
import uc.ucdl.Utils.UCDLData;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
        Host.waitFor(() -> ((android.view.ViewGroup) main.findViewById(R.id.recommend_search_bar)).getChildCount() > 0);
        UCDLData.mSearchPageSize = 2;
    }

    /** Searches through SearchActivity, as the search icon of the bottom bar starts it. */
    SearchActivity search(String key) throws Exception {
        main.findViewById(R.id.menu_search).performClick();
        // The main screen asked for a result. Its request intent both starts the screen built
        // below and is answered with receiveResult at the end.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Opened without taking the screen, so that the main screen keeps its window when it returns.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, asked.intent).create().start()
                .postCreate(null).resume().get();
        ((TextView) screen.findViewById(R.id.search_edit)).setText(key);
        screen.findViewById(R.id.search_btn).performClick();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        return screen;
    }

    ListView results() {
        return (ListView) main.findViewById(R.id.search_result_list);
    }

    int shownResults() {
        // Returns -1 while there is no adapter yet. The adapter's count includes footer views,
        // which are subtracted so that only matches are counted.
        return results().getAdapter() == null ? -1 : results().getAdapter().getCount() - results().getFooterViewsCount();
    }

    String firstTitle() {
        // Builds row 0 with getView instead of reading a drawn child.
        return ((TextView) results().getAdapter().getView(0, null, results()).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void searchListsMatchesWithPagingAndOpensDetailAndDownloads() throws Exception {
        SearchActivity screen = search("的");
        assertEquals("资源", ((UcComboBox) screen.findViewById(R.id.combobox)).getText());
        // With a page size of 2, the first page holds 2 matches and the next page holds the 1 left
        // over.
        Host.waitFor(() -> shownResults() == 2);
        String firstPage = firstTitle();
        main.findViewById(R.id.next_page_btn).performClick();
        Host.waitFor(() -> shownResults() == 1);
        assertTrue(!firstPage.equals(firstTitle()));

        View row = results().getAdapter().getView(0, null, results());
        // The main screen starts the detail screen for a result, and the test builds that screen
        // from the intent.
        results().performItemClick(row, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchResultDetailActivity shown = Robolectric.buildActivity(SearchResultDetailActivity.class, detail).setup().get();
        assertEquals(firstTitle(), ((TextView) shown.findViewById(R.id.res_title)).getText().toString());

        assertEquals("下载", ((TextView) row.findViewById(R.id.func_btn)).getText().toString());
        row.findViewById(R.id.func_btn).performClick();
        // The task started from the row's button ends up in the finished list, carrying
        // mRefererType 1.
        Host.waitFor(() -> !DownloadJobsTest.manager().mTaskListFinished.isEmpty());
        assertEquals(1, DownloadJobsTest.manager().mTaskListFinished.get(0).mRefererType);
    }

    @Test
    public void historyFiltersAndReSearchCancelAndClearHistory() throws Exception {
        search("夜曲");
        Host.waitFor(() -> results().getAdapter() != null && shownResults() == 1);
        main.findViewById(R.id.btnReSearch).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSearchCancel).getVisibility());
        main.findViewById(R.id.btnSearchCancel).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnReSearch).getVisibility());

        ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        UcAutoCompleteTextView field = (UcAutoCompleteTextView) main.findViewById(R.id.search_edit);
        View arrow = main.findViewById(R.id.search_edit_arrow_img);
        arrow.performClick();
        Host.waitFor(() -> field.isDropDownShowing());
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("夜曲", field.getAdapter().getItem(0));
        // mPopup is AutoCompleteTextView's private ListPopupWindow. It is read by reflection so
        // the test can click an entry in the shown drop-down.
        android.widget.ListView shown = ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers
                .getField(field, "mPopup")).getListView();
        shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
        assertEquals("夜曲", field.getText().toString());
        field.setText("x");
        // With text in the field, the arrow clears it.
        arrow.performClick();
        assertEquals("", field.getText().toString());
        field.setText("y");
        // No history entry matches "y", so the filtered list empties.
        Host.waitFor(() -> field.getAdapter().getCount() == 0);

        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("清空历史");
        Host.clickDialogButton(1);
        // A cleared history gives null, not an empty result.
        assertNull(MainActivity.mHistoryManager.getHistoryStrings());
    }
}
