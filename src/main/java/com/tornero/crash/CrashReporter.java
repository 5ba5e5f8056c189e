/*
 * Chains a crash logger in front of whatever default uncaught-exception handler was installed
 * before it. Each uncaught throwable is first appended to a file as a stack trace and then passed
 * on to that earlier handler. init() captures the current default before replacing it, so calling
 * it twice would chain a second reporter and write every trace twice.
 */
package com.tornero.crash;

import android.app.Application;

import com.tornero.util.PrefsStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to crash_report.txt in the app's files folder
 * while the crash-report setting "privacy" is on (the default), then hands the crash on to the
 * handler that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Application application;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(Application application, Thread.UncaughtExceptionHandler previous) {
        this.application = application;
        this.previous = previous;
    }

    public static void init(Application application) {
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(application, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The setting is read fresh on every crash, so turning it off takes effect without
        // reinstalling the handler. A missing key counts as on.
        if (new PrefsStore(application).getBoolean("privacy", true)) {
            File report = new File(application.getFilesDir(), "crash_report.txt");
            // The true flag appends, so each crash adds to the reports already in the file instead
            // of replacing them.
            try (PrintWriter writer = new PrintWriter(new FileWriter(report, true))) {
                throwable.printStackTrace(writer);
            } catch (IOException e) {
                // nothing more can be done while the app is crashing
            }
        }
        // previous is null when no default handler existed at init time. The crash then ends here,
        // after the report has been written.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
