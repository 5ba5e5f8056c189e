/*
 * Runs a four-digit PIN keypad that sets a new PIN, changes an existing one, or checks the PIN
 * before the main screen opens. The starting mode comes from preferences and from the launching
 * intent. Digit buttons feed appendDigit, which fills pinInput and the four dots until the fourth
 * digit triggers PinCheckTask. That task compares or stores the entry according to the mode and
 * moves between modes (CHANGE_PWD to NEW_PWD to CONFIRM_PWD). It then clears the input, title and
 * dots for the next round, with pinInput, mode, newPin and lockKey as the state shared between
 * these steps.
 */
package com.tornero.call.confirm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tornero.util.AppUtils;
import com.tornero.util.PrefsStore;

import java.io.File;

public class PasswordActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the PIN chosen in the NEW_PWD step until the CONFIRM_PWD entry is compared with it.
     */
    private String newPin;

    private ImageButton pinDot1, pinDot2, pinDot3, pinDot4;

    private Button digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button,
            digit8Button, digit9Button, digit0Button;
    private View deleteButton, exitButton;

    private TextView infoText;

    private PrefsStore prefs;

    /**
     * Digits append, exit leaves through onBackPressed, and delete removes the last digit; delete
     * is the last case, so it needs no return.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_1_new:
                appendDigit("1");

                return;
            case R.id.button_2_new:
                appendDigit("2");

                return;
            case R.id.button_3_new:
                appendDigit("3");

                return;
            case R.id.button_4_new:
                appendDigit("4");

                return;
            case R.id.button_5_new:
                appendDigit("5");

                return;
            case R.id.button_6_new:
                appendDigit("6");

                return;
            case R.id.button_7_new:
                appendDigit("7");

                return;
            case R.id.button_8_new:
                appendDigit("8");

                return;
            case R.id.button_9_new:
                appendDigit("9");

                return;

            case R.id.button_exit:
                onBackPressed();

                return;
            case R.id.button_0:
                appendDigit("0");

                return;
            case R.id.button_delete:
                // The guard stops delete on an empty entry from throwing, and the dots are
                // refreshed either way.
                if (pinInput.length() != 0) {
                    pinInput.deleteCharAt(pinInput.length() - 1);
                }
                updateCircles(pinInput.length());
        }
    }

    /**
     * Holds the digits typed so far, at most four, because appendDigit has no case for four and
     * PinCheckTask empties the builder after each check.
     */
    private StringBuilder pinInput;

    /**
     * The stored PIN, loaded only when the lock flag is set; CHANGE_PWD and VERIFY compare against
     * it.
     */
    private String lockKey;

    /**
     * NEW_PWD asks for a PIN, CONFIRM_PWD for its repeat, CHANGE_PWD for the current PIN before a
     * new one, and VERIFY only checks.
     */
    public enum PinMode {

        NEW_PWD, CONFIRM_PWD, CHANGE_PWD, VERIFY
    }

    private PinMode mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // bindViews runs before prefs is assigned, so loadBackground makes its own PrefsStore, and
        // the next line replaces it.
        bindViews();
        pinInput = new StringBuilder();
        prefs = new PrefsStore(this);

        Intent intent = getIntent();
        // Defaults to 0, so a launch without this extra keeps the mode chosen from preferences.
        int flag = intent.getIntExtra("verify", 0);

        // With the lock flag set the user must first enter the current PIN, so the stored key is
        // loaded here.
        if (prefs.getBooleanOrFalse("islock")) {
            mode = PinMode.CHANGE_PWD;
            lockKey = prefs.getString("lock_key");
        } else {
            mode = PinMode.NEW_PWD;
        }

        // started only to check the PIN before opening the app
        if (flag == 897) {
            mode = PinMode.VERIFY;
        }

        updateCircles(pinInput.length());
        updateTitle(mode);

        //banner ad
        if (AppUtils.isAdsAllowed(this)) {
            // The ad view may be absent from the layout; it is shown and loaded only when ads are
            // allowed.
            AdView adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

    }

    /**
     * Binds every keypad view and makes this activity their click listener; the background is
     * painted before the dots are bound.
     */
    private void bindViews() {
        digit1Button = findViewById(R.id.button_1_new);
        digit2Button = findViewById(R.id.button_2_new);
        digit3Button = findViewById(R.id.button_3_new);
        digit4Button = findViewById(R.id.button_4_new);
        digit5Button = findViewById(R.id.button_5_new);
        digit6Button = findViewById(R.id.button_6_new);
        digit7Button = findViewById(R.id.button_7_new);
        digit8Button = findViewById(R.id.button_8_new);
        digit9Button = findViewById(R.id.button_9_new);
        digit0Button = findViewById(R.id.button_0);

        exitButton = findViewById(R.id.button_exit);
        deleteButton = findViewById(R.id.button_delete);

        ImageView backgroundView = findViewById(R.id.image);
        infoText = findViewById(R.id.textView1_pass_info);

        loadBackground(backgroundView);

        pinDot1 = findViewById(R.id.circle1);
        pinDot2 = findViewById(R.id.circle2);
        pinDot3 = findViewById(R.id.circle3);
        pinDot4 = findViewById(R.id.circle4);

        digit1Button.setOnClickListener(this);
        digit2Button.setOnClickListener(this);
        digit3Button.setOnClickListener(this);
        digit4Button.setOnClickListener(this);
        digit5Button.setOnClickListener(this);
        digit6Button.setOnClickListener(this);
        digit7Button.setOnClickListener(this);
        digit8Button.setOnClickListener(this);
        digit9Button.setOnClickListener(this);
        digit0Button.setOnClickListener(this);

        deleteButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * count is the number of digits entered. Any value outside 1 to 4, including 0, empties all dots.
     * Cases 2 to 4 leave earlier dots alone because they were filled on the way up, so going from
     * 3 back to 2 keeps dot 1 filled and empties dots 3 and 4.
     */
    private void updateCircles(int count) {

        switch (count) {
            default:
                pinDot1.setBackgroundResource(R.drawable.thumb);
                pinDot2.setBackgroundResource(R.drawable.thumb);
                pinDot3.setBackgroundResource(R.drawable.thumb);
                pinDot4.setBackgroundResource(R.drawable.thumb);

                return;
            case 1:
                pinDot1.setBackgroundResource(R.drawable.thumb2);
                pinDot2.setBackgroundResource(R.drawable.thumb);
                pinDot3.setBackgroundResource(R.drawable.thumb);
                pinDot4.setBackgroundResource(R.drawable.thumb);

                return;
            case 2:
                pinDot2.setBackgroundResource(R.drawable.thumb2);
                pinDot3.setBackgroundResource(R.drawable.thumb);
                pinDot4.setBackgroundResource(R.drawable.thumb);

                return;
            case 3:
                pinDot3.setBackgroundResource(R.drawable.thumb2);
                pinDot4.setBackgroundResource(R.drawable.thumb);

                return;
            case 4:
                pinDot4.setBackgroundResource(R.drawable.thumb2);
        }

    }

    /**
     * Theme 20 loads the custom picture file, and any other value below the array length indexes
     * CallController.backgrounds. Other non-negative values, or a missing custom file, fall
     * through to bg0. For example, theme 3 shows backgrounds[3], while theme 14 equals the length
     * of 14 and so shows bg0.
     */
    private void loadBackground(ImageView imageView) {
        if (imageView != null) {

            if (prefs == null) {
                prefs = new PrefsStore(this);
            }

            int src = prefs.getInt("pwd_theme");

            // 20 selects the user's own picture
            if (src == 20) {
                File image = AppUtils.getPwdBgFile(this);

                if (image.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);

                    return;
                }

            } else if (src < CallController.backgrounds.length) {
                imageView.setImageResource(CallController.backgrounds[src]);
                return;
            }

            imageView.setImageResource(R.drawable.bg0);

        }
    }

    private void updateTitle(PinMode mode) {
        switch (mode) {
            case CHANGE_PWD:
                infoText.setText(R.string.enter_current_pin);

                return;
            case NEW_PWD:
                infoText.setText(R.string.new_pin);

                return;
            case CONFIRM_PWD:
                infoText.setText(R.string.enter_confirm_pin);

                return;
            case VERIFY:
                infoText.setText(R.string.enter_pwd);
        }
    }

    /**
     * Each case appends a digit and refreshes the dots, and only the step from three to four
     * digits runs the check. run() is called directly, so the check happens synchronously on the
     * calling thread, and presses with four digits present match no case.
     */
    private void appendDigit(String digit) {
        switch (pinInput.length()) {
            case 0:
                pinInput.append(digit);
                updateCircles(pinInput.length());

                break;
            case 1:
                pinInput.append(digit);
                updateCircles(pinInput.length());

                break;
            case 2:
                pinInput.append(digit);
                updateCircles(pinInput.length());

                break;
            case 3:
                pinInput.append(digit);
                updateCircles(pinInput.length());

                new PinCheckTask().run();
        }
    }

    /**
     * finish removes the PIN screen so that going back from the main screen does not return to it.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports RESULT_CANCELED to a caller that waits for a result.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private class PinCheckTask implements Runnable {

        @Override
        public void run() {

            // Acts only on a full entry; shorter input is left alone.
            if (pinInput.length() == 4) {

                if (mode == PinMode.CHANGE_PWD) {

                    // When the stored key is empty the mode stays CHANGE_PWD and only the entry is
                    // cleared.
                    if (!lockKey.isEmpty()) {
                        if (pinInput.toString().equalsIgnoreCase(lockKey)) {
                            // A matching old PIN moves to NEW_PWD; newPin gets the old key for now
                            // and is overwritten when the new PIN is typed.
                            newPin = lockKey;
                            mode = PinMode.NEW_PWD;
                        } else {
                            showToast(R.string.old_pin_not_match);
                            mode = PinMode.CHANGE_PWD;
                        }
                    }

                    // The shared reset after the if chain also runs, so the entry ends empty
                    // either way.
                    pinInput.setLength(0);
                    updateTitle(mode);
                    updateCircles(0);

                } else if (mode == PinMode.CONFIRM_PWD) {
                    // A match saves the PIN and returns RESULT_OK; a mismatch sends the user back
                    // to choose a new PIN instead of retrying the confirmation.
                    if (pinInput.toString().equalsIgnoreCase(newPin)) {
                        prefs.putString("lock_key", pinInput.toString());
                        showToast(R.string.pwd_changed);
                        prefs.putBoolean("islock_set", true);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        showToast(R.string.confirm_pin_not_match);
                        mode = PinMode.NEW_PWD;
                    }

                    pinInput.setLength(0);
                    updateTitle(mode);
                    updateCircles(0);

                } else if (mode == PinMode.NEW_PWD) {
                    // For example, entering 1234 stores newPin as 1234 and switches to
                    // CONFIRM_PWD; the shared reset below clears the entry.
                    newPin = pinInput.toString();
                    mode = PinMode.CONFIRM_PWD;

                } else if (mode == PinMode.VERIFY && !TextUtils.isEmpty(lockKey)) {
                    if (pinInput.toString().equalsIgnoreCase(lockKey)) {
                        openMain();
                    } else {
                        showToast(R.string.pin_wrong);
                    }
                }

                // Runs after every mode branch, so the next entry starts empty under the title for
                // the new mode.
                pinInput.setLength(0);
                updateTitle(mode);
                updateCircles(0);
            }
        }
    }

    private void showToast(int resId) {
        AppUtils.showToast(this, getResources().getString(resId));
    }
}
