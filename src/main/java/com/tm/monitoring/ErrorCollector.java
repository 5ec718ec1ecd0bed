/*
 * Counts exceptions by where they arose in code whose class name contains "com.tm." and writes the
 * counts into a brace-delimited report. record keys an exception by the first such stack frame and
 * keeps at most ten distinct keys. appendTo writes them all and then empties the collection, so
 * each report covers only errors recorded since the previous call.
 */
package com.tm.monitoring;

import com.tm.util.Logger;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class ErrorCollector
{
    private final static Object lock = new Object();
    private static String packagePrefix = "com.tm.";
	/**
	 * True whenever the runtime simple name of this class is not "TMErrors"; it picks the section
	 * tag written in appendTo.
	 */
	private boolean obfuscated = false;

    private final HashMap<String, Map.Entry<String, Integer>> errors = new HashMap<>(10);

    public ErrorCollector()
    {
		obfuscated = !this.getClass().getSimpleName().equals("TMErrors");
    }

    public void record(Exception e) {
		Logger.logError("RO.TMErrors", e);
        try {
            synchronized (lock) {
            // Read once before the loop; it decides whether a new key may still be added.
            int error_count = errors.size();

            StackTraceElement[] stack_trace = e.getStackTrace();
            if (stack_trace == null) {
				return;
			}

            for (StackTraceElement element : stack_trace) {
                String className = element.getClassName();

                // indexOf matches the prefix anywhere in the class name, not only at its start.
                if (className == null || className.indexOf(packagePrefix) < 0) continue;

				String key = element.getFileName() + "#" + className + "#" + element.getMethodName() + "#" + e.getClass().getName() + "#" + element.getLineNumber();
				String description = e.toString();

                Map.Entry<String, Integer> entry = errors.get(key);

                // Limit the number of distinct saved errors to 10
                Integer errorCount = null;
                if (entry != null) {
                    errorCount = entry.getValue();
                }

                // With ten keys stored, a new key is dropped, while an existing key still has its
                // count raised.
                if (errorCount == null && error_count >= 10) {
                    return; // Drop errors
                }

                int newCount = 1;
                if (errorCount != null) {
                    newCount = errorCount + 1;
                }

                if (entry != null) {
                    entry.setValue(newCount); // Update entry
                } else {
                    // The description comes from the first occurrence; later occurrences only
                    // raise the count.
                    entry = new AbstractMap.SimpleEntry<>(description, newCount); // New entry
                }

                synchronized (lock) {
                    errors.put(key, entry);
                }

                // Only the first matching frame is counted for an exception.
                break;
            }
            }
        } catch (Exception ex) {
            Logger.logError("TMErrors", ex, "Could not collect error: ");
        }
    }

	public void appendTo(StringBuilder builder) {
		synchronized (lock) {
            if (errors.size() > 0) {
				builder.append(this.obfuscated ? "exception_obfuscated" : "exception");
                builder.append("{");

				for (Map.Entry<String, Map.Entry<String, Integer>> error : errors.entrySet()) {
					builder.append("e{");
					builder.append(error.getKey());
					builder.append("#");
					builder.append(error.getValue().getValue());
					builder.append("#");
					builder.append(error.getValue().getKey());
					builder.append("}");
                }
                builder.append("}");
            }

            // Clears even when nothing was written.
            errors.clear();
        }
    }
}
