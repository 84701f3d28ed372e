/*
 * Browses one directory at a time through an OpenFileListAdapter, shown either as a list or as a
 * four-column grid, and lets the user create folders and open, rename, delete, copy, cut, paste or
 * Bluetooth-send the entry picked by a long press. A long press stores the entry in
 * mSelectFileItem and shows the context menu, and every menu action then works on that stored
 * item. Copy and cut only record mSourceFilePath and mOperatorType. Paste runs pasteFile on a
 * worker thread, which reports progress and errors to mPasteFileHanlder so the dialog and the
 * listing are updated on the main thread. A sort overlay (mMenuFrame) is opened by a bar button;
 * touches close it, and while it is open it gets key events first.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import uc.ucdl.R;
import uc.ucdl.Service.UCDLMessager;
import uc.ucdl.Service.UCDLService;
import uc.ucdl.UcControls.Menu.UcContextMenu;
import uc.ucdl.UcControls.Menu.UcMenuBuilder;
import uc.ucdl.UcControls.OpenFileDialog.OpenFileListAdapter;
import uc.ucdl.UcControls.UcDialog;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

/**
 * Serves as its own context-menu click listener and menu preparer. The sort menu uses the separate
 * mOnMenuItemClickListener field because the two id sets overlap, for example 0 is both sort by
 * name and open.
 */
public class FileManagerActivity extends Activity implements DialogInterface.OnClickListener, UcMenuBuilder.OnMenuItemClickListener, UcContextMenu.ContextMenuManager{
    /**
     * What mPasteFileHanlder understands. For progress messages, arg1 is a percentage, and 100
     * means the paste has finished.
     */
    private static final int MSG_UPDATE_PASTE_PROGRESS = 1;   

    private static final int MSG_PASTE_FILE_FAIL = 2;
    
	 /**
	  * Values of mOperatorType. A value other than OP_NONE means a source file is waiting to be
	  * pasted, which adds the paste item to the context menu.
	  */
	 public static final int OP_NONE = 0;//none operator
	 public static final int OP_COPY = 1;
	 public static final int OP_CUT = 2;
	 
	 /**
	  * Failure results of pasteFile, where 0 means success. The handler shows a specific toast
	  * only for PASTE_ERR_NO_SPACE; every other code, cancel included, gets the general failure
	  * toast.
	  */
	 private static final int PASTE_ERR_CANCEL = -2;
	 private static final int PASTE_ERR_NO_SPACE = -3;
	 private static final int PASTE_ERR_SOURCE_NOT_FOUND = -4;
	 private static final int PASTE_ERR_SAME_PATH = -5;
	 private static final int PASTE_ERR_TARGET_EXIST = -6;
	 private static final int PASTE_ERR_OTHER = -1;

	 /**
	  * Sort menu ids. The switch in mOnMenuItemClickListener passes each one to setSortType as the
	  * same number.
	  */
	 private static final int ID_MENU_SORT_BY_NAME = 0;
	 private static final int ID_MENU_SORT_BY_TIME = 1;
	 private static final int ID_MENU_SORT_BY_SIZE = 2;
	 private static final int ID_MENU_SORT_BY_FORMAT = 3;
	 
	 /**
	  * Context menu ids. ID_MENU_PASTE is added or removed on every opening by
	  * OnPrepareContextMenu, depending on whether a copy or cut is pending.
	  */
	 private static final int ID_MENU_OPEN = 0;
	 private static final int ID_MENU_PASTE = 1;
	 private static final int ID_MENU_RENAME = 2;
	 private static final int ID_MENU_COPY = 3;
	 private static final int ID_MENU_CUT = 4;
	 private static final int ID_MENU_CANCEL = 5;
	 private static final int ID_MENU_DELETE = 6;	
	 private static final int ID_MENU_SNED_BY_BLUETOOTH = 7;
	 
	 /**
	  * No case in onMenuItemClilcked handles this id, so choosing it only dismisses the context
	  * menu.
	  */
	 private static final int ID_MENU_BACK = 999;
	
	private TextView  mTopBarMsgView;
	private RelativeLayout   mMenuFrame;	
	private View mMainMenuListView;
	private  UcMenuBuilder  mMainMenuBuilder;
	private UcMenuBuilder  mContextMenuBuilder;	
	private UcContextMenu mContextMenu;	
	private TextView mViewSelPath;
	private View mIconTypeBg,mListTypeBg;
	private ListView mListView;
	private GridView mGridView;

	private OpenFileListAdapter mAdapter;
	/**
	 * Entry last long-pressed. Paste completion refreshes around it, and rename and delete re-list
	 * its parent folder.
	 */
	private OpenFileListAdapter.FileItem mSelectFileItem = null;
	
