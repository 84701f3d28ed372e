/*
 * Backs a list of Bluetooth devices. Each ItemInfo carries a BluetoothManager.BluetoothDeviceInfo
 * and, once built, the row View made for it, so getView builds a row once per item and hands back
 * the cached one afterwards. Each row shows a type-prefixed name, the MAC and a send button whose
 * tag is the item's data. One shared listener forwards every button click to the callback set with
 * setItemButtonClickCallBack. checkDevicInfo fills a known device's missing name and type and
 * rewrites the cached row's title in place.
 */
package uc.ucdl.Activity;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import uc.bluetooth.BluetoothManager;
import uc.ucdl.R;

class BluetoothViewAdapter extends BaseAdapter {
    /**
     * Pairs a device record (mData, read as BluetoothManager.BluetoothDeviceInfo) with the row
     * view built for it; mView stays null until getView first builds the row.
     */
    public static class ItemInfo {
        public Object mData;
        public View mView;
    }

    /**
     * Attached as the row's tag; getView fills mItemInfo and mBtnSend but leaves mTitleView unset.
     */
    public class ViewHolder {
        TextView mTitleView;
        Button mBtnSend;
        ItemInfo mItemInfo;
    }

    private Context mContext;

    private LayoutInflater mInflater;
    private List<ItemInfo> mListData;

    /**
     * One listener serves every row's button, so the callback tells rows apart by
     * btnView.getTag(), which getView sets to the item's mData. Clicks made before a callback is
     * set are only logged.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v("UC.UCDL", "onClick()--->" + System.currentTimeMillis());
            if (mItemButtonClickCallback != null) {
                mItemButtonClickCallback.onClick(v);
            }
        }
    };

    public interface ItemButtonClickCallback {
        public void onClick(View btnView);
    }

    private ItemButtonClickCallback mItemButtonClickCallback;

    public void setItemButtonClickCallBack(ItemButtonClickCallback callback) {
        mItemButtonClickCallback = callback;
    }

    public BluetoothViewAdapter(Context ctx, List<ItemInfo> data) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        mListData = data;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list give null rather than throwing.
        return position >= 0 && position < mListData.size() ? mListData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Keeps only the low 16 bits, so ids repeat past 65535: position 65537 gives 1.
        return 0x0000ffff & position;
    }

    @Override
    public int getItemViewType(int position) {
        return -1;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public void selectItem(int pos) {
        if (mListData != null && pos >= 0 && pos >= mListData.size()) {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemInfo itemInfo = mListData.get(position);
        // Only a null convertView leads to work here; a non-null one is returned as passed.
        if (convertView == null) {
            if (position < 0 || mListData.isEmpty()) return null;
            // A row already built for this item is reused, so each item keeps one view for the
            // life of the list.
            if (itemInfo != null && itemInfo.mView != null) {
                convertView = itemInfo.mView;
            } else if (itemInfo != null) {
                BluetoothManager.BluetoothDeviceInfo devInfo = (BluetoothManager.BluetoothDeviceInfo) itemInfo.mData;
                String title = "";
                // The title is a type prefix plus the name: TYPE PHONE with NAME "Kitchen" gives
                // "[Phone] Kitchen", and a null or empty name gives the fixed fallback text
                // instead. checkDevicInfo builds the same string and must be kept matching.
                if (devInfo.TYPE == BluetoothClass.Device.Major.COMPUTER) {
                    title += "[PC] ";
                } else if (devInfo.TYPE == BluetoothClass.Device.Major.PHONE) {
                    title += "[Phone] ";
                } else {
                    title += "[unknowned] ";
                }

                if (TextUtils.isEmpty(devInfo.NAME)) {
                    title += "未知";
                } else {
                    title += devInfo.NAME;
                }

                convertView = mInflater.inflate(R.layout.bluetooth_listview_item, parent, false);
                // Cached before the rest of the row is filled, so later calls and checkDevicInfo
                // find this same view.
                itemInfo.mView = convertView;
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.mItemInfo = itemInfo;
                convertView.setTag(viewHolder);

                TextView titleView = (TextView) convertView.findViewById(R.id.title);
                titleView.setText(title);

                TextView macView = (TextView) convertView.findViewById(R.id.mac);
                // With a null MAC the label keeps the layout's own text.
                if (devInfo.MAC != null) {
                    macView.setText("设备标识[" + devInfo.MAC + "]");
                }

                Button btnTest = (Button) convertView.findViewById(R.id.btn_sendfile);
                viewHolder.mBtnSend = btnTest;
                // This tag is what the click callback receives as the device's data.
                btnTest.setTag(itemInfo.mData);
                btnTest.setOnClickListener(mBtnClickListener);
            }
        }
        return convertView;
    }

    /**
     * Scans for the first item whose MAC equals devInfo.MAC ignoring case, skipping items with
     * null data. A match with no stored name takes devInfo's name and type and, if its row exists,
     * gets its title rewritten. A match that already has a name is left unchanged. Nothing is
     * added when no item matches.
     */
    public void checkDevicInfo(BluetoothManager.BluetoothDeviceInfo devInfo) {
        if (devInfo != null && !TextUtils.isEmpty(devInfo.MAC) && mListData != null
                && !mListData.isEmpty()) {
            int size = mListData.size();
            for (int i = 0; i < size; i++) {
                ItemInfo item = mListData.get(i);
                if (item.mData != null) {
                    BluetoothManager.BluetoothDeviceInfo tmpDevInfo = (BluetoothManager.BluetoothDeviceInfo) item.mData;
                    if (tmpDevInfo.MAC.equalsIgnoreCase(devInfo.MAC)) {
                        // 存在该设备，直接返回
                        if (tmpDevInfo.NAME == null) {
                            tmpDevInfo.NAME = devInfo.NAME;
                            tmpDevInfo.TYPE = devInfo.TYPE;
                            // Rows not yet built need no update, because getView reads the new
                            // name and type when it first builds them.
                            if (item.mView != null) {
                                String title = "";
                                if (devInfo.TYPE == BluetoothClass.Device.Major.COMPUTER) {
                                    title += "[PC] ";
                                } else if (devInfo.TYPE == BluetoothClass.Device.Major.PHONE) {
                                    title += "[Phone] ";
                                } else {
                                    title += "[unknowned] ";
                                }
                                if (TextUtils.isEmpty(devInfo.NAME)) {
                                    title += "未知";
                                } else {
                                    title += devInfo.NAME;
                                }
                                TextView titleView = (TextView) item.mView.findViewById(R.id.title);
                                titleView.setText(title);
                            }
                        }
                        return;
                    }
                }
            }

        }
    }
}
