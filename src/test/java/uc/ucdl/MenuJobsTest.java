/*
 * Drives the main menu and its help submenu the way a user taps them, and checks what each item
 * starts. The items cover the help and about screen, an update offer whose apk download ends in an
 * install intent, and the feedback page or a browser download. They also cover a text-message
 * recommendation, the first-start shortcut offer and quitting. setUp opens the menu before every
 * test, and the menu must be opened again after each pick. Started activities are read from the
 * Robolectric shadow of the main activity.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uc.ucdl.Activity.HelpAboutActivity;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;

/** Jobs of the main menu and its help submenu, and what the first start offers. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
        main.findViewById(R.id.menu_menu).performClick();
    }

    /**
     * Returns the text of the first visible page under the tab content, or null when no page is
     * visible; the visible page tells which tab is active.
     */
    static String shownPage(HelpAboutActivity screen) {
        ViewGroup pages = (ViewGroup) screen.findViewById(R.id.tabcontent);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                return ((TextView) pages.getChildAt(i).findViewById(R.id.main_content)).getText().toString();
            }
        }
        return null;
    }

    /** Waits for the finished task of that type, then for the VIEW intent that installs its apk. */
    Intent installIntentFor(int taskType) throws Exception {
        Host.waitFor(() -> {
            for (DownloadTask dt : DownloadJobsTest.manager().mTaskListFinished) {
                if (dt.mTaskType == taskType) {
                    return true;
                }
            }
            return false;
        });
        // The install intent is started after the task finishes. The poll therefore uses peek,
        // which leaves the intent queued for the get that follows.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void helpAndAboutOpenTheirTabs() throws Exception {
        Host.clickMenuItem("帮助");
        Host.clickMenuItem("关于");
        Intent about = shadowOf(main).getNextStartedActivity();
        HelpAboutActivity screen = Robolectric.buildActivity(HelpAboutActivity.class, about).setup().get();
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tabs);
        assertEquals("使用说明", ((TextView) tabs.getChildAt(0)).getText().toString());
        // About opens with the second tab selected and its page shown; clicking the first tab must
        // switch the page.
        assertTrue(tabs.getChildAt(1).isSelected());
        assertTrue(shownPage(screen).contains("UCDL V1.4.0.5"));
        tabs.getChildAt(0).performClick();
        assertTrue(shownPage(screen).contains("使用说明"));
    }

    @Test
    public void checkForUpdateOffersTheNewerVersionAndInstallsItsApk() throws Exception {
        Host.clickMenuItem("帮助");
        Host.clickMenuItem("检查更新");
        Host.waitFor(() -> Host.offerDialog() != null);
        assertNotNull(Host.dialogSaying("新版本1.4.1.0: 下载更稳定"));
        // button1 accepts the offer, which starts the apk download.
        Host.offerDialog().findViewById(R.id.button1).performClick();
        Intent install = installIntentFor(22);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("ucdl_1.4.1.0.apk"));
    }

    @Test
    public void feedbackWithoutTheBrowserDownloadsItAndWithItOpensThePage() throws Exception {
        Host.clickMenuItem("帮助");
        Host.clickMenuItem("意见反馈");
        // While the browser package is absent, the feedback item offers to download it instead of
        // opening a page.
        Host.waitFor(() -> Host.dialogSaying("UC浏览器未安装，是否现在下载安装？") != null);
        Host.dialogSaying("UC浏览器未安装，是否现在下载安装？").findViewById(R.id.button1).performClick();
        Intent install = installIntentFor(23);
        assertTrue(install.getData().getPath().endsWith("ucbrowser.apk"));

        // Once the package is installed, the same item starts a load-URL intent for the feedback
        // page.
        ResourcesJobsTest.installBrowser(main);
        // The menu closes after each pick, so it is reopened before the next one.
        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("帮助");
        Host.clickMenuItem("意见反馈");
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("com.UCMobile.intent.action.LOADURL", page.getAction());
        assertTrue(page.getStringExtra("UC_LOADURL").startsWith("http://feedback.example/ucdl/feedback?ucdlver=1.4.0.5"));

        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("帮助");
        Host.clickMenuItem("推荐好友");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(main.getString(R.string.recommend_to_friend), sms.getStringExtra("sms_body"));
    }

    @Test
    public void firstRunOffersAShortcutAndQuitStopsTheService() throws Exception {
        // On a fresh device the shortcut offer is already showing after launch; accepting it sends
        // the install-shortcut broadcast.
        android.app.Dialog offer = Host.dialogSaying("是否在桌面创建快捷方式");
        offer.findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        // The shortcut request is the most recent broadcast, so only the last one is checked.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("UC迅雷", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Host.clickMenuItem("退出");
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(UCDLService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void quitWhileDownloadingOnWifiReleasesTheWifiLockOnce() throws Exception {
        DownloadJobsTest.serve("held.bin", 300 * 1024);
        // At this rate the 300 KB file takes about ten seconds, so the download and its Wi-Fi lock
        // are still active when quit is picked.
        Host.server.mBytesPerSecond = 30 * 1024;
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/held.bin"));
        Host.waitFor(() -> main.mWifiLock != null && main.mWifiLock.isHeld());

        Host.clickMenuItem("退出");
        // onDestroy is called by hand after quit, as the system would call it. Quit and onDestroy
        // together must release the held lock only once. Releasing a reference-counted WifiLock
        // more often than it was acquired throws.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onDestroy");
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(UCDLService.class.getName(), stopped.getComponent().getClassName());
    }
}
