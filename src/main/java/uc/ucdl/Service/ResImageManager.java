/*
 * Keeps a local folder of resource images on the SD card in step with catalog data. The
 * constructor makes sure the folder exists and records the files already in it. updateResImage
 * maps image IDs taken from URL parameters to their URLs and queues missing normal images. A
 * low-priority thread then optionally deletes files no longer referenced and downloads the queue,
 * sending a messager notice per batch. Static fetchImage helpers download one image on demand and
 * report to a receiver.
 */
package uc.ucdl.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uc.ucdl.Protocol.UcdlSyncHandler;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;

public class ResImageManager {
	public static final int	IMG_NORMAL				= 0;
	public static final int	IMG_LARGER				= 1;
	
	private static final String SAVE_PATH = "/.ucdlres/";
	public static final String IMAGE_2_SUFFIX = "_2";
	public  static String mSavePath = UCDLData.mSdcardPath + SAVE_PATH;
	public  static String getImageFilePath(String filename) {return mSavePath + filename;}
	public  static String getImageFilePath(int id) {return mSavePath + id;}
	public  static String getImage2FilePath(int id) {return mSavePath + id + IMAGE_2_SUFFIX;}
	
	public interface ResImageReceiver {
		void notifyImageDownloadFinish(boolean result);
		void notifyImage2DownloadFinish(boolean result);
	}
	
	private ArrayList<String> mFiles;
	private HashMap<String, String> mFileUrl;
	private UCDLMessager mMessager;
	private HashMap<String, String> mArrayToDownload;
	private boolean	 mShouldDelFile;
	
	public ResImageManager(UCDLMessager messager) {
		mMessager	=	messager;
		File 		f	=	new File(mSavePath);
		mFiles			=	new ArrayList<String>();
		mFileUrl 		= 	new HashMap<String, String>();
		mArrayToDownload = 	new HashMap<String, String>();
		// A plain file in the folder's place is deleted so the directory can be created.
		if (f.exists() && f.isDirectory() == false) {
			f.delete();
		}
		
		if (f.exists() == false) {
			f.mkdirs();
		}
		else {
			// listFiles returns null on I/O error, and then no names are recorded.
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile())
						mFiles.add(file.getName());
				}
			}
		}
	}
	
	public 	void updateResImage(List<UcdlSyncHandler.CatalogInfo> catas, boolean shouldDelFile) {
		if (catas == null || catas.size() == 0)
			return;
		
		mShouldDelFile = shouldDelFile;
		mFileUrl.clear();
		
		for (UcdlSyncHandler.CatalogInfo ci : catas) {
			if (ci.mResourceInfos == null || ci.mResourceInfos.size() == 0)
				continue;
			for (UcdlSyncHandler.ResourceInfo ri : ci.mResourceInfos) {
				if (ri.hasImageUrl()) {				
					// The file name is the imgID parameter of the URL. Entries without one are
					// ignored.
					String 	id = NetUtils.getValueByKeyFromUrl(ri.mImageUrl, "imgID", null);
					if (id != null && id.length() > 0) {
						mFileUrl.put(id, ri.mImageUrl);
						
						// Files already on disk, or already queued, are not queued again.
						if (mFiles.contains(id) == false && mArrayToDownload.containsKey(id) == false) {
							mArrayToDownload.put(id, ri.mImageUrl);
						}
					}
				}
				// Large images are recorded only in mFileUrl. This protects their files from the
				// deletion pass, but they are never queued here.
				if (ri.hasImageUrl2()) {
					String 	id = NetUtils.getValueByKeyFromUrl(ri.mImageUrl2, "bigimgID", null);
					if (id != null && id.length() > 0) {
						mFileUrl.put(id, ri.mImageUrl2);
					}
				}
			}
		}
	
		DownloadResImageThread t = new DownloadResImageThread();
		t.start();
	}
	
	private class DownloadResImageThread extends Thread {
		
		public DownloadResImageThread() {
			super();
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run() {
			// Any recorded file whose name is absent from this round's ID map is deleted.
			if (mShouldDelFile) {
				int size = mFiles.size();
				for (int i = 0; i < size; i++) {			
					String fileName = mFiles.get(i);
					if (mFileUrl.containsKey(fileName) == false) {
						File file = new File(mSavePath + fileName);
						file.delete();
						UCDLData.i("file:" + fileName + " deleted!");
					}
				}	
			}
			
				
			Iterator<Map.Entry<String, String>> it = mArrayToDownload.entrySet().iterator();
			int cnt = 0;
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (FileSynDownloader.download(entry.getValue(), mSavePath, entry.getKey())) {
					cnt++;
					// A notice goes out after every sixth success and the count resets. With 13
					// successes, notices follow the 6th and 12th, and one more comes after the
					// loop for the last.
					if (cnt > 5) {
						cnt = 0;
						mMessager.sendMessage(UCDLMessager.MSG_RES_IMG_DOWNLOAD_DONE);
					}
				}
			}
			
			// Sends a final notice for leftover successes that did not reach a full batch. Failed
			// downloads never count.
			if (cnt > 0) {
				mMessager.sendMessage(UCDLMessager.MSG_RES_IMG_DOWNLOAD_DONE);
			}
		}
	}

	/**
	 * Downloads on a new thread. The receiver is called on that thread, and type picks which
	 * callback it gets.
	 */
	public final static void fetchImage(final int type, final String fileName, final String url, final ResImageReceiver recv) {
		new Thread() {
			public void run() {
				boolean ret = FileSynDownloader.download(url, mSavePath, fileName);
				if (recv != null) {
					if (type == IMG_NORMAL)
						recv.notifyImageDownloadFinish(ret);
					else
						recv.notifyImage2DownloadFinish(ret);
				}
			}
		}.start();
	}
	
	/*
	 * 下载新闻缩略图
	 * id 新闻ID为了保存文件
	 * url 下载图片的url
	 * recv 下载结果通知类
	 */
	public static void fetchImage(int id, final String url, final ResImageReceiver recv) {
		String fileName;
		String imgID = NetUtils.getValueByKeyFromUrl(url, "imgID", null);
		// Example: a URL with imgID=123 saves as "123". Without the parameter, id 7 saves as "7".
		if (imgID == null || imgID.length() <= 0)
			imgID = "" + id;
		
		fileName = imgID;
		fetchImage(IMG_NORMAL, fileName, url, recv);
	}
	
	/*
	 * 下载新闻放大图
	 * id 新闻ID
	 * url 下载图片的url
	 * recv 下载结果通知类
	 */
	public static void fetchImage2(int id, final String url, final ResImageReceiver recv) {
		String fileName;
		String imgID = NetUtils.getValueByKeyFromUrl(url, "bigimgID", null);
		// Example: without a bigimgID parameter, id 7 saves as "7_2".
		if (imgID == null || imgID.length() <= 0)
			imgID = id + IMAGE_2_SUFFIX;
		
		fileName = imgID;
		fetchImage(IMG_LARGER, fileName, url, recv);
	}
}
