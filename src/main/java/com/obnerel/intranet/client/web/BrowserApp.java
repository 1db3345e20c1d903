/*
 * Runs a tabbed browser window: it keeps a list of tabs with one active index, paints a tab strip,
 * a toolbar with an address bar and the active tab's page, and turns mouse, scroll and key input
 * into tab actions. Each paint writes the hit boxes into fields, and the click handlers then test
 * against those boxes, so clicks always follow the layout of the latest frame. Keyboard focus sits
 * either in the address field or in one in-page field that a page claims through the host
 * callback; typing goes to whichever holds it. On a phone, the tab count, [+] and close move into
 * the window title through the nav methods.
 */
package com.obnerel.intranet.client.web;

import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.TextField;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.web.IntranetUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * The browser window, which manages its own {@link Tab}s. The window body is
 * the active tab's page; chrome is the tab strip, then an address row (back ·
 * forward · reload · home · address bar · theme · more).
 *
 * <p>All rendering goes through {@link Ui}, so everything scales with the GUI
 * scale.
 */
public final class BrowserApp implements OsApp {

    // ---- chrome -----------------------------------------------------------

    private static final int STRIP = 0xFF202020;
    private static final int STRIP_BLUR = 0xFF2B2B2B;

    private static final int TOOLBAR = 0xFF2E2E2E;
    private static final int ICON = 0xFFE6E6E6;
    private static final int ICON_OFF = 0xFF6E6E6E;
    private static final int HOVER = 0x14FFFFFF;
    private static final int ACCENT = 0xFF4CC2FF;

    /**
     * Cap on open tabs, checked by newTab, by the strip's [+] when it is painted and clicked, and
     * by the mobile [+] when it is painted.
     */
    private static final int MAX_TABS = 12;

    private final OsContext os;
    /**
     * Never empty while the window is open: the constructor adds a start tab, and closeTab closes
     * the window instead of leaving the list empty.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Index of the shown tab; select clamps it into the list's range.
     */
    private int active;

    /**
     * Edit buffer for the address bar; focusAddress refills it from the active tab's url, so text
     * left behind after Escape is replaced on the next focus.
     */
    private final TextField address = new TextField(512);
    private boolean addressFocused;

    /** A focused in-page field (form, terminal prompt, note editor); mutually
     * exclusive with {@link #addressFocused}. {@link #pageFieldPage} guards
     * against the page rebuilding under an edit. */
    private TextField pageField;
    /**
     * The page that was current when pageField was focused; render drops the field once the tab's
     * page is a different object.
     */
    private WebPage pageFieldPage;
    /**
     * Callback the page supplied with the field; Enter passes the field's text to it.
     */
    private Consumer<String> pageEnter;
    /** Counts {@link WebPage.Host#focus} calls, so click handling can tell
     * whether the page's own click handler picked a field (whose enter handler
     * must not be wiped) or we may clear the focus. */
    private int focusCount;

    /**
     * Hit areas as [x0, y0, x1, y1]. tabBoxes and tabCloseBoxes share indexes: entry i in each
     * belongs to tab i.
     */
    private final List<int[]> tabBoxes = new ArrayList<>();
    private final List<int[]> tabCloseBoxes = new ArrayList<>();
    private int[] plusBox = new int[4];
    private int[] backBox = new int[4];
    private int[] forwardBox = new int[4];
    private int[] reloadBox = new int[4];
    private int[] homeBox = new int[4];
    private int[] addressBox = new int[4];
    private int[] starBox = new int[4];
    private int[] moreBox = new int[4];
    private int[] themeBox = new int[4];
    /**
     * The page viewport below the toolbar; keyPressed also uses its height to size the scroll
     * steps.
     */
    private int[] pageBox = new int[4];
    /** The notice bar's [x]; rebuilt every paint. */
    private int[] noticeClose = new int[4];

    public BrowserApp(OsContext os) {
        this.os = os;
        // Every window starts with one tab on the start page, which keeps the tab list non-empty
        // from the beginning.
        tabs.add(new Tab(os.device(), "intranet://start"));
    }

    @Override
    public String id() {
        return "web";
    }

    @Override
    public String title() {
        return I18n.get("intranet.browser.name");
    }

