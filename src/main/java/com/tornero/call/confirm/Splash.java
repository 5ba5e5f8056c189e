/*
 * Routes app start: with the lock flag set it opens PasswordActivity with the verify extra 897,
 * the value that puts that screen into VERIFY mode. Otherwise it opens MainActivity directly, and
 * in both cases it finishes itself.
 */
package com.tornero.call.confirm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tornero.util.PrefsStore;

public class Splash extends Activity {
    final int requestCode = 1234;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;

        PrefsStore prefs = new PrefsStore(this);

        // with a lock set, the PIN screen is shown first in verify mode
        if (prefs.getBooleanOrFalse("islock")) {
            intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("verify", 897);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
