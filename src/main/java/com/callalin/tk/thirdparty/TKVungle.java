/*
 * Wraps the Vungle ad SDK so the Cocos2d-x game can request a rewarded ad and get the outcome back
 * on its GL thread. A request reaches mRequestHandler as a Message whose what is a JNI function
 * code, and play requests start an ad. Vungle then calls vungleListener, which forwards the result
 * through mResponseHandler or straight to sendCCEvent. The static fields are shared by all
 * instances, so the last constructed TKVungle decides which view and handlers are used.
 */
package com.callalin.tk.thirdparty;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.callalin.tk.Consts;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TKVungle {

    private static final String TAG = "TKVungle";

    /**
     * Static and overwritten by each constructor call; the listener and both handlers read it at
     * event time, so results go to the most recently supplied view.
     */
    private static Cocos2dxGLSurfaceView mTKGLView = null;
    Activity mTKActivity = null;
    /**
     * Assigned in the constructor, so it is null until a TKVungle exists; posting to it earlier
     * fails.
     */
    public static Handler mRequestHandler;
    public static Handler mResponseHandler;

    final VunglePub vunglePub = VunglePub.getInstance();
    private final EventListener vungleListener = new EventListener() {
        // Reports the result one second later through mResponseHandler: 1 for a successful view
        // and 0 otherwise. A call-to-action click is only logged.
        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            if (wasCallToActionClicked) {
                Log.d(TAG, "onAdEnd : wasCallToActionClicked true");
            } else {
                Log.d(TAG, "onAdEnd : wasCallToActionClicked false");
            }

            if (wasSuccessfulView) {
                Log.d(TAG, "onAdEnd : wasSuccessfulView true");
                mResponseHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                Log.d(TAG, "onAdEnd : wasSuccessfulView false");
                mResponseHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            if (isAdPlayable) {
                Log.d(TAG, "onAdPlayableChanged : isAdPlayable true");
            } else {
                Log.d(TAG, "onAdPlayableChanged : isAdPlayable false");
            }

        }

        @Override
        public void onAdStart() {
            Log.d(TAG, "onAdStart");

        }

        // Skips the response handler and queues the event on the GL thread directly, passing the
        // reason text with status -1.
        @Override
        public void onAdUnavailable(String reason) {
            Log.d(TAG, "onAdUnavailable : " + reason);
            TKVungle.mTKGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    TKVungle.mTKGLView.sendCCEvent(responseid, reason, null, null, -1, 0, 0);
                }
            });
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        }
    };

    /**
     * Holds the what code of the last request mRequestHandler received. Every response event
     * echoes it, so a newer request changes the id reported for an older ad.
     */
    private static int responseid = -1;

    public void onPause() {
        vunglePub.onPause();
    }

    public void onResume() {
        vunglePub.onResume();
    }

    /**
     * Only detaches the listener; after this no ad results reach the game.
     */
    public void onDestroy() {
        vunglePub.clearEventListeners();
    }

    /**
     * The listener is registered right after init, so callbacks from a later playAd go to
     * vungleListener. Both handlers are created with the no-argument Handler constructor, which
     * binds them to the Looper of the calling thread, so this must run on a thread that has one.
     */
    public TKVungle(Activity activitiy, Cocos2dxGLSurfaceView glview) {
        mTKActivity = activitiy;
        mTKGLView = glview;

        vunglePub.init(mTKActivity, "YOUR_VUNGLE_APP_ID");
        vunglePub.setEventListeners(vungleListener);

        // Maps message what 1 to status 1 and any other value to status 0. Each event is queued
        // through queueEvent so sendCCEvent runs on the GL thread rather than on this handler's
        // thread.
        mResponseHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                if(msg.what == 1)
                {
                    TKVungle.mTKGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            TKVungle.mTKGLView.sendCCEvent(responseid, null, null, null, 1, 0, 0);
                        }
                    });
                } else {
                    TKVungle.mTKGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            TKVungle.mTKGLView.sendCCEvent(responseid, null, null, null, 0, 0, 0);
                        }
                    });
                }
            }
        };

        mRequestHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                // Stored before the code is checked, so even a request that is not a play request
                // replaces the id used by later responses.
                responseid = msg.what;
                Consts.JNIFuncCode code = Consts.JNIFuncCode.valueOf(msg.what);
                if (code.compareTo(Consts.JNIFuncCode.E_JNI_FUNC_VUNGLE_PLAY) == 0)
                {
                    // msg.obj must be a String (or null), since it is cast to String for the
                    // incentivized user id. Disabling the immediate back button keeps the user
                    // from closing the ad at once.
                    AdConfig adConfig = new AdConfig();
                    adConfig.setIncentivizedUserId((String)msg.obj);
                    adConfig.setBackButtonImmediatelyEnabled(false);
                    vunglePub.playAd(adConfig);
                }
            }
        };
    }
}
