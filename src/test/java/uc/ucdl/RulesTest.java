/*
 * Tests, under Robolectric, the refusals and limits the download jobs depend on: bad addresses in
 * the new-task dialog, a task list written and read back through the manager's record file,
 * lengths past signed int and byte limits, file names cut to a limit, the ucdllink screen's error
 * view and the catalog combo's popup. setUp prepares the device through Host and launches a fresh
 * MainActivity before every test, and the download manager is reached through
 * DownloadJobsTest.manager().
 */
package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Activity.OpenUCDLLinkActivity;
import uc.ucdl.Service.AsynGetUpgradeUrl;
import uc.ucdl.Common.FuncParam;
import uc.ucdl.Service.DownloadTask;
import uc.ucdl.UcControls.DropDownControl.ArrowView;
import uc.ucdl.UcControls.DropDownControl.UcComboBox;
import uc.ucdl.Utils.NetUtils;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        main = Host.launch();
    }

    /**
     * Opens the new-task dialog from the main screen's menu, enters url, presses button1 and
     * returns the latest toast text. The dialog is dismissed each time, so the next call opens a
     * fresh one.
     */
    String addressRefusal(String url) throws Exception {
        main.findViewById(R.id.menu_new_task).performClick();
        android.app.Dialog dialog = Host.dialogWith(R.id.new_task_url);
        ((EditText) dialog.findViewById(R.id.new_task_url)).setText(url);
        dialog.findViewById(R.id.button1).performClick();
        Host.waitFor(() -> true);
        dialog.dismiss();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newTaskDialogRefusesEmptyAndProtocolLessAddressesAndOffersTheBrowserForASite() throws Exception {
        assertEquals("请输入下载地址", addressRefusal(""));
        assertEquals(" 您输入的下载地址无效 ", addressRefusal("nothing"));
        // Clears the earlier refusal toasts. A site address is answered with a dialog instead, so
        // the return value is ignored.
        ShadowToast.reset();
        addressRefusal("http://www.example.com/");
        assertNotNull(Host.dialogSaying("您输入的可能是网站地址，是否调用UC浏览器打开？"));
        assertTrue(DownloadJobsTest.manager().mTaskList.isEmpty());
    }

    @Test
    public void taskListWrittenByTheManagerReadsBackWithTheSameFields() throws Exception {
        // Every field gets a value other than its default, so a field skipped by writeRecord or
        // readRecord shows up as a mismatch. An mFileLen of 5000000000 is above the int maximum of
        // 2147483647 and survives only as a 64-bit value.
        DownloadTask dt = new DownloadTask(Host.server.baseUrl() + "/files/x.bin");
        dt.mTid = 42;
        dt.mStatus = 3;
        dt.mRefererType = 2;
        dt.mResult = 17;
        dt.mTaskType = 22;
        dt.mStatUploadFlag = 3;
        dt.mErrState = 404;
        dt.mDataType = 1;
        dt.mFileTypeID = 4;
        dt.mSearchCatalogID = 7;
        dt.mFileLen = 5000000000L;
        dt.mStartTime = 1700000000000L;
        dt.mEndTime = 1700000001000L;
        dt.mCompressFileSize = 1234;
        dt.mFileName = "x.bin";
        dt.mFilePath = "/sd/";
        dt.mFileTitle = "标题";
        dt.mFileFormat = "bin";
        dt.mCookie = "c=1";
        dt.mReferer = "http://r.example/";
        dt.mExternalUa = "UA";
        dt.mCatalog = "soft";
        dt.mFileDesc = "desc";
        dt.mSvrTID = "T9";
        dt.mReadFlag = true;
        dt.mHashMD5 = new byte[] { 1, 2, 3 };
        List<DownloadTask> list = new ArrayList<DownloadTask>();
        list.add(dt);
        File record = new File(Host.SDCARD, "record.data");
        assertTrue(DownloadJobsTest.manager().writeRecord(record.getAbsolutePath(), list));

        // readRecord puts the list it read into result.mObj1, and the unchecked cast below rests
        // on that.
        FuncParam result = new FuncParam();
        assertTrue(DownloadJobsTest.manager().readRecord(record.getAbsolutePath(), result));
        DownloadTask back = ((List<DownloadTask>) result.mObj1).get(0);
        assertEquals(dt.mTid, back.mTid);
        assertEquals(dt.mUrl, back.mUrl);
        assertEquals(dt.mSrcUrl, back.mSrcUrl);
        assertEquals(dt.mProtocolType, back.mProtocolType);
        assertEquals(dt.mDLType, back.mDLType);
        assertEquals(List.of(3, 2, 17, 22, 3, 404, 1, 4, 7), List.of(back.mStatus, back.mRefererType, back.mResult,
                back.mTaskType, back.mStatUploadFlag, back.mErrState, back.mDataType, back.mFileTypeID,
                back.mSearchCatalogID));
        assertEquals(List.of(5000000000L, 1700000000000L, 1700000001000L, 1234L),
                List.of(back.mFileLen, back.mStartTime, back.mEndTime, back.mCompressFileSize));
        assertEquals(List.of("x.bin", "/sd/", "标题", "bin", "c=1", "http://r.example/", "UA", "soft", "desc", "T9"),
                List.of(back.mFileName, back.mFilePath, back.mFileTitle, back.mFileFormat, back.mCookie, back.mReferer,
                        back.mExternalUa, back.mCatalog, back.mFileDesc, back.mSvrTID));
        assertTrue(back.mReadFlag);
        assertArrayEquals(dt.mHashMD5, back.mHashMD5);
    }

    @Test
    public void lengthsPastTheSignedLimitsAreRead() throws Exception {
        // The server value is 25 + 4 × 30 = 145 characters. Its low length byte, 145, reads as
        // -111 when taken as a signed byte, so the reply parses only if paseResp reads lengths
        // unsigned.
        String server = "http://127.0.0.1/upgrade?" + "p=1&".repeat(30);
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        // Each string is written as a two-byte big-endian length, here 0 and 145 for the server,
        // then its bytes. All are ASCII, so the character count equals the byte count.
        for (String s : new String[] { "UCXUNLEI_UPD_SERVER", server, "UCXUNLEI_UPD_INTERVAL", "7" }) {
            reply.write(s.length() >> 8);
            reply.write(s.length() & 0xFF);
            reply.write(s.getBytes());
        }
        AsynGetUpgradeUrl dispatcher = new AsynGetUpgradeUrl();
        assertTrue(dispatcher.paseResp(reply.toByteArray()));
        AsynGetUpgradeUrl.UpgradeInfo info = org.robolectric.util.ReflectionHelpers.getField(dispatcher, "mUpgradeInfo");
        assertEquals(server, info.mUPDServer);
        assertEquals(7, info.mUPDInterval);

        // The total after the slash, 5000000000, is past the int maximum, so it must be parsed as
        // a long.
        assertEquals(5000000000L, DownloadTask.getFileLenByRange("bytes 4999999000-4999999999/5000000000"));
    }

    @Test
    public void longNamesAreCutToTheirLimitEvenWhenTheLastDotComesEarly() throws Exception {
        // The name is 43 characters with its only dot at index 2, so its extension alone, at 40
        // characters, exceeds the limit of 20. The result is then a plain cut to the first 20
        // characters, for URLs and ed2k links alike.
        String name = "v2." + "x".repeat(40);
        assertEquals(name.substring(0, 20), NetUtils.getFileNameFromUrl("http://h/files/" + name, 20));
        assertEquals(name.substring(0, 20), NetUtils.getFileNameFromED2K("ed2k://|file|" + name + "|100|ABC|/", 20));
        // A short extension is kept: 14 characters under a limit of 10 give the first 5 characters
        // plus ".txt".
        assertEquals("abcde.txt", NetUtils.getFileNameFromUrl("http://h/files/abcdefghij.txt", 10));
    }

    @Test
    public void ucdllinkScreenShowsItsErrorViewForAMissingOrBrokenFile() throws Exception {
        File broken = new File(Host.SDCARD, "broken.ucdllink");
        // A truncated XML file, tested next to a path that does not exist. Both must give the same
        // error text with the header hidden.
        Files.write(broken.toPath(), "<ucdllink><file".getBytes());
        for (String path : new String[] { new File(Host.SDCARD, "none.ucdllink").getAbsolutePath(), broken.getAbsolutePath() }) {
            OpenUCDLLinkActivity screen = Robolectric.buildActivity(OpenUCDLLinkActivity.class,
                    new Intent("uc.ucdl.OPEN_UCDLLINK_FILE").putExtra("path", path)).setup().get();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.error_text).getVisibility());
            assertEquals("无效的链接文件", ((TextView) screen.findViewById(R.id.error_text)).getText().toString());
            assertEquals(View.GONE, screen.findViewById(R.id.header).getVisibility());
        }
    }

    @Test
    public void catalogComboOpensItsListUnderAnArrowAndTakesThePick() throws Exception {
        UcComboBox combo = (UcComboBox) main.findViewById(R.id.combobox);
        // Waits for the combo's first value before opening it.
        Host.waitFor(() -> "资源".equals(combo.getText()));
        combo.performClick();
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        assertTrue(content.getChildAt(0) instanceof ArrowView);
        TextView other = (TextView) ((ViewGroup) content.findViewById(R.id.dropdown_view)).getChildAt(0);
        assertEquals("网页", other.getText().toString());
        long t = android.os.SystemClock.uptimeMillis();
        // The pick arrives as a touch down and up at (1,1) inside the item, so the item's touch
        // handling is exercised rather than a click listener.
        other.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        other.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("网页", combo.getText());
    }
}
