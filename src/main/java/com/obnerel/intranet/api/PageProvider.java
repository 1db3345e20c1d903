package com.obnerel.intranet.api;

/**
 * Builds one page per request through Page.builder.
 */
@FunctionalInterface
public interface PageProvider {
	/** Builds the page for a request. */
	Page build(PageRequest request);
}
