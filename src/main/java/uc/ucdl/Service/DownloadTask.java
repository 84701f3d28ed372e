/*
 * Runs one download from start to finish and keeps the state that lets it pause, resume and be
 * saved. setCmd(1) starts DowningThread workers, one per ThreadTask record. Each worker either
 * fetches directly with ranged HTTP GET requests (httpDownloadWithRange) or asks an index server
 * for resources and then pulls data from a proxy server (IndexReq, DownloadStart, Downloading).
 * Data goes through memory-mapped writes into a "_<tid>.ucdltmp" file, or into per-file channels
 * for BT tasks, and the total in mCurRecv is updated under the task's monitor. The last worker to
 * stop sets the final mStatus, and readFrom/writeTo persist the state after the TaskInfo fields in
 * a fixed order.
 */
package uc.ucdl.Service;

import android.net.Proxy;
import android.os.SystemClock;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import uc.ucdl.Common.GPBSerializable;
import uc.ucdl.Protocol.UcdlDLHandler;
import uc.ucdl.Protocol.UcdlDLStartHandler;
import uc.ucdl.Protocol.UcdlIndexHandler;
import uc.ucdl.Protocol.UcdlProtocol;
import uc.ucdl.Utils.CommonUtils;
import uc.ucdl.Utils.NetUtils;
import uc.ucdl.Utils.Torrent.Segmenter;
import uc.ucdl.Utils.UCDLData;
import uc.ucdl.Utils.UCDLHttpPost;

/**
 * Fields such as mStatus, mResult, mUrl, mSrcUrl, mFileLen, mFileName, mFilePath and mTid are not
 * declared here, so they come from TaskInfo. mStatus values follow getStatusDesc: 0 finished, 1 or
 * 4 downloading, 2 waiting, 3 paused, 5 error.
 */
public final class DownloadTask extends TaskInfo implements GPBSerializable, Cloneable {

	/**
	 * 监听器接口,用于异步回调
	 * 
	 */
	public interface OnStatusListener {
		/**
		 * 用于异步回调
		 * 
		 * @param task
		 */
		public void OnStatus(DownloadTask task);
	}

	/**
	 * Number of bytes, counted over all tasks, between two settings of mNeedWriteRecord while on
	 * Wi-Fi. addTotalRecvBytes lowers this to 50 KB on other network types.
	 */
	public final static int WRITE_RECORD_SIZE = 300 * 1024;

	public static int mDataVer = 1;
	public static volatile int mMaxRunningTask = 3;

	public static volatile int mCurTaskNum = 0;
	private static UCDLService.NewThreadExceptionHandler mThreadExceptionHandler = new UCDLService.NewThreadExceptionHandler();
	/**
	 * Running total of bytes received by every task; it is only changed inside addTotalRecvBytes
	 * under mCalcRecvBytesLock.
	 */
	public static transient long mTotalRecv;
	/**
	 * Value of mTotalRecv when mNeedWriteRecord was last raised; the difference from mTotalRecv is
	 * compared with the record threshold.
	 */
	public static transient long mLastRecordPoint;
	/**
	 * Raised by addTotalRecvBytes and by Downloading after every batch of proxy data. No code in
	 * this class clears it.
	 */
	public static boolean mNeedWriteRecord = false;
	/**
	 * Guards mTotalRecv and mLastRecordPoint together, because tasks on different threads add
	 * bytes at the same time.
	 */
	private static Object mCalcRecvBytesLock = new Object();

	public String mTorrentFile;
	public String mTorrentFileMD5;
	public Segmenter.BTFileSet mBTFileSet;

	public List<UcdlIndexHandler.IndexRespRes> mRespResList; // 可用下载列表
	/**
	 * -1 means no resource from mRespResList is chosen yet. clone and reset restore -1, setCmd(1)
	 * turns -1 into 0, and run() moves it forward when a resource fails.
	 */
	public int mCurUseResIndex = -1; // 当前正在使用的列表项
	public int mNextBlockNo; // 下一个待下载的block号
	/**
	 * First byte offset not yet given to any thread. getFirstBlock and getNextBlock move it
	 * forward, and setting it to mFileLen stops further splitting.
	 */
	public long mNextBlockStart; // 下一个待下载block的起始位置

	/**
	 * One block is mBlockSize * 1024 bytes, so the default 300 gives ranges of 307200 bytes, for
	 * example 0-307199 for the first block.
	 */
	public int mBlockSize = 300; // 下载能力,单位KB,默认使用300KB
	/**
	 * Bytes of the whole file received so far. All threads add to it through addRecvBytes under
	 * the task monitor; getProgress and getLeftTime divide by it.
	 */
	public long mCurRecv; // 当前已收到的数据包大小
	public transient int mAvgSpeed;

	private OnStatusListener mStatusListener;

	/**
	 * One ThreadTask per worker. The records are persisted by writeTo, so a resumed task can
	 * restart the same byte ranges. run() removes a record once its thread reaches status 0.
	 */
	private List<ThreadTask> mThreadList = new ArrayList<ThreadTask>(); // 线程池

	// 以下字段,transient修饰符表示这个字段不需要序列化
	private transient FileChannel mFileChannel;

	/**
	 * partSection fills this with mMaxThreadNum starting offsets; it is allocated once with that
	 * length, so a later larger mMaxThreadNum would not fit.
	 */
	private long[] mBlockStartArray; // 用于分段时,记录每一段的起始位置
	private int mBlockStartIndex; // 用于分段,保存当前需要占用的位置
	
	/**
	 * Serializes opening the non-BT temp file in openFile and every BT write in the four-argument
	 * writeToFile.
	 */
	private transient Lock mFileLock = new ReentrantLock();
	/**
	 * Volatile so that read loops on worker threads see a pause at once. getSpeed also counts 4 as
	 * running.
	 */
	private transient volatile int mCmd = 0; // 用于控制操作的标志 0:暂停 1:开始下载
												// 2:释放资源
	private int mLastAvgSpeed;
	/**
	 * Both arrays get 50 slots in run() the first time a thread starts. mSpeedArrayKB holds
	 * speed/1000 and mSpeedArrayByte holds raw bytes per second for the same sample.
	 */
	public int mSpeedArrayKB[];
	public int mSpeedArrayByte[];
	private int mSpeedCacheNum = 0;
	/**
	 * When set, this value is attached to every segment acknowledgement that Downloading sends
	 * back to the proxy server.
	 */
	public byte[] mCRC;

	/**
	 * Incremented by both startThread overloads and decremented once in run() when a worker ends.
	 * run() uses "<= 1" to find the last worker, which settles the task status.
	 */
	private int mCurRunningThread; // 当前正在运行的下载线程一般为1,当进行分段时可能大于1
	/**
	 * Upper limit used when httpDownloadWithRange starts extra threads after the first ranged
	 * response, and the divisor in partSection.
	 */
	private int mMaxThreadNum = 2; // 下载线程总数
	/**
	 * False once no unassigned range is left. httpDownloadWithRange can set it back to true when
	 * it cuts a long single range into blocks.
	 */
	private boolean mHasBlock = true; // 是否有未下载的block
	/**
	 * Assumed true until a 200 response shows the server ignored the Range header. From then on,
	 * only one thread downloads the whole body.
	 */
	private boolean mIsSupportRange = true; // 是否支持range方式
	public boolean mIsDefFileName = true; // 文件名是否为默认
	/**
	 * Keyed by the file name the proxy server sends with each segment. Downloading fills it and
	 * the BT writeToFile looks up the open channel here.
	 */
	public HashMap<String, BTFileHandle> mBTFileHanldeMap;

	/* mDLType downtype:
	 * 0.app direct download by http
	 * 1.download by proxy and index sever
	 * 2.download by porxy only
	 */
	public DownloadTask() {
	}

	/**
	 * mSrcUrl keeps the link as given, because setDownloadType may replace mUrl with a decoded or
	 * URL-encoded form for thunder and FlashGet links.
	 */
	public DownloadTask(int threadNum, String url) {
		mMaxThreadNum = threadNum;
		mUrl = url;
		mSrcUrl = mUrl;
		mProtocolType = NetUtils.getProtocolType(url);
		setDownloadType(mProtocolType);
	}

	public DownloadTask(String url) {
		mUrl = url;
		mSrcUrl = mUrl;
		mProtocolType = NetUtils.getProtocolType(url);
		setDownloadType(mProtocolType);
	}

	void setOnStatusListener(OnStatusListener listener) {
		mStatusListener = listener;
	}

	/**
	 * 克隆方法
	 */
	public DownloadTask clone() {
		DownloadTask dt;
		try {
			// Object.clone copies fields shallowly, so references such as mBTFileSet and
			// mSpeedArrayByte are shared with the source. The lines below replace the channel,
			// list and lock, and reset progress so the copy starts as a new task from mSrcUrl.
			dt = (DownloadTask) super.clone();
			dt.mFileChannel = null;
			dt.mThreadList = new ArrayList<ThreadTask>();
			dt.mFileLock = new ReentrantLock();

			dt.mTid = 0;
			dt.mCurUseResIndex = -1;
			dt.mCurRunningThread = 0;
			dt.mStartTime = 0;
			dt.mEndTime = 0;
			dt.mCurUseResIndex = -1;
			dt.mNextBlockStart = 0;
			dt.mNextBlockNo = 0;
			dt.mHasBlock = true;
			dt.mReadFlag = false;

			dt.mSpeedArrayKB = null;
			dt.mSpeedCacheNum = 0;
			dt.mIsSupportRange = true;
			dt.mFileLen = 0;
			dt.mCurRecv = 0;
			// The name is the only non-reset field given its own String object.
			dt.mFileName = new String(mFileName);
			dt.mSvrTID = "";
			dt.mAvgSpeed = 0;
			dt.mLastAvgSpeed = 0;
			dt.mReadFlag = false;
			dt.mRespResList = null;
			dt.mStatUploadFlag = 0;
			dt.mHashMD5 = null;

			// Starts again from the original link and derives the protocol and download type
			// again, so thunder or FlashGet links are decoded again rather than reusing a URL that
			// was already encoded.
			dt.mUrl = dt.mSrcUrl;
			dt.mProtocolType = NetUtils.getProtocolType(dt.mUrl);
			dt.setDownloadType(dt.mProtocolType);
			
		} catch (CloneNotSupportedException e) {
			// Only reached if Object.clone refuses, which the Cloneable declaration above
			// prevents; callers then receive null.
			dt = null;
		}
		return dt;
	}

	/**
	 * Returns true and calls reset() when a non-BT task must start over: either nothing was
	 * received or its temp file is gone. BT tasks are never reset here.
	 */
	public boolean checkWhetherReset() {
		boolean needReset = false;

		if (mProtocolType != 1) {
			// 判断文件是否存在
			do {
				if (mCurRecv <= 0) {
					// 已收到的文件小于等于0,则重新下载
					needReset = true;
					reset();
					break;
				}

				// 检查是否有文件
				String filePath;
				// Temp name rule shared by openFile, deleteFile, renameTmpFile, renameTrueFile and
				// checkWhetherNeedUnzip: the last extension is dropped, then "_" + mTid +
				// ".ucdltmp" is added. For example, path "/sdcard/", name "a.b.zip" and tid 7 give
				// "/sdcard/a.b_7.ucdltmp". A name starting with '.' keeps its full text.
				int pos = mFileName.lastIndexOf('.');
				if (pos > 0) {
					filePath = mFilePath + mFileName.substring(0, pos) + "_"
							+ mTid + ".ucdltmp";
				} else {
					filePath = mFilePath + mFileName + "_" + mTid
							+ ".ucdltmp";
				}
				File file = new File(filePath);
				if (file.exists() == false) {
					needReset = true;
					reset();
				}
			} while (false);
		}

		return needReset;
	}

	/**
	 * A task can continue unless it is in error status 5 with a non-direct download type and a
	 * result code outside the list below. Any status other than 5 always returns true.
	 */
	public boolean canDownloadContinue() {
		boolean can = true;
		do {
			if (mStatus != 5) {
				// 不是错误,则可以下载
				break;
			}

			if (mDLType == 0) {
				// 直接下载方式的,可以继续下载
				break;
			}

			// Result codes after which a proxy or index download may still be restarted; every
			// other code makes the method return false.
			if (mResult == 20 || mResult == 1 || mResult == 22
					|| mResult == 22 || mResult == 12 || mResult == 15
					|| mResult == 18 || mResult == 27) {
				can = true;
				break;
			}

			// 其他情况,认为不能继续下载
			can = false;
		} while (false);

		return can;
	}

	/**
	 * Puts the task back to waiting (2) and clears progress, the resource list and the thread
	 * records. mTid, mFileName and mFilePath stay, so the temp file path does not change. The file
	 * itself is not deleted.
	 */
	public void reset() {

		mStatus = 2;
		mResult = 0;

		mCurRunningThread = 0;
		mStartTime = 0;
		mEndTime = 0;

		mCurUseResIndex = -1;
		mNextBlockStart = 0;
		mNextBlockNo = 0;
		mHasBlock = true;
		mReadFlag = false;

		mSpeedCacheNum = 0;
		mIsSupportRange = true; // 重置标志,表示暂时认为服务器支持range,以后要通过连接来判断
		mFileLen = 0;
		mCurRecv = 0;
		mSvrTID = "";
		mReadFlag = false;
		mRespResList = null;
		mStatUploadFlag = 0;
		mHashMD5 = null;

		mThreadList.clear();
		
		// Recomputes mDLType from the protocol. Referer type 2 then forces direct HTTP (0),
		// whatever the protocol gave.
		setDownloadType(mProtocolType);

		if (mRefererType == 2) {
			mDLType = 0;
		}

		// Only BT tasks with a file set continue, and each file's counters are cleared so progress
		// starts from zero.
		if ((mProtocolType != 1) || (null == mBTFileSet)) {
			return; // 不是BT下载,则返回
		}

		// 重置BT文件下载进度信息
		int size = mBTFileSet.mFileArray.size();
		for (int i = 0; i < size; i++) {
			Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
			btFile.mCurRecv = 0;
			btFile.mIsDownloadFinish = false;
		}

	}