	/**
	 * Absolute path of the file marked by copy or cut, or null when nothing is pending. The paste
	 * thread also writes it.
	 */
	private String mSourceFilePath = null;;//源文件路径
	private int mOperatorType = OP_NONE;
	/**
	 * Written by the dialog's cancel button on the main thread and read by the copy loop on the
	 * worker thread. It is reset to false before every paste.
	 */
	private boolean mPasteCancel = false;
	UcDialog mPasteFileDialog ;
	/**
	 * Set to null once a paste ends, so that any later progress message for it is ignored.
	 */
	private ProgressBar mProgressBar;//粘贴文件进度
	/**
	 * Created on the thread that builds the Activity, which is the main thread, so the paste
	 * thread can post here to reach views and dialogs safely.
	 */
	private Handler mPasteFileHanlder = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_UPDATE_PASTE_PROGRESS){				
				if(mProgressBar != null){
					mProgressBar.setProgress(msg.arg1);
					// A value of 100 can arrive twice: once from the copy loop when the last block
					// is written, and once from doPaste after pasteFile returns 0. Setting
					// mProgressBar to null makes the second arrival do nothing. For an empty file
					// only doPaste's message arrives.
					if(msg.arg1 >= 100){
						mProgressBar = null;
						mPasteFileDialog.dismiss();
						mPasteFileDialog = null;		
						// If the selected entry is a file, refreshDir lists its parent folder; if
						// it is a directory, it lists that directory. Either way this is the
						// folder the paste went into.
						refreshDir(mSelectFileItem.mFile);
					}
				}
			}else if(msg.what == MSG_PASTE_FILE_FAIL){
				// Every failure, a user cancel included, closes the dialog here.
				mProgressBar = null;
				mPasteFileDialog.dismiss();
				mPasteFileDialog = null;
				if(msg.arg1 == PASTE_ERR_NO_SPACE){
					Toast.makeText(FileManagerActivity.this, "粘贴文件失败：空间不足", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(FileManagerActivity.this, "粘贴文件失败", Toast.LENGTH_LONG).show();
				}
			}
		}
		
	};
	
	 /**
	  * Registered with UCDLService at the end of onCreate and removed again in onDestroy.
	  */
	 private Handler mTopBarMsgHanlder = new Handler() {		
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Top bar message: arg1 1 shows the string in obj, and arg1 0 clears the text.
				if(msg.what == UCDLMessager.MSG_UPDATE_MSG_FOR_TOPBAR){
					if(msg.arg1 == 1 && msg.obj != null){
						String text = (String)msg.obj;
						mTopBarMsgView.setText(text);
					}else if(msg.arg1 == 0){
						mTopBarMsgView.setText("");
					}
				}
			}
	        
	 };
	 
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {		
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position,
					long id) {	
              
				 // Only views whose tag is a FileItem react. Returning false in every case leaves
				 // the long click unconsumed.
				 if( v.getTag() instanceof OpenFileListAdapter.FileItem){
					 OpenFileListAdapter.FileItem item = (OpenFileListAdapter.FileItem)v.getTag();
					 // -2 marks the parent directory entry
					 if(item.mType == -2){
						 return false;
					 }
					 // Stored before the menu is shown, so OnPrepareContextMenu and
					 // onMenuItemClilcked both see this item.
					 mSelectFileItem = item;
					 mContextMenu.show(v);			
					 
				 }
				 return false;
			}
		};

		AdapterView.OnItemSelectedListener mOnItemSelListener = new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View v, int position, long id) {
						
						 // When an item is selected with keys or trackball, the path label shows
						 // that item's path. For the parent entry it shows the current root
						 // instead.
						 if( v.getTag() instanceof OpenFileListAdapter.FileItem){
							 OpenFileListAdapter.FileItem item = (OpenFileListAdapter.FileItem)v.getTag();
							 if(item.mType == -2){
								 if(mAdapter != null){								
										String curPath = mAdapter.getRoot().getAbsolutePath();
										if(TextUtils.isEmpty(curPath)){
											mViewSelPath.setText("");
										}else{
											mViewSelPath.setText(curPath);
										}
									}else{
										mViewSelPath.setText("");
									}
							 }else{
								 if(item.mFile != null){
									 mViewSelPath.setText(""+item.mFile.getAbsolutePath());							
									 mViewSelPath.setSelected(true);
								 }
							 }
							 
						 }
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				
		 UcMenuBuilder.OnMenuItemClickListener  mOnMenuItemClickListener = new UcMenuBuilder.OnMenuItemClickListener(){		

				@Override
				public void onMenuItemClilcked(int id) {
					// The overlay is hidden first, even when mAdapter is null and nothing else
					// happens.
					mMenuFrame.setVisibility(View.GONE);
					if(mAdapter != null){
						switch(id){
							case ID_MENU_SORT_BY_NAME:
								mAdapter.setSortType(0);
								break;
							case ID_MENU_SORT_BY_TIME:
								mAdapter.setSortType(1);
								break;
							case ID_MENU_SORT_BY_SIZE:
								mAdapter.setSortType(2);
								break;
							case ID_MENU_SORT_BY_FORMAT:
								mAdapter.setSortType(3);
								break;
						} 
					}
				};
			    	
	 };
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	    	// Window features must be requested before setContentView, otherwise the framework
	    	// throws.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE); 

	        setContentView(R.layout.file_manager_layout);
	        Intent it = getIntent();
	        // OPEN_FILE_TYPE is an optional extension filter and OPEN_DIR is the starting folder.
	        // After the fallbacks, the SD card path is used without checking that it exists.
	        String filter = it.getStringExtra("OPEN_FILE_TYPE");
	        String rootDir = it.getStringExtra("OPEN_DIR");
	        if(TextUtils.isEmpty(rootDir)){//如果没有设定指定的初始目录，则指向系统默认下载保存的目录
	        	rootDir = UCDLData.mSavePath;
	        }
	        File file = new File(rootDir);
	        if(!file.exists()){//如果指向的目录不存在，则直接指向SD卡目录
	        	rootDir = UCDLData.mSdcardPath;
	        }
         
	        mTopBarMsgView = (TextView) findViewById(R.id.top_bar_msg);	
	        mViewSelPath = (TextView)findViewById(R.id.tvSelectPath);
	        mViewSelPath.setText(rootDir);    
	        
	        mListView = (ListView)findViewById(R.id.file_list);	
	        ListView lv = mListView;
	        mGridView =  (GridView)findViewById(R.id.file_grid);
	        // One adapter serves both views, and only one view has it attached at any time.
	        mAdapter = new OpenFileListAdapter(this);
        
	        if(!TextUtils.isEmpty(filter)){
	        	mAdapter.setFileExtensionFilter(filter);
	        }
	        mAdapter.setRoot(new File(rootDir));	
	        mAdapter.setTextColor(getResources().getColor(R.color.pager_bar_text_color));
	        mAdapter.setCanOpenFile(true);
			// Keeps the path label in step when the adapter moves to another folder.
			mAdapter.setOnRootChangeListener(new OpenFileListAdapter.OnRootChangeListener() {
				
				@Override
				public void onRootChange(String oldRoot, String newRoot) {
					 mViewSelPath.setText(newRoot);
				}
			});
         lv.setCacheColorHint(0xffffffff);
         lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         lv.setSelector(R.drawable.expandable_listview_child_bg_selected);
        lv.setDivider(getResources().getDrawable(R.drawable.listview_divider));
         // Each view gets its own click listener, an inner-class instance bound to mAdapter, and
         // that listener handles taps.
         lv.setOnItemClickListener(mAdapter.new OnFileItemClickListener());
         lv.setOnItemLongClickListener(mOnItemLongClickListener);
         lv.setOnItemSelectedListener(mOnItemSelListener);
        
        mGridView.setSelector(R.drawable.expandable_listview_child_bg_selected);
        mGridView.setOnItemClickListener(mAdapter.new OnFileItemClickListener());
        mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
        mGridView.setOnItemSelectedListener(mOnItemSelListener);
        // Each column is a quarter of the screen width; for example, 480 pixels gives 120-pixel
        // columns. STRETCH_SPACING gives any leftover width to the gaps between columns.
        mGridView.setNumColumns(4);
        int columnWidth = UCDLData.SCREEN_WIDTH/4;
        mGridView.setColumnWidth(columnWidth);
        mGridView.setStretchMode(GridView.STRETCH_SPACING);
        
        mIconTypeBg = findViewById(R.id.iconSelect_bg);
        mListTypeBg= findViewById(R.id.listSelect_bg);	
        
        // Any touch on the file views closes an open sort overlay. Returning false lets scrolling
        // and clicks carry on as normal.
        View.OnTouchListener fileViewTouchListener = new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mMenuFrame.isShown()){
					toggleMenuShowHide();
				}
				return false;
			}
		};
       // mMenuFrame is assigned later, in initSortMenu. These listeners read it only when they
       // run, which is after onCreate has returned.
       mListView.setOnTouchListener(fileViewTouchListener);
       mGridView.setOnTouchListener(fileViewTouchListener);
        
       // The mode is read from UCDLData through the class, so it carries over to the next time
       // this screen opens in the same process.
       setIconState(UCDLData.mFileManagerShowType);
       // 0: list mode, 1: icon mode
       if(UCDLData.mFileManagerShowType == 0){
    	   lv.setAdapter(mAdapter);   
       }else{
    	   mListView.setVisibility(View.GONE);
           mGridView.setVisibility(View.VISIBLE);        
           mAdapter.setShowList(false);
           mGridView.setAdapter(mAdapter);       
	       
       }
       // Switching mode detaches the adapter from the old view, clears the adapter's view cache
       // and sets the adapter's layout style before attaching it to the other view. Tapping the
       // mode that is already shown does nothing.
       View.OnClickListener showIconListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					UCDLData.v("click...0");
				  if(UCDLData.mFileManagerShowType != 1){
					UCDLData.v("show icon mode...");
					UCDLData.mFileManagerShowType = 1;
					setIconState(UCDLData.mFileManagerShowType);
					mListView.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					mListView.setAdapter(null);
					mAdapter.clearViewCache();
					mAdapter.setShowList(false);
					mGridView.setAdapter(mAdapter);				
				  }
				}    	   
       };
	   View.OnClickListener showlistListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UCDLData.v("click...1");
				  if( UCDLData.mFileManagerShowType != 0){
					UCDLData.v("show list mode...");
					UCDLData.mFileManagerShowType =  0;
					setIconState(UCDLData.mFileManagerShowType);
					mListView.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
					mGridView.setAdapter(null);
					mAdapter.clearViewCache();
					mAdapter.setShowList(true);
					mListView.setAdapter(mAdapter);				        
				  }
				}
			};   
	       // Both the icon and the layout around it react, which gives the touch a larger area.
	       findViewById(R.id.iconShowIcon).setOnClickListener(showIconListener);
	       findViewById(R.id.layout_iconSelect).setOnClickListener(showIconListener);
	       findViewById(R.id.iconShowList).setOnClickListener(showlistListener);
	       findViewById(R.id.layout_listSelect).setOnClickListener(showlistListener);
	       TextView tvText = (TextView)findViewById(R.id.tvText1);
	       tvText.setText("新建目录");
	       tvText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					creatNewDir();						
				}				   
			    }
	       );

	       TextView tvText1 = (TextView)findViewById(R.id.tvText2);
	       tvText1.setText(" 排序方式 ");
	       tvText1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					toggleMenuShowHide();					
				}				   
			    }
		   );
	       
	       // The third bar button first closes the sort overlay if it is open, and only on a later
	       // press leaves the screen.
	       findViewById(R.id.tvText3).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mMenuFrame.isShown()){
						toggleMenuShowHide();
					}else{
						finish();
					}
				}				   
			    }
		   );
	       
	       // Both menus are built after all views are found. initSortMenu also assigns mMenuFrame,
	       // which the touch listeners and key handlers depend on.
	       initContextMenu();
	       initSortMenu();
	       // Must be paired with the unregister call in onDestroy, or the service keeps a handler
	       // for an Activity that is gone.
	       UCDLService.registerTopBarHandler(mTopBarMsgHanlder);
	    }

	    @Override
	    protected void onDestroy() {
	       super.onDestroy();
	       UCDLService.unregisterHandler(UCDLService.mTopBarHandlerArray, mTopBarMsgHanlder);
	    }
	    
	 /**
	  * showType 1 highlights the icon-mode button; any other value highlights the list-mode
	  * button.
	  */
	 private void setIconState(int showType){
		 if(showType == 1){
             mIconTypeBg.setVisibility(View.VISIBLE);
             mListTypeBg.setVisibility(View.INVISIBLE);
		 }else{
             mIconTypeBg.setVisibility(View.INVISIBLE);
             mListTypeBg.setVisibility(View.VISIBLE);
		 }
	 }
	 
	 /**
	  * Builds the long-press menu once. The paste item is not added here; OnPrepareContextMenu
	  * adds it only when it is needed.
	  */
	 private void initContextMenu() {
	        mContextMenuBuilder = new UcMenuBuilder(this);
	        mContextMenuBuilder.setSelectorRes(R.drawable.menu_selector);
	       
	        mContextMenuBuilder.setNumColumns(4);
	        mContextMenuBuilder.setTextSize(14);
	       
			mContextMenuBuilder.setOnMenuItemClickListener(this);
			mContextMenuBuilder.addMenuItem(ID_MENU_OPEN, "打开", R.drawable.menu_icon_open);
			mContextMenuBuilder.addMenuItem(ID_MENU_RENAME, "重命名", R.drawable.menu_icon_rename);
			mContextMenuBuilder.addMenuItem(ID_MENU_COPY, "复制", R.drawable.menu_icon_copy);
			mContextMenuBuilder.addMenuItem(ID_MENU_CUT, "剪切", R.drawable.menu_icon_cut);
			mContextMenuBuilder.addMenuItem(ID_MENU_DELETE, "删除", R.drawable.menu_icon_delete_task);
			
			// The Bluetooth item is added only when the release is not a 1.x one. For example,
			// "1.6" leaves it out.
			if(!Build.VERSION.RELEASE.startsWith("1.")){
				mContextMenuBuilder.addMenuItem(ID_MENU_SNED_BY_BLUETOOTH, "蓝牙发送", R.drawable.menu_icon_send_by_bluetooth);
			}
			// Added last, so it follows whichever optional items are present.
			mContextMenuBuilder.addMenuItem(ID_MENU_BACK, "返回", R.drawable.context_menu_icon_return);					
			mContextMenu = new UcContextMenu(this, mContextMenuBuilder);
	        // Registers this Activity so that OnPrepareContextMenu runs before the menu is shown.
	        mContextMenu.setContextMenuManager(this);
	    }

	/**
	 * Required by DialogInterface.OnClickListener; no dialog here relies on it.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
		 
		 /**
		  * The positive button does not dismiss the dialog automatically. Each failed check shows
		  * a toast, returns and leaves the dialog open for another try.
		  */
		 public void creatNewDir(){
		        View view = getLayoutInflater().inflate(R.layout.rename_file_or_dir_view_layout, null);
		        if(view == null){
		        	UCDLData.v("view is null");
		        }else{
			        TextView tv = (TextView)view.findViewById(R.id.tv_tile_tip);
			        tv.setText("提示，不能含有字符  \\ : * ? \" < > | ");
			        final EditText etNewName = (EditText)view.findViewById(R.id.etNewName);
			        etNewName.requestFocus();
			        // The folder is captured when the dialog opens, so the new directory goes
			        // there even if the listing changes afterwards.
			        final File root = this.mAdapter.getRoot();		      
			        if(root == null){
			        	UCDLData.v("root is null");
			        }else{
			        	UCDLData.v("root is not null:"+root.getPath());
			        }
			        new UcDialog.UcDialogBuilder(this)
			        .setTitle("请输入新目录名称")	
			    	.setView(view)
			    	.setAutoDismissByTouch(false)
			    	.setAutoDismissByPositive(false)
			    	.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
			    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {	//hide input method			
						    InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(etNewName.getWindowToken(), 0);
				            
						    // The name is trimmed, so an input of only spaces counts as empty.
						    String newName = etNewName.getText().toString().trim();
			                if(TextUtils.isEmpty(newName)) {
			                	Toast.makeText(FileManagerActivity.this, "请输入目录名称", Toast.LENGTH_LONG).show();
			                	etNewName.requestFocus();
			                	return;
			                }
			                //check fileName
			                String filter = "\t\\:*?\"<>|";
							int pos = CommonUtils.checkFileName(newName, filter);
							// A result of 0 or more is the index of the offending character, which is
							// then selected in the field.
							if(pos >= 0){
								char errChar = newName.charAt(pos);
								Toast.makeText(FileManagerActivity.this, "目录名称含有非法字符 "+errChar, Toast.LENGTH_LONG).show();
								etNewName.setSelection(pos, pos+1);
								etNewName.requestFocus();
								return;
							}		
							
							// At the root this builds a path like //name, which java.io.File
							// normalizes to /name.
							String newPathName = root.getAbsolutePath()+"/"+newName;
							UCDLData.v("newPathName="+newPathName);
							File dest = new File(newPathName);
							if(dest.exists()){//目标文件需要重命名
								Toast.makeText(FileManagerActivity.this, "已经存在该目录，请重新输入", Toast.LENGTH_LONG).show();
								etNewName.requestFocus();
								return ;
							}
							
							// The dialog is closed only after every check has passed.
							if(dialog != null){
								dialog.dismiss();
							}
							boolean ret = dest.mkdirs();
							if(!ret){
								Toast.makeText(FileManagerActivity.this, "  创建目录失败  ", Toast.LENGTH_LONG).show();
							}else{								
								// Lists root again so that the new folder appears.
								refreshDir(root);	
							}
						}
					})
			    	.setNegativeButton("取消", null)
			    	.show();	
			        
			        
		        }
		 }
		 
		/**
		 * Returns immediately for null. Otherwise it opens a dialog prefilled with the current
		 * name, checks the new name and renames within the same parent folder.
		 */
		public void renameFile(final File file){
			if(file == null){
				return;
			}
			 View view = getLayoutInflater().inflate(R.layout.rename_file_or_dir_view_layout, null);
		        final EditText etNewName = (EditText)view.findViewById(R.id.etNewName);		        
		        final String filePathName = file.getName();
		        etNewName.setText(filePathName);	
		        etNewName.requestFocus();
		        // Only the base name is preselected. For example, song.mp3 has its dot at index 4,
		        // so "song" is selected; README has no dot, so all of it is selected; .hidden has
		        // its dot at index 0, so nothing is selected.
		        int pos = filePathName.lastIndexOf('.');
		        if(pos < 0){
		        	etNewName.selectAll();
		        }else{
		        	etNewName.setSelection(0, pos);
		        }
		        new UcDialog.UcDialogBuilder(this)
		    	.setView(view)
		    	.setAutoDismissByTouch(false)
		    	.setAutoDismissByPositive(false)
		    	.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
		    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {					
						String newName = etNewName.getText().toString().trim();
		                if(TextUtils.isEmpty(newName)) {
		                	Toast.makeText(FileManagerActivity.this, "请输入新名称", Toast.LENGTH_LONG).show();
		                	etNewName.requestFocus();
		                	return;
		                }else if(newName.equalsIgnoreCase(filePathName)) {
		                	Toast.makeText(FileManagerActivity.this, "新名称和旧名称相同", Toast.LENGTH_LONG).show();
		                	etNewName.requestFocus();
		                	return;
		                }
		                //check fileName
		                String filter = "\t\\/:*?\"<>|";
						int pos = CommonUtils.checkFileName(newName, filter);
						if(pos >= 0){
							char errChar = newName.charAt(pos);
							Toast.makeText(FileManagerActivity.this, "文件名称含有非法字符 "+errChar, Toast.LENGTH_LONG).show();
							etNewName.setSelection(pos, pos+1);
							etNewName.requestFocus();
							return;
						}		
						
						// The new name is placed in the same folder as the original, so a rename
						// never moves a file.
						String newPathName = file.getParentFile().getAbsolutePath()+"/"+newName;
						File dest = new File(newPathName);
						if(dest.exists()){//目标文件需要重命名
							Toast.makeText(FileManagerActivity.this, "已经存在和指定文件名相同的文件", Toast.LENGTH_LONG).show();
							etNewName.requestFocus();
							return ;
						}
						
						if(dialog != null){
							dialog.dismiss();
						}
						UCDLData.v("newPathName="+newPathName);
						boolean ret = file.renameTo(dest);
						if(!ret){
							Toast.makeText(FileManagerActivity.this, "  重命名失败  ", Toast.LENGTH_LONG).show();
						}else{
							// The file passed in comes from mSelectFileItem, so this lists the
							// folder that held it. A file with no parent falls back to "/".
							File parent = mSelectFileItem.mFile.getParentFile();
							if(parent == null){
								parent = new File("/");//root directory
							}
							mAdapter.setRoot(parent);						
						}
					}
				})
		    	.setNegativeButton("取消", null)
		    	.show();				
		}
		
		/**
		 * Asks for confirmation, then deletes a directory through CommonUtils.deleteDir or a file
		 * with File.delete, and on success lists the parent folder again.
		 */
		public void whetherDeleteFile(final File file){
			String tip = "确认删除该文件";
			if(file.isDirectory()){
				tip = "确认删除该目录";
			}
			UcDialog dialogTip = new UcDialog.UcDialogBuilder(this)
				 .setTitle(tip)
				 .setAutoDismissByTouch(false)				
				 .setPositiveButton("是",new DialogInterface.OnClickListener() {		
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								boolean ret;
								if(file.isDirectory()){
									ret = CommonUtils.deleteDir(file.getAbsolutePath());
								}else{
									ret = file.delete();
								}
								if(!ret){
									Toast.makeText(FileManagerActivity.this, "删除文件失败", Toast.LENGTH_SHORT).show();
								}else{
									File parent = mSelectFileItem.mFile.getParentFile();
									if(parent == null){
										parent = new File("/");//root directory
									}
									mAdapter.setRoot(parent);
								}
							}
						})
				 .setNegativeButton("否", null)
				 .create();
				dialogTip.show();
		}
		
		/**
		 * Ignored unless a copy or cut is pending. Shows a progress dialog, then copies on a new
		 * thread; a cut deletes its source only after the copy succeeds.
		 */
		public void doPaste(final String desPath){
			if(mSourceFilePath == null || (mOperatorType != OP_COPY && mOperatorType != OP_CUT)){
			  return ;
			}
			// Gets the source's folder; for example, /sdcard/a.txt gives /sdcard.
			int pos = mSourceFilePath.lastIndexOf('/');
			String srcPath;
			if(pos >= 0){
				srcPath = mSourceFilePath.substring(0, pos);
			}else{
				srcPath = "/";
			}
			// Only a cut into the same folder is refused. A copy into the same folder is allowed,
			// and pasteFile then gives the copy a numbered name.
			if(mOperatorType == OP_CUT && srcPath.equalsIgnoreCase(desPath)){
				Toast.makeText(this, "目标文件夹不能相同", Toast.LENGTH_SHORT).show();
				return;
			}
			
			View view = getLayoutInflater().inflate(R.layout.paste_file_view_layout, null);
			mProgressBar = (ProgressBar)view.findViewById(R.id.wait_indicator);
			mProgressBar.setProgress(0);			
			
	        mPasteFileDialog = new UcDialog.UcDialogBuilder(this)
	    	.setView(view)
	    	.setSize(UCDLData.SCREEN_WIDTH - 16, -1)
	    	.setAutoDismissByTouch(false)
	    	.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
                  UCDLData.v("cancel paste file...");
                  mPasteCancel = true;
				}
			})
			.show();
	        
	        UCDLData.v("prepareing to start paste file thread...");
			// This thread writes mOperatorType and mSourceFilePath as well as the main thread, and
			// it reads mPasteCancel.
			new Thread(){
	        	@Override
				public void run() {
					super.run();
					UCDLData.v("prepareing to pasting file...");
					// The path is saved here because a cut clears mSourceFilePath before the
					// source file is deleted.
					String tmpPath = mSourceFilePath;
					int ret = pasteFile(mSourceFilePath, desPath, null, false);
					if(ret == 0){//ok
						// A cut is a copy followed by deleting the source, after which nothing is
						// pending. A copy stays pending, so the same file can be pasted again.
						if(mOperatorType == OP_CUT){
							mOperatorType = OP_NONE;
							mSourceFilePath = null;
							boolean result = CommonUtils.deleteFile(tmpPath);
							UCDLData.v("delete file["+result+"]:"+tmpPath);
						}
					}
					if(mPasteFileHanlder != null){
						 if(ret == 0){
							 Message msg = mPasteFileHanlder.obtainMessage();
							 msg.what = MSG_UPDATE_PASTE_PROGRESS;
							 msg.arg1 = 100;							 
							 mPasteFileHanlder.sendMessage(msg);
						 }else{
							// Any failure, a cancel included, clears the pending operation for
							// both copy and cut.
							mOperatorType = OP_NONE;
							mSourceFilePath = null;					  
							Message msg = mPasteFileHanlder.obtainMessage();
							msg.what = MSG_PASTE_FILE_FAIL;
							msg.arg1 = ret;
							mPasteFileHanlder.sendMessage(msg);
						 }
						
					}					 
				}
	        }.start();					
		}
		
		//@return 0: success; -1 -other;
		public int pasteFile(String srcFilePath, String desDir, String newFileName, boolean overwrite){
			try {
				File srcFile = new File(srcFilePath);
				if(!srcFile.exists()){
					return PASTE_ERR_SOURCE_NOT_FOUND;
				}
				String fileName = srcFilePath.substring(srcFilePath.lastIndexOf('/')+1);
				// An empty desDir makes charAt throw. The catch below turns that into
				// PASTE_ERR_OTHER.
				if(desDir.charAt(desDir.length()-1) != '/'){
					desDir = desDir+"/";
				}
				if(newFileName == null || newFileName.length() <= 0){
					newFileName = fileName;
				}
				String desPath = desDir+newFileName;
				if(mOperatorType == OP_CUT && srcFilePath.equalsIgnoreCase(desPath)){
					return PASTE_ERR_SAME_PATH;
				}
				File desFile = new File(desPath);
				// The numbered name is tried from 1 upward. For example, a.txt becomes a(1).txt,
				// then a(2).txt; notes becomes notes(1); .profile has its dot at index 0 and
				// becomes (1).profile.
				int pos = newFileName.lastIndexOf('.');
				if(desFile.exists() && !overwrite){				
					int suffix = 1;
					while(true){
						StringBuffer tmp = new StringBuffer(newFileName);
						if(pos < 0){
							tmp.append("("+suffix+")");
						}else{
						   tmp.insert(pos, "("+suffix+")");
						}
						desPath = desDir+tmp.toString();
						desFile = new File(desPath);
						if(!desFile.exists()){
							break;
						}else{
							suffix++;
						}
					}
				}
				FileInputStream fis = new FileInputStream(srcFile);
				// Opening the output stream creates the target file, or empties it if it already
				// exists, before the space check runs.
				FileOutputStream fos = new FileOutputStream(desFile);
				byte []buf = new byte[8*1024];//8k				
				// fileLen comes from available(). It is used both for the space check and as the
				// divisor for progress.
				long fileLen = fis.available();
				long writeNum = 0;
				int progress = 0;
				int lastProgress = 0;
				// Free space is read for UCDLData.mStorageType. If the file does not fit, both
				// streams are closed and the empty target just created is deleted.
				long leftSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
				if(fileLen > leftSize){
					fis.close();
					fos.close();
					desFile.delete();//delete the empty target file
					return PASTE_ERR_NO_SPACE;
				}else{
					int len;
					// A zero-length source skips the loop, which leaves an empty target and a
					// result of 0 unless the paste was cancelled.
					if(fileLen > 0){
						while(!mPasteCancel){
							len = fis.read(buf);							
							if(len == -1){
								break;
							}
							fos.write(buf, 0, len);
							writeNum += len;
							// For example, with fileLen 20000 and 8192-byte reads, progress goes
							// 40, 81, 100. A message is sent only when the whole percentage rises.
							progress = (int) (writeNum *100 / fileLen);//progress[0...100]
							if(progress > lastProgress){//do feedback
								lastProgress = progress;
								if(mPasteFileHanlder != null){
									 Message msg = mPasteFileHanlder.obtainMessage();
									 msg.what = MSG_UPDATE_PASTE_PROGRESS;
									 msg.arg1 = progress;
									 mPasteFileHanlder.sendMessage(msg);
								}
							}
						}
					}
					fis.close();
					fos.close();
					// A cancel deletes the partial target, so no half-written copy is left behind.
					if(mPasteCancel){
						UCDLData.v("cancel, delete dest file...");
						desFile.delete();
						return PASTE_ERR_CANCEL;
					}else{
						UCDLData.v("paste file ok");
						return 0;
					}
				}				
			} catch (Exception e) {
				  String msg = CommonUtils.getExceptionMsg(e);
				  UCDLData.e("paste file failed:"+msg);
			}
			return PASTE_ERR_OTHER;
		}
		
		/**
		 * A directory is listed itself, and a file is replaced by its parent folder. Null input or
		 * a null adapter does nothing.
		 */
		private void refreshDir(File file){
			if(file != null && file != null && mAdapter != null){
				File root;
				if(file.isDirectory()){
					root = new File(file.getAbsolutePath());
					mAdapter.setRoot(root);
				}else{
					mAdapter.setRoot(file.getParentFile());
				}
			}
		}

		@Override
		public void OnPrepareContextMenu(UcMenuBuilder builder) {
		      // Called each time before the context menu appears, so the paste item shows only
		      // while a copy or cut is pending.
		      if(mOperatorType == OP_NONE){
		    	  mContextMenuBuilder.removeMenuItem(ID_MENU_PASTE);
		      }else {
		    	  mContextMenuBuilder.addMenuItem(ID_MENU_PASTE, ID_MENU_PASTE, "粘贴", R.drawable.menu_icon_paste);
		      }
		}

		@Override
		public void onMenuItemClilcked(int id) {
			// The menu is dismissed first, for every id, even one no case handles.
			if(mContextMenu != null){
				mContextMenu.dismiss();
			}
			if(mSelectFileItem == null || mSelectFileItem.mFile == null){
				return;
			}
			switch(id){
				case ID_MENU_OPEN:{//打开					
					// A directory is opened by moving the listing into it; anything else is passed
					// to CommonUtils.openFile.
					if(mSelectFileItem != null && mSelectFileItem.mFile.isDirectory()){
						if(mAdapter != null){
							mAdapter.setRoot(mSelectFileItem.mFile);
						}
					}else{
						String path = mSelectFileItem.mFile.getAbsolutePath();
						CommonUtils.openFile(this, path);
					}	
				}
				break;
				
				case ID_MENU_PASTE:{//粘贴得到粘贴路径
					// Cleared here so that a cancel from an earlier paste does not stop this one.
					mPasteCancel = false;
					String desPath;
					// Pasting on a file puts the copy in that file's folder, and pasting on a
					// directory puts it inside that directory. A file with no parent falls back to
					// "/".
					if(mSelectFileItem.mFile.isFile()){
						desPath = mSelectFileItem.mFile.getParent();
						if(desPath == null){
							desPath = "/";
						}
					}else{
						desPath = mSelectFileItem.mFile.getAbsolutePath();
					}
					doPaste(desPath);
				}
				break;
				
				case ID_MENU_RENAME:{//重命名
					renameFile(mSelectFileItem.mFile);
				}
				break;
				
				case ID_MENU_COPY:{
					// Only regular files can be marked. A new copy or cut replaces whatever was
					// marked before.
					if(mSelectFileItem.mFile.isDirectory()){
						Toast.makeText(this, "只能复制文件", Toast.LENGTH_SHORT).show();
						break;
					}
					mOperatorType = OP_COPY;
					mSourceFilePath = mSelectFileItem.mFile.getAbsolutePath();
					Toast.makeText(this, "请选择目标文件夹", Toast.LENGTH_SHORT).show();
				}
				break;
				
				case ID_MENU_CUT:{
					if(mSelectFileItem.mFile.isDirectory()){
						Toast.makeText(this, "只能剪切文件", Toast.LENGTH_SHORT).show();
						break;
					}
					mOperatorType = OP_CUT;
					mSourceFilePath = mSelectFileItem.mFile.getAbsolutePath();
					Toast.makeText(this, "请选择目标文件夹", Toast.LENGTH_SHORT).show();
				}
				break;
				
				case ID_MENU_DELETE:{
					whetherDeleteFile( mSelectFileItem.mFile);
				}
				break;
				
				case ID_MENU_SNED_BY_BLUETOOTH:{
					// Only regular files are sent; choosing this on a directory does nothing.
					if(mSelectFileItem.mFile.isFile()){
						 Intent it = new Intent(this, BluetoothSendActivity.class);
						 it.putExtra("path", mSelectFileItem.mFile.getAbsolutePath());
						 startActivity(it);
					}
				}
				break;
			}
		}
		
		/**
		 * A touch-down on the frame itself hides it and consumes the event. The sort list added to
		 * the frame handles its own touches.
		 */
		private void initSortMenu(){
			  mMenuFrame = (RelativeLayout)findViewById(R.id.main_menu);
			  mMenuFrame.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean handled = false;
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mMenuFrame.setVisibility(View.GONE);
					    	handled = true;
					    }
					    return handled;
					}			  
				  });
		        mMainMenuBuilder = new UcMenuBuilder(this);    
		       
		        mMainMenuBuilder.setBackgroundRes(R.drawable.main_menu_bg);
		        mMainMenuBuilder.setSelectorRes(R.drawable.menu_selector);    
		       mMainMenuBuilder.setOnMenuItemClickListener(mOnMenuItemClickListener);
		        mMainMenuBuilder.addMenuItem(ID_MENU_SORT_BY_NAME, "按文件名", R.drawable.menu_icon_sort_by_name);  
		        mMainMenuBuilder.addMenuItem(ID_MENU_SORT_BY_TIME, "按时间", R.drawable.menu_icon_sort_by_time);  
		        mMainMenuBuilder.addMenuItem(ID_MENU_SORT_BY_SIZE, "按大小", R.drawable.menu_icon_sort_by_size);   
		        mMainMenuBuilder.addMenuItem(ID_MENU_SORT_BY_FORMAT, "按格式", R.drawable.menu_icon_sort_by_format);  
		        mMainMenuBuilder.setNumColumns(4);        
		      
				ViewGroup.LayoutParams  lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				 mMainMenuListView =	 mMainMenuBuilder.getListView();
				mMenuFrame.addView(mMainMenuListView, lp);
		
		        // Hidden at first; toggleMenuShowHide shows it.
		        mMenuFrame.setVisibility(View.GONE);
		}
		
		/**
		 * Sets visibility on the frame and on the list together. When showing, focus is requested
		 * so that key events reach the overlay.
		 */
		private void toggleMenuShowHide(){
			if(mMenuFrame.isShown()){
				mMenuFrame.setVisibility(View.GONE);
				mMainMenuListView.setVisibility(View.GONE);
			}else{
				mMenuFrame.setVisibility(View.VISIBLE);
				mMainMenuListView.setVisibility(View.VISIBLE);
				mMenuFrame.requestFocus();
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
				if(mMenuFrame.isShown()){//menu 菜单
					if(keyCode==KeyEvent.KEYCODE_BACK){
						toggleMenuShowHide();
						return true;
					}
					AbsListView lv = mMainMenuBuilder.getListView();
					boolean consumed = lv.onKeyDown(keyCode, event);
					if(consumed){
						return true;
					}
				}
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
						finish();
						return true;
				}	
				return super.onKeyDown(keyCode, event);
		}
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Mirrors onKeyDown, so the sort list receives the key-up that matches each key-down
			// it was given.
			if(mMenuFrame.isShown()){//menu 菜单		
				AbsListView lv = mMainMenuBuilder.getListView();
				boolean consumed = lv.onKeyUp(keyCode, event);
				if(consumed){
					return true;
				}
			}
			return super.onKeyUp(keyCode, event);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			 // Touches that no view consumed also close the overlay.
			 if(mMenuFrame.isShown()){				  
				  toggleMenuShowHide();
			    }
			return super.onTouchEvent(event);
		};

		@Override
		protected void onPause() {
			super.onPause();
			// Clears the top-bar message when the screen leaves the foreground.
			mTopBarMsgView.setText("");
		}
	
}
