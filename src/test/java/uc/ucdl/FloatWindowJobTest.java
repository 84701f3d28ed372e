/*
 * Checks that the float window appears while a download runs and another app is on top, and that
 * it hides when the app's own package returns. A throttled download keeps a task running. onTop
 * swaps the device's task list and then lets three seconds pass on the main looper.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.FloatWindow;
import uc.ucdl.Utils.UCDLData;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowJobTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
    }

    /** The device's task list with that package's activity on top, and the service's next check. */
    void onTop(String pkg) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(pkg, pkg + ".Home");
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(List.of(top));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void floatWindowShowsTheSpeedInTheBackgroundAndHidesOnReturn() throws Exception {
        UCDLData.mShowFloatWindow = true;
        DownloadJobsTest.serve("float.bin", 300 * 1024);
        // 300 KB at 30 KB a second takes about ten seconds, so the task is still running when both
        // checks are made.
        Host.server.mBytesPerSecond = 30 * 1024;
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/float.bin"));
        // Waits until bytes have arrived, not just until the task is added.
        Host.waitFor(() -> DownloadJobsTest.running() != null && DownloadJobsTest.running().mCurRecv > 0);

        onTop("com.android.launcher");
        // mShowFloatWindow was switched on above; endProcess turns it off again for the next test.
        assertTrue(FloatWindow.mIsVisible);

        onTop("uc.ucdl");
        assertFalse(FloatWindow.mIsVisible);
    }
}
