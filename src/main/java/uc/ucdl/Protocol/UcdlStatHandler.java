/*
 * Reports download statistics. request() fills a STAT message with the client identity values from
 * UCDLData and one DLFILE built from each builder in mDlFileList. genRequest then wraps it in a
 * UCDL_REQ behind the 16-byte header, and request() posts it to the stat server URL. The reply is
 * parsed as a DL response, keeping only its result code and, on a nonzero result, the error text.
 */
package uc.ucdl.Protocol;

import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Protocol.UcdlProtocol.ENUM_DLTYPE;
import uc.ucdl.Protocol.UcdlProtocol.ENUM_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_DL_RESP;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_RESP;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_STAT;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_STAT.DLFILE;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public final class UcdlStatHandler extends ProtocolHandler {
	public int mResult = 0;			//返回结果码, 0为成功，其他结果码为错误
	public String mSvrTID = null;
	public String mErrDesc = null;	//错误描述
	public int mInterval = 0;		//反馈时间间隔
	public int mBTHealth = 0;		//BT本地HTTP服务状态
	public int mEndFlag = 0;		//下载结束标志
	public byte[] mHash = null;		//hash值(字节流)
	
	/**
	 * Builders are built into messages on each request(), so callers can keep changing them
	 * between reports.
	 */
	public List<DLFILE.Builder> mDlFileList = null;
	
	UCDL_STAT.Builder reqBuilder = null;
	
	public ENUM_DLTYPE mDownloadType = ENUM_DLTYPE.DL_HTTP;
	
	public UcdlStatHandler() {
		mDlFileList = new ArrayList<DLFILE.Builder>();
	}
	
	/**
	 * reqBuilder is recreated on every call. The null check matters only if a caller has set
	 * mDlFileList to null, since the constructor always creates it.
	 */
	public boolean request() {
		boolean ret = false;
		
		reqBuilder = UCDL_STAT.newBuilder();
		reqBuilder.clear();
		
		if (mDlFileList == null)
			return ret;
		
		reqBuilder.setIMEI(UCDLData.mClientIMEI);
		reqBuilder.setIMSI(UCDLData.mClientIMSI);
		reqBuilder.setFR(UCDLData.CLIENT_FR);
		reqBuilder.setUA(UCDLData.mUserAgent);
		reqBuilder.setVER(UCDLData.CLIENT_VER);
		reqBuilder.setBID(UCDLData.CLIENT_BID);
		reqBuilder.setPFID(UCDLData.CLIENT_PFID);
		reqBuilder.setBSEQ(UCDLData.CLIENT_BSEQ);
		int nCount = mDlFileList.size();
		for (int i = 0; i < nCount; ++i) {
			DLFILE.Builder dlFileBuilder = mDlFileList.get(i);
			reqBuilder.addRPTDLFILE(dlFileBuilder.build());
		}
		
		byte[] bodyBuf = genRequest();
		if ((bodyBuf == null) || (bodyBuf.length <= 0)) {
			return ret;
		}
		
		UCDLHttpPost httppost = new UCDLHttpPost();
		httppost.addHeader("Accept", "*/*");
		httppost.addHeader("User-Agent", UCDLData.mUserAgent);
		httppost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
		byte[] respBody = httppost.post(UCDLData.UCDL_STAT_SERVER_URL,
				bodyBuf, 0, bodyBuf.length);
		if (respBody != null && respBody.length > 0) {
			ret = paseRespBody(respBody, httppost.getContentLength());
		}
		else {
			// With no response body, mResult takes the HTTP helper's own result code instead of
			// -1.
			mResult = httppost.mResult;
		}
		
		return ret;
	}

	/**
	 * Reads reqBuilder, so it works only after request() has filled that field in the same call.
	 */
	private byte[] genRequest() {
		byte[] ReqByteArrayBuf = null;

		UcdlProtocol.UCDL_REQ.Builder ucdlMsgReqBuilder = UcdlProtocol.UCDL_REQ
				.newBuilder();
		ucdlMsgReqBuilder.setCOMMAND(ENUM_REQ.STAT_REQ);
		ucdlMsgReqBuilder.setSTAT(reqBuilder.build());
		UcdlProtocol.UCDL_REQ realMsgReq = ucdlMsgReqBuilder.build();

		byte[] reqBuf = realMsgReq.toByteArray();
		if (reqBuf == null || reqBuf.length <= 0) {
			return ReqByteArrayBuf;
		}

		ReqByteArrayBuf = new byte[reqBuf.length + UCDL_MSG_HEADER_LEN];
		System.arraycopy(mMsgHeader, 0, ReqByteArrayBuf,
				0, UCDL_MSG_HEADER_LEN);
		System.arraycopy(reqBuf, 0, ReqByteArrayBuf,
				UCDL_MSG_HEADER_LEN, reqBuf.length);

		return ReqByteArrayBuf;
	}
	
	/**
	 * The reply is read through getDLRESP as a DL response. Success means a zero result, and
	 * nothing else from it is stored.
	 */
	public boolean paseRespBody(byte[] respBody, int contentLen)
	{
		boolean ret = false;

		UCDL_RESP ucdlMsgResp = paseUcdlResp(respBody, contentLen);
		if (ucdlMsgResp == null) {
			mResult = -1;
			return ret;
		}
		
		UCDL_DL_RESP subResp = ucdlMsgResp.getDLRESP();
		mResult = subResp.getRESULT();
		if (mResult != 0) {
			mErrDesc = subResp.getERRDESC().toString();
			return ret;
		}
		
		ret = true;
		
		return ret;
	}
}
