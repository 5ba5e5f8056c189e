/*
 * Stands between an outgoing call and the dialer. onCreate chooses a plain or PIN layout from
 * "islock", then initFromIntent reads the "PhoneNumber" extra. Based on the USSD, Bluetooth and
 * exclude/include list settings, initFromIntent either places the call at once or shows the name
 * and number and wires the buttons. Otherwise the call is placed by the Yes button or a Left-edge
 * swipe; with the lock on, it is placed only when four digits match "lock_key". placeCall starts
 * ACTION_CALL, sets the static active flag and finishes, and callPlaced keeps it to one call per
 * screen.
 */
package com.tornero.call.confirm;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.tornero.permission.PermissionActivity;
import com.tornero.util.BlockContactDao;
import com.tornero.util.PrefsStore;
import com.tornero.views.SwipeLayout;

public class ConfirmActivity extends PermissionActivity implements OnClickListener {
    /**
     * Process-wide flag that placeCall sets to true for other code to read through isActive; this
     * class never sets it back to false.
     */
    private static boolean active = false;
    /**
     * Created only when the lock is on; holds the zero to four digits entered so far.
     */
    StringBuilder pressedDigits;
    String lockKey;
    View dot1;
    View dot2;
    View dot3;
    View dot4;
    View keypadGrid;
    PrefsStore settings;
    private String phoneNumber = "";
    boolean callPlaced = false;
    boolean swipeActive = false;
    boolean isLockEnabled = false;
    boolean isUssdCall = false;

    /**
     * Draws the four PIN dots for count digits entered. Case 1 resets all four dots. Cases 2 to 4
     * repaint only from their own dot onward and rely on the lower dots already being green from
     * earlier presses. For example, deleting from 3 digits to 2 makes dot2 green and dots 3 and 4
     * red. Any other count, including 0, turns all four red.
     */
    private void updateDots(int count) {
        switch (count) {
            case 1:
                dot1.setBackgroundResource(R.drawable.thumb_green);
                dot2.setBackgroundResource(R.drawable.thumb_red);
                dot3.setBackgroundResource(R.drawable.thumb_red);
                dot4.setBackgroundResource(R.drawable.thumb_red);
                return;
            case 2:
                dot2.setBackgroundResource(R.drawable.thumb_green);
                dot3.setBackgroundResource(R.drawable.thumb_red);
                dot4.setBackgroundResource(R.drawable.thumb_red);
                return;
            case 3:
                dot3.setBackgroundResource(R.drawable.thumb_green);
                dot4.setBackgroundResource(R.drawable.thumb_red);
                return;
            case 4:
                dot4.setBackgroundResource(R.drawable.thumb_green);
                return;
            default:
                dot1.setBackgroundResource(R.drawable.thumb_red);
                dot2.setBackgroundResource(R.drawable.thumb_red);
                dot3.setBackgroundResource(R.drawable.thumb_red);
                dot4.setBackgroundResource(R.drawable.thumb_red);
                return;
        }
    }

    /**
     * Skips ids that findViewById could not find in the inflated layout.
     */
    private void bindClick(View v) {
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    /**
     * The Left edge places the call and the Right edge closes the screen. Any other edge is
     * ignored. With the lock on, the Left edge only brings the keypad back, as the PIN must be
     * entered instead.
     */
    private void handleSwipe(SwipeLayout.DragEdge dragEdge) {
        if (dragEdge == SwipeLayout.DragEdge.Left) {
            if (!isLockEnabled) {
                placeCall();
            } else {
                ((SwipeLayout) findViewById(R.id.swipe)).close();
            }
            swipeActive = false;
        } else if (dragEdge == SwipeLayout.DragEdge.Right) {
            swipeActive = false;
            finish();
        }
    }

    public static void setActive(boolean active) {
        ConfirmActivity.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    private void placeCall() {
        // Guards against starting two calls when the swipe and a button both fire.
        if (!callPlaced) {
            callPlaced = true;
            setActive(true);
            Intent callIntent;
            // A USSD code is encoded so its '#' is not taken as a URI fragment; "*100#" becomes
            // "tel:*100%23". Other numbers are used as given.
            if (isUssdCall) {
                callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + Uri.encode(phoneNumber)));
            } else {
                callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
            }
            startActivity(callIntent);
            finish();
        }
    }


