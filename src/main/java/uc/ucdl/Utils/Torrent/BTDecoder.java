/*
 * Decodes a bencoded torrent file into a tree of BTParserType nodes, then extracts the download
 * name, the file list and the total size. parse drives the work: loadFile reads the whole file
 * into a BTStream_t, benc_GetBTObj descends recursively by the first byte of each value, and parse
 * then reads fixed key paths such as info/name and info/files from the tree. The recursive readers
 * share the mRetObj scratch object, so each caller must take mResultObj or mResultInt right after
 * the call that set it, before the next read overwrites it. Names are decoded with the torrent's
 * own encoding key if it has one, otherwise with a guess that judgeEncoding refines name by name.
 */
package uc.ucdl.Utils.Torrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

public class BTDecoder
{
	/**
	 * One tracker entry; addTrackerUrl fills these in array order.
	 */
	public class TrackerInfo
	{
		String mTrackerUrl = null;
		int mTrackerUrlRank = 0;
	}
	
	/**
	 * Out-parameter holder: mResultInt carries the byte count from btStream_ScanBreak and
	 * mResultObj carries the node decoded by benc_GetBTObj.
	 */
	public class ResultObj
	{
		long mResultInt = 0;
		String mResultStr = null;
		Object mResultObj = null;
	}

	/**
	 * Root of the decoded tree, set by parse once the top-level value decodes.
	 */
	BTParserType.BTObject mBTObj = null;
	BTStream_t mBTStream = null;
	/**
	 * Shared scratch result reused by every nested decode call; its contents are valid only until
	 * the next call.
	 */
	ResultObj mRetObj = new ResultObj();
	
	public final static int BT_TRACKER_MAX_CNT = 10;
	public final static int BT_TRACKER_URL_LEN = 1024;
	/**
	 * Cap on a single bencoded string; benc_GetBTString rejects lengths at or above 8 MiB before
	 * it allocates.
	 */
	public final static int MAXSTRING = (8 * 1024 * 1024);
	public final static int MAX_FILE_PATH_LEN = 256;
	public final static int SHA_DIGEST_LENGTH = 20;
	public final static int SHA_DIGEST_HEX_LENGTH = (SHA_DIGEST_LENGTH * 3 + 1);
	
	public int mTrackerCnt = 0;
	/**
	 * Fixed capacity of ten; slots at or past mTrackerCnt stay null.
	 */
	public TrackerInfo mTrackerInfoArray[] = new TrackerInfo[BT_TRACKER_MAX_CNT];
	public long mTotalFileSize = 0;
	/**
	 * Receives one entry for each real file from parse; padding files are left out.
	 */
	public Segmenter.BTFileSet mDownloadFileSet = new Segmenter.BTFileSet();
	public byte mInfoHash[] = new byte[SHA_DIGEST_LENGTH];
	public String mEncoding = null;
	/**
	 * Charset used for names when the torrent has no encoding key; judgeEncoding may replace it,
	 * and parse copies it into mEncoding at the end.
	 */
	private String mGuessEncoding = "UTF-8";
	
	/**
	 * 0 on success or a negative code set by parse; -10 marks a required field that is missing or
	 * unusable.
	 */
	public int mResult = 0;
	public String mBTName = null;
	
	/**
	 * Returns -1 without storing anything when url is null or all ten slots are used; otherwise it
	 * appends the entry and returns 0.
	 */
	int addTrackerUrl(String url, int rank)
	{
		if (url == null || mTrackerCnt >= BT_TRACKER_MAX_CNT)
			return -1;
		
		mTrackerInfoArray[mTrackerCnt] = new TrackerInfo();
		mTrackerInfoArray[mTrackerCnt].mTrackerUrlRank = rank;
		mTrackerInfoArray[mTrackerCnt].mTrackerUrl = url;
		mTrackerCnt++;
		return 0;
	}
	
	/**
	 * Returns null for null content, and also when the charset name is not supported, because the
	 * exception is swallowed.
	 */
	static String getStringByBytes(byte []content, String encoding)
	{
		String ret = null;
		
		if (content == null)
			return ret;

        try 
        {
        	ret = new String(content, encoding);
        } 
        catch (Exception e) 
        {
            
        }
        
		return ret;
	}
	