	/**
	 * 是否为GZip文件
	 */
	public boolean isGZipFile() {
		// mDataType becomes 1 when a server answers with Content-Encoding gzip, or when it is set
		// from outside before the request.
		if (mDataType == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否需要解压文件
	 */
	public void checkWhetherNeedUnzip() {
		// Any non-zero mDataType counts as compressed. The temp file is decompressed into a
		// sibling ".real.ucdltmp", which is then renamed over the temp file, so renameTrueFile
		// later moves the decompressed data.
		if (mDataType != 0) {
			// 是GZip类型的文件
			boolean ret;
			File file;
			File realFile;
			int pos = mFileName.lastIndexOf('.');
			String fileName;
			if (pos > 0) {
				fileName = mFileName.substring(0, pos);
			} else {
				fileName = mFileName;
			}
			try {
				// Both paths share the same base name and tid; for example, "log.txt" with tid 3
				// gives "log_3.ucdltmp" and "log_3.real.ucdltmp".
				String filePath = mFilePath + fileName + "_" + mTid
						+ ".ucdltmp";
				String realFilePath = mFilePath + fileName + "_" + mTid
						+ ".real.ucdltmp";

				file = new File(filePath);
				realFile = new File(realFilePath);
				if (realFile.exists() == false) {
					realFile.createNewFile();
				}

				// 进行解压
				ret = CommonUtils.unzipSingleFile(file, realFile);
				if (ret == false) {
					// 解压文件失败
					UCDLData.e("unzip file failed:" + file);
				} else {
					// 解压成功
					if (mFileLen == 0) {
						// A chunked download has mFileLen 0, so the received byte count stands in
						// for the compressed size.
						mFileLen = mCurRecv;
					}
					// mCompressFileSize keeps the size on the wire, while mFileLen becomes the
					// decompressed size, which getProgress and the UI use from now on.
					mCompressFileSize = mFileLen; // 记录压缩前的文件大小
					mFileLen = realFile.length(); // 更新文件大小
					realFile.renameTo(file); // 使用新解压的文件
				}

			} catch (Exception e) {
				String errMsg = CommonUtils.getExceptionMsg(e);
				UCDLData.e("checkWhetherNeedUnzip() exception:"
						+ errMsg);
			}
		}
	}

	/**
	 * Sleeps in 500 ms slices and returns early as soon as mCmd is no longer 1, so a pause
	 * interrupts a 20 s retry wait within about half a second.
	 */
	private void sleep(int milliSecond) {
		int tmp = milliSecond % 500;
		// For example, 1200 ms gives two 500 ms slices followed by a 200 ms remainder. The
		// remainder is skipped if a slice returns early.
		int loopCount = milliSecond / 500;
		for (int i = 0; i < loopCount; i++) {
			SystemClock.sleep(500);
			if (mCmd != 1) {
				return;
			}
		}
		if (tmp > 0) {
			SystemClock.sleep(tmp);
		}
	}

	public boolean isSupportRange() {
		return mIsSupportRange;
	}

	public void setMaxThreadNum(int threadNum) {
		mMaxThreadNum = threadNum;
	}

	public int getStaus() {
		return mStatus;
	}

	/**
	 * Only the KB array and the count are cleared; mSpeedArrayByte keeps old values, but with the
	 * count at 0 calcAvgSpeed does not read them.
	 */
	public void resetSpeedCache() {
		if (mSpeedArrayKB != null) {
			mSpeedCacheNum = 0;
			for (int i = 0; i < mSpeedArrayKB.length; i++) {
				mSpeedArrayKB[i] = 0;
			}
		}
	}

	/**
	 * Appends one sample to both arrays. Once all slots are full, the oldest sample is dropped by
	 * shifting left and the new one goes into the last slot.
	 */
	void updateSpeedCache(int speed) {
		if (mSpeedArrayKB == null) {
			return;
		}

		// With 50 slots, the 51st sample shifts entries 1..49 down to 0..48 and is written to slot
		// 49. A speed of 153600 bytes/s is stored as 153 in the KB array.
		if (mSpeedCacheNum >= mSpeedArrayKB.length) {
			// 已满,需删除最初的数据
			for (int i = 0; i < mSpeedArrayKB.length - 1; i++) {
				mSpeedArrayByte[i] = mSpeedArrayByte[i + 1];
				mSpeedArrayKB[i] = mSpeedArrayKB[i + 1];
			}
			mSpeedArrayByte[mSpeedCacheNum - 1] = speed;
			mSpeedArrayKB[mSpeedCacheNum - 1] = speed / 1000;
		} else {
			mSpeedArrayByte[mSpeedCacheNum] = speed;
			mSpeedArrayKB[mSpeedCacheNum++] = speed / 1000;
		}
	}

	/**
	 * 获取当前任务正在运行的线程个数
	 * 
	 * @return
	 */
	public int getCurRunningThreadNum() {
		return mCurRunningThread;
	}

	/**
	 * 计算平均速度
	 */
	private final int calcAvgSpeed() {
		// Mean of the newest samples in mSpeedArrayByte, at most the last 10. For example, the
		// samples 100, 200 and 300 give 200; an empty cache gives 0.
		int tmp = 0;
		int count = mSpeedCacheNum < 10 ? mSpeedCacheNum : 10;
		int pos = mSpeedCacheNum - count;
		for (int i = 0; i < count; i++) {
			tmp += mSpeedArrayByte[pos + i];
		}
		tmp = count > 0 ? tmp / count : 0;

		return tmp;
	}

	/**
	 * 获取下载速度
	 * 
	 * @return
	 */
	public int getSpeed() {

		int size = mThreadList.size();
		// With no threads, or a command other than 1 or 4, the speed is 0 and a 0 sample is still
		// recorded, so the history shows the stop.
		if (!(size > 0 && (mCmd == 1 || mCmd == 4))) {
			mAvgSpeed = 0;
			updateSpeedCache(mAvgSpeed);
			return 0;
		}

		int tmp = 0;
		int speed = 0;

		int loopCount = 0;
		// Only threads whose speed is positive and whose flag shows a new measurement are counted.
		// The flag is cleared under the thread's monitor, so each measurement is used once. The
		// result is the mean per thread, not the sum over threads.
		for (int i = 0; i < size; i++) {
			if (mThreadList.get(i).mThreadSpeed <= 0) {
				continue;
			}

			synchronized (mThreadList.get(i)) {
				if (mThreadList.get(i).mSpeedUpdateFlag) {
					tmp += mThreadList.get(i).mThreadSpeed;
					mThreadList.get(i).mSpeedUpdateFlag = false;
					loopCount++;
				}
			}
		}

		// A valid sample is smoothed with calcAvgSpeed once at least two samples exist. Otherwise
		// the last speed decays, so the display falls gradually instead of dropping to zero.
		if (loopCount > 0) {
			// 更新本次速度
			tmp /= loopCount;
			if (tmp > 0) {
				// 可以获取速度
				mLastAvgSpeed = mAvgSpeed;
				speed = tmp;
				updateSpeedCache(speed);
				if (mSpeedCacheNum > 1) {
					tmp = calcAvgSpeed();
					mAvgSpeed = tmp;
				} else {
					mAvgSpeed = speed;
				}
				return mAvgSpeed;
			} else {
				// 无法获取速度(或速度太小)
				if (mLastAvgSpeed > 0) {
					// 上次有速度
					tmp = mLastAvgSpeed;
					// Each call without a fresh sample removes a fifth of the last speed, and
					// anything at or below 110 becomes 0. For example, 1000 becomes 800 and then
					// 640, while 130 becomes 104 and then 0.
					tmp -= (tmp / 5);
					if (tmp <= 110) {
						tmp = 0;
					}
					mLastAvgSpeed = tmp;
					mAvgSpeed = tmp;
				}
			}
		} else {
			if (mLastAvgSpeed > 0) {
				// 上次有速度
				tmp = mLastAvgSpeed;
				tmp -= (tmp / 5);
				if (tmp <= 110) {
					tmp = 0;
				}
				mLastAvgSpeed = tmp;
				mAvgSpeed = tmp;
			} else {
				mAvgSpeed = 0;
			}
		}

		updateSpeedCache(mAvgSpeed);
		return mAvgSpeed;
	}

	/**
	 * 获取下载的进度
	 * 
	 * @return
	 */
	public int getProgress() {
		// Percent done, computed in long arithmetic to avoid int overflow. For example, 52428800 *
		// 100 / 104857600 gives 50. An unknown length (mFileLen <= 0) reports 0.
		int progress = 0;

		do {
			if (mFileLen <= 0) {
				progress = 0;
				break;
			}

			if (mProtocolType != 1) {
				progress = (int) (mCurRecv * 100 / mFileLen);
				break;
			}

			// BT类型与普通类型文件的处理方式不同
			progress = (int) (mCurRecv * 100 / mFileLen);

			// 计算所选择文件的进度
			long recvSize = 0;
			// For BT tasks the received sizes of the selected files are added up. If that sum is
			// larger than mCurRecv, mCurRecv is raised to it, so the total never lags behind the
			// per-file counters.
			int size = mBTFileSet.mFileArray.size();
			for (int i = 0; i < size; i++) {
				Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
				if (btFile.mSelectDownload == false) {
					continue; // 没有选择下载的,忽略
				}
				recvSize += btFile.mCurRecv;
			}

			if (mCurRecv < recvSize) {
				// 校验总的已收到的大小
				mCurRecv = recvSize;
				progress = (int) (recvSize * 100 / mFileLen);
			} else {
				progress = (int) (mCurRecv * 100 / mFileLen);
			}
		} while (false);

		return progress;
	}

	/**
	 * 设置任务或者线程的状态
	 * 
	 * @param resultCode
	 * @param tt
	 */
	public void setTaskErrStatus(int resultCode, ThreadTask tt) {
		// A non-zero code marks the task as error (5) and the thread as failed (4). Zero marks
		// both as running (1). The same code is copied into the thread record.
		if (resultCode != 0) {
			// 发生错误
			do {
				mResult = resultCode;
				mStatus = 5;
				if (tt != null) {
					tt.mThreadCode = resultCode;
					tt.mThreadStatus = 4;
				}
				break;
			} while (false);
		} else {
			// 没有错误
			mResult = resultCode;
			mStatus = 1;
			if (tt != null) {
				tt.mThreadCode = resultCode;
				tt.mThreadStatus = 1;
			}
		}
	}

	/**
	 * Several worker threads call this for the same task, so the add runs under the task monitor
	 * to avoid lost updates.
	 */
	public void addRecvBytes(int recvSize) {
		synchronized (this) {
			mCurRecv += recvSize;
		}
	}

	/**
	 * The listener is called on the worker thread while the task monitor is held, so it must not
	 * block on another thread that needs the same task.
	 */
	public void onStatusCallback() {

		if (mStatusListener == null) {
			return;
		}

		synchronized (this) {
			mStatusListener.OnStatus(this);
		}
	}

	/**
	 * Raises mNeedWriteRecord each time the bytes received by all tasks reach the threshold since
	 * the last record point. For example, on Wi-Fi with 8192-byte writes starting from 0, the 38th
	 * write brings the total to 311296, which is at least 307200, so the flag is set and the point
	 * moves to 311296.
	 */
	public static void addTotalRecvBytes(int recvSize) {
		
		do {
			synchronized (mCalcRecvBytesLock) {
				mTotalRecv += recvSize;
				int writeReocrdSize = WRITE_RECORD_SIZE;
				if (UCDLData.mApnNetType != NetUtils.NET_TYPE_WIFI) {
					writeReocrdSize = 50 * 1024;
				}
				if (mTotalRecv - mLastRecordPoint < writeReocrdSize) {
					break;
				}
				mNeedWriteRecord = true;
				mLastRecordPoint = mTotalRecv;
			}
		} while (false);

	}

	private void partSection() {
		do {
			// Nothing is left to split once the next start has reached a known file length.
			if (mNextBlockStart >= mFileLen && mFileLen > 0) {
				// 已经下载完成
				mHasBlock = false; // 已无可供下载的block
				break;
			}
			// Bytes after mNextBlockStart, minus one. For example, a length of 10,000,000 with
			// next start 0 gives 9,999,999.
			long left = mFileLen - mNextBlockStart - 1; // 剩余的字节数
			if (left < (mBlockSize * 1024)) {
				break; // 剩余字节数小于block size，不用分段
			}
			if (mBlockStartArray == null) {
				mBlockStartArray = new long[mMaxThreadNum];
			}
			mBlockStartIndex = 0;
			mBlockStartArray[0] = mNextBlockStart;

			// Equal shares. With two threads, the share is 4,999,999, so the starts are 0 and
			// 4,999,999. The last share takes the remainder implicitly.
			long eachBlock = left / mMaxThreadNum;
			for (int i = 1; i < mMaxThreadNum; i++) {
				mBlockStartArray[i] = mBlockStartArray[i - 1] + eachBlock;
			}
			// The whole rest of the file is now divided, so later getNextBlock calls find no range
			// left.
			mNextBlockStart = mFileLen; // 停止后面的切割
			break;
		} while (false);
	}

	public void getFirstBlock(ThreadTask tt) {
		// The first thread always asks for bytes 0..block-1 before the file length is known. With
		// 300 KB that is 0..307199, and the next start becomes 307200.
		int lenByte = mBlockSize * 1024;
		tt.mStart = 0;
		tt.mEnd = lenByte - 1;
		mNextBlockStart = lenByte;
	}

	/**
	 * Callers hold the task monitor (startThread, and the synchronized call in
	 * httpDownloadWithRange), so two threads never receive the same range. The method returns
	 * false only when nothing was assigned; the final, clamped range still returns true.
	 */
	public boolean getNextBlock(ThreadTask tt) {
		boolean hasBlock = true;
		do {
			// 判断该文件是否已全部下载
			if (mNextBlockStart >= mFileLen) {
				// 已完成,当前没有可用的block
				mHasBlock = false;
				hasBlock = false;
				break;
			}

			// On Wi-Fi one thread takes everything that is left, so no further ranges are handed
			// out.
			if (UCDLData.mApnID == NetUtils.APN_WIFI) {
				// 不进行分段
				tt.mCurRecv = 0;
				tt.mStart = mNextBlockStart;
				tt.mEnd = mFileLen - 1;
				mNextBlockStart = mFileLen; // 停止后面的切割
				mHasBlock = false; // 没有下一个block
				break;
			}

			// For example, a 700000-byte file with next start 614400 gives end 921599. That end is
			// past the file, so it is clamped to 699999 and mHasBlock becomes false.
			int lenByte = mBlockSize * 1024;
			tt.mCurRecv = 0;
			tt.mStart = mNextBlockStart;
			tt.mEnd = mNextBlockStart + lenByte - 1;
			mNextBlockStart = mNextBlockStart + lenByte;
			if (tt.mEnd >= mFileLen) {
				// 剩余大小已经不足一个block
				tt.mEnd = mFileLen - 1;
				mNextBlockStart = mFileLen; // 停止后面的切割
				mHasBlock = false; // 没有下一个block
				break;
			}

			break;
		} while (false);

		return hasBlock;
	}

	public String getStatusDesc() {
		String desc = "";
		// Labels are waiting (2), paused (3), finished (0), downloading (1 and 4) and error (5);
		// any other status shows as paused.
		switch (mStatus) {
		case 2:
			desc = "等待";
			break;

		case 3:
			desc = "暂停";
			break;

		case 0:
			desc = "完成";
			break;

		case 1:
		case 4:
			desc = "下载中";
			break;

		case 5:
			desc = "错误";
			break;

		default:
			desc = "暂停";
			break;
		}
		return desc;
	}

	public int getLeftTime() {

		// Seconds left, computed as remaining bytes divided by the smoothed speed in bytes per
		// second. For example, 10,000,000 bytes at 50,000 B/s gives 200. -1 means unknown.
		int leftSecond = -1;
		do {
			if (mFileLen <= 0) {
				break;
			}
			if (mAvgSpeed <= 0) {
				break;
			}
			
			 leftSecond = (int)((mFileLen - mCurRecv)/ mAvgSpeed) ;

		} while (false);

		return leftSecond;
	}

	public String getLeftTimeDesc() {
		String formatLeftTime = "--:--:--";
		do {
			int leftTime = getLeftTime();
			// Unknown times and times of a full day or more (86400 s) keep the "--:--:--"
			// placeholder.
			if (leftTime < 0 || leftTime >= (24 * 60 * 60)) {
				// 超过一天也显示--:--:--
				break;
			}

			formatLeftTime = CommonUtils.formatTimeForSecond(leftTime);
			break;
		} while (false);

		return formatLeftTime;
	}

	public boolean checkSpace() {

		boolean hasEnoughSpace = true;
		do {
			// The full file length is compared with the free space, not the remaining bytes. The
			// result is true only when the length is strictly smaller.
			long leftSize = CommonUtils.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
			if (mFileLen < leftSize) {
				break;
			}
			hasEnoughSpace = false;
		} while (false);

		return hasEnoughSpace;
	}

	/**
	 * 设置下载方式
	 * 
	 * @param protocolType
	 *            协议类型
	 */
	public void setDownloadType(int protocolType) {
		// mDLType 0 means direct HTTP, handled in run() by httpDownloadByGet. Any other value goes
		// through SelectAvailableDownload, where 1 asks the index server first and 2 uses a
		// resource already chosen.
		switch (protocolType) {
		// 普通下载格式
		case 0:
			mUrl = NetUtils.urlEncode(mUrl);
			mDLType = 0; // 使用普通下载方式
			break;
		
		// BT下载格式
		case 1:
			mDLType = 1; // 使用代理下载方式
			break;

		// thunder地址
		case 2:
			// Thunder links are decoded from mSrcUrl, not mUrl, so repeated calls always start
			// from the original link.
			mUrl = NetUtils.getUrlFromThunder(mSrcUrl);
			mDLType = 1; // 使用代理下载方式
			break;

		// Types 3 and 4 share the proxy path through the fall-through.
		case 3:
		// 电驴下载格式
		case 4:
			mDLType = 1; // 使用代理下载方式
			break;

		// FlashGet地址
		case 6: {
			// A FlashGet link is decoded first. If the result is a plain URL, it is encoded and
			// fetched directly; otherwise it goes through the proxy.
			mUrl = NetUtils.getUrlFromFlashGet(mSrcUrl, false);
			int newProtocolType = NetUtils.getProtocolType(mUrl);
			if (newProtocolType == 0) {
				mDLType = 0; // 使用普通下载方式
				mUrl = NetUtils.urlEncode(mUrl);
			} else {
				mDLType = 1; // 使用代理下载方式
			}
		}
			break;

		default:
			// 默认为普通方式下载
			mDLType = 0; // 使用普通下载方式
			break;
		}
	}

	/**
	 * 开始下载前的准备
	 */
	public void beforeStart() {
		// The first start time is kept across resumes, so elapsed time covers every run of the
		// task.
		if (mStartTime <= 0) {
			mStartTime = System.currentTimeMillis();
		}

		// 检查存储路径
		checkSavePath();

		// 检查文件名
		checkFileName();

		// 检查文件大小
		if (mProtocolType == 4) {
			// ED2K links carry their own size, so the length is known before any data arrives.
			mFileLen = NetUtils.getFileSizeFromED2K(mSrcUrl);
		}
	}

	/**
	 * 关闭网络输入流
	 * 
	 * @param tt
	 */
	public void closeReader(final ThreadTask tt) {

		// The stream is detached from the thread record at once, so run() and later calls do not
		// close it a second time.
		final InputStream reader = tt.mReader;
		tt.mReader = null;
		tt.mHttpReq = null;

		if (tt == null || reader == null) {
			return;
		}

		final String threadInfo = "thread ["
				+ Thread.currentThread().getId() + "] ";
		UCDLData.d(threadInfo
				+ "prepare to close reader()...");

		// A helper thread waits up to 10 s for the worker to leave OP_READING. It closes the
		// stream only if the worker is still blocked reading after that, which makes the blocked
		// read fail and the worker see the pause.
		Thread t = new Thread() {
			public void run() {

				super.run();

				int loopCount = 0;
				while (loopCount < 10) {
					if (tt.mOpFlag != ThreadTask.OP_READING) {
						break;
					}
					SystemClock.sleep(1000);
					loopCount++;
				}

				if (tt.mOpFlag != ThreadTask.OP_READING) {
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "](gerenaled by" + threadInfo
							+ ") needn't to close reader()...");
					return;
				}

				if (tt.mOpFlag != ThreadTask.OP_READING) {
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "](gerenaled by" + threadInfo
							+ ") needn't to close reader()...");
					return;
				}

				UCDLData.d("thread["
						+ Thread.currentThread().getId() + "](gerenaled by"
						+ threadInfo + ") close reader()...");

				// 准备关闭Reader
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					String msg = CommonUtils.getExceptionMsg(e);
					UCDLData.d("closeReader() exception:" + msg);
				}

				return;
			}
		};