    @Override
    public ResourceLocation icon() {
        return OsApps.iconTexture("web");
    }

    @Override
    public float titleBarHeight() {
        return 40;
    }

    @Override
    public int background() {
        // Keyed on the loaded page's address, so the window colour does not change while the user
        // types a new url.
        return SiteThemes.theme(shown(tab())).bg();
    }

    // ---- expanded-mode mobile UI ------------------------------------------
    //
    // On a phone the chrome moves into the window title: a tab-count glyph on
    // the left, and the [+] and the active tab's close on the right.

    /** [x0][y0][x1][y1] of the tab-count glyph's hit area. */
    private int[] navCount = new int[4];
    /** The active tab's close. */
    private int[] navClose = new int[4];
    private int[] navPlus = new int[4];

    @Override
    public String mobileTitle() {
        return tab().title();
    }

    @Override
    public int navColor() {
        return TOOLBAR;
    }

    @Override
    public void renderNavButtons(Ui ui, int x0, int y0, int x1, int y1, int fg) {
        int n = tabs.size();
        // Reset on every paint, so a button that is not drawn this time keeps no position from an
        // earlier paint.
        navCount = new int[4];
        navClose = new int[4];
        navPlus = new int[4];
        float cy = (y0 + y1) / 2f;
        int bw = ui.px(36);
        int bh = ui.px(32);

        // Tab-count glyph: a rounded square outline with the count over it,
        // anchoring the left edge.
        if (n > 1) {
            // The glyph is drawn only with two or more tabs, vertically centred on the bar.
            navCount = new int[]{x0 + ui.px(8), Math.round(cy - bh / 2f), x0 + ui.px(8) + bw, Math.round(cy + bh / 2f)};
            if (ui.hover(navCount)) {
                ui.rect(navCount, ui.px(6), HOVER);
            }
            int s = ui.px(18);
            // Centres an s-sized square in the hit box: the box's midpoint minus half of s.
            int bx = (navCount[0] + navCount[2] - s) / 2;
            int by = Math.round(cy - s / 2f);
            ui.outline(bx, by, bx + s, by + s, ui.px(4), Math.max(1, ui.px(1.5f)), fg);
            String num = String.valueOf(n);
            ui.bold(num, bx + (s - ui.boldWidth(num, ui.p)) / 2f, ui.textTop(cy), fg, ui.p);
        }

        // Right edge: [+], then [close] to its left.
        int right = x1 - ui.px(8);
        // The [+] is laid out first from the right edge, and `right` moves past it. When the cap
        // is reached the close button takes the edge instead.
        if (n < MAX_TABS) {
            navPlus = new int[]{right - bw, Math.round(cy - bh / 2f), right, Math.round(cy + bh / 2f)};
            navIcon(ui, navPlus, "plus", cy, fg);
            right = navPlus[0];
        }
        // With a single tab there is no close on the phone bar.
        if (n > 1) {
            navClose = new int[]{right - bw, Math.round(cy - bh / 2f), right, Math.round(cy + bh / 2f)};
            navIcon(ui, navClose, "close", cy, fg);
        }
    }

    private static void navIcon(Ui ui, int[] box, String icon, float cy, int fg) {
        if (ui.hover(box)) {
            ui.rect(box, ui.px(6), HOVER);
        }
        int is = ui.px(16);
        ui.icon(icon, (box[0] + box[2] - is) / 2f, cy - is / 2f, is, fg);
    }

    @Override
    public boolean navClicked(Ui ui, int x, int y, int button) {
        if (button != 0) {
            return false;
        }
        if (Ui.inside(navCount, x, y)) {
            // Cycles through the tabs: with 3 tabs and active 2, (2 + 1) % 3 selects tab 0.
            select((active + 1) % tabs.size());
            return true;
        }
        if (Ui.inside(navClose, x, y)) {
            closeTab(active);
            return true;
        }
        if (Ui.inside(navPlus, x, y)) {
            newTab("intranet://start");
            // newTab's select clears addressFocused, so the address is focused only after the new
            // tab is active.
            focusAddress();
            return true;
        }
        return false;
    }

    private Tab tab() {
        return tabs.get(active);
    }

