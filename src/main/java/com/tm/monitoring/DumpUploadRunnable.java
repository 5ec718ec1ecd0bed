/*
 * Uploads the stored crash dump, deletes the dump file whether or not sending succeeded, then
 * installs the given handler for uncaught exceptions.
 */
package com.tm.monitoring;

class DumpUploadRunnable implements Runnable {

	final TMCoreMediator mediator;
	final TMExceptionHandler handler;
	
	DumpUploadRunnable(final TMCoreMediator _mediator, final TMExceptionHandler _handler) {
		mediator = _mediator;
		handler = _handler;
	}
	
	@Override
	public void run() {
		mediator.submitDump();
		mediator.removeDump();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
} // end of class DumpUploadRunnable
