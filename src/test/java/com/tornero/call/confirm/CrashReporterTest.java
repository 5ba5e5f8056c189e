/*
 * Robolectric tests that raise a crash through the current default uncaught-exception handler and
 * then check crash_report.txt in the app's files folder. They expect that handler to be
 * CrashReporter, writing the report only while the privacy setting is on.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tornero.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File report = new File(app.getFilesDir(), "crash_report.txt");

    private void crash(String message) {
        // Calls the handler directly instead of throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    @Test
    public void crashIsWrittenWhileReportsAreOn() throws Exception {
        crash("first crash");
        // Nothing is set first, because an unset privacy key counts as on.
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("first crash"));
    }

    @Test
    public void nothingIsWrittenWhenReportsAreTurnedOff() {
        // Turned off before the crash, because the reporter reads the setting at crash time.
        new PrefsStore(app).putBoolean("privacy", false);
        crash("hidden crash");
        // Checks that no file is created at all, not merely that the file is empty.
        assertFalse(report.exists());
    }
}
