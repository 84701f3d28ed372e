/*
 * Turns a list of group maps and a matching list of resource arrays into an expandable list in
 * which every group ends with one extra row. Group and child views are built once and kept in two
 * maps, keyed by group position and by "group&child", so a later click can reach a row's view and
 * hide its new-resource mark. Child buttons share one click listener. It marks the resource read,
 * lowers its group's count in mGroupNewCountArray, and then passes the resource to the registered
 * OnFunctionButtonClickListener. The extra row of a group is either a one-pixel placeholder for
 * the latest-update catalog or a bar with a more-resources link and a refresh button that reports
 * the group's catalog.
 */
package uc.ucdl.Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uc.ucdl.MainActivity;
import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.R;
import uc.ucdl.Service.ResImageManager;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class ResourcesListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Each map is read by key: "CATALOG" and "TITLE" are used when building rows, and "MOREURL" is
	 * optional; index i here matches index i in mChildData.
	 */
	public List<Map<String, String>> mGroupData = null;      // 用于存放Group数据
	/**
	 * The array length of a group sets how many resource rows it shows, and getChildrenCount adds
	 * one for the trailing row.
	 */
	public List<UcdlSyncHandler.ResourceInfo[]> mChildData = null; 
	/**
	 * Filled only by the constructor as the sum of (length + 1) per group, e.g. groups of 3 and 0
	 * resources give 4 + 1 = 5; it is not recomputed when the lists change.
	 */
	public int mResItemCount = 0;
	/**
	 * Assigned from outside and indexed by group position; when it is null or shorter than the
	 * group list, getGroupView shows a new count of 0.
	 */
	public ArrayList<Integer> mGroupNewCountArray = null;
	
	public final static int MAX_GROUP_COUNT = 200;   // 设一个最大分组数, 用于计算Child的Type
	
	public final static int MAX_CHILD_TYPE_COUNT = 10000; // 设一个最大Child Type个数 :-)
	
    private LayoutInflater mInflater;    // XML viem Parser   
    
    private Context mContext;
    
    private HashMap<String, View> mGroupViewMap = new HashMap<String, View>(); // Group View Caher
	
	/**
	 * Keys look like "2&5" for group 2, child 5; the click listener finds a row's view through the
	 * same key carried in the button tag.
	 */
	private HashMap<String, View> mChildViewMap = new HashMap<String, View>(); // Child View Cache, 这儿必须Cache, 因点击时还需修改
    
    private int mGroupExpandedState[] = {android.R.attr.state_expanded};
    /**
     * One zero entry matches no state attribute, so the indicator falls back to its collapsed
     * look.
     */
    private int mGroupNormalState[] = new int[1];
    
	
	// 分组视图的控件, mType为1时表示有新资源分类组
	public class ViewHolder
	{		
		TextView mGoupTitleView;
		TextView mGoupTitleView1;
		TextView mGoupTitleView2;
		ImageView mImageView;
		/**
		 * Set to 1 only when the view is first built for the latest-update catalog; otherwise it
		 * stays 0, which isNormalGroup reads.
		 */
		int mType;
	}
	
	// 按钮点击监听器
	public interface OnFunctionButtonClickListener
	{		
		void onClick(Object o) ;
	}
	private OnFunctionButtonClickListener mListener;       // 事件监听器
	
	public void setOnFunctionButtonClickListener(OnFunctionButtonClickListener listener)
	{
		mListener = listener;
	}
	
	// 刷新按钮点击监听器
	public interface OnRefreshButtonClickListener
	{		
		void onClick(String type, View button) ;
	}
	private OnRefreshButtonClickListener mRefreshListener;       // 刷新事件监听器
	public void setOnRefreshButtonClickListener(OnRefreshButtonClickListener listener)
	{
		mRefreshListener = listener;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mGroupViewMap.clear();
		mChildViewMap.clear();
	}

	@SuppressWarnings("unchecked")
	public ResourcesListAdapter(Context context, List<Map<String, String>> groupData, List<UcdlSyncHandler.ResourceInfo[]> child) {
		mInflater = LayoutInflater.from(context);
		mGroupData = groupData;
		mChildData = child;
		
		mGroupViewMap.clear();
		mChildViewMap.clear();	
		
		mContext = context;
		
		initListener();
		
		// 资源项数
		mResItemCount = 0;
		// mChildData must not be null here, or size() throws.
		int count = mChildData.size();
		for (int i=0; i<count; i++)
		{
			UcdlSyncHandler.ResourceInfo[] resArray = mChildData.get(i) ;
			int size = resArray.length;
			mResItemCount += (size + 1); // + 1 是给添加的显示更多资源的Button		
		}
	}
	
	
	//
	// 清除数据
	//
	public void clearAllGroupView()
	{
		if (null == mGroupViewMap || mGroupViewMap.isEmpty() || null == mGroupData)
			return;
		
		mGroupViewMap.clear();
	}
	
	//
	// 清除所数据
	//
	public void clearAllChildView()
	{
		if (null == mChildViewMap || mChildViewMap.isEmpty() || null == mChildData)
			return;
		
		mChildViewMap.clear();
	}
	
	//
	// 清除组中的所有数据
	//
	public void clearGroupChildView(int groupPosition)
	{
		// Keys 0..length are removed, the trailing row at index length included.
		if (null == mChildViewMap || mChildViewMap.isEmpty() || null == mChildData || 0 > groupPosition)
			return;
		
		try
		{
			if (groupPosition < mChildData.size())
			{			
				int size = mChildData.get(groupPosition).length ;			
				// The loop covers the trailing row as well, so the next getChildView call rebuilds
				// every row of the group with fresh data.
				for (int i=0; i <= size; i++)
				{
					String key = new StringBuilder(String.valueOf(groupPosition)).append("&").append(i).toString();
					mChildViewMap.remove(key);
				}
			}
		}
		catch (Exception e) 
		{
			final String errMsg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("ResourcesListAdapter.clearGroupChildView() error:" + errMsg);
		}
	}
	
	//
	// 是否普通分组视图
	//
	public boolean isNormalGroup(int groupPos)
	{
		// Any position other than 0 counts as normal; group 0 is special only when its view is
		// cached and its holder has mType 1, so before group 0 is first drawn this returns true.
		boolean ret = false;
		if (groupPos != 0)
		{
			ret = true;
			return ret;
		}
		
		View v = mGroupViewMap.get(String.valueOf(groupPos)) ;
		if (v == null)
		{
			ret = true;
			return ret;
		}
		
		ViewHolder holder = (ViewHolder) v.getTag() ;
		if (holder == null)
			return true;
		
		if (holder.mType == 0)
			ret = true;
		
		return ret;
	}
	
	// 修改指定分组中新资源的个数
	public void decreaseGroupResNewCount(int groupPos)
	{
		if (mGroupNewCountArray == null || mGroupNewCountArray.isEmpty())
			return ;
		
		if (groupPos < 0 || groupPos >= mGroupNewCountArray.size())
			return ;

		// The Integer is unboxed for the test. The new value replaces the old one at the same
		// index through remove(int) and add, so the order stays intact. For example, [3, 1] with
		// groupPos 0 becomes [2, 1], and a count at 0 stays at 0.
		Integer count = mGroupNewCountArray.get(groupPos) ;
		if (count > 0)
		{
			count--;
			mGroupNewCountArray.remove(groupPos);
			mGroupNewCountArray.add(groupPos, count) ;
		}
	}
	
	private void initListener()
	{	
		// The listener is built once and shared by every child button; each button's FuncParam tag
		// tells it which resource and row were clicked.
		if(null == mChildViewBtnClickListener)
		{
			mChildViewBtnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (mListener != null  )
					{
						try
						{
							FuncParam p = (FuncParam) v.getTag();
							UcdlSyncHandler.ResourceInfo ri = (UcdlSyncHandler.ResourceInfo) p.mObj1;
							int groupPos=p.mParam1 ;
							// A click in the LATEST_UPDATE group lowers the new-count of the group
							// matching the resource's own catalog, not of group 0. Only the first
							// click on an unread new resource lowers it.
							if (p.mParam1==0 && !isNormalGroup(groupPos))
							{
								// When no group carries that catalog, this gives -1, which
								// decreaseGroupResNewCount ignores.
								groupPos = findGroupPosByCatalog( ri.mCatalog ) ;
							}
							// The count drops only for a new resource that has not been read yet,
							// and the flag is set just after, so repeated clicks lower it once.
							if (ri != null && ri.mIsNew && !ri.mIsRead)
								decreaseGroupResNewCount( groupPos );
							
							// 设置资源已读标志
							if (ri!=null)
								ri.mIsRead = true ;
							
							// 隐藏NEW图标
							String key = (String)p.mObj2;
							if(null != key)
							{
								View view = mChildViewMap.get(key) ;
								if(null != view)
								{
									ImageView imgView = (ImageView)view.findViewById(R.id.icon_new_res ) ;
									if(null != imgView)
									{
										imgView.setVisibility(ImageView.GONE) ;
									}
								}								
							}
							
							// 调用前端处理
							mListener.onClick(ri);						
						}
						catch(Exception e)
						{
							final String errMsg = CommonUtils.getExceptionMsg(e);
							UCDLData.e("button onClick() exception:" + errMsg);
						}
					}
				}
			};
		}
	}
	
	private View.OnClickListener mChildViewBtnClickListener; // 下载/打开按钮

	public Object getChild(int groupPosition, int childPosition) {		
		if (mChildData != null && groupPosition>=0 && childPosition>=0)
		{
			if (groupPosition<mChildData.size() && childPosition<mChildData.get(groupPosition).length)
			{
				return mChildData.get(groupPosition)[childPosition];
			}
		}
		
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// The group fills bits 32 to 47 and the child the low 16 bits, e.g. group 2, child 5 gives
		// (2 << 32) | 5 = 8589934597.
		long pos = childPosition  & 0xffff; // 0 ~ 65535;		
		return (groupPosition & 0xffffL) << (4*8) | pos ; 
	}
	
	public int getChildrenCount(int groupPosition) {
		// The + 1 is the trailing row with the more/refresh bar or the placeholder.
		int count1 = mChildData.get(groupPosition).length  ;		
		return count1+1;
	}
	
	public int getGroupType(int groupPosition) {
		return groupPosition ;
	}

	public int getGroupTypeCount() {
		// Each group is its own view type, so this count must equal the number of groups in
		// mGroupData.
		return mChildData.size();
	}
	
	public int getChildType(int groupPosition, int childPosition) {
		// For example, group 1, child 3 gives type 1 * 200 + 3 = 203.
		return groupPosition * MAX_GROUP_COUNT + childPosition ;
	}
	
	public int getChildTypeCount() {
		return MAX_CHILD_TYPE_COUNT ;
	}

	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	public int getGroupCount() {
		return mGroupData.size(); 
	}

	public long getGroupId(int groupPosition) {		
		return groupPosition;
	}
	
	/**
	 * convertView is not used; the view comes from mGroupViewMap, or is inflated and cached on
	 * first call.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder;	
		
		String key = String.valueOf(groupPosition);
		View view = mGroupViewMap.get(key) ;
		Map<String, String> item = mGroupData.get(groupPosition) ;
		// The map must hold a non-null "CATALOG", which is compared to the latest-update catalog
		// ignoring case.
		String catalog = item.get("CATALOG") ;
		
		if (view == null)
		{
			view = mInflater.inflate(R.layout.expandable_listview_group_layout, null);
			holder = new ViewHolder();
			holder.mGoupTitleView  = (TextView) view.findViewById(R.id.group_title);
			holder.mGoupTitleView1  = (TextView) view.findViewById(R.id.group_title1);
			holder.mGoupTitleView2  = (TextView) view.findViewById(R.id.group_title2);
			holder.mImageView  = (ImageView) view.findViewById(R.id.group_indicator);
			
			// 最新更新分组显示星标图标
			if (catalog.equalsIgnoreCase(UcdlSyncHandler.CatalogInfo.LATEST_UPDATE_CATALOG))
			{
				holder.mType = 1;
				ImageView groupIcon = (ImageView) view.findViewById(R.id.group_icon);
				groupIcon.setImageResource(R.drawable.star_light);
				groupIcon.setVisibility(View.VISIBLE);
			}
			
			view.setTag(holder);
			mGroupViewMap.put(key, view) ;
		}	
		else
		{
			holder = (ViewHolder)view.getTag() ;
		}
		
		if (holder != null)
		{
			// Ordinary groups spread the title over three text views, e.g. "Games[" then "2" then
			// "/10]", and the new count turns red when it is above 0.
			if (!catalog.equalsIgnoreCase(UcdlSyncHandler.CatalogInfo.LATEST_UPDATE_CATALOG))
			{
				// 标题[新资源数/资源总数]
				holder.mGoupTitleView.setText(item.get("TITLE").toString() + "[");
				
				int newCount = 0;
				if (mGroupNewCountArray != null && !mGroupNewCountArray.isEmpty()
						&& groupPosition < mGroupNewCountArray.size())
				{
					newCount = mGroupNewCountArray.get(groupPosition);
				}
				
				if (newCount > 0)
					holder.mGoupTitleView1.setTextColor(Color.RED);
				else
					holder.mGoupTitleView1.setTextColor(mContext.getResources().getColor(R.color.expandable_listview_group_text_color));
				
				holder.mGoupTitleView1.setText("" + newCount);
				holder.mGoupTitleView2.setText("/" + mChildData.get(groupPosition).length + "]");
			}
			else
			{
				// The latest-update group shows only its total, e.g. "Latest[7]".
				holder.mGoupTitleView.setText(item.get("TITLE").toString() + "[" + mChildData.get(groupPosition).length + "]");
			}
			
			if (isExpanded)
				holder.mImageView.setImageState(mGroupExpandedState, false) ;
			else
				holder.mImageView.setImageState(mGroupNormalState, false) ;
		}
		
		return view;		
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		UcdlSyncHandler.ResourceInfo ri ;
		View view ;
		
		String key = new StringBuilder(String.valueOf(groupPosition)).append("&").append(childPosition).toString();
		view = mChildViewMap.get(key) ;
		
		if (view == null)
		{
			// An index equal to the array length is the trailing row, not a resource.
			if (childPosition == mChildData.get(groupPosition).length)
			{	
				Map<String, String> item = mGroupData.get(groupPosition) ; 
				
			    // 根据不同 Group Catalog 创建视图
			    String catalog = item.get("CATALOG") ;
				if (catalog.equalsIgnoreCase(UcdlSyncHandler.CatalogInfo.LATEST_UPDATE_CATALOG))
				{
					// The placeholder is cached and returned at once, so it skips the
					// cancelLongPress step below.
					TextView tx = new TextView(mContext) ;
					mChildViewMap.put(key, tx) ;
					tx.setHeight(1);
					
					view = (View)tx;
					return view;
				}
				else
				{
					// 添加显示 更多资源和刷新按钮
					view = mInflater.inflate(R.layout.more_resources_and_refresh_layout, null); 
					final Button btn = (Button)view.findViewById(R.id.more_res);
					final LinearLayout linearLayout02 = (LinearLayout)view.findViewById(R.id.LinearLayout02);
					final Map<String, String> map = mGroupData.get(groupPosition) ;
					String url = map.get("MOREURL") ;
					// A missing or empty MOREURL hides both the button and its container, leaving
					// only the refresh button.
					if( null != url && url.length() != 0 )
					{
						btn.setOnClickListener( new View.OnClickListener() {
							public void onClick(View v) {
								// The URL is read from the group map at click time, not when the
								// row is built.
								MainActivity.mUCWebInvoker.openURL( (String)map.get("MOREURL") );
							}
						});
					}
					else
					{
						// 不显示按钮
						btn.setVisibility(View.GONE) ;
						linearLayout02.setVisibility(View.GONE);
					}
					
					final Button btnRefresh = (Button)view.findViewById(R.id.refresh);
					btnRefresh.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							if(null != mRefreshListener)
								mRefreshListener.onClick(  (String)map.get("CATALOG"), btnRefresh) ;
						}
					});
				}				
			}
			else
			{
				view = mInflater.inflate(R.layout.expandable_listview_child_layout_for_resources2, null);
				ri = mChildData.get(groupPosition)[childPosition];
				
				// The row's tag is the resource itself, while the button's tag is a FuncParam.
				view.setTag(ri);
							
				// View item
				TextView tvTitle = (TextView)view.findViewById(R.id.title);
				TextView tvFormat = (TextView)view.findViewById(R.id.format_and_size);
				Button btn = (Button)view.findViewById(R.id.func_btn); // 下载/打开
				ImageView ivIcon = (ImageView)view.findViewById(R.id.icon);
				ImageView ivNewRes = (ImageView)view.findViewById(R.id.icon_new_res);
				// The NEW mark shows only for new, unread resources; the click listener hides it
				// later through mChildViewMap.
				if (ri.mIsNew && ! ri.mIsRead)
				{
					ivNewRes.setVisibility(View.VISIBLE) ;
				}
					

				// 设置标题
				tvTitle.setText(ri.mTitle);
				
				// 设置格式和大小
				if (!ri.isWebRes())
				{
					if (ri.mFormat!=null)
					{
						String tmpInfo = new StringBuilder(String.valueOf(ri.mFormat)).append("  ").append(CommonUtils.getSizeString(ri.mSize)).toString();
						
						// 如果是APK
						int targetVersionCode ;	
						if(ri.mFormat.equalsIgnoreCase("apk") && !TextUtils.isEmpty(ri.mSoftId) )
						{
				    		PackageInfo ai = CommonUtils.getPackageInfo(mContext, ri.mSoftId);    		
				    		// A null PackageInfo means the package is not installed.
				    		if(null == ai)
				    		{	
				    			tmpInfo += " （未安装）";
				    		}
				    		else
				    		{
				    			// 版本描述应该为数字版本号
								if(TextUtils.isEmpty( ri.mVersion )  )
								{
									tmpInfo += " （已安装）";   								
								}
								else 
								{
									// Digit-only versions are compared with the installed
									// versionCode; a parse failure, such as a value too large for
									// int, counts as installed.
									if(TextUtils.isDigitsOnly( ri.mVersion ) )
									{
										try
										{	
											targetVersionCode = 	Integer.parseInt(ri.mVersion);
											if(ai.versionCode < targetVersionCode)
											{
												tmpInfo += " （可升级）";
											
											}
											else
												tmpInfo += " （已安装）";
										}
										catch(Exception e)
										{	    							
											tmpInfo += " （已安装）";  
										}
									}
									else // 不是数字格式的版本描述, 先将非数字和.去除掉, 再进行简单的字符串比较
									{
										String temp ;
										try
										{
											// Both version strings are reduced with the same
											// pattern, then compared part by part as longs. For
											// example, installed "3" against offered "3.0.1"
											// compares 3 = 3 and 0 = 0, then 0 < 1, so it shows as
											// upgradable. An empty part makes parseLong throw, and
											// that counts as installed.
											temp = ri.mVersion.replaceAll("[^(\\d+[\\.]?)]", "");
											String temp1 = ai.versionName.replaceAll("[^(\\d+[\\.]?)]", "");
											if(temp == null)
												tmpInfo += " （已安装）";  
											else
											{
												// Compares the dotted parts as numbers, so 1.10 is
												// above 1.9; equal or greater counts as installed.
												String[] have = temp1.split("\\."), offer = temp.split("\\.");
												int ret = 0;
												for (int k = 0; ret == 0 && k < Math.max(have.length, offer.length); k++)
													ret = Long.compare(k < have.length ? Long.parseLong(have[k]) : 0, k < offer.length ? Long.parseLong(offer[k]) : 0);
												if (ret >= 0) // 已安装版本比服务器上的高或者相等
													tmpInfo += " （已安装）";  
												else if (ret < 0)
													tmpInfo += " （可升级）";
											}
										}
										catch(Exception e)
										{
											tmpInfo += " （已安装）";  	
										}
									}		            								
								}	
				    		}
				    		
						}
						
						tvFormat.setText(tmpInfo );
					}
				}
				else
				{
					tvFormat.setText(ri.mFormat); // 网页
				}
				
				// 设置图标
				boolean iconSetted = false;
				if (ri.hasImageUrl())
				{
					// The image id comes from the "imgID" query parameter of the image URL; the
					// icon uses that cached file only if it exists and decodes to a bitmap, and
					// otherwise uses a format icon.
					String imgId = NetUtils.getValueByKeyFromUrl(ri.mImageUrl, "imgID", null); // 服务器端缓存命名		
					String imgPath = ResImageManager.getImageFilePath(imgId) ;
					if (new File(imgPath).exists())
					{
						BitmapDrawable bd = new  BitmapDrawable(imgPath);
						if (bd != null && bd.getBitmap() != null)
						{
							ivIcon.setImageDrawable(bd);
							iconSetted = true;
						}
					}
				}
				
				if (!iconSetted)
				{
					ivIcon.setImageResource(UCDLData.getFileTypeIconByFormat(ri.mFormat));
				}
				
				if (ri.isWebRes()) {
					btn.setText(R.string.str_btn_open);  // 网页的话,显示"打开"
				} else {
					btn.setText(R.string.str_btn_download); // 其它的显示"下载"
				}			
				
				btn.setPressed(false);		
				btn.setDuplicateParentStateEnabled(false);
				// setOnClickListener below makes the button clickable again, so clicks still reach
				// mChildViewBtnClickListener.
				btn.setClickable(false);
				
				// 添加自定义参数
				FuncParam param = new FuncParam();
				param.mObj1 = ri;
				param.mObj2 = key;
				param.mParam1 = groupPosition;
				btn.setTag(param);
				btn.cancelLongPress();  // 去除拖动效果
				btn.setOnClickListener(mChildViewBtnClickListener);	
					
			}	
			
			// 去除拖动效果
			view.cancelLongPress();
			
			// Every built row, resource or more/refresh bar, is cached under its key so later
			// calls return this same view.
			mChildViewMap.put(key, view);
		}

		return view;
	}
	
	// 根据CATALOG属性, 找到指定的分组
	public int findGroupPosByCatalog(String catalog)
	{
		// The match is case-sensitive, unlike the ignore-case test in getGroupView, and the result
		// is -1 for an empty catalog, an empty group list, or no match.
		if (TextUtils.isEmpty(catalog) || null == mGroupData || mGroupData.isEmpty() )
			return -1;
		
		int count = mGroupData.size();
		for (int i=0; i<count; i++)
		{
			String cat = (String)mGroupData.get(i).get("CATALOG");
			if (cat.equals(catalog))
				return i;
		}
		
		return -1;
	}

	/**
	 * Ids come straight from positions through getGroupId and getChildId.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
