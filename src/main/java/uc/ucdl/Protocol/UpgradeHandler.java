/*
 * Asks the upgrade server whether a newer client exists and keeps the answer in mUpgRetInfo.
 * request() builds an Upg.UpgParam message from package and device details in UCDLData plus
 * mUPDType and mUPDTarget. It puts mMsgHeader in front, posts the result, and parses the reply
 * after skipping the same header length. requestAsyn() runs request() on a new thread and then,
 * unless cancelled, sends mNotifyMsgID with this handler through mMessager. cancel() acts through
 * mHttpReq, which is set only once a request has built its body.
 */
package uc.ucdl.Protocol;

import android.util.Log;

import uc.ucdl.Service.UCDLMessager;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

public final class UpgradeHandler
{
	public static final int UCDL_MSG_HEADER_LEN = 16;
	/**
	 * Shared by every instance; the static block sets only the first four bytes and leaves the
	 * remaining twelve zero.
	 */
	public static byte[] mMsgHeader = new byte[UCDL_MSG_HEADER_LEN];
	
	public static final String TARGET_BROWSER = "ucbrowser";
	public static final String TARGET_UCDL = "ucxunlei";
	
	public static final int TARGET_UCWEB = 0;
	public static final int TARGET_UCLIVE = 1;
	public static final int TARGET_UCDESKTOP = 2;
	
	static
	{
		mMsgHeader[0] = '_' + 0x0;
		mMsgHeader[1] = 0x0;
		mMsgHeader[2] = 0x0;
		mMsgHeader[3] = (byte) 0xce;
	}
	
	public static final int UPD_BY_USER = 0; //用户升级
	public static final int UPD_BY_CLIENT = 1; //客户端升级
	
	public UCDLMessager mMessager;
	/**
	 * With the default of zero, or any negative value, requestAsyn() sends no completion message.
	 */
	public int mNotifyMsgID = 0;
	/**
	 * Sent as the request's update type; one of the UPD_BY_ values.
	 */
	public int mUPDType = UPD_BY_CLIENT;
	public String mUPDTarget = TARGET_UCDL;
	
	/**
	 * Replaced by a fresh object on each successful parse and left untouched on failure; under
	 * requestAsyn() it is written on the worker thread before the message goes out.
	 */
	public UpgRetInfo mUpgRetInfo;
	
	private UCDLHttpPost mHttpReq;
	
	public void requestAsyn()
	{
		// The thread is not kept anywhere, so cancel() is the only way to cut its work short.
		Thread t = new Thread()
		{
			@Override
			public void run() 
			{
				super.run();
				
				request();
				// A cancelled request produces no message, even when a reply was already parsed.
				if (mHttpReq != null && mHttpReq.isCancel()) return;
				if (mMessager != null && mNotifyMsgID > 0)
					mMessager.sendMessage(mNotifyMsgID, UpgradeHandler.this);
			}
		};
		t.start();		
	}
	
	public void cancel()
	{
		if (mHttpReq != null)
			mHttpReq.cancel();
	}
	
	/**
	 * Blocks on the network; any exception, including a failed parse, is logged and reported as
	 * false.
	 */
	public boolean request()
	{
		boolean result = false;
		try
		{
			byte[] reqbodyBuf = genRequest();
			if (reqbodyBuf != null && reqbodyBuf.length > 0)
			{
				UCDLHttpPost httpReq = new UCDLHttpPost();
				httpReq.addHeader("Accept", "*/*");
				httpReq.addHeader("User-Agent", UCDLData.mUserAgent);
				httpReq.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
				mHttpReq = httpReq;
				
				UCDLData.v("upgrade server:"+UCDLData.UCDL_UPGRADE_SERVER_URL);
				byte[] respBuf = httpReq.post(UCDLData.UCDL_UPGRADE_SERVER_URL, reqbodyBuf, 0, reqbodyBuf.length);
				// Checked as soon as post returns, so a cancel issued during the post discards the
				// reply and mUpgRetInfo keeps its earlier value.
				if (mHttpReq.isCancel()) return result;
				result = paseRespBody(respBuf);
			}
			else Log.e("UC.UCDL","UpgradeHandler.genRequest() error: UpgParam package failed");
		}
		catch(Exception e)
		{
			String errMsg = CommonUtils.getExceptionMsg(e);
			Log.e("UC.UCDL","UpgradeHandler.request() exception:"+errMsg);
		}
		return result;
	}
	
