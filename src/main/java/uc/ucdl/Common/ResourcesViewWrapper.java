/*
 * Builds and drives the resources tab of the main screen. The tab has an expandable list of
 * resource catalogs, a search bar with a catalog picker and input history, and a scrolling bar of
 * hotkeys. After the view is inflated, it asks the activity for catalogs. Results come back
 * through onGetCatalogResult, onSyncResult, onSyncOneCatalogResult and updateLatestCatalog, which
 * rebuild or patch the list. Group maps, child resource arrays and new-item counts are kept in
 * three parallel lists that must stay index-aligned. Boolean flags record whether the view, the
 * search catalogs and the resource data exist, and they decide which request follows each result.
 */
package uc.ucdl.Common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uc.ucdl.Activity.ResDetailActivity;
import uc.ucdl.Activity.SearchActivity;
import uc.ucdl.MainActivity;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Protocol.UcdlSyncHandler.CatalogInfo;
import uc.ucdl.Protocol.UcdlSyncHandler.HotkeyInfo;
import uc.ucdl.Protocol.UcdlSyncHandler.ResourceInfo;
import uc.ucdl.Protocol.UcdlSyncHandler.SearchCatalogInfo;
import uc.ucdl.Protocol.UcdlSyncHandler.SyncResult;
import uc.ucdl.R;
import uc.ucdl.UcControls.DropDownControl.UcAutoCompleteListAdapter;
import uc.ucdl.UcControls.DropDownControl.UcAutoCompleteTextView;
import uc.ucdl.UcControls.DropDownControl.UcComboBox;
import uc.ucdl.UcControls.TabControl.UcTabHost;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.UcControls.View.RecommendSearchBar;
import uc.ucdl.Utils.UCDLData;

/**
 * Acts as the tab content factory, the hotkey bar listener, and the adapter's function-button and
 * refresh-button listener, so the adapter's callbacks land in the two onClick overloads below.
 */
public class ResourcesViewWrapper implements UcTabHost.TabContentFactory, RecommendSearchBar.OnRecommendItemClickListener, ResourcesListAdapter.OnFunctionButtonClickListener, ResourcesListAdapter.OnRefreshButtonClickListener
{
    private MainActivity mMainActivity;

    private ExpandableListView             mResListView;
    private ResourcesListAdapter           mResAdapter;
    private View                           mSearchBar;
    private View                           mWaitBar;
    private ProgressBar                    mWaitIndicator;
    private TextView                       mWaitTextView;
    private Button                         mRetrySyncButton;
    /**
     * Keyed by search catalog name with all spaces removed, the same string shown in the combo
     * box, so a combo selection can be looked up directly.
     */
    private HashMap<String, SearchCatalogInfo> mSearchMap;
    private HorizontalScrollView           mHotkeyView;
    private RecommendSearchBar             mHotkeyBar;
    private View                           mStatusBar;
    private Button                         mRefreshAllBtn;
    /**
     * The filtered and sorted hotkeys. Pinned entries come first, and the first mHotKeyOnTopNum
     * slots hold them.
     */
    private ArrayList<HotkeyInfo>          mHotkeyArray = new ArrayList<HotkeyInfo>();
    private ArrayList<HotkeyInfo>          mHotkeys;
    private int                            mHotKeyOnTopNum = 0;
    /**
     * Start of the unpinned window that the next rotation of an over-long hotkey list shows. It
     * never points before the pinned block.
     */
    private int                            mNextHotKeyIndex = 0;
    private TextView                       mLastRefreshTimeTextView;
    private View                           mRefreshingIndicator;
    public  ResourceInfo                   mSelectedRes;
    /**
     * The same list object is handed to the adapter in updateResources, so edits made here are
     * seen by the adapter without copying.
     */
    public  ArrayList<Integer>             mGroupNewCountArray = new ArrayList<Integer>();
    private UcComboBox                     mComboBox;
    private UcAutoCompleteTextView         mKeyTextView;
    
    private boolean                        mIsViewCreated;
    private boolean                        mSearchCatalogInited;
    private boolean                        mResouceDataInited;
    /**
     * Set while a search-catalog request started by onGetCatalogResult is pending. onSyncResult
     * clears it and decides whether a resource sync must follow.
     */
    private boolean                        mIsRequestSearchCatalog;
    private boolean                        mShouldRequestRes;
    /**
     * Refresh buttons and catalog names of per-catalog syncs still in flight, in request order.
     * onSyncOneCatalogResult pairs each result with the front entries.
     */
    private ArrayList<View>                mDisabledRefreshBtns;
    private ArrayList<String>              mRefreshingCatalogs;
    
    /**
     * Above this many hotkeys, the bar shows the pinned keys plus a rotating window of the rest
     * instead of all of them.
     */
    public static final int                MAX_SHOW_HOTKEY_NUMS  = 10;

    public ResourcesViewWrapper(MainActivity activity)
    {
        mMainActivity = activity;
        mSearchMap = new HashMap<String, SearchCatalogInfo>();
        mHotkeys = new ArrayList<HotkeyInfo>();
        mIsViewCreated = false;
        mSearchCatalogInited = false;
        mResouceDataInited = false;
        mIsRequestSearchCatalog = false;
        mShouldRequestRes = false;
        mDisabledRefreshBtns = new ArrayList<View>();
        mRefreshingCatalogs = new ArrayList<String>();
    }

