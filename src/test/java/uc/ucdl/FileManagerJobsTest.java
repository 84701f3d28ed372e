/*
 * Walks FileManagerActivity through the jobs a user does in the save folder, and through its
 * torrent-picking mode. setUp writes a 10 byte file, a 5000 byte file and two folders whose
 * modification times differ, so the size sort and the time sort each give an order unlike the name
 * order. The helpers find rows by the text of item_title in freshly made views, long-press them
 * through the list's listener, and answer the menu and name dialogs through Host. Every check
 * reads the files on disk.
 */
package uc.ucdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Activity.BluetoothSendActivity;
import uc.ucdl.Activity.FileManagerActivity;
import uc.ucdl.Utils.UCDLData;

@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {
    private MainActivity main;
    private FileManagerActivity files;
    private ListView list;
    private File saves;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
        saves = new File(UCDLData.mSavePath);
        Files.write(new File(saves, "b-small.txt").toPath(), new byte[10]);
        Files.write(new File(saves, "a-big.mp3").toPath(), new byte[5000]);
        new File(saves, "album").mkdirs();
        // album gets the larger timestamp, so it is the newer folder and zz-older the older one.
        new File(saves, "album").setLastModified(1700000000000L);
        new File(saves, "zz-older").mkdirs();
        new File(saves, "zz-older").setLastModified(1000000000000L);
    }

    FileManagerActivity open(Intent intent) {
        // Builds the screen from the intent the app started, so the test sees exactly what the app
        // asked for.
        files = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        list = (ListView) files.findViewById(R.id.file_list);
        return files;
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made afresh with getView, so the names follow the adapter's current
            // order.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        }
        return names;
    }

    int indexOf(String name) {
        int i = names().indexOf(name);
        // The failure message lists every row shown.
        assertTrue(name + " in " + names(), i >= 0);
        return i;
    }

    void tap(String name) throws Exception {
        int i = indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // One idle lets the tap's effects reach the screen.
        Host.waitFor(() -> true);
    }

    void onFile(String name, String menuItem) throws Exception {
        int i = indexOf(name);
        // The long-click listener is called directly, as a long-press would call it, to raise the
        // file's menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        // clickMenuItem searches the newest showing dialogs first and then MainActivity's window.
        Host.clickMenuItem(menuItem);
    }

    void answerName(String name) throws Exception {
        ((EditText) Host.dialogWith(R.id.etNewName).findViewById(R.id.etNewName)).setText(name);
        // Presses the positive button after the text is set.
        Host.clickDialogButton(1);
    }

    @Test
    public void browseOpenNewFolderSortRenameCopyCutPasteDeleteAndSend() throws Exception {
        // A 4.1.2 device, whose release holds "1." but is no 1.x one, offers Bluetooth send.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "RELEASE", "4.1.2");
        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("文件管理");
        open(shadowOf(main).getNextStartedActivity());
        assertTrue(names().containsAll(List.of("album", "a-big.mp3", "b-small.txt")));

        files.findViewById(R.id.tvText2).performClick();
        Host.clickMenuItem(files, "按大小");
        // Sorted by size, the 10 byte file comes before the 5000 byte one.
        assertTrue(names().indexOf("b-small.txt") < names().indexOf("a-big.mp3"));
        files.findViewById(R.id.tvText2).performClick();
        Host.clickMenuItem(files, "按时间");
        // Name order would put album first, so this holds only when the time sort ranks the older
        // folder first.
        assertTrue(names().toString(), indexOf("zz-older") < indexOf("album"));

        onFile("b-small.txt", "打开");
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        files.findViewById(R.id.tvText1).performClick();
        // Names with a * are refused wherever it stands, so no such folder appears.
        answerName("a*b");
        assertEquals(false, new File(saves, "a*b").exists());
        answerName("*star");
        assertEquals(false, new File(saves, "*star").exists());
        answerName("new folder");
        assertTrue(new File(saves, "new folder").isDirectory());

        onFile("b-small.txt", "重命名");
        // This name is taken by the other file, so the rename is refused and b-small.txt stays;
        // the same dialog then takes a free name.
        answerName("a-big.mp3");
        assertTrue(new File(saves, "b-small.txt").exists());
        answerName("c-notes.txt");
        assertTrue(new File(saves, "c-notes.txt").exists());

        onFile("c-notes.txt", "复制");
        onFile("album", "粘贴");
        // The copy is polled until all 10 bytes are there.
        Host.waitFor(() -> new File(saves, "album/c-notes.txt").length() == 10);
        // Copying keeps the source.
        assertTrue(new File(saves, "c-notes.txt").exists());
        // Taps the entry that leads one level up, which indexOf asserts is shown.
        tap("返回上一级");
        onFile("a-big.mp3", "剪切");
        onFile("album", "粘贴");
        Host.waitFor(() -> new File(saves, "album/a-big.mp3").length() == 5000);
        // A cut leaves the source in place only until the move completes.
        Host.waitFor(() -> !new File(saves, "a-big.mp3").exists());
        tap("返回上一级");

        onFile("c-notes.txt", "删除");
        // Presses the positive button of the delete prompt.
        Host.clickDialogButton(1);
        assertFalse(new File(saves, "c-notes.txt").exists());

        // Goes into album, where the moved file now is.
        tap("album");
        onFile("a-big.mp3", "蓝牙发送");
        Intent send = shadowOf(files).getNextStartedActivity();
        assertEquals(BluetoothSendActivity.class.getName(), send.getComponent().getClassName());
        // The file's absolute path is passed in the path extra.
        assertEquals(new File(saves, "album/a-big.mp3").getAbsolutePath(), send.getStringExtra("path"));
    }

    @Test
    public void openTorrentModeListsTorrentsAndOpensThePickedOne() throws Exception {
        Files.copy(new File("stubs/data/files/demo.torrent").toPath(), new File(saves, "demo.torrent").toPath());
        // Points the picker at the save folder, where the torrent was just copied.
        UCDLData.mLastOpenBTFilePath = saves.getAbsolutePath();
        ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0).performClick();
        main.findViewById(R.id.menu_menu).performClick();
        Host.clickMenuItem("新建任务");
        Host.clickMenuItem("打开种子");
        open(shadowOf(main).getNextStartedActivity());
        // This mode leaves out files that are not torrents.
        assertFalse(names().contains("b-small.txt"));
        tap("demo.torrent");
        Intent bt = shadowOf(files).getNextStartedActivity();
        assertEquals("uc.ucdl.OPEN_BT_FILE", bt.getAction());
        assertEquals(new File(saves, "demo.torrent").getAbsolutePath(), bt.getStringExtra("path"));
    }
}
