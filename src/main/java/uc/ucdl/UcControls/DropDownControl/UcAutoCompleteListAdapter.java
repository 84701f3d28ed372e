/*
 * Feeds an array of history strings to an ArrayAdapter that uses the history row layout.
 */
package uc.ucdl.UcControls.DropDownControl;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import uc.ucdl.R;

/**
 * 历史记录下拉列表的适配器, 按前缀过滤
 */
public class UcAutoCompleteListAdapter extends ArrayAdapter<String> {
	public UcAutoCompleteListAdapter(Context context, String[] items) {
		// The array is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and ArrayAdapter's add and remove need a resizable one; a null array gives an
		// empty list.
		super(context, R.layout.history_item_layout, R.id.history_item,
				items == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(items)));
	}
}
