package com.pm.api;

/**
 * A host's logger: registerLogger hands it the SDK's log entries.
 */
public interface Logger {
    void info(String msg);

    void error(Throwable t);
}
