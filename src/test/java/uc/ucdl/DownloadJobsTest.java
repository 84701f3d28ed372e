package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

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

    @Test
    public void newTaskByAddressDownloadsInBlocksWithRange() throws Exception {
        byte[] content = new byte[1000 * 1024];
        new Random(1).nextBytes(content);
        Files.write(new File(Host.filesDir(), "big.bin").toPath(), content);

        main.findViewById(R.id.menu_new_task).performClick();
        android.app.Dialog dialog = Host.dialogWith(R.id.new_task_url);
        ((EditText) dialog.findViewById(R.id.new_task_url)).setText(Host.server.baseUrl() + "/files/big.bin");
        ((Button) dialog.findViewById(R.id.button1)).performClick();

        Host.waitFor(() -> true);
        DownloadTask dt = waitFinished("big.bin");
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath + dt.mFileName).toPath()));
        int ranged = 0;
        for (String request : Host.server.mFileRequests) {
            if (request.startsWith("big.bin bytes=")) {
                ranged++;
            }
        }
        assertTrue("requests: " + Host.server.mFileRequests, ranged >= 2);
        assertEquals(0, dt.mStatus);
    }
}
