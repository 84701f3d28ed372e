/*
 * Checks the context menu of finished tasks in the downloaded list, driving the real service
 * against the StubServer. setUp serves three files, adds them one at a time, waits for each to
 * finish, and then shows the first tab, so every test starts from those finished tasks.
 * onFinishedRow finds a task's row by the DownloadTask held in its tag and clicks it to raise the
 * context menu. It then picks a titled item through Host, whose dialog helpers the tests also use
 * to answer the rename and delete prompts. Results are read back from task fields, the manager's
 * finished list and the files on the external storage folder.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import uc.ucdl.Activity.TaskDetailActivity;
import uc.ucdl.Service.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadedTabTest {
    private MainActivity main;
    private DownloadTask song;
    private DownloadTask book;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
        // Sizes are in bytes: 50 * 1024 is 51,200 for each song and 20 * 1024 is 20,480 for the
        // book, the length the redownload test checks again.
        DownloadJobsTest.serve("song.mp3", 50 * 1024);
        DownloadJobsTest.serve("tune.mp3", 50 * 1024);
        DownloadJobsTest.serve("book.txt", 20 * 1024);
        // One after another, as a user adds them: a task's id is the millisecond it was added in.
        for (String name : new String[] { "song.mp3", "tune.mp3", "book.txt" }) {
            MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/" + name));
            // Waiting here before the next add also keeps the three tasks from running at the same
            // time.
            DownloadJobsTest.waitFinished(name);
        }
        // Fetches the finished task objects that the tests act on; tune is looked up only in the
        // one test that needs it.
        song = DownloadJobsTest.waitFinished("song.mp3");
        book = DownloadJobsTest.waitFinished("book.txt");
        ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0).performClick();
        // A condition that is true at once still idles the main looper one time, so the tab switch
        // is handled before a test starts.
        Host.waitFor(() -> true);
    }

    /**
     * Uses the activity from this test's own launch.
     */
    void onFinishedRow(DownloadTask dt, String menuItem) throws Exception {
        onFinishedRow(main, dt, menuItem);
    }

    /**
     * Taps the task's row in the Downloaded list, which opens its context menu, then the item. The list
     * learns of a finished task through a message from the service, so this waits for the row.
     */
    static void onFinishedRow(MainActivity main, DownloadTask dt, String menuItem) throws Exception {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.downloaded_list);
        Host.waitFor(() -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                // Groups are expanded as they are scanned, because a collapsed group's children
                // have no flat position to click.
                list.expandGroup(g);
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    View row = adapter.getChildView(g, c, false, null, list);
                    // Identity, not equality: the row must carry this very DownloadTask object.
                    if (row.getTag() == dt) {
                        // performItemClick on an ExpandableListView takes a flat position, so the
                        // group and child indexes are packed and mapped first; for example, the
                        // second child of an expanded group 0 sits at flat position 2, after the
                        // group header and the first child.
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        list.performItemClick(row, flat, adapter.getChildId(g, c));
                        return true;
                    }
                }
            }
            // No match yet, so waitFor idles the looper and asks again, up to its 20 second limit.
            return false;
        });
        // A null item leaves the context menu open, which the key test needs.
        if (menuItem != null) {
            Host.clickMenuItem(menuItem);
        }
    }

    static File fileOf(DownloadTask dt) {
        // The parts are joined as plain strings, so this matches the app's file only when
        // mFilePath ends with a separator.
        return new File(dt.mFilePath + dt.mFileName);
    }

    @Test
    public void openAndDetailShowTheFile() throws Exception {
        // Opening the file also sets the task's read flag, which is checked below.
        onFinishedRow(song, "打开文件");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fileOf(song).getAbsolutePath(), view.getData().getPath());
        assertEquals("audio/mpeg", view.getType());
        assertTrue(song.mReadFlag);

        onFinishedRow(song, "任务详情");
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The detail intent is replayed into a real TaskDetailActivity so the test can read what
        // it shows.
        TaskDetailActivity screen = Robolectric.buildActivity(TaskDetailActivity.class, detail).setup().get();
        assertEquals("song.mp3", ((TextView) screen.findViewById(R.id.task_title)).getText().toString());
        assertEquals(fileOf(song).getAbsolutePath(), ((TextView) screen.findViewById(R.id.file_savepath)).getText().toString());
    }

    @Test
    public void renameRefusesIllegalAndExistingNames() throws Exception {
        onFinishedRow(song, "重命名");
        EditText name = (EditText) Host.dialogWith(R.id.etNewName).findViewById(R.id.etNewName);
        name.setText("so*ng");
        // On a refused name the dialog stays open, so the same EditText is reused for each try
        // below.
        Host.clickDialogButton(1);
        assertEquals("文件名含有非法字符 *", ShadowToast.getTextOfLatestToast());
        // A * at the very start is refused too, and the cursor is left at 0, where that character
        // stands.
        name.setText("*guide");
        Host.clickDialogButton(1);
        assertEquals("文件名含有非法字符 *", ShadowToast.getTextOfLatestToast());
        assertEquals(0, name.getSelectionStart());
        // None of the refused names reached the task.
        assertEquals("song.mp3", song.mFileName);
        name.setText("tune.mp3");
        Host.clickDialogButton(1);
        // tune.mp3 is another finished task's file in the same folder, so this name clashes.
        assertEquals("已经存在和指定文件名相同的文件", ShadowToast.getTextOfLatestToast());
        File old = fileOf(song);
        name.setText("renamed");
        // Given without an extension, the new name keeps the old one, so renamed becomes
        // renamed.mp3, and the file on disk moves with it.
        Host.clickDialogButton(1);
        assertEquals("renamed.mp3", song.mFileName);
        assertTrue(fileOf(song).exists());
        assertFalse(old.exists());
    }

    @Test
    public void deleteKeepsOrRemovesTheFileAndDeleteGroupEmptiesIt() throws Exception {
        onFinishedRow(book, "删除任务");
        ((CheckBox) Host.dialogWith(R.id.ckb_delete_file).findViewById(R.id.ckb_delete_file)).setChecked(false);
        // With the box unchecked, the task leaves the finished list but its file stays on disk.
        Host.clickDialogButton(1);
        assertFalse(DownloadJobsTest.manager().mTaskListFinished.contains(book));
        assertTrue(fileOf(book).exists());

        // The group delete is raised from song's row; with the file box checked, it empties the
        // whole finished list and deletes the files.
        onFinishedRow(song, "全部删除");
        ((CheckBox) Host.dialogWith(R.id.ckb_delete_file).findViewById(R.id.ckb_delete_file)).setChecked(true);
        Host.clickDialogButton(1);
        assertTrue(DownloadJobsTest.manager().mTaskListFinished.isEmpty());
        assertFalse(fileOf(song).exists());
    }

    @Test
    public void theNewerTaskComesFirstEvenWhenTheyFinishedMonthsApart() throws Exception {
        DownloadTask tune = DownloadJobsTest.waitFinished("tune.mp3");
        // 40 days in milliseconds is 3,456,000,000, past the int maximum of 2,147,483,647, hence
        // the long literal; song now ends long before tune even though it was added first.
        song.mEndTime = tune.mEndTime - 40L * 24 * 3600 * 1000;
        // The finished list is written out and then read back by a new start, so the order comes
        // from the stored records.
        DownloadJobsTest.manager().writeDownloadedRecord();
        Host.endProcess();
        main = Host.launch();
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.downloaded_list)).getExpandableListAdapter();
        java.util.List<String> latest = new java.util.ArrayList<String>();
        // Only group 0's children are read, in display order.
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            latest.add(((DownloadTask) adapter.getChild(0, c)).mFileName);
        }
        // tune, added later, must come before song whatever their end times; the list itself is
        // the failure message.
        assertTrue(latest.toString(), latest.indexOf("tune.mp3") >= 0 && latest.indexOf("tune.mp3") < latest.indexOf("song.mp3"));
    }

    @Test
    public void theDownKeyMovesFromTheMiddleRowOfTheContextMenu() throws Exception {
        onFinishedRow(song, null);
        // The context menu is the newest dialog, and its first shown list is the item grid.
        android.view.View root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        android.widget.GridView grid = (android.widget.GridView) Host.listsIn(root).get(0);
        Host.waitForFrames();
        // Keys take the screen out of touch mode, which the host does not do by itself.
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(grid, "mAttachInfo"),
                "mInTouchMode", false);
        // The assertion below expects the down key to move by four, one row of the grid, from 4 to
        // 8.
        grid.setSelection(4);
        Host.waitForFrames();
        // Position 8 must exist for the down key to land on it.
        assertTrue(grid.getCount() > 8);
        grid.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(8, grid.getSelectedItemPosition());
    }

    @Test
    public void redownloadFetchesTheFileAgain() throws Exception {
        // Emptied first, so that the wait below sees a request made by the redownload itself.
        Host.server.mFileRequests.clear();
        onFinishedRow(book, "重新下载");
        Host.clickDialogButton(1);
        // The task must be back in the finished list with status 0, and the server must have been
        // asked for the file.
        Host.waitFor(() -> DownloadJobsTest.manager().mTaskListFinished.contains(book) && book.mStatus == 0
                && !Host.server.mFileRequests.isEmpty());
        assertTrue(fileOf(book).exists());
        // The full 20,480 bytes served in setUp.
        assertEquals(20 * 1024, fileOf(book).length());
    }
}
