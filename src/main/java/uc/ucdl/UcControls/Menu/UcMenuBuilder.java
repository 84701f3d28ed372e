/*
 * Keeps menu entries as maps keyed by the KEY_ constants. The main entries sit in one list, and
 * submenus sit in lists keyed by the parent id as a string. A third, current list is the one the
 * grid's SimpleAdapter reads. getListView builds a GridView subclass bound to that list on first
 * use. setMenuList refills the list in place with visible entries, so the same list object must
 * stay in use for the adapter to see changes. A click reads the entry's id back from its view: an
 * id with a non-empty submenu swaps that submenu in, and any other id goes to the listener. A
 * change in the grid's window visibility restores the main list.
 */
package uc.ucdl.UcControls.Menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.R;

public class UcMenuBuilder {
	public static final String KEY_TITLE = "title";
	public static final String KEY_ICON = "icon";
	public static final String KEY_ID = "id";
	public static final String KEY_VISIBLE = "isVisible";
	private static final String TAG = "UcPopupMenu";
	private Context mContext;
	private MenuListView mMenuList;
	private SimpleAdapter mAdapter;
	private OnMenuItemClickListener mListener;
	private List<Map<String, Object>> mMainMenuList;// 主菜单
	private List<Map<String, Object>> mCurMenuList;// 当前显示菜单
	private HashMap<String, List<Map<String, Object>>> mSubMenuMap;// 子菜单

	/**
	 * Zero means unset; background and selector are applied only when positive.
	 */
	private int mBackgroundResId;
	private int mSelectorId;
	private int mTextSize;// sp
	private int mColumnNum;
	/**
	 * Turned on only by setMenuItemSize with both sizes positive, and nothing turns it off again.
	 */
	private boolean mCustomMenuItemSize = false;
	private int mMenuItemWidth;
	private int mMenuItemHeight;

	private boolean mShowSubMenu = false;

	public interface OnMenuItemClickListener {
		public void onMenuItemClilcked(int id);
	}

	/**
	 * Text size 0 keeps the size from the item layout; the grid starts with 3 columns.
	 */
	public UcMenuBuilder(Context context) {
		mContext = context;
		mCurMenuList = new ArrayList<Map<String, Object>>();
		mMainMenuList = new ArrayList<Map<String, Object>>();
		mSubMenuMap = new HashMap<String, List<Map<String, Object>>>();
		mTextSize = 0;
		mColumnNum = 3;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	public void setBackgroundRes(int resId) {
		mBackgroundResId = resId;
	}

	public void setSelectorRes(int resId) {
		mSelectorId = resId;
	}

	public void setNumColumns(int num) {
		mColumnNum = num;
	}

	public void setTextSize(int size) {
		mTextSize = size;
	}

	/**
	 * A zero or negative size is ignored and any earlier custom size stays.
	 */
	public void setMenuItemSize(int width, int height) {
		if (width > 0 && height > 0) {
			mCustomMenuItemSize = true;
			mMenuItemWidth = width;
			mMenuItemHeight = height;
		}
	}

	/**
	 * The entry is taken out of the shown list by identity, since hidden items leave that list
	 * shorter than the main list.
	 */
	public void removeMenuItem(int id) {
		if (!mMainMenuList.isEmpty()) {
			int size = mMainMenuList.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> data = (HashMap<String, Object>) mMainMenuList.get(i);
				Integer val = (Integer) data.get(KEY_ID);
				// Unboxes val, so an entry without KEY_ID would throw NullPointerException here.
				if (val == id) {
					mMainMenuList.remove(i);
					// While a submenu is shown, the current list holds submenu entries, so only
					// the main list changes; resetMenu rebuilds the shown list later.
					if (!mShowSubMenu) {
						mCurMenuList.remove(data);
					}

					if (null != mAdapter) {
						mAdapter.notifyDataSetChanged();
					}

					break;
				}
			}
		}
	}

