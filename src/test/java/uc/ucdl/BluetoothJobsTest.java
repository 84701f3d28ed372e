/*
 * Robolectric end-to-end test of sending a downloaded file over Bluetooth. It downloads a file
 * from the test server and opens the send screen from the Downloaded tab's row menu. It then
 * checks the list of bonded and discovered devices, sends the file to one device and compares the
 * bytes read from the socket. Finally it checks that a destroyed screen ignores later Bluetooth
 * broadcasts and that the main activity's onDestroy clears the Bluetooth init flag. The adapter
 * state, bonded set, devices and sockets all come from Robolectric shadows.
 */
package uc.ucdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uc.ucdl.Activity.BluetoothSendActivity;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.Service.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        // Permissions needed on newer platforms to read device names and to run discovery.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        main = Host.launch();
    }

    /**
     * BluetoothClass has no public constructor that takes a device class, so it is built by
     * reflection with the given major class value.
     */
    static BluetoothDevice device(String mac, String name, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BluetoothClass type = org.robolectric.util.ReflectionHelpers.callConstructor(BluetoothClass.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, major));
        shadowOf(device).setBluetoothClass(type);
        return device;
    }

    @Test
    public void sendsADownloadedFileToAPairedDeviceAndFindsOthers() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pc = device("00:11:22:33:44:55", "MyPC", BluetoothClass.Device.Major.COMPUTER);
        // One bonded device, so the send screen's list starts with exactly one row.
        shadowOf(adapter).setBondedDevices(java.util.Set.of(pc));

        byte[] content = DownloadJobsTest.serve("send.bin", 20 * 1024);
        MainActivity.mService.addDownloadTask(new DownloadTask(Host.server.baseUrl() + "/files/send.bin"));
        DownloadTask dt = DownloadJobsTest.waitFinished("send.bin");
        ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0).performClick();
        Host.waitFor(() -> true);
        DownloadedTabTest.onFinishedRow(main, dt, "蓝牙发送");
        Intent asked = shadowOf(main).getNextStartedActivity();
        // The path extra is mFilePath and mFileName concatenated directly.
        assertEquals(dt.mFilePath + dt.mFileName, asked.getStringExtra("path"));
        org.robolectric.android.controller.ActivityController<BluetoothSendActivity> shown = Robolectric
                .buildActivity(BluetoothSendActivity.class, asked).setup();
        BluetoothSendActivity screen = shown.get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        // The row title may carry a [PC] marker, so the marker is stripped before comparing.
        assertEquals("MyPC", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText()
                .toString().replace("[PC]", "").trim());

        screen.findViewById(R.id.btnSearchMore).performClick();
        Host.waitFor(() -> true);
        BluetoothDevice phone = device("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.Major.PHONE);
        // The bonded PC is reported again along with the phone; the later count of 2 shows the
        // list does not add it twice.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pc));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // Checked before stopping, so the stop button must be visible while discovery runs.
        assertTrue(adapter.isDiscovering() && screen.findViewById(R.id.btnStopSearch).isShown());
        screen.findViewById(R.id.btnStopSearch).performClick();
        assertFalse(adapter.isDiscovering());
        // The end of discovery is broadcast by hand; after it the list is expected to hold two
        // rows and the tip text to change.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("搜索到下列设备", ((TextView) screen.findViewById(R.id.tip_msg)).getText().toString());

        final List<String> topBar = new ArrayList<String>();
        // Collects, in arrival order, the text of top-bar messages whose arg1 is 1 and an empty
        // string for any other message.
        UCDLService.registerTopBarHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                topBar.add(msg.arg1 == 1 ? (String) msg.obj : "");
            }
        });
        BluetoothSocket socket = pc.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Bytes written to the socket's output stream come out of this sink.
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reads on its own thread until the full file length has arrived or the stream ends, so
        // the sender is drained while it writes.
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (received.size() < content.length) {
                    int n = sink.read(buf);
                    if (n < 0) {
                        break;
                    }
                    received.write(buf, 0, n);
                }
            } catch (java.io.IOException e) {
                // the stand-in closed the socket
            }
        });
        reader.start();
        // A fresh row view for the first device is created only to click its send button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_sendfile).performClick();
        // Waits at most 10 seconds; a short transfer shows up in the byte comparison below.
        reader.join(10000);
        Host.waitFor(() -> topBar.contains("蓝牙发送中(100%)"));
        assertArrayEquals(content, received.toByteArray());
        // An index above 0 means at least one other top-bar message arrived before the 100% one.
        assertTrue(topBar.indexOf("蓝牙发送中(100%)") > 0);

        // Once the screen is closed, Bluetooth events no longer reach it; leaving the app ends Bluetooth.
        shown.pause().stop().destroy();
        // Sent after the screen is destroyed; the list count staying at 2 shows the screen no
        // longer listens.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("12:34:56:78:9A:BC", "Pad", BluetoothClass.Device.Major.COMPUTER)));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.waitFor(() -> true);
        assertEquals(2, list.getAdapter().getCount());
        // onDestroy is protected, so it is called by reflection rather than by finishing the
        // activity through a controller.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onDestroy");
        assertFalse(uc.ucdl.Utils.UCDLData.mIsBluetoothInit);
    }
}
