/*
 * Turns phone-state events from PhoneStateReceiver into starting or stopping CallConfirmService
 * and opening ConfirmActivity. A ringing call starts the service with the number and is_outgoing
 * set to false, but on API 23+ only when the app may draw over other apps. Answering or ending a
 * call stops that service. An outgoing call opens ConfirmActivity unless its static active flag is
 * set; in that case the flag is cleared and nothing else happens, so a set flag is used up by one
 * outgoing call.
 */
package com.tornero.call.confirm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.tornero.util.AppUtils;

public class CallHandler extends PhoneStateReceiver {


    private void logMessage(String msg) {
        AppUtils.log("CallHandle-robin", msg);
    }

    @Override
    protected void onCallAnswered(Context context) {
        stopIncoming(context);
    }

    @Override
    protected void onRinging(Context context, String phoneNumber) {

        // The overlay needs the draw-over-other-apps permission on API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                startIncoming(context, phoneNumber);
            }
        } else {
            startIncoming(context, phoneNumber);
        }
    }

    /**
     * Stopping the service runs its onDestroy, which removes the overlay and restores the ringer.
     */
    public void stopIncoming(Context context) {

        context.stopService(new Intent(context, CallConfirmService.class));
        logMessage("Incoming stoped..... ");

    }

    @Override
    protected void onCallEnded(Context context, String phoneNumber) {

        stopIncoming(context);

    }

    @Override
    protected void onOutgoingCall(Context context, String phoneNumber) {

        startOutgoing(context, phoneNumber);

    }

    public void startIncoming(Context context, String phoneNumber) {
        final Intent intent = new Intent(context, CallConfirmService.class);
        intent.putExtra("number", phoneNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_outgoing", false);
        context.getApplicationContext().startService(intent);
        logMessage("Incoming started " + phoneNumber);

    }



    public void startOutgoing(Context context, String phoneNumber) {
        if (ConfirmActivity.isActive()) {
            ConfirmActivity.setActive(false);
            logMessage("CallConfirmService confirmed do nothing");
        }
        else {

            Intent intent = new Intent(context, ConfirmActivity.class);
            intent.putExtra("PhoneNumber", phoneNumber);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
            // such as a broadcast receiver.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            logMessage("Outgoing started " + phoneNumber);
        }

    }

}