	/**
	 * An order inside the shown list either updates the entry there with the same id or inserts
	 * before it. Any other order appends. In the main list it goes before that same entry, or at
	 * the end when the entry is not there, as for a submenu item.
	 */
	public void addMenuItem(int id, int order, String title, int iconRes) {
		// Example: with shown ids 1,2,3 and order 1, id 2 only gets a new title and icon, while id
		// 7 makes the shown list 1,7,2,3 and goes before 2 in the main list too.
		if (order >= 0 && order < mCurMenuList.size()) {
			HashMap<String, Object> map = (HashMap<String, Object>) mCurMenuList.get(order);
			Integer val = (Integer) map.get(KEY_ID);
			if (val == id) {
				map.put(KEY_TITLE, title);
				map.put(KEY_ICON, iconRes);
			} else {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put(KEY_ID, id);
				map1.put(KEY_TITLE, title);
				map1.put(KEY_ICON, iconRes);
				mCurMenuList.add(order, map1);
				int mainOrder = mMainMenuList.indexOf(map);
				mMainMenuList.add(mainOrder < 0 ? mMainMenuList.size() : mainOrder, map1);
			}
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_ID, id);
			map.put(KEY_TITLE, title);
			map.put(KEY_ICON, iconRes);
			mCurMenuList.add(map);
			mMainMenuList.add(map);
		}

		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the ordered overload this does not notify the adapter, so a grid already built shows
	 * the new entry only at its next data change.
	 */
	public void addMenuItem(int id, String title, int iconRes) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_ID, id);
		map.put(KEY_TITLE, title);
		map.put(KEY_ICON, iconRes);
		mCurMenuList.add(map);
		mMainMenuList.add(map);
	}

	public void addSubMenuItem(int parentID, int id, String title, int iconRes) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_ID, id);
		map.put(KEY_TITLE, title);
		map.put(KEY_ICON, iconRes);

		// The parent id becomes a string key, the same form the click handler looks up.
		String key = String.valueOf(parentID);
		List<Map<String, Object>> list = mSubMenuMap.get(key);
		if (null == list) {
			list = new ArrayList<Map<String, Object>>();
			mSubMenuMap.put(key, list);
		}
		list.add(map);
	}

	/**
	 * Replaces any earlier submenu of this parent and stores the caller's list itself, so later
	 * edits to that list show up; always returns true.
	 */
	public boolean addSubMenuList(int parentID, List<Map<String, Object>> menuList) {
		mSubMenuMap.put(String.valueOf(parentID), menuList);
		return true;
	}

	/**
	 * Clears and refills rather than replacing the list, because the adapter holds this same list
	 * object. An entry without KEY_VISIBLE counts as visible, and a null list leaves the grid
	 * empty.
	 */
	private void setMenuList(List<Map<String, Object>> menuList) {
		mCurMenuList.clear();
		if (null != menuList) {
			int size = menuList.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> itemData = menuList.get(i);
				Boolean isVisible = (Boolean) itemData.get(KEY_VISIBLE);
				if (isVisible == null || isVisible) {
					mCurMenuList.add(itemData);
				}
			}
		}
		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing while the main list is shown, so hidden main entries are not refiltered here.
	 */
	public void resetMenu() {
		if (mShowSubMenu) {
			mShowSubMenu = false;
			setMenuList(mMainMenuList);
		}
	}

	/**
	 * Searches only the shown list. The shown list holds the same map objects as its source list,
	 * so the edit reaches that list too. Clearing the map drops KEY_VISIBLE, so the entry counts
	 * as visible at the next refill.
	 */
	public void setMenuItem(int id, String newTitle, int newIconRes) {
		int size = mCurMenuList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = mCurMenuList.get(i);
			Integer _id = (Integer) map.get(KEY_ID);
			if (id != _id) {
				continue;
			} else {
				map.clear();
				map.put(KEY_ID, id);
				map.put(KEY_TITLE, newTitle);
				map.put(KEY_ICON, newIconRes);
				if (null != mAdapter) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * The flag is stored on the main entry. Without updateCurMenuView it takes effect at the next
	 * refill, such as resetMenu or the first getListView.
	 */
	public void setMenuItemVisible(int id, boolean isVisible, boolean updateCurMenuView) {
		int size = mMainMenuList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = mMainMenuList.get(i);
			Integer _id = (Integer) map.get(KEY_ID);
			if (id != _id) {
				continue;
			} else {
				map.put(KEY_VISIBLE, new Boolean(isVisible));
				if (updateCurMenuView) {
					setMenuList(mMainMenuList);
				}
				break;
			}
		}
	}

	/**
	 * Only stores the flag; it shows when a click next opens this submenu through setMenuList.
	 */
	public void setSubMenuItemVisible(int parentID, int id, boolean isVisible) {
		List<Map<String, Object>> list = mSubMenuMap.get(String.valueOf(parentID));
		if (null != list) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> map = list.get(i);
				Integer _id = (Integer) map.get(KEY_ID);
				if (id != _id) {
					continue;
				} else {
					map.put(KEY_VISIBLE, new Boolean(isVisible));
					break;
				}
			}
		}
	}

	/**
	 * Runs once from getListView, so later changes to background, selector or column count do not
	 * reach an existing grid.
	 */
	private void buildContentView() {
		MenuListView lv = new MenuListView(mContext);
		mMenuList = lv;
		lv.setGravity(Gravity.CENTER_HORIZONTAL);
		if (mBackgroundResId > 0) {
			lv.setBackgroundResource(mBackgroundResId);
		}
		if (mSelectorId > 0) {
			lv.setSelector(mSelectorId);
		}
		if (mColumnNum > 0) {
			lv.setNumColumns(mColumnNum);
		}
		// Fills the current list before the adapter is made, so the adapter starts with the
		// visible main entries.
		setMenuList(mMainMenuList);

		// Binding KEY_ID to R.id.menu_id writes each entry's id as text into its view, which the
		// click handler parses back into an int.
		mAdapter = new SimpleAdapter(mContext, mCurMenuList, R.layout.menu_item_layout, new String[] { KEY_ICON,
				KEY_TITLE, KEY_ID }, new int[] { R.id.icon, R.id.title, R.id.menu_id }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Overwrites width and height on the layout params the item view already has, for
				// every row the adapter returns.
				if (mCustomMenuItemSize) {
					android.view.ViewGroup.LayoutParams parmas = v.getLayoutParams();
					parmas.width = mMenuItemWidth;
					parmas.height = mMenuItemHeight;
				}

				HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

				if (mTextSize > 0) {
					TextView tv = (TextView) v.findViewById(R.id.title);
					tv.setTextSize(mTextSize);
				}
				return v;
			}
		};
		lv.setAdapter(mAdapter);
		lv.setVerticalFadingEdgeEnabled(true);

		lv.setPadding(3, 8, 3, 8);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.menu_id);
				if (null != tv) {
					String tmp = tv.getText().toString();
					int itemId = Integer.parseInt(tmp);

					// An empty submenu list counts as none, so the click goes to the listener
					// instead.
					List<Map<String, Object>> list = mSubMenuMap.get(String.valueOf(itemId));
					if (null == list || list.isEmpty()) {
						if (null != mListener) {
							mListener.onMenuItemClilcked(itemId);
						}
					} else {
						mShowSubMenu = true;
						setMenuList(list);
					}
				}

			}
		});
	}

	/**
	 * Builds the grid on first call and returns that same grid afterwards.
	 */
	public AbsListView getListView() {
		if (null == mMenuList) {
			buildContentView();
		}
		return mMenuList;
	}

    /**
     * Answers true to all three focus queries whatever the real focus state, so the grid always
     * behaves as focused.
     */
    private class MenuListView extends GridView {
        public MenuListView(Context context) {
            super(context);
        }

        public MenuListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MenuListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean hasWindowFocus() {
            return true;
        }

        @Override
        public boolean isFocused() {
            return true;
        }

        @Override
        public boolean hasFocus() {
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Down is swallowed from the last row. With 7 items and 3 columns the last row is
            // (7-1)/3 = 2, so index 6 swallows it, while index 4, in row 1, passes it on. With
            // nothing selected, -1 is below the column count, so up is swallowed too.
            int curIndex = getSelectedItemPosition();
            // With 3 columns, left at index 3 and right at index 5 are swallowed, since 3%3 and
            // (5+1)%3 are 0. With nothing selected (index -1), left is swallowed too. Up is
            // swallowed in the first row and down in the last.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (curIndex < 0 || curIndex%mColumnNum==0)) 
            		|| (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && curIndex >= 0 && (curIndex+1)%mColumnNum==0) 
            		|| (keyCode == KeyEvent.KEYCODE_DPAD_UP && curIndex < mColumnNum) 
            		|| (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && curIndex/mColumnNum >= (getCount()-1)/mColumnNum)) {
            	// 当前焦点在第一行,按向上键,焦点超出屏幕,菜单通常会消失,屏蔽此操作
            	// 当前焦点在最后一行,按向下键,焦点超出屏幕,菜单通常会消失,屏蔽此操作
            	// 当前焦点在第一列按向左,或者当前焦点在最后一列按向右,菜单通常会消失,屏蔽此操作
            	return true; 
            }
            
            // Only direction, center and enter keys that the grid handled are reported as
            // consumed; any other key returns false even when the grid handled it.
            boolean handled = super.onKeyDown(keyCode, event);
            if (handled) {
            	requestFocusFromTouch(); // 保证有焦点
                // only pay attention to the keys we care about
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Any show or hide of the grid's window returns it to the main menu, so a reopened menu
         * does not start inside a submenu.
         */
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            resetMenu();
        }
    }
}
