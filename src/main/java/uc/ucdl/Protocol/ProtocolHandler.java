/*
 * Base for the protocol handlers. It keeps the fixed 16-byte header that subclasses put in front
 * of each serialized request. It decodes a reply by skipping that many bytes and parsing the rest
 * as a UCDL_RESP.
 */
package uc.ucdl.Protocol;

import dalvik.system.VMRuntime;

import java.io.ByteArrayInputStream;

import uc.ucdl.Protocol.UcdlProtocol.UCDL_RESP;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;

public class ProtocolHandler {
	public static final int UCDL_MSG_HEADER_LEN = 16;
	public static byte[] mMsgHeader = {
			0x55, 0x43, 0x44, 0x4C, //UCDL字串
			0x02, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
	};
	
	/**
	 * Parses the bytes from offset 16 up to contentLen, so contentLen must include the header: for
	 * contentLen 116 the message is the 100 bytes after it. Any exception is logged and becomes
	 * null, which every subclass turns into mResult -1.
	 */
	public UCDL_RESP paseUcdlResp(byte[] respBody, int contentLen)
	{
		UCDL_RESP ucdlMsgResp = null;
		try {
			Runtime.getRuntime().gc();
			Runtime.getRuntime().freeMemory();
			VMRuntime.getRuntime().getMinimumHeapSize();

			// 跳过16字节的消息头
			ByteArrayInputStream bodyStream = new ByteArrayInputStream(
					respBody, UCDL_MSG_HEADER_LEN, (contentLen-UCDL_MSG_HEADER_LEN));
			ucdlMsgResp = UcdlProtocol.UCDL_RESP.parseFrom(bodyStream);
			bodyStream.close();
		} catch (Exception e) {
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("paseUcdlResp() error:" + msg);
			ucdlMsgResp = null;
		}
		return  ucdlMsgResp;
	}
}
