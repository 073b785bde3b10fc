/*
 * Log4j rewrite policy for events that carry a throwable. It appends an error code and the
 * throwable's message to the event text, and can optionally drop the throwable so no stack trace
 * is printed. Log4j creates it through createPolicy from the printStackTrace attribute and then
 * calls rewrite for each event. rewrite uses getCodedMessage to build the new text and copies
 * every other field of the event unchanged. Events without a throwable are returned as they are.
 */
package com.selrobex.drasator.logging;

import com.selrobex.drasator.ErrorCodes;
import com.drasator.ErrorCode;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A {@link RewritePolicy} for encoding errors during logging.
 * <p/>
 * If an {@link org.apache.logging.log4j.core.LogEvent} contains an exception, the {@link
 * ErrorEncodingPolicy} parses a Drasator error code from the exception and appends it,
 * together with the exception message or class name, to the {@code LogEvent} message.
 * <p/>
 * Optionally, the {@link #printStackTraces} flag can be set to {@code false}, which will stop
 * the logging of stack traces for {@code LogEvent}s at {@link Level#INFO} or a more severe
 * log-level.
 */
@Plugin(name = "ErrorRewritePolicy", category = "Core", elementType = "rewritePolicy", printObject = true)
public class ErrorEncodingPolicy implements RewritePolicy {

    /**
     * When false, the throwable is removed from events at INFO or more severe, which suppresses
     * their stack traces. It comes from the printStackTrace attribute and defaults to true.
     */
    private final boolean printStackTraces;

    private ErrorEncodingPolicy(boolean thePrintStackTraces) {
        printStackTraces = thePrintStackTraces;
    }

    @Override
    public LogEvent rewrite(LogEvent source) {
        Throwable aThrown = source.getThrown();
        if (aThrown == null) {
            return source;
        }
        // Example: a message "Query failed" with a throwable whose message is "timeout" becomes
        // "Query failed (error <formatted code>: timeout)".
        Message codedMessage = getCodedMessage(source.getMessage(), aThrown);
        // The builder starts from a copy of the source event, so only the message, and possibly
        // the throwable, differ from the original.
        Log4jLogEvent.Builder eventBuilder = new Log4jLogEvent.Builder(source).setMessage(codedMessage);
        // isMoreSpecificThan(INFO) holds for INFO, WARN, ERROR and FATAL. DEBUG and TRACE events
        // keep their throwable even when the flag is false.
        if (!printStackTraces && source.getLevel().isMoreSpecificThan(Level.INFO)) {
            eventBuilder = eventBuilder.setThrown(null);
        }
        return eventBuilder.build();
    }

    @Override
    public String toString() {
        return "ErrorEncodingPolicy";
    }

    private Message getCodedMessage(final Message baseMessage, final Throwable thrown) {
        // The original message is formatted first, so its own parameters are substituted before it
        // is embedded as a single argument.
        final String mStr = baseMessage.getFormattedMessage();
        final ErrorCode code = ErrorCodes.parseCode(thrown);
        if (thrown.getMessage() != null) {
            return new ParameterizedMessage("{} (error {}: {})", mStr, code.getFormattedString(), thrown.getMessage());
        }
        else {
            // A throwable with no message is named by its class instead, for example
            // "java.lang.NullPointerException".
            return new ParameterizedMessage("{} (error {}: {})", mStr, code.getFormattedString(), thrown.getClass().getName());
        }
    }

    @PluginFactory
    public static ErrorEncodingPolicy createPolicy(@PluginAttribute(value = "printStackTrace", defaultBoolean = true) boolean thePrintStackTraces) {
        return new ErrorEncodingPolicy(thePrintStackTraces);
    }
}
