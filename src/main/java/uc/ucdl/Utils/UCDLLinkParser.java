/*
 * Reads a .ucdllink XML file with the JDK DOM parser into a UCDLLink that holds the shared
 * description, one entry per file element and the sum of their sizes. parse builds the whole
 * result in a local object and assigns mUCDLLink only on success, so a failed parse leaves any
 * earlier result in place.
 */
package uc.ucdl.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * .ucdllink文件解析器
 * 
 * 文件格式(XML):
 * <pre>
 * &lt;ucdllink filedesc="描述"&gt;
 *     &lt;file filename="名称" filesize="字节数" desc="说明" version="版本" format="扩展名"
 *           pubtime="发布时间" selectdownload="1"&gt;
 *         &lt;res url="下载地址"/&gt;
 *     &lt;/file&gt;
 *     ...
 * &lt;/ucdllink&gt;
 * </pre>
 * selectdownload为1时该文件初始为选中; 缺少的属性为空字符串, filesize缺少时为0
 */
public class UCDLLinkParser {

	public static class UCDLLinkResElem {
		public String mUrl;
	}

	public static class UCDLLinkFileElem {
		public boolean mSelectDownload;
		public String mFileName;
		public String mDesc;
		public String mVersion;
		public String mFormat;
		public String mPubTime;
		public long mFileSize;
		/**
		 * Always allocated, so mResElem is never null; its mUrl stays null when the file element
		 * has no res child.
		 */
		public UCDLLinkResElem mResElem = new UCDLLinkResElem();
	}

	public static class UCDLLink {
		public String mFileDesc;
		public ArrayList<UCDLLinkFileElem> mFileArray = new ArrayList<UCDLLinkFileElem>();
		/**
		 * Sum of the entries' mFileSize values; entries without a filesize add 0.
		 */
		public long mTotalFileSize;
	}

	public UCDLLink mUCDLLink;

	/**
	 * 解析指定路径的文件, 文件不存在或格式错误时返回false
	 */
	public boolean parse(String path) {
		// A null path, a missing file or a directory fails before any parsing starts.
		if (path == null || !new File(path).isFile()) {
			return false;
		}

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(new File(path));
			Element root = dom.getDocumentElement();

			UCDLLink link = new UCDLLink();
			link.mFileDesc = root.getAttribute("filedesc");

			// getElementsByTagName searches all descendants, so file elements at any depth are
			// counted, in document order.
			NodeList files = root.getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element e = (Element) files.item(i);
				UCDLLinkFileElem file = new UCDLLinkFileElem();
				file.mFileName = e.getAttribute("filename");
				file.mDesc = e.getAttribute("desc");
				file.mVersion = e.getAttribute("version");
				file.mFormat = e.getAttribute("format");
				file.mPubTime = e.getAttribute("pubtime");
				// Only the exact text 1 selects the file; DOM returns an empty string for a
				// missing attribute, which gives false.
				file.mSelectDownload = "1".equals(e.getAttribute("selectdownload"));
				String size = e.getAttribute("filesize");
				// A non-numeric size throws NumberFormatException, which is caught below, so the
				// whole file is rejected.
				file.mFileSize = size.length() > 0 ? Long.parseLong(size) : 0;

				Element res = (Element) e.getElementsByTagName("res").item(0);
				if (res != null) {
					file.mResElem.mUrl = res.getAttribute("url");
				}

				// Two files of 100 and 250 bytes give a total of 350.
				link.mTotalFileSize += file.mFileSize;
				link.mFileArray.add(file);
			}

			mUCDLLink = link;
			return true;
		} catch (Exception e) {
			UCDLData.e("UCDLLinkParser.parse() error:" + CommonUtils.getExceptionMsg(e));
			return false;
		}
	}
}
