/*
 * Serves as the app's entry screen and as the receiver of outside requests. onCreate reads either
 * a URL from the intent data or, for the external-call and web-search actions, a URL with optional
 * cookie, referer and user agent from extras. When MainActivity.mActivity is already set, it
 * brings that activity forward, hands it the request directly and finishes; otherwise it shows a
 * full-screen splash. onPostResume then starts a one-shot timer that opens MainActivity with the
 * same request, and onPause cancels that timer.
 */
package uc.ucdl.Activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import uc.ucdl.MainActivity;
import uc.ucdl.R;
import uc.ucdl.Utils.UCDLData;

public class EntranceActivity extends Activity {

    String mExternalUrl;
    /**
     * These two flags record which kind of request onCreate found and select what is forwarded
     * later.
     */
    boolean mHasExternalURL = false;
    boolean mHasExternalCall = false;
    UCDLData.ExternalCallUCDL mEnternalCallData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mHasExternalURL = false;
        mHasExternalCall = false;
        Intent intent = this.getIntent();
        mExternalUrl = intent.getDataString();
        // Intent data takes precedence: when it is present, extras are never read, even for the
        // external-call action.
        if (!TextUtils.isEmpty(mExternalUrl)) {
            String action = intent.getAction();
            mHasExternalURL = true;
        } else {
            String action = intent.getAction();
            if (action != null) {
                // The external-call action reads url, cookie, ref and ua; any missing extra stays
                // null.
                if (intent.getAction().equals(UCDLData.EXTERNAL_CALL_ACTION)) {
                    mHasExternalCall = true;
                    mEnternalCallData = new UCDLData.ExternalCallUCDL();
                    mEnternalCallData.mFromType = 4;
                    mEnternalCallData.mExternalURLorPath = this.getIntent().getStringExtra("url");
                    mEnternalCallData.mExternalCookie = this.getIntent().getStringExtra("cookie");
                    mEnternalCallData.mExternalReferer = this.getIntent().getStringExtra("ref");
                    mEnternalCallData.mExternalUa = this.getIntent().getStringExtra("ua");

                    UCDLData.v("url=" + mEnternalCallData.mExternalURLorPath);
                }
                else if(intent.getAction().equals(Intent.ACTION_WEB_SEARCH)){
                    UCDLData.v("WEB_SEARCH--->call");
                    String queryUrl = this.getIntent().getStringExtra(SearchManager.QUERY);
                    if(queryUrl != null ){
                        mHasExternalCall = true;
                        mEnternalCallData = new UCDLData.ExternalCallUCDL();
                        mEnternalCallData.mExternalURLorPath = queryUrl;
                    }
                }
            }
        }

        // An existing MainActivity gets the request through invokeExternalCall, not through the
        // new intent, which carries no data.
        if (MainActivity.mActivity != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            if (mHasExternalURL) {
                MainActivity.mActivity.invokeExternalCall(mExternalUrl);
            }
            if (mHasExternalCall) {
                MainActivity.mActivity.invokeExternalCall(mEnternalCallData);
            }
        } else {
            // Only the splash path goes full-screen and shows a layout; the forwarding path has
            // already finished.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.splash_layout);
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The splash stays for 1000 ms. MainActivity then gets the URL as intent data, or
        // url/ref/cookie/ua as extras.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread. mFromType is not forwarded,
                // so MainActivity sees only the data URI or the four extras.
                Intent it = new Intent(EntranceActivity.this, MainActivity.class);
                if (mHasExternalURL) {
                    it.setData(Uri.parse(mExternalUrl));
                }
                if (mHasExternalCall) {
                    it.putExtra("url", mEnternalCallData.mExternalURLorPath);
                    it.putExtra("ref", mEnternalCallData.mExternalReferer);
                    it.putExtra("cookie", mEnternalCallData.mExternalCookie);
                    it.putExtra("ua", mEnternalCallData.mExternalUa);
                }
                EntranceActivity.this.startActivity(it);
                EntranceActivity.this.finish();
            }
        };
        mTimer = new Timer();
        mTimer.schedule(tt, 1000);
    }

    // The splash's timer; leaving the splash cancels it, and coming back starts a new one.
    private Timer mTimer;

    @Override
    protected void onPause() {
        super.onPause();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

}
