/*
 * Downloads an image into a ".tmp" file under the save folder with a single-threaded DownloadTask,
 * then renames it to its final name. It returns true only when both the download and the rename
 * succeed.
 */
package uc.ucdl.Service;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ResImageDownloader {

	public static boolean downloadImage(String url, String savePath, String fileName) {
		boolean 		ret 	= false;
		
		// Both the final name and the temporary name are checked, because both are written under
		// the folder.
		if (!isInsideFolder(savePath, fileName) || !isInsideFolder(savePath, fileName + ".tmp")) {
			Log.e("UC.UCDL", "downloadImage() invalid file name");
			return ret;
		}
		
		DownloadTask 	dt		= 	new DownloadTask(url);
		dt.mFilePath = savePath;
		dt.mFileName = fileName + ".tmp";
		dt.setMaxThreadNum(1);
		dt.mTaskType = 2;
		DownloadTask.ThreadTask ti = new DownloadTask.ThreadTask();
		dt.getFirstBlock(ti);
		ret = dt.httpDownloadByGet(url, ti);
		if (ret) {
			File f1 = new File(dt.mFilePath + dt.mFileName);
			File f2 = new File(dt.mFilePath + fileName);
			// File.renameTo reports failure as false, not as an exception, and that false becomes
			// the result.
			ret = f1.renameTo(f2);
			if (!ret) {
				Log.e("UC.UCDL", "downloadImage() rename file fail");
			}
		}
		return ret;
	}	

	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder + fileName).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
