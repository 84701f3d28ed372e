/*
 * Shows a file browser dialog in which the user picks either a directory or a single file, and
 * passes the chosen absolute path to a listener. Callers configure it through the constructors and
 * chained setters, then call show(). show() builds a fresh OpenFileListAdapter, points it at the
 * starting folder and wraps the inflated list layout in a UcDialog. In directory mode a path label
 * follows the adapter's current folder, and the OK button returns that folder. In any other mode,
 * tapping a file closes the dialog and returns that file, while the adapter's own click listener
 * handles moving between folders.
 */
package uc.ucdl.UcControls.OpenFileDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import uc.ucdl.R;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.UCDLData;

public class OpenFileDialog {
    private Context mContext;
    private OnFileSelectedListener mListener;
    private OpenFileListAdapter mAdapter;
    /**
     * Only compared against MODE_SELECT_DIR: every other value, including MODE_SELECT_SINGLE_FILE,
     * takes the single-file branch in show().
     */
    private int mMode;
    /**
     * May be null until show(), which replaces null with the external storage path so browsing
     * starts there.
     */
    private String mRoot;
    private int mTitleResId;
    /**
     * Passed unchanged to the adapter, which turns it into a case-insensitive extension regex;
     * null or blank means no filtering.
     */
    private String mFilter;
    private int mTitleBackground;

    private static final int MODE_SELECT_MULTIPLE_FILES = 2;

    public static final int MODE_SELECT_DIR = 0;       // 选择目录
    public static final int MODE_SELECT_SINGLE_FILE = 1; // 选择文件


    public OpenFileDialog(Context context, int mode) {
        this(context, mode, null, null);
    }

    public OpenFileDialog(Context context, int mode, String root) {
        this(context, mode, root, null);
    }

    /**
     * Only stores the arguments and reads nothing from disk, so the setters can be chained in any
     * order before show().
     */
    public OpenFileDialog(Context context, int mode, String root, String filter) {
        mContext = context;
        mMode = mode;
        mRoot = root;
        mFilter = filter;
    }

    public interface OnFileSelectedListener {
        void onFileSelected(String path);
    }

    public OpenFileDialog setOnFileSelectedListener(OnFileSelectedListener l) {
        mListener = l;
        return this;
    }

    public OpenFileDialog setTitle(int id) {
        mTitleResId = id;
        return this;
    }

    public OpenFileDialog setTitleBackground(int id) {
        mTitleBackground = id;
        return this;
    }

    public void show() {
        // A new adapter on each call, so every show() starts again from mRoot with no folder state
        // left from an earlier dialog.
        mAdapter = new OpenFileListAdapter(mContext);
        // In directory mode files are dropped, so the list holds only folders after the back row.
        mAdapter.setShowDirectoryOnly(mMode == MODE_SELECT_DIR);
        mAdapter.setFileExtensionFilter(mFilter);

        mRoot = (mRoot == null) ? OpenFileListAdapter.SDCARD_PATH : mRoot;
        File file = new File(mRoot);
        // If this folder does not exist or is not a directory, the adapter keeps only the back row
        // and mSelectedPath stays at the external storage path it started with.
        mAdapter.setRoot(file);

        View v = LayoutInflater.from(mContext).inflate(R.layout.open_file_dialog_layout, null);
        ListView lv = (ListView) v.findViewById(R.id.file_list);
        Resources res = mContext.getResources();
        lv.setDivider(res.getDrawable(R.drawable.ucdl_dialog_divider));
        lv.setSelector(R.drawable.history_item_selector);
        // A zero cache colour hint turns off the list's solid-colour scroll cache, so the dialog
        // background stays visible while scrolling.
        lv.setCacheColorHint(0);
        lv.setAdapter(mAdapter);

        if (mMode == MODE_SELECT_DIR) {
            final TextView tv = (TextView) v.findViewById(R.id.path_name);
            tv.setText(mAdapter.mSelectedPath);
            lv.setOnItemClickListener(mAdapter.new OnFileItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The base listener navigates first, so the label then shows the folder just
                    // entered.
                    super.onItemClick(parent, view, position, id);
                    tv.setText(mAdapter.mSelectedPath);
                }
            });

            UcDialog.UcDialogBuilder builder = new UcDialog.UcDialogBuilder(mContext);
            builder.setSize(-1, UCDLData.mDialogMaxHeight)
                .setTitle(mTitleResId)
                .setTitleBackground(mTitleBackground)
                .setView(v)
                .setPositiveButton(R.string.dialog_btn_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is the folder being viewed when OK is pressed, not the last
                        // row tapped.
                        String path = mAdapter.mSelectedPath;
                        if (mListener != null) {
                            mListener.onFileSelected(path);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null).show();

        } else {
            // File mode has no OK button, so the path label is hidden and a file tap alone ends
            // the selection.
            v.findViewById(R.id.path_name).setVisibility(View.GONE);
            final UcDialog dlg = new UcDialog.UcDialogBuilder(mContext)
                .setSize(-1, UCDLData.mDialogMaxHeight)
                .setTitle(mTitleResId)
                .setTitleBackground(mTitleBackground)
                .setView(v).show();

            // The dialog is shown before the item listener is attached.
            lv.setOnItemClickListener(mAdapter.new OnFileItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The base listener handles the back row and folder rows by changing folders;
                    // file rows go on to the check below.
                    super.onItemClick(parent, view, position, id);
                    OpenFileListAdapter.FileItem fi = (OpenFileListAdapter.FileItem) view.getTag();
                    // Only a real file ends the dialog; the back row and folders keep it open so
                    // browsing can continue.
                    if (fi.mType != OpenFileListAdapter.FileItem.BACK && !fi.getFile().isDirectory()) {
                        String path = fi.getFile().getAbsolutePath();
                        dlg.dismiss();
                        if (mListener != null) {
                            mListener.onFileSelected(path);
                        }
                    }
                }
            });
        }
    }
}
