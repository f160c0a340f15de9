/*
 * Shows a pairing infographic as a dialog-style activity that steps through a timed sequence of
 * frame views, then lets the user cancel or continue. A Runnable on the activity's own Handler
 * reposts itself and calls setNextAnimationFrameAndGetDelay each time. That method hides every
 * frame, advances the shared frame and loop counters, shows one frame and returns how long to wait
 * before the next one. Continue winds the counters down and then, depending on two Common mode
 * checks, either reports back to MyGaragesView and closes, or closes and opens
 * PairingNativeWoLocationDialog.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.garrazo.garagemate.commonclass.Common;
import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;

import java.lang.ref.WeakReference;

public class PairingInfographicDialog extends Activity {
    private Context context = this;

    /**
     * Index of the step being shown, from 0 to maxAnimationFrameCounter. Steps 7 to 16 reuse frame
     * views, so this is a step number, not a view index.
     */
    private int animationFrameCounter = 0;
    private int maxAnimationFrameCounter = 16;

    /**
     * Counts finished passes and rises at step 16. Starting from 0, four full passes run (counter
     * 0 to 3), and the tick after the fourth sees 4 > 3 and halts on frame 0.
     */
    private int animationLoopCounter = 0;
    private int maxAnimationLoopCounter = 3;
    private int HALT_ANIMATION = 0; // assuming no frame takes zero milliseconds

    private int viewNameMsgOfCaller = 0;
    private int purposeMsgOfCaller = 0;

    /**
     * Holds the activity only through a WeakReference inside MainHandler. The frame Runnable is
     * posted on this same handler, so removing callbacks from it stops the sequence.
     */
    private final PairingInfographicDialog.MainHandler mHandler = new PairingInfographicDialog.MainHandler(this);
    
    /**
     * Each frame schedules the next one only when its delay is positive. A zero delay ends this
     * self-reposting loop, as does onDestroy.
     */
    private Runnable showNextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            int miliSecDelay = setNextAnimationFrameAndGetDelay();
            if (miliSecDelay > 0) {
                mHandler.postDelayed(showNextFrameRunnable, miliSecDelay);
            }
        }
    };

    /**
     * Static, so it carries no implicit reference to the outer activity; it shows or hides
     * Common's activity indicator when given those two message codes.
     */
    public static class MainHandler extends Handler {
        private final WeakReference<PairingInfographicDialog> mActivity;

        public MainHandler(PairingInfographicDialog a) {
            mActivity = new WeakReference<PairingInfographicDialog>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            PairingInfographicDialog activity = mActivity.get();
            switch (msg.what) {
                case Constant.MSG_PROGRESS_SHOW: {
                    Common.showActivityIndicator(activity);
                    break;
                }
                case Constant.MSG_PROGRESS_HIDE: {
                    Common.hideActivityIndicator();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FontUtils.loadLayoutInflaterForFont(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pairing_infographic_dialog);

        animationLoopCounter = 0; // reset in case the user reinvokes this Activity
        animationFrameCounter = 0;

        // The counters are reset before the first frame is posted; onDestroy removes the callback
        // once Cancel or Continue has finished the activity.
        mHandler.postDelayed(showNextFrameRunnable, 1500); // show 1st frame delayed

        findViewById(R.id.pivCancelButton).setOnClickListener(onPivCancelButtonClick);
        findViewById(R.id.pivContinueButton).setOnClickListener(onPivContinueButtonClick);

        // Both codes default to 0 when the extra is absent; the frame sequence does not depend on
        // them.
        viewNameMsgOfCaller = getIntent().getIntExtra("MSG_CALLER_NAME", 0);
        purposeMsgOfCaller = getIntent().getIntExtra("MSG_CALLER_PURPOSE", 0);
    }

    public View.OnClickListener onPivCancelButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Both branches finish this activity, so the pending frame is removed in onDestroy after
     * resetAndHaltAnimation has shown frame 0. When either mode check is true, the outcome goes to
     * MyGaragesView through its static setter instead of opening the native dialog.
     */
    private View.OnClickListener onPivContinueButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            resetAndHaltAnimation();

            if (Common.isEnhancedAndroidCompatibilityMode(context) || Common.isAlternatePairingMode(context)) {
                MyGaragesView.setMessageFromFinishingActivity(42);
                Log.d("GM", "onPivContinueButtonClick");
                finish();
            } else {
                dismissDialogAndOpenNativeWoLocationDialog();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The queued Runnable is an inner class that refers to the activity, so without this the
        // reposting chain would keep running through the handler after destruction.
        mHandler.removeCallbacks(showNextFrameRunnable);
        super.onDestroy();
    }

    /**
     * finish only schedules teardown, so the next activity still starts from this context.
     */
    private void dismissDialogAndOpenNativeWoLocationDialog() {
        finish();
        Intent call_pairing_dialog = new Intent(context, PairingNativeWoLocationDialog.class);
        startActivity(call_pairing_dialog);
    }



    private void alertNoActiveReceiver() {

        IAlert alert = new IAlert.Null() {
            public void negative(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }

            public void positive(DialogInterface dialog, int id)
            {
                dialog.cancel();
                mHandler.sendEmptyMessage(37);
            }
        };

        Alert.noActiveReceiver(context, alert);

    }


    /**
     * Trace from step 0: the call moves to step 1 and returns the 1000 ms default, as do steps 2
     * to 4. Step 5 waits 600, then 100 ms and 900 ms steps alternate, over frames 6 and 5 and then
     * 8 and 9, until step 16 counts a pass. The next call wraps to step 0 and returns 1500.
     */
    private int setNextAnimationFrameAndGetDelay() {
        int delay = 1000;

        setAllAnimationFramesToGone();

        animationFrameCounter += 1;
        if (animationFrameCounter > maxAnimationFrameCounter) {
            animationFrameCounter = 0;
        }

        // Checked after the wrap, so it overrides whatever step would come next. With the loop
        // counter at 4 and the max at 3, the step becomes 0 and the delay 0.
        if (animationLoopCounter > maxAnimationLoopCounter) {
            animationFrameCounter = 0;
            delay = HALT_ANIMATION;
        }

        switch (animationFrameCounter) {

            case 0:
                findViewById(R.id.animPairingFrame0).setVisibility(View.VISIBLE);
                // Frame 0 keeps the zero delay the halt branch above has set.
                if (delay != HALT_ANIMATION) {
                    delay = 1500;
                }
                break;

            case 1:
                findViewById(R.id.animPairingFrame1).setVisibility(View.VISIBLE);
                break;

            case 2:
                findViewById(R.id.animPairingFrame2).setVisibility(View.VISIBLE);
                break;

            case 3:
                findViewById(R.id.animPairingFrame3).setVisibility(View.VISIBLE);
                break;

            case 4:
                findViewById(R.id.animPairingFrame4).setVisibility(View.VISIBLE);
                break;

            case 5:
                findViewById(R.id.animPairingFrame5).setVisibility(View.VISIBLE);
                delay = 600;
                break;

            case 6:
                findViewById(R.id.animPairingFrame6).setVisibility(View.VISIBLE);
                delay = 100;
                break;

            case 7:
                findViewById(R.id.animPairingFrame5).setVisibility(View.VISIBLE);
                delay = 900;
                break;

            case 8:
                findViewById(R.id.animPairingFrame6).setVisibility(View.VISIBLE);
                delay = 100;
                break;

            case 9:
                findViewById(R.id.animPairingFrame8).setVisibility(View.VISIBLE);
                delay = 900;
                break;

            case 10:
                findViewById(R.id.animPairingFrame9).setVisibility(View.VISIBLE);
                delay = 100;
                break;

            case 11:
                findViewById(R.id.animPairingFrame8).setVisibility(View.VISIBLE);
                delay = 900;
                break;

            case 12:
                findViewById(R.id.animPairingFrame9).setVisibility(View.VISIBLE);
                delay = 100;
                break;

            case 13:
                findViewById(R.id.animPairingFrame8).setVisibility(View.VISIBLE);
                delay = 900;
                break;

            case 14:
                findViewById(R.id.animPairingFrame9).setVisibility(View.VISIBLE);
                delay = 100;
                break;

            case 15:
                findViewById(R.id.animPairingFrame8).setVisibility(View.VISIBLE);
                delay = 900;
                break;

            case 16:
                findViewById(R.id.animPairingFrame9).setVisibility(View.VISIBLE);
                delay = 100;
                animationLoopCounter++;
                break;

            // Reached only if the counter leaves 0..16, which the wrap above prevents.
            default:
                findViewById(R.id.animPairingFrame0).setVisibility(View.VISIBLE);
                delay = HALT_ANIMATION;

        }

        return delay;
    }

    /**
     * Must cover every id the switch can show, or an earlier frame would stay visible under the
     * new one.
     */
    public void setAllAnimationFramesToGone() {
        findViewById(R.id.animPairingFrame0).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame1).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame2).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame3).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame4).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame5).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame6).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame8).setVisibility(View.GONE);
        findViewById(R.id.animPairingFrame9).setVisibility(View.GONE);
    }

    /**
     * With both counters at their maximums, the next tick wraps to step 0 and returns 1500 rather
     * than 0, because 3 is not greater than 3. The chain ends when the activity finishes and
     * onDestroy removes the callback.
     */
    public void resetAndHaltAnimation() {
        setAllAnimationFramesToGone();
        findViewById(R.id.animPairingFrame0).setVisibility(View.VISIBLE);

        // push both counters to their maximums to wind the animation down
        animationFrameCounter = maxAnimationFrameCounter;
        animationLoopCounter = maxAnimationLoopCounter;
    }
}
