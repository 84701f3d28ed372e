/*
 * Checks that special link forms and a failing direct link still end as complete files. Each case
 * serves known content, adds a task through the main activity and waits for it to finish. It then
 * compares the saved bytes and the protocol type the task ended with. downloadsThroughProxy holds
 * the shared steps, so each link form is one call.
 */
package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import uc.ucdl.Service.DownloadTask;

/** Links that go through the index server and the proxy download. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        Host.launch();
    }

    /**
     * NO_WRAP keeps line breaks out of the encoded text, which is embedded in a link.
     */
    static String base64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    static void downloadsThroughProxy(String link, String name, int protocolType) throws Exception {
        byte[] content = DownloadJobsTest.serve(name, 200 * 1024);
        MainActivity.mActivity.addSimpleTask(3, link, name, null, null, null);
        DownloadTask dt = DownloadJobsTest.waitFinished(name);
        assertEquals(protocolType, dt.mProtocolType);
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath + dt.mFileName).toPath()));
        // The server's file-request log must hold no entry beginning with the file name, and the
        // task's download type must be nonzero.
        assertTrue(dt.mDLType != 0 && Host.server.mFileRequests.stream().noneMatch(r -> r.startsWith(name)));
    }

    @Test
    public void thunderLinkDownloadsThroughIndexAndProxy() throws Exception {
        String url = Host.server.baseUrl() + "/files/thunder.bin";
        // The URL is wrapped in the two-letter markers before encoding, as this link form carries
        // them.
        downloadsThroughProxy("thunder://" + base64("AA" + url + "ZZ"), "thunder.bin", 2);
    }

    @Test
    public void flashgetEd2kAndFtpLinksDownloadThroughTheProxy() throws Exception {
        // The wrapped URL lies under /gone/, the path the last test uses for a direct source that
        // fails.
        String url = Host.server.baseUrl() + "/gone/flash.bin";
        downloadsThroughProxy("flashget://" + base64("[FLASHGET]" + url + "[FLASHGET]"), "flash.bin", 6);
        downloadsThroughProxy("ed2k://|file|mule.bin|204800|0123456789ABCDEF0123456789ABCDEF|/", "mule.bin", 4);
        downloadsThroughProxy("ftp://127.0.0.1/pub/ftp.bin", "ftp.bin", 3);
    }

    @Test
    public void directDownloadWhoseSourceFailsFallsBackToTheProxy() throws Exception {
        byte[] content = DownloadJobsTest.serve("moved.bin", 100 * 1024);
        // The direct source under /gone/ fails, yet the task must finish with protocol type 0 and
        // the served bytes.
        MainActivity.mActivity.addSimpleTask(3, Host.server.baseUrl() + "/gone/moved.bin", "moved.bin", null, null, null);
        DownloadTask dt = DownloadJobsTest.waitFinished("moved.bin");
        assertEquals(0, dt.mProtocolType);
        assertArrayEquals(content, Files.readAllBytes(new File(dt.mFilePath + dt.mFileName).toPath()));
    }
}
