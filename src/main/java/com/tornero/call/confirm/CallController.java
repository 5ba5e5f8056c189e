/*
 * Wraps the platform telephony and audio services behind a lazily created singleton that answers
 * and ends calls through several fallback routes. Answering starts in answer(), which sends a
 * headset-button broadcast when a wired headset is plugged in and otherwise dispatches key events.
 * If key dispatch throws, answerCall tries ITelephony obtained through reflection, and if that
 * also throws it falls back to the headset broadcast. Ending starts in endCallViaReflection and
 * moves to endCallViaTelephony on failure. The application and TelephonyManager are cached in
 * fields on first use, and the class also holds the background drawable table that the PIN screen
 * indexes.
 */
package com.tornero.call.confirm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.internal.telephony.aidl.ITelephony;
import com.tornero.util.AppUtils;

import java.lang.reflect.Method;

public class CallController {

	/**
	 * Created by the first getInstance call and never replaced, so an Application passed to later
	 * calls is ignored.
	 */
	private static CallController instance;

	/**
	 * Indexed by the stored theme number in PasswordActivity, so reordering or resizing this array
	 * changes which picture each saved theme shows.
	 */
	public static int[] backgrounds = new int[]{R.drawable.bg0, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg11_1, R.drawable.bg12};
	private Application application;
	private TelephonyManager telephonyManager;

	private CallController(Application application) {
		this.application = application;
	}

	public static CallController getInstance(Application application) {
		if (instance == null) {
			instance = new CallController(application);
		}
		return instance;
	}

	/**
	 * Like the other getInstance, but when no instance exists yet it takes the application from
	 * MyApp.
	 */
	public static CallController getInstance() {
		if (instance == null) {
			instance = new CallController(MyApp.getInstance());
		}
		return instance;
	}

	/**
	 * Falls back to MyApp's instance when the stored application is null, and caches that value.
	 */
	public Application getApplication() {
		if (application == null) {
			application = MyApp.getInstance();
		}
		return application;
	}

	/**
	 * Looks up the private getITelephony method on the TelephonyManager's runtime class, makes it
	 * accessible, invokes it, and then ends the call through the returned interface. Every failure
	 * is logged and swallowed, so callers get no signal that the call stayed up.
	 */
	public void endCallViaTelephony(Context context) {
		AppUtils.log("Call Confirm", "Now connecting using ITelephony endCall....");

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			AppUtils.log("Call Confirm", "Get getTeleService endCall...");
			// getDeclaredMethod finds only methods declared on that exact class, not inherited
			// ones.
			Method getTeleService = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");

			getTeleService.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getTeleService.invoke(telephonyManager);
			iTelephony.endCall();
		}
		catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("Call Confirm", "FATAL ERROR: could not connect to telephony subsystem endCall");
			AppUtils.logError("Call Confirm", "Exception endCall: " + e);
		}
	}

	/**
	 * Uses the same reflection route as endCallViaTelephony but calls answerRingingCall, and falls
	 * back to the headset-button broadcast on any exception.
	 */
	public void answerCall(Context context) {
		AppUtils.log("Call Confirm", "Now connecting using ITelephony answerCall....");

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			AppUtils.log("Call Confirm", "Get getTeleService answerCall...");
			Method getTeleService = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");

			getTeleService.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getTeleService.invoke(telephonyManager);
			iTelephony.answerRingingCall();
		}
		catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("Call Confirm", "FATAL ERROR: could not connect to telephony subsystem answerCall");
			AppUtils.logError("Call Confirm", "Exception answerCall: ");

			// This is the last step of the answer chain; sendMediaButtonAnswer calls nothing else,
			// so the chain cannot loop.
			sendMediaButtonAnswer();

		}
	}

	// simulates a headset button press
	public void sendMediaButtonAnswer() {

		Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
		// Only the down event is sent.
		intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

		// Only receivers that hold CALL_PRIVILEGED get this ordered broadcast, and the application
		// context lets it run without an Activity.
		getApplication().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");

		AppUtils.log("Call Answer.", "done by 2.........");
	}

	/**
	 * Fetched from the application context on first use and cached.
	 */
	public TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}


	/**
	 * If either route throws, answerRingingCall is tried on TelephonyManager by public reflection,
	 * and a second failure is only printed.
	 */
	public void answer() {
		try {

			if (((AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
				sendMediaButtonAnswer();
			} else {
				answerWithKeyEvents();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {

				// getMethod searches public methods, including inherited ones, unlike the
				// getDeclaredMethod lookup in answerCall.
				Method method = getTelephonyManager().getClass().getMethod("answerRingingCall");
				method.invoke(getTelephonyManager());

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}


	public void answerWithKeyEvents() {

		try {

			// From API 19 the AudioManager dispatches media keys directly; both down and up are
			// sent so receivers see a complete press.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
				KeyEvent key1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
				KeyEvent key2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);

				audioManager.dispatchMediaKeyEvent(key1);
				audioManager.dispatchMediaKeyEvent(key2);
				AppUtils.log("Call answer", "done by key events >=19..........");
			} else {
				Runtime.getRuntime().exec(Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
				AppUtils.log("Call answer", "done bu su..........");
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.log("Call answer", "exception-done..........by headset");
			// On failure it moves to the ITelephony route, which can end in the headset broadcast.
			answerCall(getApplication());
		}
	}


	/**
	 * Tries endCall on TelephonyManager by reflection first, then the ITelephony route in
	 * endCallViaTelephony.
	 */
	public void endCallViaReflection() {

		try {
			// If the method is missing, the resulting exception sends control to the ITelephony
			// route below.
			Method method = getTelephonyManager().getClass().getMethod("endCall");
			method.invoke(getTelephonyManager());
			AppUtils.log("end call", "done by endCall() iTelephony..........");
		} catch (Exception e) {
			e.printStackTrace();
			endCallViaTelephony(getApplication());
			AppUtils.log("end call", "exception..........");
		}

	}


}
