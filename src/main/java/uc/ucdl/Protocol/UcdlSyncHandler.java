/*
 * Builds a protobuf sync request that describes the client and its known catalogs, posts it over
 * HTTP, and turns the server's sync response into a tree of catalog objects held in mResult.
 * request runs genRequest, sends the framed bytes, then hands the reply to paseRespBody, which
 * fills mResult through SyncResult.build. SyncResult.build creates one CatalogInfo per catalog
 * and, depending on the catalog type, its resource, search or hotkey children. The same tree is
 * saved and restored by writeTo and readFrom in a hand-written tagged format: every record ends
 * with a field-500 marker tag, and each list is preceded by its item count. mErrCode holds the
 * outcome of the last request or parse, and catalogs given to setCatalogs before request have
 * their update times sent.
 */
package uc.ucdl.Protocol;

import android.text.TextUtils;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uc.ucdl.Common.GPBSerializable;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

/**
 * Relies on ProtocolHandler for mMsgHeader, UCDL_MSG_HEADER_LEN and paseUcdlResp.
 */
public class UcdlSyncHandler extends ProtocolHandler {

	/**
	 * genRequest copies mSyncMode, one of these two values, into the request's MODE field.
	 */
	public static final int SYNC_AUTO_MODE=0;
	public static final int SYNC_MANUAL_MODE=1;
	//sync result
	public SyncResult mResult;
	/**
	 * Given to the UCDLHttpPost only when non-null, so a null value leaves the post's own listener
	 * in place.
	 */
	public UCDLHttpPost.ReceiveListener mRecvListener;
	/**
	 * When true, the request carries RANGE 0 and no catalog entries, and mList is ignored.
	 */
	public boolean mIsSyncSearchCatalog = false;
	/**
	 * Selects RANGE 0 when true and 1 when false, but only when mList has entries; an empty or
	 * null list always sends RANGE 0.
	 */
	public boolean mIsSyncAll = true;
	//自动同步0，手动同步1
	public int mSyncMode=SYNC_AUTO_MODE;
	/**
	 * 0 on success, -1 when no request body could be built, 16 when the response could not be
	 * parsed, the post's mResult when the reply was empty, otherwise the server's RESULT value.
	 */
	public int mErrCode = 0;
	/**
	 * Held by reference and only read when genRequest runs, so changes made to the list before
	 * request are what gets sent.
	 */
	private List<CatalogInfo> mList;

	public void setCatalogs(List<CatalogInfo> list) {
		mList = list;
	}

