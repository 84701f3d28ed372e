/*
 * Drives two flows where the app reads a list of files and downloads the ones the user picks. One
 * is a torrent opened from external storage and shown in OpenBTSeedActivity; the other is a
 * .ucdllink fetched from the StubServer, which the app opens in OpenUCDLLinkActivity. Each test
 * replays the intent the app starts into a built activity and confirms the choice. It then waits
 * on the manager's finished list and compares the saved bytes with the files under
 * stubs/data/files.
 */
package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import uc.ucdl.Activity.BTTaskDetailActivity;
import uc.ucdl.Activity.OpenBTSeedActivity;
import uc.ucdl.Activity.OpenUCDLLinkActivity;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Utils.CommonUtils;

/** Downloads that a file lists: a torrent through the BT proxy, and a .ucdllink file. */
@RunWith(RobolectricTestRunner.class)
public class FileListJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
    }

    static File stubFile(String relative) {
        // The path is relative to the working directory, where the stub data lies.
        return new File("stubs/data/files", relative);
    }

    @Test
    public void torrentOpensChoosesFilesAndDownloadsThroughTheBtProxy() throws Exception {
        File torrent = new File(Environment.getExternalStorageDirectory(), "demo.torrent");
        Files.copy(stubFile("demo.torrent").toPath(), torrent.toPath());
        // openFile does not read the torrent itself; it starts an activity with the OPEN_BT_FILE
        // action, which is taken next.
        CommonUtils.openFile(main, torrent.getAbsolutePath());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("uc.ucdl.OPEN_BT_FILE", open.getAction());
        OpenBTSeedActivity seed = Robolectric.buildActivity(OpenBTSeedActivity.class, open).setup().get();
        assertEquals("demo", ((TextView) seed.findViewById(R.id.seed_title)).getText().toString());
        ListView files = (ListView) seed.findViewById(R.id.list);
        assertEquals(3, files.getAdapter().getCount());
        // Files under 30 KB start unchosen; the user leaves b.dat out as well.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        seed.findViewById(R.id.tvText1).performClick();

        final DownloadTask[] bt = new DownloadTask[1];
        // A one-element array lets the lambda hand the task out; the loop keeps the last finished
        // task whose mProtocolType is 1.
        Host.waitFor(() -> {
            for (DownloadTask dt : DownloadJobsTest.manager().mTaskListFinished) {
                if (dt.mProtocolType == 1) {
                    bt[0] = dt;
                }
            }
            return bt[0] != null;
        });
        // Files land in a folder named after the torrent's title, inside the task's save path.
        File saved = new File(bt[0].mFilePath, "demo");
        assertArrayEquals(Files.readAllBytes(stubFile("demo/a.dat").toPath()),
                Files.readAllBytes(new File(saved, "a.dat").toPath()));
        // The unchosen file is never written.
        assertFalse(new File(saved, "b.dat").exists());

        // The detail screen is opened directly, with the task's mTid and a task_type extra of 1.
        Intent detail = new Intent(main, BTTaskDetailActivity.class).putExtra("tid", bt[0].mTid).putExtra("task_type", 1);
        BTTaskDetailActivity screen = Robolectric.buildActivity(BTTaskDetailActivity.class, detail).setup().get();
        ListView shown = (ListView) screen.findViewById(R.id.list);
        // All three entries are listed, chosen or not, and the first one is shown checked.
        assertEquals(3, shown.getAdapter().getCount());
        assertTrue(((CheckBox) shown.getAdapter().getView(0, null, shown).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void ucdllinkOpensWhenDownloadedAndAddsTheChosenFiles() throws Exception {
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/collection.ucdllink"));
        // The wait ends once the app starts the link screen for a result; peeking leaves the
        // intent queued so the next line can take it.
        Host.waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(main).peekNextStartedActivityForResult().intent;
            return next != null && next.getComponent().getClassName().equals(OpenUCDLLinkActivity.class.getName());
        });
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        OpenUCDLLinkActivity link = Robolectric.buildActivity(OpenUCDLLinkActivity.class, open).setup().get();
        assertEquals("软件和音乐合集", ((TextView) link.findViewById(R.id.seed_title)).getText().toString());
        ListView files = (ListView) link.findViewById(R.id.list);
        assertEquals(3, files.getAdapter().getCount());
        link.findViewById(R.id.tvText1).performClick();

        DownloadTask spring = DownloadJobsTest.waitFinished("spring.mp3");
        DownloadTask filesend = DownloadJobsTest.waitFinished("filesend.apk");
        // Both added tasks carry the same mRefererType, 6.
        assertEquals(6, spring.mRefererType);
        assertEquals(6, filesend.mRefererType);
        assertArrayEquals(Files.readAllBytes(stubFile("spring.mp3").toPath()),
                Files.readAllBytes(new File(spring.mFilePath + spring.mFileName).toPath()));
        // No finished task may be named after the third entry, which was not chosen.
        for (DownloadTask dt : DownloadJobsTest.manager().mTaskListFinished) {
            assertFalse("nocturne was not chosen", dt.mFileName.startsWith("nocturne"));
        }
    }
}
