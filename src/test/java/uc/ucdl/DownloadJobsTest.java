/*
 * Robolectric tests that drive the downloader through its main screen against the local test
 * server from Host. They cover adding a task by address, ranged block downloads, pause and resume,
 * failure once ranges stop working, server file names containing a folder, the Downloading tab's
 * row menu, tasks handed over by other apps, and task lists surviving a restart. The static
 * helpers serve a file and find a finished or running task, and other test classes reuse them. The
 * instance helpers click through the UI of the launched main activity. Server switches such as
 * mBytesPerSecond and mIgnoreRange are set between steps to slow the transfer or change how it is
 * answered.
 */
package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import uc.ucdl.Activity.TaskDetailActivity;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.DownloadingManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
    }

    /**
     * Reached through the service held in a static field on MainActivity, so it is valid only
     * after Host.launch.
     */
    static DownloadingManager manager() {
        return MainActivity.mService.getDownloadingManager();
    }

    /** Waits until a finished task of that name is in the Downloaded list, and returns it. */
    static DownloadTask waitFinished(final String name) throws Exception {
        final DownloadTask[] found = new DownloadTask[1];
        Host.waitFor(() -> {
            for (DownloadTask dt : manager().mTaskListFinished) {
                if (name.equals(dt.mFileName)) {
                    found[0] = dt;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Puts random bytes of that size on the file server under that name. */
    static byte[] serve(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeded with the size, so the same size always yields the same bytes.
        new Random(size).nextBytes(content);
        Files.write(new File(Host.filesDir(), name).toPath(), content);
        return content;
    }

    /** Types the address into the new-task dialog and presses OK. */
    void addByDialog(String url) throws Exception {
        main.findViewById(R.id.menu_new_task).performClick();
        android.app.Dialog dialog = Host.dialogWith(R.id.new_task_url);
        ((EditText) dialog.findViewById(R.id.new_task_url)).setText(url);
        ((Button) dialog.findViewById(R.id.button1)).performClick();
        Host.waitFor(() -> true);
    }

    /** The first task of the Downloading list, or null; one read, as the download thread may move it meanwhile. */
    static DownloadTask running() {
        // toArray takes one snapshot, so the emptiness check and the read see the same contents.
        Object[] tasks = manager().mTaskList.toArray();
        return tasks.length == 0 ? null : (DownloadTask) tasks[0];
    }

    /** Taps the first row of the Downloading tab, which opens its context menu, then the item. */
    void onFirstDownloadingRow(String menuItem) throws Exception {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.taskView);
        // The row tap opens the context menu, and clickMenuItem then picks the entry by its title.
        rows.getChildAt(0).performClick();
        Host.clickMenuItem(menuItem);
    }

    @Test
    public void newTaskByAddressDownloadsInBlocksWithRange() throws Exception {
        byte[] content = serve("big.bin", 1000 * 1024);
        addByDialog(Host.server.baseUrl() + "/files/big.bin");

        DownloadTask dt = waitFinished("big.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath + dt.mFileName).toPath()));
        int ranged = 0;
        // Requests that carried a range are recorded as the name followed by bytes=, which is what
        // the prefix test matches.
        for (String request : Host.server.mFileRequests) {
            if (request.startsWith("big.bin bytes=")) {
                ranged++;
            }
        }
        // At least two ranged requests show the file was fetched in more than one block.
        assertTrue("requests: " + Host.server.mFileRequests, ranged >= 2);
        // A finished task carries status 0.
        assertEquals(0, dt.mStatus);
    }

    @Test
    public void downloadingTabPausesAndResumesWhereItStopped() throws Exception {
        byte[] content = serve("slow.bin", 400 * 1024);
        // Throttled so the download is still running when pause is tapped.
        Host.server.mBytesPerSecond = 200 * 1024;
        addByDialog(Host.server.baseUrl() + "/files/slow.bin");
        Host.waitFor(() -> running() != null && running().mCurRecv > 50 * 1024);

        onFirstDownloadingRow("暂停");
        // Waiting for zero running threads as well as status 3 makes sure mCurRecv has stopped
        // moving before it is read.
        Host.waitFor(() -> running().mStatus == 3 && running().getCurRunningThreadNum() == 0);
        long stoppedAt = running().mCurRecv;
        assertTrue(stoppedAt < content.length);
        Host.server.mBytesPerSecond = 0;
        // Cleared so that only requests made after resuming are examined.
        Host.server.mFileRequests.clear();

        onFirstDownloadingRow("继续下载");
        DownloadTask dt = waitFinished("slow.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath + dt.mFileName).toPath()));
        boolean resumedMidway = false;
        for (String request : Host.server.mFileRequests) {
            // Becomes true once any request starts at neither offset 0 nor offset 307200, meaning
            // the resume asked for a range other than those two starting points.
            resumedMidway |= !request.startsWith("slow.bin bytes=0-") && !request.startsWith("slow.bin bytes=307200-");
        }
        assertTrue("requests: " + Host.server.mFileRequests, resumedMidway);
    }

    @Test
    public void resumeFromAServerThatNoLongerTakesRangeFailsInsteadOfAskingForever() throws Exception {
        serve("norange.bin", 400 * 1024);
        Host.server.mBytesPerSecond = 200 * 1024;
        addByDialog(Host.server.baseUrl() + "/files/norange.bin");
        Host.waitFor(() -> running() != null && running().mCurRecv > 50 * 1024);
        onFirstDownloadingRow("暂停");
        Host.waitFor(() -> running().mStatus == 3 && running().getCurRunningThreadNum() == 0);
        Host.server.mBytesPerSecond = 0;
        // From now on the server answers without honouring Range, so a resume cannot continue from
        // the paused offset.
        Host.server.mIgnoreRange = true;

        onFirstDownloadingRow("继续下载");
        // The task has to settle in status 5, with no threads left and result 18, instead of
        // requesting again and again.
        Host.waitFor(() -> running().mStatus == 5 && running().getCurRunningThreadNum() == 0);
        assertEquals(18, running().mResult);
    }

    @Test
    public void aServerFileNameWithAFolderIsSavedInTheSaveFolder() throws Exception {
        byte[] content = serve("get.php", 30 * 1024);
        // The Content-Disposition name contains a folder part; only the last part is expected as
        // the saved file name.
        Host.server.mDisposition = "attachment; filename=\"docs/report.pdf\"";
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/get.php"));

        DownloadTask dt = waitFinished("report.pdf");
        // Compared as File objects, so a trailing separator on either path string does not matter.
        assertEquals(new File(uc.ucdl.Utils.UCDLData.mSavePath), new File(dt.mFilePath));
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath, "report.pdf").toPath()));
    }

    @Test
    public void downloadingTabDeletesRedownloadsPausesAllAndShowsDetail() throws Exception {
        serve("a.bin", 400 * 1024);
        Host.server.mBytesPerSecond = 50 * 1024;
        addByDialog(Host.server.baseUrl() + "/files/a.bin");
        Host.waitFor(() -> running() != null && running().mCurRecv > 0);

        // Pause all and start all are checked through the first task, which is the only task in
        // the list.
        onFirstDownloadingRow("全部暂停");
        Host.waitFor(() -> running().mStatus == 3);
        onFirstDownloadingRow("全部开始");
        Host.waitFor(() -> running().mStatus == 1 || running().mStatus == 2);

        onFirstDownloadingRow("任务详情");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        TaskDetailActivity screen = Robolectric.buildActivity(TaskDetailActivity.class, detail).setup().get();
        assertEquals("a.bin", ((TextView) screen.findViewById(R.id.task_title)).getText().toString());

        onFirstDownloadingRow("暂停");
        Host.waitFor(() -> running().mStatus == 3 && running().getCurRunningThreadNum() == 0);
        onFirstDownloadingRow("重新下载");
        // Redownload asks for confirmation, and the test accepts it through button 1.
        Host.clickDialogButton(1);
        Host.waitFor(() -> running() != null && running().mCurRecv > 0);

        final DownloadTask dt = running();
        onFirstDownloadingRow("删除任务");
        Host.clickDialogButton(1);
        // Also waits for the task's threads to end, so the file check below runs after all
        // transfer work has stopped.
        Host.waitFor(() -> manager().mTaskList.isEmpty() && dt.getCurRunningThreadNum() == 0);
        // Deleting a task removes the partly downloaded file as well as the row.
        assertFalse(new File(dt.mFilePath + dt.mFileName).exists());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.taskView)).getChildCount());
    }

    @Test
    public void downloadHandedOverByAnotherAppKeepsRefererCookieAndUserAgent() throws Exception {
        serve("handed.bin", 30 * 1024);
        // The process is ended first, so the new launch starts from the intent alone.
        Host.endProcess();
        Host.launch(new Intent("uc.ucdl.intent.action.NEW_TASK").putExtra("url", Host.server.baseUrl() + "/files/handed.bin")
                .putExtra("ref", "http://referer.example/page").putExtra("cookie", "sid=42").putExtra("ua", "ClipPlayer/5.0"));
        DownloadTask dt = waitFinished("handed.bin");
        // An intent carrying referer, cookie and user-agent extras gives referer type 4, and all
        // three values are kept on the task.
        assertEquals(4, dt.mRefererType);
        assertEquals("http://referer.example/page", dt.mReferer);
        assertEquals("sid=42", dt.mCookie);
        assertEquals("ClipPlayer/5.0", dt.mExternalUa);

        serve("viewed.bin", 30 * 1024);
        Host.endProcess();
        Host.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(Host.server.baseUrl() + "/files/viewed.bin")));
        // A plain ACTION_VIEW with the address as its data gives referer type 5.
        assertEquals(5, waitFinished("viewed.bin").mRefererType);
    }

    @Test
    public void taskListsSurviveARestartOfTheService() throws Exception {
        serve("kept.bin", 30 * 1024);
        serve("later.bin", 400 * 1024);
        addByDialog(Host.server.baseUrl() + "/files/kept.bin");
        DownloadTask finished = waitFinished("kept.bin");
        Host.server.mBytesPerSecond = 100 * 1024;
        addByDialog(Host.server.baseUrl() + "/files/later.bin");
        Host.waitFor(() -> running() != null && running().mCurRecv > 0);
        onFirstDownloadingRow("暂停");
        // The task must be fully stopped, so that the received count saved below is final.
        Host.waitFor(() -> running().mStatus == 3 && running().getCurRunningThreadNum() == 0);
        long received = running().mCurRecv;
        long tid = running().mTid;

        // Ending the process drops in-memory state, so the lists read below come from what the
        // service saved.
        Host.endProcess();
        Host.launch();
        DownloadTask again = manager().findFinishTask(finished.mTid);
        assertEquals("kept.bin", again.mFileName);
        assertEquals(finished.mFilePath, again.mFilePath);
        assertEquals(finished.mFileLen, again.mFileLen);
        DownloadTask paused = manager().findTask(tid);
        assertEquals("later.bin", paused.mFileName);
        assertEquals(3, paused.mStatus);
        assertEquals(received, paused.mCurRecv);
        // The task was saved with the default -1, which has to come back unchanged.
        assertEquals(-1, paused.mSearchCatalogID);
    }
}