    /** The address a tab's theme and favicon key on — the loaded page, not the
     * last thing typed. */
    private static String shown(Tab t) {
        // Falls back to the tab's url while no page object exists yet.
        return t.page != null ? t.page.url : t.url();
    }

    // ---- scripted actions -------------------------------------------------

    /** Opens a new tab on the given url and makes it active; ignored at the tab
     * limit. */
    public void newTab(String url) {
        // At the cap the call does nothing, and the active tab stays unchanged.
        if (tabs.size() >= MAX_TABS) {
            return;
        }
        tabs.add(new Tab(os.device(), url));
        select(tabs.size() - 1);
    }

    /** Routes an action to the active tab. */
    public void action(String action, Map<String, String> params) {
        tab().action(action, params);
    }

    /** A page's in-app search: navigates the active tab to the results page
     * (no-op when the page has no search address). */
    public void search(String q) {
        WebPage page = tab().page;
        // The page decides the results address; a null page or a null address leaves the tab where
        // it is.
        String target = page == null ? null : page.searchAddress(q);
        if (target != null) {
            tab().navigate(target);
        }
    }

    /** Sets the active tab's scroll offset — render clamps it to the page's
     * actual height. */
    public void scrollTo(int pixels) {
        // Only negative values are clamped here; the upper bound waits for render, which knows the
        // page height.
        tab().scroll = Math.max(0, pixels);
    }

    public void open(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        // Typed text is turned into a full address first. If that address matches the current one,
        // the tab reloads rather than navigating.
        String target = IntranetUrl.fromTyped(url);
        if (target.equals(tab().url())) {
            tab().reload();
        } else {
            tab().navigate(target);
        }
        // Opening a page ends both kinds of editing, so no stale field keeps receiving keys.
        addressFocused = false;
        pageField = null;
    }

    private void select(int i) {
        // Clamps i into 0..size-1, and any focus is cleared because it belonged to the previous
        // tab.
        active = Math.max(0, Math.min(tabs.size() - 1, i));
        addressFocused = false;
        pageField = null;
    }

    /** Closes a tab; closing the last one closes the window. */
    private void closeTab(int i) {
        Tab t = tabs.remove(i);
        // The removed tab is told it closed before the active index is fixed up.
        t.closed();
        if (tabs.isEmpty()) {
            os.close(this);
            return;
        }
        // Keeps the same tab shown, or its left neighbour. With tabs A, B, C, active 2 and tab 1
        // closed, active becomes 1, which is still C. Closing the last tab while it is active
        // gives active 2, which is at or past the new size of 2, so active becomes 1.
        if (active > i || active >= tabs.size()) {
            active = Math.max(0, active - 1);
        }
        // Goes through select to clamp the index and to clear any focus.
        select(active);
    }

    private void focusAddress() {
        pageField = null;
        addressFocused = true;
        // Shows the address in its display form, the same text the unfocused bar paints.
        address.set(IntranetUrl.display(tab().url()));
        address.focus();
    }

    @Override
    public void closed() {
        // Window teardown passes closed() to each remaining tab.
        for (Tab t : tabs) {
            t.closed();
        }
    }

    @Override
    public void tick() {
        for (Tab t : tabs) {
            t.tick();
        }
    }

    /**
     * Callback handed to page.render and page.click. It lets a page open urls, fire actions on the
     * active tab, and claim keyboard focus for one of its fields.
     */
    private final WebPage.Host host = new WebPage.Host() {
        @Override
        public void open(String url) {
            BrowserApp.this.open(url);
        }

        @Override
        public void action(String action, Map<String, String> params) {
            BrowserApp.this.tab().action(action, params);
        }

        @Override
        public void focus(TextField field, Consumer<String> onEnter) {
            // Taking page focus clears the address focus, so only one field ever receives keys.
            addressFocused = false;
            pageField = field;
            pageFieldPage = tab().page;
            pageEnter = onEnter;
            // Bumped on each focus call; mouseClicked compares it across a page click.
            focusCount++;
            field.focus();
        }

        @Override
        public boolean focused(TextField field) {
            return pageField == field;
        }
    };

    // ---- OsApp body -------------------------------------------------------

