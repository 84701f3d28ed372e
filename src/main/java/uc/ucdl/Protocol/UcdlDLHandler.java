/*
 * Runs one DL exchange. It builds a DL request from the IMEI, access-point type, task ID and the
 * queued request segments, and frames it behind the 16-byte header in a buffer kept between calls.
 * It posts that to mUrlProxy and, on success, copies interval, BT health, end flag, hash and the
 * returned data segments into public fields. request() drives genRequest and then paseRespBody.
 * Callers set mUrlProxy, mSvrTID and mReqSegmentArray first and read the results from the fields
 * afterwards.
 */
package uc.ucdl.Protocol;

import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Protocol.UcdlProtocol.ENUM_DLTYPE;
import uc.ucdl.Protocol.UcdlProtocol.ENUM_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DL;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DL_RESP;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_RESP;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public final class UcdlDLHandler extends ProtocolHandler {

	/**
	 * Copy of one reply segment. paseRespBody sets every field, so the constructor's zero and null
	 * values show only in an instance that was never filled.
	 */
	public class RespSegment {
		public int mBlockID;
		public String mFileName;
		public int mOffset;
		public int mBlockSize;
		public byte[] mData;
		public int mDoneSize;	//已完成数据长度
		public int mFileSize;
        public byte[] mSrcFileName;
		
		public RespSegment ()
		{
			mBlockID = 0;
			mFileName = null;
			mOffset = 0;
			mBlockSize = 0;
			mData = null;
			mDoneSize = 0;
			mFileSize = 0;
            mSrcFileName = null;
		}
	}
	
	public int mResult = 0;			//返回结果码, 0为成功，其他结果码为错误
	public String mUrlProxy = null;
	public String mSvrTID = null;
	public String mErrDesc = null;	//错误描述
	public int mInterval = 0;		//反馈时间间隔
	public int mBTHealth = 0;		//BT本地HTTP服务状态
	public int mEndFlag = 0;
	public byte[] mHash = null;		//hash值(字节流)
    public int mReqLen = 0;			//请求缓存的有效长度
	public List<RespSegment> mRespSegmentArray = new ArrayList<RespSegment>();
	/**
	 * Reused between requests and often longer than the message, so only its first mReqLen bytes
	 * belong to the current request.
	 */
	public byte[] mReqBuf;
	
	// request
	public UCDL_DL.ENUM_AP mApType = UCDL_DL.ENUM_AP.AP_CMNET;
	public List<UCDL_DL.SEGMENT> mReqSegmentArray = new ArrayList<UCDL_DL.SEGMENT>();
	
	UCDL_DL.Builder reqBuilder = null;
	
	//enum
	public ENUM_DLTYPE mDownloadType = ENUM_DLTYPE.DL_HTTP;
	
	/**
	 * Returns false when genRequest yields nothing (no proxy URL) or the post returns no body;
	 * otherwise it returns the parse result. It posts mReqLen bytes rather than bodyBuf.length
	 * because the buffer is at least 1024 bytes and may carry leftovers past the message.
	 */
	public boolean request()
	{
		boolean ret = false;
		
		byte[] bodyBuf = genRequest();
		if ((bodyBuf == null) || (bodyBuf.length <= 0))
			return ret;
		
		UCDLData.v("UcdlDLHandler.request(), proxy:" + mUrlProxy);

        UCDLHttpPost httpPost = new UCDLHttpPost();
		httpPost.addHeader("Accept", "*/*");
		httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
		httpPost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
		byte[] respBody = httpPost.post(mUrlProxy, bodyBuf, 0, mReqLen);
		if (respBody != null && respBody.length > 0)
		{
			ret = paseRespBody(respBody, httpPost.getContentLength());
		}
		
		return ret;
	}
	
	/**
	 * If parsing fails, mResult becomes -1. If the server returns a nonzero result, only the error
	 * text is stored, and interval, health, end flag, hash and segments keep the values from the
	 * previous successful reply.
	 */
	public boolean paseRespBody(byte[] respBody, int contentLen)
	{
		boolean ret = false;

		UCDL_RESP ucdlMsgResp = paseUcdlResp(respBody, contentLen);
		if (ucdlMsgResp == null)
		{
			mResult = -1;
			return ret;
		}
		
		UCDL_DL_RESP subResp = ucdlMsgResp.getDLRESP();
		mResult = subResp.getRESULT();
		if (mResult != 0)
		{
			mErrDesc = subResp.getERRDESC().toString();
			return ret;
		}
		
		mInterval = subResp.getINTERVAL();
		mBTHealth = subResp.getBTHEALTH();
		mEndFlag = subResp.getENDFLAG();
		mHash = subResp.getHASH().toByteArray();
		UCDLData.v("mEndFlag=" + mEndFlag);
        int nCount = subResp.getRPTSEGMENTCount();
        // A reply with no segments still counts as success, but the list is emptied so segments
        // from an earlier reply are not read again as new data.
        if (nCount <= 0) {
            if (mRespSegmentArray != null) {
                mRespSegmentArray.clear();
            }
            ret = true;
            return ret;
        }

        mRespSegmentArray.clear();
        for(int i=0; i < nCount; i++)
        {
            RespSegment segment = new RespSegment();

            UCDL_DL_RESP.SEGMENT respSegment = subResp.getRPTSEGMENT(i);
            segment.mBlockID = respSegment.getID();
            segment.mOffset = respSegment.getOFFSET();
            segment.mBlockSize = respSegment.getLEN();
            segment.mData = respSegment.getDATA().toByteArray();
            segment.mDoneSize = respSegment.getDONESIZE();
            segment.mFileSize = respSegment.getFSIZE();
            segment.mFileName = respSegment.getFILENAME();
            segment.mSrcFileName = respSegment.getSRCFNAME().toByteArray();

            mRespSegmentArray.add(segment);
        }

        ret = true;
		return ret;
	}
	
	/**
	 * Returns null without a proxy URL. A fresh builder is made on each call so nothing from an
	 * earlier request is carried over. mReqSegmentArray itself is left as it is, so the same
	 * segments are sent again unless the caller changes the list.
	 */
	public byte[] genRequest()
    {
		byte[] ReqByteArrayBuf = null;
		if ((mUrlProxy == null) || (mUrlProxy.length() <= 0))
			return ReqByteArrayBuf;
		
		// A missing task ID is only logged; building goes on without one.
		if ((mSvrTID == null) || (mSvrTID.length() <= 0))
		{
			UCDLData.e("UCDL_DL: TID is null");
		}
		
		reqBuilder = UCDL_DL.newBuilder();
		reqBuilder.setIMEI(UCDLData.mClientIMEI);
		reqBuilder.setAP(mApType);
		if (mSvrTID != null)
			reqBuilder.setTASKID(mSvrTID);
		int nCount = mReqSegmentArray.size();
		for (int i = 0; i < nCount; ++i)
		{
			UCDL_DL.SEGMENT segment = mReqSegmentArray.get(i);
			reqBuilder.addRPTSEGMENT(segment);
		}

		UCDL_REQ.Builder ucdlMsgReqBuilder = UCDL_REQ.newBuilder();
		ucdlMsgReqBuilder.setCOMMAND(ENUM_REQ.DL_REQ);
		ucdlMsgReqBuilder.setDL(reqBuilder);
		UCDL_REQ realMsgReq = ucdlMsgReqBuilder.build();

		byte[] reqBuf = realMsgReq.toByteArray();

		if ((reqBuf == null) || (reqBuf.length <= 0))
			return null;

        // Example: a 200-byte message gives mReqLen 216. If mReqBuf already holds at least 216
        // bytes, only the message is copied at offset 16. The header in bytes 0 to 15 was written
        // when the buffer was allocated, and nothing writes there later.
        mReqLen = reqBuf.length + UCDL_MSG_HEADER_LEN;
		if ((mReqBuf != null) && (mReqLen <= mReqBuf.length)) {
			// 复用已有缓存，消息头已在其中
			System.arraycopy(reqBuf, 0, mReqBuf,
					UCDL_MSG_HEADER_LEN, reqBuf.length);
		}
		else {
            // New buffers are at least 1024 bytes so small requests of varying size can share one
            // allocation. A 3000-byte message gets an exact 3016-byte buffer instead.
            if ((reqBuf.length + UCDL_MSG_HEADER_LEN) < 1024) {
			    mReqBuf = new byte[1024];
            }else {
                mReqBuf = new byte[reqBuf.length + UCDL_MSG_HEADER_LEN];
            }
			System.arraycopy(mMsgHeader, 0, mReqBuf,
					0, UCDL_MSG_HEADER_LEN);	//UCDL_MSG_HEADER_LEN = 16
			System.arraycopy(reqBuf, 0, mReqBuf,
					UCDL_MSG_HEADER_LEN, reqBuf.length);
		}

		// The returned array is the shared field itself, and bytes past mReqLen may remain from a
		// longer earlier request.
		return mReqBuf;
	}
}