	/**
	 * Points the cursor at the start of buf; always returns 0.
	 */
	int btStream_Init(BTStream_t btStream, byte [] buf)
	{
		btStream.mCur = 0;
		btStream.mBuf = buf;
		btStream.mMax = buf.length;
		return 0;
	}
	
	//return = -1: reach end
	int btStream_Peek(BTStream_t btStream)
	{
		// Does not advance the cursor, so callers can branch on the next type marker before the
		// matching reader consumes it.
		if (btStream.mCur >= btStream.mBuf.length)
			return -1;
		
		return (int)btStream.mBuf[btStream.mCur];
	}

	//ret: 0-succ, other-fail
	int btStream_Read(BTStream_t btStream, byte [] buf)
	{
		int ret = 0;
		
		// All or nothing: if fewer than buf.length bytes remain, nothing is copied and the cursor
		// stays where it was.
		if ((btStream.mCur + buf.length) > btStream.mBuf.length)
		{
			ret = -1;
		}
		else
		{
			System.arraycopy(btStream.mBuf, btStream.mCur, buf, 0, buf.length);
			btStream.mCur += buf.length;
			ret = 0;
		}
		
		return ret;
	}

    //ret: 0-succ, other-fail; retObj.mResultInt: number of scanned bytes
	int btStream_ScanBreak(BTStream_t btStream, String cSet, String bSet, byte [] buf, ResultObj retObj)
	{
		int ret = 0;
		int len = 0;
		byte []s = new byte[1];
    	
		// The loop reads one byte at a time, so the terminator from bSet is consumed before the
		// break and is never stored; a byte in neither set returns 1. If buf fills before a
		// terminator appears, the method returns 0 with len equal to buf.length and the next byte
		// still unread.
		for (len=0; len<buf.length; len++)
		{
			ret = btStream_Read(btStream, s);
			if (ret != 0)
				return ret;
		
			if (bSet.indexOf((char)s[0]) >= 0)
				break;

			if (cSet.indexOf((char)s[0]) < 0)
				return 1;

			buf[len] = s[0];
		}
		
		retObj.mResultInt = len;
		return 0;
	}

	//ret: 0-succ, other-fail
	int benc_getBTInt(BTStream_t btStream, BTParserType.BTInteger btInt)
	{
		int ret = 0;
		byte c[] = new byte[1];
		byte buf[] = new byte[25];

		ret = btStream_Read(btStream, c);
		if (ret != 0)
			return ret;
		    
		// Example: for i-42e the i is checked here, the scan stores -42, consumes the e and
		// reports 3 bytes, and parseLong yields -42.
		if (c[0] != 'i')
		{
			ret = 1;
			return ret;
		}

		//extract digits
		ret = btStream_ScanBreak(btStream, "-0123456789", "e", buf, mRetObj);
		if (ret != 0)
			return ret;

		// Copies exactly the scanned bytes, because the rest of buf is zero padding that parseLong
		// would reject.
		byte []data = new byte[(int)mRetObj.mResultInt];
		System.arraycopy(buf, 0, data, 0, (int)mRetObj.mResultInt);
		// The hibyte constructor maps each byte to a char with a zero high byte, which is enough
		// for ASCII digits; a malformed number makes parseLong throw, and parse catches that.
		String tmp = new String(data, 0);
		btInt.mVal = Long.parseLong(tmp);

		ret = 0;

		return ret;
	}


