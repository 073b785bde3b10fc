/*
 * A logging sink with four severity levels, each taking one message string.
 */
package de.thetaphi.forbiddenapis;

public interface Logger {
    void error(String msg);
    void warn(String msg);
    void info(String msg);
    void debug(String msg);
}
