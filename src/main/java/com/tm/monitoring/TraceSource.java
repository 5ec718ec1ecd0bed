package com.tm.monitoring;

/**
 * Interface to describe a class that produces trace records.
 */
public interface TraceSource {
    /**
     * Interface that defines that object is able to write itself to a text buffer.
     */
    interface TextAppender {
        /**
         * Returns a builder rather than a String, so the caller can keep appending to the record
         * text.
         */
        StringBuilder formatText();
    }

    /**
     * Unique tag to identify the trace component that produced this trace records.
     */
    String getTag();

    /**
     * The version of the serialization, e.g. v{1}.
     */
    String getVersion();

    /**
     * The formatter of the log record, if any.
     */
    TextAppender getFormatter();
}
