package com.mivaria.lib.libussd;

/**
 * Keeps a runtime failure from escaping an accessibility callback.
 *
 * Whatever was thrown is recorded, and a running session is failed.
 */
final class EventBoundary {

    private EventBoundary() {}

    static void run(Runnable body) {
        try {
            body.run();
        } catch (RuntimeException error) {
            ErrorReporter.record(error, "Accessibility event");
            failSession();
        }
    }

    private static void failSession() {
        IUSSDController controller = USSDManager.controllerInstance;
        // With no controller or no running session, the failure is only recorded.
        if (controller == null || !controller.isRunning()) {
            return;
        }
        try {
            controller.sessionFailed(USSDManager.SERVICE_FAILED_MESSAGE);
        } catch (RuntimeException alsoFailed) {
            ErrorReporter.record(alsoFailed, "Failing the session");
        }
    }
}