    @Override
    public boolean renderTitleBar(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        // Both lists are rebuilt each paint, and titleBarClicked walks them by index.
        tabBoxes.clear();
        tabCloseBoxes.clear();
        int n = tabs.size();
        int left = x0 + ui.px(8);
        int plusW = ui.px(36);
        int avail = (x1 - left) - plusW - ui.px(8);
        // Tabs share the free width evenly, clamped between px(48) and px(240). With 600 px free
        // and 4 tabs, each gets 150; with 12 tabs the width stays at px(48) even if the strip
        // overflows.
        int tw = Math.max(ui.px(48), Math.min(ui.px(240), avail / n));
        int ty0 = y0 + ui.px(6);
        float r = ui.px(8);

        for (int i = 0; i < n; i++) {
            // Tabs start px(6) below the bar top and run to its bottom edge, so the active tab
            // joins the toolbar below it.
            int[] box = {left + i * tw, ty0, left + (i + 1) * tw, y1};
            tabBoxes.add(box);
            boolean act = i == active;
            boolean hover = ui.hover(box);
            if (act) {
                ui.rectTop(box[0], box[1], box[2], box[3], r, TOOLBAR);
            } else if (hover) {
                ui.rect(box[0] + ui.px(2), box[1] + ui.px(2), box[2] - ui.px(2), box[3] - ui.px(4),
                        ui.px(6), HOVER);
            } else if (i + 1 != active && i + 1 < n) {
                int sy = (box[1] + box[3]) / 2; // separator, suppressed beside active/hover
                ui.g.fill(box[2] - 1, sy - ui.px(8), box[2], sy + ui.px(8), 0x33FFFFFF);
            }

            Tab t = tabs.get(i);
            float cy = (box[1] + box[3]) / 2f;
            int is = ui.px(16);
            int ix = box[0] + ui.px(12);
            // The spinner replaces the favicon only once loadingFor() passes 150, so short loads
            // never show it.
            if (t.loading() && t.loadingFor() > 150) {
                spinner(ui, ix + is / 2f, cy, is / 2f);
            } else {
                // The page's own icon is used when its texture exists, otherwise the generic page
                // icon. Only a real page icon is drawn at full white.
                ResourceLocation icon = t.page != null && WebPage.hasTexture(t.page.icon)
                        ? t.page.icon : OsApps.iconTexture("page");
                ui.icon(icon, ix, cy - is / 2f, is, t.page != null && icon == t.page.icon ? 0xFFFFFFFF : 0xFFBDBDBD);
            }

            // Narrow inactive tabs hide their close button unless hovered, which leaves room for
            // the title.
            boolean showClose = act || hover || tw > ui.px(100);
            int cs = ui.px(24);
            int[] close = {box[2] - ui.px(6) - cs, Math.round(cy - cs / 2f), box[2] - ui.px(6), Math.round(cy + cs / 2f)};
            // A zero box is stored in place of a hidden close button so the indexes stay aligned
            // with tabBoxes.
            tabCloseBoxes.add(showClose ? close : new int[]{0, 0, 0, 0});

            int textEnd = showClose ? close[0] - ui.px(4) : box[2] - ui.px(8);
            int tx = ix + is + ui.px(10);
            // The title is skipped when fewer than px(8) remain for it.
            if (textEnd - tx > ui.px(8)) {
                ui.text(ui.fit(t.title(), textEnd - tx), tx, ui.textTop(cy),
                        act || focused ? 0xFFFFFFFF : 0xFFB0B0B0);
            }
            if (showClose) {
                if (ui.hover(close)) {
                    ui.rect(close, ui.px(4), 0x1FFFFFFF);
                }
                int ci = ui.px(12);
                ui.icon("close", close[0] + (cs - ci) / 2f, close[1] + (cs - ci) / 2f, ci, ICON);
            }
        }

        // "+" after the tabs — inert at MAX_TABS.
        int px0 = left + n * tw + ui.px(4);
        int ps = ui.px(28);
        float pcy = (ty0 + y1) / 2f;
        plusBox = new int[]{px0, Math.round(pcy - ps / 2f), px0 + ps, Math.round(pcy + ps / 2f)};
        if (tabs.size() < MAX_TABS) {
            if (ui.hover(plusBox)) {
                ui.rect(plusBox, ui.px(4), HOVER);
            }
            int pi = ui.px(14);
            ui.icon("plus", px0 + (ps - pi) / 2f, pcy - pi / 2f, pi, ICON);
        }
        return true;
    }

