package com.obnerel.intranet.api;

/**
 * Server-side handler named by buttons and reel done targets.
 */
@FunctionalInterface
public interface PageAction {
	/** Runs the action for a request and returns its result. */
	ActionResult run(PageRequest request);
}
