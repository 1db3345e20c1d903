package com.obnerel.intranet.client.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.web.IntranetUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.resources.language.I18n;

/** The state of one browser tab: history, the pending request and the
 *  parsed current page. No widgets. */
final class Tab {

    /** After this many milliseconds the lookup counts as failed. */
    static final long TIMEOUT_MS = 5000;

    /** The device the tab's requests are sent for. */
    private final Device device;

    /** Empty by default. Every request of the tab carries it. */
    final String scope;

    /**
     * History of canonical urls; index -1 means no entry yet, and after the first navigate it is
     * always a valid position.
     */
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    WebPage page;
    /**
     * Id of the pending request, 0 when none; loading() and received() both rely on 0 meaning
     * nothing is awaited.
     */
    private int waiting;
    private boolean waitingIsAction;
    private long sentAt;
    int scroll;

    /** Feedback from the last action; the kind defaults to "info".
     *  Cleared with the next load. */
    String noticeText;
    String noticeKind;
    long noticeAt;

    /** Stays on screen this many milliseconds. */
    private static final long NOTICE_MS = 8000;

    Tab(Device device, String url) {
        this(device, "", url);
    }

    Tab(Device device, String scope, String url) {
        this.device = device;
        this.scope = scope;
        navigate(url);
    }

    String url() {
        return index >= 0 ? history.get(index) : "";
    }

    boolean loading() {
        return waiting != 0;
    }

    /** Milliseconds since the last request was sent. */
    long loadingFor() {
        return Util.getMillis() - sentAt;
    }

    /** The page's title, or the loading text while there is no page yet
     *  or a navigation is running; a running action keeps the title. */
    String title() {
        if (page == null || (loading() && !waitingIsAction)) {
            return I18n.get("intranet.browser.loading");
        }
        return page.title;
    }

    boolean canBack() {
        return index > 0;
    }

    boolean canForward() {
        return index < history.size() - 1;
    }

    /** Canonicalises the url, drops the forward history and loads it. */
    void navigate(String url) {
        String canonical = IntranetUrl.canonical(url);
        if (canonical != null) {
            url = canonical;
        }
        // Drops every entry after the current one, so going back and then navigating discards the
        // old forward path.
        while (history.size() > index + 1) {
            history.removeLast();
        }
        history.add(url);
        index = history.size() - 1;
        load();
    }

    void back() {
        if (canBack()) {
            index--;
            load();
        }
    }

    void forward() {
        if (canForward()) {
            index++;
            load();
        }
    }

    /** Loads the current url again. */
    void reload() {
        load();
    }

    private void load() {
        waiting = PageClient.request(this, device, scope, url());
        waitingIsAction = false;
        sentAt = Util.getMillis();
        // Only loads clear the notice; an action keeps the previous one until its own response
        // arrives.
        noticeText = null;
    }

    /** Runs a button action against the current page, a no-op while
     *  another load is running. */
    void action(String action, Map<String, String> fields) {
        // Only one request is tracked at a time, so a second one would make the first response
        // look stale.
        if (loading()) {
            return;
        }
        waiting = PageClient.action(this, device, scope, url(), action, fields);
        waitingIsAction = true;
        sentAt = Util.getMillis();
    }

    /** Consumes a response, responses to other requests are dropped.
     *  An action that updates the same page keeps the scroll position. */
    void received(PagePayload payload) {
        // Responses to superseded or forgotten requests carry an older id and are ignored.
        if (payload.request() != waiting) {
            return;
        }
        boolean action = waitingIsAction;
        waiting = 0;
        // An action answered with a new url but no page leaves history unchanged.
        if (!payload.url().isEmpty() && !payload.url().equals(url())) {
            if (action && !payload.page().isEmpty()) {
                // an action that leads elsewhere becomes a new history entry
                while (history.size() > index + 1) {
                    history.removeLast();
                }
                history.add(payload.url());
                index = history.size() - 1;
            } else if (!action) {
                // a redirect replaces the current entry
                history.set(index, payload.url());
            }
        }
        if (!payload.page().isEmpty()) {
            try {
                JsonObject page = JsonParser.parseString(payload.page()).getAsJsonObject();
                // Computed before replacing the page: an action that moved to a new url compares
                // the old page's url against the new current url, so it counts as not the same and
                // the scroll resets.
                boolean same = this.page != null && this.page.url.equals(url());
                this.page = new WebPage(url(), page);
                if (!action || !same) {
                    scroll = 0;
                }
            } catch (RuntimeException e) {
                // The error page takes the current url, so its retry button reloads that entry.
                page = error("intranet.browser.error.broken");
            }
        }
        if (!payload.notice().isEmpty()) {
            try {
                JsonObject notice = JsonParser.parseString(payload.notice()).getAsJsonObject();
                notice(WebPage.text(notice.get("text")),
                        notice.has("kind") ? notice.get("kind").getAsString() : "info");
            } catch (RuntimeException ignored) {
                // a broken notice leaves the last one untouched
            }
        }
    }

    void notice(String text, String kind) {
        this.noticeText = text;
        this.noticeKind = kind;
        this.noticeAt = Util.getMillis();
    }

    boolean noticeVisible() {
        return noticeText != null && Util.getMillis() - noticeAt < NOTICE_MS;
    }

    /** Called every tick: a lookup hanging too long becomes an error. */
    void tick() {
        // Strictly more than TIMEOUT_MS, e.g. a request sent at 1000 times out on the first tick
        // after 6000.
        if (waiting != 0 && loadingFor() > TIMEOUT_MS) {
            boolean action = waitingIsAction;
            waiting = 0;
            if (action) {
                // keeping the page, a timeout is a notice, not a page
                notice(I18n.get("intranet.browser.error.timeout"), "error");
            } else {
                this.page = error("intranet.browser.error.timeout");
                scroll = 0;
            }
        }
    }

    /** A generated error page with a retry button, rendered like any page. */
    private WebPage error(String messageKey) {
        String url = url();
        JsonObject json = Page.builder(PageText.translatable("intranet.web.error.title"))
                .heading(PageText.translatable("intranet.browser.error.heading"))
                .text(PageText.translatable(messageKey))
                .text(PageText.literal(IntranetUrl.display(url)), "muted")
                .button(PageText.translatable("intranet.browser.retry"), url)
                .build()
                .json();
        return new WebPage(url, json);
    }

    /** The tab is going away, nothing may arrive afterwards. */
    void closed() {
        PageClient.forget(this);
        // Keeps loading() false, so a closed tab never shows a spinner or times out.
        waiting = 0;
    }
}
