/*
 * Sets up every Robolectric start of the app and gives the tests their ways to act on it.
 * prepareDevice must come before launch: it ends any earlier start with endProcess, empties the
 * emulated card and the record folder, starts the StubServer once per JVM and writes
 * ucdlconfig.xml. launch binds a freshly built UCDLService, follows the entrance screen to
 * MainActivity and waits until the service is known. The remaining helpers find dialogs and menu
 * items among Robolectric's shown dialogs. They drive the main looper by hand through waitFor and
 * waitForFrames, which every test click relies on.
 */
package uc.ucdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

import uc.ucdl.Activity.EntranceActivity;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.View.UcPreference.UcPreference;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.stubs.StubServer;

/**
 * The host's part of a start under Robolectric: a device with mounted external storage that has free
 * space, the app's record folder, the stand-in servers on 127.0.0.1 named in ucdlconfig.xml, the
 * service bound to whoever binds it, and the launcher intent followed from the splash to MainActivity.
 */
public final class Host {
    /**
     * Its direct entries are deleted at each prepareDevice.
     */
    public static final File RECORD_DIR = new File("/data/data/uc.ucdl");
    /**
     * Started on the first prepareDevice and kept for the rest of the JVM; its settings are reset
     * on each prepare.
     */
    public static StubServer server;
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Prepares the device and the servers, then writes ucdlconfig.xml to point at them. */
    public static void prepareDevice() throws Exception {
        // Setting UCDL_LOG in the environment sends Robolectric's log and the app's own log to
        // standard output.
        if (System.getenv("UCDL_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            UCDLData.mEnableLogOut = true;
        }
        // Any earlier start is ended first, so its downloads stop before the folders under them
        // are deleted.
        endProcess();
        // One card for every start in this JVM, emptied each time, as the app's statics keep its path.
        File external = SDCARD;
        deleteTree(external);
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block counts of 1,000,000 in all, with 900,000 free and available, on both the card and
        // the data folder, so free-space checks pass.
        ShadowStatFs.registerStats(external, 1000000, 900000, 900000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 900000, 900000);
        // Wi-Fi with no APN is the default network; a test can switch networks with
        // connectNetwork.
        connectNetwork(ConnectivityManager.TYPE_WIFI, null);
        RECORD_DIR.mkdirs();
        for (File f : RECORD_DIR.listFiles()) {
            f.delete();
        }
        UCDLData.mSdcardPath = external.getAbsolutePath();
        // The save path is kept with a trailing separator.
        UCDLData.mSavePath = new File(external, "UCDLFiles").getAbsolutePath() + "/";
        new File(UCDLData.mSavePath).mkdirs();
        if (server == null) {
            server = StubServer.start(new File("stubs/data"));
            // A temporary folder is put first in mFileDirs; filesDir returns it, and its files are
            // deleted below on each start.
            server.mFileDirs.add(0, java.nio.file.Files.createTempDirectory("files").toFile());
        }
        for (File f : filesDir().listFiles()) {
            f.delete();
        }
        // Settings a test may have changed on the shared server go back to their defaults.
        server.mFileRequests.clear();
        server.mBytesPerSecond = 0;
        server.mDisposition = null;
        server.mIgnoreRange = false;
        server.mRefusals = 0;
        server.mUnsizedReplies = 0;
        server.mCatalogFile = new File("stubs/data/catalog.xml");
        // The sync server is the StubServer's /sync path; writeConfig can be called again later
        // with another address.
        writeConfig(server.baseUrl() + "/sync");
    }

    /**
     * App statics outlive a Robolectric test; a new start begins from a new process's state, so the
     * previous start's downloads are stopped (as the service does when it is destroyed, which writes
     * the task lists) and the statics it changed are set back.
     */
    public static void endProcess() throws Exception {
        if (UCDLService.gCurService != null) {
            // The old screens hear no more from the old service.
            UCDLService.gCurService.registerMessageHandler(new android.os.Handler(Looper.getMainLooper()));
        }
        UCDLService.mTopBarHandlerArray.clear();
        UCDLService.mBluetoothHandlerArray.clear();
        if (UCDLService.gDownloadMgr != null) {
            // beforeExit stops the downloads and writes the task lists; the loop then waits up to
            // 5 seconds, polling every 50 ms, for the running count to reach 0.
            UCDLService.gDownloadMgr.beforeExit();
            UCDLService.gDownloadMgr = null;
            long end = System.currentTimeMillis() + 5000;
            while (DownloadTask.mCurTaskNum > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        // Messages still pending from the stopped tasks are handled now, before the statics below
        // are reset.
        shadowOf(Looper.getMainLooper()).idle();
        // Forced to 0 even if the wait above ran out.
        DownloadTask.mCurTaskNum = 0;
        DownloadTask.mMaxRunningTask = 3;
        UCDLData.UCDL_UPGRADE_SERVER_URL = "";
        UCDLData.mCheckUpradeLastTime = 0;
        UCDLData.mCheckUpradeFailCount = 0;
        UCDLData.mShowFloatWindow = false;
        UCDLData.mFinishTipType = UCDLData.FINISH_TIP_RING;
        UCDLData.mFinishOpenTip = true;
        UCDLData.mTipBeforeStartFlag = false;
        UCDLData.mDelTaskFileFlag = false;
        UCDLData.mSearchPageSize = 10;
        UCDLData.mErrRetry_Common = 5;
        UCDLData.mResourceUpdateType = UCDLData.RES_REFRESH_FREQUENCY_DEFAULT;
        uc.ucdl.Service.DownloadingManager.mBlockSize = 300;
        uc.ucdl.Service.FloatWindow.hideFloatWindow();
        MainActivity.mActivity = null;
        MainActivity.mService = null;
        UCDLData.unInit();
        // Cleared through setStatic, which reaches fields that are not accessible.
        setStatic(UCDLData.class, "mInitFlag", false);
    }

    /**
     * Depth first, so each folder is empty by the time it is deleted; a plain file has no children
     * and is deleted at once.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** Makes the given network (Wi-Fi or mobile, with its APN) the connected, active one. */
    public static void connectNetwork(int type, String apn) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types get an info object, but only the chosen one is connected and made active; a
        // query for the other still gets an answer, a disconnected one.
        for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            boolean on = t == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, on ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED);
            // getTypeName reads this field, so WIFI or MOBILE is set by hand.
            ReflectionHelpers.setField(info, "mTypeName", t == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            // The APN travels as extra info, and only on the connected network.
            shadowOf(info).setExtraInfo(on ? apn : null);
            shadowOf(cm).setNetworkInfo(t, info);
            if (on) {
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
    }

    /** A folder the file server serves from, emptied for each start. */
    public static File filesDir() {
        return server.mFileDirs.get(0);
    }

    /** Writes ucdlconfig.xml to point the app at the stand-in servers, with the sync server at that address. */
    public static void writeConfig(String syncUrl) throws IOException {
        // Written at the card's root; a later call overwrites it.
        FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "ucdlconfig.xml"));
        String base = server.baseUrl();
        w.write("<config><root><sync_url>" + syncUrl + "</sync_url><index_url>" + base + "/index</index_url>"
                + "<search_url>" + base + "/search</search_url><stat_url>" + base + "/stat</stat_url>"
                + "<dispatcher_url>" + base + "/dispatcher</dispatcher_url></root></config>");
        w.close();
    }

    /** Launches the app from the launcher intent and returns MainActivity once the service is bound. */
    public static MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity launch(Intent intent) throws Exception {
        Application app = app();
        // The test builds and creates the service itself, and its binder is what every bindService
        // to UCDLService receives.
        UCDLService service = Robolectric.buildService(UCDLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UCDLService.class),
                service.onBind(new Intent(app, UCDLService.class)));

        // Whatever intent is given, it is aimed at EntranceActivity.
        intent.setClassName(app, EntranceActivity.class.getName());
        Robolectric.buildActivity(EntranceActivity.class, intent).setup();
        final Intent[] next = new Intent[1];
        // The entrance screen starts the next screen itself; the intent it starts is taken here
        // and used to build MainActivity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // Read before MainActivity is built, so it tells whether this start began as a first
        // start; a missing value counts as one.
        boolean firstStart = app().getSharedPreferences(UcPreference.PREFERENCE_NAME, 0)
                .getBoolean(app().getString(R.string.setting_key_first_start), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().windowFocusChanged(true).get();
        // The front activity's window is shown and has the focus, as on a device.
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Tests add tasks through MainActivity.mService, so launch returns only once it is set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.mService != null;
            }
        });
        // 50 ms of frames lets the screen lay out before the upgrade offer is looked for.
        waitForFrames();
        // The first start checks for a newer version at once; the user answers the offer with "no".
        if (firstStart) {
            waitFor(() -> offerDialog() != null);
            offerDialog().findViewById(R.id.button2).performClick();
            // Waits until the dialog is gone, so tests never find it among the showing dialogs.
            waitFor(() -> offerDialog() == null);
        }
        return main;
    }

    /** The shown dialog that offers a newer version, or null. */
    public static android.app.Dialog offerDialog() {
        return dialogSaying("是否升级");
    }

    /** The shown dialog whose title or message is that text, or null. */
    public static android.app.Dialog dialogSaying(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            for (int id : new int[] { R.id.title, R.id.message }) {
                // Dismissed dialogs stay in Robolectric's list, so only dialogs still showing are
                // checked.
                TextView t = d.isShowing() ? (TextView) d.findViewById(id) : null;
                if (t != null && text.equals(t.getText().toString())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The newest shown dialog that holds a view with that id. */
    public static android.app.Dialog dialogWith(int viewId) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Walked from the end, so the newest dialog wins when several hold that id.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog shows view " + viewId);
    }

    /**
     * Clicks the menu or list item with that title in the newest shown dialog or window that lists it,
     * as a tap on the menu grid or the list does.
     */
    public static void clickMenuItem(String title) throws Exception {
        clickMenuItem(MainActivity.mActivity, title);
    }

    /** The same, with that activity's own window searched after the dialogs. */
    public static void clickMenuItem(android.app.Activity screen, String title) throws Exception {
        // One idle first, so a menu that a click has just raised is shown.
        waitFor(() -> true);
        java.util.List<View> roots = new java.util.ArrayList<View>();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Newest dialogs come first, then the activity window, so an open menu wins over items in
        // the screen behind it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                roots.add(shown.get(i).getWindow().getDecorView());
            }
        }
        if (screen != null) {
            roots.add(screen.getWindow().getDecorView());
        }
        for (View root : roots) {
            for (AbsListView list : listsIn(root)) {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    // A fresh row view is made for each position, both to read its title and to
                    // pass to performItemClick.
                    View item = list.getAdapter().getView(i, null, list);
                    TextView t = (TextView) item.findViewById(R.id.title);
                    if (t == null) {
                        // Rows without R.id.title fall back to android.R.id.text1.
                        t = (TextView) item.findViewById(android.R.id.text1);
                    }
                    if (t != null && title.equals(t.getText().toString())) {
                        // The first matching title wins; a later list or root with the same title
                        // is never reached.
                        list.performItemClick(item, i, list.getAdapter().getItemId(i));
                        waitFor(() -> true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static java.util.List<AbsListView> listsIn(View v) {
        java.util.List<AbsListView> found = new java.util.ArrayList<AbsListView>();
        // Only shown lists count, so hidden menus and pages are skipped; children are still
        // searched under a list that matches.
        if (v instanceof AbsListView && v.isShown()) {
            found.add((AbsListView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(listsIn(((ViewGroup) v).getChildAt(i)));
            }
        }
        return found;
    }

    /** Clicks the button of the newest shown dialog: 1 positive, 2 negative, 3 neutral. */
    public static void clickDialogButton(int which) throws Exception {
        waitFor(() -> true);
        int id = which == 1 ? R.id.button1 : which == 2 ? R.id.button2 : R.id.button3;
        // dialogWith picks the newest showing dialog that has that button.
        dialogWith(id).findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Lets a few frames' time pass on the main looper, so that the screens lay out and draw. */
    public static void waitForFrames() {
        // Advances the looper's clock by 50 ms, running whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 20,000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The condition is checked after each idle, including one last time after the deadline
            // passes and before failing; between tries the test sleeps 20 ms so other threads can
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
