/*
 * Sends one HTTP POST with a byte body and reads the whole response into a reusable byte array. It
 * retries on connection errors, non-200 status codes, a missing or oversized Content-Length, and
 * failed or short reads. post() builds a client with the configured timeouts and, for some APN IDs
 * in UCDLData, the system proxy, then loops over execute and read attempts; each failure sets
 * mResult and mErrDesc. mOpFlag records whether the loop is executing or reading, so cancel()
 * called from another thread can either abort the request or close the stream through
 * closeReader(). The response is valid for getContentLength() bytes of the returned array.
 */
package uc.ucdl.Utils;

import android.net.Proxy;
import android.os.SystemClock;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uc.ucdl.Service.DownloadTask;

public final class UCDLHttpPost
{
    /**
     * Phase values for mOpFlag: no network operation, inside HttpClient.execute(), or inside the
     * body read loop.
     */
    public static int OP_NONE = -1;
    public static int OP_EXECUTE = 0;
    public static int OP_READING = 1;
    
    /**
     * Upper bound on an accepted Content-Length, 1 MiB (1,048,576 bytes); a larger or non-positive
     * length counts as a failed attempt and is retried.
     */
    public static final int CONST_MAX_CONTENT_LEN = 1024*1024;
    
    /**
     * Called once per chunk read from the response body, on the thread running post(). recvBuf
     * holds the chunk at its start, offset is the number of bytes received before it, newLen is
     * its size and contentLen is the value from Content-Length.
     */
    public interface ReceiveListener
    {
        public abstract void onRecv(byte[] recvBuf, int offset, int newLen, int contentLen);
    }
    
    /**
     * Maximum attempts per phase; each failure increments a counter that is compared with this, so
     * 3 allows three tries.
     */
    private int mErrRetry = 3;
    /**
     * Connection and socket read timeouts in milliseconds, applied to a new client at the start of
     * each post().
     */
    private int mTimeoutForConnecting = 30000;
    private int mTimeoutForSocket = 45000;
    
    /**
     * Current phase, set around execute() and the read loop; cancel() reads it to choose between
     * aborting the request and closing the stream.
     */
    private int mOpFlag = OP_NONE;
    /**
     * Volatile because cancel() can run on another thread while post() runs. post() clears it on
     * entry, so a cancel issued before the call has no effect on it.
     */
    private volatile boolean mIsCancel = false;
    
    /**
     * 0 after a complete read; otherwise the HTTP status or one of the numeric codes set in
     * post()'s failure paths. It keeps its last value after post() returns.
     */
    public int mResult;
    /**
     * Message of the last exception caught by post().
     */
    public String mErrDesc = "";
    
    public ReceiveListener mRecvListener;
    
    /**
     * Response buffer kept across calls and reallocated only when too small, so it can be longer
     * than the current response; mRespLen gives the valid prefix.
     */
    private byte[] mRespBuf = null;
    private int mRespLen = 0;
    private HttpPost mHttpPost = new HttpPost();
    
    /**
     * Chunk buffer for each stream read, allocated once at 4 KB on first use.
     */
    private byte[] mRecvBuf;
    /**
     * Size hint from setRecvBufferLen; when it is larger than Content-Length, mRespBuf is
     * allocated with this size plus 20 KB.
     */
    private int mRecvBufLen;
    /**
     * Stream of the response being read, kept here so closeReader() can close it from another
     * thread.
     */
    private InputStream mReader;
    
    /**
     * Valid length of the array returned by the last post(); reset to 0 when post() starts.
     */
    public int getContentLength() {
        return mRespLen;
    }
    
    /**
     * Sizes of 0 or less are ignored and the previous hint stays.
     */
    public void setRecvBufferLen(int size) {
        if(size > 0)
            mRecvBufLen = size;
    }
    
    /**
     * Drops the kept response buffer so the next post() allocates one sized to its response; an
     * array already returned to a caller is not affected.
     */
    public void clearBuffer() {
        if(mRespBuf != null) {
            mRespBuf = null;
        }
    }
    
    /**
     * A value of 0 or less leaves that timeout unchanged; new values apply from the next post().
     */
    public void setTimeout(int connection, int socket) {
        if(connection > 0)
            mTimeoutForConnecting = connection;
        
        if(socket > 0)
            mTimeoutForSocket = socket;
    }
    
