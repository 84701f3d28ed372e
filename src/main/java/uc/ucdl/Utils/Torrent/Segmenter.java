package uc.ucdl.Utils.Torrent;

import java.util.ArrayList;
import java.util.List;

public class Segmenter {
	public static class BTFile
	{
		public boolean mSelectDownload = true;
		public long mStart = 0;
		public long mLen = 0;
		public long mCurRecv = 0;
		
		public String mPath = null; /*< Directory */
		public String mFileName = null;

		public boolean mIsDownloadFinish = false; /*< 是否下载完成 */
		
		public String mFilePathName = null; /*< mPath + "/" + mFileName, or mFileName alone */
		public String mBTUrl = null;
	};
	
	public static class BTFileSet
	{
		public long mTotalSize = 0; /*!< in bytes */
				
		public long mUL = 0; /*< bytes of Data uploaded */
		public long mDL = 0;
		public long mLeft = 0; /*< bytes left to download */
		
		public int mFilesNum = 0; /*!< num of BTFiles */
		public int mBlockSize = 0; /*< bytes to a (full) block */		

		public List<BTFile> mFileArray = new ArrayList<>(); /*!< list of files */
		public int mPiecesNum = 0; /*!< num of pieces in a set */
		public byte[] mHash = null; /*< hash value over all pieces */
		public BTPartialPiece mPartial = null; /*< list of partially downloaded pieces */
		public String mEncoding = null; /*< encoding, as given in torrent */
		
	};
	
	/**
	 * Not static, so creating one needs a Segmenter instance.
	 */
	public class BTPartialPiece
	{
		public BTPartialPiece mNext = null; /*< singly linked list */
		public int mPieceNumber;
		public int mNextByteReq = 0; /*< offset of the next byte which must be given to a peer */
		public int mIsDone = 0; /*< number of bytes which are already done */
		public char[] mBuffer = new char[1]; /*< actual data */
	};
		
	public static int btFileSet_AddFile(BTFileSet fs, String path, String fileName, long len)
	{
		// The count before the increment is the index the new file gets, so mFilesNum must stay
		// equal to mFileArray's size or the lookup of the previous file below goes wrong.
		int fileNum = fs.mFilesNum;
		fs.mFilesNum++;

		BTFile btFile = new BTFile();
		
		btFile = new BTFile();
		// Files under 30720 bytes are deselected but still add to the total size and to later
		// offsets.
		if( len < 30 * 1024 )	 /*< 不足30K则不下载 */
			btFile.mSelectDownload = false;
		
		btFile.mPath = path;
		btFile.mFileName = fileName;
		if( path != null )
			btFile.mFilePathName = path+"/"+fileName;
		else
			btFile.mFilePathName = fileName;

		btFile.mLen = len;		
		fs.mTotalSize += len; /*< 总长度是各文件的长度累加和 */
					
		/*< file with fileNum is appended to filearray */
		if( fileNum > 0 ){ /* file 0 starts at offset 0 */
			BTFile btFileTmp = fs.mFileArray.get(fileNum-1); //使用前一个file就能得到start位置
			// Files lie back to back in one byte stream: a first file of length 100 at start 0
			// puts the second at start 100.
			btFile.mStart = btFileTmp.mStart + btFileTmp.mLen;
		}
		fs.mFileArray.add(btFile);
		return 0;
	}
}
