/*
 * Serializes a task's descriptive fields to and from a protobuf coded stream by hand, without a
 * generated message class. writeTo emits each field under a fixed field number and closes the
 * record with an end marker. readFrom loops over tags, maps each field number back to its field
 * and returns when it meets that marker, so several records can sit one after another in one
 * stream. Both methods must use the same number for each field, and no data field may use 100,
 * which is the end marker.
 */
package uc.ucdl.Service;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * 任务的描述信息, DownloadTask的基类
 * 
 * 写入格式: 带TAG的字段, 以结束TAG(100, 5)结束; 读取时正好读到结束TAG为止
 */
public class TaskInfo {
	public long mTid;
	public int mStatus;
	public int mProtocolType;
	public int mRefererType;
	public int mResult;
	public int mDLType;
	public int mTaskType;
	public int mStatUploadFlag;
	public int mErrState;
	public int mDataType;
	public int mFileTypeID;
	/**
	 * Starts at -1 rather than 0; readFrom changes it only when field 12 is present, so a record
	 * without that field leaves -1.
	 */
	public int mSearchCatalogID = -1;
	public long mFileLen;
	public long mStartTime;
	public long mEndTime;
	public long mCompressFileSize;
	public String mUrl;
	public String mSrcUrl;
	public String mFileName;
	public String mFilePath;
	public String mFileTitle;
	public String mFileFormat;
	public String mCookie;
	public String mReferer;
	public String mExternalUa;
	public String mCatalog;
	public String mFileDesc;
	public String mSvrTID;
	public boolean mReadFlag;
	public byte[] mHashMD5;

	/**
	 * Field number of the end marker; it lies outside 1 to 30, so it can never be taken for a data
	 * field.
	 */
	private static final int END_TAG = 100;

	/**
	 * Numeric and boolean fields are always written, even when zero or false. Null strings and a
	 * null hash are left out entirely, and the reader then keeps whatever those fields held
	 * before.
	 */
	public void writeTo(CodedOutputStream out) throws IOException {
		out.writeInt64(1, mTid);
		out.writeInt32(2, mStatus);
		out.writeInt32(3, mProtocolType);
		out.writeInt32(4, mRefererType);
		out.writeInt32(5, mResult);
		out.writeInt32(6, mDLType);
		out.writeInt32(7, mTaskType);
		out.writeInt32(8, mStatUploadFlag);
		out.writeInt32(9, mErrState);
		out.writeInt32(10, mDataType);
		out.writeInt32(11, mFileTypeID);
		out.writeInt32(12, mSearchCatalogID);
		out.writeInt64(13, mFileLen);
		out.writeInt64(14, mStartTime);
		out.writeInt64(15, mEndTime);
		out.writeInt64(16, mCompressFileSize);
		writeString(out, 17, mUrl);
		writeString(out, 18, mSrcUrl);
		writeString(out, 19, mFileName);
		writeString(out, 20, mFilePath);
		writeString(out, 21, mFileTitle);
		writeString(out, 22, mFileFormat);
		writeString(out, 23, mCookie);
		writeString(out, 24, mReferer);
		writeString(out, 25, mExternalUa);
		writeString(out, 26, mCatalog);
		writeString(out, 27, mFileDesc);
		writeString(out, 28, mSvrTID);
		out.writeBool(29, mReadFlag);
		if (mHashMD5 != null) {
			out.writeBytes(30, ByteString.copyFrom(mHashMD5));
		}
		// Wire type 5 would mean a fixed 32-bit value, but no payload follows; the reader returns
		// on the tag alone, whose value is (100 << 3) | 5 = 805.
		out.writeTag(END_TAG, 5); // 结束TAG
	}

	/**
	 * Fields are not reset first, so call this on a fresh instance; otherwise fields missing from
	 * the stream keep their earlier values.
	 */
	public void readFrom(CodedInputStream in) throws IOException {
		while (true) {
			int tag = in.readTag();
			// readTag returns 0 at end of input, so a stream that ends before the end marker
			// throws instead of returning a half-read record.
			if (tag <= 0) {
				throw new InvalidProtocolBufferException("invalid tag");
			}
			// Dividing by 8 drops the three wire-type bits to get the field number: a string in
			// field 17 has tag (17 << 3) | 2 = 138, and 138 / 8 = 17.
			switch (tag / 8) {
			case 1: mTid = in.readInt64(); break;
			case 2: mStatus = in.readInt32(); break;
			case 3: mProtocolType = in.readInt32(); break;
			case 4: mRefererType = in.readInt32(); break;
			case 5: mResult = in.readInt32(); break;
			case 6: mDLType = in.readInt32(); break;
			case 7: mTaskType = in.readInt32(); break;
			case 8: mStatUploadFlag = in.readInt32(); break;
			case 9: mErrState = in.readInt32(); break;
			case 10: mDataType = in.readInt32(); break;
			case 11: mFileTypeID = in.readInt32(); break;
			case 12: mSearchCatalogID = in.readInt32(); break;
			case 13: mFileLen = in.readInt64(); break;
			case 14: mStartTime = in.readInt64(); break;
			case 15: mEndTime = in.readInt64(); break;
			case 16: mCompressFileSize = in.readInt64(); break;
			case 17: mUrl = in.readString(); break;
			case 18: mSrcUrl = in.readString(); break;
			case 19: mFileName = in.readString(); break;
			case 20: mFilePath = in.readString(); break;
			case 21: mFileTitle = in.readString(); break;
			case 22: mFileFormat = in.readString(); break;
			case 23: mCookie = in.readString(); break;
			case 24: mReferer = in.readString(); break;
			case 25: mExternalUa = in.readString(); break;
			case 26: mCatalog = in.readString(); break;
			case 27: mFileDesc = in.readString(); break;
			case 28: mSvrTID = in.readString(); break;
			case 29: mReadFlag = in.readBool(); break;
			case 30: mHashMD5 = in.readBytes().toByteArray(); break;
			// Only the tag is consumed, so the stream is left at the start of whatever follows the
			// marker.
			case END_TAG:
				return;
			default:
				// Unknown field numbers are skipped according to their wire type, so a record with
				// extra fields still reads.
				in.skipField(tag);
				break;
			}
		}
	}

	private static void writeString(CodedOutputStream out, int field, String value) throws IOException {
		if (value != null) {
			out.writeString(field, value);
		}
	}
}
