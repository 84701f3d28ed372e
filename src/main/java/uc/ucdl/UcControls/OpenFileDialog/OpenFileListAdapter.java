/*
 * Lists the contents of one folder for a list or icon view, with a fixed "up one level" row at
 * position 0 followed by the folder's entries. setRoot reads the folder and keeps every subfolder,
 * plus the files that pass the directory-only and extension-filter settings. It wraps them in
 * FileItem objects and sorts them with FileItem.compareTo, which puts folders before files and
 * orders each group by the current sort type. getView builds each row once and caches it per item.
 * OnFileItemClickListener turns taps into navigation: the back row climbs toward external storage,
 * a folder becomes the new root, and a file is opened only after setCanOpenFile(true).
 */
package uc.ucdl.UcControls.OpenFileDialog;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import uc.ucdl.R;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

public class OpenFileListAdapter extends BaseAdapter {
    private Context mContext;
    private FileItem[] mFileList;
    private File mRoot;
    private OnRootChangeListener mRootChangeListener;
    private final FileItem mBackItem = new FileItem();
    private boolean mShowDirectoryOnly = false;
    private String mFilter;
    private int mTextColor;

    private LayoutInflater mInflater;
    /**
     * Rows keyed by the decimal string of an item's hashCode; this cache replaces convertView
     * recycling, so each item's row is built once and reused until clearViewCache empties the map.
     */
    private HashMap<String, View> mChildViewMap = new HashMap<String, View>();

    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final DecimalFormat mSizeFormat = new DecimalFormat("0.#");
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Starts at the external storage path and changes only when setRoot accepts a folder, so an
     * invalid root leaves the earlier value in place.
     */
    public String mSelectedPath = "";
    private boolean mCanOpenFile = false;
    /**
     * true uses the list row layout with a description line; false uses the icon layout without
     * one.
     */
    private boolean mShowList = true;

    public static final String[] mSizeName = new String[]{"byte", "KB", "MB", "GB"};
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_TIME = 1;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_FORMAT = 3;
    private int mSortType = SORT_BY_NAME;

    private OnOpenFileListener mOpenFileListener;

