/*
 * Carries a page action's answer as one record whose kind says which other fields count. The two
 * factories leave page and url null, so a RELOAD or MESSAGE carries only the notice and its kind.
 */
package com.obnerel.intranet.api;

/**
 * What a {@link PageAction} answers with: a page, a redirect to another URL, a reload of the page
 * the action ran on, or only a notice. {@code notice} and {@code noticeKind} ("info", "success",
 * "warning" or "error") may be null; a null kind counts as "info".
 *
 * <p>The constructor serves {@link Kind#PAGE} (with {@code page}, which may be null to send only
 * the notice) and {@link Kind#REDIRECT} (with {@code url}; a redirect carries no notice).
 */
public record ActionResult(Kind kind, Page page, String url, PageText notice, String noticeKind) {

    /** How the server answers the action. */
    public enum Kind { PAGE, REDIRECT, RELOAD, MESSAGE }

    /** Rebuilds the page the action ran on and shows the notice over it. */
    public static ActionResult reload(PageText notice, String noticeKind) {
        return new ActionResult(Kind.RELOAD, null, null, notice, noticeKind);
    }

    /** Shows only the notice; the page stays as it is. */
    public static ActionResult message(PageText notice, String noticeKind) {
        return new ActionResult(Kind.MESSAGE, null, null, notice, noticeKind);
    }
}