	/**
	 * Returns the inherited message header followed by the serialized UCDL_REQ, or null if
	 * serialization gave an empty body.
	 */
	private byte[] genRequest() {
		UcdlProtocol.UCDL_SYNC.Builder syncReqBuilder= UcdlProtocol.UCDL_SYNC.newBuilder();
		syncReqBuilder.setIMEI(UCDLData.mClientIMEI);
		syncReqBuilder.setIMSI(UCDLData.mClientIMSI);
		syncReqBuilder.setVER(UCDLData.CLIENT_VER); //版本号
		syncReqBuilder.setBID(UCDLData.CLIENT_BID);
		syncReqBuilder.setPFID(UCDLData.CLIENT_PFID);
		// For example, a width of 480 and a height of 800 give "480x800".
		String screenSize = new StringBuilder("").append(UCDLData.SCREEN_WIDTH).append("x").append(UCDLData.SCREEN_HEIGHT).toString();
		UCDLData.v("screen=" + screenSize);
		syncReqBuilder.setSCREEN(screenSize);
		syncReqBuilder.setFR(UCDLData.CLIENT_FR);
		syncReqBuilder.setUA(UCDLData.mUserAgent);
		syncReqBuilder.setMODE(mSyncMode);
		syncReqBuilder.setPERIOD(UCDLData.getResSyncInterval());

		if(!mIsSyncSearchCatalog) {
			UCDLData.v("Sync Catalog genRequest()");
			if(mList==null) {
				UCDLData.v("Sync Catalog genRequest(), mList is null");
			}else{
				UCDLData.v("Sync Catalog genRequest(), mList is not null");
			}
			List<CatalogInfo> list = mList;
			if(list == null) {
				UCDLData.v("Sync Catalog genRequest(), list is null");
			}else{
				UCDLData.v("Sync Catalog genRequest(), list is not null");
			}
			// Each known catalog contributes its mCatalog and mUDTime as one CATA entry, in list
			// order.
			if(list!=null && list.size()>0) {
				int count = list.size();
				if(mIsSyncAll) {
					syncReqBuilder.setRANGE(0);
				}else{
					syncReqBuilder.setRANGE(1);
				}
				UCDLData.v("Sync Catalog, list.size=" + list.size());
				for(int i = 0; i < count; i++){
					CatalogInfo catalog = list.get(i);
					UcdlProtocol.UCDL_SYNC.CATA.Builder cataBuilder = UcdlProtocol.UCDL_SYNC.CATA.newBuilder();
					cataBuilder.setCATALOG(catalog.mCatalog);
					cataBuilder.setUDTIME(catalog.mUDTime);
					syncReqBuilder.addRPTCATA(cataBuilder);
				}
			}else{
				// With no catalogs known, a single placeholder entry with an empty name and time 0
				// is sent instead of an empty list.
				UCDLData.v("Sync Catalog default genRequest()");
				syncReqBuilder.setRANGE(0); //查询全部资源
				UcdlProtocol.UCDL_SYNC.CATA.Builder cataBuilder = UcdlProtocol.UCDL_SYNC.CATA.newBuilder();
				cataBuilder.setCATALOG("");
				cataBuilder.setUDTIME(0);
				syncReqBuilder.addRPTCATA(cataBuilder.build());
			}
		}else{
			syncReqBuilder.setRANGE(0); //查询全部资源
		}

		// The sync message is wrapped in a UCDL_REQ whose COMMAND is SYNC_REQ.
		UcdlProtocol.UCDL_REQ.Builder bld = UcdlProtocol.UCDL_REQ.newBuilder();
		bld.setCOMMAND(UcdlProtocol.ENUM_REQ.SYNC_REQ);
		bld.setSYNC(syncReqBuilder.build());

		UcdlProtocol.UCDL_REQ pmsg = bld.build();
		byte[] body = pmsg.toByteArray();
		byte[] sendbuf = null;
		// Framing: a 120-byte body gives a buffer of UCDL_MSG_HEADER_LEN + 120 bytes, header
		// first, body right after it.
		if( body != null && body.length>0 ){
			int sLen = UCDL_MSG_HEADER_LEN + body.length;
			sendbuf=new byte[sLen];
			System.arraycopy(mMsgHeader, 0, sendbuf, 0, UCDL_MSG_HEADER_LEN);
			System.arraycopy(body, 0, sendbuf,UCDL_MSG_HEADER_LEN, body.length);
		}

		return sendbuf;

	}

	/**
	 * Returns true only when a reply arrived, parsed, and carried RESULT 0; on any other outcome
	 * mErrCode records why and mResult is left as it was.
	 */
	public boolean request(){
		boolean result = false;
		byte[] sendBuf = genRequest();
		byte[] recvBuf = null;
		if(sendBuf != null && sendBuf.length > 0){
			// Cleared before posting, so a stale code from an earlier call cannot survive a
			// successful request.
			mErrCode = 0;
			UCDLHttpPost post = new UCDLHttpPost();
			post.addHeader("Accept", "*/*");
			post.addHeader("User-Agent", UCDLData.mUserAgent);
			post.addHeader("Content-Type",UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);
			if(mRecvListener!=null){
				post.mRecvListener = mRecvListener;
			}
			// The whole buffer from offset 0 is posted; a null or empty reply counts as an HTTP
			// failure.
			recvBuf = post.post(UCDLData.UCDL_SYNC_SERVER_URL, sendBuf, 0, sendBuf.length);
			if(recvBuf!=null && recvBuf.length>0){
				// The post's reported content length is passed along so parsing can use it
				// together with the buffer.
				result = paseRespBody(recvBuf, post.getContentLength());
			}else{
				//error http post
				mErrCode=post.mResult;
			}
		}else{
			//error
			mErrCode=-1;
		}

		return result;
	}

