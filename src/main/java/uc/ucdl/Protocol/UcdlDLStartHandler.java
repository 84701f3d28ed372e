/*
 * Sends a DLSTART request and reads back the server task ID. The request describes the entries in
 * mDownloadInfoList together with client identity, download type, block-size capability, and the
 * optional cookie, referer and BT parameter. request() builds the framed body with genRequest,
 * posts it to mUrlProxy and passes the reply to paseRespBody, which fills mResult and either
 * mErrDesc or mSvrTID. Each call allocates a new buffer sized exactly to the header plus the
 * message.
 */
package uc.ucdl.Protocol;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Protocol.UcdlProtocol.ENUM_DLTYPE;
import uc.ucdl.Protocol.UcdlProtocol.ENUM_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DLSTART;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DLSTART.DLINFO;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DLSTART_RESP;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_RESP;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public class UcdlDLStartHandler extends ProtocolHandler {
	public int mResult = 0;
	public String mSvrTID = null;
	public String mErrDesc = null;
	public String mUrlProxy = null;
	/**
	 * Sent as CAPABILITY; the default 307200 equals 300 × 1024.
	 */
	public int mBlockSize = 307200;
	public String mCookie = null;
	public String mReferer = null;
	public byte[] mParam = null;	//mDownloadType为DL_BT时使用
	public int mZipFlag = 0;
	
	UCDL_DLSTART.Builder reqBuilder = null;
	
	public ENUM_DLTYPE mDownloadType = ENUM_DLTYPE.DL_HTTP;
	public List<DLINFO> mDownloadInfoList;

	
	public UcdlDLStartHandler() {
		mDownloadInfoList = new ArrayList<DLINFO>();
	}
	
	/**
	 * Returns null when there is no proxy URL or no download entry. Cookie and referer are added
	 * only when non-null, and PARAM only for DL_BT with data present. ZIPFLAG is always sent, as 0
	 * unless a caller sets it.
	 */
	public byte[] genRequest() {
		byte[] ReqByteArrayBuf = null;
		if ((mUrlProxy == null) || mUrlProxy.length() <= 0) {
			return ReqByteArrayBuf;
		}

		reqBuilder = UCDL_DLSTART.newBuilder();
		if (mDownloadInfoList.isEmpty()) {
			return ReqByteArrayBuf;
		}
		
		reqBuilder.setFR(UCDLData.CLIENT_FR);
		reqBuilder.setVER(UCDLData.CLIENT_VER);
		reqBuilder.setIMEI(UCDLData.mClientIMEI);
		reqBuilder.setDLTYPE(mDownloadType);
		reqBuilder.setCAPABILITY(mBlockSize);	//capability block size
		if (mCookie != null) {
			reqBuilder.setCOOKIE(mCookie);
		}
		if (mReferer != null) {
			reqBuilder.setREFERER(mReferer);
		}
		if ((mDownloadType == ENUM_DLTYPE.DL_BT)
				&& (mParam != null)) {
			reqBuilder.setPARAM(ByteString.copyFrom(mParam));
		}
		reqBuilder.setZIPFLAG(mZipFlag);
		
		int nCount = mDownloadInfoList.size();
		for (int i = 0; i < nCount; ++i) {
			DLINFO info = mDownloadInfoList.get(i);
			reqBuilder.addRPTDLINFO(info);
		}

		UCDL_REQ.Builder ucdlMsgReqBuilder = UCDL_REQ.newBuilder();
		ucdlMsgReqBuilder.setCOMMAND(ENUM_REQ.DLSTART_REQ);
		ucdlMsgReqBuilder.setDLSTART(reqBuilder.build());
		UCDL_REQ realMsgReq = ucdlMsgReqBuilder.build();

		byte[] reqBuf = realMsgReq.toByteArray();

		if ((reqBuf == null) || (reqBuf.length <= 0))
			return ReqByteArrayBuf;
		
		// Example: a 90-byte message gives a 106-byte array, with the header in bytes 0 to 15 and
		// the message from byte 16.
		ReqByteArrayBuf = new byte[reqBuf.length + UCDL_MSG_HEADER_LEN];
		System.arraycopy(mMsgHeader, 0, ReqByteArrayBuf,
				0, UCDL_MSG_HEADER_LEN);
		System.arraycopy(reqBuf, 0, ReqByteArrayBuf,
				UCDL_MSG_HEADER_LEN, reqBuf.length);
		
		return ReqByteArrayBuf;
	}
	
	public boolean request() {
		boolean ret = false;
		
		byte[] bodyBuf = genRequest();
		if ((bodyBuf == null) || (bodyBuf.length <= 0))
			return ret;

		UCDLHttpPost httppost = new UCDLHttpPost();
		httppost.addHeader("Accept", "*/*");
		httppost.addHeader("User-Agent", UCDLData.mUserAgent);
		httppost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
		byte[] respBody = httppost.post(mUrlProxy,
				bodyBuf, 0, bodyBuf.length);
		if (respBody != null && respBody.length > 0) {
			ret = paseRespBody(respBody, httppost.getContentLength());
		}

		return ret;
	}

	/**
	 * Only a zero result updates mSvrTID. A parse failure or server error leaves the previous task
	 * ID in place.
	 */
	public boolean paseRespBody(byte[] respBody, int contentLen) {
		boolean ret = false;

		UCDL_RESP ucdlMsgResp = paseUcdlResp(respBody, contentLen);
		if (ucdlMsgResp == null) {
			mResult = -1;
			return ret;
		}
		
		UCDL_DLSTART_RESP subResp = ucdlMsgResp.getDLSTARTRESP();
		mResult = subResp.getRESULT();
		if (mResult != 0) {
			mErrDesc = subResp.getERRDESC().toString();
			return ret;
		}
		
		mSvrTID = subResp.getTASKID();

        ret = true;
		return ret;
	}
}
