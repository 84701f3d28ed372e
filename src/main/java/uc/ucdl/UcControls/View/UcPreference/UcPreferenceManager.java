/*
 * Holds the ordered list of preferences and serves it to a ListView through an adapter that asks
 * each preference for its own row. Row clicks are routed by position to the matching preference.
 * Preference changes come back through the internal listener and are turned into a single adapter
 * refresh on the main looper.
 */
package uc.ucdl.UcControls.View.UcPreference;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * 管理设置项列表: 提供列表的适配器, 并把列表项的点击交给对应的设置项
 */
public class UcPreferenceManager implements AdapterView.OnItemClickListener,
		UcPreference.OnPreferenceChangeInternalListener {
	/**
	 * List index, adapter position and click position are the same number, so the list view must
	 * not add header rows.
	 */
	private ArrayList<UcPreference> mPreferences = new ArrayList<UcPreference>();

	private BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return mPreferences.size();
		}

		public Object getItem(int position) {
			return mPreferences.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// 每个设置项的行布局不同, 每项使用自己的视图类型, 行视图不在设置项之间复用
		@Override
		public int getViewTypeCount() {
			// ListView requires at least one view type, hence the floor of 1 for an empty list.
			return Math.max(1, mPreferences.size());
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mPreferences.get(position).getView(convertView, parent);
		}
	};

	// 设置项在绑定行视图时也会改变摘要, 列表正在布局时的刷新会被忽略, 所以刷新放到下一轮消息中
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mNotify = new Runnable() {
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	};

	public UcPreferenceManager() {
	}

	public void addPreference(UcPreference preference) {
		// The value is loaded before the listener is attached, so the initial load does not
		// schedule a refresh.
		preference.initValue();
		preference.setOnPreferenceChangeInternalListener(this);
		mPreferences.add(preference);
		mAdapter.notifyDataSetChanged();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mPreferences.get(position).onClick();
	}

	public void onPreferenceChanged(UcPreference preference) {
		// Removing before posting folds a burst of changes into one refresh: three changes within
		// one pass of the looper give a single notifyDataSetChanged.
		mHandler.removeCallbacks(mNotify);
		mHandler.post(mNotify);
	}
}
