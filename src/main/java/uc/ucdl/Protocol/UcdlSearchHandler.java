/*
 * Builds a search request for a keyword, engine, class and page, posts it to the search server,
 * and turns the reply into a reusable result. request() calls genRequest(), which packs the
 * caller's public fields and the client identity from UCDLData into a protobuf message placed
 * after the inherited message header. The reply goes through paseRespBody(). On a nonzero result
 * code it stores the server's error text; otherwise it fills mResult. Callers set mKeyWord,
 * mEngineId, mSeachClassId, mPage and the other fields before request(), and read mResult or
 * mErrorDesc afterwards; cancel() reaches the post in flight through mHttpPost.
 */
package uc.ucdl.Protocol;

import android.os.Build;

import java.util.ArrayList;

import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public class UcdlSearchHandler extends ProtocolHandler
{
	public String mKeyWord;
	public int mEngineId;
	public int mPage;
	
	private static final int SEID_GOUGOU = 1;
	private static final int SEID_SKYNET = 2;
	
	public int mPageSize;
	
	/**
	 * Sent unchanged as the request's WORDTYPE field; stays 0 unless the caller sets it.
	 */
	public int mWordType = 0;
	public int mSeachClassId;
	
	public static final int SCID_SOFTWARE = 1;
	public static final int SCID_VIDEO = 2;
	public static final int SCID_AUDIO = 3;
	public static final int SCID_GAME = 4;
	public static final int SCID_THEME = 5;
	public static final int SCID_NOVEL = 6;
	public static final int SCID_WEB = 7;
	
	public String mErrorDesc;
	
	/**
	 * Created on the first successful reply and rebuilt in place afterwards, so a caller holding
	 * this reference sees each new page replace the last.
	 */
	public SearchResult mResult;
	
	private UCDLHttpPost mHttpPost;
	
	public UcdlSearchHandler()
	{
		// genRequest() also turns a zero or negative size back into this default.
		mPageSize = 10;
	}
	
	private byte[] genRequest()
	{
		UcdlProtocol.UCDL_REQ.Builder req = UcdlProtocol.UCDL_REQ.newBuilder();
		// The command value marks the outer message as a search, so the server reads the nested
		// SEARCH part set below.
		req.setCOMMAND(UcdlProtocol.ENUM_REQ.SEARCH_REQ);
		
		
		UcdlProtocol.UCDL_SEARCH.Builder searchReq = UcdlProtocol.UCDL_SEARCH.newBuilder();
		searchReq.setIMEI(UCDLData.mClientIMEI);
		searchReq.setIMSI(UCDLData.mClientIMSI);
		searchReq.setVER(UCDLData.CLIENT_VER);
		searchReq.setBID(UCDLData.CLIENT_BID);
		searchReq.setPFID(UCDLData.CLIENT_PFID);
		searchReq.setWORD(mKeyWord);
		searchReq.setWORDTYPE(mWordType);
		searchReq.setID(mSeachClassId);
		searchReq.setENGINE(mEngineId);
		searchReq.setFR(UCDLData.CLIENT_FR);
		searchReq.setUA(Build.MODEL);
		// The correction is written back to the field, so setting mPageSize = -5 both sends and
		// keeps 10.
		if (mPageSize <= 0) mPageSize = 10;
		searchReq.setPAGESIZE(mPageSize);
		searchReq.setPAGE(mPage);
		
		req.setSEARCH(searchReq.build());
		
		byte[] reqMsg = req.build().toByteArray();
		byte[] reqBody = null;
		// When serialization gives no bytes, null is returned, and request() then skips the post
		// and returns false.
		if (reqMsg != null && reqMsg.length > 0)
		{
			// 16-byte message header followed by the protobuf body
			reqBody = new byte[reqMsg.length+UCDL_MSG_HEADER_LEN];
			System.arraycopy(mMsgHeader,0,reqBody,0,UCDL_MSG_HEADER_LEN);
			System.arraycopy(reqMsg,0,reqBody,UCDL_MSG_HEADER_LEN,reqMsg.length);
		}
		return reqBody;
	}
	
	public void cancel()
	{
		// Does nothing before the first request(); afterwards it stops only the most recent post.
		if (mHttpPost != null)
			mHttpPost.cancel();
	}
	
	public boolean request()
	{
		boolean result = false;
		byte[] reqBody = genRequest();
		if (reqBody != null && reqBody.length > 0)
		{
			UCDLHttpPost httpPost = new UCDLHttpPost();
			// Stored before posting so cancel() on another thread can stop this post; each request
			// replaces the previous one.
			mHttpPost = httpPost;
			httpPost.addHeader("Accept", "*/*");
	        httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
	        httpPost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
	        
	        byte[] respBody = httpPost.post(UCDLData.UCDL_SEARCH_SERVER_URL, reqBody, 0, reqBody.length);
	        if (respBody != null && respBody.length > 0)
	        {
	        	// The declared content length goes to the inherited parser along with the body.
	        	result = paseRespBody(respBody,httpPost.getContentLength());
	        }
		}
		return result;
	}
	
	/**
	 * Returns false when the reply cannot be parsed or its result code is nonzero. In both cases
	 * mResult is left as it was, still holding the previous page.
	 */
	public boolean paseRespBody(byte[] respBody, int contentLen)
	{
		boolean result = true;
	    if (respBody == null || respBody.length < 0) result = false;
	    if (result)
	    {
	    	UcdlProtocol.UCDL_RESP respProtocol = paseUcdlResp(respBody,contentLen);
	    	if (respProtocol == null) result = false;
	    	else
	    	{
	    		UcdlProtocol.UCDL_SEARCH_RESP searchResp = respProtocol.getSEARCHRESP();
	    		int errCode = searchResp.getRESULT();
	    		if (errCode != 0)
	    		{
	    			result = false;
	    			// Without a description in the reply, mErrorDesc keeps whatever it held
	    			// before.
	    			if (searchResp.hasERRDESC()) mErrorDesc = searchResp.getERRDESC();
	    			
	    		}
	    		else
	    		{
	    			if (mResult == null)
	    				mResult = new SearchResult();
	    			mResult.build(searchResp);
	    		}
	    	}
	    }
		return result;
	}
	
    /**
     * One hit of a search reply. Title, URL and size are copied as given, and every other field
     * only when the message carries it. A missing field keeps its initializer, so an absent singer
     * name reads as an empty string rather than null.
     */
    public class SearchRec
    {
    	public String mTitle ="";
    	public int mSize;
    	public String mFrom = "";
    	public String mUrl = "";
    	public String mFormat = "";
    	public String mDesc = "";
    	public String mImgUrl = "";
    	public int mPublishTime;
    	public int mUseable;
    	public int mOpenTag;
    	public String mSongName = "";
    	public String mSingerName = "";
    	public String mAlbumName = "";
    	public String mMovieType = "";
    	public int mPicWidth;
    	public int mPicHeight;
    	
    	/**
    	 * Private, yet SearchResult can call it because both are inner classes of the same
    	 * handler.
    	 */
    	private SearchRec(UcdlProtocol.UCDL_SEARCH_RESP.REC rec)
    	{
    		mTitle = rec.getTITLE();
    		mUrl = rec.getURL();
    		mSize = rec.getSIZE();
    		if (rec.hasFROM()) mFrom = rec.getFROM();
    		if (rec.hasOPENTAG())mOpenTag = rec.getOPENTAG();
    		if (rec.hasFORMAT()) mFormat = rec.getFORMAT();
    		if (rec.hasDESC()) mDesc = rec.getDESC();
    		if (rec.hasIMG()) mImgUrl = rec.getIMG();
    		if (rec.hasPUBTIME()) mPublishTime = rec.getPUBTIME();
    		if (rec.hasUSEABLE()) mUseable = rec.getUSEABLE();
    		if (rec.hasSONGNAME()) mSongName = rec.getSONGNAME();
    		if (rec.hasSINGERNAME()) mSingerName = rec.getSINGERNAME();
    		if (rec.hasALBUMNAME()) mAlbumName = rec.getALBUMNAME();
    		if (rec.hasMOVIETYPE()) mMovieType = rec.getMOVIETYPE();
    		if (rec.hasPICWIDTH()) mPicWidth = rec.getPICWIDTH();
    		if (rec.hasPICHEIGHT()) mPicHeight = rec.getPICHEIGHT();
    	}
    }
    
    public class SearchResult
    {
    	public int mResult;
    	public String mErrorDesc;
    	
    	public int mPage;
    	
    	public int mTotalCount;
    	
    	public String mRelate;
    	
    	public ArrayList<SearchRec> mList;
    	public int mRecCount;
    	
    	public int mSearchCatalogID;
    	
    	public void build(UcdlProtocol.UCDL_SEARCH_RESP searchResp)
    	{
    		mResult = searchResp.getRESULT();
    		if (mResult != 0)
    		{
    			if (searchResp.hasERRDESC())
    				mErrorDesc = searchResp.getERRDESC();
    		}
    		mPage = searchResp.getPAGE();
    		mTotalCount = searchResp.getTOTAL();
    		if (searchResp.hasRELATE())
    			mRelate = searchResp.getRELATE();
    		// The same list object is reused across builds, so anyone holding mList sees it
    		// emptied and refilled with the new page.
    		if (mList == null)
    			mList = new ArrayList<SearchRec>();
    		else mList.clear();
    		// Equals the number of records added below, so mRecCount and mList.size() agree after
    		// each build.
    		mRecCount = searchResp.getRPTRECCount();
    		for(int i = 0; i< mRecCount; ++i)
    		{
    			SearchRec rec = new SearchRec(searchResp.getRPTREC(i));
    			mList.add(rec);
    		}
    	}
    }
}
