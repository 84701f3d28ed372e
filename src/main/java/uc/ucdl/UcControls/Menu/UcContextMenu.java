/*
 * Shows the grid built by a UcMenuBuilder inside a UcDialog, acting as a context menu. An optional
 * manager gets the builder just before each showing, so it can change items before the grid is
 * fetched. The dialog is kept so that dismiss and isShowing can act on it.
 */
package uc.ucdl.UcControls.Menu;

import android.content.Context;
import android.view.View;

import uc.ucdl.UcControls.UcDialog;

public class UcContextMenu {
	private Context mContext;
	private UcDialog mDialog;
	private UcMenuBuilder mMenuBuilder;
	private ContextMenuManager mManager;
	private boolean mAutoHideByTouch = true;

	public interface ContextMenuManager {
		void OnPrepareContextMenu(UcMenuBuilder menuBuilder);
	}

	public UcContextMenu(Context context, UcMenuBuilder builder) {
		mContext = context;
		mMenuBuilder = builder;
	}

	/**
	 * The manager runs before getListView, so items it adds or hides are already in place when the
	 * grid is first built and handed to the dialog.
	 */
	public void show(View view) {
		if (null != mManager) {
			mManager.OnPrepareContextMenu(mMenuBuilder);
		}

		mMenuBuilder.getListView();
		mDialog = new UcDialog.UcDialogBuilder(mContext).setView(mMenuBuilder.getListView()).setAutoDismissByTouch(mAutoHideByTouch).show();
	}

	public void dismiss() {
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Returns false before the first show and after dismiss has cleared the dialog.
	 */
	public boolean isShowing() {
		return null == mDialog ? false : mDialog.isShowing();
	}

	public void setContextMenuManager(ContextMenuManager manager) {
		mManager = manager;
	}

	/**
	 * Read only inside show, so a change applies from the next showing onward.
	 */
	public void setAutoHideByTouch(boolean hideByTouch) {
		mAutoHideByTouch = hideByTouch;
	}
}
