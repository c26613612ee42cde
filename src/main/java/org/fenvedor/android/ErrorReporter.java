package org.fenvedor.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Classifies online failures and files technical error reports as JSON files. */
final class ErrorReporter {
    /** Told the event id once a report has been written. */
    interface TechnicalErrorListener {
        void onTechnicalError(String eventId);
    }

    /**
     * Null until init runs; a report made before then writes no file and never calls its listener.
     */
    private static volatile File reportDirectory;
    private static volatile String release;

    private ErrorReporter() {}

    static void init(File directory, String releaseName) {
        reportDirectory = new File(directory, "reports");
        release = releaseName;
    }

    /** Codes for failures that carry none of their own. */
    static String errorCode(Throwable error) {
        // SocketTimeoutException is itself an IOException, so this test must come first or
        // timeouts would read as connect_failed.
        if(error instanceof SocketTimeoutException) return "timeout";
        if(error instanceof IOException) return "connect_failed";
        return "internal_error";
    }

    /**
     * A 4xx is the user's own to fix (a wrong password, a taken email), so it files no report.
     */
    static String httpErrorCode(int status) {
        if(status >= 400 && status < 500) return null;
        if(status >= 500 && status < 600) return "server_error";
        // Everything outside 400 to 599, such as a 302 redirect, lands here.
        return "protocol_error";
    }

    /** Writes the report on a background thread; the listener hears only of a written report. */
    static void report(final String gameVersion, final String code,
                       final TechnicalErrorListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // One id names both the file and its event_id field, so the id the listener gets
                // finds the file.
                String eventId = UUID.randomUUID().toString();
                try {
                    JSONObject report = new JSONObject();
                    report.put("event_id", eventId);
                    report.put("time", System.currentTimeMillis());
                    report.put("release", release);
                    report.put("game_version", gameVersion);
                    report.put("code", code);
                    File directory = reportDirectory;
                    // A missing folder that cannot be made drops the report without a word.
                    if(directory == null || (!directory.isDirectory() && !directory.mkdirs()))
                        return;
                    OutputStream output =
                        new FileOutputStream(new File(directory, eventId + ".json"));
                    try {
                        output.write(report.toString().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        output.close();
                    }
                } catch(Exception failed) {
                    return;
                }
                // Runs on the report thread, not the caller's.
                listener.onTechnicalError(eventId);
            }
        }, "Poketic-Error-Report").start();
    }
}