    /**
     * Rejects null or empty names and values. setHeader replaces any header with the same name,
     * and the header stays on mHttpPost for later posts until that object is replaced after an
     * abort.
     */
    public boolean addHeader(String name, String value) {
        if(name == null || name.length() <= 0 || value == null || value.length() <= 0)
            return false;
        
        mHttpPost.setHeader(name, value);
        return true;
    }
    
    public void setErrRetryCount(int retry) {
        if(retry > 0) {
            mErrRetry = retry;
        }
    }
    
    /**
     * Closes the response stream on a new thread so the caller is not blocked. The thread checks
     * mOpFlag once a second for up to five seconds while it equals the reading constant from
     * DownloadTask.ThreadTask, then closes mReader only if the flag still has that value.
     */
    public final void closeReader() {
        if(null == mReader)
            return;
        
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                
                int maxLoop = 5;
                // At most five one-second waits, ending early once the flag changes.
                for( int i=0; i<maxLoop; i++ ) {
                    //如果线程在其它地方还没执行完，可能IO操作还没结束，这里再等会儿，再做下一步
                    if( UCDLHttpPost.this.mOpFlag == DownloadTask.ThreadTask.OP_READING ) {
                        SystemClock.sleep(1000);                         
                    }else {
                        break;
                    }
                } 
                
                if( UCDLHttpPost.this.mOpFlag != DownloadTask.ThreadTask.OP_READING ) {
                    UCDLData.d("thread ["+Thread.currentThread().getId()+"] needn't to close reader()...");
                    
                }else {
                    UCDLData.d("thread ["+Thread.currentThread().getId()+"] close reader()...");
                    try {
                        if( UCDLHttpPost.this.mReader != null )
                            UCDLHttpPost.this.mReader.close();
                    } catch (IOException e) {
                        String errMsg = CommonUtils.getExceptionMsg(e);
                        UCDLData.d("closeReader() exception:"+errMsg);
                    }
                }
            }
        };
        
        t.start();
    }
    
    /**
     * post()'s catch blocks check isAborted() after execute() fails, so an abort turns into a null
     * return there instead of a retry.
     */
    private void abort() {
        if(mHttpPost != null)
            mHttpPost.abort();
    }
    
    /**
     * Sets the flag first so every cancellation check in post() and sleep() sees it, then acts on
     * the current phase: abort during execute(), closeReader() during the read loop, nothing more
     * when idle.
     */
    public void cancel() {
        mIsCancel = true;
        
        if( mOpFlag == OP_EXECUTE ) {
            abort();
        }else if( mOpFlag == OP_READING ) {
            closeReader();
        }
    }
    
    public boolean isCancel() {
        return mIsCancel;
    }
    
    /**
     * Sleeps in 500 ms slices and returns after any slice if the request was cancelled or aborted;
     * the remainder below 500 ms is slept last without a check. For example, 1200 ms is two slices
     * plus 200 ms, and 5000 ms is ten slices.
     */
    private void sleep(int milliseconds) {
        final int spacePerSleep = 500;
        
        int conut = milliseconds % spacePerSleep;
        int times = milliseconds / spacePerSleep;
        
        for( int i=0; i<times; i++ ) {
            SystemClock.sleep(spacePerSleep);
            if(mIsCancel || mHttpPost.isAborted()) {
                return;
            }
        }
        
        if( conut > 0 ) {
            SystemClock.sleep(conut);
        }
    }
    
    /**
     * Returns mRespBuf holding the response in its first getContentLength() bytes, or null for an
     * empty URL, a cancel or abort, a failure that ends the retries early, or a caught exception.
     * The body is the count bytes of iBuf starting at offset.
     */
    public byte[] post(String url, byte[] iBuf, int offset, int count)
    {
        String logPrefix = "thread["+Thread.currentThread().getId()+"] ";
        UCDLData.d(logPrefix+"UCDLHttpPost.post() url="+url);
        Log.v("UC.UCDL", "UCDLHttpPost.post() url="+url);
        
        // A null or empty URL returns before any state is reset, so mResult and mErrDesc keep
        // their previous values.
        if( url == null || url.length() <= 0 ) {
            return null;
        }
        
        HttpClient httpClient = null;
        HttpResponse httpResp = null;
        byte[] retVal = null;
        
        try {
            // Reset on each call so getContentLength() reads 0 until the loop finishes, and an
            // earlier cancel does not stop this request.
            mRespLen = 0;
            mIsCancel = false;
            
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(
                    httpParameters, mTimeoutForConnecting);
            HttpConnectionParams.setSoTimeout(
                    httpParameters, mTimeoutForSocket);
            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);      //套接字缓存置小一些
            httpClient = new DefaultHttpClient(httpParameters);
            
            // An aborted request is replaced by a fresh HttpPost, so headers set through addHeader
            // before the abort are not carried over; otherwise the same object is reused with only
            // its URI changed.
            if(mHttpPost.isAborted()) {
                mHttpPost = new HttpPost(url);
            }else {
                mHttpPost.setURI(URI.create(url));
            }
            
            // Turns off the Expect: 100-continue handshake, so the body is sent with the headers
            // instead of after an interim response from the server.
            mHttpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            
            // For these APN IDs the client routes through the system default proxy, using port 80
            // when no positive port is reported; an empty proxy host leaves the connection direct.
            if( UCDLData.mApnID == NetUtils.APN_CMWAP ||
                UCDLData.mApnID == NetUtils.APN_UNIWAP ||
                UCDLData.mApnID == NetUtils.APN_CTC )
            {
                int port = Proxy.getDefaultPort();
                String proxyHost = Proxy.getDefaultHost();
                if( proxyHost != null && proxyHost.length() > 0 ) {
                    if( port <= 0 ) {
                        port = 80;
                    }
                    
                    HttpHost proxy = new HttpHost(proxyHost, port);
                    httpClient.getParams().setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, proxy);
                }
            }
            
            // Wraps the same slice of iBuf; it is closed after the first successful execute() or
            // on the early returns from execute() errors.
            ByteArrayInputStream bis = new ByteArrayInputStream(iBuf, offset, count);
            // The entity length is count, so the body is exactly iBuf[offset .. offset+count). It
            // is held as bytes, so every retry sends the whole body again.
            ByteArrayEntity entity = new ByteArrayEntity(java.util.Arrays.copyOfRange(iBuf, offset, offset + count));
            mHttpPost.setEntity(entity);
            
            // responseCode and contentLen keep the values of the last attempt, and contentLen is
            // copied into mRespLen after the loop.
            int i=0;
            int responseCode = -1;
            int forwardCount=0;
            int contentLen = 0;
            
            // i counts failed attempts. Every error path either returns or increments i and waits
            // 2 s before the next try; a gateway's request-again counts too, without the wait.
            while( i < mErrRetry ) {
                try
                {
                    //在开始一个请求前，先作一次gc
                    Runtime.getRuntime().gc();
                    Runtime.getRuntime().freeMemory();
                    @SuppressWarnings("unused")
                    long mimiSize = VMRuntime.getRuntime().getMinimumHeapSize()/1024;
                    
                    UCDLData.d(logPrefix+"UCDLHttpPost.post() begin req");
                    // mOpFlag brackets execute() so a concurrent cancel() aborts the request
                    // instead of trying to close a stream that is not open yet.
                    mOpFlag = OP_EXECUTE;
                    httpResp = httpClient.execute(mHttpPost);
                    mOpFlag = OP_NONE;
                    
                    if(null != bis) {
                        bis.close();
                        bis = null;
                    }
                    
                } catch (ConnectTimeoutException e) {
                    // With the network flag down this returns at once with mResult 20. Otherwise
                    // it counts a failure with mResult 22, returns once mErrRetry failures are
                    // reached, and else waits 2 s and retries; with mErrRetry 3 that allows at
                    // most three execute() attempts.
                    mOpFlag = OP_NONE;
                    
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    
                    if(mIsCancel || mHttpPost.isAborted()) 
                    {
                        UCDLData.d(logPrefix+"UCDLHttpPost.post() abort when doing execute()...");
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost() faied:"+mErrDesc);
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        mResult = 22;
                        i++;
                        
                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), HttpClient.execute() timeout:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            if(null != bis) {
                                bis.close();
                                bis = null;
                            }
                            return null;
                        }
                        
                        sleep(2000);
                        if( mIsCancel || mHttpPost.isAborted() ) {
                            if(null != bis) {
                                bis.close();
                                bis = null;
                            }
                            return null;
                        }
                        
                        continue;
                    }
                        
                }catch (HttpHostConnectException e) {
                    
                    // A refused connection ends the call at once with mResult 22, without the
                    // cancel, network or retry checks the other handlers make.
                    mOpFlag = OP_NONE;
                    
                    mErrDesc = CommonUtils.getExceptionMsg(e);

                    mResult = 22;
                    UCDLData.e(logPrefix+"UCDLHttpPost.post(), HttpClient.execute() faied, HttpHostConnectException:"+mErrDesc);
                    
                    return null;
                    
                //无路由到主机的异常时重试
                }catch (NoRouteToHostException e) {
                    // NoRouteToHostException and HttpHostConnectException both extend
                    // SocketException, so their catches must come before the SocketException one
                    // below. This one uses the same network and retry rules as the connect
                    // timeout.
                    mOpFlag = OP_NONE;
                    
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    
                    if(mIsCancel || mHttpPost.isAborted()) 
                    {
                        UCDLData.d("UCDLHttpPost.post() abort when doing execute()...");
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost() execute() faied:"+mErrDesc);
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        mResult = 22;
                        i++;

                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), HttpClient.execute() faied, NoRouteToHostException:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            if(null != bis) {
                                bis.close();
                                bis = null;
                            }
                            return null;
                        }
                        
                        sleep(2000);
                        continue;
                    }
                    
                }catch (SocketException e) {
                    
                    // Remaining socket errors from execute() follow the same network and retry
                    // rules.
                    mOpFlag = OP_NONE;
                    
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    
                    if(mIsCancel || mHttpPost.isAborted()) 
                    {
                        UCDLData.d("UCDLHttpPost.post() abort when doing execute()...");
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost() execute() faied:"+mErrDesc);
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        mResult = 22;
                        i++;
                        
                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), HttpClient.execute() faied, SocketException:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            if(null != bis) {
                                bis.close();
                                bis = null;
                            }
                            return null;
                        }
                        
                        sleep(2000);
                        continue;
                    }
                    
                }//其它异常时重试
                catch (Exception e) {
                    // Any other exception from execute() is handled like the socket cases.
                    mOpFlag = OP_NONE;
                    
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    if( mIsCancel || mHttpPost.isAborted() ) 
                    {
                        UCDLData.d(logPrefix+"UCDLHttpPost.post() abort when doing execute()...");
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost() execute() faied:"+mErrDesc);
                        if(null != bis) {
                            bis.close();
                            bis = null;
                        }
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        mResult = 22;
                        i++;
                        
                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), HttpClient.execute() faied:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            if(null != bis) {
                                bis.close();
                                bis = null;
                            }
                            return null;
                        }
                        
                        sleep(2000);
                        continue;
                    }
                }
                
                //获取状态码，出错时把错误码返回给调用方
                responseCode = httpResp.getStatusLine().getStatusCode();
                // Any status other than 200, including other 2xx codes, is stored in mResult and
                // counted as a failure with a 2 s wait. 500, 404 and 403 then return null; others,
                // such as 503, are sent again while i stays below mErrRetry.
                if ( responseCode != HttpStatus.SC_OK )     //200
                {
                    UCDLData.d(logPrefix+"UCDLHttpPost.post(), response:"+responseCode);
                    
                    mResult = responseCode;
                    // 尝试重新连接
                    i++;
                    sleep(2000);
                    
                    if(mIsCancel || mHttpPost.isAborted())
                        return null;
                    
                    if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR  || 
                       responseCode == HttpStatus.SC_NOT_FOUND              ||
                       responseCode == HttpStatus.SC_FORBIDDEN )
                    {
                        //服务器返回错误码
                        return null;
                    }

                    continue;
                }
                
                //判断请求头信息是否是要再次请求？
                if( (UCDLData.mApnID == NetUtils.APN_CMWAP || 
                     UCDLData.mApnID == NetUtils.APN_UNIWAP ) )
                {
                    // On these APNs, when NetUtils.isNeedRequestAgain accepts the response's
                    // content type, the request is sent again at once and counted in both
                    // forwardCount and i.
                    String contentType = httpResp.getEntity().getContentType().getValue();
                    if( NetUtils.isNeedRequestAgain(contentType) )
                    {
                        forwardCount++;
                        i++;
                        continue;
                    }
                }
                
                // Marks success for now; the checks below overwrite it on failure.
                mResult = 0;
                
                //HttpResponse status ok
                contentLen = 0;
                // Only the first Content-Length header is used. A missing header leaves 0, and a
                // non-numeric value throws NumberFormatException, which the outer catch turns into
                // mResult 18 and a null return.
                Header[] contlenItem = httpResp.getHeaders("Content-Length");
                if( contlenItem.length > 0 ) {
                    contentLen = Integer.parseInt(contlenItem[0].getValue());
                }
                
                UCDLData.d(logPrefix+"UCDLHttpPost.post(), Response Content-Length="+contentLen);
                
                //some server don't return content-length, retry it
                if( contentLen <= 0 || contentLen > CONST_MAX_CONTENT_LEN )
                {
                    // The accepted range is 1 to 1,048,576 bytes; for example, 0 from an absent
                    // header or a value of 2,000,000 sets mResult 18 and retries after 2 s.
                    mResult = 18;
                    i++;
                    
                    sleep(2000);
                    if( mIsCancel || mHttpPost.isAborted() ) {
                        return null;
                    }
                    
                    continue;
                }
                
                try {
                    // Allocates only when the kept buffer is missing or shorter than contentLen.
                    // With mRecvBufLen 0 and contentLen 5000 the buffer is 5000 bytes; with
                    // mRecvBufLen 100000 it is 100000 + 20480 = 120480 bytes.
                    if( null == mRespBuf || mRespBuf.length < contentLen )
                    {
                        if( mRecvBufLen > contentLen )
                            mRespBuf = new byte[mRecvBufLen+20*1024];
                        else
                            mRespBuf = new byte[contentLen];
                    }
                    
                    if( null == mRecvBuf ) {
                        mRecvBuf = new byte[4*1024];
                    }
                }catch(Exception e) {
                    String errStr = CommonUtils.getExceptionMsg(e);
                    UCDLData.e(logPrefix+"UCDLHttpPost.post() new buf failed:"+errStr);
                    return null;
                }
                
                // The failure count restarts once headers are accepted, so the read phase gets its
                // own mErrRetry attempts; a read failure's continue then sends the whole request
                // again.
                i = 0;
                int readPos = 0;
                if(mIsCancel || mHttpPost.isAborted()) {
                    UCDLData.d(logPrefix+"UCDLHttpPost.post(), abort before new buffer...");
                    return null;
                }
                
                UCDLData.d(logPrefix+"UCDLHttpPost.post(), prepare to new buffer...");
                // mReader is set before reading starts so closeReader() has a stream to close; the
                // cancellation checks around it catch a cancel that arrived while cancel() still
                // saw OP_NONE.
                BufferedInputStream reader = new BufferedInputStream(httpResp.getEntity().getContent());
                mReader = reader;
                
                if(mIsCancel || mHttpPost.isAborted()) {
                    UCDLData.d(logPrefix+"UCDLHttpPost.post(), abort when prepare to read data...");
                    return null;
                }
                
                try {
                    // Each chunk of up to 4 KB is appended at readPos and passed to the listener;
                    // reading stops at end of stream or once readPos reaches contentLen. For
                    // contentLen 10000 with every read filling the chunk buffer, the reads are
                    // 4096, 4096, then 1808 bytes.
                    mOpFlag = OP_READING;
                    
                    for( ;; ) {
                        int newLen = reader.read(mRecvBuf);
                        
                        if ( newLen == -1 ) {
                            break;
                        }
                        
                        System.arraycopy(mRecvBuf, 0, mRespBuf, readPos, newLen);
                        
                        if( mRecvListener != null ) {
                            mRecvListener.onRecv(mRecvBuf, readPos, newLen, contentLen);
                        }
                        
                        readPos += newLen;
                        
                        // Checked after each chunk so a cancel takes effect within one read;
                        // mOpFlag is cleared so a waiting closeReader() thread stops waiting and
                        // skips the close.
                        if( mIsCancel || mHttpPost.isAborted() ) {
                            UCDLData.d(logPrefix+"UCDLHttpPost.post(), abort when reading data...");
                            httpClient = null;
                            mOpFlag = OP_NONE;
                            return null;
                        }
                        
                        //每次读完检查文件大小，大于就退出
                        if ( readPos >= contentLen ) {
                            break;
                        }
                    }
                    
                } catch (SocketTimeoutException e) {
                    // A read that exceeds mTimeoutForSocket ms closes the stream. With the network
                    // up, it counts a failure with mResult 23 and, below the retry limit, sends
                    // the whole request again after 2 s.
                    mOpFlag = OP_NONE;
                    reader.close();
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    if(mIsCancel || mHttpPost.isAborted()) 
                    {
                        UCDLData.d(logPrefix+"UCDLHttpPost.post() abort when reading data...");
                        return null;
                    }
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost() read data faied:"+mErrDesc);
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        i++;
                        mResult = 23;
                        
                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), timeout when reading data:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            return null;
                        }
                        
                        sleep(2000);
                        
                        if( mIsCancel || mHttpPost.isAborted() ) {
                            return null;
                        }
                        
                        continue;
                    }         
                        
                } catch (Exception e) {
                    // Other read errors follow the same cancel, network and retry rules as the
                    // read timeout.
                    mOpFlag = OP_NONE;
                    reader.close();
                    mErrDesc = CommonUtils.getExceptionMsg(e);
                    if(mIsCancel || mHttpPost.isAborted()) 
                    {
                        UCDLData.d(logPrefix+"UCDLHttpPost.post() abort when reading data...");
                        return null;
                    }
                    
                    if( ! UCDLData.mIsNetworkOK )
                    {
                        //无可用连接
                        mResult = 20;
                        UCDLData.e(logPrefix+"no available connection, httpPost(), read data faied:"+mErrDesc);
                        return null;
                    }
                    else {
                        //如果网络已经恢复，不退出，直接重试
                        i++;
                        mResult = 23;

                        UCDLData.e(logPrefix+"UCDLHttpPost.post(), when reading data failed:"+mErrDesc);
                        
                        if( i >= mErrRetry )
                        {
                            return null;
                        }
                        
                        sleep(2000);
                        
                        if( mIsCancel || mHttpPost.isAborted() ) {
                            return null;
                        }
                        
                        continue;
                    }         
                }
                
                // Cleared before the close so closeReader() no longer treats the stream as being
                // read.
                mOpFlag = OP_NONE;
                reader.close();
                
                // A stream that ended before contentLen bytes sets mResult 23 and, while i is
                // below mErrRetry, waits 5 s and sends the whole request again.
                if( readPos < contentLen )
                {
                    mResult = 23;
                    UCDLData.e(logPrefix+"recv size="+readPos+" is small than contentlen="+contentLen);
                    
                    //收到的数据不足，重试
                    if( i < mErrRetry ) {
                        i++;
                    
                        sleep(5000);
                        
                        if( mIsCancel || mHttpPost.isAborted() ) {
                            return null;
                        }
                        
                        continue;
                    }
                }
                
                UCDLData.d(logPrefix+"UCDLHttpPost.post(), recv size="+readPos);
                
                // A complete read leaves the loop with mResult still 0.
                break;
            }
            
            // Reached after a complete read, and also when i reaches mErrRetry through status,
            // request-again or Content-Length failures. In those cases mRespLen takes the last
            // contentLen, mRespBuf is returned as it stands, and mResult holds the last code set.
            mRespLen = contentLen;
            retVal = mRespBuf;
        }catch (Exception e) {
            // Exceptions outside the per-attempt handlers end here, such as a failed stream close
            // or Content-Length parse. A cancel or abort keeps mResult unchanged; anything else
            // sets it to 18; null is returned either way.
            mErrDesc = CommonUtils.getExceptionMsg(e);
            if(mIsCancel || mHttpPost.isAborted()) 
            {
                UCDLData.d(logPrefix+"UCDLHttpPost.post(), abort...");
            }
            else {
                UCDLData.e(mErrDesc);
                mResult = 18;
            }
        }
        
        return retVal;
    }
}