    /** A rotating ring of dots — the loading spinner. */
    private static void spinner(Ui ui, float cx, float cy, float rad) {
        // The angle offset is the current millisecond within each second, so the ring turns once
        // per second.
        long t = Util.getMillis();
        int dot = Math.max(2, ui.px(3));
        for (int k = 0; k < 8; k++) {
            double a = (k / 8.0 + (t % 1000) / 1000.0) * Math.PI * 2;
            float x = cx + (float) Math.cos(a) * (rad - dot);
            float y = cy + (float) Math.sin(a) * (rad - dot);
            // Dots fade in order: dot 0 has alpha 0x3C and dot 7 has 0x3C + 7 × 0x18 = 0xE4.
            int alpha = 0x3C + k * 0x18;
            ui.rect(Math.round(x - dot / 2f), Math.round(y - dot / 2f),
                    Math.round(x + dot / 2f), Math.round(y + dot / 2f), dot / 2f, (alpha << 24) | 0x4CC2FF);
        }
    }

    /**
     * Lays out one fixed-size button at x and returns its hit box. A disabled button skips the
     * hover highlight and draws its icon dimmed, but it still returns a box.
     */
    private int[] toolButton(Ui ui, int x, int y0, int y1, String icon, boolean enabled) {
        int bw = ui.px(36);
        int bh = ui.px(32);
        float cy = (y0 + y1) / 2f;
        int[] box = {x, Math.round(cy - bh / 2f), x + bw, Math.round(cy + bh / 2f)};
        if (enabled && ui.hover(box)) {
            ui.rect(box, ui.px(4), HOVER);
        }
        int is = ui.px(16);
        ui.icon(icon, x + (bw - is) / 2f, cy - is / 2f, is, enabled ? ICON : ICON_OFF);
        return box;
    }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        Tab tab = tab();
        // A rebuilt page invalidates an in-page field bound to the old one.
        if (pageField != null && pageFieldPage != tab.page) {
            pageField = null;
        }

        // ---- toolbar ----
        int tbH = ui.px(44);
        int ty1 = y0 + tbH;
        ui.g.fill(x0, y0, x1, ty1, TOOLBAR);
        ui.g.fill(x0, ty1 - 1, x1, ty1, 0xFF1A1A1A);

        int x = x0 + ui.px(8);
        backBox = toolButton(ui, x, y0, ty1, "back", tab.canBack());
        x = backBox[2] + ui.px(2);
        // Below px(620) of width, the forward and home buttons are omitted and their boxes are
        // zeroed.
        boolean narrow = (x1 - x0) < ui.px(620);
        if (narrow) {
            forwardBox = new int[]{0, 0, 0, 0};
        } else {
            forwardBox = toolButton(ui, x, y0, ty1, "forward", tab.canForward());
            x = forwardBox[2] + ui.px(2);
        }
        // While the tab is loading, this button shows the close icon; a click still goes to
        // tab.reload().
        reloadBox = toolButton(ui, x, y0, ty1, tab.loading() ? "close" : "reload", true);
        x = reloadBox[2] + ui.px(2);
        if (narrow) {
            homeBox = new int[]{0, 0, 0, 0};
            x += ui.px(6);
        } else {
            homeBox = toolButton(ui, x, y0, ty1, "home", true);
            x = homeBox[2] + ui.px(10);
        }

        // Right side: [more], and the dark/light toggle beside it.
        moreBox = toolButton(ui, x1 - ui.px(8) - ui.px(36), y0, ty1, "more", true);
        PageTheme theme = SiteThemes.theme(shown(tab));
        themeBox = toolButton(ui, moreBox[0] - ui.px(2) - ui.px(36), y0, ty1,
                theme.dark() ? "sun" : "moon", true);

