/*
 * Runs searches one at a time on worker threads and reports them through the messager. Callers set
 * the request fields with doSearch or requestSearchResultAtPage under the engine's monitor and
 * call notify. The engine thread waits in run, wakes, interrupts any runner still marked as
 * searching, and starts a SearchRunner for the current pid. Each runner copies the request into a
 * UcdlSearchHandler and performs it. It sends MSG_SEARCH_RESULT only if its pid still equals mPId.
 */
package uc.ucdl.Service;

import uc.ucdl.Protocol.UcdlSearchHandler;
import uc.ucdl.Utils.UCDLData;

public class UCDLSearchEngine extends Thread {
    public UCDLSearchEngine(UCDLMessager messager) {
        mMessager = messager;
        // -1 means no request yet, so the first pass of run waits until a request sets a pid.
        mPId = -1;
    }

    @Override
    public synchronized void run() {
        try {
            UCDLData.v("===== SearchEngine thread started! =====");
            Thread searchThread = null;
            mIsSearching = false;
            while (true) {
                // Once a request has arrived, mPId never returns to -1, so later passes do not
                // wait here.
                if (-1 == mPId) {
                    wait();
                }
                
                if (mIsSearching && (searchThread != null)) {
                    UCDLData.v("some search is doing, terminating...");
                    // A newer request with another pid also makes the old runner drop its result,
                    // because its mId no longer matches.
                    searchThread.interrupt();
                }
                
                UCDLData.v("starting new search!");
                searchThread = new Thread(new SearchRunner(mPId));
                searchThread.start();
                // Waits for the next notify, so one runner is started per request.
                wait();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }   

    /**
     * Clears mIsCancel so that an earlier cancel does not swallow this search's result.
     */
    public synchronized void doSearch(int pid, int cid, int engine, String key, int wordType, int page, int pageSize) {

    	mIsCancel = false;
        mPId = pid;
        mClassId = cid;
        mEngineId = engine;
        mKeyWord = key;
        mWordType = wordType;
        mPageSize = pageSize;
        mPage = page;
        notify();
    }

    /**
     * Acts only while a search is running: the flag makes the runner discard its result once
     * request returns.
     */
    public synchronized void cancelSearch() {
        if (mIsSearching) {
        	mIsCancel = true;
        	if (mSearchHandler != null) {
        		mSearchHandler.cancel();
        		mSearchHandler = null;
        	}
        }
    }
    
    /**
     * Keeps the keyword, class, engine and page size from the last doSearch, so doSearch must have
     * run first.
     */
    public synchronized void requestSearchResultAtPage(int pid, int page) {
    	mPId = pid;
    	mPage = page;
    	notify();
    }
    
    private class SearchRunner implements Runnable {
        public SearchRunner(int pid) {
            mId = pid;
        }

        @Override
        public void run() {
            mIsSearching = true;
            
            UcdlSearchHandler handler = new UcdlSearchHandler();
            // Read under the engine's lock, so a request arriving meanwhile is not half taken.
            synchronized (UCDLSearchEngine.this) {
                // new String throws NullPointerException if mKeyWord is null.
                handler.mKeyWord = new String(mKeyWord);
                handler.mWordType = mWordType;
                handler.mSeachClassId = mClassId;
                handler.mEngineId = mEngineId;
                handler.mPageSize = mPageSize;
                handler.mPage = mPage;
                mSearchHandler = handler;
            }
            
            // Runs outside the lock and blocks this worker, so new requests can arrive meanwhile.
            boolean ret = handler.request();
            
            // A cancelled search sends no message at all, not even a failure. An older runner
            // leaves the flags, which belong to the newest search, alone.
            if (mIsCancel && mId == mPId) {
                UCDLData.v("pid(" + mId + ") search cancel... ");
                mIsSearching = false;
                mIsCancel = false;
                mSearchHandler = null;
                return;
            }

            UCDLData.v("pid(" + mId + ") search finished with ret " + ret);
            if (handler.mResult != null) {
            	handler.mResult.mSearchCatalogID = mClassId;
            }

            // only report results of the latest request
            if (mId == mPId) {
                if (ret) {
                    // MSG_SEARCH_RESULT carries arg1 0 with the result on success, or arg1 1 with
                    // null on failure. arg2 is the pid.
                    mMessager.sendMessage(UCDLMessager.MSG_SEARCH_RESULT, 0, mId,
                                    handler.mResult);
                } else {
                    mMessager.sendMessage(UCDLMessager.MSG_SEARCH_RESULT, 1, mId, null);
                }
            }
            
            // Only the newest runner clears the busy flag, so a superseded runner that ends late
            // leaves it set for its successor.
            if (mId == mPId)
                mIsSearching = false;
            UCDLData.v("search done");
        }

        /**
         * Pid this runner was started for.
         */
        int mId;
    };

    private UCDLMessager mMessager;
    /**
     * Published by the runner so cancelSearch can reach the running request.
     */
    UcdlSearchHandler mSearchHandler;
    private int mPId;
    private String mKeyWord;
    private int mWordType;
    private int mEngineId;
    private int mClassId;
    private int mPage;
    private int mPageSize;
    private boolean mIsSearching;
    private boolean mIsCancel;
    private Object mLock = new Object();  
}
