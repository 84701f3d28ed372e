package uc.ucdl.Service;

import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public class AsynGetUpgradeUrl {
	
	static public class UpgradeInfo {
		public String 	mUPDServer;
		public int 		mUPDInterval;
	}
	
	public 	int 			mNotifyMsgID 	=	0;
	public 	UCDLMessager 	mMessager;
	public 	String			mUpgradeUrl 	= 	"";
	private UpgradeInfo		mUpgradeInfo;
	
	public void doAsynGetUrl() {
		
		Thread t = new Thread() {
			public void run() {
				super.run();
				String xml = "<assign product=\"ucxunlei_upgrade\"/>";
				
				UCDLHttpPost httpPost = new UCDLHttpPost();
				httpPost.addHeader("Accept", "*/*");
				httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
				httpPost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
				
				byte[] data = xml.getBytes();
				// The request body is a fixed assign element sent as raw bytes. A null or empty
				// reply is reported to the messager with a null payload.
				byte[] raw = httpPost.post(UCDLData.UCDL_DISPATCHER_SERVER_URL, data, 0, data.length);
				if (raw != null && raw.length > 0) {
					boolean res = paseResp(raw);
					// Upgrade info is only delivered when parsing succeeded and a positive message
					// id was set; a reply that does not parse is reported with a null payload.
					if (res && mMessager != null && mNotifyMsgID > 0) 
						mMessager.sendMessage(mNotifyMsgID, mUpgradeInfo);
					else if (!res && mMessager != null)
						mMessager.sendMessage(mNotifyMsgID, null);
				}
				else {
					if (mMessager != null)
						mMessager.sendMessage(mNotifyMsgID, null);
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Reads tag/value pairs, each prefixed by a two-byte unsigned big-endian length; for example, bytes
	 * 0x00 0x03 are followed by three text bytes. Unknown tags are skipped without consuming a
	 * value. Returns true even if neither field was found, and false on any exception.
	 */
	public boolean paseResp(byte[] resp) {
		boolean 			ret 	= false;
		
		if (resp != null && resp.length > 0) {		
			try {
				int 		index	=	0;
				int 		cnt 	=	0;
				int 		tagLen	=	0; 
				int 		valLen	=	0; 
				String		tag		=	"";
				String		val		=	"";
				
				mUpgradeInfo = new UpgradeInfo();
				// each field is a 2-byte length followed by its text
				while (index < resp.length) {
					tagLen = ((resp[index] & 0xFF) << 8) + (resp[index+1] & 0xFF);  // tag length
					index += 2;
					tag = new String(resp, index, tagLen);  // tag name
					index += tagLen;
					if (tag.equalsIgnoreCase("UCXUNLEI_UPD_SERVER")) {
						cnt++;
						valLen = ((resp[index] & 0xFF) << 8) + (resp[index+1] & 0xFF); 
						index += 2;
						val = new String(resp, index, valLen); 
						index += valLen;
						mUpgradeInfo.mUPDServer	=	val;
					}
					else if (tag.equalsIgnoreCase("UCXUNLEI_UPD_INTERVAL")) {
						cnt++;
						valLen = ((resp[index] & 0xFF) << 8) + (resp[index+1] & 0xFF); 
						index += 2;
						String val1 = new String(resp, index, valLen); 
						// A non-numeric interval throws, which makes the whole parse return false.
						mUpgradeInfo.mUPDInterval	=	Integer.parseInt(val1);
						index += valLen;
					}

					// Stops once both known fields were seen, so trailing bytes are never read.
					if (cnt >= 2)
						break;
				}
				
				ret = true;
			}
			catch (Exception e) {
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("AsynGetUpgradeUrl.paseResp() error:" + err);
			}	
		}
		
		return ret;
	}
}
