/*
 * Turns outgoing-call and phone-state broadcasts into overridable callbacks for outgoing calls,
 * ringing, answering and ending. onReceive checks preference switches, cancels an outgoing call
 * until it is confirmed, and converts the state string of other broadcasts into a TelephonyManager
 * constant. onStateChanged tracks transitions in static fields, so the history is shared across
 * receiver instances. RINGING followed by OFFHOOK counts as an answered call.
 */
package com.tornero.call.confirm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.tornero.util.PrefsStore;

public abstract class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * The previous state; a repeated broadcast of the same state is dropped by comparing against
     * it.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean wasRinging = false;
    /**
     * The last number seen from either an outgoing call or ringing, passed to onCallEnded at IDLE.
     */
    private static String lastNumber;

    /**
     * Each check builds a fresh PrefsStore and reads a missing key as false.
     */
    private boolean isMainEnabled(Context context) {
        return new PrefsStore(context).getBooleanOrFalse("enable_main");
    }

    private boolean isIncomingEnabled(Context context) {
        return new PrefsStore(context).getBooleanOrFalse("enable_incoming");
    }

    private boolean isOutgoingEnabled(Context context) {
        return new PrefsStore(context).getBooleanOrFalse("enable_outgoing");
    }

    public void onStateChanged(Context context, int state, String number) {
        // Duplicate states return here, so lastState changes only on a real transition.
        if (lastState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                wasRinging = true;
                onRinging(context, lastNumber = number);

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // if it was ringing, the call was picked up
                if (wasRinging) {
                    onCallAnswered(context);
                }

                // wasRinging survives RINGING to OFFHOOK and is cleared when OFFHOOK follows some
                // other state, or at IDLE.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    wasRinging = false;
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Runs on every move to IDLE, including a ring that was never answered: RINGING
                // then IDLE gives onRinging and then onCallEnded, with no onCallAnswered.
                onCallEnded(context, lastNumber);
                wasRinging = false;

                break;
        }

        lastState = state;
    }

    /**
     * Empty hooks; a subclass overrides only the ones it needs.
     */
    protected void onOutgoingCall(Context context, String number) {
    }

    protected void onRinging(Context context, String number) {
    }

    protected void onCallAnswered(Context context) {
    }

    protected void onCallEnded(Context context, String number) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (isMainEnabled(context)) {
            // Any action other than NEW_OUTGOING_CALL is treated as a phone-state broadcast.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                lastNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");

                // When ConfirmActivity reports active, the call passes unchanged and the flag is
                // cleared, so only that one call skips the block.
                if (ConfirmActivity.isActive()) {
                    ConfirmActivity.setActive(false);
                } else if (isOutgoingEnabled(context)) {
                    // cancel the call until the user confirms it
                    setResultData(null);
                    onOutgoingCall(context, lastNumber);
                }

            } else if (isIncomingEnabled(context)) {
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A state string that matches none of the three stays IDLE.
                int state = TelephonyManager.CALL_STATE_IDLE;

                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }

                onStateChanged(context, state, number);
            }
        }
    }
}
