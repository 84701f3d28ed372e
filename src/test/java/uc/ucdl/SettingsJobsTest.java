/*
 * Walks through the advanced settings screen under Robolectric. Each row is changed through its
 * own kind of control, and the value is checked in SharedPreferences and in the row's summary.
 * Returning to the main screen then copies the values into the app's static settings. The 800dp
 * screen height keeps all ten rows laid out at once, which matters because row() looks only at the
 * list's on-screen children. The test sets settings and rows before any helper runs, and the
 * helpers read them.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import uc.ucdl.Activity.SettingActivity;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.UcControls.View.UcPreference.UcPreference;
import uc.ucdl.Utils.UCDLData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SettingsJobsTest {
    private MainActivity main;
    private SettingActivity settings;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
    }

    /** The row with that title as the list shows it on screen; the test's screen is tall enough for all. */
    View row(String title) throws Exception {
        Host.waitFor(() -> true);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    void clickRow(String title) throws Exception {
        View row = row(title);
        // Maps the on-screen child to its adapter position, which is passed as both position and
        // id.
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, position);
        Host.waitFor(() -> true);
    }

    String summary(String title) throws Exception {
        return ((TextView) row(title).findViewById(R.id.summary)).getText().toString();
    }

    static void clickDir(ListView dirs, String name) {
        // Unlike row(), this scans the adapter with freshly built views, so a folder does not need
        // to be on screen.
        for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
            View item = dirs.getAdapter().getView(i, null, dirs);
            if (name.equals(((TextView) item.findViewById(R.id.item_title)).getText().toString())) {
                dirs.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void eachRowChangesItsValueWhichIsSavedAndAppliedOnReturn() throws Exception {
        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("高级设置");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // visible() attaches the screen to a window so the list lays out its rows, and row() needs
        // those children.
        settings = Robolectric.buildActivity(SettingActivity.class, asked.intent).create().start().postCreate(null)
                .resume().visible().get();
        rows = (ListView) settings.findViewById(R.id.list);
        assertEquals(10, rows.getAdapter().getCount());
        SharedPreferences prefs = settings.getSharedPreferences(UcPreference.PREFERENCE_NAME, 0);

        // This row's summary carries a leading space, so a count of 3 shows as " 3".
        assertEquals(" 3", summary("最大同时下载任务数"));
        clickRow("最大同时下载任务数");
        // Confirming without a change still writes the value 3 to the preferences.
        Host.clickDialogButton(1);
        assertEquals(3, prefs.getInt(settings.getString(R.string.setting_key_max_task_num), -1));
        clickRow("最大同时下载任务数");
        ((SeekBar) Host.dialogWith(R.id.slider).findViewById(R.id.slider)).setProgress(0);
        Host.clickDialogButton(1);
        assertEquals(1, prefs.getInt(settings.getString(R.string.setting_key_max_task_num), -1));
        assertEquals(" 1", summary("最大同时下载任务数"));

        clickRow("显示悬浮窗");
        // A single click toggles this row, with no dialog involved.
        assertTrue(prefs.getBoolean(settings.getString(R.string.setting_key_show_floatwindow), false));
        assertEquals("显示", summary("显示悬浮窗"));

        clickRow("下载结束提醒");
        Host.clickMenuItem("振动");
        // The menu pick is stored as 1. After the return, it shows up as
        // UCDLData.FINISH_TIP_VIBRATE.
        assertEquals(1, prefs.getInt(settings.getString(R.string.setting_key_finish_prompt), -1));
        assertEquals("振动", summary("下载结束提醒"));

        File folder = new File(Host.SDCARD, "music");
        folder.mkdirs();
        clickRow("保存路径");
        ListView dirs = (ListView) Host.dialogWith(R.id.path_name).findViewById(R.id.file_list);
        // The chooser opens inside a folder of Host.SDCARD, so one step up reaches the level that
        // lists music.
        clickDir(dirs, "返回上一级");
        clickDir(dirs, "music");
        Host.clickDialogButton(1);
        assertEquals(folder.getAbsolutePath(), prefs.getString(settings.getString(R.string.setting_key_save_path), null));

        clickRow("网络设置");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        settings.findViewById(R.id.tvText3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Passing the result back to the main screen is what copies the saved values into the
        // static fields checked below.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, DownloadTask.mMaxRunningTask);
        assertEquals(UCDLData.FINISH_TIP_VIBRATE, UCDLData.mFinishTipType);
        assertTrue(UCDLData.mShowFloatWindow);
        assertEquals(folder.getAbsolutePath(), UCDLData.mSavePath);
    }
}
