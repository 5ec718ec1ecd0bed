package com.tm.monitoring;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception into the dump file, which is sent with the next start, and hands it
 * on to the handler that was installed before.
 */
class TMExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	TMExceptionHandler(final Thread.UncaughtExceptionHandler _previous) {
		previous = _previous;
	}

	@Override
	public void uncaughtException(final Thread _thread, final Throwable _ex) {
		final TMCoreMediator mediator = TMCoreMediator.getInstance();
		if (mediator != null) {
			final StringWriter trace = new StringWriter();
			_ex.printStackTrace(new PrintWriter(trace));
			mediator.writeDump(trace.toString().getBytes());
		}
		if (previous != null) previous.uncaughtException(_thread, _ex);
	}
}
