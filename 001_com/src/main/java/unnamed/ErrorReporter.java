/*
 * Turns caught throwables into reports. Each report overload except the PlayerError one fills in
 * defaults and funnels into send, which asks the shared ReportGate for permission under the
 * current report settings, builds an ErrorReport with the serialized stack trace and submits it.
 * The PlayerError overload follows the same gate pattern but builds a ResourceLoadReport. Both
 * paths do nothing while disabled is set, call gate.release after the permission check whether or
 * not it allowed the report, and log any failure inside them instead of throwing it.
 */
package unnamed;

import android.net.Uri;

public final class ErrorReporter {

    /**
     * Captured when the class initializes and consulted on every report for the gate's settings.
     */
    private static SettingsManager settings = SettingsManager.getInstance();

    private static boolean disabled;

    public static void report(String message, Throwable throwable) {
        ErrorReporter.reportInternal(
            message,
            null,
            null,
            throwable
        );
    }

    public static void report(
        String reportOrigin,
        ErrorCategory category,
        Throwable throwable
    ) {
        ErrorReporter.reportInternal(
            reportOrigin,
            category,
            null,
            throwable
        );
    }

    public static void report(
        String reportOrigin,
        ErrorCategory category,
        ReportSource source,
        Boolean enabled,
        Throwable throwable
    ) {
        // reportOrigin goes into the report's message field, while send stores its second
        // argument, null here, as the origin.
        ErrorReporter.send(
            reportOrigin,
            null,
            category,
            source,
            enabled,
            null,
            throwable
        );
    }

    public static void report(
        String reportOrigin,
        String wrapper,
        ErrorCategory category,
        Throwable throwable
    ) {
        ErrorReporter.send(
            reportOrigin,
            wrapper,
            category,
            null,
            null,
            null,
            throwable
        );
    }

    public static void report(
        String message,
        String wrapper,
        ErrorCategory category,
        ReportSource source,
        Throwable throwable
    ) {
        ErrorReporter.send(
            message,
            wrapper,
            category,
            source,
            null,
            null,
            throwable
        );
    }


    public static void report(
        String message,
        ErrorCategory category,
        ReportSource source,
        Throwable throwable
    ) {
        ErrorReporter.reportInternal(
            message,
            category,
            source,
            throwable
        );
    }

    public static void report(
        String message,
        RtbResponse ad,
        AdRequest request,
        Throwable throwable
    ) {
        // request.source is read before send's try block, so this overload needs a non-null
        // request; the ad goes in as the report details.
        ErrorReporter.send(
            message,
            "RTB",
            ErrorCategory.AD_REQUEST,
            request.source,
            null,
            ad,
            throwable
        );
    }

    public static void report(
        String message,
        ReportDetails details,
        Throwable throwable
    ) {
        // RTB-category reports go out with enabled set to false and no source.
        ErrorReporter.send(
            message,
            "RTB",
            ErrorCategory.RTB,
            null,
            false,
            details,
            throwable
        );
    }

    public static void report(PlayerError format, Uri uri, ErrorCategory category) {
        if (ErrorReporter.disabled) {
            return;
        }
        try {
            ReportGate gate = ReportGate.getInstance();
            if (gate.isAllowed(ErrorReporter.settings.getReportSettings(true, true), ReportKind.RESOURCE_LOAD, ReportEvent.REPORT)) {
                ResourceLoadReport report = new ResourceLoadReport();
                report.category = category;
                report.format = format;
                report.source = null;
                report.enabled = null;
                report.uri = uri;

                report.submit();
            }
            gate.release(ReportKind.RESOURCE_LOAD, ReportEvent.REPORT);
        } catch (Throwable throwable) {
            Log.error("ErrorReportingHelper.report", throwable);
        }
    }

    private static void reportInternal(
        String message,
        ErrorCategory category,
        ReportSource source,
        Throwable throwable
    ) {
        ErrorReporter.send(
            message,
            null,
            category,
            source,
            null,
            null,
            throwable
        );
    }

    private static void send(
        String message,
        String service,
        ErrorCategory category,
        ReportSource source,
        Boolean enabled,
        ReportDetails details,
        Throwable throwable
    ) {
        if (ErrorReporter.disabled) {
            return;
        }
        try {
            ReportGate gate = ReportGate.getInstance();
            // The ERROR kind is gated separately from RESOURCE_LOAD, which the PlayerError
            // overload uses.
            if (gate.isAllowed(ErrorReporter.settings.getReportSettings(true, true), ReportKind.ERROR, ReportEvent.REPORT)) {
                ErrorReport report = new ErrorReport();
                report.category = category;
                report.details = details;
                report.enabled = enabled;
                // The type is fixed, so reports differ only by category, message, origin and stack
                // trace.
                report.type = "UNKNOWN_EXCEPTION";
                report.origin = service;
                report.source = source;
                report.message = message;
                report.stackTrace = ThrowableSerializer.serialize(throwable);

                report.submit();
            }
            gate.release(ReportKind.ERROR, ReportEvent.REPORT);
        } catch (Throwable throwable2) {
            Log.error("ErrorReportingHelper.report", throwable2);
        }
    }
}
