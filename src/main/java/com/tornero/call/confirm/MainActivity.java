/*
 * Settings screen that switches outgoing and incoming call handling and related options on and
 * off. It picks its theme from stored preferences and mirrors most stored flags into a field and a
 * checkbox or switch. Each click handler writes its change back through PrefsStore. On API 23 and
 * later, the main, outgoing and incoming toggles first need phone permissions, and the incoming
 * toggle also passes through a one-time warning and the overlay permission. onActivityResult
 * completes the overlay and password flows. Ads load at start, and the interstitial is shown on
 * back press.
 */
package com.tornero.call.confirm;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tornero.permission.PermissionActivity;
import com.tornero.util.AppUtils;
import com.tornero.util.DialogBuilder;
import com.tornero.util.PrefsStore;
import com.tornero.views.MaterialRippleLayout;
import com.tornero.widget.Switch;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * checkPermissions, areAllPermissionsGranted and the permission arrays used below come from
 * PermissionActivity.
 */
public class MainActivity extends PermissionActivity {


    /**
     * Request code for the overlay settings screen; onActivityResult matches it, while the
     * password screen uses the literal 1234.
     */
    public static int OVERLAY_REQUEST_CODE = 5678;
    final String tag = MainActivity.class.getSimpleName();
    /**
     * When false, the incoming row only shows a toast and setMainEnabled skips the incoming step.
     */
    boolean supported = true;
    /**
     * When true, setupAds registers this device's hashed ID as an ad test device.
     */
    boolean testDeviceEnabled = false;
    /**
     * Set whenever a toggle starts a phone-permission request; the grant callback in
     * requestCallPermission checks it before replaying the main toggle.
     */
    boolean pendingPermissionRequest = false;
    boolean adsEnabled = true;
    Switch switchOut, switchIn, switchTheme;
    TextView pwdChangedText;
    boolean privacyEnabled;
    /**
     * In-memory copies of preference keys loaded in bindViews; handlers flip the field, update the
     * widget and store the value, so all three must stay in step.
     */
    boolean staticsEnabled, locked, lockSet, ussdEnabled, bluetoothEnabled,
            darkTheme, mainEnabled, incomingEnabled, outgoingEnabled, mainState;
    PrefsStore prefs;
    InterstitialAd interstitialAd;
    boolean permissionGranted;
    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    DialogBuilder dialog;
    MaterialRippleLayout mainRipple, outRipple, inRipple, staticsRipple, crashRipple,
            btRipple, themeRipple, fbRipple, rateRipple, aboutRipple,
            feedbackRipple, moreRipple, shareRipple, ussdRipple,
            excludeRipple, pwdChangeRipple, pwdRipple, pwdBgRipple, callBgRipple;
    CheckBox mainCheck;
    com.tornero.widget.CheckBox staticsCheck, crashCheck, pwdEnableCheck, ussdCheck, btCheck;


