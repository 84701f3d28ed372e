/*
 * Stand-in for the separate uc.bluetooth Bluetooth library, which no package registry serves.
 * It offers only the static members the app calls and works through Android's own BluetoothAdapter:
 * adapter state changes, found devices and the end of discovery reach the registered Handler as
 * messages (what 1 with the state in arg1, 4 with a BluetoothDeviceInfo in obj, 5), and a file is
 * sent over an RFCOMM socket on a thread of its own, reported as what 6 with arg1 32 (connected),
 * 33 (progress, bytes of this step in arg2), 0 (done) or a failure code (1 file not found,
 * 2 cannot connect, 3 send error, 5 aborted, 6 another send running).
 */
package uc.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManager {

    public static class BluetoothDeviceInfo {
        public String MAC;
        public String NAME;
        public int TYPE;
    }

    private static final UUID OBJECT_PUSH_UUID = UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");

    private static Context sContext;
    private static BluetoothAdapter sAdapter;
    private static Handler sHandler;
    private static volatile Thread sTransferThread;
    private static volatile boolean sAbort;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                post(1, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF), 0, null);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    post(4, 0, 0, toInfo(device));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                post(5, 0, 0, null);
            }
        }
    };

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        sAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        sContext.registerReceiver(sReceiver, filter);
    }

    public static void deinitialize() {
        if (sContext != null) {
            sContext.unregisterReceiver(sReceiver);
            sContext = null;
        }
    }

    public static boolean isBluetoothOn() {
        return sAdapter != null && sAdapter.isEnabled();
    }

    public static void enableBluetooth(boolean enable) {
        if (enable) {
            sAdapter.enable();
        } else {
            sAdapter.disable();
        }
    }

    public static void registerBluetoothEventHandler(Handler handler) {
        sHandler = handler;
    }

    public static List<BluetoothDeviceInfo> getPairedDevices() {
        List<BluetoothDeviceInfo> list = new ArrayList<BluetoothDeviceInfo>();
        for (BluetoothDevice device : sAdapter.getBondedDevices()) {
            list.add(toInfo(device));
        }
        return list;
    }

    public static void startDiscoverDevice(boolean unused) {
        sAdapter.startDiscovery();
    }

    public static void cancelDiscoverDevice() {
        if (sAdapter != null) {
            sAdapter.cancelDiscovery();
        }
    }

    public static boolean isTransfering() {
        return sTransferThread != null;
    }

    public static void transferFile(final BluetoothDeviceInfo target, final String path) {
        if (sTransferThread != null) {
            post(6, 6, 0, null);
            return;
        }
        sAbort = false;
        sTransferThread = new Thread() {
            @Override
            public void run() {
                int result = send(target, path);
                sTransferThread = null;
                post(6, result, 0, null);
            }
        };
        sTransferThread.start();
    }

    public static void abortTransfer() {
        sAbort = true;
    }

    private static int send(BluetoothDeviceInfo target, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return 1;
        }
        BluetoothSocket socket;
        try {
            BluetoothDevice device = sAdapter.getRemoteDevice(target.MAC);
            socket = device.createRfcommSocketToServiceRecord(OBJECT_PUSH_UUID);
            socket.connect();
        } catch (Exception e) {
            return 2;
        }
        post(6, 32, 0, null);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (sAbort) {
                    return 5;
                }
                out.write(buf, 0, n);
                post(6, 33, n, null);
            }
            out.flush();
            return 0;
        } catch (IOException e) {
            return 3;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static BluetoothDeviceInfo toInfo(BluetoothDevice device) {
        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
        info.MAC = device.getAddress();
        info.NAME = device.getName();
        info.TYPE = device.getBluetoothClass() == null ? 0 : device.getBluetoothClass().getMajorDeviceClass();
        return info;
    }

    private static void post(int what, int arg1, int arg2, Object obj) {
        Handler handler = sHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }
}