	//ret: 0-succ, other-fail
	int benc_GetBTString(BTStream_t btStream, BTParserType.BTString btStr)
	{
		int ret = 0;
		int strLen = 0;
		// The length prefix can hold at most ten digits, the size of this buffer.
		byte []buf = new byte[10];
		byte []strBuf = null;
		byte []data;
		String sTmp;

		// Example: for 4:spam the scan stores 4 and consumes the colon, then the next four bytes
		// become the string.
		ret = btStream_ScanBreak(btStream, "0123456789", ":", buf, mRetObj);
		if (ret != 0)
			return ret;

		data = new byte[(int)mRetObj.mResultInt];
		System.arraycopy(buf, 0, data, 0, (int)mRetObj.mResultInt);
		sTmp = new String(data);
		strLen = Integer.parseInt(sTmp);
		if (strLen >= MAXSTRING) 
		{
			ret = -1;
			return ret;
		}

		// A zero length gives an empty buffer without reading; the digit-only scan yields no sign,
		// but a negative length is still rejected here.
		strBuf = new byte[strLen];
		if (strLen > 0)
			ret = btStream_Read(btStream, strBuf);
		else if (strLen < 0)
			ret = -1;
		else
		{
			ret = 0;
		}
		if (ret != 0)
			return ret;

		BTParserType.btString_SetBuf(btStr, strBuf);
		ret = 0;

		return ret;
	}

	
	//ret: 0-succ, other-fail
	int benc_getBTList(BTStream_t btStream, BTParserType.BTList btList)
	{
		int ret = 0;
		int c;
		byte []buf = new byte[1];
		BTParserType.BTObject btObj;

		ret = btStream_Read(btStream, buf);
		if (ret != 0)
			return ret;

		if (buf[0] != 'l') 
		{
			ret = 1;
			return ret;
		}

		// Peek returns -1 at the end of the data, which is not 'e', so a truncated list reaches
		// benc_GetBTObj, fails there, and makes this method return 1.
		for (c = btStream_Peek(btStream); c != 'e'; c = btStream_Peek(btStream))
		{
			if (benc_GetBTObj(btStream, mRetObj) != 0)
			{
				ret = 1;
				return ret;
			}
			// Read mResultObj at once, because the shared mRetObj is overwritten when the next
			// element is decoded.
			btObj = (BTParserType.BTObject)mRetObj.mResultObj;
			
			BTParserType.btList_Add(btList, btObj);
		}

		//consume 'e'
		ret = btStream_Read(btStream, buf);
		ret = (ret != 0) ? ret : ((buf[0] == 'e') ? 0 : 1);

		return ret;
	}

	
	//ret: 0-succ, other-fail
	int benc_GetBTObj(BTStream_t btStream, ResultObj retObj)
	{
		int ret = 0;
		int c;

		c = btStream_Peek(btStream);
		// -1 from Peek means no bytes remain.
		if (c < 0)
		{
			ret = -1;
			return ret;
		}

		// The first byte picks the reader: d, i and l are type markers, a digit starts a
		// length-prefixed string, and any other byte fails with -1.
		switch (c)
		{

		case 'd': /* dictionary */
		{
			BTParserType.BTDict btDict = BTParserType.btDict_Create();

			ret = benc_GetDict(btStream, btDict);
			if (ret != 0)
				break;

			// On failure retObj.mResultObj is left holding whatever value it had before.
			retObj.mResultObj = btDict;
			break;	
		}

		case 'i': /* integer */
		{
			BTParserType.BTInteger  btInt = new BTParserType.BTInteger();
			ret = benc_getBTInt(btStream, btInt);
			if (ret != 0)
				break;
		
			retObj.mResultObj = btInt;
			break;
		}

		case 'l': /* list */
		{
			BTParserType.BTList btList = BTParserType.btList_Create();
			ret = benc_getBTList(btStream, btList);
			if (ret != 0)
				break;
			
			retObj.mResultObj = btList;
			break;
		}

		default:
		{
			if (c >= '0' && c <= '9')
			{
				BTParserType.BTString btStr = BTParserType.btString_Create();
			
				ret = benc_GetBTString(btStream, btStr);
				if (ret != 0)
					break;

				retObj.mResultObj = btStr;
				break;
			}

			ret = -1;
			break;
		}
		}

		return ret;
	}
	
