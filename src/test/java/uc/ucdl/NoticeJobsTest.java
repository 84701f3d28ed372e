/*
 * Runs downloads against the local server and checks what the app does when one ends or is
 * interrupted. The cases cover the finish offer, the sound and vibration, the statistics record
 * the server receives, the no-space failure page, and pausing on a network change or a card
 * removal. setUp makes every media player report a 300 ms clip that prepares at once, and it
 * collects each player's shadow so the played sound can be checked. statFor polls the server's
 * statistics records until one for a given file name arrives.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Protocol.UcdlProtocol;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Utils.UCDLData;

/** Finish and failure notices, statistics, and what a network change or a removed card does. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    private MainActivity main;
    /**
     * Shadows of every MediaPlayer created during a test, added under a lock on the list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
        main = Host.launch();
    }

    static UcdlProtocol.UCDL_STAT.DLFILE statFor(String name) throws Exception {
        // One-slot array so the lambda can hand the match out; the scan holds the server list's
        // lock, and when several records share the name the last one wins.
        final UcdlProtocol.UCDL_STAT.DLFILE[] found = new UcdlProtocol.UCDL_STAT.DLFILE[1];
        Host.waitFor(() -> {
            synchronized (Host.server.mStatRecords) {
                for (UcdlProtocol.UCDL_STAT.DLFILE f : Host.server.mStatRecords) {
                    if (f.getFILENAME().equals(name)) {
                        found[0] = f;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void finishedDownloadOffersToOpenRingsVibratesAndIsReported() throws Exception {
        // Ring and vibrate are both switched on so both can be checked after the finish.
        UCDLData.mFinishTipType = UCDLData.FINISH_TIP_RING_VIBRATE;
        DownloadJobsTest.serve("note.mp3", 30 * 1024);
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/note.mp3"));
        DownloadTask dt = DownloadJobsTest.waitFinished("note.mp3");
        Host.waitFor(() -> Host.dialogSaying("下载完成提示") != null);
        // Back closes the offer; when the user returns to the screen it is shown again, whole.
        Host.dialogSaying("下载完成提示").cancel();
        // Pause and resume are called by hand to mimic leaving the screen and returning to it.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onPause");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onResume");
        assertNotNull(Host.dialogSaying("\"note.mp3\" 已下载完成，是否现在打开此文件"));
        Host.dialogSaying("下载完成提示").findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Accepting the offer opens the downloaded file itself: a VIEW intent whose path is the
        // task's folder plus its file name.
        assertEquals(dt.mFilePath + dt.mFileName, open.getData().getPath());

        Host.waitFor(() -> players.size() > 0 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The sound must be the app's raw finish resource, addressed by package and resource id.
        assertEquals(DataSource.toDataSource("android.resource://uc.ucdl/" + R.raw.finish), players.get(0).getDataSource());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Either an active vibration or a recorded pattern counts as having vibrated.
        assertTrue(shadowOf(vibrator).isVibrating() || shadowOf(vibrator).getPattern() != null);

        UcdlProtocol.UCDL_STAT.DLFILE stat = statFor("note.mp3");
        // The report must carry the full 30 KB size and the source URL.
        assertEquals(30 * 1024, stat.getSIZE());
        assertEquals(Host.server.baseUrl() + "/files/note.mp3", stat.getURL());
    }

    @Test
    public void failureForLackOfSpaceOffersTheOfflineDownloadPageAndIsReported() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.UCMobile";
        // The browser package is installed so the failure offer can open the offline page.
        shadowOf(main.getPackageManager()).installPackage(browser);
        // External storage reports 1000 blocks with only ten free and available, far too little
        // for the 400 KB file below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        DownloadJobsTest.serve("huge.bin", 400 * 1024);
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/huge.bin"));

        Host.waitFor(() -> Host.dialogSaying("本地存储空间不足!") != null);
        Host.dialogSaying("本地存储空间不足!").findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("com.UCMobile.intent.action.LOADURL", page.getAction());
        // The page URL must equal what getUCLXURL builds from the source URL with the other two
        // arguments null.
        assertEquals(UCDLData.getUCLXURL(Host.server.baseUrl() + "/files/huge.bin", null, null),
                page.getStringExtra("UC_LOADURL"));
        assertEquals(12, statFor("huge.bin").getSTATUS());
    }

    @Test
    public void networkChangePausesTasksAndTellsTheUserAndARemovedCardPausesAll() throws Exception {
        DownloadJobsTest.serve("long.bin", 400 * 1024);
        // Throttled so the 400 KB file needs about twenty seconds, which keeps the task running
        // through both interruptions.
        Host.server.mBytesPerSecond = 20 * 1024;
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/long.bin"));
        // Waits until bytes have arrived, so the interruption below hits a task that is under way.
        Host.waitFor(() -> DownloadJobsTest.running() != null && DownloadJobsTest.running().mCurRecv > 0);

        Host.connectNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
        // Switching to a mobile connection and broadcasting the change must move the task to
        // status 3 and show a message dialog.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> DownloadJobsTest.running().mStatus == 3);
        assertNotNull(Host.dialogWith(R.id.message));

        // Restarting all tasks brings the status back to 1 or 2, so the card removal can be seen
        // setting 3 again.
        MainActivity.mService.getDownloadingManager().startAll();
        Host.waitFor(() -> DownloadJobsTest.running().mStatus == 1 || DownloadJobsTest.running().mStatus == 2);
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Host.waitFor(() -> DownloadJobsTest.running().mStatus == 3);
    }
}
