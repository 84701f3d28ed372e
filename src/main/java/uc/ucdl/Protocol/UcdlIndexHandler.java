/*
 * Queries the index server with the addresses in mAddrList and collects the returned resources as
 * IndexRespRes objects in mResList. request() frames the INDEX request behind the 16-byte header
 * and posts it to the fixed index server URL from UCDLData, not to a per-instance proxy. The reply
 * then goes to paseRespBody. IndexRespRes can also write and read itself field by field through
 * GPBSerializable, closing each record with a field-20 tag so a reader knows where one record
 * stops within a longer stream.
 */
package uc.ucdl.Protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Common.GPBSerializable;
import uc.ucdl.Protocol.UcdlProtocol.ENUM_DLTYPE;
import uc.ucdl.Protocol.UcdlProtocol.ENUM_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_INDEX;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_INDEX.ADDR;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_INDEX_RESP;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_INDEX_RESP.RES;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_REQ;
import uc.ucdl.Protocol.UcdlProtocol.UCDL_RESP;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public final class UcdlIndexHandler extends ProtocolHandler {

	public int mResult = 0;
	public ENUM_DLTYPE mProtocolType = ENUM_DLTYPE.DL_HTTP;
	public List<ADDR> mAddrList = null;
	/**
	 * Null until the first successful reply; after that the same list is cleared and refilled.
	 */
	public List<IndexRespRes> mResList = null;
	
	UCDL_INDEX.Builder reqBuilder = null;
	
	/**
	 * Copy of one RES entry from an index reply. It can also be written to, and read back from, a
	 * protobuf stream on its own.
	 */
	public static class IndexRespRes implements GPBSerializable {
		public String mUrl = null;
		public String mSrcUrl = null;
		public byte[] mHash = null;
		public long mFileSize = 0;
		public int mType = 0;		//枚举类型
		public String mReferer = null;
		public String mFileName = null;

        public IndexRespRes() {}

        @Override
        public void readFrom(CodedInputStream input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag <= 0) {
                    throw new InvalidProtocolBufferException("invalid tag");
                }
                // 字段号为20时表示结束
                switch (tag / 8) {
                    case 1:
                        mUrl = input.readString();
                        break;
                    case 2:
                        mSrcUrl = input.readString();
                        break;
                    case 3:
                        mHash = input.readBytes().toByteArray();
                        break;
                    case 4:
                        mFileSize = input.readInt64();
                        break;
                    case 5:
                        mType = input.readInt32();
                        break;
                    case 6:
                        mReferer = input.readString();
                        break;
                    case 7:
                        mFileName = input.readString();
                        break;
                    case 20:
                        return;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (mUrl != null) {
                output.writeString(1, mUrl);
            }
            if (mSrcUrl != null) {
                output.writeString(2, mSrcUrl);
            }
            if (mHash != null) {
                output.writeBytes(3, ByteString.copyFrom(mHash));
            }
            output.writeInt64(4, mFileSize);

            output.writeInt32(5, mType);
            if (mReferer != null) {
                output.writeString(6, mReferer);
            }
            if (mFileName != null) {
                output.writeString(7, mFileName);
            }
            output.writeTag(20, 5);
        }
    }

	public UcdlIndexHandler() {
		mAddrList = new ArrayList<ADDR>();
	}

	/**
	 * Returns null when mAddrList is empty, so request() then posts nothing and returns false.
	 */
	public byte[] genRequest() {
		byte[] ReqByteArrayBuf = null;
		if (mAddrList.isEmpty())
			return ReqByteArrayBuf;

		reqBuilder = UCDL_INDEX.newBuilder();
		reqBuilder.setIMEI(UCDLData.mClientIMEI);
		reqBuilder.setDLTYPE(mProtocolType);

		int nCount = mAddrList.size();
		for (int i = 0; i < nCount; ++i) {
			ADDR addr = mAddrList.get(i);
			reqBuilder.addRPTADDR(addr);
		}

		UCDL_REQ.Builder ucdlMsgReqBuilder = UCDL_REQ.newBuilder();
		ucdlMsgReqBuilder.setCOMMAND(ENUM_REQ.INDEX_REQ);
		ucdlMsgReqBuilder.setINDEX(reqBuilder.build());
		UCDL_REQ realMsgReq = ucdlMsgReqBuilder.build();

		byte[] reqBuf = realMsgReq.toByteArray();

		if ((reqBuf == null) || (reqBuf.length <= 0)) {
			return null;
		}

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
		byte[] respBody = httppost.post(UCDLData.UCDL_INDEX_SERVER_URL,
				bodyBuf, 0, bodyBuf.length);
		if (respBody != null && respBody.length > 0) {
			ret = paseRespBody(respBody, httppost.getContentLength());
		}

		return ret;
	}

	/**
	 * A nonzero result returns false before mResList is touched, so the list from an earlier reply
	 * stays as it was.
	 */
	public boolean paseRespBody(byte[] respBody, int contentLen) {
		boolean ret = false;

		UCDL_RESP ucdlMsgResp = paseUcdlResp(respBody, contentLen);
		if (ucdlMsgResp == null) {
			mResult = -1;
			return ret;
		}
		
		UCDL_INDEX_RESP indexRespSub = ucdlMsgResp.getINDEXRESP();
		mResult = indexRespSub.getRESULT();
		if (mResult != 0)
			return ret;

		if (mResList == null) {
			mResList = new ArrayList<IndexRespRes>();
		}
		else {
			mResList.clear();
		}
		
		int nCount = indexRespSub.getRPTRESCount();	//回复的res index数组长度
		for (int i = 0; i < nCount; i++) {
			RES res = indexRespSub.getRPTRES(i);
			IndexRespRes respRes = new IndexRespRes();
			respRes.mUrl = res.getURL();
			respRes.mSrcUrl = res.getSRCURL();
			respRes.mHash = res.getHASH().toByteArray();
			respRes.mFileSize = res.getSIZE();
			// The enum is stored as its protobuf number, matching the int read and written by
			// IndexRespRes.
			respRes.mType = res.getTYPE().getNumber();
			respRes.mReferer = res.getREFERER();
            // The name comes as raw bytes and is decoded with the platform default charset, which
            // is UTF-8 on Android.
            byte[] tmpBuf = res.getFILENAME().toByteArray();
            if (tmpBuf != null) {
                respRes.mFileName = new String(tmpBuf);
            }
			mResList.add(respRes);
		}
		ret = true;
		return ret;
	}
}