	//ret: 0-succ, other-fail
	int benc_GetDict(BTStream_t btStream, BTParserType.BTDict btDict)
	{
		int ret = 0;
		int c;
		byte []buf = new byte[1];
		BTParserType.BTObject btObj;

		ret = btStream_Read(btStream, buf);
		if (ret != 0)
			return ret;

		if (buf[0] != 'd') 
		{
			ret = 1;
			return ret;
		}

		for (c = btStream_Peek(btStream); c != 'e'; c = btStream_Peek(btStream))
		{
			BTParserType.BTString btStr = BTParserType.btString_Create();
			// Dictionary keys must be strings; a key starting with any other byte fails the digit
			// scan, and the dictionary returns that error.
			ret = benc_GetBTString(btStream, btStr);
			if (ret != 0)
				return ret;
				
			ret = benc_GetBTObj(btStream, mRetObj);
			if (ret != 0)
				return ret;
			btObj = (BTParserType.BTObject)mRetObj.mResultObj;
			
			// btDict_Add keeps the keys sorted and refuses a duplicate, which fails the whole
			// dictionary with 1.
			ret = BTParserType.btDict_Add(btDict, btStr, btObj);
			if (ret != 0)
			{
				ret = 1;
				return ret;
			}
		}

		//consume 'e'
		ret = btStream_Read(btStream, buf);
		ret = (ret != 0) ? ret : ((buf[0] == 'e') ? 0 : 1);

		return ret;
	}


    /**
     * Reads the whole file into mBTStream; returns -1 for a missing path or any exception, -2 for
     * an empty file, -3 if the read reports end of stream, and -4 if stream setup fails.
     */
    int loadFile(String filePath)
    {
    	int ret = 0;
    	
    	if (filePath == null || filePath.length() <= 0)
    	{
    		ret = -1;
    		return ret;
    	}
    	
    	try
    	{
	    	// do/while(false) lets each failure break straight to the shared return.
	    	do
	    	{
	        	File file = new File(filePath); 
	        	if(!file.exists())
	        	{
	        		ret = -1;
	        		break;
	        	}
	
	        	FileInputStream fis = new FileInputStream(file);
	            // available() is taken as the file length, and a single read fills the buffer.
	            int fileSize = fis.available();
	            if (fileSize <= 0)
	            {
	            	fis.close();
	            	ret = -2;
	            	break;
	            }
	            
	            byte[] content = new byte[fileSize];
	            int readnum = fis.read(content, 0, fileSize);
	            if (readnum < 0)
	            {
	            	fis.close();
	            	ret = -3;
	            	break;
	            }
	            
	            mBTStream = new BTStream_t();
	            if (btStream_Init(mBTStream, content) != 0)
	            {
	            	fis.close();
	            	mBTStream = null;
	            	ret = -4;
	            	break;
	            }
	            fis.close();
	    	}
	    	while (false);
    	}
    	catch (Exception e)
    	{
    		ret = -1;
    	}
    	
    	return ret;
    }
    
