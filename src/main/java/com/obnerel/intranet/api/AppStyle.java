package com.obnerel.intranet.api;

/**
 * A full skin for an app window, its pages and its messenger, in place of the app's
 * {@link IntranetApp.Look}. Colours are ARGB. {@code squareCorners} draws the window without
 * rounding, {@code lock} puts a padlock after the title. {@code title} replaces the app name in the
 * title bar, {@code subtitle} goes beside it, {@code chatFooter} is a strip under an open chat and
 * {@code emptyChat} the line shown while no chat is open; each of these texts may be null.
 */
public record AppStyle(int background, int surface, int accent, int line, int danger, int text, int muted,
                       boolean squareCorners, boolean lock,
                       PageText title, PageText subtitle, PageText chatFooter, PageText emptyChat) {}