	/**
	 * Parses the framed reply with paseUcdlResp, takes its SYNC_RESP part, and on RESULT 0
	 * rebuilds mResult from it.
	 */
	public boolean paseRespBody(byte[] body,int length){
		boolean result=false;
		UcdlProtocol.UCDL_RESP uResp;
		if(body==null||body.length<0) {
			return result;
		}
		uResp=paseUcdlResp(body, length);
		// A reply that cannot be decoded is reported as error 16.
		if(uResp==null) {
			mErrCode = 16;
			return result;
		}

		UcdlProtocol.UCDL_SYNC_RESP syncResp=uResp.getSYNCRESP();
		// The server's RESULT becomes mErrCode directly; any nonzero value returns false before
		// mResult is touched.
		mErrCode = syncResp.getRESULT();
		if(mErrCode != 0) {
			return result;
		}else{
			// An existing SyncResult is reused, and build then replaces the contents of its
			// catalog list.
			if(mResult == null) {
				mResult = new SyncResult();
			}
			// Local clock time in milliseconds, taken before build and saved later as field 4.
			mResult.mUpdateTime = System.currentTimeMillis();
			mResult.build(syncResp);
		}
		result = true;
		return result;
	}

	/**
	 * Replaces mResult with a fresh SyncResult read from a saved stream; any decoding error
	 * propagates as IOException instead of returning false.
	 */
	public boolean parseFrom(CodedInputStream in) throws IOException {
		UCDLData.v("read from file started. ");
		mResult = new SyncResult();
		mResult.readFrom(in);
		UCDLData.v("read from file succeed. ");
		return true;
	}

	/**
	 * One hotkey entry of a catalog whose type is CATA_TYPE_HOTKEY.
	 */
	public class HotkeyInfo implements GPBSerializable{
		public static final int TYPE_DEFAULT = 0;
		public static final int TYPE_URL = 1;

		public String mKeyWord = "";
		public String mTitle = "";
		public int mSearchId;
		public int mType;
		public String mURL = "";
		public int mOnTop;

		/**
		 * Fields absent from the protobuf message keep their defaults of an empty string or 0.
		 */
		private HotkeyInfo(UcdlProtocol.UCDL_SYNC_RESP.HOTKEY hk){
			if(hk.hasKEYWORD()) {
				mKeyWord = hk.getKEYWORD();
			}
			if(hk.hasTITLE()) {
				mTitle = hk.getTITLE();
			}
			if(hk.hasSEARCHID()) {
				mSearchId = hk.getSEARCHID();
			}
			if(hk.hasTYPE()) {
				mType = hk.getTYPE();
			}
			if(hk.hasURL()) {
				mURL = hk.getURL();
			}
			if(hk.hasONTOP()) {
				mOnTop = hk.getONTOP();
			}
			UCDLData.v("HotkeyInfo keyworkd = " + mKeyWord + ", title = " + mTitle);
		}

		/**
		 * Used by CatalogInfo.readFrom, which then fills the object with readFrom.
		 */
		private HotkeyInfo(){}

		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mSearchId);
			out.writeInt32(2, mType);
			out.writeInt32(3, mOnTop);
			out.writeString(51, mKeyWord);
			out.writeString(52, mTitle);
			out.writeString(53, mURL);