        // ---- address bar ----
        int ah = ui.px(32);
        float acy = (y0 + ty1) / 2f;
        addressBox = new int[]{x, Math.round(acy - ah / 2f), themeBox[0] - ui.px(8), Math.round(acy + ah / 2f)};
        float ar = ah / 2f;
        boolean aHover = ui.hover(addressBox);
        // The focus ring is made by filling the accent colour, then a dark rect inset by b pixels.
        if (addressFocused) {
            ui.rect(addressBox, ar, ACCENT);
            int b = Math.max(2, ui.px(2));
            ui.rect(addressBox[0] + b, addressBox[1] + b, addressBox[2] - b, addressBox[3] - b,
                    ar - b, 0xFF1F1F1F);
        } else {
            ui.rect(addressBox, ar, aHover ? 0xFF262626 : 0xFF1F1F1F);
        }
        int is = ui.px(16);
        int ax = addressBox[0] + ui.px(14);
        ui.icon("info", ax, acy - is / 2f, is, 0xFFBDBDBD); // "info" doubles as the page glyph
        int ss = ui.px(28);
        starBox = new int[]{addressBox[2] - ui.px(4) - ss, Math.round(acy - ss / 2f), addressBox[2] - ui.px(4), Math.round(acy + ss / 2f)};
        if (ui.hover(starBox)) {
            ui.rect(starBox, ss / 2f, HOVER);
        }
        ui.icon("star", starBox[0] + (ss - is) / 2f, acy - is / 2f, is, 0xFFBDBDBD);
        int tx = ax + is + ui.px(12);
        // Address text runs from after the info glyph to px(6) before the star.
        int tw = starBox[0] - ui.px(6) - tx;
        if (addressFocused) {
            address.draw(ui, tx, acy, tw, 0xFFFFFFFF, true, "", 0xFF9A9A9A);
        } else {
            drawUrl(ui, IntranetUrl.display(tab.url()), tx, acy, tw);
        }

