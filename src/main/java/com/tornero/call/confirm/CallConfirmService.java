/*
 * Shows a full-screen overlay for a call and acts on the buttons pressed in it. onStartCommand
 * reads the number and direction from the intent; for an incoming call, showIncomingView inflates
 * either a PIN layout or a plain answer layout depending on the "islock" preference, fills in the
 * caller's name and number, and adds the view through WindowManager. onClick receives each press
 * and answers, rejects, mutes the ringer or feeds digits into pressedDigits; the fourth digit
 * triggers checkPin against the stored lock_key. Answer and reject go through CallController and
 * then dismissView, which removes the overlay and runs onDestroy to restore the ringer and stop
 * the service. An outgoing request shows no overlay and stops the service at once.
 */
package com.tornero.call.confirm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.util.AppUtils;
import com.tornero.util.PrefsStore;

import java.io.File;

public class CallConfirmService extends Service
		implements View.OnClickListener {
	private boolean active = true;
	/**
	 * Digits typed on the PIN keypad; created only in PIN mode and never longer than four
	 * characters.
	 */
	StringBuilder pressedDigits;
	private boolean outgoing;
	private WindowManager windowManager;
	View rootView, keypad, dot1, dot2, dot3, dot4;
	/**
	 * Loaded from "islock"; it decides which layout is inflated and which buttons are wired.
	 */
	boolean locked;
	/**
	 * Guards placeOutgoingCall so that each service instance sends the call intent at most once.
	 */
	boolean callPlaced;
	String lockKey;
	/**
	 * muted mirrors the current mute state of the ring stream so restoreRinger knows whether to
	 * unmute.
	 */
	boolean muted, silenced;
	boolean encodeNumber;
	/**
	 * Static, so the value outlives any one service instance and can be read without one.
	 */
	private static boolean confirmed;

	// Marks how many PIN digits have been entered
	private void highlightDots(int count) {
		// Any count outside 1 to 4, including 0 after a reset, turns all four dots red; cases 2 to
		// 4 leave the lower dots untouched, and those are already green when digits arrive one at
		// a time.
		switch (count) {
			default:
				dot1.setBackgroundResource(R.drawable.thumb_red);
				dot2.setBackgroundResource(R.drawable.thumb_red);
				dot3.setBackgroundResource(R.drawable.thumb_red);
				dot4.setBackgroundResource(R.drawable.thumb_red);
				break;

			case 1:
				dot1.setBackgroundResource(R.drawable.thumb_green);
				dot2.setBackgroundResource(R.drawable.thumb_red);
				dot3.setBackgroundResource(R.drawable.thumb_red);
				dot4.setBackgroundResource(R.drawable.thumb_red);
				break;

			case 2:
				dot2.setBackgroundResource(R.drawable.thumb_green);
				dot3.setBackgroundResource(R.drawable.thumb_red);
				dot4.setBackgroundResource(R.drawable.thumb_red);

				break;

			case 3:
				dot3.setBackgroundResource(R.drawable.thumb_green);
				dot4.setBackgroundResource(R.drawable.thumb_red);
				break;

			case 4:
				dot4.setBackgroundResource(R.drawable.thumb_green);
				break;
		}
	}


	private void attachClick(View v) {
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Uses the user's image file for theme 20, a bundled drawable from CallController.backgrounds
	 * for an index within range, or bg0 otherwise; each success returns early, so bg0 is applied
	 * only when neither branch produced an image.
	 */
	private void loadBackground(ImageView imageBG, int callBg) {
		try {
			if (imageBG != null) {
				imageBG.setVisibility(View.VISIBLE);
				// Theme 20 is a user-chosen image stored in a file
				if (callBg == 20) {
					File f = AppUtils.getCallBgFile(this);
					// A missing file falls through to the bg0 default below.
					if (f.exists()) {
						imageBG.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
						return;
					}
				} else if (callBg < CallController.backgrounds.length) {
					imageBG.setImageResource(CallController.backgrounds[callBg]);
					return;
				}
				imageBG.setImageResource(R.drawable.bg0);
			}
		} catch (Exception | OutOfMemoryError e) {
			// Also covers failures while decoding the custom image file, running out of memory
			// included.
			imageBG.setImageResource(R.drawable.bg0);
		}
	}


	/**
	 * Appends only while fewer than four digits are held; the fourth append runs checkPin, and a
	 * press with four already held only shakes the keypad. For example, taps 1, 2, 3, 4 build
	 * "1234", light the dots one by one and then check the PIN.
	 */
	private void appendDigit(String digit) {
		switch (pressedDigits.length()) {
			case 0:
				pressedDigits.append(digit);
				highlightDots(pressedDigits.length());
				break;

			case 1:
				pressedDigits.append(digit);
				highlightDots(pressedDigits.length());
				break;

			case 2:
				pressedDigits.append(digit);
				highlightDots(pressedDigits.length());
				break;

			case 3:
				pressedDigits.append(digit);
				highlightDots(pressedDigits.length());
				checkPin();
				break;

			case 4:
				shakeKeypad();
				break;
		}
	}


	public static void setConfirmed(boolean conf) {
		confirmed = conf;
	}

	public static boolean isConfirmed() {
		return confirmed;
	}


	public final String callTag = "IncomingCall";

	/**
	 * Kept only when onStartCommand receives a null intent; otherwise it is overwritten by the
	 * "number" extra, which may itself be null.
	 */
	private String phoneNumber = "unknown";


	/**
	 * Same PhoneLookup query as BlockActivity.queryContactName, but any exception yields an empty
	 * name instead of stopping the overlay.
	 */
	private String lookupContactName(String number) {
		String name = "";
		if (!TextUtils.isEmpty(number)) {
			try {
				Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				Cursor cur = getContentResolver().query(personUri, null, null, null, null);
				int nameFieldColumnIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

				if (cur != null) {
					if (cur.getCount() >= 1) {
						cur.moveToNext();
						name = cur.getString(nameFieldColumnIndex);
					}
				}
				if (cur != null) {
					cur.close();
				}
			} catch (Exception e) {
				// lookup failed, the name stays empty
			}
		}
		return name;
	}

	private void showIncomingView() {
		PrefsStore prefs = new PrefsStore(getApplicationContext());
		locked = prefs.getBooleanOrFalse("islock");
		if (locked) {
			rootView = LayoutInflater.from(this).inflate(R.layout.incoming_layout_pwd, null);
			// A fresh buffer per overlay, so each call starts with no digits entered.
			pressedDigits = new StringBuilder();
			lockKey = prefs.getString("lock_key");

		} else {
			rootView = LayoutInflater.from(this).inflate(R.layout.incoming_layout, null);
		}


		TextView tv_userName = rootView.findViewById(R.id.tv_call_name);
		TextView tv_userNumber = rootView.findViewById(R.id.tv_call_number);
		ImageView cancel = rootView.findViewById(R.id.iv_call_cancel);
		ImageView imageBG = rootView.findViewById(R.id.image_bg);
		// The saved theme index selects the background, with 2 used when nothing is saved.
		loadBackground(imageBG, prefs.getInt("call_theme", 2));
		String username = lookupContactName(phoneNumber);
		AppUtils.log(callTag, "2 number " + phoneNumber);
		AppUtils.log(callTag, "2 name " + username);
		if (tv_userName != null && tv_userNumber != null) {
			// Without a contact name, the number moves into the name row and the number row is
			// hidden.
			if (TextUtils.isEmpty(username)) {
				tv_userName.setText(phoneNumber);
				tv_userNumber.setVisibility(View.GONE);
			} else {
				tv_userName.setText(username);
				tv_userNumber.setText(phoneNumber);
			}
		}


		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		params.format = PixelFormat.RGBA_8888;

		// Full-screen overlay shown above the lock screen
		params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// The overlay window type depends on the API level; both types need the
		// draw-over-other-apps permission that CallHandler checks on API 23+ before starting this
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		else {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		params.gravity = Gravity.CENTER;
		params.x = 0;
		params.y = 0;
		// From here the view belongs to no activity, so it must be removed with removeView, which
		// dismissView and onDestroy do.
		windowManager.addView(rootView, params);


		cancel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate));
		attachClick(cancel);


		// PIN mode wires the ten digit keys, delete and the exit button, which is shown with a
		// silence icon; plain mode wires only the animated answer button.
		locked = prefs.getBooleanOrFalse("islock");
		if (locked) {
			attachClick(rootView.findViewById(R.id.zero));
			attachClick(rootView.findViewById(R.id.one));
			attachClick(rootView.findViewById(R.id.two));
			attachClick(rootView.findViewById(R.id.three));
			attachClick(rootView.findViewById(R.id.four));
			attachClick(rootView.findViewById(R.id.five));
			attachClick(rootView.findViewById(R.id.six));
			attachClick(rootView.findViewById(R.id.seven));
			attachClick(rootView.findViewById(R.id.eight));
			attachClick(rootView.findViewById(R.id.nine));
			attachClick(rootView.findViewById(R.id.delete));
			ImageView silent = rootView.findViewById(R.id.exit);
			silent.setImageResource(R.drawable.ic_action_silent);
			attachClick(silent);
			keypad = rootView.findViewById(R.id.grid);
			dot1 = rootView.findViewById(R.id.circle1);
			dot2 = rootView.findViewById(R.id.circle2);
			dot3 = rootView.findViewById(R.id.circle3);
			dot4 = rootView.findViewById(R.id.circle4);

		} else {
			ImageView answer = rootView.findViewById(R.id.iv_call_answer);
			answer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.answer_button));
			attachClick(answer);
		}

	}

	// Called once four digits are entered; a wrong PIN resets the input
	private void checkPin() {

		// contentEquals needs an exact character match, and checkPin runs only with four digits,
		// so a stored key of any other length never matches; on a match an outgoing call is placed
		// and an incoming one is answered.
		if (pressedDigits.toString().contentEquals(lockKey)) {


			if (outgoing) {
				placeOutgoingCall();
			} else {
				confirmWithoutPin();
			}

		} else {
			pressedDigits.setLength(0);
			highlightDots(pressedDigits.length());
			shakeKeypad();
		}
	}


	private void logDebug(String msg) {
		AppUtils.log("CallConfirmService-robin", msg);
	}

	private void shakeKeypad() {
		if (keypad != null) {
			Animation vibrate = AnimationUtils.loadAnimation(this, R.anim.vibrate);
			keypad.startAnimation(vibrate);
		}
	}

	/**
	 * An outgoing overlay is simply closed; an incoming call is ended first.
	 */
	private void cancelIncoming() {
		if (outgoing) {
			dismissView();
		} else {
			rejectCall();
		}
	}

	/**
	 * Nulling rootView makes removal happen at most once; onDestroy then restores the ringer and
	 * stops the service.
	 */
	private void dismissView() {
		if (rootView != null) {
			windowManager.removeView(rootView);
			rootView = null;
		}
		onDestroy();
	}

	private void confirmWithoutPin() {
		answerCall();

	}


	/**
	 * Sets the static confirmed flag before starting the call intent, and callPlaced blocks a
	 * second intent from repeated presses.
	 */
	private void placeOutgoingCall() {
		logDebug("outgoing call() isConfirmed=" + isConfirmed());
		if (!callPlaced) {
			callPlaced = true;
			setConfirmed(true);
			Intent intent;
			// encodeNumber decides whether the number is percent-encoded with Uri.encode, which
			// turns '#' into "%23", for example.
			if (encodeNumber) {
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
			} else {
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
			}
			getApplication().startActivity(intent);

			onDestroy();

		}
	}


	/**
	 * Tries the existing CallController instance first, then getInstance with the application;
	 * failures are only printed, and the overlay is dismissed either way.
	 */
	private void rejectCall() {
		try {

			CallController.getInstance().endCallViaReflection();
		} catch (Exception e) {
			e.printStackTrace();
			try {

				CallController.getInstance(getApplication()).endCallViaReflection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		dismissView();
	}

	/**
	 * Same two-step CallController attempt as rejectCall; the overlay closes whatever the outcome.
	 */
	private void answerCall() {
		try {

			CallController.getInstance().answer();
		} catch (Exception e) {
			e.printStackTrace();
			try {

				CallController.getInstance(getApplication()).answer();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		dismissView();
	}

	// Toggles muting of the ring stream
	private void muteRinger() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AppUtils.log(callTag, "RINGER_MODE_SILENT 1 ");

		// Each press flips the state, so a second press unmutes; silenced records that a press
		// happened at least once.
		muted = !muted;
		audioManager.setStreamMute(AudioManager.STREAM_RING, muted);

		silenced = true;
	}

	/**
	 * Unmutes only if this service left the ring stream muted; errors are swallowed because this
	 * runs during teardown.
	 */
	private void restoreRinger() {
		if (!outgoing) {
			try {
				if (muted) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamMute(AudioManager.STREAM_RING, false);
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Binding is not supported; the method only logs the number extra and returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		AppUtils.log(callTag, "4 number " + intent.getStringExtra("number"));
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.yes:
				logDebug("yes clicked");

				if (outgoing) {
					logDebug("yes is outgoing");
					if (!locked) {
						placeOutgoingCall();
					} else {
						shakeKeypad();
					}
				} else {
					logDebug("yes is incoming");
					muteRinger();
				}
				break;
			case R.id.no:
				cancelIncoming();
				break;

			case R.id.iv_call_answer:

				answerCall();

				break;
			case R.id.iv_call_cancel:
				rejectCall();
				break;

			case R.id.one:
				appendDigit("1");
				break;

			case R.id.two:
				appendDigit("2");
				break;

			case R.id.three:
				appendDigit("3");
				break;

			case R.id.four:
				appendDigit("4");
				break;

			case R.id.five:
				appendDigit("5");
				break;

			case R.id.six:
				appendDigit("6");
				break;

			case R.id.seven:
				appendDigit("7");
				break;

			case R.id.eight:
				appendDigit("8");
				break;

			case R.id.nine:
				appendDigit("9");
				break;

			// In PIN mode this button carries the silence icon, so on an incoming call it mutes
			// the ringer instead of closing.
			case R.id.exit:
				if (outgoing) {
					cancelIncoming();
				} else {
					muteRinger();
				}
				break;

			case R.id.zero:
				appendDigit("0");
				break;

			case R.id.delete:
				// Removes the last digit if there is one, then redraws the dots for the new count.
				if (pressedDigits.length() != 0) {
					pressedDigits.deleteCharAt(pressedDigits.length() - 1);

				}
				highlightDots(pressedDigits.length());
				break;

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called directly from several paths as well as by the system; the rootView null check stops
	 * removeView from running on a view that is already detached.
	 */
	@Override
	public void onDestroy() {
		restoreRinger();
		super.stopSelf();
		super.onDestroy();
		if (rootView != null) {
			windowManager.removeView(rootView);
			rootView = null;
		}
	}

	/**
	 * A null intent keeps the previous number and direction; any exception while building the
	 * overlay stops the service, and the value from Service.onStartCommand is returned.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		int result = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			phoneNumber = intent.getStringExtra("number");
			outgoing = intent.getBooleanExtra("is_outgoing", false);
			AppUtils.log(callTag, "1 number " + phoneNumber);
		}
		try {
			if (!outgoing) {
				showIncomingView();
			} else {
				onDestroy();
				AppUtils.log(callTag, "3 number " + phoneNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.log(callTag, "Main Exception onStartCommand " + phoneNumber);
			onDestroy();
		}
		return result;
	}


}