			out.writeTag(500, 5);
		}
		@Override
		public void readFrom(CodedInputStream in) throws IOException {
			int tag=0;
			int fieldNumber=0;
			while (true) {
				tag=in.readTag();
				// readTag returns 0 at end of input, so a record that lacks its 500 marker ends in
				// an exception rather than a silent return.
				if (tag <= 0) {
					throw new InvalidProtocolBufferException("invalid tag:"+tag);
				}
				// The field number is the tag divided by 8; for example, string field 51 has tag
				// 51*8+2 = 410, and 410/8 = 51, while the end marker has tag 500*8+5 = 4005, which
				// gives 500.
				fieldNumber=tag/8;
				switch (fieldNumber) {
					case 0:
						break;
					case 1:
						mSearchId = in.readInt32();
						break;
					case 2:
						mType = in.readInt32();
						break;
					case 3:
						mOnTop = in.readInt32();
						break;
					case 51:
						mKeyWord = in.readString();
						break;
					case 52:
						mTitle = in.readString();
						break;
					case 53:
						mURL = in.readString();
						break;
					// Returns without reading a value, matching writeTo, which writes only the
					// tag.
					case 500:
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * One catalog from the sync response; mType decides which of the three child lists is filled
	 * and saved.
	 */
	public class CatalogInfo implements GPBSerializable{
		public static final int CATA_TYPE_RES = 1;
		public static final int CATA_TYPE_SEARCH = 2;
		public static final int CATA_TYPE_HOTKEY = 3;
		/**
		 * Catalogs of this type share the resource list when saved or read, get no children from
		 * SyncResult.build, and are left out by SyncResult.writeTo.
		 */
		public static final int CATA_TYPE_RES_LATEST = -1;
		public static final String LATEST_UPDATE_CATALOG = "LATEST_UPDATE";
		public int mRank;
		public int mUDTime;
		public int mType;
		/**
		 * Not saved by writeTo and reset by readFrom; SyncResult.writeTo skips catalogs whose
		 * value is 1.
		 */
		public int mDelTag;
		public int mOnTop;
		public String mCatalog= "";
		public String mName = "";
		public String mImageUrl = "";
		public String mMoreUrl = "";

		public int mNewCount = 0;

		/**
		 * Only the list that matches mType is filled; the other two stay null.
		 */
		public ArrayList<ResourceInfo> mResourceInfos;
		public ArrayList<SearchCatalogInfo> mSearchCatalogInfos;
		public ArrayList<HotkeyInfo> mHotkeyInfos;
		/**
		 * Copies only the scalar fields; SyncResult.build fills the child list afterwards
		 * according to the type.
		 */
		private CatalogInfo(UcdlProtocol.UCDL_SYNC_RESP.CATA catalog){
			if(catalog.hasCATALOG()) {
				mCatalog = catalog.getCATALOG();
			}
			if(catalog.hasNAME()) {
				mName = catalog.getNAME();
			}
			if(catalog.hasRANK()) {
				mRank = catalog.getRANK();
			}
			if(catalog.hasIMG()) {
				mImageUrl = catalog.getIMG();
			}
			if(catalog.hasUDTIME()) {
				mUDTime = catalog.getUDTIME();
			}
			if(catalog.hasMOREURL()) {
				mMoreUrl = catalog.getMOREURL();
			}
			if(catalog.hasTYPE()) {
				mType = catalog.getTYPE();
			}
			if(catalog.hasONTOP()) {
				mOnTop = catalog.getONTOP();
			}
			if(catalog.hasDELTAG()) {
				mDelTag = catalog.getDELTAG();
			}
			UCDLData.v("CatalogInfo catalog = " + mCatalog + ", name = " + mName + ", type = " + mType
					+ ", deltag = " + mDelTag + ", UDTime = " + mUDTime);
		}

		/**
		 * Appends to any existing list, and creates one only when there is at least one entry, so
		 * a catalog with no search entries keeps a null list.
		 */
		private void buildSearchCatalogInfoList(UcdlProtocol.UCDL_SYNC_RESP.CATA catalog){
			int count = catalog.getRPTSEARCHCount();
			if(count > 0 && mSearchCatalogInfos==null){
				mSearchCatalogInfos=new ArrayList<SearchCatalogInfo>();
			}

			for(int i = 0; i < count; i++) {
				mSearchCatalogInfos.add(new SearchCatalogInfo(catalog.getRPTSEARCH(i)));
			}
		}

		private void buildHotkeyInfoList(UcdlProtocol.UCDL_SYNC_RESP.CATA catalog){
			int count = catalog.getRPTHOTKEYCount();
			UCDLData.v("buildHotkeyInfoList count = " + count);
			if(count > 0 && mHotkeyInfos==null){
				mHotkeyInfos=new ArrayList<HotkeyInfo>();
			}

			for(int i = 0; i < count; i++) {
				mHotkeyInfos.add(new HotkeyInfo(catalog.getRPTHOTKEY(i)));
			}
		}

		/**
		 * Each resource is given this catalog's mCatalog, the same value readFrom restores, since
		 * the resource record itself does not save it.
		 */
		private void buildResourceInfoList(UcdlProtocol.UCDL_SYNC_RESP.CATA catalog){
			int count = catalog.getRPTRESCount();
			UCDLData.v("buildResourceInfoList count = " + count);
			if(count > 0 && mResourceInfos==null){
				mResourceInfos=new ArrayList<ResourceInfo>();
			}

			for(int i = 0; i < count; i++) {
				ResourceInfo resInfo = new ResourceInfo(catalog.getRPTRES(i));
				resInfo.mCatalog = mCatalog;
				mResourceInfos.add(resInfo);
			}
		}

		public CatalogInfo(){
		}

		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mRank);
			out.writeInt32(2, mUDTime);
			out.writeInt32(3, mType);
			out.writeInt32(4, mOnTop);

			if (mCatalog != null) {
				out.writeString(51, mCatalog);
			}
			if (mName != null) {
				out.writeString(52, mName);
			}
			if (mImageUrl != null) {
				out.writeString(53, mImageUrl);
			}
			if (mMoreUrl != null) {
				out.writeString(54, mMoreUrl);
			}
			int count = 0;
			List<? extends GPBSerializable> list = null;
			// RES and RES_LATEST share the resource list; any other type leaves list null, and a
			// count of 0 is written.
			switch (mType) {
				case CATA_TYPE_RES:
				case CATA_TYPE_RES_LATEST:
					list = mResourceInfos;
					break;
				case CATA_TYPE_SEARCH:
					list = mSearchCatalogInfos;
					break;
				case CATA_TYPE_HOTKEY:
					list = mHotkeyInfos;
					break;
			}
			if(list == null) {
				out.writeInt32(200, 0);
			}else{
				count = list.size();
				// The count is followed by that many nested records, each ending with its own 500
				// marker.
				out.writeInt32(200, count);
				for (int i = 0; i < count; i++) {
					list.get(i).writeTo(out);
				}
			}

			out.writeTag(500, 5);
		}
		@Override
		public void readFrom(CodedInputStream in) throws IOException {
			int tag=0;
			int fieldNumber=0;
			// mDelTag is never saved, so a restored catalog always counts as not deleted.
			mDelTag = 0;
			while (true) {
				tag=in.readTag();
				if (tag <= 0) {
					throw new InvalidProtocolBufferException("invalid tag:"+tag);
				}
				fieldNumber=tag/8;
				switch (fieldNumber) {
					case 0:
						break;
					case 1:
						// int32 Int32
						mRank = in.readInt32();
						break;
					case 2:
						mUDTime = in.readInt32();
						break;
					case 3:
						mType = in.readInt32();
						break;
					case 4:
						mOnTop = in.readInt32();
						break;

					case 51:
						// string String
						mCatalog = in.readString();
						break;
					case 52:
						mName = in.readString();
						break;
					case 53:
						mImageUrl = in.readString();
						break;
					case 54:
						mMoreUrl = in.readString();
						break;
					case 200:
						// Array
						int count = in.readInt32();
						switch (mType) {
							case CATA_TYPE_RES:
							case CATA_TYPE_RES_LATEST:
								mResourceInfos = new ArrayList<ResourceInfo>();
								for (int i = 0; i < count; i++) {
									ResourceInfo res = new ResourceInfo();
									res.readFrom(in);
									//资源的catalog属性取自所属目录
									res.mCatalog = mCatalog;
									mResourceInfos.add(res);
								}
								break;
							case CATA_TYPE_SEARCH:
								mSearchCatalogInfos = new ArrayList<SearchCatalogInfo>();
								for (int i = 0; i < count; i++) {
									SearchCatalogInfo searchInfo = new SearchCatalogInfo();
									searchInfo.readFrom(in);
									mSearchCatalogInfos.add(searchInfo);
								}
								break;
							case CATA_TYPE_HOTKEY:
								mHotkeyInfos = new ArrayList<HotkeyInfo>();
								for (int i = 0; i < count; i++) {
									HotkeyInfo hotkeyInfo = new HotkeyInfo();
									hotkeyInfo.readFrom(in);
									mHotkeyInfos.add(hotkeyInfo);
								}
							// The hotkey case runs on into default, which only breaks, so its
							// result matches the other cases.
							default:
								break;
						}
						break;
					case 500:
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * One downloadable resource within a catalog of type CATA_TYPE_RES or CATA_TYPE_RES_LATEST.
	 */
	public class ResourceInfo implements GPBSerializable{


		public int mId;
		public String mSeries = "";
		public String mVersion = "";
		public String mTitle = "";
		public String mFrom = "";
		public String mURL = "";
		public int mSize;
		public String mFormat = "";
		public String mDesc = "";
		public String mImageUrl = "";
		public String mImageUrl2 = "";
		public String mImageID = "";
		public String mImageID2 = "";
		public int mPublishTime;
		public int mCommend;
		public String mSoftId = "";
		/**
		 * mIsNew and mIsRead are not set from the protobuf message; they change only through field
		 * access or a saved stream.
		 */
		public boolean mIsNew = false;
		public boolean mIsRead = false;
		public String mFeeType = "";
		public int mOpenTag; //2 Webapp open
		/**
		 * Set by the owning CatalogInfo and never serialized here.
		 */
		public String mCatalog;
		public int mDownloadCount;
		public int mImage2Size;

		/**
		 * Missing protobuf fields leave the defaults; mIsNew, mIsRead, mImageID and mImageID2 are
		 * not filled.
		 */
		private ResourceInfo(UcdlProtocol.UCDL_SYNC_RESP.RES res){

			if(res.hasID()){
				mId = res.getID();
			}
			if(res.hasSERIES()) {
				mSeries = res.getSERIES();
			}
			if(res.hasVER()) {
				mVersion = res.getVER();
			}
			if(res.hasTITLE()) {
				mTitle = res.getTITLE();
			}
			if(res.hasFROM()) {
				mFrom = res.getFROM();
			}
			if(res.hasURL()) {
				mURL = res.getURL();
			}
			if(res.hasSIZE()) {
				mSize = res.getSIZE();
			}
			if(res.hasFORMAT()) {
				mFormat = res.getFORMAT();
			}
			if(res.hasDESC()) {
				mDesc = res.getDESC();
			}
			if(res.hasIMG()) {
				mImageUrl = res.getIMG();
			}
			if(res.hasIMG2()) {
				mImageUrl2 = res.getIMG2();
			}
			if(res.hasIMG2SIZE()) {
				mImage2Size = res.getIMG2SIZE();
			}
			if(res.hasSOFTID()) {
				mSoftId = res.getSOFTID();
			}
			if(res.hasPUBTIME()) {
				mPublishTime = res.getPUBTIME();
			}
			if(res.hasCOMMEND()) {
				mCommend = res.getCOMMEND();
			}
			if(res.hasOPENTAG()) {
				mOpenTag = res.getOPENTAG();
			}
			if(res.hasFEETYPE()) {
				mFeeType = res.getFEETYPE();
			}
			if(res.hasDOWNCNT()) {
				mDownloadCount = res.getDOWNCNT();
			}
		}

		public boolean isWebRes(){
			return mOpenTag == 2;
		}

		/**
		 * TextUtils.isEmpty is true for both null and "", so either counts as no image.
		 */
		public boolean hasImageUrl(){
			return !TextUtils.isEmpty(mImageUrl);
		}

		public boolean hasImageUrl2(){
			return !TextUtils.isEmpty(mImageUrl2);
		}

		private ResourceInfo(){

		}
		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mId);
			out.writeInt32(2, mSize);
			out.writeInt32(3, mPublishTime);
			out.writeInt32(4, mCommend);
			out.writeInt32(5, mOpenTag);
			out.writeInt32(6, mDownloadCount);
			out.writeInt32(7, mImage2Size);
			out.writeBool(8, mIsRead);
			out.writeBool(9, mIsNew);

			if(mSeries != null) {
				out.writeString(51, mSeries);
			}
			if(mVersion != null) {
				out.writeString(52, mVersion);
			}
			if(mTitle != null) {
				out.writeString(53, mTitle);
			}
			if(mFrom != null) {
				out.writeString(54, mFrom);
			}
			if(mURL != null) {
				out.writeString(55, mURL);
			}
			if(mFormat != null) {
				out.writeString(56, mFormat);
			}
			if(mDesc != null) {
				out.writeString(57, mDesc);
			}
			if(mImageUrl != null) {
				out.writeString(58, mImageUrl);
			}
			if(mImageUrl2 != null) {
				out.writeString(59, mImageUrl2);
			}
			if(mSoftId != null) {
				out.writeString(60, mSoftId);
			}
			if(mFeeType != null) {
				out.writeString(61, mFeeType);
			}
			out.writeTag(500, 5);
		}
		@Override
		public void readFrom(CodedInputStream in) throws IOException {
			int tag=0;
			int fieldNumber=0;
			while (true) {
				tag=in.readTag();
				if (tag <= 0) {
					throw new InvalidProtocolBufferException("invalid tag="+tag);
				}
				fieldNumber=tag/8;
				switch (fieldNumber) {
					case 0:
						break;
					case 1:
						// int32 Int32
						mId = in.readInt32();
						break;
					case 2:
						mSize = in.readInt32();
						break;
					case 3:
						mPublishTime = in.readInt32();
						break;
					case 4:
						mCommend = in.readInt32();
						break;
					case 5:
						mOpenTag = in.readInt32();
						break;
					case 6:
						mDownloadCount = in.readInt32();
						break;
					case 7:
						mImage2Size = in.readInt32();
						break;
					case 8:
						mIsRead = in.readBool();
						break;
					case 9:
						mIsNew = in.readBool();
						break;
					case 51:
						// string String
						mSeries = in.readString();
						break;
					case 52:
						// string String
						mVersion = in.readString();
						break;
					case 53:
						// string String
						mTitle = in.readString();
						break;
					case 54:
						// string String
						mFrom = in.readString();
						break;
					case 55:
						// string String
						mURL = in.readString();
						break;
					case 56:
						// string String
						mFormat = in.readString();
						break;
					case 57:
						// string String
						mDesc = in.readString();
						break;
					case 58:
						mImageUrl = in.readString();
						break;
					case 59:
						mImageUrl2 = in.readString();
						break;
					case 60:
						mSoftId = in.readString();
						break;
					case 61:
						//feetype
						mFeeType = in.readString();
						break;
					case 500:
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * One search entry of a catalog whose type is CATA_TYPE_SEARCH.
	 */
	public class SearchCatalogInfo implements GPBSerializable{

		public static final int ENGINE_TYPE_URL = 0;
		public static final int ENGINE_TYPE_GOUGOU = 1;
		public static final int ENGINE_TYPE_SKYNET = 2;
		public int mId;
		public int mEngine;
		public String mName = "";
		public String mURL = "";
		public String mImageUrl = "";
		/**
		 * Not saved; readFrom derives it from mImageUrl, and the protobuf constructor leaves it
		 * null.
		 */
		public String mImageID;

		private SearchCatalogInfo(UcdlProtocol.UCDL_SYNC_RESP.SEARCH search){
			if(search.hasNAME()) {
				mName = search.getNAME();
			}
			if(search.hasID()) {
				mId = search.getID();
			}
			if(search.hasENGINE()) {
				mEngine = search.getENGINE();
			}
			if(search.hasURL()) {
				mURL = search.getURL();
			}
			if(search.hasIMG()) {
				mImageUrl = search.getIMG();
			}
			UCDLData.v("SearchCatalogInfo) name = " + mName);
		}

		private SearchCatalogInfo(){}

		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mId);
			out.writeInt32(2, mEngine);
			if(mName != null) {
				out.writeString(51, mName);
			}
			if(mURL != null) {
				out.writeString(52, mURL);
			}
			if(mImageUrl != null) {
				out.writeString(53, mImageUrl);
			}

			out.writeTag(500, 5);
		}
		@Override
		public void readFrom(CodedInputStream in) throws IOException {
			int tag=0;
			int fieldNumber=0;
			while (true) {
				tag=in.readTag();
				if (tag <= 0) {
					throw new InvalidProtocolBufferException("invalid tag:"+tag);
				}
				fieldNumber=tag/8;
				switch (fieldNumber) {
					case 0:
						break;
					case 1:
						// int32 Int32
						mId = in.readInt32();
						break;
					case 2:
						mEngine = in.readInt32();
						break;
					case 51:
						// string String
						mName = in.readString();
						break;
					case 52:
						// string String
						mURL = in.readString();
						break;
					case 53:
						mImageUrl = in.readString();
						// The value of the URL's "imgID" parameter, as returned by NetUtils, with
						// null passed as the fallback.
						mImageID = NetUtils.getValueByKeyFromUrl(mImageUrl, "imgID", null);
						break;
					case 500:
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Root of the sync tree: response metadata plus the catalog list, saved and restored as one
	 * record.
	 */
	public class SyncResult implements GPBSerializable{

		public int mResult;
		public int mInterval;
		public int mServerTime;
		public long mUpdateTime;
		public ArrayList<CatalogInfo> mCatalogInfos;
		public int mUpdateResCount = 0;
		/**
		 * Not set by build; it is kept only through writeTo and readFrom and direct field access.
		 */
		public int mLastValidSvrTime;

		/**
		 * Copies RESULT, INTERVAL and SVRTIME, then rebuilds mCatalogInfos in response order;
		 * mUpdateTime is left to the caller.
		 */
		public void build(UcdlProtocol.UCDL_SYNC_RESP syncInfo){
			mResult = syncInfo.getRESULT();
			mInterval = syncInfo.getINTERVAL();
			mServerTime = syncInfo.getSVRTIME();

			int nSyncCatalog = syncInfo.getRPTCATACount();
			UCDLData.v("CATA count=" + nSyncCatalog);

			// The list is created only when catalogs arrive; an existing list is cleared, so a
			// reply with no catalogs empties it while a never-filled list stays null.
			if(nSyncCatalog > 0 && mCatalogInfos==null){
				mCatalogInfos=new ArrayList<CatalogInfo>();
			}

			if(mCatalogInfos != null){
				mCatalogInfos.clear();
			}

			UcdlProtocol.UCDL_SYNC_RESP.CATA pcata;
			for(int i=0;i<nSyncCatalog;i++){
				pcata=syncInfo.getRPTCATA(i);
				CatalogInfo ci = new CatalogInfo(pcata);
				// Children are built only for hotkey, search and RES types; CATA_TYPE_RES_LATEST
				// and unknown types keep no child list.
				switch (pcata.getTYPE()) {
					case CatalogInfo.CATA_TYPE_HOTKEY:
						ci.buildHotkeyInfoList(pcata);
						break;
					case CatalogInfo.CATA_TYPE_SEARCH:
						ci.buildSearchCatalogInfoList(pcata);
						break;
					case CatalogInfo.CATA_TYPE_RES:
						ci.buildResourceInfoList(pcata);
						break;
					default:
						break;
				}
				// Every catalog is kept here, deleted ones included; filtering happens only when
				// saving.
				mCatalogInfos.add(ci);
			}
		}
		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mResult);
			out.writeInt32(2, mInterval);
			out.writeInt32(3, mServerTime);
			out.writeInt64(4, mUpdateTime);
			out.writeInt32(5, mLastValidSvrTime);

			// The count is taken in a first pass with the same filter as the write loop, because
			// readFrom reads exactly that many catalogs; for example, three catalogs with one
			// deleted and one of type -1 give a count of 1 and a single written record.
			if (mCatalogInfos != null) {
				int count = 0;
				for (CatalogInfo c : mCatalogInfos) {
					if (c.mDelTag != 1 && c.mType != CatalogInfo.CATA_TYPE_RES_LATEST) {
						count++;
					}
				}
				out.writeInt32(101, count);
				int size = mCatalogInfos.size();
				for (int i = 0; i < size; i++) {
					CatalogInfo c = mCatalogInfos.get(i);
					if (c.mDelTag != 1 && c.mType != CatalogInfo.CATA_TYPE_RES_LATEST) {
						c.writeTo(out);
					}
				}
			}else{
				out.writeInt32(101, 0);
			}
			out.writeTag(500, 5);
			out.flush();
		}
		@Override
		public void readFrom(CodedInputStream in) throws IOException {
			int tag=0;
			int fieldNumber=0;
			mCatalogInfos=new ArrayList<CatalogInfo>();
			while (true) {
				tag=in.readTag();
				if (tag <= 0) {
					throw new InvalidProtocolBufferException("invalid tag:"+tag);
				}
				fieldNumber=tag/8;
				switch (fieldNumber) {
					case 0:
						break;
					case 1:
						// int32 Int32
						mResult = in.readInt32();
						break;
					case 2:
						mInterval = in.readInt32();
						break;
					case 3:
						mServerTime = in.readInt32();
						break;
					case 4:
						mUpdateTime = in.readInt64();
						break;
					case 5:
						mLastValidSvrTime = in.readInt32();
						break;
					case 101:
						// Array
						int count = in.readInt32();
						for(int i = 0; i < count; i++) {
							CatalogInfo c = new CatalogInfo();
							c.readFrom(in);
							mCatalogInfos.add(c);
						}
						break;
					case 500:
						return;
					default:
						break;
				}
			}
		}
	}
}