	//request
	private byte[] genRequest()
	{
		byte[] result = null;
		
		// Package details and device details fill two nested builders, which are attached to the
		// top-level parameter message further down.
		Upg.UpgParam.Builder upgparamBuilder = Upg.UpgParam.newBuilder();
		Upg.PackInfo.Builder packinfoBuilder = Upg.PackInfo.newBuilder();
		Upg.MobleInfo.Builder mobileinfoBuilder = Upg.MobleInfo.newBuilder();
		
		// Drops the first two characters, so the ten-character CLIENT_BSEQ is sent as eight
		// characters.
		String tmpBSEQ = UCDLData.CLIENT_BSEQ.substring(2);
		packinfoBuilder.setSn("ucdl");
		packinfoBuilder.setFr(UCDLData.CLIENT_FR);
		packinfoBuilder.setVer(UCDLData.CLIENT_VER);
		packinfoBuilder.setBid(UCDLData.CLIENT_BID);
		packinfoBuilder.setPfid(UCDLData.CLIENT_PFID);
		packinfoBuilder.setBseq(tmpBSEQ);
		packinfoBuilder.setCh("ucdl");
		packinfoBuilder.setPrd(UCDLData.CLIENT_PRD);
		packinfoBuilder.setPver(UCDLData.CLIENT_PVER);
		packinfoBuilder.setLang(UCDLData.CLIENT_LANG);
		
		Log.v("UC.UCDL", "fr=android");
		Log.v("UC.UCDL", "ver=1.4.0.5");
		Log.v("UC.UCDL", "bid=999");
		Log.v("UC.UCDL", "pfid=145");
		Log.v("UC.UCDL", "bseq="+tmpBSEQ);
		Log.v("UC.UCDL", "Prd=ucxunlei");
		Log.v("UC.UCDL", "Pver=3.1");
		Log.v("UC.UCDL", "Lang=zh-cn");
		
		
		UCDLData.v("tmpBSEQ="+tmpBSEQ);
		
		mobileinfoBuilder.setImei(UCDLData.mClientIMEI);
		mobileinfoBuilder.setUa(UCDLData.mUserAgent);
		mobileinfoBuilder.setWidth(UCDLData.SCREEN_WIDTH);
		mobileinfoBuilder.setHeight(UCDLData.SCREEN_HEIGHT);
		
		Log.v("UC.UCDL", "imei="+UCDLData.mClientIMEI);
		Log.v("UC.UCDL", "ua="+UCDLData.mUserAgent);
		Log.v("UC.UCDL", "width="+UCDLData.SCREEN_WIDTH);
		Log.v("UC.UCDL", "height="+UCDLData.SCREEN_HEIGHT);
		Log.v("UC.UCDL", "imsi="+UCDLData.mClientIMSI);
		
		upgparamBuilder.setPackInfo(packinfoBuilder);
		upgparamBuilder.setMobileInfo(mobileinfoBuilder);
		upgparamBuilder.setUpdType(mUPDType);
		upgparamBuilder.setTargetProduct(mUPDTarget);
		
		Log.v("UC.UCDL", "UpdType="+mUPDType);
		Log.v("UC.UCDL", "TargetProd="+mUPDTarget);
		
		// As with the search request, the body is the shared header followed by the serialized
		// message, so its length is the message length plus 16.
		byte[] msgBuf = upgparamBuilder.build().toByteArray();
		if (msgBuf != null && msgBuf.length > 0)
		{
			result = new byte[msgBuf.length+UCDL_MSG_HEADER_LEN];
			System.arraycopy(mMsgHeader, 0, result, 0, UCDL_MSG_HEADER_LEN);
			System.arraycopy(msgBuf, 0, result, UCDL_MSG_HEADER_LEN, msgBuf.length);
			Log.v("UC.UCDL", "reqbodyBufLen="+result.length);
		}
		
		return result;
	}
	
	//reply
	private boolean paseRespBody(byte[] respBuf)
	{
		boolean result = false;
		if (respBuf != null && respBuf.length > 0)
		{
			try
			{
				// A reply shorter than 16 bytes gives a negative array size; that exception is
				// caught below and false is returned. A reply of exactly 16 bytes gives an empty
				// buffer to parseFrom.
				byte[] respResultBuf = new byte[respBuf.length-UCDL_MSG_HEADER_LEN];
		        System.arraycopy(respBuf,UCDL_MSG_HEADER_LEN,respResultBuf,0,respBuf.length - UCDL_MSG_HEADER_LEN);
		        Upg.UpgRet upgRet  = Upg.UpgRet.parseFrom(respResultBuf);
		        if (upgRet == null)
		        	Log.e("UC.UCDL","UpgradeHandler.paseRespBody() invalid response");
		        else
		        {
		        	result = true;
		        	mUpgRetInfo = new UpgRetInfo();
		        	mUpgRetInfo.mResult = upgRet.getUpdRst();
		        	mUpgRetInfo.mUpdMsg = upgRet.getUpdMsg();
		        	mUpgRetInfo.mUrl1 = upgRet.getUrl1();
		        	mUpgRetInfo.mUrl2 = upgRet.getUrl2();
		        	Log.v("UC.UCDL", "Result="+mUpgRetInfo.mResult);
		        	Log.v("UC.UCDL", "mUpdMsg="+mUpgRetInfo.mUpdMsg);
		        	Log.v("UC.UCDL", "mUrl1="+mUpgRetInfo.mUrl1);
		        	Log.v("UC.UCDL", "mUrl2="+mUpgRetInfo.mUrl2);
		        }
			}
			catch(Exception e)
			{
				String errMsg = CommonUtils.getExceptionMsg(e);
				Log.e("UC.UCDL","UpgradeHandler.paseRespBody() exception:"+errMsg);
			}
		}
		return result;
	}
	
	/**
	 * Plain holder for one server answer, filled only by paseRespBody(); mUrl1 and mUrl2 are the
	 * two URL fields of the reply, copied as sent.
	 */
	public static class UpgRetInfo
	{
		public static final int RET_SERVER_REFUSE = 0;
		public static final int RET_NEW_VERSION = 1;
		public static final int RET_IS_NEWEST = 2;
		
		public int mResult;//更新服务器的回复
		public String mUpdMsg = "";
		
		public String mUrl1;
		public String mUrl2;
		
		public int mUrlType;
	}
}