		t.start();

	}

	/**
	 * 非异步方式通过设置命令来进行停止或开始下载
	 * 
	 * @param cmd
	 */
	public void setCmdForSynDownloading(int cmd) {
		// Changes the command and the matching status only; unlike setCmd, no request is aborted
		// and no thread is started.
		mCmd = cmd;
		switch (cmd) {
		case 0:
			mStatus = 3;
			break;
		case 1:
			mStatus = 1;
			break;
		case 2:
			mStatus = 2;
			break;

		default:
			break;
		}
	}

	public int getCmd() {
		return mCmd;
	}

	/**
	 * Command 2 first moves the status to waiting, and the command is stored before any branch
	 * runs, so worker loops react even when no other branch applies.
	 */
	public void setCmd(int cmd) {
		switch (cmd) {
		case 2:
			mStatus = 2;
			break;
		}
		mCmd = cmd;

		do {
			// Pausing a paused task does nothing. Otherwise each thread is stopped according to
			// what it is blocked on: a direct request in execute() is aborted, a direct read gets
			// a delayed close, and a proxy post is cancelled.
			if (cmd == 0) {
				// 暂停下载
				if (mStatus != 3) {
					mStatus = 3;
				} else {
					break; // 当前任务已暂停
				}

				try {
					synchronized (this) {
						UCDLData.d("set pause cmd...");
						int size = mThreadList.size();
						for (int i = 0; i < size; i++) {
							ThreadTask tt = mThreadList.get(i);
							// This runs under the task monitor, so mThreadList cannot change while
							// it is walked.
							if (mDLType == 0) {
								// 该种方式,要求中止任务
								if(tt.mOpFlag == ThreadTask.OP_EXECUTE){
									if(tt.mHttpReq != null){
										tt.mHttpReq.abort();
									}
								}else if(tt.mOpFlag == ThreadTask.OP_READING){
									closeReader(tt);
								}
							} else {
								if(tt.mHttpPost!= null){
									tt.mHttpPost.cancel();
								}
							}
						} // for (int i = 0; i < size; i++)
					} // synchronized (this)
				} catch (Exception e) {
					String err = CommonUtils.getExceptionMsg(e);
					UCDLData.e("setCmd error:" + err);
				}
			} else if (cmd == 1) {
				// Starting a running task does nothing. A task whose received bytes already reach
				// a known length is marked finished and reported without starting a thread.
				if (mStatus != 1) {
					do {
						if (mFileLen > 0 && mCurRecv >= mFileLen) {
							// 已下载完成
							mStatus = 0;
							mCmd = 0;
							mThreadList.clear();
							onStatusCallback();
							break;
						}

						// 准备开始
						mStatus = 1;
						// An empty list means a new or reset task, and startThread creates the
						// first record with block 0. Otherwise a saved idle record is reused, so
						// its byte range continues where it stopped.
						if (mThreadList.isEmpty()) {
							UCDLData.d("mThreadList is empty");

							// 启动第一个下载线程
							startThread();

						} else {
							// 直接重用ThreadList中的线程
							UCDLData.d("mThreadList is not empty");
							// Only when no thread is running: an existing file under the final
							// name is moved to the temp name, and the resource index is set to the
							// first entry if it was unset or beyond the list.
							if (mCurRunningThread <= 0) {
								if (mProtocolType != 1) {
									if (mCurRecv > 0) {
										renameTmpFile();
									}
								}
								if (mCurUseResIndex < 0) {
									mCurUseResIndex = 0;
								} else {
									if (mRespResList != null
											&& mCurUseResIndex >= mRespResList
													.size()) {
										mCurUseResIndex = 0;
									}
								}
							}

							// 启动其他下载线程
							ThreadTask tt = getThreadTask();
							if (tt != null && !tt.mIsRunning) {
								startThread(tt);
							}
						}

					} while (false);
				} // if(mStatus != 1)
			}
		} while (false);
	}

	/**
	 * 从ThreadList中获取一个可用的ThreadTask,如果没有,则返回NULL
	 * 
	 * @return
	 */
	public ThreadTask getThreadTask() {
		// Returns the first record whose thread is not running, checked under the task monitor so
		// it does not race startThread adding records.
		ThreadTask tt = null;
		do {
			synchronized (this) {
				int size = mThreadList.size();
				for (int i = 0; i < size; i++) {
					tt = mThreadList.get(i);
					if (!tt.mIsRunning) {
						break;
					}
					tt = null;
				}
			}
		} while (false);

		return tt;
	}

	/**
	 * 获取正在执行的ThreadTask,如果没有,则返回NULL
	 * 
	 * @return
	 */
	public ThreadTask getRunningThreadTask() {
		// A running thread that has reached status 0 (done) is skipped, so only threads still
		// working are returned.
		ThreadTask tt = null;
		do {
			synchronized (this) {
				int size = mThreadList.size();
				for (int i = 0; i < size; i++) {
					tt = mThreadList.get(i);
					if ((tt.mIsRunning == true && tt.mThreadStatus != 0)) {
						break;
					}
					tt = null;
				}
			}
		} while (false);

		return tt;
	}

	/**
	 * Sets mFileName, mFileTitle and mFileFormat. BT tasks take the title from the first file,
	 * ordinary tasks clean an existing name, and tasks without a name derive one from the link.
	 */
	public void checkFileName() {
		do {
			if (mProtocolType == 1) {
				if (null == mBTFileSet) {
					break;
				}

				// The title is the first path segment of the first file; for example, "Album/CD1"
				// gives "Album". Files without a folder use their name without its extension.
				String tmp = mBTFileSet.mFileArray.get(0).mPath;
				if (tmp != null) {
					// 文件存放在目录中
					int pos = tmp.indexOf('/');
					if (pos >= 0) {
						mFileTitle = tmp.substring(0, pos);
					} else {
						mFileTitle = tmp;
					}
				} else {
					// 有些文件存放在顶级目录
					tmp = mBTFileSet.mFileArray.get(0).mFileName;
					int pos = tmp.lastIndexOf('.');
					if (pos < 0) {
						// 没有后缀,则用Torrent的文件名
						pos = mTorrentFile.lastIndexOf('/');
						int pos2 = mTorrentFile.indexOf('/', pos + 1);
						mFileTitle = mTorrentFile.substring(pos + 1, pos2);
					} else {
						mFileTitle = tmp.substring(0, pos);
					}
				}
				mFileName = mFileTitle;
				break;
			}

			if (mFileName != null && mFileName.length() > 0) {
				// 文件名非空
				if (mFileName.charAt(0) == '.') {
					// A leading '.' is not allowed, so the task id goes in front; for example,
					// ".profile" with tid 12 becomes "12.profile".
					mFileName = mTid + mFileName; // 不能以'.'开头,需要加任务ID到前面
				}

				// Tab, '/', ':', '*', '?', '"', '<', '>' and '|' become spaces; the next line
				// collapses runs of the bracketed characters into a single space.
				mFileName = mFileName.replaceAll("[\t\\/:*?\"<>|]", " "); // 去掉非法字符
				mFileName = mFileName.replaceAll("[  ]+", " "); // 合并连续的空格
				mFileName = mFileName.trim(); // 去掉前后的空格
				int pos = mFileName.lastIndexOf('.');
				if (pos >= 0) {
					String tmp = mFileName.substring(pos + 1).toLowerCase();
					// The extension, in lower case, replaces mFileFormat when no format is known
					// yet, or when the name is still the default, the referer type is not 2, and
					// the extension differs.
					if (mFileFormat == null
							|| (mRefererType != 2
									&& (mIsDefFileName
											&& mFileFormat != null && !mFileFormat
												.equalsIgnoreCase(tmp)))) { 
						mFileFormat = tmp;
					}
					mFileName.substring(0, pos);
				} else {
					if (mFileFormat == null) {
						mFileFormat = "";// 没有后缀
					}
				}
				if (mFileTitle == null) {
					mFileTitle = mFileName;
				}
				break;
			}

			// The name from the link is capped at 128 characters. If the link yields nothing, a
			// random UUID is used so the temp path is never empty.
			if (mProtocolType == 4) {
				mFileName = NetUtils.getFileNameFromED2K(mUrl, 128);
			} else {
				mFileName = NetUtils.getFileNameFromUrl(mUrl, 128); // 名称最长为128个字符
			}
			if (mFileName == null || mFileName.length() <= 0) {
				// 无法获取到文件名,随机生成一个
				mFileName = UUID.randomUUID().toString();
			} else {

				mFileName = mFileName.replaceAll("[\t\\/:*?\"<>|]", " "); // 去掉非法字符
				mFileName = mFileName.replaceAll("[  ]+", " "); // 合并连续的空格
				mFileName = mFileName.trim(); // 去掉前后的空格
			}
			// The derived name always sets the format here, and an empty string means no
			// extension.
			int pos = mFileName.lastIndexOf('.');
			if (pos >= 0) {
				mFileFormat = mFileName.substring(pos + 1).toLowerCase();
			} else {
				mFileFormat = "";// 没有后缀
			}
			if (mFileTitle == null) {
				mFileTitle = mFileName;
			}
		} while (false);
	}

	public void recheckFileName(String fileName, boolean forceUpdate) {
		// Only the part after the last '/' is taken, so a name from a server stays in the save folder.
		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		do {
			// For referer types 1 and 2, only the extension is brought in line and the base name
			// is kept; for example, "video.htm" plus a server name "clip.mp4" gives "video.mp4".
			if (mRefererType == 2 || mRefererType == 1) {
				String tmp = CommonUtils.getFileExtension(fileName);
				if (tmp == null || tmp.length() <= 0) {
					break;
				}
				String oldFormat = CommonUtils.getFileExtension(fileName);
				if (mFileFormat != null && mFileFormat.length() > 0) {
					if (mFileFormat.equalsIgnoreCase(tmp) == false) {
						mFileFormat = tmp;
						String shortName = CommonUtils
								.getFileNameForNoExtension(mFileName);
						if (shortName != null && shortName.length() > 0) {
							mFileName = shortName + "." + tmp;
							mFileTitle = mFileName;
						}
					}
				} else {
					mFileFormat = tmp;
					if (oldFormat == null || oldFormat.length() <= 0) {
						mFileName = mFileName + "." + tmp;
						mFileTitle = mFileName;
					}
				}
				break;
			}

			int pos = fileName.lastIndexOf('.');
			// Unless forced, a server name without any '.' is ignored.
			if (forceUpdate == false && pos < 0) {
				break;
			}

			boolean changeNameFlag = false;
			// Only a default name is replaced by the server's name. A name chosen by the user is
			// kept, and only its extension is adjusted below.
			if (mIsDefFileName) {
				// 默认的文件名,更新文件名为新的文件名
				do {
					if (fileName == null) {
						break;
					}
					if (mFileName.equals(fileName)) {
						break;
					}
					mFileName = fileName;
					changeNameFlag = true;
				} while (false);
			}

			if (pos > 0) {
				String tmp = CommonUtils.getFileExtension(fileName);

				if (mFileFormat != null && mFileFormat.length() > 0) {
					do {
						if (tmp == null || tmp.length() <= 0) {
							break;
						}

						if (mFileFormat.equalsIgnoreCase(tmp) == false) {

							if (changeNameFlag == false) {
								// A kept name gets the server's extension in place of its own; for
								// example, "report.htm" with server extension "pdf" becomes
								// "report.pdf".
								int oldPos = mFileName.lastIndexOf('.');
								mFileName = mFileName.substring(0, oldPos)
										+ "." + tmp;
							}
							mFileFormat = tmp;
						}
					} while (false);
				} else {
					mFileFormat = tmp;
					if (changeNameFlag == false) {
						mFileName = mFileName + "." + tmp;
					}
				}
			} else {
				// 新文件名没有后缀,但原始任务名自带后缀
				if (changeNameFlag == true
						&& (mFileFormat != null && mFileFormat.length() > 0)) {
					// The new name has no extension, so the known format is added; for example,
					// "download" with format "apk" becomes "download.apk".
					mFileName = mFileName + "." + mFileFormat;
				}
			}
			// The title always follows the final name in this branch.
			mFileTitle = mFileName;
		} while (false);
	}

	/**
	 * 用Location中的信息更新文件名称与后缀
	 */
	public void checkFileNameFromLocation(String location) {
		// Cache resources (type 2) keep their name. For others, the name in a redirect target is
		// applied without forcing, so a Location without an extension changes nothing.
		do {
			// 如果是缓存下载,则不用更新了
			int downType = getCacheDownloadFlag();
			if (downType == 1) {
				break;
			}

			String fileName = NetUtils.getFileNameFromUrl(location, 128);

			recheckFileName(fileName, false);
		} while (false);
	}

	public void checkSavePath() {
		do {
			// An empty path falls back to "/sdcard/".
			if (mFilePath == null || mFilePath.length() <= 0) {
				// 空
				mFilePath = "/sdcard/";
				break;
			}

			// The same characters as in checkFileName are replaced, except '/', which must stay as
			// the directory separator.
			mFilePath = mFilePath.replaceAll("[\t\\:*?\"<>|]", " "); // 去掉非法字符
			mFilePath = mFilePath.replaceAll("[  ]+", " "); // 合并连续的空格
			// Every caller concatenates mFilePath + name, so a trailing '/' is required; for
			// example, "/mnt/sd/dl" becomes "/mnt/sd/dl/".
			if (mFilePath.charAt(mFilePath.length() - 1) != '/') {
				mFilePath += "/";
			}
		} while (false);
	}

	/**
	 * 是否缓存方式下载
	 * 
	 * @return 1:当前资源为缓存下载;0:其他
	 */
	public int getCacheDownloadFlag() {
		// Returns 1 only for a non-BT task whose current index points inside the resource list at
		// an entry of type 2; it returns 0 in every other case.
		int downType = 0;
		do {
			if (mCurUseResIndex < 0) {
				break;
			}
			if (mProtocolType == 1) {
				break;
			}
			if (mRespResList == null || mRespResList.size() <= 0) {
				break;
			}
			if (mCurUseResIndex >= mRespResList.size()) {
				break;
			}

			if (mRespResList.get(mCurUseResIndex).mType == 2) {
				downType = 1;
			}
		} while (false);

		return downType;
	}

	/**
	 * 启动下载线程
	 * 
	 * @return true:启动成功;false:启动失败
	 */
	public boolean startThread() {

		boolean ret = true;
		ThreadTask tt = new ThreadTask();
		synchronized (this) {
			// In direct mode the first thread takes block 0 and later threads take the next free
			// range. When no range is left, nothing is added and false is returned. Proxy-mode
			// threads get no byte range.
			if (mDLType == 0) {
				// 以普通的方式进行下载
				if (mCurRunningThread <= 0) {
					// 启动第一个下载线程
					getFirstBlock(tt);
				} else {
					ret = getNextBlock(tt);
				}
			} // if (mDLType == 0)
			if (ret) {
				mCurRunningThread++;
				mThreadList.add(tt);
			}
			if (ret == false) {
				return false;
			}
		}
		// The counter is read outside the monitor. The first thread is the one whose reads trigger
		// status callbacks in httpDownloadWithRange.
		if (mCurRunningThread == 1) {
			tt.mIsFirstThread = true; // 将第一个启动的设为第一个线程
		}

		tt.mThreadSpeed = 0;
		DowningThread runnable = new DowningThread(tt);
		Thread thread = new Thread(runnable);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		// Thread.setDefaultUncaughtExceptionHandler is static, so this call sets the default
		// handler for every thread that has no handler of its own.
		thread.setDefaultUncaughtExceptionHandler(mThreadExceptionHandler);
		thread.start();
		return true;
	}

	/**
	 * Restarts an existing record with its saved start, end and received bytes; no new range is
	 * assigned, so the caller passes a record that is not running.
	 */
	public void startThread(ThreadTask tt) {
		synchronized (this) {
			mCurRunningThread++;
			if (mCurRunningThread == 1) {
				tt.mIsFirstThread = true; // 将第一个启动的设为第一个线程
			}
		}
		tt.mThreadSpeed = 0;
		DowningThread runnable = new DowningThread(tt);
		Thread thread = new Thread(runnable);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.setDefaultUncaughtExceptionHandler(mThreadExceptionHandler);
		thread.start();
	}

	/**
	 * 获取文件大小(通过Range)
	 * 
	 * @param rangeValue
	 * @return 文件大小,为-1时,表示进行失败
	 */
	public static long getFileLenByRange(String rangeValue) {
		// Returns the total size from a Content-Range value, or -1. For example, "bytes
		// 0-307199/5000000" becomes " 0-307199" and "5000000" after dropping "bytes" and splitting
		// on '/'; the start, end and total parse to 0, 307199 and 5000000.
		do {
			long total = -1;
			long start = -1;
			long end = -1;
			try {
				do {
					if (rangeValue.length() <= 0) {
						break;
					}

					int pos = rangeValue.indexOf("/");
					if ((rangeValue.indexOf("bytes") < 0) || (pos < 0)) {
						UCDLData.e("getFileLenByRange(), error: no / char");
						total = -1;
						break;
					}

					// An '=' is turned into a space, so the value "bytes=0-99/100" parses like
					// "bytes 0-99/100".
					String rangeStr = rangeValue.indexOf('=') > 0 ? rangeValue
							.replace('=', ' ') : rangeValue;
					rangeStr = rangeStr.substring(5);
					String[] strs = rangeStr.split("/");
					String[] rangStrs = strs[0].split("-");

					if (rangStrs.length == 2) {
						// 包含"-"前面与后面的字符串
						total = Long.parseLong(strs[1].trim());
						start = Long.parseLong(rangStrs[0].trim());
						end = Long.parseLong(rangStrs[1].trim());

						UCDLData.d(" thread id["
								+ Thread.currentThread().getId()
								+ "] "
								+ "Server response, total=" + total + ", start="
								+ start + ", end=" + end);

					} else {
						UCDLData.e("getFileLenByRange(), error: no - pairs");
						total = -1;
					}
				} while (false);
			} catch (Exception e) {
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("getFileLenByRange(), error:" + err);
			}
			return total;
		} while (false);
	}

	public String getLocationUrl(String location) {

		int address = location.indexOf("http://");
		String sUrl = null;

		if (address < 0) {
			return sUrl;
		} else {
			sUrl = location.substring(address);
			return sUrl;
		}
	}

	public void deleteFile() {

		// For non-BT tasks, an unfinished task deletes its temp file and a finished task (status
		// 0) deletes the final file. A BT task deletes each selected file under the save path,
		// whatever its status.
		if (mProtocolType != 1) {
			do {
				if (mStatus != 0) {
					// 未下载完成,删除当前的临时文件
					String fileName;
					int pos = mFileName.lastIndexOf('.');
					if (pos > 0) {
						fileName = mFileName.substring(0, pos);
					} else {
						fileName = mFileName;
					}
					String filePath = mFilePath + fileName + "_" + mTid
							+ ".ucdltmp";
					UCDLData.d("delete file:" + filePath);
					CommonUtils.deleteFile(filePath);
					break;
				}

				// 已下载完成,删除文件
				String filePath = mFilePath + mFileName;
				// A finished file may have been renamed with a "(n)" suffix by renameTrueFile,
				// which also updated mFileName, so this path matches it.
				CommonUtils.deleteFile(filePath);

			} while (false);
		} else {
			// 删除BT文件
			int size = mBTFileSet.mFileArray.size();
			for (int i = 0; i < size; i++) {
				Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
				if (btFile.mSelectDownload == false) {
					continue;
				}
				String path = mFilePath + btFile.mFilePathName;
				CommonUtils.deleteFile(path);
			}
		}
	}

	/**
	 * 兼容老版本的重命名方式
	 */
	public void renameTmpFile() {
		try {
			// If bytes were received and a file already sits under the final name, it is moved to
			// the temp name, so resuming writes into it rather than into a new empty temp file.
			String trueFilePath = mFilePath + mFileName;
			File file1 = new File(trueFilePath);
			if (file1.exists() == true && mCurRecv > 0) {
				UCDLData.d("renameTmpFile() do with old version, prepare rename file...");
				int pos = mFileName.lastIndexOf('.');
				String fileName;
				if (pos > 0) {
					fileName = mFileName.substring(0, pos);
				} else {
					fileName = mFileName;
				}
				String filePath = mFilePath + fileName + "_" + mTid
						+ ".ucdltmp";
				File file2 = new File(filePath);

				boolean ret = file1.renameTo(file2);
				if (ret == false) {
					UCDLData.e("renameTmpFile(), rename to file failed:"
							+ trueFilePath);
				}
			} // if (file1.exists() == true)
		} catch (Exception e) {
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("renameTmpFile() failed:" + msg);
		}
	}

	/**
	 * 在下载完成后,需重命名为正常的文件名称
	 */
	public void renameTrueFile() {
		if (mProtocolType == 1) {
			return; // BT下载的文件不需要重命名
		}

		UCDLData.v("renameTrueFile(), prepare rename file...");
		try {
			do {
				// Moves the finished temp file to its final name.
				int pos = mFileName.lastIndexOf('.');
				String fileName;
				if (pos > 0) {
					fileName = mFileName.substring(0, pos);
				} else {
					fileName = mFileName;
				}
				String filePath = mFilePath + fileName + "_" + mTid
						+ ".ucdltmp";
				String trueFilePath = mFilePath + mFileName;

				File file1 = new File(filePath);
				File file2 = new File(trueFilePath);

				boolean updateNewName = false; // 是否更新新的名称
				String newName = null;
				// 判断文件是否存在
				if (file2.exists()) {
					// 需要更换文件名
					updateNewName = true;
					// Picks the first free name by appending "(1)", "(2)" and so on to the base
					// name. For example, with "song.mp3" already present, the new file becomes
					// "song(1).mp3". The extension comes from mFileFormat, not from mFileName.
					int i = 1;
					while (file2.exists()) {
						newName = fileName + "(" + i + ")";
						if (pos > 0) {
							trueFilePath = mFilePath + newName + "."
									+ mFileFormat;
						} else {
							trueFilePath = mFilePath + newName;
						}
						file2 = new File(trueFilePath);
						i++;
					}
				} // if(file2.exists())

				// If the rename fails, the temp file stays where it is and only an error is
				// logged.
				boolean ret = file1.renameTo(file2);
				if (ret == false) {
					UCDLData.e("renameTrueFile(), rename to file failed:"
							+ trueFilePath);
				}

				// 处理文件名,如果有更新,才需要更新
				if (updateNewName == true && newName != null) {
					// mFileName takes the name that was actually used, so deleteFile and the UI
					// point at the renamed file.
					if (mFileFormat != null) {
						mFileName = newName + "." + mFileFormat;
					} else {
						mFileName = newName;
					}
				}
			} while (false);
		} catch (Exception e) {
			String msg = CommonUtils.getExceptionMsg(e);
			UCDLData.e("renameTrueFile() failed:" + msg);
		}

	}

	/**
	 * 打开文件,成功为TRUE,失败为FALSE
	 * 
	 * @return
	 */
	private boolean openFile() {
		// Opens the temp file once and keeps the channel in mFileChannel until closeFile. An open
		// channel makes this a no-op, so several threads can call it.
		boolean ret = true;
		do {
			if (mFileChannel != null) {
				// 文件已打开
				break;
			}
			String fileName;
			int pos = mFileName.lastIndexOf('.');
			if (pos > 0) {
				fileName = mFileName.substring(0, pos);
			} else {
				fileName = mFileName;
			}
			String filePath = mFilePath + fileName + "_" + mTid
					+ ".ucdltmp";
			// The save directory is created on first use; if that fails, false is returned without
			// touching the file.
			File file = new File(mFilePath);
			if (file.exists() == false) {
				if (file.mkdirs() == false) {
					UCDLData.e("Thread["
							+ Thread.currentThread().getId()
							+ "], openFile(), create direcotory fail");
					ret = false;
					break;
				}
			}

			mFileLock.lock();
			try {
				RandomAccessFile rf = new RandomAccessFile(filePath, "rw");
				// A new file of known size under 50 KB gets its full length at once. Larger files
				// grow as the mapped writes reach new offsets.
				if (mFileLen > 0 && mFileLen < (1024 * 50) && mCurRecv <= 0) {
					rf.setLength(mFileLen); // 直接创建文件
				}
				mFileChannel = rf.getChannel();
				if (mFileChannel == null) {
					UCDLData.e("Thread["
							+ Thread.currentThread().getId()
							+ "], openFile(), error, mFileChannel is null");
				}
			} catch (IOException e) {
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("Thread["
						+ Thread.currentThread().getId()
						+ "], openFile() exception:" + err);
				ret = false;
			}
			mFileLock.unlock();

			break;
		} while (false);

		return ret;
	}

	/**
	 * 写入到文件中
	 * 
	 * @param offset
	 * @param data
	 * @param len
	 */
	private boolean writeToFile(long offset, byte[] data, int len) {

		// Maps exactly [offset, offset+len) read-write. A FileChannel mapping past the end of the
		// file extends it, and force() flushes the bytes to storage before true is returned.
		long tid = Thread.currentThread().getId();
		boolean bRet = true;
		long begin = System.currentTimeMillis();

		try {
			do {
				// The channel is closed by closeFile when the last thread exits, so a resumed
				// download reopens it here.
				if (mFileChannel == null) {
					openFile(); // 重新打开文件,有可能停止下载后在重新开始下载
				}
				// No lock is taken here; threads write disjoint byte ranges of the same file. Any
				// failure returns false, and callers then decide between missing storage, lack of
				// space and other write errors.
				MappedByteBuffer fileMapBuf = mFileChannel.map(
						FileChannel.MapMode.READ_WRITE, offset, len);
				if (fileMapBuf == null) {
					UCDLData.e("Thread["
							+ tid
							+ "]"
							+ ", writeToFile(), error, fileMapBuf is null");
					bRet = false;
					break;
				}
				fileMapBuf.put(data, 0, len);
				fileMapBuf.force();
			} while (false);

		} catch (Exception e) {
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("Thread[" + tid
					+ "], writeToFile(), error:" + err);
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Writes one segment into a BT file. An unknown name or a file marked finished returns true
	 * without writing, so the caller treats the segment as handled.
	 */
	public boolean writeToFile(long offset, byte[] data, int len, String btFileName) {

		boolean bRet = true;

		do {
			Segmenter.BTFile btFile = getBTFile(btFileName);
			if (btFile == null) {
				break; // 要求写的文件不在列表中
			}

			if (btFile.mIsDownloadFinish) {
				break;
			}

			mFileLock.lock();
			try {
				do {
					// Downloading creates the handle for every segment file name before calling
					// here.
					BTFileHandle btFileHandle = mBTFileHanldeMap
							.get(btFileName);
					String dir;
					if (btFile.mPath != null) {
						dir = mFilePath + btFile.mPath + "/";
					} else {
						dir = mFilePath;
					}
					// The file goes under mFilePath using the server's name, and its folder comes
					// from the torrent entry's path.
					String filePath = mFilePath + btFileName;
					// Both the file and its folder must resolve inside the save directory; a name
					// such as "../x" is rejected and returns false.
					if (!isInsideFolder(mFilePath, filePath)
							|| !isInsideFolder(mFilePath, dir)) {
						UCDLData.e("Thread["
								+ Thread.currentThread().getId()
								+ "], writeToFile(), file path out of save directory:"
								+ btFileName);
						bRet = false;
						break;
					}
					File file = new File(dir);
					if (file.exists() == false) {
						if (file.mkdirs() == false) {
							UCDLData.e("Thread["
									+ Thread.currentThread().getId()
									+ "], writeToFile(), create direcotory fail");
							bRet = false;
							break;
						}
					}

					// Each BT file gets its own channel, opened lazily and closed by closeBTFile.
					if (btFileHandle.mFileChannel == null) {
						RandomAccessFile rf = new RandomAccessFile(filePath,
								"rw");
						btFileHandle.mFileChannel = rf.getChannel();
					}

					MappedByteBuffer fileMapBuf = btFileHandle.mFileChannel
							.map(FileChannel.MapMode.READ_WRITE, offset,
									len);
					fileMapBuf.put(data, 0, len);
					fileMapBuf.force();

					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "] file size:" + btFile.mLen
							+ ", current received:" + btFile.mCurRecv);

					break;
				} while (false);

			} catch (Exception e) {
				bRet = false;
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("thread" + Thread.currentThread().getId()
						+ "] writeToFile() error:" + err);
			}
			mFileLock.unlock();
		} while (false);

		return bRet;
	}

	/**
	 * 关闭文件
	 */
	public void closeFile() {
		// Closing sets the channel to null so that a later writeToFile or openFile opens it again.
		if (mFileChannel == null) {
			return;
		}
		try {
			mFileChannel.close();
			mFileChannel = null;

		} catch (Exception e) {
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("closeFile() error:" + err);
		}
	}

	/**
	 * 关闭BT文件
	 */
	public void closeBTFile() {

		// Closes every BT channel and sets each one to null while keeping the map entries, so the
		// next write reopens the file.
		do {
			if (mBTFileHanldeMap == null) {
				break;
			}

			try {
				Iterator<?> it = mBTFileHanldeMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it
							.next();
					BTFileHandle btFileHandle = (BTFileHandle) entry
							.getValue();
					if (btFileHandle == null) {
						continue;
					}
					if (btFileHandle.mFileChannel == null) {
						continue;
					}
					btFileHandle.mFileChannel.close();
					btFileHandle.mFileChannel = null;
				}
			} catch (Exception e) {
				String err = CommonUtils.getExceptionMsg(e);
				UCDLData.e("closeBTFile() error:" + err);
			}
		} while (false);

	}

	/**
	 * 判断路径是否位于指定目录之内
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before comparing. For example, base
		// "/sdcard/dl" and path "/sdcard/dl/../x" become "/sdcard/x", which fails.
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// The separator is appended to the prefix, so "/sdcard/dl2" does not pass as inside
		// "/sdcard/dl".
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * 按文件路径名查找BT文件,找不到时返回列表中的最后一项
	 */
	public Segmenter.BTFile getBTFile(String filePathName) {
		// Returns null only when there is no file set or the set is empty.
		Segmenter.BTFile btFile = null;
		if (mBTFileSet != null) {
			int size = mBTFileSet.mFileArray.size();
			for (int i = 0; i < size; i++) {
				btFile = mBTFileSet.mFileArray.get(i);
				if (btFile.mFilePathName.equals(filePathName)) {
					return btFile;
				}
			}
		}
		return btFile;
	}

	/**
	 * 以HTTP GET方式直接下载
	 */
	public boolean httpDownloadByGet(String url, ThreadTask tt) {
		// A thread whose range starts at byte 0 is treated as the first block, which lets the
		// length check in httpDownloadWithRange accept a new file length.
		boolean bRet = true;
		boolean bFirst = false;
		if (tt.mStart <= 0) {
			bFirst = true;
		}
		long threadID = Thread.currentThread().getId();
		UCDLData.d("thread[" + threadID + "] httpDownloadWithRange() url="
				+ url);
		httpDownloadWithRange(url, tt, bFirst);
		// Clears the op flag after the transfer, so setCmd(0) no longer aborts or closes anything
		// for this thread.
		tt.mOpFlag = ThreadTask.OP_NONE;
		UCDLData.d("thread[" + threadID + "] httpDownloadWithRange() exit...");
		// Finished tasks get their end time; the method returns false only when the thread ended
		// in error status 4.
		if (mStatus == 0) {
			mEndTime = System.currentTimeMillis();
		} else if (tt.mThreadStatus == 4) {
			bRet = false;
		}
		return bRet;
	}

	public void httpDownloadWithRange(String url, ThreadTask tt,
			boolean bFirstBlock) {
		// Fetches the thread's range with ranged GET requests, handles redirects, a 200 response,
		// 206 responses and retries, and writes the data through writeToFile. It returns with the
		// status in mStatus, mResult and tt.mThreadStatus.
		long threadID = Thread.currentThread().getId();
		try {
			HttpClient httpClient = new DefaultHttpClient();
			int retryCounter = 0;
			int rangeRetryCounter = 0;
			long recvNumStat = 0;
			long ioInterval = 0;
			int recvSize = 0;
			int bufferLen = 0;
			byte[] byteBuf = null;
			boolean isChunked = false;
			HttpGet httpReq;
			// setCmd(0) may abort the saved request, and an aborted HttpGet cannot be sent again,
			// so a new one is created in that case.
			if (tt.mHttpReq != null && !tt.mHttpReq.isAborted()) {
				httpReq = (HttpGet) tt.mHttpReq;
				httpReq.setURI(URI.create(url));
			} else {
				tt.mHttpReq = new HttpGet(url);
				httpReq = (HttpGet) tt.mHttpReq;
			}
			String ua = UCDLData.mUserAgent;
			if (mExternalUa != null) {
				ua = mExternalUa;
			}
			UCDLData.v("set header ua=" + ua);
			boolean startMoreThread = true;
			httpClient.getParams().setParameter("http.connection.timeout",
					UCDLData.mTimeout_Conn);
			httpClient.getParams().setParameter("http.socket.timeout",
					UCDLData.mTimeout_Socket);
			BasicHttpParams params = new BasicHttpParams();
			// Automatic redirects are off, so 301 and 302 reach the loop below, which can take a
			// file name from Location and count each redirect.
			HttpClientParams.setRedirecting(params, false);
			HttpConnectionParams.setConnectionTimeout(params,
					UCDLData.mTimeout_Conn);
			HttpConnectionParams.setSoTimeout(params, UCDLData.mTimeout_Socket);
			// Larger socket and read buffers on Wi-Fi; 8192 bytes otherwise.
			if (UCDLData.mApnID == NetUtils.APN_WIFI) {
				HttpConnectionParams.setSocketBufferSize(params, 32768);
			} else {
				HttpConnectionParams.setSocketBufferSize(params, 8192);
			}
			httpReq.setParams(params);
			// On APNs other than Wi-Fi and CMNET, requests go through the system proxy host, and
			// port 80 is used when the system gives none.
			if (UCDLData.mApnID != NetUtils.APN_WIFI && UCDLData.mApnID != NetUtils.APN_CMNET) {
				// 设置代理
				int port = Proxy.getDefaultPort();
				String host = Proxy.getDefaultHost();
				if (host != null && host.length() > 0) {
					if (port <= 0) {
						port = 80;
					}
					HttpHost proxy = new HttpHost(host, port);
					httpClient.getParams().setParameter(
							"http.route.default-proxy", proxy);
				}
			}
			// The APN at the start is kept so a retry can see a change and rebuild the proxy or
			// the request.
			int preApnID = UCDLData.mApnID;
			httpReq.setHeader("User-Agent", ua);
			httpReq.setHeader("Accept-Charset",
					"utf-8, iso-8859-1, utf-16, *;q=0.7");
			// Gzip is requested when the data is already known to be gzip, or when a new text file
			// is being fetched.
			if (mDataType == 1) {
				UCDLData.v("set gzip request...");
				httpReq.setHeader("Accept-Encoding", "gzip");
			} else if (mCurRecv == 0 && mFileFormat != null
					&& mFileFormat.equalsIgnoreCase("txt")) {
				UCDLData.v("set gzip request...");
				httpReq.setHeader("Accept-Encoding", "gzip");
			}
			if (mReferer != null && mReferer.length() > 0) {
				httpReq.setHeader("Referer", mReferer);
			}
			String tmpCookie = null;
			// Cookie choice: referer type 2 sends a fixed cookie on Wi-Fi only, normal resources
			// send the task cookie, and cache resources add the client IMEI and fixed fields to
			// it.
			if (mRefererType == 2) {
				if (UCDLData.mApnID == NetUtils.APN_WIFI) {
					tmpCookie = "v=1.4.0.5; f=android; p=downmyneed";
				}
			} else if (getCacheDownloadFlag() == 0) {
				if (mCookie != null && mCookie.length() > 0) {
					tmpCookie = mCookie;
				}
			} else {
				String more = "i=" + UCDLData.mClientIMEI
						+ "; v=1.4.0.5; f=android";
				if (mCookie != null && mCookie.length() > 0) {
					tmpCookie = mCookie + ";" + more;
				} else {
					tmpCookie = more;
				}
			}
			if (tmpCookie != null && tmpCookie.length() > 0) {
				httpReq.setHeader("Cookie", tmpCookie);
			}
			// Cache resources use their own retry budget; redirects, timeouts and some server
			// errors count against it.
			int retryMax = UCDLData.mErrRetry_Common;
			if (getCacheDownloadFlag() != 0) {
				retryMax = UCDLData.mErrRetry_Cache;
			}
			tt.mHttpReq = httpReq;
			// One ranged request per pass. The loop is labelled so that the inner read loop can
			// start a new request after a short read or a read error.
			requestLoop: while (mCmd == 1 && retryCounter < retryMax) {
				tt.mThreadStatus = 1;
				// Resumes inside the range; for example, start 307200 with 100000 bytes received
				// sends the next request from offset 407200.
				long offset = tt.mStart + tt.mCurRecv;
				// On mobile networks, a single thread holding a range up to the end of the file is
				// cut back to the next block boundary. With 307200-byte blocks and offset 407200,
				// blockNum is 2, the end becomes 614399 and the next free start becomes 614400.
				if (UCDLData.mApnID != NetUtils.APN_WIFI
						&& tt.mEnd - offset > mBlockSize * 1024
						&& mCurRunningThread <= 1 && tt.mEnd + 1 == mFileLen) {
					// 单线程且剩余较多时,重新按block切分
					long blockNum = offset / (mBlockSize * 1024) + 1;
					mNextBlockStart = mBlockSize * 1024 * blockNum;
					tt.mEnd = mBlockSize * 1024 * blockNum - 1;
					mHasBlock = true;
				}
				// After an APN change, a WAP-type APN gets the new proxy set on the same client.
				// Wi-Fi or CMNET get a new client and request, because the old proxy route would
				// remain set on the old client.
				if (UCDLData.mApnID != preApnID) {
					if (UCDLData.mApnID != NetUtils.APN_WIFI && UCDLData.mApnID != NetUtils.APN_CMNET) {
						UCDLData.d("apn change, check proxy setting...");
						int port = Proxy.getDefaultPort();
						String host = Proxy.getDefaultHost();
						if (host != null && host.length() > 0) {
							if (port <= 0) {
								port = 80;
							}
							HttpHost proxy = new HttpHost(host, port);
							httpClient.getParams().setParameter(
									"http.route.default-proxy", proxy);
						}
					} else {
						UCDLData.d("apn change, reset HttpRequest");
						httpClient = new DefaultHttpClient();
						HttpClientParams.setRedirecting(params, false);
						httpClient.getParams().setParameter(
								"http.connection.timeout",
								UCDLData.mTimeout_Conn);
						httpClient.getParams().setParameter(
								"http.socket.timeout",
								UCDLData.mTimeout_Socket);
						httpReq = new HttpGet(url);
						tt.mHttpReq = httpReq;
						httpReq.setParams(params);
						httpReq.setHeader("User-Agent", ua);
						if (mReferer != null && mReferer.length() > 0) {
							httpReq.setHeader("Referer", mReferer);
						}
						if (tmpCookie != null && tmpCookie.length() > 0) {
							httpReq.setHeader("Cookie", tmpCookie);
						}
						if (mFileFormat != null
								&& mFileFormat.equalsIgnoreCase("txt")) {
							httpReq.setHeader("Accept-Encoding", "gzip");
						}
					}
					preApnID = UCDLData.mApnID;
				}
				// For example, offset 407200 and end 614399 send "Range: bytes=407200-614399".
				if (mIsSupportRange) {
					String rangeField = "bytes=" + offset + "-" + tt.mEnd;
					httpReq.setHeader("Range", rangeField);
					UCDLData.d("thread[" + threadID + "]  request range:"
							+ rangeField);
				}
				long lastRecvPoint;
				HttpResponse httpRes;
				try {
					// If the network is already reported down, the task fails with 20 without
					// sending the request.
					if (!UCDLData.mIsNetworkOK) {
						setTaskErrStatus(20, tt);
						break;
					}
					lastRecvPoint = System.currentTimeMillis();
					// OP_EXECUTE tells setCmd(0) to abort this request, which makes execute()
					// throw so the catches below see isAborted().
					tt.mOpFlag = ThreadTask.OP_EXECUTE;
					httpRes = httpClient.execute(httpReq);
					tt.mOpFlag = ThreadTask.OP_NONE;
				} catch (ConnectTimeoutException e) {
					// Aborted or paused requests leave quietly. Real failures set an error code,
					// count a retry, and wait 20 s in slices that a pause can cut short.
					if (!httpReq.isAborted() && mCmd == 1) {
						mErrState = 1;
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("thread[" + threadID
								+ "], httpDownloadWithRange() timeout when doing execute():"
								+ err);
						retryCounter++;
						setTaskErrStatus(1, tt);
						sleep(20000);
						continue;
					}
					UCDLData.d("thread[" + threadID
							+ "], httpDownloadWithRange() abort when doing execute()...");
					break;
				} catch (UnknownHostException e) {
					// An unknown host is never retried: code 22 is set and the loop ends, whether
					// or not the request was aborted.
					if (httpReq.isAborted() || mCmd != 1) {
						UCDLData.d("thread[" + threadID
								+ "], httpDownloadWithRange() abort when doing execute()...");
					}
					mErrState = 1;
					String err = CommonUtils.getExceptionMsg(e);
					UCDLData.e("thread[" + threadID
							+ "], httpDownloadWithRange() occured UnknownHostException when doing execute():"
							+ err);
					setTaskErrStatus(22, tt);
					break;
				} catch (NoRouteToHostException e) {
					if (!httpReq.isAborted() && mCmd == 1) {
						mErrState = 1;
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("thread[" + threadID
								+ "], httpDownloadWithRange() occured NoRouteToHostException when doing execute():"
								+ err);
						setTaskErrStatus(22, tt);
						retryCounter++;
						sleep(20000);
						continue;
					}
					UCDLData.d("thread[" + threadID
							+ "], httpDownloadWithRange() abort when doing execute()...");
					break;
				} catch (SocketException e) {
					if (!httpReq.isAborted() && mCmd == 1) {
						mErrState = 1;
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("thread[" + threadID
								+ "], httpDownloadWithRange() occured SocketException when doing execute():"
								+ err);
						setTaskErrStatus(22, tt);
						retryCounter++;
						sleep(20000);
						continue;
					}
					UCDLData.d("thread[" + threadID
							+ "], httpDownloadWithRange() abort when doing execute()...");
					break;
				} catch (Exception e) {
					if (!httpReq.isAborted() && mCmd == 1) {
						mErrState = 1;
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.e("thread[" + threadID
								+ "], httpDownloadWithRange() occured error when doing execute():"
								+ err);
						setTaskErrStatus(18, tt);
						retryCounter++;
						sleep(20000);
						continue;
					}
					UCDLData.d("thread[" + threadID
							+ "], httpDownloadWithRange() abort when doing execute()...");
					break;
				}
				int retCode = httpRes.getStatusLine().getStatusCode();
				mErrState = retCode;
				UCDLData.d("thread[" + threadID
						+ "] httpClient.execute() response:" + retCode);
				// Only 200, 206, 301 and 302 are handled here; all other codes go to the retry
				// logic at the end of the loop.
				if (retCode == 200 || retCode == 206 || retCode == 301
						|| retCode == 302) {
					if (retCode != 301 && retCode != 302) {
						// The read buffer is created on the first good response and reused for
						// later blocks; the Wi-Fi size applies only when mTaskType is not 2.
						if (byteBuf == null) {
							if (UCDLData.mApnID == NetUtils.APN_WIFI && mTaskType != 2) {
								byteBuf = new byte[32768];
								bufferLen = 32768;
							} else {
								byteBuf = new byte[8192];
								bufferLen = 8192;
							}
						}
						// A good response clears the retry count, so each block gets a fresh
						// budget.
						retryCounter = 0;
						mErrState = 0;
						setTaskErrStatus(0, tt);
					} else {
						// 重定向
						mErrState = 0;
						Header[] locationHeader = httpRes.getHeaders("Location");
						if (locationHeader != null && locationHeader.length > 0) {
							String newUrl = locationHeader[0].getValue();
							checkFileNameFromLocation(newUrl);
							boolean hasHost = newUrl.regionMatches(true, 0,
									"http://", 0, 7);
							if (!hasHost) {
								hasHost = newUrl.regionMatches(true, 0,
										"https://", 0, 7);
							}
							if (!hasHost) {
								// 相对地址
								if (newUrl.charAt(0) != '/') {
									String urlParentPath = NetUtils
											.getUrlParentPath(url);
									newUrl = urlParentPath + "/" + newUrl;
								} else {
									String urlHost = NetUtils.getUrlHostPath(url);
									newUrl = urlHost + newUrl;
								}
							}
							UCDLData.v("302, Location=" + newUrl);
							httpReq.setURI(URI.create(newUrl));
							if (mFileFormat != null
									&& mFileFormat.equalsIgnoreCase("txt")) {
								UCDLData.v("302, set gzip request...");
								httpReq.setHeader("Accept-Encoding", "gzip");
							}
							// Redirects count as tries, so a redirect loop ends as a failure.
							if (++retryCounter >= retryMax) {
								setTaskErrStatus(retCode, tt);
							}
							continue;
						}
					}
					// A 200 response carries the whole body from byte 0, meaning the server
					// ignored the Range header.
					if (retCode == 200) {
						long contentLength = httpRes.getEntity().getContentLength();
						// On CMWAP and UNIWAP APNs, NetUtils.isNeedRequestAgain checks the content
						// type, and the request is sent again without counting a retry.
						if (UCDLData.mApnID == NetUtils.APN_CMWAP || UCDLData.mApnID == NetUtils.APN_UNIWAP) {
							String contentType = httpRes.getEntity()
									.getContentType().getValue();
							if (contentType == null) {
								contentType = "";
							}
							UCDLData.d("thread[" + threadID
									+ "]  response content-type:" + contentType);
							if (NetUtils.isNeedRequestAgain(contentType)) {
								continue;
							}
						}
						// When the format is unknown or a web page type, a file name from
						// Content-Disposition can replace the current one.
						if (mFileFormat == null
								|| NetUtils.isWebFileType(mFileFormat)) {
							Header[] headerItem = httpRes
									.getHeaders("Content-Disposition");
							if (headerItem != null && headerItem.length > 0) {
								String disposition = headerItem[0].getValue();
								String lowerDisposition = disposition.toLowerCase();
								int pos = lowerDisposition.lastIndexOf("filename=");
								if (pos >= 0) {
									String respfileName = disposition
											.substring(pos + 9);
									if (respfileName != null
											&& respfileName.length() > 0) {
										// For example, attachment; filename="report.pdf" becomes
										// "report.pdf" after the ASCII or curly quotes at both
										// ends are removed. It is URL-decoded and passed to
										// recheckFileName only if its extension differs.
										if (respfileName.charAt(0) == '"'
												|| respfileName.charAt(0) == '\u201d'
												|| respfileName.charAt(0) == '\u201c') {
											respfileName = respfileName.substring(1);
										}
										int last = respfileName.length() - 1;
										if (respfileName.charAt(last) == '"'
												|| respfileName.charAt(last) == '\u201d'
												|| respfileName.charAt(last) == '\u201c') {
											respfileName = respfileName.substring(0, last);
										}
										String format = CommonUtils
												.getFileExtension(respfileName);
										if (mFileFormat == null
												|| !format.equalsIgnoreCase(mFileFormat)) {
											respfileName = URLDecoder
													.decode(respfileName);
											recheckFileName(respfileName, false);
										}
									}
								}
							}
						}
						// A 200 response after bytes are already stored would put the full body at
						// the resume offset, so the request is repeated instead.
						if (mIsSupportRange && mCurRecv > 0) {
							UCDLData.d("thread[" + threadID
									+ "] get response len error:"
									+ contentLength + ", retry...");
							// A 200 resets retryCounter, so these retries are counted on their own.
							if (++rangeRetryCounter >= retryMax) {
								setTaskErrStatus(18, tt);
								break;
							}
							continue;
						}
						// From here on the whole body is read in one range by this thread, and no
						// extra threads are started.
						mIsSupportRange = false;
						// With no Content-Length the body is read until the stream ends. mFileLen
						// stays 0 until then, and any Transfer-Encoding other than chunked fails
						// with code 100.
						if (contentLength < 0) {
							isChunked = httpRes.getEntity().isChunked();
							if (!isChunked) {
								UCDLData.w("thread[" + threadID
										+ "] can't get file size..., attempt to receive by chunk...");
								isChunked = true;
							}
							mFileLen = 0;
							mCurRecv = 0;
							Header[] headerItem = httpRes
									.getHeaders("Content-Encoding");
							if (headerItem.length > 0) {
								String fieldVal = headerItem[0].getValue();
								if (fieldVal != null
										&& fieldVal.equalsIgnoreCase("gzip")) {
									mDataType = 1;
									UCDLData.v("Server support gzip transfer...");
								} else {
									mDataType = 0;
								}
							}
							headerItem = httpRes.getHeaders("Transfer-Encoding");
							if (headerItem != null && headerItem.length > 0) {
								String val = headerItem[0].getValue();
								if (!val.equalsIgnoreCase("chunked")) {
									UCDLData.w("Transfer-Encoding:" + val
											+ ", not support this type");
									setTaskErrStatus(100, tt);
									return;
								}
							}
						} else {
							// With a known length the download starts again at byte 0, and the
							// thread's range covers the whole file.
							offset = 0;
							mFileLen = contentLength;
							mCurRecv = 0;
							tt.mCurRecv = 0;
							tt.mEnd = mFileLen - 1;
							if (!checkSpace()) {
								setTaskErrStatus(12, tt);
								return;
							}
						}
						// Only a sole thread opens the file here; with more threads, writeToFile
						// opens it on the first write.
						if (mCurRunningThread <= 1 && !openFile()) {
							setTaskErrStatus(11, tt);
							return;
						}
					} else {
						// Reaching this branch with 301 or 302 means no Location header was
						// present, which is treated as an error with that status code.
						if (retCode != 206) {
							setTaskErrStatus(retCode, tt);
							break;
						}
						if (UCDLData.mApnID == NetUtils.APN_CMWAP || UCDLData.mApnID == NetUtils.APN_UNIWAP) {
							String contentType = httpRes.getEntity()
									.getContentType().getValue();
							if (contentType == null) {
								contentType = "";
							}
							UCDLData.d("thread[" + threadID
									+ "]  response content-type:" + contentType);
							if (NetUtils.isNeedRequestAgain(contentType)) {
								continue;
							}
						}
						if (mFileFormat == null
								|| NetUtils.isWebFileType(mFileFormat)) {
							Header[] headerItem = httpRes
									.getHeaders("Content-Disposition");
							if (headerItem != null && headerItem.length > 0) {
								String disposition = headerItem[0].getValue();
								String lowerDisposition = disposition.toLowerCase();
								int pos = lowerDisposition.lastIndexOf("filename=");
								if (pos >= 0) {
									String respfileName = disposition
											.substring(pos + 9);
									if (respfileName != null
											&& respfileName.length() > 0) {
										if (respfileName.charAt(0) == '"'
												|| respfileName.charAt(0) == '\u201d'
												|| respfileName.charAt(0) == '\u201c') {
											respfileName = respfileName.substring(1);
										}
										int last = respfileName.length() - 1;
										if (respfileName.charAt(last) == '"'
												|| respfileName.charAt(last) == '\u201d'
												|| respfileName.charAt(last) == '\u201c') {
											respfileName = respfileName.substring(0, last);
										}
										String format = CommonUtils
												.getFileExtension(respfileName);
										if (mFileFormat == null
												|| !format.equalsIgnoreCase(mFileFormat)) {
											respfileName = URLDecoder
													.decode(respfileName);
											recheckFileName(respfileName, false);
										}
									}
								}
							}
						}
						Header[] headerItem = httpRes
								.getHeaders("Content-Encoding");
						if (headerItem.length > 0) {
							String encoding = headerItem[0].getValue();
							if (encoding != null
									&& encoding.equalsIgnoreCase("gzip")) {
								mDataType = 1;
								UCDLData.v("Server support gzip transfer...");
							} else {
								mDataType = 0;
							}
						}
						// A 206 response without Content-Range cannot be checked against the file
						// length, so it fails with code 18.
						headerItem = httpRes.getHeaders("Content-Range");
						if (headerItem.length <= 0) {
							UCDLData.e("thread[" + threadID
									+ "] no Content-Range field");
							setTaskErrStatus(18, tt);
							break;
						}
						String contentRange = headerItem[0].getValue();
						if (contentRange == null) {
							contentRange = "";
						}
						UCDLData.d("thread[" + threadID
								+ "] server response Content-Length:"
								+ contentRange);
						// An unreadable Content-Range sets code 100 and retries after 10 s.
						long len = getFileLenByRange(contentRange);
						if (len < 0) {
							UCDLData.e("thread[" + threadID + "] get file Len=0");
							setTaskErrStatus(100, tt);
							retryCounter++;
							sleep(10000);
							continue;
						}
						// A known length is kept unless the server reports another one. A later
						// block adopts the server's length, clamps the range to it, and fails with
						// 13 if more bytes were already received than the new length. A first
						// block with a different length is treated as new, and free space is
						// checked again.
						if (mFileLen > 0 && (!bFirstBlock || mFileLen == len)) {
							if (mFileLen != len) {
								UCDLData.w("thread[" + threadID
										+ "] get file Len is different before:[client:"
										+ mFileLen + "]-[server:" + len + "]");
								mFileLen = len;
								if (tt.mEnd >= mFileLen) {
									tt.mEnd = mFileLen - 1;
									mHasBlock = false;
									mNextBlockStart = mFileLen;
								}
								if (mCurRecv > mFileLen) {
									setTaskErrStatus(13, tt);
									tt.mThreadStatus = 0;
									break;
								}
							} else if (tt.mEnd >= mFileLen) {
								tt.mEnd = mFileLen - 1;
								mHasBlock = false;
								mNextBlockStart = mFileLen;
							}
						} else {
							mFileLen = len;
							if (tt.mEnd >= mFileLen) {
								tt.mEnd = mFileLen - 1;
								mHasBlock = false;
								mNextBlockStart = mFileLen;
							}
							if (!checkSpace()) {
								setTaskErrStatus(12, tt);
								return;
							}
						}
						if (mCurRunningThread <= 1 && !openFile()) {
							setTaskErrStatus(11, tt);
							return;
						}
						// After the first good 206 on the only running thread, more threads start
						// up to mMaxThreadNum while the task is running: saved idle records are
						// reused when the list already holds several or no range is free,
						// otherwise new records take fresh blocks.
						UCDLData.d("thread[" + threadID + "] CurRunningThread="
								+ mCurRunningThread + ", mHasBlock=" + mHasBlock);
						// 支持Range,启动更多的下载线程
						if (mCurRunningThread <= 1 && startMoreThread) {
							if (mThreadList.size() > 1 || !mHasBlock) {
								while (mCurRunningThread < mMaxThreadNum
										&& mCmd == 1) {
									ThreadTask oldThreadTask = getThreadTask();
									if (oldThreadTask == null) {
										break;
									}
									startThread(oldThreadTask);
								}
							} else {
								while (mCmd == 1
										&& mCurRunningThread < mMaxThreadNum
										&& mHasBlock) {
									startThread();
								}
							}
						}
					}
					// The stream is stored on the thread record so closeReader can close it to
					// break a blocked read when the task is paused.
					InputStream reader = httpRes.getEntity().getContent();
					tt.mReader = reader;
					UCDLData.d("thread[" + threadID + "] prepare to get data...");
					// Bytes still missing from this range. For example, start 307200, end 614399
					// and 100000 received give 207200.
					long needRecvLen = tt.mEnd - tt.mStart + 1 - tt.mCurRecv;
					UCDLData.d("thread[" + threadID + "] need receive len:"
							+ needRecvLen);
					int needRecvLeft = (int) needRecvLen;
					while (true) {
						int bufferLeftLen = bufferLen;
						int bufferStart = 0;
						long readLen;
						try {
							int recvTotal = 0;
							// Fills the read buffer before each write, stopping early at end of
							// stream, when the range is complete (unless chunked), or when the
							// command changes. Each filled buffer becomes one mapped write.
							tt.mOpFlag = ThreadTask.OP_READING;
							// 读满缓冲区或读完本段数据
							while (mCmd == 1) {
								recvSize = reader.read(byteBuf, bufferStart,
										bufferLeftLen);
								if (recvSize == -1) {
									break;
								}
								recvTotal += recvSize;
								needRecvLeft -= recvSize;
								bufferLeftLen -= recvSize;
								bufferStart += recvSize;
								// Per-thread speed is computed once at least 500 ms of read time
								// has passed, as bytes * 1000 / ms. For example, 120000 bytes in
								// 600 ms gives 200000 B/s. Only the first thread, or a sole
								// thread, calls the status listener.
								if (mStatusListener != null) {
									long intervalTime = System.currentTimeMillis()
											- lastRecvPoint;
									ioInterval += intervalTime;
									recvNumStat += recvSize;
									if (ioInterval >= 500) {
										tt.mThreadLastSpeed = tt.mThreadSpeed;
										tt.mThreadSpeed = (int) (1000L * recvNumStat / ioInterval);
										synchronized (tt) {
											tt.mSpeedUpdateFlag = true;
										}
										if (tt.mIsFirstThread
												|| mCurRunningThread <= 1) {
											synchronized (this) {
												onStatusCallback();
											}
										}
										ioInterval = 0;
										recvNumStat = 0;
									}
									lastRecvPoint = System.currentTimeMillis();
								}
								if (bufferLeftLen <= 0 || !isChunked
										&& needRecvLeft <= 0) {
									break;
								}
							}
							// "break checkBlock" skips the range-end checks and goes to the
							// continue test; "break blockEnd" ends this range and falls through to
							// the short-read check.
							blockEnd: {
								checkBlock: {
									if (recvTotal > 0) {
										// A failed write is classified: missing external storage
										// and too little space both give 12, and any other failure
										// gives 17.
										if (!writeToFile(offset, byteBuf, recvTotal)) {
											if (!CommonUtils.IsExternalAvailable()) {
												setTaskErrStatus(12, tt);
												return;
											}
											long leftSize = CommonUtils.getSpace(
													UCDLData.mStorageType, CommonUtils.QUERY_LEFT);
											if (leftSize <= mFileLen - mCurRecv) {
												setTaskErrStatus(12, tt);
												return;
											}
											setTaskErrStatus(17, tt);
											return;
										}
										// Counters move only after a successful write, so a failed
										// write never counts as received.
										offset += recvTotal;
										addRecvBytes(recvTotal);
										addTotalRecvBytes(recvTotal);
										tt.mCurRecv += recvTotal;
										// In chunked mode, the end of the stream sets the file
										// length to what was received and marks the task finished.
										if (isChunked) {
											if (recvSize < 0) {
												// chunk方式接收完成
												mFileLen = mCurRecv;
												mStatus = 0;
												tt.mThreadStatus = 0;
												return;
											}
											break checkBlock;
										}
									} else if (isChunked) {
										mFileLen = mCurRecv;
										mStatus = 0;
										tt.mThreadStatus = 0;
										return;
									}
									// Reaching the range end, a count over the file length, or a
									// pause ends this range. For a pause the thread record keeps
									// tt.mCurRecv, so a resume continues from that offset.
									if (offset >= tt.mEnd) {
										break blockEnd;
									}
									if (mCurRecv > mFileLen) {
										setTaskErrStatus(13, tt);
										break blockEnd;
									}
									if (mCmd == 0) {
										tt.mThreadStatus = 3;
										UCDLData.d(">>>thread[" + threadID
												+ "] pause, need recv len:"
												+ needRecvLen + ", cur recv:"
												+ tt.mCurRecv + ", next offset:"
												+ offset + ", file size:"
												+ mFileLen);
										break blockEnd;
									}
								}
								// Reading goes on while the task is running and the last read
								// returned data; otherwise the code below checks how much of the
								// range arrived.
								if (mCmd == 1 && recvSize > 0) {
									continue;
								}
							}
							// Bytes of this range received during this request. For example,
							// needRecvLen 207200, end 614399 and offset 614400 give 207200, which
							// means the range is complete.
							readLen = needRecvLen - (tt.mEnd - offset + 1);
							UCDLData.d("thread[" + threadID
									+ "] last receive len:" + readLen
									+ ", block total recv:" + tt.mCurRecv);
						} catch (SocketTimeoutException e) {
							// Read timeouts retry with a new request from the current offset,
							// unless the request was aborted or the task paused.
							if (!httpReq.isAborted() && mCmd == 1) {
								String err = CommonUtils.getExceptionMsg(e);
								UCDLData.e("thread[" + threadID
										+ "], httpDownloadWithRange() read data timeout:"
										+ err);
								retryCounter++;
								setTaskErrStatus(23, tt);
								sleep(20000);
								continue requestLoop;
							}
							UCDLData.d("thread[" + threadID
									+ "], httpDownloadWithRange() abort when doing reading data...");
							break;
						} catch (UnknownHostException e) {
							String err = CommonUtils.getExceptionMsg(e);
							UCDLData.e("thread[" + threadID
									+ "], httpDownloadWithRange() read data error:"
									+ err);
							setTaskErrStatus(18, tt);
							break;
						} catch (Exception e) {
							if (!httpReq.isAborted() && mCmd == 1) {
								String err = CommonUtils.getExceptionMsg(e);
								UCDLData.e("thread[" + threadID
										+ "], httpDownloadWithRange() read data error:"
										+ err);
								setTaskErrStatus(23, tt);
								retryCounter++;
								sleep(20000);
								continue requestLoop;
							}
							UCDLData.d("thread[" + threadID
									+ "], httpDownloadWithRange() abort when doing reading data...");
							break;
						}
						// A short read while still running sends the rest of the range again,
						// without counting a retry; if the network is down, it fails with 20.
						if (readLen < needRecvLen && mCmd == 1) {
							UCDLData.w("thread[" + threadID
									+ "] receive len != needRecvLen, file cur recv="
									+ mCurRecv);
							if (!UCDLData.mIsNetworkOK) {
								setTaskErrStatus(20, tt);
								return;
							}
							continue requestLoop;
						}
						// On pause, a range received to its end counts as done (0); any other
						// range is paused (3).
						if (mCmd == 0) {
							if (tt.mCurRecv + tt.mStart >= tt.mEnd) {
								tt.mThreadStatus = 0;
							} else {
								tt.mThreadStatus = 3;
							}
						}
						if (mCurRecv > mFileLen) {
							setTaskErrStatus(13, tt);
							break;
						}
						// With range support, the thread takes the next free block under the task
						// monitor and requests it; when none is left, the thread is done.
						if (mIsSupportRange && mCmd == 1) {
							// 获取下一个block继续下载
							boolean bRet;
							synchronized (this) {
								bRet = getNextBlock(tt);
							}
							if (bRet) {
								long start = tt.mStart;
								tt.mThreadStatus = 1;
								continue requestLoop;
							}
							tt.mThreadStatus = 0;
						}
						break;
					}
					break;
				}
				// For other codes: 408, 504 and 500 are retried after 20 s, 404 is retried only
				// for cache resources, and everything else ends the loop with the code as result.
				setTaskErrStatus(retCode, tt);
				if (retCode == 408 || retCode == 504 || retCode == 500) {
					retryCounter++;
					sleep(20000);
					continue;
				}
				if (retCode != 404 || getCacheDownloadFlag() == 0) {
					break;
				}
				retryCounter++;
				sleep(20000);
			}
			// Marks the task finished when a known length has been fully received; this is checked
			// again here because a pause or retry can leave the loop after the last byte.
			if (mCurRecv >= mFileLen && mFileLen > 0) {
				UCDLData.d(">>>thread[" + Thread.currentThread().getId()
						+ "] file downed");
				mStatus = 0;
				tt.mThreadStatus = 0;
				return;
			}
		} catch (Exception e) {
			// Any unexpected exception ends this thread with code 21.
			setTaskErrStatus(21, tt);
			String err = CommonUtils.getExceptionMsg(e);
			UCDLData.e("thread[" + threadID
					+ "], httpDownloadWithRange() error:" + err);
		}
	}

	/**
	 * A block the proxy server delivered. Downloading sends the id and size back with the next
	 * request, and the entries are persisted with the thread record.
	 */
	public static class SvrBlockInfo {
		public int mSvrBlockID; // block号
		public int mSvrBlockSize; // block 大小

		public SvrBlockInfo() {
			mSvrBlockID = -1;
			mSvrBlockSize = 0;
		}
	}

	/**
	 * 线程信息结构
	 * 
	 */
	public static class ThreadTask implements GPBSerializable {
		/**
		 * Shows what the thread is blocked on, so setCmd(0) knows whether to abort the request or
		 * to close the stream.
		 */
		public static int OP_NONE = -1;
		public static int OP_EXECUTE = 0;
		public static int OP_READING = 1;

		/**
		 * Set by run() while the worker loop is active; getThreadTask uses it to find records that
		 * can be restarted.
		 */
		public boolean mIsRunning = false;
		public boolean mRerunningCmd = false;
		HttpUriRequest mHttpReq;
		public InputStream mReader;
		UCDLHttpPost mHttpPost;
		
		public int mOpFlag = OP_NONE;
		/**
		 * Values set in this file are 0 done, 1 running, 3 paused and 4 error; new records start
		 * as paused.
		 */
		public int mThreadStatus = 3;
		public int mThreadCode = 0;
		/**
		 * Inclusive byte range of the file and the bytes of it already written; start + received
		 * is where the next request resumes.
		 */
		public long mStart = 0;
		public long mEnd = 0;
		public long mCurRecv = 0;

		public boolean mSpeedUpdateFlag = false;
		public int mThreadSpeed = 0; // 线程的下载速度
		public int mThreadLastSpeed;
		/**
		 * Blocks received in the last round, waiting to be acknowledged in the next Downloading
		 * request.
		 */
		List<SvrBlockInfo> mSvrBlockArray = new ArrayList<SvrBlockInfo>(); // 用于保存服务器返回的block标志

		/**
		 * Transient, so it is not persisted; startThread sets it again for whichever thread starts
		 * first.
		 */
		public transient boolean mIsFirstThread = false; // 是否为第一链接

		ThreadTask() {

		}

		/**
		 * Fields are read by position with one tag before each; the tag values are ignored, so
		 * this order must match writeTo exactly. Each block ends with a bare tag that is read and
		 * discarded.
		 */
		public void readFrom(CodedInputStream in) throws IOException {
			in.readTag();
			mThreadStatus = in.readInt32();

			in.readTag();
			mThreadCode = in.readInt32();

			in.readTag();
			mStart = in.readInt64();

			in.readTag();
			mEnd = in.readInt64();

			in.readTag();
			mCurRecv = in.readInt64();

			in.readTag();
			// The block list replaces any existing entries, so a record read twice does not
			// collect duplicates.
			int blockNum = in.readInt32();
			mSvrBlockArray.clear();
			for (int i = 0; i < blockNum; i++) {
				SvrBlockInfo svrBlockInfo = new SvrBlockInfo();
				in.readTag();
				svrBlockInfo.mSvrBlockID = in.readInt32();

				in.readTag();
				svrBlockInfo.mSvrBlockSize = in.readInt32();

				mSvrBlockArray.add(svrBlockInfo);
				// 读取block结束TAG
				in.readTag();
			}

		}

		/**
		 * Writes field numbers 1 to 6, then fields 7 and 8 for each block followed by a bare tag
		 * 50 with no value, which readFrom reads as the block's end.
		 */
		public void writeTo(CodedOutputStream out) throws IOException {
			out.writeInt32(1, mThreadStatus);
			out.writeInt32(2, mThreadCode);
			out.writeInt64(3, mStart);
			out.writeInt64(4, mEnd);
			out.writeInt64(5, mCurRecv);

			int blockNum = mSvrBlockArray.size();
			out.writeInt32(6, blockNum);
			for (int i = 0; i < blockNum; i++) {
				SvrBlockInfo svrBlockInfo = mSvrBlockArray.get(i);
				out.writeInt32(7, svrBlockInfo.mSvrBlockID);
				out.writeInt32(8, svrBlockInfo.mSvrBlockSize);
				out.writeTag(50, 5); // block结束TAG
			}
		}
	}

	/**
	 * 下载线程类
	 * 
	 */
	public class DowningThread implements Runnable {
		/**
		 * Runs one ThreadTask on its own thread. As an inner class it reads and changes the owning
		 * task's fields, such as mCmd, mCurRecv and mDLType, directly.
		 */
		ThreadTask mThreadTask = null;

		public DowningThread(ThreadTask threadTask) {
			this.mThreadTask = threadTask;
		}

		public void setThreadTask(ThreadTask threadTask) {
			this.mThreadTask = threadTask;
		}

		public void stop() {

		}

		/**
		 * 获取可用的下载列表
		 * 
		 * @return true:成功;false;
		 */
		public boolean IndexReq() {

			// Sends the task's addresses to the index server and stores the returned resource list
			// in mRespResList. It tries up to three times, 8 s apart; a pause counts as success,
			// so run() does not record an error.
			int retryCounter = 0;
			boolean ret = false;
			UcdlIndexHandler indexHandler = new UcdlIndexHandler();
			do
			{
				if (mCmd == 0) {
					// 暂停下载
					ret = true; // 返回成功
					break;
				}

				String threaID = "thread[" + Thread.currentThread().getId()
						+ "] ";
				indexHandler.mProtocolType = UcdlProtocol.ENUM_DLTYPE
						.valueOf(mProtocolType);

				if (mProtocolType != 1) {
					UcdlProtocol.UCDL_INDEX.ADDR.Builder addrBuilder = UcdlProtocol.UCDL_INDEX.ADDR
							.newBuilder();
					// A FlashGet link is decoded; if it is not a plain URL, the request is refused
					// with code 4.
					if (mProtocolType == 6) {
						// FlashGet地址
						String tmp = NetUtils
								.getUrlFromFlashGet(mSrcUrl, false);
						int protocolType = NetUtils.getProtocolType(tmp);
						if (protocolType != 0) {
							UCDLData.v(threaID
									+ "IndexReq(), real protocolType="
									+ protocolType);
							UCDLData.v(threaID
									+ "IndexReq(), real url=" + tmp);
							setTaskErrStatus(4, mThreadTask);
							ret = false;
							break;
						}
						indexHandler.mProtocolType = UcdlProtocol.ENUM_DLTYPE
								.valueOf(protocolType);
						addrBuilder.setURL(tmp);
					} else {
						addrBuilder.setURL(mSrcUrl);
					}
					indexHandler.mAddrList.add(addrBuilder.build());
				} else {
					// BT下载方式,则上传所有选择下载的文件
					int size = mBTFileSet.mFileArray.size();
					for (int i = 0; i < size; i++) {
						Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
						if (btFile.mSelectDownload == false) {
							continue; // 没有选择为下载的,忽略
						}
						if (btFile.mIsDownloadFinish) {
							continue; // 已下载完成,忽略
						}
						String fileNameMd5 = CommonUtils.getMD5String(
								btFile.mFilePathName, mBTFileSet.mEncoding);
						String btUrl = "ucbt://" + mTorrentFileMD5
								+ fileNameMd5;
						btFile.mBTUrl = btUrl; // 用于后面查询对应
						UcdlProtocol.UCDL_INDEX.ADDR.Builder addrBuilder = UcdlProtocol.UCDL_INDEX.ADDR
								.newBuilder();
						addrBuilder.setURL(btUrl);
						indexHandler.mAddrList.add(addrBuilder.build());
					}
				}

				// The post object is kept on the thread record so setCmd(0) can cancel it from
				// another thread.
				if (mThreadTask.mHttpPost == null) {
					mThreadTask.mHttpPost = new UCDLHttpPost();
				}
				UCDLHttpPost httpPost = mThreadTask.mHttpPost;
				httpPost.setTimeout(UCDLData.mTimeout_Conn,
						UCDLData.mTimeout_Socket);
				httpPost.addHeader("Accept", "*/*");
				httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
				httpPost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);

				byte[] reqBuf = indexHandler.genRequest();
				byte[] bufTmp = null;

				// 构造并发送请求
				if (reqBuf == null) {
					UCDLData.e(threaID
							+ "IndexReq(), genRequest() faild,");
					break;
				}

				while (retryCounter < 3 && mCmd == 1) {

					UCDLData.d(threaID + "Index server:"
							+ UCDLData.UCDL_INDEX_SERVER_URL);
					bufTmp = httpPost.post(UCDLData.UCDL_INDEX_SERVER_URL,
							reqBuf, 0, reqBuf.length);

					if (mCmd != 1) {
						// 暂停下载
						UCDLData.e(threaID + "IndexReq(), pause");
						bufTmp = null;
						return true; // 返回成功
					}
					// An empty reply fails with 20 when the network is down. Otherwise post result
					// 23 is reported as 26 and result 1 as 25, and the request is tried again.
					if (bufTmp == null || bufTmp.length <= 0) {
						// 检查网络状态
						if (UCDLData.mIsNetworkOK == false) {
							setTaskErrStatus(20, mThreadTask);
							return false;
						}

						if (httpPost.mResult == 23) {
							setTaskErrStatus(26, mThreadTask);
						} else if (httpPost.mResult == 1) {
							setTaskErrStatus(25, mThreadTask);
						}

						retryCounter++;
						sleep(8000); // 休眠一段时间后再进行下次尝试
						continue;
					}

					ret = indexHandler.paseRespBody(bufTmp, httpPost.getContentLength());
					if (ret == false) {
						retryCounter++;
						// A negative handler result is reported as 104; a non-negative one is
						// reported as it is.
						if (indexHandler.mResult < 0) {
							setTaskErrStatus(104, mThreadTask);
							sleep(8000); // 休眠一段时间后再进行下次尝试
							continue;
						}

						setTaskErrStatus(indexHandler.mResult, mThreadTask); // 服务器错误
						sleep(8000); // 休眠一段时间后再进行下次尝试

						UCDLData.e(threaID + "index request result:"
								+ indexHandler.mResult);
						continue;
					}
					// A reply that parses but lists no resources sets code 27 and is tried again.
					if (indexHandler.mResList == null
							|| indexHandler.mResList.isEmpty()) {
						setTaskErrStatus(27, mThreadTask);
						retryCounter++;
						sleep(8000); // 休眠一段时间后再进行下次尝试
						continue;
					}
					break;
				}

				// The list from the last reply is stored even if the tries ran out; ret tells
				// whether the last reply parsed.
				mRespResList = indexHandler.mResList;
			} while(false);
			return ret;
		}

		/**
		 * 开始向服务器请求下载任务
		 * 
		 * @return true:成功,false:失败
		 */
		public boolean DownloadStart(String proxyUrl) {

			// Registers the download with the proxy server in a single request and keeps the
			// returned server task id in mSvrTID. proxyDownload calls this only while mSvrTID is
			// empty.
			boolean bRet = true;
			UcdlDLStartHandler dlStartHandler = new UcdlDLStartHandler();

			do {
				if (mCmd != 1) {
					// 暂停下载
					bRet = true; // 返回成功
					break;
				}

				String threaID = "thread[" + Thread.currentThread().getId()
						+ "] ";

				// FlashGet links are decoded to find the real protocol; anything other than a
				// plain URL is refused with code 4.
				int protocolType = mProtocolType;
				if (mProtocolType == 6) {
					// FlashGet地址
					String tmpUrl = NetUtils
							.getUrlFromFlashGet(mSrcUrl, false);
					protocolType = NetUtils.getProtocolType(tmpUrl);

					if (protocolType != 0) {
						UCDLData.v(threaID
								+ "DownloadStart(), real protocolType="
								+ protocolType);
						UCDLData.v(threaID
								+ "DownloadStart(), real url=" + tmpUrl);
						setTaskErrStatus(4, mThreadTask);
						bRet = false;
						break; // 地址不对
					}
				}

				// 构造请求包
				dlStartHandler.mUrlProxy = proxyUrl;
				dlStartHandler.mDownloadType = UcdlProtocol.ENUM_DLTYPE
						.valueOf(protocolType);
				// The block size is sent in bytes; for example, 300 KB becomes 307200.
				dlStartHandler.mBlockSize = mBlockSize * 1024;

				UCDLData.d(threaID
						+ "DownloadStart() download capability="
						+ (mBlockSize * 1024));

				if (mCookie != null && mCookie.length() > 0) {
					dlStartHandler.mCookie = mCookie;
				}
				if (mReferer != null && mReferer.length() > 0) {
					dlStartHandler.mReferer = mReferer;
				}

				UcdlProtocol.UCDL_DLSTART.DLINFO.Builder dlInfoBuilder;
				if (mProtocolType != 1) {
					dlInfoBuilder = UcdlProtocol.UCDL_DLSTART.DLINFO.newBuilder();

					if (mProtocolType == 6) {
						// FlashGet地址
						String tmpUrl = NetUtils.getUrlFromFlashGet(mSrcUrl,
								false);
						dlInfoBuilder.setURL(tmpUrl);
					} else {
						dlInfoBuilder.setURL(mSrcUrl);
					}

					dlStartHandler.mDownloadInfoList.add(dlInfoBuilder.build());

				}

				// BT方式下载
				if (mProtocolType == 1) {
					// 获取Torrent内容,并传对BT文件地址
					dlStartHandler.mParam = CommonUtils
							.getFileContent(mTorrentFile);
					// BT方式下载,则使用选择下载的文件列表
				
					int size = mBTFileSet.mFileArray.size();
					// For BT tasks the torrent file contents are sent, followed by one entry for
					// each selected, unfinished file, with its path in the torrent's encoding and
					// its address.
					int selCount = 0;
					for (int i = 0; i < size; i++) {
						Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
						if (btFile.mSelectDownload == false) {
							continue; // 没有选择为下载的,忽略
						}
						if (btFile.mIsDownloadFinish == true) {
							continue; // 已下载完成,忽略
						}
						String tmpPath = btFile.mFilePathName;
						String btUrl;
						if (btFile.mBTUrl == null) {
							btUrl = "UCBTG://"
									+ mTorrentFileMD5
									+ CommonUtils.getMD5String(tmpPath,
											mBTFileSet.mEncoding);
							btFile.mBTUrl = btUrl; // 用于后面查询对应
						} else {
							btUrl = btFile.mBTUrl;
						}
						dlInfoBuilder = UcdlProtocol.UCDL_DLSTART.DLINFO.newBuilder();
						// If the encoding is not supported, the entry is still added with its URL
						// but without a name, and it is not counted in selCount.
						try {
							if (mBTFileSet.mEncoding != null
									&& mBTFileSet.mEncoding.length() > 0) {
								dlInfoBuilder.setFNAME(ByteString
										.copyFrom(tmpPath
												.getBytes(mBTFileSet.mEncoding)));
							} else {
								dlInfoBuilder.setFNAME(ByteString
										.copyFrom(tmpPath.getBytes()));
							}
							selCount++;
						} catch (UnsupportedEncodingException e) {
							String err = CommonUtils.getExceptionMsg(e);
							UCDLData.e(threaID
									+ "DownloadStart() error:" + err);
						}
						dlInfoBuilder.setURL(btUrl);
						dlStartHandler.mDownloadInfoList.add(dlInfoBuilder
								.build());
					}

					// When no BT file could be named, the method fails without setting an error
					// code.
					if (selCount <= 0) {
						// 没有可供下载的BT文件;
						bRet = false;
						break;
					}
				}
				if (mCmd != 1) {
					break;
				}

				if (mThreadTask.mHttpPost == null) {
					mThreadTask.mHttpPost = new UCDLHttpPost();
					// The receive buffer holds one block plus 100 KB; for example, (300 + 100) *
					// 1024 = 409600 bytes.
					mThreadTask.mHttpPost
							.setRecvBufferLen((mBlockSize + 100) * 1024);
				}

				UCDLHttpPost httpPost = mThreadTask.mHttpPost;
				httpPost.setTimeout(UCDLData.mTimeout_Conn,
						UCDLData.mTimeout_Socket);

				httpPost.addHeader("Accept", "*/*");
				httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
				httpPost.addHeader("Content-Type", UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);

				byte[] bRequest = dlStartHandler.genRequest();
				if (bRequest == null) {
					// 构造失败
					UCDLData.e(threaID
							+ "DownloadStart(), genRequest() faild");
					bRet = false;
					break;
				}

				UCDLData.d(threaID + "Proxy server:" + proxyUrl);
				byte[] bufTmp = httpPost.post(proxyUrl, bRequest, 0,
						bRequest.length);
				if (mCmd != 1) {
					// 暂停下载
					bufTmp = null;
					bRet = true; // 返回成功
					break;
				}
				// An empty reply fails with 20 when the network is down; otherwise the post's own
				// result code is reported.
				if (bufTmp == null || bufTmp.length <= 0) {
					if (UCDLData.mIsNetworkOK == false) {
						bRet = false;
						setTaskErrStatus(20, mThreadTask);
						break;
					}
					setTaskErrStatus(httpPost.mResult, mThreadTask);
					bRet = false;
					break;
				}

				// A negative handler result is reported as 104, otherwise the server's code;
				// either way the method returns false.
				bRet = dlStartHandler.paseRespBody(bufTmp, httpPost.getContentLength());
				if (bRet == false) {
					String errDesc = null;
					if (dlStartHandler.mErrDesc != null) {
						errDesc = dlStartHandler.mErrDesc;
					}

					if (0 > dlStartHandler.mResult) {
						setTaskErrStatus(104, mThreadTask);
					} else {
						setTaskErrStatus(dlStartHandler.mResult, mThreadTask);
					}

					if (errDesc == null) {
						errDesc = "";
					}
					UCDLData.e(threaID
							+ "UCDL_DLSTART request() failed:["
							+ dlStartHandler.mResult + "] " + errDesc);
					break;
				}

				mSvrTID = dlStartHandler.mSvrTID;
				UCDLData.v("Server TaskID=" + mSvrTID);

			} while (false);

			return bRet;
		}

		/**
		 * 进行下载操作
		 * 
		 * @return
		 */
		public boolean Downloading(String proxyUrl) {

			// Polls the proxy server in rounds. Each round waits the interval the server asked
			// for, acknowledges the blocks from the last round, writes the segments received, and
			// queues their acknowledgements. It ends on the end flag, a pause, or an error.
			int errRetry = 0;
			int nextInterval = 0;
			boolean bRet = true;

			UcdlDLHandler dlHanlder = new UcdlDLHandler();

			long threadID = Thread.currentThread().getId();
			long recvNumStat = 0;
			long ioInterval = 0;

			if (mCmd != 1) {
				return true;
			}

			int protocolType = mProtocolType;
			if (mProtocolType == 6) {
				// FlashGet地址
				String tmpUrl = NetUtils
						.getUrlFromFlashGet(mSrcUrl, false);
				protocolType = NetUtils.getProtocolType(tmpUrl);
			}

			String threaInfo = "thread[" + threadID + "] ";
			if (mThreadTask.mHttpPost == null) {
				mThreadTask.mHttpPost = new UCDLHttpPost();
				mThreadTask.mHttpPost
						.setRecvBufferLen((mBlockSize + 100) * 1024);
			}
			final UCDLHttpPost httpPost = mThreadTask.mHttpPost;
			// The listener runs while the reply body arrives. Every 500 ms it updates the thread
			// speed, and it raises mCurRecv by a quarter of each chunk so progress moves before
			// the segment is written, capped at mFileLen - 2048.
			httpPost.mRecvListener = new UCDLHttpPost.ReceiveListener() {
				@Override
				public void onRecv(byte[] data, int startIndex,
						int dataLen, int contentLen) {
					int recvTime = (int) (System.currentTimeMillis() - mLastRecvPoint);
					mIOInterval += recvTime;
					mRecvNumStat += dataLen;

					if (mIOInterval >= 500) {
						mThreadTask.mThreadLastSpeed = mThreadTask.mThreadSpeed;
						mThreadTask.mThreadSpeed = (int) (mRecvNumStat * 1000 / mIOInterval);
						synchronized (mThreadTask) {
							mThreadTask.mSpeedUpdateFlag = true;
						}
						mIOInterval = 0;
						mRecvNumStat = 0;
						mLastRecvPoint = System.currentTimeMillis();
					}

					// 按接收数据的1/4估算进度,不超过文件大小减2048字节
					synchronized (DownloadTask.this) {
						// For example, mCurRecv 1,000,000 and a chunk of 8192 give 1,002,048. With
						// mFileLen 1,003,000, the cap is 1,000,952, so that value is used instead.
						mTmp = mCurRecv;
						mTmp += (dataLen / 4);
						if (mFileLen > 0 && mTmp > mFileLen - 2048) {
							mTmp = mFileLen - 2048;
							if (mTmp < 0) {
								mTmp = 0;
							}
						}
						mCurRecv = mTmp;
					}

					return;
				}

				// Listener state kept between callbacks; mLastRecvPoint starts when the listener
				// is created.
				long mTmp = 0;
				int mRecvNumStat;
				long mLastRecvPoint = System.currentTimeMillis();
				long mIOInterval;
			};

			// 向服务器请求下载
			UCDLData.v("Server TaskID=" + mSvrTID);
			while (bRet && mCmd == 1) {
				// 等待一定时间后，再次进行下载操作
				UCDLData.d(threaInfo + "interval=" + nextInterval);
				// The server's interval is waited in 1 s steps, and the speed is set to 0 on each
				// step so the display shows the pause.
				for (int i = 0; i < nextInterval
						&& mCmd == 1; i++) {
					sleep(1000);
					mThreadTask.mThreadSpeed = 0;
				}
				if (mCmd != 1) {
					// 任务被暂停
					return true;
				}

				long lastRecvPoint = System.currentTimeMillis();

				dlHanlder.mUrlProxy = proxyUrl;
				dlHanlder.mSvrTID = mSvrTID;

				// An unknown network type is resolved by checking whether the current APN is a WAP
				// type.
				int anpNetType = UCDLData.mApnNetType;
				if (anpNetType == NetUtils.NET_TYPE_UNKNOWNED) {
					if (NetUtils.checkCurApnIsWapType() == true) {
						anpNetType = NetUtils.NET_TYPE_WAP;
					} else {
						anpNetType = NetUtils.NET_TYPE_NET;
					}
				}
				dlHanlder.mApType = UcdlProtocol.UCDL_DL.ENUM_AP.valueOf(anpNetType);

				dlHanlder.mDownloadType = UcdlProtocol.ENUM_DLTYPE
						.valueOf(protocolType);

				// 加入所有block信息
				dlHanlder.mReqSegmentArray.clear();
				// The blocks received in the last round are acknowledged with their id, size and,
				// when set, mCRC.
				int blockNum = mThreadTask.mSvrBlockArray.size();
				if (blockNum > 0) {
					UCDLData.d(threaInfo + "blockNum="
							+ blockNum);
					for (int i = 0; i < blockNum; i++) {
						SvrBlockInfo blockInfo = mThreadTask.mSvrBlockArray
								.get(i);
						UcdlProtocol.UCDL_DL.SEGMENT.Builder dlSegmentBuilder = UcdlProtocol.UCDL_DL.SEGMENT
								.newBuilder();
						dlSegmentBuilder.setID(blockInfo.mSvrBlockID);
						dlSegmentBuilder.setLEN(blockInfo.mSvrBlockSize);
						if (mCRC != null) {
							dlSegmentBuilder.setCRC(ByteString
									.copyFrom(mCRC));
						}
						dlHanlder.mReqSegmentArray.add(dlSegmentBuilder
								.build());
					}
				}

				UCDLData.d(threaInfo
						+ "Downloading(), a request data...");
				httpPost.setTimeout(UCDLData.mTimeout_Conn,
						UCDLData.mTimeout_Socket);
				httpPost.addHeader("Accept", "*/*");
				httpPost.addHeader("User-Agent", UCDLData.mUserAgent);
				httpPost.addHeader("Content-Type",
						UCDLData.UCDL_PROTOCOL_CONTENT_TYPE);

				if (mCmd != 1) {
					// 暂停下载
					return true;
				}

				byte[] reqBuf = dlHanlder.genRequest();

				if (reqBuf == null) {
					UCDLData.e(threaInfo
							+ "Downloading(), genRequest() faild");
					return false;
				}

				// At most two tries per round. A non-negative handler error fails at once, while a
				// negative one is reported as 104 and retried after 5 s.
				do {

					if (mCmd != 1) {
						// 暂停下载
						return true;
					}

					boolean flagException = false;
					byte[] responseBuf;
					try {
						responseBuf = httpPost.post(proxyUrl, reqBuf, 0,
								dlHanlder.mReqLen);
					} catch (Exception e) {
						String err = CommonUtils.getExceptionMsg(e);
						UCDLData.d(threaInfo
								+ "Downloading(), exception:" + err);
						flagException = true;
						responseBuf = null;
					}

					if (mCmd != 1) {
						// 暂停下载
						UCDLData.d(threaInfo
								+ "Downloading(), prepare exit...:");
						responseBuf = null;
						return true;
					}

					// On a good reply, both the task result and the thread code take the server's
					// code.
					if (responseBuf != null && responseBuf.length > 0) {

						bRet = dlHanlder.paseRespBody(responseBuf,
								httpPost.getContentLength());
						mResult = dlHanlder.mResult;
						mThreadTask.mThreadCode = dlHanlder.mResult;

						UCDLData.d(threaInfo
								+ "Downloading(), end a request");
						if (bRet == false) {
							if (dlHanlder.mResult >= 0) {
								// 错误不支持重试
								setTaskErrStatus(dlHanlder.mResult,
										mThreadTask);
								return false;
							}
							setTaskErrStatus(104, mThreadTask);
							// 等待一段时间后，进行重试
							sleep(5000);
							errRetry++;
						}
					} else {
						// With no reply: the network being down gives 20, an exception during the
						// post gives 18, and otherwise the post's result code is used.
						if (UCDLData.mIsNetworkOK == false) {
							setTaskErrStatus(20, mThreadTask);
							return false;
						}

						if (flagException == false) {
							setTaskErrStatus(httpPost.mResult, mThreadTask);
						} else {
							setTaskErrStatus(18, mThreadTask);
						}
						bRet = false;
						// 等待一段时间后，进行重试
						sleep(5000);
						errRetry++;
					}
				} while (errRetry < 2 && bRet == false && mCmd == 1);

				// A pause during the tries counts as success, so run() does not record an error.
				if (mCmd != 1 && bRet == false) {
					return true;
				}
				if (!bRet) {
					return bRet; // 下载失败
				}

				// 由于数据已处理,需要清空位置信息等
				mThreadTask.mSvrBlockArray.clear();

				// The sent acknowledgements were accepted, so the list was cleared just above; the
				// task counts as running and the retry count restarts.
				mStatus = 1;
				errRetry = 0; // 重置重试次数

				// 获取下载数据
				nextInterval = dlHanlder.mInterval;
				// An empty reply that is not the last one waits the new interval and polls again.
				int fileCount = dlHanlder.mRespSegmentArray.size();
				if (fileCount <= 0) {
					if (dlHanlder.mEndFlag == 1) {
						// 下载任务完成
						mStatus = 0;
						mThreadTask.mThreadStatus = 0;
						mEndTime = System.currentTimeMillis();
						return bRet;
					}
					// 需要等待一段时间后，再进行下次下载操作
					continue;
				}

				UCDLData.d(threaInfo + "current recv="
						+ mCurRecv);
				int recvLen = 0;
				// Processes the segments in order and stops early if the task is paused.
				for (int i = 0; i < fileCount && mCmd == 1; i++) {

					UcdlDLHandler.RespSegment respSegment = dlHanlder.mRespSegmentArray
							.get(i);

					String fileName;
					// BT segments get a file handle entry under their server file name, created
					// under the task monitor because several threads share the map.
					if (mProtocolType == 1) {
						synchronized (DownloadTask.this) {
							if (mBTFileHanldeMap == null) {
								mBTFileHanldeMap = new HashMap<String, BTFileHandle>();
							}
							fileName = respSegment.mFileName;
							if (fileName != null
									&& mBTFileHanldeMap.get(fileName) == null) {
								BTFileHandle btFileHandle = new BTFileHandle();
								btFileHandle.mBTFileName = fileName;
								mBTFileHanldeMap.put(fileName,
										btFileHandle);
							}
						}
					} else {
						// A server name replaces a default name (unless the referer type is 2),
						// and checkFileName then derives the format and title again.
						fileName = respSegment.mFileName;
						if (fileName != null && mIsDefFileName
								&& mRefererType != 2
								&& fileName.equalsIgnoreCase(mFileName) == false) {
							// 默认文件名,更新文件名
							mFileName = fileName;
							mFileTitle = mFileName;
							// 分离文件名
							checkFileName();
						}
					}

					// 更新文件大小
					if ((mProtocolType != 1)
							&& mFileLen <= 0
							&& respSegment.mFileSize > 0) {
						// The first segment that reports a size sets the length of a non-BT file,
						// and free space is checked at that point.
						mFileLen = respSegment.mFileSize;
						// 检查存储空间是否够
						if (checkSpace() == false) {
							setTaskErrStatus(12, mThreadTask);
							return false;
						}
					}

					// 把数据写入文件
					if (respSegment.mData != null
							&& respSegment.mData.length > 0) {
						UCDLData.d(threaInfo
								+ " Blcok ID:"
								+ respSegment.mBlockID
								+ ", offset:" + respSegment.mOffset
								+ ", len:" + respSegment.mData.length
								+ ", file name:" + fileName);

						if (mStatusListener != null) {
							long recvTime = System
									.currentTimeMillis() - lastRecvPoint;
							ioInterval += recvTime;
							recvNumStat += recvLen;
							if (ioInterval >= 1000) {
								mThreadTask.mThreadLastSpeed = mThreadTask.mThreadSpeed;
								mThreadTask.mThreadSpeed = (int) (recvNumStat * 1000 / ioInterval);
								synchronized (mThreadTask) {
									mThreadTask.mSpeedUpdateFlag = true;
								}

								if (mThreadTask.mIsFirstThread == true
										|| mCurRunningThread <= 1) {
									synchronized (DownloadTask.this) {
										onStatusCallback();
									}
								}
							}
						}

						// Non-BT data goes into the single temp file; BT data goes into the named
						// file inside the save folder.
						if (mProtocolType != 1) {
							// 不是BT下载
							bRet = writeToFile(respSegment.mOffset,
									respSegment.mData,
									respSegment.mData.length);
						} else {
							bRet = writeToFile(respSegment.mOffset,
									respSegment.mData,
									respSegment.mData.length, fileName);
						}
						// A failed write ends the thread: missing storage or too little space
						// gives 12, any other failure gives 17.
						if (bRet != true) {
							// 写入文件错误,退出任务
							UCDLData.e(threaInfo
									+ ", write file failed, offset:"
									+ respSegment.mOffset
									+ ", len:" + respSegment.mData.length);
							if (CommonUtils.IsExternalAvailable() == false) {
								// 存储设备不可用
								setTaskErrStatus(12, mThreadTask);
								return false;
							}

							// 文件写入失败,可能是存储空间不足
							long leftSize = CommonUtils
									.getSpace(UCDLData.mStorageType, CommonUtils.QUERY_LEFT); // 剩余空间
							if (leftSize <= (mFileLen - mCurRecv)) {
								setTaskErrStatus(12, mThreadTask);
							} else {
								setTaskErrStatus(17, mThreadTask);
							}
							return false;
						}

						// mDoneSize is the server's running total. mCurRecv or the BT file counter
						// is only ever raised to it, so a higher estimate from the listener is
						// kept.
						if (mProtocolType != 1) {
							synchronized (DownloadTask.this) {
								if (mCurRecv < respSegment.mDoneSize) {
									mCurRecv = respSegment.mDoneSize;
								}
							}
						} else {
							// BT方式下载,由于是多个文件,单独维护文件已收到的大小
							Segmenter.BTFile btFile = getBTFile(fileName);
							if (btFile != null) {
								synchronized (DownloadTask.this) {
									if (btFile.mCurRecv < respSegment.mDoneSize) {
										btFile.mCurRecv = respSegment.mDoneSize;
									}
								}
							}
						}

						recvLen += respSegment.mData.length;

						// The block is queued for acknowledgement in the next round.
						SvrBlockInfo blcokInfo = new SvrBlockInfo();
						blcokInfo.mSvrBlockID = respSegment.mBlockID;
						blcokInfo.mSvrBlockSize = respSegment.mBlockSize;
						mThreadTask.mSvrBlockArray.add(blcokInfo);
					}

					if (i == (fileCount - 1)) {
						UCDLData.d(threaInfo
								+ ", Server return DoneSize="
								+ respSegment.mDoneSize);
					}

				} // for (int i = 0; i < fileCount; i++)

				if(ioInterval > 1000){
					ioInterval = 0;
					recvNumStat = 0;
				}

				// Every processed round asks for the saved record to be written and reports status
				// to the listener.
				mNeedWriteRecord = true; // 通知需要写入记录
				
				synchronized (DownloadTask.this) {
					onStatusCallback();
				}

				// 下载任务完成,退出
				if (dlHanlder.mEndFlag == 1) {
					// The server's end flag finishes the task.
					mStatus = 0;
					mThreadTask.mThreadStatus = 0;
					mEndTime = System.currentTimeMillis();
					return bRet;
				}
			} // while(bRet)

			return bRet;
		}

		/**
		 * Removes at most one direct-type (0) resource equal to the task's own link, scanning from
		 * the end. For FlashGet the encoded resource URL is compared with mUrl, so the link
		 * already tried directly is not tried again.
		 */
		private void removeRepeatedUrl(){
			
				do{
					
					if(mRespResList == null || mRespResList.isEmpty()){
						return;
					}
					
					int size = mRespResList.size();
					for (int i = size -1; i >= 0; i--) {
						UcdlIndexHandler.IndexRespRes respRes = mRespResList.get(i);
						if(respRes.mType != 0){
							continue;
						}
						
						if(mProtocolType != 6){
							if(mSrcUrl.equals(respRes.mUrl) == true){
								mRespResList.remove(i);
								break;
							}
						}else{
							String tmp = NetUtils.urlEncode(respRes.mUrl);
							if(mUrl.equals(tmp) == true){
								mRespResList.remove(i);
								break;
							}
						}
					}
					
				}while(false);
		}
		
		/**
		 * 通过Proxy方式进行下载
		 * 
		 * @param serverUrl
		 * @return
		 */
		public boolean proxyDownload(String serverUrl) {

			// DownloadStart runs only while mSvrTID is empty; a resumed task with a server id goes
			// straight to Downloading.
			boolean bRet = true;
			UCDLData.d("thread[" + Thread.currentThread().getId()
					+ "] proxyDownload(), Proxy server:" + serverUrl);
			do {

				if (mSvrTID == null || mSvrTID.length() <= 0) {
					// 首次操作
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "] DownloadStart() begin...");
					bRet = DownloadStart(serverUrl);
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "] DownloadStart() end...");
					if (bRet == false) {
						break;
					}

					if (mCmd != 1) {
						// 任务被暂停
						break;
					}

				}

				UCDLData.d("thread["
						+ Thread.currentThread().getId()
						+ "] Downloading() begin...");
				bRet = Downloading(serverUrl);
				UCDLData.d("thread["
						+ Thread.currentThread().getId()
						+ "] Downloading() end...");
				break;
			} while (false);

			return bRet;
		}

		/**
		 * 选择可用的资源进行下载
		 * 
		 * @return
		 */
		public boolean SelectAvailableDownload() {
			// Picks the resource at mCurUseResIndex and downloads from it. If the list is empty in
			// index mode, it is fetched first, the task's own link is removed, and counting
			// restarts at byte 0 and index 0.
			boolean ret = true;

			do {
				mThreadTask.mThreadStatus = 1;

				// 获取可用的下载列表
				if ((mRespResList == null || mRespResList.size() <= 0)
						&& mDLType == 1) {
					// 从服务器获取可用下载列表
					mDLType = 1;
					
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "] IndexReq begin...");
					ret = IndexReq();
					UCDLData.d("thread["
							+ Thread.currentThread().getId()
							+ "] IndexReq end...");
					if (ret == false) {
						break;
					}
					if (mCmd != 1) {
						// 任务被暂停
						break;
					}
					
					// 获取到下载列表后,剔除跟当前URL一样的地址信息
					removeRepeatedUrl();

					// An index reply without any usable resource fails with code 15.
					if (mRespResList == null || mRespResList.size() <= 0) {
						// 没有可用的下载列表
						UCDLData.d("No available index res!");
						setTaskErrStatus(15, mThreadTask);
						ret = false;
						break;
					}

					mCurRecv = 0; // 需要从头开始
					mCurUseResIndex = 0; // 从第一个开始尝试下载
				}

				int size = mRespResList.size();
				if (mCurUseResIndex < size && mCmd == 1) {
					UcdlIndexHandler.IndexRespRes respRes = mRespResList.get(mCurUseResIndex);
					// Resources other than types 0 and 2, and every BT task, go through the proxy.
					// A BT task moves forward to the first type-3 entry and fails with 15 if there
					// is none.
					if ((respRes.mType != 2 && respRes.mType != 0)
							|| mProtocolType == 1) {
						
						if(mProtocolType == 1){
							while(respRes.mType != 3
									&& ++mCurUseResIndex < size){
								respRes = mRespResList.get(mCurUseResIndex);
							}
							
							if(mCurUseResIndex >= size){
								setTaskErrStatus(15, mThreadTask);
								ret = false;
								break;
							}
						}
						
						// 从第三方服务器下载
						mDLType = 2;
						ret = proxyDownload(respRes.mUrl);
					} else {
						// 直接下载
						mDLType = 0;

						// A type-2 resource may bring a hash, a file name (applied with
						// forceUpdate true) and a size, which fill in values still missing.
						if (respRes.mType == 2) {
							if (respRes.mHash.length > 0 && mHashMD5 == null) {
								mHashMD5 = respRes.mHash;
							}

							if (respRes.mFileName != null
									&& respRes.mFileName.length() > 0) {
								recheckFileName(respRes.mFileName, true);
							}

							if (respRes.mFileSize > 0 && mFileLen <= 0) {
								mFileLen = respRes.mFileSize;
							}
						}

						mUrl = respRes.mUrl;
						// A direct resource always starts at block 0, and the resource's referer
						// value is stored in mCookie for the requests.
						getFirstBlock(mThreadTask);
						if (respRes.mReferer != null
								&& respRes.mReferer.length() > 0) {
							mCookie = respRes.mReferer;
						}

						ret = httpDownloadByGet(respRes.mUrl, mThreadTask);
					}
				} else if (mCurUseResIndex >= size && mCmd == 1) {
					ret = false;
				}
			} while (false);

			return ret;
		}

		/**
		 * Runs the download with the current method, then handles the result. A deleted task
		 * closes its files and leaves. A rerun request loops again. Otherwise the last running
		 * thread decides the final status, possibly switching mDLType and looping to try another
		 * resource.
		 */
		public void run() {

			// The speed arrays are shared by all threads of the task and are allocated only once.
			if (mSpeedArrayKB == null) {
				mSpeedCacheNum = 0;
				mSpeedArrayKB = new int[50];
			}
			if (mSpeedArrayByte == null) {
				mSpeedArrayByte = new int[50];
			}
			while (true) {
				boolean ret;
				try {
					
					mThreadTask.mIsRunning = true;
					mThreadTask.mRerunningCmd = false;
					mThreadTask.mThreadStatus = 1;

					// mDLType 0 fetches mUrl directly; any other value goes through
					// SelectAvailableDownload.
					if (mDLType == 0) {
						// 直接下载方式
						UCDLData.d("thread["
								+ Thread.currentThread().getId()
								+ "] httpDownloadByGet begin()" + "...");
						ret = httpDownloadByGet(mUrl, mThreadTask);
						UCDLData.d("thread["
								+ Thread.currentThread().getId()
								+ "] httpDownloadByGet() exit" + "...");
					} else {
						// 从服务器获取可用下载列表
						ret = this.SelectAvailableDownload();
					}

				} catch (Exception e) {
					ret = false;
					setTaskErrStatus(21, mThreadTask);
					String err = CommonUtils.getExceptionMsg(e);
					UCDLData.e("DownloadTask, thread " + "run(), error:"
							+ err);
				}

				// 任务已被删除,退出线程
				if(mTaskType == -1){
					// A task type of -1 means the task was deleted, so files are closed and the
					// thread exits without settling a status.
					mCurRunningThread --;
					synchronized (DownloadTask.this) {
						if (mProtocolType != 1) {
							closeFile();
						} else {
							closeBTFile(); // 关闭BT文件
						}
					}
					UCDLData.d("thread[" + Thread.currentThread().getId()
					+ "] RunningThread=" + mCurRunningThread);
					UCDLData.d("thread[" + Thread.currentThread().getId()
					+ "] task is delete, exit...");
					return;
				}
				
				// A thread asked to rerun, and not yet done, loops again without leaving the
				// running count.
				if(mCmd == 1 && mThreadTask.mRerunningCmd == true && mThreadTask.mThreadStatus != 0){
					UCDLData.w("DownloadTask, thread["
							+ Thread.currentThread().getId() + "] " + "rerunning...");
					// 还需要再次进入循环
					continue;
				}

				mThreadTask.mIsRunning = false;
				synchronized (DownloadTask.this) {
					UCDLData.w("DownloadTask, thread["
							+ Thread.currentThread().getId() + "] "
							+ "CurRunningThread=" + mCurRunningThread + ", ret="
							+ ret + ", mResult=" + mResult + ", mThreadStatus="
							+ mThreadTask.mThreadStatus + ", mCmd=" + mCmd);

					// Only the last running thread settles the task status; other threads just
					// decrement the count.
					if (mCurRunningThread <= 1) {

						if (mThreadTask.mThreadStatus == 4) {
							// 当前线程错误

							// 直接下载网络错误时,检查系统网络是否可用
							if (mDLType == 0 && mResult == 1
									&& UCDLService.gDownloadMgr != null) {
								// A direct download that failed with code 1 checks the network up
								// to three times, 5 s apart; any failed check turns the error into
								// 20.
								boolean isOk = false;
								for (int i = 0; i < 3; i++) {
									isOk = UCDLService.gDownloadMgr
											.checkNetWorkIsOk();
									if (isOk == false) {
										break;
									}
									sleep(5 * 1000);
								}

								if (isOk == false) {
									// 网络连接错误
									setTaskErrStatus(20, mThreadTask);
									mStatus = 5;
								}
							}

							// A paused thread decrements the count and leaves the loop without
							// changing the status or error.
							if (mCmd != 1) {
								mCurRunningThread--;
								UCDLData.w("thread["
										+ Thread.currentThread().getId()
										+ "] pause,"
										+ " now CurRunningThread="
										+ mCurRunningThread);
								
								break; // 不更新status及错误信息
							}

							UCDLData.d("thread["
									+ Thread.currentThread().getId() + "]"
									+ " error:" + mThreadTask.mThreadCode);

							// Fallbacks are tried only while the network is up and the error is
							// not 12, 17 or 20.
							if (mResult != 12 && mResult != 17
									&& mResult != 20
									&& UCDLData.mIsNetworkOK) {
								if (mDLType == 0) {
									// 直接下载方式
									if (mCurRecv > 0 && mIsSupportRange) {
										// 已开始下载,且是断点续传
										mStatus = 5;
									} else {
										// A direct download that fails before receiving any bytes
										// tries the next index resource when a list exists (for
										// task type 0) or goes to error. Without a list, it asks
										// the index server unless the referer type is 2.
										if(mRespResList != null || mTaskType != 0){
											if (mTaskType == 0) {
												// 切换下载方式,使用下一个地址重新下载
												mDLType = 2;
												mCurRecv = 0;
												mThreadTask.mSvrBlockArray.clear();
												mCurUseResIndex++;
												continue;
											}
											mStatus = 5;
											break;
										}
										if (mRefererType != 2) {
											UCDLData.d("thread["
													+ Thread.currentThread().getId()
													+ "] prepare"
													+ " to request index...");
											mDLType = 1;// 尝试用第三方服务方案
											continue;
										}
										mStatus = 5;
									}
								} else if (mRespResList != null
										&& mRespResList.size() > 0) {
									// A proxy failure with nothing received moves to the next
									// resource while one remains; otherwise the task goes to
									// error.
									if (mProtocolType != 1 && mCurRecv <= 0) {
										// 使用下一个地址进行下载
										mDLType = 2;
										mCurUseResIndex++;
										int size = mRespResList.size();
										if (mCurUseResIndex < size) {
											mCurRecv = 0;
											mThreadTask.mSvrBlockArray.clear();
											continue;
										}
									}
									mStatus = 5;
								} else {
									// 没有可供使用的列表
									if (mProtocolType == 0
											|| mRefererType == 2 && mProtocolType == 2) {
										// With no list left, plain links, and thunder links with
										// referer type 2, go back to direct mode for the next
										// start.
										mDLType = 0;
									}
									mStatus = 5;
								}
							} else {
								mStatus = 5;
							}

						} else if (ret == false && mCmd == 1) {
							// Without a thread error, the status follows the result and command: a
							// failure while running is error, command 0 is paused, command 2 is
							// waiting.
							mStatus = 5;
						} else if (mCmd == 0) {
							mStatus = 3;
						} else if (mCmd == 2) {
							mStatus = 2;
						}

						UCDLData.d("the last thread["
								+ Thread.currentThread().getId() + "] "
								+ " before exit...");
						// The command is set back to 0 so that setCmd(1) can start the task again.
						if (mCmd == 1) {
							mCmd = 0;
						}

						// Only finishing or failing is reported to the listener here.
						if (mStatus == 0 || mStatus == 5) {
							onStatusCallback();
						}

						resetSpeedCache();
					} // if (mCurRunningThread <= 1)

					// Decrement under the monitor; the pause branch above leaves before reaching
					// it, so each thread decrements only once.
					mCurRunningThread--;
					UCDLData.w("thread[" + Thread.currentThread().getId()
							+ "] " + "now CurRunningThread=" + mCurRunningThread);
				} // synchronized (DownloadTask.this)
				break;
			}

			// A record whose range is complete is dropped, so it is neither persisted nor
			// restarted.
			synchronized (DownloadTask.this) {
				if (mThreadTask.mThreadStatus == 0) {
					// 下载完成,不再需要此信息
					mThreadList.remove(mThreadTask);
					UCDLData.d("thread["
							+ Thread.currentThread().getId() + "] "
							+ " remove thread info...");
				}
			}

			do {
				if (mCmd == 1 && mThreadTask.mRerunningCmd == true && mThreadTask.mThreadStatus != 0) {
					// 需要重新启动任务
					UCDLData.w("thread[" + Thread.currentThread().getId()
							+ "] " + "DownloadTask, " + "prepare to rerunning...");
					break;
				}

				UCDLData.d("thread[" + Thread.currentThread().getId()
						+ "] " + "exit...");

				// Once no thread is running, files are closed and any remaining running status
				// becomes paused.
				if (mCurRunningThread <= 0) {
					mAvgSpeed = 0; // 重置速度统计
					if (mProtocolType != 1) {
						closeFile();
					} else {
						closeBTFile(); // 关闭BT文件
					}
					
					if (mStatus == 1 || mStatus == 4) {
						mStatus = 3;
					}
				}

				// Closes the HTTP stream left on the record, so the connection is not held after
				// the thread ends.
				if (mThreadTask.mReader != null) {
					try {
						mThreadTask.mReader.close();
						mThreadTask.mReader = null;
					} catch (IOException e) {
						String msg = CommonUtils.getExceptionMsg(e); 
						UCDLData.e("thread["
								+ Thread.currentThread().getId()
								+ "] close reader failed:" + msg);
					}
				}

				// Releases the post's buffered data while keeping the post object for the next
				// run.
				if (mThreadTask.mHttpPost != null) {
					mThreadTask.mHttpPost.clearBuffer();
				}
			} while (false);

			return;
		}
	} // class DowningThread

	/* 以下内嵌类,用于保存BT文件信息 */

	/**
	 * BT文件操作句柄
	 * 
	 */
	public class BTFileHandle {
		/**
		 * The server's file name, also used as the map key; the channel is opened lazily by the BT
		 * writeToFile.
		 */
		public String mBTFileName; // BT文件名(服务器定义)
		public FileChannel mFileChannel; // 文件句柄
	}

	/**
	 * Reads what writeBTFileSetTo writes. The first three fields are read by position after a tag.
	 * Each file's fields are read by field number (tag / 8, so tag 32 is field 4) until the end
	 * tag 20, which lets missing optional strings be skipped.
	 */
	public Segmenter.BTFileSet readBTFileSetFrom(CodedInputStream in) throws IOException {
		Segmenter.BTFileSet btFileSet = new Segmenter.BTFileSet();

		in.readTag();
		btFileSet.mTotalSize = in.readInt64();

		in.readTag();
		btFileSet.mEncoding = in.readString();

		in.readTag();
		int size = in.readInt32();
		for (int i = 0; i < size; i++) {
			Segmenter.BTFile btFile = new Segmenter.BTFile();

			boolean endFlag = false;
			while (endFlag == false) {
				int tag = in.readTag();
				int tagNo = (tag / 8);
				switch (tagNo) {
				case 4:
					btFile.mSelectDownload = in.readBool();
					break;
				case 5:
					btFile.mIsDownloadFinish = in.readBool();
					break;
				case 6:
					btFile.mLen = in.readInt64();
					break;
				case 7:
					btFile.mCurRecv = in.readInt64();
					break;
				case 8:
					btFile.mPath = in.readString();
					break;
				case 9:
					btFile.mFileName = in.readString();
					break;
				case 10:
					btFile.mBTUrl = in.readString();
					break;
				case 20:
					endFlag = true;
					break;
				default:
					break;
				}
			}

			// The combined "path/name" is what getBTFile and the BT writeToFile compare against
			// server file names.
			if (btFile.mPath != null && btFile.mPath.length() > 0) {
				btFile.mFilePathName = btFile.mPath + "/" + btFile.mFileName;
			} else {
				btFile.mFilePathName = btFile.mFileName;
			}

			btFileSet.mFileArray.add(btFile);
		}

		return btFileSet;
	}

	public void writeBTFileSetTo(CodedOutputStream out) throws IOException {

		// Writes nothing when there is no file set; the caller writes a false flag for that case.
		if (mBTFileSet == null) {
			return; // 没有BT文件信息
		}

		// 写入BTFileSet
		out.writeInt64(1, mBTFileSet.mTotalSize);
		// A null encoding is written as an empty string, so the reader's positional read always
		// finds field 2.
		if (mBTFileSet.mEncoding != null) {
			out.writeString(2, mBTFileSet.mEncoding);
		} else {
			out.writeString(2, "");
		}
		int size = mBTFileSet.mFileArray.size();
		out.writeInt32(3, size);

		for (int i = 0; i < size; i++) {
			Segmenter.BTFile btFile = mBTFileSet.mFileArray.get(i);
			out.writeBool(4, btFile.mSelectDownload);
			out.writeBool(5, btFile.mIsDownloadFinish);
			out.writeInt64(6, btFile.mLen);
			out.writeInt64(7, btFile.mCurRecv);
			if (btFile.mPath != null) {
				out.writeString(8, btFile.mPath);
			}
			if (btFile.mFileName != null) {
				out.writeString(9, btFile.mFileName);
			}
			if (btFile.mBTUrl != null) {
				out.writeString(10, btFile.mBTUrl);
			}
			// The bare end tag 20 lets readBTFileSetFrom stop even when fields 8 to 10 were left
			// out.
			out.writeTag(20, 5); // BT文件结束TAG
		}
	}

	/**
	 * 读取该结构
	 * 
	 * @param in
	 * @throws IOException
	 * @throws InvalidProtocolBufferException
	 */
	public void readFrom(CodedInputStream in) throws IOException {

		// Reads the TaskInfo fields first, then five untagged values in fixed order, then tagged
		// counts and lists, then a tag-driven tail up to the end tag 500. Any change has to be
		// made in writeTo as well.
		super.readFrom(in);

		// These five values have no tags, so their order and types must match writeTo exactly.
		mHasBlock = in.readBool();
		mIsSupportRange = in.readBool();
		mIsDefFileName = in.readBool();
		mNextBlockStart = in.readInt64();
		mCurRecv = in.readInt64();

		in.readTag();
		mCurUseResIndex = in.readInt32();

		// 读取ThredList
		in.readTag();
		// Thread records come back with their ranges and received bytes, so setCmd(1) resumes them
		// instead of starting at block 0.
		int size = in.readInt32();
		mThreadList.clear();
		for (int i = 0; i < size; i++) {
			ThreadTask tt = new ThreadTask();
			tt.readFrom(in);
			mThreadList.add(tt);
		}

		// 读取Resource List
		in.readTag();
		size = in.readInt32();
		// A count of 0 leaves the current list as it is, including null.
		if (size > 0) {
			if (mRespResList != null) {
				mRespResList.clear();
			} else {
				mRespResList = new ArrayList<UcdlIndexHandler.IndexRespRes>();
			}

			for (int i = 0; i < size; i++) {
				UcdlIndexHandler.IndexRespRes respRes = new UcdlIndexHandler.IndexRespRes();
				respRes.readFrom(in);
				mRespResList.add(respRes);
			}
		}

		// 读取Torrent信息
		while (true) {
			// CodedInputStream.readTag returns 0 at the end of input, so a truncated record throws
			// here instead of looping forever.
			int tag = in.readTag();
			if (tag <= 0) {
				throw new InvalidProtocolBufferException("invalid tag");
			}
			switch (tag / 8) {
			case 4:
				mTorrentFile = in.readString();
				break;
			case 5:
				mTorrentFileMD5 = in.readString();
				break;
			case 6:
				do {
					// A false flag means no BT file set was written; true is followed by the set.
					boolean flag = in.readBool();
					if (flag == false) {
						// 没有内容
						break;
					}
					mBTFileSet = readBTFileSetFrom(in);
					break;
				} while (true);

				break;
			// Tag 500 is the last field, so reading stops and anything after it is not consumed.
			case 500:
				return;

			default:
				break;
			}
		}
	}

	/**
	 * 被写入到指定的流中
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void writeTo(CodedOutputStream out) throws IOException {
		super.writeTo(out);

		// Written without tags, matching the positional reads in readFrom.
		out.writeBoolNoTag(mHasBlock);
		out.writeBoolNoTag(mIsSupportRange);
		out.writeBoolNoTag(mIsDefFileName);
		out.writeInt64NoTag(mNextBlockStart);
		out.writeInt64NoTag(mCurRecv);
		out.writeInt32(1, mCurUseResIndex);

		// 写入ThredList
		int size = mThreadList.size();
		out.writeInt32(2, size);

		for (int i = 0; i < size; i++) {
			ThreadTask tt = mThreadList.get(i);
			tt.writeTo(out);
		}

		// 写入Resource List
		size = 0;
		// The resource count is always written, 0 when there is no list, so readFrom finds field 3
		// either way.
		if (mRespResList != null) {
			size = mRespResList.size();
			out.writeInt32(3, size);

			for (int i = 0; i < size; i++) {
				UcdlIndexHandler.IndexRespRes respRes = mRespResList.get(i);
				respRes.writeTo(out);
			}
		} else {
			out.writeInt32(3, size);
		}

		// 写入Torrent信息
		if (mTorrentFile != null) {
			out.writeString(4, mTorrentFile);
		}
		if (mTorrentFileMD5 != null) {
			out.writeString(5, mTorrentFileMD5);
		}

		// 写入BTFileSet信息
		if (mBTFileSet != null) {
			// The BT presence flag is always written, so readFrom knows whether a file set
			// follows.
			out.writeBool(6, true);

			writeBTFileSetTo(out);
		}// if(mBTFileSet != null)
		else {
			out.writeBool(6, false);
		}

		// A bare end tag with no value marks the end of the task record for readFrom.
		out.writeTag(500, 5); // 结束TAG
	}
}