    /**
     * Inflates the tab, wires every listener, and starts in a waiting state: list, search bar and
     * hotkeys hidden, wait bar shown. Then it requests catalogs. mIsViewCreated is set last, and
     * the result handlers check it before touching these views.
     */
    public View createTabContent(String tag)
    {
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        final View v = inflater.inflate(R.layout.resources_view_layout, null);



        mComboBox = (UcComboBox)v.findViewById(R.id.combobox);

        UcAutoCompleteTextView keyTextView = (UcAutoCompleteTextView)v.findViewById(R.id.search_edit);

        mKeyTextView = keyTextView;

        // Losing focus on the keyword box closes the soft keyboard, so it does not cover the list.
        mKeyTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus)
                    hideInputMethod();
            }
        });

        // Seeds the auto-complete with saved search history. With no history, the box keeps no
        // adapter until a search adds one.
        String[] history = MainActivity.mHistoryManager.getHistoryStrings();

        if(history!=null)
        {
            UcAutoCompleteListAdapter adapter = new UcAutoCompleteListAdapter(mMainActivity, history);

            keyTextView.setAdapter(adapter);
        }

        final View clearView = v.findViewById(R.id.search_edit_arrow_img);

        keyTextView.setClearEditView(clearView);

        keyTextView.setArrowAnchorView(clearView);

        // The arrow/clear icon does double duty. With text present it clears the box. With the box
        // empty it toggles the drop-down: it dismisses an open one, or otherwise runs the filter
        // on the empty text.
        clearView.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                String str = keyTextView.getText().toString();

                if(TextUtils.isEmpty(str))
                {
                    keyTextView.requestFocus();

                    if (keyTextView.isDropDownShowing())
                    {
                        keyTextView.dismissDropDown();
                    }
                    else
                    {
                        keyTextView.performFilter(str);
                    }
                }
                else
                {
                    keyTextView.setText("");
                }
            }
        });

        mHotkeyBar = (RecommendSearchBar)v.findViewById(R.id.recommend_search_bar);

        mHotkeyBar.setOnItemClickListener(this);
        mHotkeyView = (HorizontalScrollView)v.findViewById(R.id.hotkey_view);
        mHotkeyView.setHorizontalScrollBarEnabled(false);

        final ExpandableListView lv = (ExpandableListView) v.findViewById(R.id.resources_list);

        mResListView = lv;

        mSearchBar = v.findViewById(R.id.search_bar);
        mWaitBar = v.findViewById(R.id.wait_bar);
        mWaitIndicator = (ProgressBar)v.findViewById(R.id.wait_indicator);
        mWaitTextView = (TextView)v.findViewById(R.id.wait_text);
        mRetrySyncButton = (Button)v.findViewById(R.id.retry_sync);
        // Retry puts the wait bar back into its spinning state and asks for a manual full sync.
        // The button hides itself until onSyncResult reports another failure.
        mRetrySyncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mWaitBar.setVisibility(View.VISIBLE);
                mWaitIndicator.setVisibility(View.VISIBLE);
                mWaitTextView.setText(R.string.str_wait_for_sync);
                mMainActivity.requestResourceSync(UcdlSyncHandler.SYNC_MANUAL_MODE);
                mRetrySyncButton.setVisibility(View.GONE);
            }
        });

        // The status bar is added below as a non-selectable list footer. It shows the device
        // model, the last check time and the refreshing spinner.
        View statusBar = inflater.inflate(R.layout.status_bar_layout, null);

        mStatusBar = statusBar;

        // Keeps the footer from taking focus away from list rows or the search box.
        statusBar.setFocusable(false);
        statusBar.setFocusableInTouchMode(false);

        TextView device = (TextView) statusBar.findViewById(R.id.status);

        if (device != null)
        {
            device.setText("您的机型:" + Build.MODEL);
        }

        mLastRefreshTimeTextView = (TextView) statusBar.findViewById(R.id.refresh_time);

        mRefreshingIndicator = (View) statusBar.findViewById(R.id.refreshing_indicator);
        mRefreshingIndicator.setVisibility(View.GONE);

        mRefreshAllBtn = (Button) statusBar.findViewById(R.id.refresh_all);

        // Wires the refresh-all handler but leaves the button hidden. refreshResAll also hides it,
        // so nothing in this class shows it again.
        if (mRefreshAllBtn != null)
        {
            mRefreshAllBtn.setVisibility(View.VISIBLE);
            mRefreshAllBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mMainActivity.refreshRes(1);
                }
            });
            mRefreshAllBtn.setVisibility(View.GONE);
        }

        Button btnSearch = (Button)v.findViewById(R.id.search_btn);

        btnSearch.setOnClickListener(mOnSearchButtonClicked);
        
        // The footer must be added before an adapter is set on the list, which happens later in
        // updateResources.
        lv.addFooterView(statusBar, null, false);

        lv.setDividerHeight(0);
        lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        lv.setGroupIndicator(null);
        lv.setSelector(R.drawable.transparent);

        // An opaque white cache hint, so the list does not flash a different colour while
        // scrolling.
        lv.setCacheColorHint(0xffffffff);
        lv.setOnTouchListener(mMainActivity.new ListViewOnTouchListener(lv));

        lv.setOnChildClickListener(mOnResItemClicked);

        // Makes the list an accordion. Expanding one group collapses every other open group, then
        // scrolls the expanded group to the top.
        lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                int count = lv.getExpandableListAdapter().getGroupCount();

                for (int index = 0; index < count; index++)
                {
                    if (index != groupPosition)
                    {
                        if (lv.isGroupExpanded(index))
                            lv.collapseGroup(index);
                    }
                }

                lv.setSelectedGroup(groupPosition);
            }
        });

        // Collapsing drops the adapter's cached child views for that group and closes the
        // keyboard.
        lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int groupPosition)
            {
                hideInputMethod();
                clearGroupChildView(groupPosition);
            }
        });

        // Returning false lets the list carry out its normal expand or collapse after the keyboard
        // is hidden.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                hideInputMethod();

                return false;
            }
        });

        mResListView.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.GONE);
        mWaitBar.setVisibility(View.VISIBLE);
        mRetrySyncButton.setVisibility(View.GONE);
        mHotkeyView.setVisibility(View.GONE);
        mMainActivity.getCatalogs();

        mIsViewCreated = true;

        return v;
    }

    /**
     * Safe before any data arrives: without an adapter there are no cached child views to drop.
     */
    public void clearGroupChildView(int groupPosition)
    {
        if(mResAdapter!=null)
        {
            mResAdapter.clearGroupChildView(groupPosition);
        }
    }

    /**
     * Requires createTabContent to have run, because it needs the keyword box's window token.
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
     */
    public void hideInputMethod()
    {
        if(mMainActivity==null)
            return;

        InputMethodManager m = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        m.hideSoftInputFromWindow(mKeyTextView.getApplicationWindowToken(),
                                  InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Starts a full sync and swaps the last-check label for the spinner. onSyncResult swaps them
     * back once the result arrives.
     */
    public void refreshResAll(int mode)
    {
        mMainActivity.requestResourceSync(mode);    

        mLastRefreshTimeTextView.setVisibility(View.GONE);
        mRefreshingIndicator.setVisibility(View.VISIBLE);
        mRefreshAllBtn.setVisibility(View.GONE);
    }

    /**
     * Failure dialog whose retry repeats the failed action. syncAll repeats the full refresh.
     * Otherwise it repeats the per-catalog refresh through onClick(catalog, itemView), which
     * disables that button again.
     */
    private void updateResFailedTip(int code, final boolean syncAll, final String catalog, final View itemView)
    {
        String msg = "";

        // A code of zero or less means no server code is known, such as -1 when no result arrived,
        // so the code is left out of the message.
        if (code <= 0)
        {
            msg = "很抱歉，更新资源失败！" + "建议您在网络正常情况下再重新尝试更新";
        }
        else
        {
            msg = "很抱歉，更新资源失败（" + code + "）！" + "建议您在网络正常情况下再重新尝试更新";
        }

        new UcDialog.UcDialogBuilder(mMainActivity)
                    .setTitle("温馨提示")
                    .setMessage(msg)
                    .setPositiveButton("重新刷新", new DialogInterface.OnClickListener()
                                                 {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        if(syncAll)
                                                            mMainActivity.refreshRes(1);
                                                        else
                                                            ResourcesViewWrapper.this.onClick(catalog, itemView);
                                                    }
                                                 })
                    .setNegativeButton("返回", null)
                    .show();
    }

    /**
     * Reports how many resources a sync added. Zero or a negative count gets a no-updates message
     * instead of a number.
     */
    private void updateResCountTip(int count)
    {
        String msg = "";

        if(count<=0)
        {
            msg = "暂时没有资源更新";
        }
        else
        {
            msg = "已成功更新了" + count + "个合适您手机的资源";
        }

        new UcDialog.UcDialogBuilder(mMainActivity)
                    .setTitle("温馨提示")
                    .setMessage(msg)
                    .setPositiveButton("确定", null)
                    .show();
    }

    /**
     * Handles a full resource sync and the follow-up to the startup search-catalog request. It
     * always restores the last-check label first. It updates the UI only on retCode 0 with a
     * result. Then it either chains a resource sync or settles the wait bar.
     */
    public void onSyncResult(int retCode, int mode, SyncResult result)
    {
        UCDLData.v("onSyncResult(), ret = " + retCode);

        // A result that arrives before the views exist is dropped, because every field used below
        // would still be null.
        if(!mIsViewCreated)
        {
            UCDLData.v("onSyncResult(), mIsViewCreated=" + mIsViewCreated);

            return;
        }

        mLastRefreshTimeTextView.setVisibility(View.VISIBLE);
        mRefreshingIndicator.setVisibility(View.GONE);

        // A failure with a result still falls through to the follow-up logic below. Only a missing
        // result returns early, and it shows retry only if no resource list was ever built.
        if (retCode != 0 || result==null)
        {
            int errCode = -1;

            if(result!=null)
                errCode = result.mResult;

            // Only mode 1 reports the outcome in a dialog. Other modes stay silent.
            if(mode==1)
                updateResFailedTip(errCode, true, null, null);

            if (!mSearchCatalogInited)
            {
                mSearchBar.setVisibility(View.GONE);
            }

            if (result == null)
            {
                if (!mResouceDataInited)
                {
                    mWaitIndicator.setVisibility(View.GONE);
                    mWaitTextView.setText(R.string.str_request_sync_failed);
                    mRetrySyncButton.setVisibility(View.VISIBLE);

                    return;
                }
                else
                {
                    mWaitBar.setVisibility(View.GONE);

                    return;
                }
            }
        }
        else
        {
            if(mode==1)
                updateResCountTip(result.mUpdateResCount);

            updateUIFromSyncResult(result);

            // Stores the server's update time and interval globally, where the next automatic
            // update check can read them.
            UCDLData.mLastResUpdateTick = result.mUpdateTime;
            UCDLData.mResUpdateDefaultInterval = result.mInterval;            
        }

        // A pending search-catalog request is finished by this result. If resources were missing
        // when it began, a resource sync follows in the same mode.
        if(mIsRequestSearchCatalog)
        {
            mIsRequestSearchCatalog = false;

            if(mShouldRequestRes)
            {
                mShouldRequestRes = false;

                mMainActivity.requestResourceSync(mode);
            }
            else
            {
                // The resources came with the startup catalogs, so nothing is left to wait for.
                mWaitBar.setVisibility(View.GONE);
            }
        }
        else
        {
            // With nothing pending, the wait bar either turns into the failed-with-retry state,
            // when no resources ever loaded, or is hidden.
            if (mResouceDataInited == false)
            {
                mWaitIndicator.setVisibility(View.GONE);
                mWaitTextView.setText(R.string.str_request_sync_failed);
                mRetrySyncButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mWaitBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the result of a refresh started by onClick(catalog, view). The oldest waiting
     * refresh button is re-enabled and its catalog is dropped from the in-flight list before
     * anything else, even if the view is gone. On failure, result is a FuncParam. On success it is
     * a SyncResult.
     */
    public void onSyncOneCatalogResult(int retCode, int updateResCount, final Object result)
    {
        UCDLData.v("onSyncOneCatalogResult ret = " + retCode);

        View itemView = null;

        if(mDisabledRefreshBtns.size()>0)
        {
            mRefreshingCatalogs.remove(0);
            itemView = mDisabledRefreshBtns.remove(0);
            itemView.setEnabled(true);
        }

        if(!mIsViewCreated)
        {
            return;
        }

        if (retCode != 0 || result == null)
        {
            if(result==null)
            {
                Toast.makeText(mMainActivity, "刷新失败，请稍后重试", Toast.LENGTH_LONG).show();
            }
            else
            {
                // param1 is error code, obj1 is catalog
                final FuncParam funcParam = (FuncParam)result;
                final String catalog = (String)funcParam.mObj1;

                if(catalog!=null)
                {
                    updateResFailedTip(funcParam.mParam1, false, catalog, itemView);
                }
                else
                {
                    Toast.makeText(mMainActivity, "刷新失败，请稍后重试", Toast.LENGTH_LONG).show();            
                }
            }

            return;
        }

        SyncResult ret = (SyncResult)result;
        // A success with no catalog list means the server had nothing newer for this catalog.
        if(ret.mCatalogInfos==null)
        {
            Toast.makeText(mMainActivity, "此分类信息已经是最新信息。", 1000).show();
            return;
        }

        // A per-catalog sync must return exactly one catalog. Anything else is logged and ignored.
        if(ret.mCatalogInfos.size()!=1)
        {
            UCDLData.w("!!!!wrong return!!!!");

            return;
        }

        updateResCountTip(ret.mUpdateResCount);
        
        CatalogInfo ci = ret.mCatalogInfos.get(0);

        // A catalog is applied when the server marks it deleted or sends new resources. An empty,
        // undeleted reply leaves the list as it is.
        if(ci.mDelTag==1 || (ci.mResourceInfos!=null && !ci.mResourceInfos.isEmpty()))
        {
            updateOneCatalog(ci);
        }
        else
        {
            UCDLData.v("no item to update");
        }
    }

    /**
     * Merges a latest-resources catalog, delivered as the mObj1 of a FuncParam, into the list. A
     * catalog already shown, matched by id ignoring case, gets its children replaced in place. A
     * new one is inserted as group 0. Failures, empty catalogs and a list without an adapter are
     * ignored.
     */
    public void updateLatestCatalog(int retCode, final Object obj)
    {
        if(obj==null || retCode!=0)
            return;

        final FuncParam result = (FuncParam)obj;

        if(result.mObj1==null)
            return;

        final CatalogInfo ci = (CatalogInfo)result.mObj1;

        if(ci.mResourceInfos==null || ci.mResourceInfos.isEmpty()) 
            return;

        if(mResAdapter==null || mResAdapter.mGroupData==null)
            return;

        final int size = mResAdapter.mGroupData.size();

        int groupPos = 0;

        // Linear search. groupPos ends equal to size when no group matches, which selects the
        // insert branch below.
        for(groupPos=0; groupPos<size; groupPos++)
        {
            final String catalog = mResAdapter.mGroupData.get(groupPos).get("CATALOG");

            if(catalog.equalsIgnoreCase(ci.mCatalog))
                break;
        }

        if(groupPos==size)
        {
            // Inserting at 0 shifts every group index by one, so the adapter's cached group and
            // child views are dropped before the lists change.
            mResAdapter.clearAllGroupView();
            mResAdapter.clearAllChildView();

            HashMap<String, String> groupMap = new HashMap<String, String>();

            groupMap.put("TITLE", ci.mName);
            groupMap.put("CATALOG", ci.mCatalog);
            groupMap.put("MOREURL", ci.mMoreUrl);

            // The group map, new count and child array are all inserted at index 0, so the three
            // lists stay aligned.
            mResAdapter.mGroupData.add(0, groupMap);
            mGroupNewCountArray.add(0, new Integer(ci.mNewCount));

            int count = ci.mResourceInfos.size();
            ResourceInfo[] resArray = ci.mResourceInfos.toArray(new ResourceInfo[count]);

            mResAdapter.mChildData.add(0, resArray);
            mResAdapter.notifyDataSetChanged();
        }
        else
        {
            List<CatalogInfo> cis = new ArrayList<CatalogInfo>(1);

            cis.add(ci);

            // Remove then add at the same index replaces the child array without moving any other
            // group.
            mResAdapter.mChildData.remove(groupPos);

            int count = ci.mResourceInfos.size();
            ResourceInfo[] resArray = ci.mResourceInfos.toArray(new ResourceInfo[count]);

            mResAdapter.mChildData.add(groupPos, resArray);

            // Collapsing forces the replaced children to be rebuilt on the next expand.
            mResListView.collapseGroup(groupPos);
            mResAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a single catalog from a per-catalog sync. Matching uses exact, case-sensitive ids.
     * Unlike updateLatestCatalog, an unknown catalog is ignored, and a deleted or emptied one is
     * removed from the list. It expects the adapter to exist already.
     */
    private void updateOneCatalog(final CatalogInfo ci)
    {
        int groupPos = 0;

        int size = mResAdapter.mGroupData.size();
        String catalogName = null;
        for(groupPos=0; groupPos<size; groupPos++)
        {
            String catalog = mResAdapter.mGroupData.get(groupPos).get("CATALOG");

            if(catalog.equals(ci.mCatalog))
            {
                catalogName = mResAdapter.mGroupData.get(groupPos).get("TITLE");
                break;
            }
        }

        if(groupPos!=size)
        {
            List<CatalogInfo> cis = new ArrayList<CatalogInfo>(1);

            cis.add(ci);

            // Passes only this catalog to the activity's image update, with false as the second
            // argument, while a full rebuild passes true.
            mMainActivity.updateResImage(cis, false);

            // The child array is removed first. It is then either put back at the same index, or
            // the group and its new count are removed too, so the lists stay the same length and
            // aligned.
            mResAdapter.mChildData.remove(groupPos);

            // A missing resource list counts as zero, which sends the catalog down the removal
            // branch.
            int count = (ci.mResourceInfos!=null) ? ci.mResourceInfos.size() : 0;
            String s = "";

            if(ci.mDelTag==0 && count>0)
            {
                ResourceInfo[] resArray = ci.mResourceInfos.toArray(new ResourceInfo[count]);

                mResAdapter.mChildData.add(groupPos, resArray);

                s = "刷新分类'" + catalogName + "'成功。";

                // update view
                mResListView.collapseGroup(groupPos);
                mResListView.expandGroup(groupPos);
            }
            else
            {
                // Example: with groups [A, B, C] and B deleted at index 1, the child array, group
                // map and new count at index 1 are all removed, leaving A and C aligned at 0 and
                // 1.
                mResAdapter.mGroupData.remove(groupPos);
                mGroupNewCountArray.remove(groupPos);

                // The success or removal message is built here but not shown.
                s = "分类'" + catalogName + "'已经不再存在。";
            }

            mResAdapter.notifyDataSetChanged();

            if(ci.mDelTag==1 || count==0)
            {
                mResListView.collapseGroup(groupPos);
            }
        }
    }

    /**
     * Handles the startup catalog request from createTabContent. It applies any data received,
     * then decides the next step. First search catalogs are requested, remembering whether
     * resources must follow. Next resources are requested. Once both exist, the wait bar closes
     * and an update check runs.
     */
    public void onGetCatalogResult(int retCode, SyncResult result)
    {
        UCDLData.v("onGetCatalogResult()  retCode=" + retCode);

        if(retCode==0 && result!=null)
        {
            updateUIFromSyncResult(result);

            UCDLData.mResUpdateDefaultInterval = result.mInterval;
            UCDLData.mLastResUpdateTick = result.mUpdateTime;
        }

        if (!mSearchCatalogInited)
        {
            // request search catalogs
            UCDLData.v("mSearchCatalogInited is flase");

            mMainActivity.requestSearchCatalog();

            mIsRequestSearchCatalog = true;
            // Recorded now because onSyncResult may rebuild the list before the follow-up is
            // decided. This value reflects the state when the chain began.
            mShouldRequestRes = !mResouceDataInited;
        }
        else if (mResouceDataInited == false)
        {
            // request resources
            UCDLData.v("mResouceDataInited is flase");

            mMainActivity.requestResourceSync(UcdlSyncHandler.SYNC_AUTO_MODE);
        }
        else
        {
            mWaitBar.setVisibility(View.GONE);

            UCDLData.v("prepare to call checkForResourceUpdate()...");

            mMainActivity.checkForResourceUpdate();
        }
    }

    /**
     * Sorts each catalog by type into resources, search engines or hotkeys, then refreshes the
     * matching views and the last-check label. A result with no catalog list only updates the
     * label and closes the wait bar.
     */
    private void updateUIFromSyncResult(final SyncResult result)
    {
        UCDLData.v("updateUIFromSyncResult() preare to update...0");

        if(result.mCatalogInfos!=null)
        {
            int count = result.mCatalogInfos.size();

            UCDLData.v("updateUIFromSyncResult() catalog count=" + count);

            boolean hasHotkey = false;
            final ArrayList<CatalogInfo> resources = new ArrayList<CatalogInfo>();

            for (int i = 0; i < count; i++)
            {
                CatalogInfo ci = result.mCatalogInfos.get(i);

                if(ci.mDelTag==1)
                    continue;

                // Other types and deleted catalogs (mDelTag 1) are skipped.
                switch(ci.mType)
                {
                    case CatalogInfo.CATA_TYPE_RES_LATEST:
                    case CatalogInfo.CATA_TYPE_RES:
                        resources.add(ci);
                        break;
                    case CatalogInfo.CATA_TYPE_SEARCH:
                        updateSearches(ci);
                        break;
                    case CatalogInfo.CATA_TYPE_HOTKEY:
                        hasHotkey = true;
                        updateHotkeys(ci);
                        break;
                    default:
                        break;
                }
            }

            // The hotkey strip is hidden whenever a result carries no hotkey catalog, even if
            // earlier hotkeys are still loaded.
            if (!hasHotkey)
            {
                mHotkeyView.setVisibility(View.GONE);
            }

            // The list is rebuilt only when at least one resource catalog came back, so a
            // search-only result keeps the current list.
            if (resources.size()>0)
            {
                updateResources(resources.toArray(new CatalogInfo[resources.size()]));
                mResListView.setVisibility(View.VISIBLE);
            }

            // mUpdateTime is read as epoch milliseconds. kk is the 1-24 hour field, so midnight
            // shows as 24:00.
            SimpleDateFormat format = new SimpleDateFormat("MM-dd kk:mm");
            String text = "上次检查更新:" + format.format(new Date(result.mUpdateTime));

            mLastRefreshTimeTextView.setText(text);
        }
        else
        {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd kk:mm");
            String text = "上次检查更新:" + format.format(new Date(result.mUpdateTime));

            mLastRefreshTimeTextView.setText(text);

            if (mWaitBar != null)
            {
                mWaitBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the list from scratch with a new adapter, in sorted order. Catalogs with no
     * resources are skipped for all three lists at once, so the group, child and new-count lists
     * stay the same length. It marks resource data as loaded.
     */
    private void updateResources(CatalogInfo[] list)
    {
        if(list!=null)
        {
            final List<CatalogInfo> cis = Arrays.asList(list);
            // The activity sees the catalogs in the order received, because the sort runs only
            // after this call.
            mMainActivity.updateResImage(cis, true);

            final CatalogInfoComparator compCata = new CatalogInfoComparator();
            Arrays.sort(list, compCata);

            final List<Map<String, String>> group = new ArrayList<Map<String, String>>();
            final List<ResourceInfo[]> child = new ArrayList<ResourceInfo[]>();
            final int size = list.length;

            // Cleared and refilled in place, never replaced, so the adapter and the rest of this
            // class keep sharing one list.
            mGroupNewCountArray.clear();

            for(int i=0; i<size; i++)
            {
                CatalogInfo ci = list[i];

                if(ci.mResourceInfos==null || ci.mResourceInfos.size()==0)
                    continue;

                HashMap<String, String> groupMap = new HashMap<String, String>();

                groupMap.put("TITLE", ci.mName);
                groupMap.put("CATALOG", ci.mCatalog);
                groupMap.put("MOREURL", ci.mMoreUrl);

                mGroupNewCountArray.add(new Integer(ci.mNewCount));

                group.add(groupMap);

                int count = ci.mResourceInfos.size();
                ResourceInfo[] resArray = ci.mResourceInfos.toArray(new ResourceInfo[count]);

                child.add(resArray);  
            }

            mResAdapter = new ResourcesListAdapter(mMainActivity, group, child);
            mResAdapter.setOnFunctionButtonClickListener(this);
            mResAdapter.setOnRefreshButtonClickListener(this);

            mResListView.setAdapter(mResAdapter);

            mResAdapter.mGroupNewCountArray = mGroupNewCountArray;

            mResouceDataInited = true;
        }
    }

    /**
     * Orders catalogs by higher mOnTop first, then lower mRank, then name ignoring case. Example:
     * pinned A (mOnTop 1) against unpinned B (0) gives 0 - 1 = -1, so A comes first whatever its
     * rank.
     */
    private class CatalogInfoComparator implements Comparator<CatalogInfo> 
    {
        @Override
        public int compare(CatalogInfo ci1, CatalogInfo ci2)
        {
            int ret = ci2.mOnTop - ci1.mOnTop;

            if(ret==0)
            {
                ret = ci1.mRank - ci2.mRank;

                ret = (ret==0) ? ci1.mName.compareToIgnoreCase(ci2.mName) : ret;
            }

            return ret;
        }
    }

    private class HotkeyInfoComparator implements Comparator<HotkeyInfo> 
    {
        @Override
        public int compare(HotkeyInfo hot1, HotkeyInfo hot2)
        {
            // Pinned keys (mOnTop 1) sort ahead of the rest and keep their given order among
            // themselves. Unpinned ties fall back to title ignoring case.
            int ret = hot2.mOnTop - hot1.mOnTop;

            if(hot1.mOnTop==1 && ret==0)
                return 0;

            ret = (ret==0) ? hot1.mTitle.compareToIgnoreCase(hot2.mTitle) : ret;

            return ret;
        }
    }

    /**
     * Orders resources newest publish time first, then higher mCommend, then title ignoring case.
     * Example: equal times with mCommend 5 and 3 give 3 - 5 = -2, so the first sorts ahead.
     */
    private class ResourceInfoComparator implements Comparator<ResourceInfo> 
    {
        @Override
        public int compare(ResourceInfo res1, ResourceInfo res2)
        {
            int ret = res2.mPublishTime - res1.mPublishTime;

            if(ret==0)
                ret = res2.mCommend - res1.mCommend;

            ret = (ret==0) ? res1.mTitle.compareToIgnoreCase(res2.mTitle) : ret;

            return ret;
        }
    }

    /**
     * Loads the search engines into the lookup map and the combo box, and shows the search bar. An
     * empty engine list closes the wait bar and keeps whatever was loaded before.
     */
    private void updateSearches(CatalogInfo ci)
    {
        if (ci.mSearchCatalogInfos == null || ci.mSearchCatalogInfos.size() == 0)
        {
            if(mWaitBar!=null)
                mWaitBar.setVisibility(View.GONE);

            return;
        }

        mSearchMap.clear();

        int count = ci.mSearchCatalogInfos.size();
        String[] classes = new String[count];

        for(int i=0; i<count; i++)
        {
            SearchCatalogInfo si = ci.mSearchCatalogInfos.get(i);
            // Spaces are stripped so the map key and the combo text are the same string. Two names
            // that differ only by spaces share one map entry.
            classes[i] = si.mName.replace(" ", "");

            mSearchMap.put(classes[i], si);
        }

        mComboBox.setDropDownListStrings(classes);

        mSearchBar.setVisibility(View.VISIBLE);
        mSearchCatalogInited = true;

        return;
    }

    /**
     * Called to rotate the visible hotkeys. Without forcing, a list of MAX_SHOW_HOTKEY_NUMS or
     * fewer is left as it is.
     */
    public void changeShowHotKeys()
    {
        showHotkeys(mHotkeyArray, false);
    }

    /**
     * Rebuilds the hotkey list from a hotkey catalog and shows it at once. An empty catalog keeps
     * the previous hotkeys.
     */
    private void updateHotkeys(CatalogInfo ci)
    {
        if(ci.mHotkeyInfos==null || ci.mHotkeyInfos.size()==0)
            return;

        mHotkeyArray.clear();
        mHotKeyOnTopNum = 0;

        int size = ci.mHotkeyInfos.size();

        for (int i = 0; i < size; i++)
        {
            HotkeyInfo hi = ci.mHotkeyInfos.get(i);

            // Only keyword-search and open-URL hotkeys are kept. These are the two handled by
            // onRecommendItemClick.
            if(hi.mType==HotkeyInfo.TYPE_DEFAULT || hi.mType==HotkeyInfo.TYPE_URL)
            {
                if(hi.mOnTop==1)
                    mHotKeyOnTopNum++;

                mHotkeyArray.add(hi);
            }
        }

        // The first rotation window starts right after the pinned block, because sorting moves all
        // pinned keys to the front.
        mNextHotKeyIndex = mHotKeyOnTopNum;

        // Collections.sort is stable, so pinned keys keep their server order, as the comparator
        // expects.
        Collections.sort(mHotkeyArray, new HotkeyInfoComparator());
        showHotkeys(mHotkeyArray, true);
    }

    /**
     * Fills the hotkey bar. A long list shows every pinned key plus a window of
     * MAX_SHOW_HOTKEY_NUMS minus the pinned count of the rest, and each call advances the window.
     * A short list is redrawn only when forced.
     */
    private void showHotkeys(ArrayList<HotkeyInfo> hotkeyArray, boolean forceUpdateFlag)
    {
        if(hotkeyArray==null || hotkeyArray.isEmpty())
        {
            return;
        }

        int size = hotkeyArray.size();

        mHotkeyView.scrollTo(0, 0);

        if(size>MAX_SHOW_HOTKEY_NUMS)
        {
            mHotkeyBar.clear();

            for(int i=0; i<mHotKeyOnTopNum; i++)
            {
                HotkeyInfo hi = mHotkeyArray.get(i);

                if(hi.mOnTop==1)
                    mHotkeyBar.addItem(hi.mKeyWord, hi);
            }

            int notOnTopNums = MAX_SHOW_HOTKEY_NUMS - mHotKeyOnTopNum;
            int nextIndex = mNextHotKeyIndex;

            // Example: 15 hotkeys with 2 pinned leave 8 slots. The first call shows items 2-9 and
            // moves the window to 10. The next call finds 10 + 8 >= 15, so it shows the last 8
            // (items 7-14) and resets to 2.
            if(mNextHotKeyIndex+notOnTopNums>=size)
            {
                nextIndex = size - notOnTopNums;
                mNextHotKeyIndex = mHotKeyOnTopNum;
            }
            else
            {
                mNextHotKeyIndex += notOnTopNums;
            }

            int[] offsetArray = new int[notOnTopNums];
            Arrays.fill(offsetArray, -1);

            int count = 0;

            // Draws random offsets until every value from 0 to notOnTopNums - 1 has appeared once.
            // The window's keys are therefore all shown, in a shuffled order.
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());

            HashSet<String> offsetSet = new HashSet<String>();

            while(count<notOnTopNums)
            {
                int offset = random.nextInt(notOnTopNums);

                String key = String.valueOf(offset);

                if(offsetSet.contains(key)==false)
                {
                    offsetArray[count] = offset;
                    offsetSet.add(key);
                    count++;
                }
            }

            for(int i=0; i<notOnTopNums; i++)
            {
                HotkeyInfo hi = mHotkeyArray.get(offsetArray[i]+nextIndex);
                mHotkeyBar.addItem(hi.mKeyWord, hi);
            }

            mHotkeyView.setVisibility(View.VISIBLE);
        }
        else
        {
            if(forceUpdateFlag)
            {
                mHotkeyBar.clear();

                for(int i=0; i<size; i++)
                {
                    HotkeyInfo hi = mHotkeyArray.get(i);
                    mHotkeyBar.addItem(hi.mKeyWord, hi);
                }

                mHotkeyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A hotkey carries its HotkeyInfo as the view tag. The keyword is added to history, and the
     * auto-complete adapter is rebuilt only when the history manager reports a change. Then the
     * hotkey runs a search or opens its URL.
     */
    public void onRecommendItemClick(View v)
    {
        HotkeyInfo hi = (HotkeyInfo)v.getTag();

        if(MainActivity.mHistoryManager.addNewItem(hi.mKeyWord))
        {
            String[] history = MainActivity.mHistoryManager.getHistoryStrings();

            if(history!=null)
            {
                UcAutoCompleteListAdapter adapter = new UcAutoCompleteListAdapter(mMainActivity, history);

                mKeyTextView.setAdapter(adapter);
            }
        }

        String cata = null;

        // TYPE_DEFAULT searches in the search catalog whose mId equals mSearchId. engine stays -1
        // when no loaded catalog has that id.
        if(hi.mType==HotkeyInfo.TYPE_DEFAULT)
        {
            int engine = -1;

            for(Iterator<SearchCatalogInfo> it = mSearchMap.values().iterator(); it.hasNext();)
            {
                SearchCatalogInfo si = it.next();

                if(si.mId==hi.mSearchId)
                {
                    engine = si.mEngine;
                    cata = si.mName.replace(" ", "");
                    break;
                }
            }

            if(engine<0)
            {
                UCDLData.e("Unkonwn hotkey search id.");
                return;
            }

            // Calls the private overload directly with the hotkey's search id, bypassing the
            // engine switch in the public startSearch.
            startSearch(cata, hi.mSearchId, engine, hi.mKeyWord, UCDLData.WORD_FROM_HOTKEY);
        }
        else if(hi.mType==HotkeyInfo.TYPE_URL)
        {
            mMainActivity.openURL(hi.mURL);
        }
    }

    /**
     * Search button: trims the typed keyword, rejects a blank one with a toast, and searches in
     * the catalog currently chosen in the combo box.
     */
    private View.OnClickListener mOnSearchButtonClicked  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            hideInputMethod();

            String key = mKeyTextView.getText().toString();

            if(key==null || key.trim().length()==0)
            {
                Toast.makeText(mMainActivity, "请输入要搜索的关键词后再点‘搜索’按钮", Toast.LENGTH_LONG).show();
                return;
            }

            key = key.trim();

            String cata = mComboBox.getText();

            startSearch(cata, key, UCDLData.WORD_FROM_INPUT);
        }
    };

    /**
     * Opening a resource clears its new badge, marks it read and lowers the unread count of its
     * group, then opens the detail screen. For a group the adapter does not treat as normal, the
     * count goes to the group that owns the resource's catalog.
     */
    private ExpandableListView.OnChildClickListener mOnResItemClicked = new ExpandableListView.OnChildClickListener() 
    {
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition,
                                    long id)
        {
            ((ImageView)v.findViewById(R.id.icon_new_res)).setVisibility(View.GONE);

            ResourceInfo ri = (ResourceInfo)v.getTag();

            if(ri!=null)
                ri.mIsRead = true;

            if(mResAdapter.isNormalGroup(groupPosition))
            {
                mResAdapter.decreaseGroupResNewCount(groupPosition);
            }
            else
            {
                int groupPos = mResAdapter.findGroupPosByCatalog(ri.mCatalog);
                mResAdapter.decreaseGroupResNewCount(groupPos);
            }

            mSelectedRes = ri;
            
            startResActivtiy(ri);

            // Returning false leaves the click unconsumed by this listener.
            return false;
        }
    };

    /**
     * Copies the resource fields the detail screen shows into extras. The result comes back to the
     * activity under REQUEST_CODE_RES_DETAIL.
     */
    private void startResActivtiy(ResourceInfo ri)
    {
        if(ri!=null)
        {
            Intent it = new Intent(mMainActivity, ResDetailActivity.class);
            it.putExtra("ID", ri.mId);
            it.putExtra("TITLE", ri.mTitle);
            it.putExtra("IMAGE", ri.mImageUrl);
            it.putExtra("FROM", ri.mFrom);
            it.putExtra("RANK", ri.mCommend);
            it.putExtra("PUBTIME", ri.mPublishTime);
            it.putExtra("FEETYPE", ri.mFeeType);
            it.putExtra("SIZE", ri.mSize);            
            it.putExtra("FORMAT", ri.mFormat);
            it.putExtra("ISWEBRES", ri.isWebRes());
            it.putExtra("DESC", ri.mDesc);
            it.putExtra("IMAGE2", ri.mImageUrl2);
            it.putExtra("IMG2SIZE", ri.mImage2Size);

            mMainActivity.startActivityForResult(it, MainActivity.REQUEST_CODE_RES_DETAIL);
        }
    }

    /**
     * Opens the full search screen with the engine names sorted alphabetically and the current
     * combo selection. It refuses with a toast until search catalogs have loaded.
     */
    public void startSearchActivity()
    {
        if(mSearchMap==null || mSearchMap.size()==0)
        {
            Toast.makeText(mMainActivity.getBaseContext(),
                           "搜索类别尚未初始化，请稍后再试...", 
                           Toast.LENGTH_LONG).show();
            return;
        }

        int size = mSearchMap.size();        
        String[] strs = mSearchMap.keySet().toArray(new String[size]);

        Arrays.sort(strs);

        Intent it = new Intent(mMainActivity, SearchActivity.class);

        it.putExtra("SEARCH_CATALOG", strs);
        it.putExtra("SELECTED_CATALOG", getCurrentSearchCatalog());

        mMainActivity.startActivityForResult(it, MainActivity.REQUEST_CODE_SEARCH);
    }

    /**
     * Records the keyword in history, then picks by the engine of the chosen catalog. cata must be
     * a key of mSearchMap, meaning a space-free name as shown in the combo box.
     */
    public void startSearch(String cata, String key, int wordType)
    {
        if(MainActivity.mHistoryManager.addNewItem(key))
        {
            String[] history = MainActivity.mHistoryManager.getHistoryStrings();

            if(history!=null)
            {
                UcAutoCompleteListAdapter adapter = new UcAutoCompleteListAdapter(mMainActivity, history);

                mKeyTextView.setAdapter(adapter);
            }
        }

        hideInputMethod();

        SearchCatalogInfo si = mSearchMap.get(cata);

        // A URL engine formats the catalog's URL template with the keyword and opens it. The other
        // two engines search in the app. Unknown engines do nothing.
        switch(si.mEngine)
        {
            case SearchCatalogInfo.ENGINE_TYPE_URL:
                // The keyword fills the catalog's URL template through String.format. For example,
                // a template with one %s gets the keyword at that spot.
                mMainActivity.openURL(String.format(si.mURL, key));
                break;
            case SearchCatalogInfo.ENGINE_TYPE_GOUGOU:
            case SearchCatalogInfo.ENGINE_TYPE_SKYNET:
                startSearch(cata, si.mId, si.mEngine, key, wordType);
                break;
            default:
                break;
        }
    }

    private void startSearch(String cata, int id, int engine, String key, int wordType)
    {
        // Switches the activity to its results view before starting the search, so the results
        // have a place to appear.
        mMainActivity.SelectSearchResultView();
        mMainActivity.doSearch(cata, id, engine, key, wordType, UCDLData.mSearchPageSize);
    }

    /**
     * Function button on a resource row: a web resource opens its URL, and anything else becomes a
     * new download task.
     */
    public void onClick(Object obj)
    {
        if(obj instanceof ResourceInfo)
        {
            ResourceInfo ri = (ResourceInfo)obj;

            if(ri.isWebRes())
                mMainActivity.openURL(ri.mURL);
            else
                mMainActivity.addNewTaskFromResourceInfo(ri);
        }
    }

    /**
     * Clears the stored history and gives the keyword box an adapter with no entries, so old
     * suggestions disappear at once.
     */
    public void clearHistory()
    {
        MainActivity.mHistoryManager.clearHistory();

        UcAutoCompleteListAdapter adapter = new UcAutoCompleteListAdapter(mMainActivity, null);

        mKeyTextView.setAdapter(adapter);
    }

    /**
     * Refresh button on a catalog group. The button stays disabled until onSyncOneCatalogResult
     * re-enables it. A catalog already refreshing gets only a toast and no second request.
     */
    public void onClick(final String catalog, final View view)
    {
        if(view!=null)
            view.setEnabled(false);

        if(mRefreshingCatalogs.contains(catalog))
        {
            Toast.makeText(mMainActivity, "该分类正在更新，请稍侯...", 1000).show();
        }
        else
        {
            Toast.makeText(mMainActivity, "正在更新，请稍侯...", 1000).show();
            mMainActivity.requestCatalogSync(catalog);
            mRefreshingCatalogs.add(catalog);

            if(view!=null)
                mDisabledRefreshBtns.add(view);
        }
    }

    /**
     * Invalidates the list so rows redraw with the newly downloaded images. It expects the adapter
     * to exist.
     */
    public void onResImageDownloadDone()
    {
        mResAdapter.notifyDataSetInvalidated();
    }

    /**
     * The combo text is also the key used in mSearchMap.
     */
    public String getCurrentSearchCatalog()
    {
        return mComboBox.getText();
    }

    public void setCurrentSearchCatalog(final String cata)
    {
        mComboBox.setSelection(cata);
    }
}