    /**
     * Any exception from the toast helper is swallowed so a failed toast never breaks the caller.
     */
    private void showToast(String message) {
        try {
            AppUtils.showToast(this, message);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences load before setTheme, and setTheme must run before setContentView so the
        // layout inflates with the chosen theme.
        prefs = new PrefsStore(this);
        darkTheme = prefs.getBooleanOrFalse("isdarktheme");
        if (darkTheme)
            setTheme(R.style.AppBaseDark);
        else setTheme(R.style.AppBaseLight);
        setContentView(R.layout.activity_main);
        // bindViews reads prefs and looks up views, so it needs both prefs and the inflated
        // layout.
        bindViews();
        setupAds();
        // Asks for all permissions up front on API 23+; the outcome is only recorded in
        // permissionGranted.
        requestReadPermission();
    }

    /**
     * The theme_type extra is added only for the call background, so its absence marks the
     * password-screen background; launch failures are ignored.
     */
    private void openBackgroundChooser(boolean forCall) {
        try {
            Intent intent = new Intent(this, ChangeBg.class);
            if (forCall)
                intent.putExtra("theme_type", "type_call");
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sets incoming in widget, preference and field, then re-derives the main switch. On API 23+
     * without phone permissions nothing changes here; a request starts instead, and its grant
     * replays the main toggle.
     */
    private void setIncomingEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !areAllPermissionsGranted(this, PHONE_PERMISSIONS)) {
            pendingPermissionRequest = true;
            requestCallPermission();
        } else {
            switchIn.setChecked(enabled);
            prefs.putBoolean("enable_incoming", enabled);
            incomingEnabled = enabled;
            syncMainSwitch();
        }
    }

    private void setupAds() {
        // Ads load only when AppUtils allows them; any failure is logged and leaves the screen
        // without ads.
        if (AppUtils.isAdsAllowed(this)) {
            try {
                LinearLayout adContainer = findViewById(R.id.Ads1);
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                LinearLayout.LayoutParams params = new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // One builder serves both the banner and the interstitial requests.
                AdRequest.Builder adRequest = new AdRequest.Builder();
                if (testDeviceEnabled)
                    adRequest.addTestDevice(getDeviceIdHash().toUpperCase());
                mAdView.loadAd(adRequest.build());
                mAdView.setVisibility(View.VISIBLE);
                adContainer.setVisibility(View.VISIBLE);
                // The banner fills its container, which becomes visible only once the ad view
                // exists.
                adContainer.addView(mAdView, params);

                // interstitial ads
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                // Loaded now so onBackPressed can show it once ready.
                interstitialAd.loadAd(adRequest.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as setIncomingEnabled for the outgoing flag, plus a toast when permissions are
     * missing.
     */
    private void setOutgoingEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !areAllPermissionsGranted(MainActivity.this, PHONE_PERMISSIONS)) {
            pendingPermissionRequest = true;
            showToast("Permission denied!");
            requestCallPermission();
        } else {
            switchOut.setChecked(enabled);
            prefs.putBoolean("enable_outgoing", enabled);
            outgoingEnabled = enabled;
            syncMainSwitch();
        }
    }

    private void bindViews() {
        mainRipple = findViewById(R.id.ripple_main);
        outRipple = findViewById(R.id.ripple_out);
        inRipple = findViewById(R.id.ripple_in);
        staticsRipple = findViewById(R.id.ripple_statics);
        crashRipple = findViewById(R.id.ripple_crash_report);
        btRipple = findViewById(R.id.ripple_bt);
        themeRipple = findViewById(R.id.ripple_theme);
        fbRipple = findViewById(R.id.ripple_fb);
        rateRipple = findViewById(R.id.ripple_rate);
        aboutRipple = findViewById(R.id.ripple_about);
        feedbackRipple = findViewById(R.id.ripple_feedback);
        moreRipple = findViewById(R.id.ripple_more);
        shareRipple = findViewById(R.id.ripple_share);
        ussdRipple = findViewById(R.id.ripple_ussd);
        excludeRipple = findViewById(R.id.ripple_exclude);
        pwdChangeRipple = findViewById(R.id.ripple_pwd_change);
        pwdRipple = findViewById(R.id.ripple_pwd);
        pwdBgRipple = findViewById(R.id.ripple_pwd_bg);
        callBgRipple = findViewById(R.id.ripple_call_bg);

        pwdChangedText = findViewById(R.id.pwd_changed);

        pwdEnableCheck = findViewById(R.id.cb_pwd_enable);
        staticsCheck = findViewById(R.id.cb_statics);
        crashCheck = findViewById(R.id.cb_crash);

        switchOut = findViewById(R.id.switch_out);
        switchIn = findViewById(R.id.switch_in);

        mainCheck = findViewById(R.id.checkbox);
        ussdCheck = findViewById(R.id.cb_ussd);
        btCheck = findViewById(R.id.bt_check);

        switchTheme = findViewById(R.id.theme_switch);

        // statics and privacy default to on; the other flags default to off through
        // getBooleanOrFalse.
        staticsEnabled = prefs.getBoolean("statics", true);
        privacyEnabled = prefs.getBoolean("privacy", true);
        locked = prefs.getBooleanOrFalse("islock");
        lockSet = prefs.getBooleanOrFalse("islock_set");
        ussdEnabled = prefs.getBooleanOrFalse("isussd");
        bluetoothEnabled = prefs.getBooleanOrFalse("isbluetooth");
        darkTheme = prefs.getBooleanOrFalse("isdarktheme");

        mainEnabled = prefs.getBooleanOrFalse("enable_main");
        outgoingEnabled = prefs.getBooleanOrFalse("enable_outgoing");
        incomingEnabled = prefs.getBooleanOrFalse("enable_incoming");

        mainCheck.setChecked(mainEnabled);
        switchOut.setChecked(outgoingEnabled);
        switchIn.setChecked(incomingEnabled);
        crashCheck.setChecked(privacyEnabled);
        staticsCheck.setChecked(staticsEnabled);
        pwdEnableCheck.setChecked(locked);
        ussdCheck.setChecked(ussdEnabled);
        btCheck.setChecked(bluetoothEnabled);
        switchTheme.setChecked(darkTheme);

        mainRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The row toggles against the field, not the checkbox state, so the field is what
                // decides the new value.
                setMainEnabled(!mainEnabled);
            }
        });
        outRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setOutgoingEnabled(!outgoingEnabled);
            }
        });
        inRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Incoming goes through the warning dialog and overlay check rather than straight
                // to setIncomingEnabled.
                if (supported)
                    showIncomingWarning();
                else showToast("Device not supported!");
            }
        });
        staticsRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                staticsEnabled = !staticsEnabled;
                staticsCheck.setChecked(staticsEnabled);
                prefs.putBoolean("statics", staticsEnabled);
            }
        });
        themeRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                darkTheme = !darkTheme;

                switchTheme.setChecked(darkTheme);
                prefs.putBoolean("isdarktheme", darkTheme);
                // recreate reruns onCreate, which reads isdarktheme again and applies the new
                // theme before inflating.
                recreate();
            }
        });
        crashRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                privacyEnabled = !privacyEnabled;
                crashCheck.setChecked(privacyEnabled);
                prefs.putBoolean("privacy", privacyEnabled);
            }
        });

        btRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothEnabled = !bluetoothEnabled;
                btCheck.setChecked(bluetoothEnabled);
                prefs.putBoolean("isbluetooth", bluetoothEnabled);
            }
        });

        rateRipple.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                try {
                    // Opens the store listing for this package; the exception is swallowed when no
                    // app handles market URIs.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(
                            "market://details?id=" + getPackageName())));
                } catch (Exception e) {
                }
            }
        });
        aboutRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAboutDialog();
            }
        });
        feedbackRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendFeedbackEmail();
            }
        });
        fbRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebookPage();
            }
        });
        pwdRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no password stored yet, the row opens PasswordActivity to create one; after
                // that it only flips the lock.
                if (!lockSet)
                    openPasswordScreen();
                else
                    togglePasswordLock();
            }
        });
        pwdChangeRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the password is allowed only while a password exists and the lock is
                // on.
                if (lockSet && locked) {
                    openPasswordScreen();
                }
            }
        });
        moreRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeveloperPage();
            }
        });
        shareRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });
        ussdRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ussdEnabled = !ussdEnabled;
                ussdCheck.setChecked(ussdEnabled);
                prefs.putBoolean("isussd", ussdEnabled);
            }
        });
        excludeRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(MainActivity.this, BlockActivity.class));
                } catch (Exception e) {
                }
            }
        });
        pwdBgRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackgroundChange(false);
            }
        });
        callBgRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackgroundChange(true);
            }
        });

        // Initial label color follows the stored lock state; togglePasswordLock recomputes it.
        pwdChangedText.setTextColor(resolveTextColor());
        ((TextView) findViewById(R.id.tv_exclude_hint))
                .setText(Html.fromHtml(getResources().getString(R.string.exclude_hint)));
    }

    /**
     * The main toggle drives outgoing as well: both widgets, both preference keys and both fields
     * get the same value. With permission missing on API 23+, it marks a pending request and asks
     * again, and the grant callback calls setMainEnabled(!mainEnabled) to finish.
     */
    private void setMainEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || areAllPermissionsGranted(MainActivity.this, PHONE_PERMISSIONS)) {
            mainCheck.setChecked(enabled);
            switchOut.setChecked(enabled);
            prefs.putBoolean("enable_main", enabled);
            prefs.putBoolean("enable_outgoing", enabled);

            mainEnabled = enabled;
            outgoingEnabled = enabled;
            mainState = enabled;
            // Turning on routes incoming through the warning and overlay check, which toggle it;
            // turning off disables incoming directly, and setIncomingEnabled then re-derives the
            // main switch.
            if (supported) {
                if (enabled)
                    showIncomingWarning();
                else
                    setIncomingEnabled(enabled);
            }
        } else {
            this.pendingPermissionRequest = true;
            requestCallPermission();
        }
    }

    /**
     * Returns the theme's textColor while the lock is on and gray while it is off; a zero value or
     * an exception falls through to a fixed dark color when locked, gray otherwise.
     */
    private int resolveTextColor() {
        int color = Color.GRAY;
        try {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
            int textColor = typedValue.data;
            // A resolved value of zero is treated as unresolved.
            if (textColor != 0)
                return locked ? textColor : Color.GRAY;
        } catch (Exception e) {
        }
        // fallback when the theme attribute can't be resolved
        return locked ? Color.parseColor("#212121") : color;
    }

    /**
     * Storage permission is checked only from API 23; before that the chooser opens directly.
     * forCall picks which background ChangeBg edits.
     */
    private void requestBackgroundChange(final boolean forCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            openBackgroundChooser(forCall);
        else
            checkPermissions(STORAGE_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    openBackgroundChooser(forCall);
                }

                @Override
                public void onDenied() {
                    AppUtils.showToast(MainActivity.this, "Permission denied");
                }
            });
    }

    private void openPasswordScreen() {
        Intent pwdIntent = new Intent(this, PasswordActivity.class);
        // 1234 is matched in onActivityResult to apply the password result.
        startActivityForResult(pwdIntent, 1234);
    }

    /**
     * Keeps the main checkbox consistent: off when both directions are off, on when either is on
     * while it is unchecked, otherwise nothing is written. Example: incoming true, outgoing false,
     * checkbox unchecked gives main true, stored under enable_main.
     */
    private void syncMainSwitch() {
        if (!incomingEnabled && !outgoingEnabled)
            mainEnabled = false;
        else if (!mainCheck.isChecked())
            mainEnabled = true;
        else return;

        mainCheck.setChecked(mainEnabled);
        prefs.putBoolean("enable_main", mainEnabled);
    }

    private void showAboutDialog() {
        Dialog aboutDialog = new Dialog(this);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.about);
        // A transparent window background leaves only the about layout's own drawing visible.
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.show();
    }

    private void shareApp() {
        String uri = "https://play.google.com/store/apps/details?id="
                + getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.SUBJECT", getTitle().toString() +
                " (Open it in Google Play Store to Download the Application)");
        shareIntent.putExtra("android.intent.extra.TEXT", uri
                + "\n (Open it in Google Play Store to Download the Application)");
        // The chooser lets the user pick the target app each time.
        MainActivity.this.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    private void openDeveloperPage() {
        try {
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
                    .parse("market://search?q=pub:Example+Developer")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the Facebook app first, choosing the URI form by its installed version code; if the
     * app is missing, versionCode stays 0 and the older page URI is used.
     */
    private void openFacebookPage() {
        String id = "examplepage";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            try {
                intent.setPackage("com.facebook.katana");
                int versionCode = 0;
                try {
                    versionCode = getPackageManager()
                            .getPackageInfo("com.facebook.katana", 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Version codes at or above this value get the facewebmodal link wrapping the
                // mobile page URL.
                if (versionCode >= 3002850)// newer versions of fb app
                    intent.setData(Uri.parse("fb://facewebmodal/f?href="
                            + "http://m.facebook.com/" + id));
                else //old versions of fb app
                    intent.setData(Uri.parse("fb://page/" + id));
                startActivity(intent);
            } catch (Exception e) { //open in default browser
                startActivity(intent.setData(Uri.parse("http://m.facebook.com/" + id)));
            }
        } catch (Exception e) {
            showToast("Application not installed!");
        }

    }

    /**
     * Builds a feedback mail with device build fields and memory figures placed after blank lines
     * left for the user's text; message/rfc822 asks for mail-capable handlers.
     */
    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"developer@mail.example"});
        String subject = getResources().getString(R.string.subject_feedback);
        StringBuilder body = new StringBuilder("Tell us about your opnion , comments, suggestion, or new feature request \n");
        body.append(
                "\n\n\n\n\n\n\n Device Name: " + Build.DEVICE
                        + "\nDevice Manufacture: " + Build.MANUFACTURER
                        + "\nDevice Model: " + Build.MODEL
                        + "\nAndroid Version: " + Build.VERSION.RELEASE
                        + "\nSDK Version" + Build.VERSION.SDK_INT
        ).append(getDeviceInfo());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
        // Without any mail client startActivity throws, and the toast explains it.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            showToast("There are no email clients installed.");
        }
    }

    /**
     * Reads the first line of /proc/meminfo as text, system memory from ActivityManager and heap
     * figures from Runtime, dividing byte counts by 1024 into KB. Example: availMem of 3,145,728
     * bytes becomes 3072 KB.
     */
    private String getDeviceInfo() {
        String result;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Fallback text reported if /proc/meminfo can't be read.
        result = "null ";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read; in /proc/meminfo it holds the total memory entry.
            result = reader.readLine();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        long availableMemory = info.availMem / 1024;
        long thresholdMemory = info.threshold / 1024;
        long freeSize = (Runtime.getRuntime().freeMemory()) / 1024;
        long allocatedSize = Runtime.getRuntime().totalMemory() / 1024;
        long maxheapsize = Runtime.getRuntime().maxMemory() / 1024;
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("\nTotal Memory is ").append(result);
        deviceInfo.append("\nAvailable Memory is ").
                append(String.valueOf(availableMemory)).append("KB");
        deviceInfo.append("\n Threshold hp size ").
                append(thresholdMemory).append("KB");
        deviceInfo.append("\nTotal heap Memory").
                append(String.valueOf(maxheapsize)).append("KB");
        deviceInfo.append("\n Available heap size ").
                append(allocatedSize).append("KB");
        deviceInfo.append("\n Free Heap size ").
                append(String.valueOf(freeSize)).append("KB");
        return deviceInfo.toString();
    }

    /**
     * Flips the lock and keeps checkbox, preference, the change-password label's enabled state and
     * its color in step.
     */
    private void togglePasswordLock() {
        locked = !locked;
        pwdEnableCheck.setChecked(locked);
        prefs.putBoolean("islock", locked);
        pwdChangedText.setEnabled(locked);
        pwdChangedText.setTextColor(resolveTextColor());
    }


    /**
     * Does nothing below API 23, leaving permissionGranted at false.
     */
    private void requestReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions(ALL_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    permissionGranted = true;
                }

                @Override
                public void onDenied() {
                    permissionGranted = false;
                }
            });
    }

    /**
     * On grant, a pending request replays the main toggle from the current field value; below API
     * 23 nothing is requested.
     */
    private void requestCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions(PHONE_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onGranted() {
                    permissionGranted = true;
                    if (pendingPermissionRequest)
                        setMainEnabled(!mainEnabled);
                }

                @Override
                public void onDenied() {
                    permissionGranted = false;
                }
            });
    }

    /**
     * The warning shows until the user accepts it once, which dialog_incoming records; after that,
     * taps go straight to the overlay check. Cancel leaves the flag unset, so the warning returns
     * next time.
     */
    private void showIncomingWarning() {
        boolean dialogShown = prefs.getBoolean("dialog_incoming", false);
        if (dialogShown)
            checkOverlayPermission();
        else {
            dialog = new DialogBuilder(this)
                    .setTitle("Enable incoming calls (beta)")
                    .setMessage("This is an experimental feature, it may be incompatible " +
                            "with your device and app may crash or your device misbehave with" +
                            " functionality during incoming call, if it works perfect with your device" +
                            " mail me at developer@mail.example, with subject SUPPORTED DEVICES, " +
                            "so we can add this to our supported device list. if there is any bug/issue/" +
                            "suggestion please don't hesitate and contact with us so we can improve our" +
                            " app.\n We have tested on Lolipop and Marshmallow devices, " +
                            "we hope it works well on Kitkat and older devices, thank you for using" +
                            " our app cheers!")
                    .setCancelable(true)
                    .setPositiveButton("ENABLE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkOverlayPermission();
                            prefs.putBoolean("dialog_incoming", true);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
            this.dialog.show();

        }
    }

    /**
     * Hashes ANDROID_ID with MD5 into 32 lowercase hex characters, two per byte; returns an empty
     * string if MD5 is unavailable.
     */
    public final String getDeviceIdHash() {
        String deviceIdHash = "";
        try {
            String deviceId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID
            );
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(deviceId.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0;
                 i < digest.length;
                 ++i) {
                String hexString = Integer.toHexString(digest[i] & 0xFF);
                // Pads single-digit bytes: 0x0A gives "a", stored as "0a", so each byte stays two
                // characters.
                while (hexString.length() < 2)
                    hexString = "0" + hexString;
                buffer.append(hexString);
            }
            deviceIdHash = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return deviceIdHash;
    }

    /**
     * Every path that holds overlay permission toggles incoming rather than setting it, so the
     * result depends on the current incomingEnabled.
     */
    public void checkOverlayPermission() {
        // From API 23, drawing over other apps needs explicit user consent. Without it, the user
        // is sent to settings, and the toggle happens in onActivityResult once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showToast(getResources().getString(R.string.screen_overlay));
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_REQUEST_CODE);
            } else
                setIncomingEnabled(!incomingEnabled);
        } else
            setIncomingEnabled(!incomingEnabled);

    }

    /**
     * Handles the two result requests this screen starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful password screen, lockSet is reloaded and locked is forced false, so
        // the toggle always ends with the lock on. Example: locked true becomes false, then
        // togglePasswordLock flips it to true.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            // If prefs is not yet set, it is built from the application context.
            if (prefs == null)
                prefs = new PrefsStore(getApplicationContext());
            lockSet = prefs.getBooleanOrFalse("islock_set");
            if (locked)
                locked = false;
            togglePasswordLock();
        } else if (requestCode == OVERLAY_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(this)) {
            setIncomingEnabled(!incomingEnabled);
        }
    }

    /**
     * A loaded interstitial is shown and the activity finishes; otherwise, or with no ad, back
     * behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                this.finish();
            } else super.onBackPressed();
        } else super.onBackPressed();
    }
}