    /**
     * Lengths 0 to 2 only append and redraw. The fourth digit also triggers checkPin, which either
     * places the call or empties the buffer. At length 4 the input is full, so the keypad shakes
     * instead.
     */
    private void onDigitPressed(String digit) {
        switch (pressedDigits.length()) {
            case 0:
                pressedDigits.append(digit);
                updateDots(pressedDigits.length());
                return;
            case 1:
                pressedDigits.append(digit);
                updateDots(pressedDigits.length());
                return;
            case 2:
                pressedDigits.append(digit);
                updateDots(pressedDigits.length());
                return;
            case 3:
                pressedDigits.append(digit);
                updateDots(pressedDigits.length());
                checkPin();
                return;
            case 4:
                shakeGrid();
                return;
            default:
                return;
        }
    }

    /**
     * Returns the display name of the first contact that matches the number. It returns "" for a
     * null or empty number, when there is no match, or when READ_CONTACTS is not granted on API 23
     * and later.
     */
    private String lookupContactName(String phone) {
        String name = "";

        if (TextUtils.isEmpty(phone)) {
            return name;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            return "";
        }

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
        if (cursor != null) {
            if (cursor.getCount() < 1) {
                name = "";
            } else {
                cursor.moveToNext();
                name = cursor.getString(nameIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initFromIntent() {
        setupWindowFlags();
        phoneNumber = getIntent().getStringExtra("PhoneNumber");
        // The lookup runs before the empty check; lookupContactName returns "" for a null number,
        // so this order is harmless.
        String contactName = lookupContactName(phoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }

        // USSD codes look like *...#
        if (phoneNumber.startsWith("*") && phoneNumber.endsWith("#")) {
            isUssdCall = true;
            if (settings.getBooleanOrFalse("isussd")) {
                placeCall();
                return;
            }
        }

        // "exclude" defaults to true and takes priority over "include". With exclude on, numbers
        // in the BlockContactDao list skip the prompt. With only include on, numbers not in the
        // list skip it. For example, exclude off, include on and an unlisted number means the call
        // is placed immediately. With both off, the prompt is always shown.
        boolean exclude = settings.getBoolean("exclude", true);
        boolean include = settings.getBooleanOrFalse("include");
        boolean isExist = new BlockContactDao(this).containsNumber(phoneNumber);

        logMessage("number is " + phoneNumber + ", isExist " + isExist + ", dontAsk " + exclude + ", askOnly " + include);

        // A connected Bluetooth headset skips the prompt, and this check runs before the list
        // checks.
        if (settings.getBooleanOrFalse("isbluetooth") && isBluetoothConnected()) {
            placeCall();
            return;
        }

        if (exclude) {
            if (isExist) {
                placeCall();
                return;
            }
        } else if (include) {
            if (!isExist) {
                placeCall();
                return;
            }
        }


        TextView nameView = findViewById(R.id.name);
        TextView numberView = findViewById(R.id.number);
        if (nameView != null && numberView != null) {
            // With no contact name, the number goes in the name field and the number field is
            // hidden.
            if (TextUtils.isEmpty(contactName)) {
                nameView.setText(phoneNumber);
                numberView.setVisibility(View.GONE);
            } else {
                nameView.setText(contactName);
                numberView.setText(phoneNumber);
            }
        }

        bindClick(findViewById(R.id.yes));
        bindClick(findViewById(R.id.no));

        // The keypad, the dots and the shake target exist only in the PIN layout, so they are
        // wired only when the lock is on.
        if (isLockEnabled) {
            bindClick(findViewById(R.id.zero));
            bindClick(findViewById(R.id.one));
            bindClick(findViewById(R.id.two));
            bindClick(findViewById(R.id.three));
            bindClick(findViewById(R.id.four));
            bindClick(findViewById(R.id.five));
            bindClick(findViewById(R.id.six));
            bindClick(findViewById(R.id.seven));
            bindClick(findViewById(R.id.eight));
            bindClick(findViewById(R.id.nine));
            bindClick(findViewById(R.id.exit));
            bindClick(findViewById(R.id.delete));

            keypadGrid = findViewById(R.id.grid);
            dot1 = findViewById(R.id.circle1);
            dot2 = findViewById(R.id.circle2);
            dot3 = findViewById(R.id.circle3);
            dot4 = findViewById(R.id.circle4);
        }
    }

    /**
     * Compares all four digits with the stored key. On a mismatch it clears the buffer, turns
     * every dot red and shakes the keypad, so the user starts over.
     */
    private void checkPin() {
        if (pressedDigits.toString().contentEquals(lockKey)) {
            placeCall();
        } else {
            pressedDigits.setLength(0);
            updateDots(pressedDigits.length());
            shakeGrid();
        }
    }

    private void logMessage(String msg) {
    }

    private void shakeGrid() {
        if (keypadGrid != null) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.vibrate);
            keypadGrid.startAnimation(shake);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // The transparent bar colours take effect only with this flag set.
            attributes.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // On API 19-20 the status and navigation bars are made translucent instead.
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
    }

    /**
     * True only when a default adapter exists, Bluetooth is on and the headset profile is
     * connected.
     */
    private boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    void debugLog(String message) {
    }

    @Override
    public void finish() {
        // Clears per-call state on every exit path. callPlaced stays set, so no later event on
        // this closing screen places the call again.
        isUssdCall = false;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes:
                // With the lock on, Yes cannot place the call; the PIN must be entered instead.
                if (!isLockEnabled) {
                    placeCall();
                    return;
                }
                shakeGrid();
                return;
            case R.id.no:
                finish();
                return;
            case R.id.zero:
                onDigitPressed("0");
                return;
            case R.id.one:
                onDigitPressed("1");
                return;
            case R.id.two:
                onDigitPressed("2");
                return;
            case R.id.three:
                onDigitPressed("3");
                return;
            case R.id.four:
                onDigitPressed("4");
                return;
            case R.id.five:
                onDigitPressed("5");
                return;
            case R.id.six:
                onDigitPressed("6");
                return;
            case R.id.seven:
                onDigitPressed("7");
                return;
            case R.id.eight:
                onDigitPressed("8");
                return;
            case R.id.nine:
                onDigitPressed("9");
                return;
            case R.id.exit:
                finish();
                return;
            case R.id.delete:
                // Removes the last digit if there is one; the dots are redrawn either way, so on
                // an empty buffer they all stay red.
                if (pressedDigits.length() != 0) {
                    pressedDigits.deleteCharAt(pressedDigits.length() - 1);
                }
                updateDots(pressedDigits.length());
                return;
            default:
                return;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new PrefsStore(this);

        // Read before setContentView, because it chooses between the PIN layout and the plain
        // layout.
        isLockEnabled = settings.getBooleanOrFalse("islock");

        if (isLockEnabled) {
            setContentView(R.layout.theme_2_pass);
        } else {
            setContentView(R.layout.theme_2);
        }

        SwipeLayout swipeLayout = findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // initFromIntent may already have finished the activity or placed the call; the rest of
        // onCreate still runs.
        initFromIntent();

        if (isLockEnabled) {
            // Set up after initFromIntent, which is fine because digit clicks can only arrive once
            // onCreate has returned.
            pressedDigits = new StringBuilder();
            lockKey = settings.getString("lock_key");
        }

        if (swipeLayout != null) {
            // Only onOpen acts, passing the drag edge to handleSwipe. The others only log.
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    debugLog("1 " + layout.getDragEdge().toString());
                }
                @Override
                public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
                    debugLog("4 " + layout.getDragEdge().toString());
                }
                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {
                    debugLog("0 " + layout.getDragEdge().toString());
                }
                @Override
                public void onStartClose(SwipeLayout layout) {
                    debugLog("2 " + layout.getDragEdge().toString());
                }
                @Override
                public void onOpen(SwipeLayout layout) {
                    debugLog("3 " + layout.getDragEdge().toString());
                    handleSwipe(layout.getDragEdge());
                }
                @Override
                public void onClose(SwipeLayout layout) {
                    debugLog("5 " + layout.getDragEdge().toString());
                }
            });
        }
    }

}