    public OpenFileListAdapter(Context context) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mSelectedPath = SDCARD_PATH;
    }

    public void setShowDirectoryOnly(boolean b) {
        mShowDirectoryOnly = b;
    }

    public void setCanOpenFile(boolean flag) {
        mCanOpenFile = flag;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setShowList(boolean showList) {
        this.mShowList = showList;
    }

    /**
     * Needed after changing mShowList or mTextColor, because cached rows keep the layout and
     * colours they were built with; setRoot calls it only when the new folder could be listed.
     */
    public void clearViewCache() {
        mChildViewMap.clear();
        UCDLData.v("clearViewCache()...");
    }

    /**
     * Returns true only when the type actually changes. The current array is re-sorted in place
     * because compareTo reads mSortType from the enclosing adapter, so the new order takes effect
     * without reading the folder again.
     */
    public boolean setSortType(int type) {
        boolean doSort = false;
        if (mSortType != type) {
            mSortType = type;
            if (mFileList != null) {
                Arrays.sort(mFileList);
            }
            notifyDataSetChanged();
            doSort = true;
        }

        return doSort;
    }

    /**
     * Wraps one listed file, or the back row when built without a file. gold is a group key of 0
     * for the back row, 0x00E00000 for folders and 0x00F00000 for files, so subtracting two keys
     * puts folders before files with no overflow.
     */
    public class FileItem implements Comparable<FileItem> {
        public static final int BACK = -2;
        public File mFile;
        public int mType;
        public boolean isMark = false;
        public String mFormat = "";
        private int gold;

        /**
         * Back row: mFile stays null, so code must check mType against BACK before touching the
         * file.
         */
        public FileItem() {
            mType = BACK;
            gold = 0;
        }

        public FileItem(File file) {
            mFile = file;
            mType = 0;

            boolean isDir = file.isDirectory();
            gold = isDir ? 0x00E00000 : 0x00F00000;
            gold += mType;

            // mFormat takes the text after the last dot: "movie.MP4" gives "MP4", while "README"
            // or "name." leave it empty.
            if (!isDir) {
                String fileName = file.getName();
                int pos = fileName.lastIndexOf('.');
                if (pos >= 0 && pos != fileName.length() - 1) {
                    mFormat = fileName.substring(pos+1);
                }
            }
        }

        public void setMark(boolean b) {
            isMark = b;
        }

        public boolean isMark() {
            return isMark;
        }

        public File getFile() {
            return mFile;
        }

        public void toggleMark() {
            isMark = !isMark;
        }

        @Override
        public int compareTo(FileItem another) {
            // Items of different kinds are ordered by their group key alone; only items of the
            // same kind go on to the sort type.
            int res = gold - another.gold;
            if (res == 0) {
                // Folders ignore size and format: they sort by modification time under
                // SORT_BY_TIME and by name, ignoring case, in every other case.
                if (mSortType == SORT_BY_NAME || mFile.isDirectory()) {
                    if (mSortType == SORT_BY_TIME) {
                        // The long difference is reduced to its sign rather than cast to int,
                        // which could flip it; older entries come first, and equal times fall back
                        // to the name.
                        long tmp = mFile.lastModified() - another.mFile.lastModified();
                        if (tmp != 0) {
                            res = (tmp > 0) ? 1 : -1;
                            return res;
                        }
                    }

                    res = mFile.getName().compareToIgnoreCase(another.mFile.getName());

                } else {
                    if (mSortType == SORT_BY_TIME) {
                        long tmp = mFile.lastModified() - another.mFile.lastModified();
                        if (tmp != 0) {
                            res = (tmp > 0) ? 1 : -1;
                        } else {
                            res = mFile.getName().compareToIgnoreCase(another.mFile.getName());
                        }
                    } else if (mSortType == SORT_BY_SIZE) {
                        // Smaller files come first, so a 10-byte file precedes a 4096-byte one;
                        // equal sizes fall back to the name.
                        long tmp = mFile.length() - another.mFile.length();
                        if (tmp != 0) {
                            res = (tmp > 0) ? 1 : -1;
                        } else {
                            res = mFile.getName().compareToIgnoreCase(another.mFile.getName());
                        }
                    } else {
                        // SORT_BY_FORMAT, and any unknown type, orders by extension ignoring case
                        // and then by name, so "b.TXT" and "a.txt" sit together with "a.txt"
                        // first.
                        res = mFormat.compareToIgnoreCase(another.mFormat);
                        res = (res == 0) ? mFile.getName().compareToIgnoreCase(another.mFile.getName()) : res;
                    }
                }
            }

            return res;
        }
    }

    @Override
    public int getCount() {
        // Position 0 is always the back row, so an empty or unreadable folder still reports one
        // row, and a folder with three entries reports four.
        return mFileList == null ? 1 : (mFileList.length+1);
    }

    @Override
    public Object getItem(int position) {
        // Position 0 maps to the shared back item and position n to mFileList[n-1].
        if (position == 0) {
            return mBackItem;
        }

        if (position > getCount() || getCount() == 0) {
            return null;
        }

        return mFileList[position-1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows of this type are never recycled by the ListView; getView serves them from its own
        // cache instead.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = (FileItem) getItem(position);
        // convertView is never used. The key ties a cached row to one FileItem object, so a new
        // listing, which has new FileItem objects, builds new rows.
        String key = String.valueOf(item.hashCode());
        View child = mChildViewMap.get(key);
        if (child == null) {
            if (mShowList) {
                child = mInflater.inflate(R.layout.file_list_item_layout, null);
            } else {
                child = mInflater.inflate(R.layout.file_icon_item_layout, null);
            }

            TextView tvFileName = (TextView) child.findViewById(R.id.item_title);
            ImageView ivIcon = (ImageView) child.findViewById(R.id.item_icon);
            int iconId = 0;
            if (mShowList) {
                TextView tvDesc = (TextView) child.findViewById(R.id.item_discript);
                // A zero colour means none was set, so the layout's own colours are kept.
                if (mTextColor != 0) {
                    tvFileName.setTextColor(mTextColor);
                    tvDesc.setTextColor(mTextColor);
                }

                if (item.mType == FileItem.BACK) {
                    iconId = R.drawable.file_list_icon_back;
                    tvFileName.setText(R.string.file_list_up_level);
                    tvDesc.setVisibility(View.GONE);
                } else if (item.mFile.isDirectory()) {
                    iconId = R.drawable.file_list_icon_folder;
                    tvFileName.setText(item.mFile.getName());
                    tvDesc.setVisibility(View.GONE);
                } else {
                    tvFileName.setText(item.mFile.getName());
                    tvDesc.setVisibility(View.VISIBLE);
                    long filesize = item.mFile.length();
                    StringBuffer buffer = new StringBuffer();
                    String lastMod = mDateFormat.format(new Date(item.mFile.lastModified()));
                    // The description is the modification time as yyyy-MM-dd HH:mm, then four
                    // spaces, then the size text from CommonUtils.
                    buffer.append(lastMod).append("    ").append(CommonUtils.getSizeString(filesize));
                    tvDesc.setText(buffer.toString());
                    iconId = UCDLData.getFileTypeIconByFormat(item.mFormat);
                }
            } else {
                if (item.mType == FileItem.BACK) {
                    iconId = R.drawable.file_list_icon_back;
                    tvFileName.setText(R.string.file_list_up_level);
                } else if (item.mFile.isDirectory()) {
                    iconId = R.drawable.file_list_icon_folder;
                    tvFileName.setText(item.mFile.getName());
                } else {
                    tvFileName.setText(item.mFile.getName());
                    iconId = UCDLData.getFileTypeIconByFormat(item.mFormat);
                }
            }

            ivIcon.setImageResource(iconId);
            // The tag lets the click listener get the item back from the tapped view.
            child.setTag(item);
            mChildViewMap.put(key, child);
        }

        return child;
    }

    public interface OnRootChangeListener {
        void onRootChange(String oldPath, String newPath);
    }

    public void setOnRootChangeListener(OnRootChangeListener l) {
        mRootChangeListener = l;
    }

    public interface OnOpenFileListener {
        void onOpenFile(File file);
    }

    public void setOnOpenFileListener(OnOpenFileListener l) {
        mOpenFileListener = l;
    }

    public void setRoot(File root) {
        setRoot(root, true);
    }

    public void setRoot(File root, boolean notify) {
        // The check is by object identity, so a different File object reloads even for the same
        // path, and notify=false forces a reload of the current root.
        if (mRoot != root || !notify) {
            if (root != null && root.exists() && root.isDirectory()) {
                if (mRootChangeListener != null) {
                    // The listener runs before the switch, with the old path (null on the first
                    // call) and the new one.
                    mRootChangeListener.onRootChange(mRoot != null ? mRoot.getAbsolutePath() : null,
                            root.getAbsolutePath());
                }

                if (mRoot != null) {
                    UCDLData.v("new root=" + mRoot.getAbsolutePath());
                }

                mRoot = root;
                mFileList = null;
                mSelectedPath = mRoot.getAbsolutePath();
                // listFiles() returns null when the folder cannot be read. In that case the old
                // list stays cleared and the list is refreshed to show it.
                File[] files = root.listFiles();
                if (files != null) {
                    clearViewCache();
                    int counter = 0;
                    int size = files.length;
                    // indexes records the positions in files that pass filtering; counter is both
                    // the number kept and the next free slot. Folders are always kept, even with a
                    // filter set.
                    int[] indexes = new int[size];
                    for (int i = 0; i < size; i++) {
                        if (files[i].isDirectory()) {
                            indexes[counter] = i;
                            counter++;
                        } else if (!mShowDirectoryOnly) {
                            if (mFilter == null || isMatchFilter(files[i])) {
                                indexes[counter] = i;
                                counter++;
                            }
                        }
                    }

                    // If nothing is kept, mFileList stays null and only the back row is shown.
                    if (counter > 0) {
                        mFileList = new FileItem[counter];
                        for (int i = 0; i < counter; i++) {
                            mFileList[i] = new FileItem(files[indexes[i]]);
                        }

                        Arrays.sort(mFileList);
                    }
                }
                notifyDataSetChanged();
            } else {
                // A missing or non-folder root empties the list down to the back row, but
                // mSelectedPath keeps its previous value.
                mRoot = null;
                mFileList = null;
                notifyDataSetChanged();
            }
        }
    }

    private final boolean isMatchFilter(File file) {
        if (mFilter == null) {
            return true;
        }

        String uri = file.getName();

        // Pattern.matches requires the whole name to match, which the leading .* and trailing $
        // built by setFileExtensionFilter allow for.
        return Pattern.matches(mFilter, uri);
    }

    public File getRoot() {
        return mRoot;
    }

    public void setFileExtensionFilter(String filter) {
        if (filter == null || filter.trim().length() == 0) {
            mFilter = null;
        } else {
            // For example, "apk" becomes .*\.((?i)apk)$, which matches "Game.APK" but not
            // "apk.txt"; the text goes inside the group as written, so "mp3|ogg" accepts either
            // extension.
            mFilter = ".*\\.((?i)" + filter.trim() + ")$";
        }
    }

    /**
     * Base click handler; OpenFileDialog's handlers call it first, so navigation happens before
     * their own checks.
     */
    public class OnFileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
            FileItem fi = (FileItem) view.getTag();
            if (fi != null) {
                if (fi.mType == FileItem.BACK) {
                    File root = mRoot;
                    if (root != null) {
                        // Climbing stops at the external storage folder or a literal /sdcard path,
                        // compared ignoring case; there, and when mRoot is null or has no parent,
                        // the toast below reports the top level.
                        File sdcard = Environment.getExternalStorageDirectory();
                        boolean done = false;
                        if (sdcard != null && sdcard.exists()) {
                            String curPath = root.getAbsolutePath();
                            if (sdcard.getAbsolutePath().compareToIgnoreCase(curPath) == 0
                                || "/sdcard".equalsIgnoreCase(curPath)) {
                                done = true;
                            }
                        }

                        if (!done) {
                            File up = root.getParentFile();
                            if (up != null) {
                                setRoot(up);
                                // Returning here skips the top-level toast.
                                return;
                            }
                        }
                    }

                    Toast.makeText(mContext, R.string.alread_at_top_level, Toast.LENGTH_SHORT).show();
                } else {
                    File sel = fi.mFile;
                    if (sel.isDirectory()) {
                        setRoot(sel);
                    } else {
                        // Files are ignored unless setCanOpenFile(true) was called; a registered
                        // open listener then takes precedence over CommonUtils.openFile.
                        if (mCanOpenFile) {
                            if (mOpenFileListener != null) {
                                mOpenFileListener.onOpenFile(sel);
                            } else {
                                CommonUtils.openFile(mContext, sel.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    };
}
