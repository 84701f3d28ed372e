/*
 * Exercises the resource tab that the sync fills from a catalog XML served locally. It checks the
 * groups, rows, hot keys and cached images, what is kept for the next start, refreshing one
 * catalog or all of them, the new-today count, and the actions a row offers. The helpers find a
 * group by its CATALOG value, list the resource titles in it and build a child row view. publish
 * makes the server hand out an edited copy of the catalog with a later update time for one
 * catalog. Tests end the process and relaunch through Host to check what survives a restart.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uc.ucdl.Activity.ResDetailActivity;
import uc.ucdl.Common.ResourcesListAdapter;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Service.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class ResourcesJobsTest {
    private MainActivity main;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
        list = (ExpandableListView) main.findViewById(R.id.resources_list);
        // Every test starts once the music group has appeared, that is, once the first sync is on
        // screen.
        Host.waitFor(() -> groupOf("music") >= 0);
    }

    ResourcesListAdapter adapter() {
        return (ResourcesListAdapter) list.getExpandableListAdapter();
    }

    /**
     * Returns -1 while there is no adapter or no group whose CATALOG entry equals the name, so it
     * can be polled from the first moment.
     */
    int groupOf(String catalog) {
        if (list.getExpandableListAdapter() == null) {
            return -1;
        }
        for (int g = 0; g < adapter().getGroupCount(); g++) {
            if (catalog.equals(((Map<?, ?>) adapter().getGroup(g)).get("CATALOG"))) {
                return g;
            }
        }
        return -1;
    }

    /**
     * Collects, in list order, the titles of children that are ResourceInfo; other children, such
     * as the row carrying the refresh button, are skipped.
     */
    List<String> titles(String catalog) {
        List<String> titles = new ArrayList<String>();
        int g = groupOf(catalog);
        for (int c = 0; c < adapter().getChildrenCount(g); c++) {
            Object child = adapter().getChild(g, c);
            if (child instanceof UcdlSyncHandler.ResourceInfo) {
                titles.add(((UcdlSyncHandler.ResourceInfo) child).mTitle);
            }
        }
        return titles;
    }

    /**
     * Expands the group and builds a fresh child view; isLastChild is true only for the final
     * child, the row these tests use for the refresh and more buttons.
     */
    View row(String catalog, int c) {
        int g = groupOf(catalog);
        list.expandGroup(g);
        return adapter().getChildView(g, c, c == adapter().getChildrenCount(g) - 1, null, list);
    }

    /**
     * Each publish increments this before use, so every edited catalog carries a larger update
     * time than the one before.
     */
    private static int updateTime = 1800000000;

    /** Publishes an edited catalog: the pattern replaced, and the catalog's update time moved on. */
    static void publish(String catalog, String from, String to) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/data/catalog.xml").toPath()), StandardCharsets.UTF_8);
        // from is a regular expression. The second replacement keeps the named catalog's opening
        // tag up to udtime=" through group 1 and swaps only the digits after it, so only that
        // catalog's time moves.
        xml = xml.replaceAll(from, to).replaceAll("(<catalog id=\"" + catalog + "\"[^>]*udtime=\")\\d+", "$1" + ++updateTime);
        File edited = new File(Host.filesDir().getParentFile(), "catalog-edited.xml");
        Files.write(edited.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The edited file sits beside the app's files directory and is served until a test points
        // mCatalogFile elsewhere.
        Host.server.mCatalogFile = edited;
    }

    static void installBrowser(MainActivity main) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.UCMobile";
        shadowOf(main.getPackageManager()).installPackage(browser);
    }

    @Test
    public void syncFillsTheTabWithImagesAndHotKeysAndTheCatalogIsShownAtTheNextStart() throws Exception {
        assertEquals(List.of("UC浏览器", "文件快传", "合集下载"), titles("soft"));
        assertEquals(List.of("春天的歌", "夜曲"), titles("music"));
        // Five image files must land in the hidden .ucdlres folder on external storage.
        Host.waitFor(() -> new File(Environment.getExternalStorageDirectory(), ".ucdlres").list().length == 5);
        ViewGroup hotkeys = (ViewGroup) main.findViewById(R.id.recommend_search_bar);
        assertEquals(2, hotkeys.getChildCount());
        assertEquals("浏览器", ((TextView) hotkeys.getChildAt(0)).getText().toString());
        assertEquals("音乐", ((TextView) hotkeys.getChildAt(1)).getText().toString());

        Host.endProcess();
        // Binding port 0 picks a free port, and closing it at once leaves a local address where
        // nothing listens, so the relaunched app's sync cannot reach a server.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        Host.writeConfig("http://127.0.0.1:" + closed.getLocalPort() + "/sync");
        main = Host.launch();
        list = (ExpandableListView) main.findViewById(R.id.resources_list);
        Host.waitFor(() -> groupOf("soft") >= 0);
        assertEquals(List.of("春天的歌", "夜曲"), titles("music"));
    }

    @Test
    public void searchCatalogsThatCameLaterLeaveNoWaitBarOverTheSavedResources() throws Exception {
        Host.prepareDevice();
        // (?s) lets the lazy match span lines, so everything from the search_engine catalog
        // through the end of the hotkey catalog is removed before the first launch syncs.
        publish("soft", "(?s)<catalog id=\"search_engine\".*?<catalog id=\"hotkey\".*?</catalog>", "");
        Host.launch();
        Host.endProcess();
        // The second start shows the saved resources while the sync brings the search catalogs
        // back; the wait bar must end up hidden.
        Host.server.mCatalogFile = new File("stubs/data/catalog.xml");
        main = Host.launch();
        list = (ExpandableListView) main.findViewById(R.id.resources_list);
        Host.waitFor(() -> groupOf("music") >= 0 && main.findViewById(R.id.recommend_search_bar).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.wait_bar).getVisibility());
    }

    @Test
    public void refreshOneCatalogAndRefreshAllFetchWhatChanged() throws Exception {
        // A third song is inserted before id 202; the refresh button on the music group's last row
        // fetches only that catalog.
        publish("music", "<res id=\"202\"", "<res id=\"203\" title=\"新歌\" url=\"{base}/files/new.mp3\" size=\"100\" format=\"mp3\"/><res id=\"202\"");
        int g = groupOf("music");
        row("music", adapter().getChildrenCount(g) - 1).findViewById(R.id.refresh).performClick();
        Host.waitFor(() -> titles("music").contains("新歌"));

        // A shorter list shows its refresh row where a resource row was.
        row("music", 1);
        // Renaming the tag drops 202 from the catalog, leaving one song.
        publish("music", "<res id=\"202\"", "<gone id=\"202\"");
        row("music", adapter().getChildrenCount(g) - 1).findViewById(R.id.refresh).performClick();
        Host.waitFor(() -> titles("music").equals(List.of("春天的歌")));
        assertTrue(row("music", 1).findViewById(R.id.refresh) != null);

        publish("soft", "<res id=\"103\"", "<res id=\"104\" title=\"新软件\" url=\"{base}/files/new.apk\" size=\"100\" format=\"apk\"/><res id=\"103\"");
        // A server that never says how long its reply is fails the refresh; one that is busy once is asked again.
        Host.server.mUnsizedReplies = 3;
        android.widget.ListAdapter rows = list.getAdapter();
        // The flat list's last row holds the refresh-all button.
        rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.refresh_all).performClick();
        String failed = "很抱歉，更新资源失败！建议您在网络正常情况下再重新尝试更新";
        Host.waitFor(() -> Host.dialogSaying(failed) != null);
        assertTrue(!titles("soft").contains("新软件"));
        // Set before the retry, so the second attempt first meets a single refusal.
        Host.server.mRefusals = 1;
        Host.dialogSaying(failed).findViewById(R.id.button1).performClick();
        Host.waitFor(() -> titles("soft").contains("新软件"));
    }

    @Test
    public void resourcesPublishedTodayAreNewInTheLocalDayAndEachCountsDownOnce() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // A zone ahead of UTC whose day began before UTC's did, so local and UTC days differ.
            long now = System.currentTimeMillis() / 1000;
            // The offset is half the seconds left in the UTC day, capped at eight hours, so now +
            // offset stays inside the same UTC day. For example, 80000 s into the UTC day gives
            // (86400 − 80000) / 2 = 3200 s. At 10000 s in, 38200 exceeds the cap and 28800 is
            // used.
            int offset = (int) Math.min(8 * 3600, (86400 - now % 86400) / 2);
            java.util.TimeZone.setDefault(new java.util.SimpleTimeZone(offset * 1000, "Ahead"));
            // (now + offset) % 86400 is the local time of day, 83200 in the example. So pub = now
            // − 83200 + 1 is one second past local midnight, which is 3199 s before UTC midnight
            // and so still the previous UTC day.
            long pub = now - (now + offset) % 86400 + 1;
            String song = "\" url=\"{base}/files/spring.mp3\" size=\"100\" format=\"mp3\" opentag=\"1\" pubtime=\"" + pub + "\"/>";
            publish("music", "<res id=\"202\"", "<res id=\"203\" title=\"晨曲" + song + "<res id=\"204\" title=\"午歌" + song
                    + "<res id=\"202\"");
            android.widget.ListAdapter rows = list.getAdapter();
            rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.refresh_all).performClick();
            Host.waitFor(() -> groupOf("LATEST_UPDATE") >= 0);
            assertEquals(java.util.Set.of("晨曲", "午歌"), new java.util.HashSet<String>(titles("LATEST_UPDATE")));

            int g = groupOf("music");
            // Both new songs count in the music group's entry of the new-count array.
            assertEquals(2, (int) adapter().mGroupNewCountArray.get(g));
            View newSong = row("music", titles("music").indexOf("晨曲"));
            newSong.findViewById(R.id.func_btn).performClick();
            Host.waitFor(() -> true);
            // Pressing the same song's button twice lowers the count by one only.
            newSong.findViewById(R.id.func_btn).performClick();
            assertEquals(1, (int) adapter().mGroupNewCountArray.get(g));
        } finally {
            // Restores the zone even when an assertion fails, as the default zone is shared with
            // later tests.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void detailDownloadAndMoreOpenWhatTheResourceOffers() throws Exception {
        View song = row("music", 0);
        int g = groupOf("music");
        // The click goes through the list with the child's flat position and id, as a tap on the
        // row would.
        list.performItemClick(song, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)),
                adapter().getChildId(g, 0));
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        ResDetailActivity screen = Robolectric.buildActivity(ResDetailActivity.class, detail).setup().get();
        assertEquals("春天的歌", ((TextView) screen.findViewById(R.id.res_title)).getText().toString());

        song.findViewById(R.id.func_btn).performClick();
        // The button downloads the song, saved under its title plus the mp3 format.
        DownloadTask dt = DownloadJobsTest.waitFinished("春天的歌.mp3");
        assertEquals(2, dt.mRefererType);

        installBrowser(main);
        // The more button on the music group's last row opens the catalog's more page in the
        // installed browser package.
        row("music", adapter().getChildrenCount(g) - 1).findViewById(R.id.more_res).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("com.UCMobile.intent.action.LOADURL", page.getAction());
        assertEquals(Host.server.baseUrl() + "/files/more_music.html", page.getStringExtra("UC_LOADURL"));
    }
}
