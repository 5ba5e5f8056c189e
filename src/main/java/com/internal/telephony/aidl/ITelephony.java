/*
 * Declares two call actions: end the current call, which returns a flag, or answer a ringing call.
 */
package com.internal.telephony.aidl;

/**
 * The phone's hidden telephony interface. The phone hands in its implementation through
 * TelephonyManager.getITelephony(); CallController only casts to it.
 */
public interface ITelephony {
    boolean endCall();

    void answerRingingCall();
}