    /**
     * Returns 0 on success, the loadFile code if loading fails, -1 for a decode failure or a
     * thrown exception, and -10 when a required info field is missing or a name would leave the
     * download folder.
     */
    public int parse(String torrentFile)
    {
    	int ret;

    	try
    	{
	    	ret = loadFile(torrentFile);
	    	if (ret != 0)
	    		return ret;
	    	
	    	mResult = 0;
	    	// Guards against a stream that loadFile did not fill.
	    	if (mBTStream == null || mBTStream.mBuf == null || mBTStream.mBuf.length <= 0)
	    	{
	    		mResult = -1;
	    		ret = mResult;
	    		return ret;
	    	}
	    	
	    	ret = benc_GetBTObj(mBTStream, mRetObj);
	    	if (ret != 0)
	    	{
	    		mResult = -1;
	    		// Even after a decode failure, mEncoding gets the current guess, so callers still
	    		// see a charset name.
	    		if (mEncoding == null)
	    		{
	    			mEncoding = mGuessEncoding;
	    		}
	    		ret = mResult;
	    		return ret;
	    	}
	    	mBTObj = (BTParserType.BTObject)mRetObj.mResultObj;
	
	    	// A root-level encoding string, if present, overrides guessing for every name below
	    	// and is passed on to the file set.
	    	BTParserType.BTObject btObjTmp = BTParserType.btObject_Val(mBTObj, "encoding".getBytes());
	    	BTParserType.BTString btStr = BTParserType.btString_Cast(btObjTmp);
	    	if (btStr != null)
	    	{
	    		mEncoding = new String(btStr.mBuf);
	    		mDownloadFileSet.mEncoding = mEncoding;
	    	}
	    	
	    	// Whether info/length is present selects single-file mode; if it is absent, the
	    	// multi-file branch below runs.
	    	BTParserType.BTInteger btIntLen = BTParserType.btInteger_Cast(BTParserType.btObject_Val(mBTObj, "info/length".getBytes()));
	    	
	    	BTParserType.BTString btStrHashData = BTParserType.btString_Cast(BTParserType.btObject_Val(mBTObj,
					"info/pieces".getBytes()));
	    	// pieces and piece length are required, though only their presence is checked here.
	    	if (btStrHashData == null)
	    	{
	    		mResult = -10;
	    		ret =mResult;
	    		return ret;
	    	}

	    	BTParserType.BTInteger btPieceLen = BTParserType.btInteger_Cast(BTParserType.btObject_Val(mBTObj, "info/piece length".getBytes()));
	    	if (btPieceLen == null)
	    	{
	    		mResult = -10;
	    		ret =mResult;
	    		return ret;
	    	}

	    	if (btIntLen == null)
	    	{
	    		BTParserType.BTString btStrDir = BTParserType.btString_Cast(BTParserType.btObject_Val(mBTObj, "info/name".getBytes()));
	    		if (btStrDir == null)
	    		{
	    			mResult = -10;
	    			ret =mResult;
	    			return ret;
	    		}
	
	    		if (mEncoding != null)
	    			mBTName = getStringByBytes(btStrDir.mBuf, mEncoding);
	    		else
	    		{
	    			// Without a declared encoding, judgeEncoding may update mGuessEncoding from
	    			// these bytes before they are decoded.
	    			judgeEncoding(btStrDir.mBuf);
	    			mBTName = getStringByBytes(btStrDir.mBuf, mGuessEncoding);
	    		}
	    		if (escapesFolder(mBTName))
	    		{
	    			mResult = -10;
	    			ret =mResult;
	    			return ret;
	    		}
	
	    		BTParserType.BTList btFiles = BTParserType.btList_Cast(BTParserType.btObject_Val(mBTObj, "info/files".getBytes()));
	    		if (btFiles == null)
	    		{
	    			mResult = -10;
	    			ret =mResult;
	    			return ret;
	    		}
	    		
	    		int num = btFiles.mObjArr.size();
	    		
	    		for (int i=0; i<num; i++)
	    		{
	    			BTParserType.BTInteger btFileSize = BTParserType.btInteger_Cast(BTParserType.btObject_Val(btFiles.mObjArr.get(i),
	    					"length".getBytes()));
	    			if (btFileSize == null)
	    			{
	    				mResult = -10;
	    				ret =mResult;
	    				return ret;
	    			}
	
	    			BTParserType.BTList btFilePath = BTParserType.btList_Cast(BTParserType.btObject_Val(btFiles.mObjArr.get(i), "path".getBytes()));
	    			if (btFilePath == null)
	    			{
	    				mResult = -10;
	    				ret =mResult;
	    				return ret;
	    			}
	
	    			// The last path element is the file name and the earlier ones are directories.
	    			// Example: name album with path [cd1, a.mp3] gives filePath album/cd1 and
	    			// sFileName a.mp3. An empty path list makes get(-1) throw, and parse returns
	    			// -1.
	    			int len = btFilePath.mObjArr.size();
	    			String sFileName;
	    			
		    		BTParserType.BTString btStrTmp = BTParserType.btString_Cast(btFilePath.mObjArr.get(len-1));
		    		if (mEncoding != null)
		    			sFileName = getStringByBytes(btStrTmp.mBuf, mEncoding);
		    		else
		    		{
		    			judgeEncoding(btStrTmp.mBuf);
		    			sFileName = getStringByBytes(btStrTmp.mBuf, mGuessEncoding);
		    		}	
		    		
		    		// Padding entries are skipped before the escape check and before the size is
		    		// added, so they appear neither in mTotalFileSize nor in the file set.
		    		if (sFileName.indexOf("_____padding_file_") >= 0)
		    			continue;
		    		
		    		// Each element is checked on its own; because escapesFolder rejects separators
		    		// and dot names, joining the elements with '/' cannot climb out of mBTName.
		    		if (escapesFolder(sFileName))
		    		{
		    			mResult = -10;
		    			ret =mResult;
		    			return ret;
		    		}
		    		
		    		String filePath = mBTName;
	    			for (int j=0; j<len-1; j++) 
	    			{
	    				btStrTmp = BTParserType.btString_Cast(btFilePath.mObjArr.get(j));
	    				String dirName;
	    	    		if (mEncoding != null)
	    	    		{
	    	    			dirName = getStringByBytes(btStrTmp.mBuf, mEncoding);
	    	    		}
	    	    		else
	    	    		{
	    	    			judgeEncoding(btStrTmp.mBuf);
	    	    			dirName = new String(btStrTmp.mBuf, mGuessEncoding);
	    	    		}
	    	    		if (escapesFolder(dirName))
	    	    		{
	    	    			mResult = -10;
	    	    			ret =mResult;
	    	    			return ret;
	    	    		}
	    	    		filePath += "/" + dirName;
	    			}
	    			
	    			// Sizes are summed in a long, so totals above 2 GiB are kept.
	    			mTotalFileSize += btFileSize.mVal;
	    			Segmenter.btFileSet_AddFile(mDownloadFileSet, filePath, sFileName, btFileSize.mVal);
	    		}
	    	}
	    	else 
	    	{
	    		BTParserType.BTString btFile = BTParserType.btString_Cast(BTParserType.btObject_Val(mBTObj, "info/name".getBytes()));
	    		if (btFile == null)
	    		{
	    			mResult = -10;
	    			ret =mResult;
	    			return ret;
	    		}
	    		
	    		if (mEncoding != null)
	    		{
	    			mBTName = getStringByBytes(btFile.mBuf, mEncoding);
	    		}
	    		else
	    		{
	    			// Without a declared encoding, the single-file name uses the platform default
	    			// charset, not the guess.
	    			mBTName = new String(btFile.mBuf);
	    		}

	    		if (escapesFolder(mBTName))
	    		{
	    			mResult = -10;
	    			ret =mResult;
	    			return ret;
	    		}

	    		String fileName = new String(mBTName);   		

	    		mTotalFileSize += btIntLen.mVal;
	    		// A null directory places the single file at the top level.
	    		Segmenter.btFileSet_AddFile(mDownloadFileSet,  null, fileName, btIntLen.mVal);
	    	}
    	}
    	catch (Exception e)
    	{
    		// Exceptions return -1 directly and leave mResult and mEncoding as they were.
    		return -1;
    	}

    	// On success without a declared encoding, the last guess becomes mEncoding for callers.
    	if (mEncoding == null)
    	{
    		mEncoding = mGuessEncoding;
    	}

    	ret = mResult;
    	return ret;
    }
    
    // a path element must name an entry inside its parent folder
    private static boolean escapesFolder(String name)
    {
    	if (name == null)
    		return false;
    	return name.equals(".") || name.equals("..")
    			|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0;
    }
    
    // picks the first encoding whose decode/encode round trip keeps the byte length
    private void judgeEncoding(byte[] charBuf)
    {
    	if (charBuf == null || charBuf.length <= 0)
    		return;
    	
    	// Trying the current guess first makes a guess that has worked before likely to stay; if
    	// no candidate keeps the length, the guess is unchanged.
    	String []encodingArray = {mGuessEncoding, "GBK", "BIG5", "UTF-8"};
    	
    	try 
    	{
        	for (int i=0; i<encodingArray.length; i++)
        	{
        		String tmp = new String(charBuf, encodingArray[i]);
        		byte []tmpBuf = tmp.getBytes(encodingArray[i]);
        		// Equal byte length after re-encoding is the only test; the decoded text itself is
        		// not checked.
        		if (tmpBuf.length == charBuf.length)
        		{
        			mGuessEncoding = encodingArray[i];
        			break;
        		}
        	}
			
		} 
    	catch (UnsupportedEncodingException e) 
		{
		}
    }
}