        // ---- page ----
        pageBox = new int[]{x0, ty1, x1, y1};
        int areaH = y1 - ty1;
        ui.clip(x0, ty1, x1, y1);
        // Set for the duration of the page paint so page code and drawNotice read the site's
        // theme; it is reset to LIGHT at the end.
        PageTheme.current = theme;
        ui.g.fill(x0, ty1, x1, y1, theme.bg());
        WebPage page = tab.page;
        if (page != null) {
            // Layout runs before the clamp, so scroll values from scrollTo, the END key or the
            // wheel are bounded here by the page height minus the visible area.
            page.layout(ui, x1 - x0);
            int max = Math.max(0, page.height() - areaH);
            tab.scroll = Math.max(0, Math.min(tab.scroll, max));
            // The page is drawn shifted up by the scroll offset, with ty1..y1 passed as the
            // visible band.
            page.render(ui, x0, ty1 - tab.scroll, x1 - x0, ty1, y1, host);
            if (max > 0) {
                int track = areaH - ui.px(8);
                // The thumb is sized to the visible fraction of the page, with a minimum of
                // px(32). With a track of 392 and a page 2.5 times the area, it is round(392 ×
                // 0.4) = 157.
                int thumb = Math.max(ui.px(32), Math.round(track * (areaH / (float) page.height())));
                int thumbY = ty1 + ui.px(4) + Math.round((track - thumb) * (tab.scroll / (float) max));
                int sw = ui.px(4);
                ui.rect(x1 - ui.px(4) - sw, thumbY, x1 - ui.px(4), thumbY + thumb, sw / 2f, theme.scrollbar());
            }
        }
        if (tab.loading() && tab.loadingFor() > 150) {
            int lw = (x1 - x0) / 3;
            long t = Util.getMillis() % 1200;
            // A third-width bar sweeps from fully left of x0 to x1 every 1200 ms. At t = 600 it
            // has covered half of (width + lw).
            int lx = x0 - lw + Math.round((x1 - x0 + lw) * (t / 1200f));
            ui.g.fill(Math.max(x0, lx), ty1, Math.min(x1, lx + lw), ty1 + Math.max(2, ui.px(2)), 0xFF0067C0);
        }
        // The notice bar floats over the page (never consuming page height).
        noticeClose = new int[]{0, 0, 0, 0};
        if (tab.noticeVisible()) {
            drawNotice(ui, tab, x0, ty1, x1);
        }
        ui.unclip();
        PageTheme.current = PageTheme.LIGHT;
    }

    /** The url with the {@code intranet://} scheme dimmed and the rest in
     * white. */
    private static void drawUrl(Ui ui, String url, int x, float cy, int w) {
        // The url is fitted first, so the dim split applies only when the fitted text still begins
        // with the scheme.
        String shown = ui.fit(url, w);
        float ty = ui.textTop(cy);
        if (shown.startsWith("intranet://")) {
            ui.text("intranet://", x, ty, 0xFF9A9A9A);
            ui.text(shown.substring("intranet://".length()),
                    x + ui.textWidth("intranet://"), ty, 0xFFFFFFFF);
        } else {
            ui.text(shown, x, ty, 0xFFFFFFFF);
        }
    }

    /** The site's notice bar: a tinted strip with an accent stripe, an info
     * glyph, the text, and a close that only hides it. */
    private void drawNotice(Ui ui, Tab tab, int x0, int y0, int x1) {
        int h = ui.px(40);
        int pad = ui.px(12);
        // Inset by pad on three sides from the top of the page area.
        int[] box = {x0 + pad, y0 + pad, x1 - pad, y0 + pad + h};
        ui.shadow(box[0], box[1], box[2], box[3], ui.px(6), ui.px(8), ui.px(2), 0.18f);
        ui.rect(box, ui.px(6), WebPage.noticeColor(tab.noticeKind));
        ui.rect(box[0], box[1], box[0] + ui.px(4), box[3], ui.px(2), WebPage.noticeAccent(tab.noticeKind));
        float cy = (box[1] + box[3]) / 2f;
        int is = ui.px(16);
        ui.icon("info", box[0] + ui.px(16), cy - is / 2f, is, WebPage.noticeAccent(tab.noticeKind));

        int cs = ui.px(28);
        noticeClose = new int[]{box[2] - ui.px(6) - cs, Math.round(cy - cs / 2f), box[2] - ui.px(6), Math.round(cy + cs / 2f)};
        if (ui.hover(noticeClose)) {
            ui.rect(noticeClose, ui.px(4), PageTheme.current.closeHover());
        }
        int ci = ui.px(12);
        ui.icon("close", noticeClose[0] + (cs - ci) / 2f, cy - ci / 2f, ci, PageTheme.current.closeIcon());

        // Text starts px(42) into the box, after the stripe and the glyph, and stops px(8) before
        // the close button.
        int tx = box[0] + ui.px(42);
        ui.text(ui.fit(tab.noticeText, noticeClose[0] - tx - ui.px(8)), tx, ui.textTop(cy), PageTheme.current.text());
    }

    /** Only the theme toggle has a tooltip. */
    @Override
    public String tooltip(Ui ui) {
        if (ui.hover(themeBox)) {
            // The label names the theme a click would switch to.
            return I18n.get(SiteThemes.isDark(shown(tab())) ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
        }
        return null;
    }

    /** Mouse-back / mouse-forward, shared by the strip and page handlers. */
    private boolean sideButton(int button) {
        if (button == 3) {
            tab().back();
            return true;
        }
        if (button == 4) {
            tab().forward();
            return true;
        }
        return false;
    }

    @Override
    public boolean titleBarClicked(Ui ui, int x, int y, int button) {
        // Side buttons are handled first, so they work anywhere on the strip.
        if (sideButton(button)) {
            return true;
        }
        for (int i = 0; i < tabBoxes.size(); i++) {
            if (!Ui.inside(tabBoxes.get(i), x, y)) {
                continue;
            }
            // Middle-click anywhere on a tab closes it; a left click closes it only on its close
            // box and otherwise selects it.
            if (button == 2 || (button == 0 && Ui.inside(tabCloseBoxes.get(i), x, y))) {
                closeTab(i);
            } else if (button == 0) {
                select(i);
            }
            return true;
        }
        if (button == 0 && tabs.size() < MAX_TABS && Ui.inside(plusBox, x, y)) {
            newTab("intranet://start");
            focusAddress();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // Side buttons navigate; any other non-left click is consumed without effect.
        if (sideButton(button)) {
            return true;
        }
        Tab tab = tab();
        if (button != 0) {
            return true; // swallow right/middle clicks in the page
        }

        // The star is excluded from the address hit area; a click on it falls through the checks
        // below.
        if (Ui.inside(addressBox, x, y) && !Ui.inside(starBox, x, y)) {
            if (!addressFocused) {
                focusAddress();
            }
            return true;
        }
        // Any other left click ends address editing before the checks below.
        addressFocused = false;

        if (Ui.inside(backBox, x, y)) {
            tab.back();
        } else if (Ui.inside(forwardBox, x, y)) {
            tab.forward();
        } else if (Ui.inside(reloadBox, x, y)) {
            tab.reload();
        } else if (Ui.inside(themeBox, x, y)) {
            SiteThemes.toggle(shown(tab));
        } else if (Ui.inside(homeBox, x, y)) {
            open("intranet://start");
        } else if (Ui.inside(noticeClose, x, y)) {
            tab.noticeText = null;
        } else if (Ui.inside(pageBox, x, y) && tab.page != null) {
            // A click that focuses no field drops the in-page field's focus.
            int before = focusCount;
            // The page origin is shifted up by scroll, matching the offset render used.
            tab.page.click(ui, pageBox[0], pageBox[1] - tab.scroll,
                    pageBox[2] - pageBox[0], x, y, host);
            if (focusCount == before) {
                pageField = null;
            }
        }
        return true;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        if (Ui.inside(pageBox, x, y)) {
            // One wheel notch moves px(80); the upper bound is applied by render.
            tab().scroll -= (int) Math.round(amount * ui.px(80));
            if (tab().scroll < 0) {
                tab().scroll = 0;
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Shortcuts are checked before focus routing, so they work while a field is being edited.
        boolean ctrl = Screen.hasControlDown();
        boolean alt = Screen.hasAltDown();
        Tab tab = tab();

        if (ctrl && key == GLFW.GLFW_KEY_T) {
            newTab("intranet://start");
            focusAddress();
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_W) {
            closeTab(active);
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_TAB) {
            select(Math.floorMod(active + (Screen.hasShiftDown() ? -1 : 1), tabs.size()));
            return true;
        }
        // && binds tighter than ||, so F6 works without Ctrl.
        if (ctrl && key == GLFW.GLFW_KEY_L || key == GLFW.GLFW_KEY_F6) {
            focusAddress();
            return true;
        }
        if (key == GLFW.GLFW_KEY_F5 || ctrl && key == GLFW.GLFW_KEY_R) {
            tab.reload();
            return true;
        }
        if (alt && key == GLFW.GLFW_KEY_LEFT) {
            tab.back();
            return true;
        }
        if (alt && key == GLFW.GLFW_KEY_RIGHT) {
            tab.forward();
            return true;
        }

        // While the address is focused it takes every remaining key and reports the key as
        // handled.
        if (addressFocused) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                open(address.value());
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                addressFocused = false;
                return true;
            }
            address.keyPressed(key);
            return true;
        }

        // An in-page field takes keys next; Escape only drops focus, and Enter leaves the text in
        // place.
        if (pageField != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                if (pageEnter != null) {
                    pageEnter.accept(pageField.value());
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                pageField = null;
                return true;
            }
            pageField.keyPressed(key);
            return true;
        }

        // Arrow keys step a twelfth of the viewport, and page keys step the viewport minus two of
        // those. With a height of 480, line is 40 and page is 400.
        int line = Math.max(1, Math.round((pageBox[3] - pageBox[1]) / 12f));
        int page = Math.max(1, pageBox[3] - pageBox[1] - line * 2);
        switch (key) {
            case GLFW.GLFW_KEY_UP -> tab.scroll = Math.max(0, tab.scroll - line);
            case GLFW.GLFW_KEY_DOWN -> tab.scroll += line;
            case GLFW.GLFW_KEY_PAGE_UP -> tab.scroll = Math.max(0, tab.scroll - page);
            case GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_SPACE -> tab.scroll += page;
            case GLFW.GLFW_KEY_HOME -> tab.scroll = 0;
            // Half of the int range, so later increments cannot overflow before render clamps it.
            case GLFW.GLFW_KEY_END -> tab.scroll = Integer.MAX_VALUE / 2;
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (addressFocused) {
            // Characters reach at most one field, following the same priority as keyPressed.
            return address.charTyped(c);
        }
        if (pageField != null) {
            return pageField.charTyped(c);
        }
        return false;
    }
}
