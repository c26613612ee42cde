/*
 * Checks which exceptions and HTTP statuses map to which report code, where null means no report
 * is filed.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** Which failures file a report, and under which code. */
public class ErrorReporterTest {
    @Test public void failuresAreClassified() {
        assertEquals("timeout", ErrorReporter.errorCode(new SocketTimeoutException()));
        // ConnectException is an IOException but not a timeout, so it takes the second branch.
        assertEquals("connect_failed", ErrorReporter.errorCode(new ConnectException()));
        assertEquals("internal_error", ErrorReporter.errorCode(new IllegalStateException()));
        assertNull(ErrorReporter.httpErrorCode(409));
        assertEquals("server_error", ErrorReporter.httpErrorCode(503));
        // 302 is neither 4xx nor 5xx.
        assertEquals("protocol_error", ErrorReporter.httpErrorCode(302));
    }
}
