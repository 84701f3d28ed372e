/*
 * Downloads one URL into a named file under a folder. It blocks the calling thread while a
 * single-threaded DownloadTask does the transfer, and returns whether it succeeded. A null or
 * empty folder, or a name that resolves outside it, returns false without downloading.
 */
package uc.ucdl.Service;

import java.io.File;
import java.io.IOException;

public class FileSynDownloader {

	public static boolean download(String url, String savePath, String fileName) {
		boolean 		ret 	= false;
		
		if (savePath != null && savePath.length() > 0 && isInsideFolder(savePath, fileName)) {
			DownloadTask 	dt	= new DownloadTask(url);
			dt.mFilePath = savePath;
			dt.mFileName = fileName;
			dt.setMaxThreadNum(1);
			dt.mTaskType = 1;
			dt.beforeStart();
			DownloadTask.ThreadTask ti = new DownloadTask.ThreadTask();
			dt.getFirstBlock(ti);
			dt.setCmdForSynDownloading(1);
			ret = dt.httpDownloadByGet(url, ti);
			if (ret) {
				dt.renameTrueFile();
			}
		}
			
		return ret;
	}	

	/**
	 * Both paths are made canonical, so ".." parts are resolved. savePath is joined directly to
	 * the name, so it needs a trailing separator. An empty name resolves to the folder itself and
	 * gives false.
	 */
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
