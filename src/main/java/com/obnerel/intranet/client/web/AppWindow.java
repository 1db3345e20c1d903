package com.obnerel.intranet.client.web;

import com.obnerel.intranet.api.AppStyle;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.client.messenger.MessengerApp;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.TextField;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.web.IntranetUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * Renders a registered {@link IntranetApp} in an OS window: a tab strip with
 * unread badges over one embedded surface at a time — the messenger
 * or a page {@link Tab}. Each page section keeps its own tab and scroll,
 * so leaving a page to read chat doesn't discard where the reader was.
 */
public final class AppWindow implements OsApp {
    /**
     * The window id is the app id as a string, the same string used as the messenger and page
     * scope, so there is one window per registered app.
     */
    public static String windowId(IntranetApp app) {
        return app.id().toString();
    }

    private final OsContext os;
    private final IntranetApp app;
    private final String scope;
    private final PageTheme theme;
    private final AppStyle style;
    /** Null when the app has no messenger section. */
    private final MessengerApp messenger;
    /** One tab per page section, created on first visit. */
    private final Map<String, Tab> tabs = new HashMap<>();
    /**
     * Index into app.sections(). Through select it stays between 0 and size - 1.
     */
    private int active;

    /**
     * While set, the captured field takes every key press and typed character on the page side,
     * ahead of scrolling and reload.
     */
    private TextField pageField;
    /** The page the captured field belongs to; a reload never carries it over. */
    private WebPage pageFieldPage;
    private Consumer<String> pageEnter;
    /** Bumped whenever an element grabs the field, even while it keeps holding it. */
    private int focusCount;

    /**
     * Rebuilt on every draw in section order. A click tests it against the boxes of the last frame
     * drawn.
     */
    private final List<int[]> sectionBoxes = new ArrayList<>();
    /** Current section's surface; notice and scrollbar hang off it. */
    private int[] pageBox = new int[4];
    /** Full content region under the tabs. */
    private int[] contentBox = new int[4];
    private int[] noticeClose = new int[4];

    public AppWindow(OsContext os, IntranetApp app) {
        this.os = os;
        this.app = app;
        this.scope = app.id().toString();
        IntranetApp.Look l = app.look();
        this.style = app.style();
        // A style overrides the app's plain look for every page color.
        this.theme = style != null
                ? PageTheme.of(style)
                : PageTheme.of(l.dark(), l.background(), l.surface(), l.accent());
        // Built only when the app declares a messenger. It shares its MessengerClient scope with
        // the unread count drawn on the tabs.
        this.messenger = app.messenger() == null
                ? null
                : new MessengerApp(os, MessengerClient.of(scope), theme, style);
    }

    @Override
    public String id() {
        return windowId(app);
    }

    @Override
    public String title() {
        return WebPage.text(app.name().toJson());
    }

    @Override
    public ResourceLocation icon() {
        return app.icon();
    }

    @Override
    public int background() {
        return theme.bg();
    }

    @Override
    public boolean squareCorners() {
        return style != null && style.squareCorners();
    }

    @Override
    public int titleBarColor(boolean focused) {
        return style != null ? style.surface() : OsApp.super.titleBarColor(focused);
    }

    @Override
    public int frameColor(boolean focused) {
        // An unfocused frame keeps the line's RGB and forces alpha to 0x99. For example,
        // 0xFF336699 becomes 0x99336699.
        return style != null
                ? (focused ? style.line() : (style.line() & 0x00FFFFFF) | 0x99000000)
                : OsApp.super.frameColor(focused);
    }

    @Override
    public int navColor() {
        return style != null ? style.surface() : OsApp.super.navColor();
    }

    /** Resolves page text to a plain string; empty for null. */
    private static String text(PageText t) {
        return t == null ? "" : WebPage.text(t.toJson());
    }

    /** The styled title-bar label — the style's own, falling back to the app name. */
    private String styleTitle() {
        String t = style.title() == null ? "" : text(style.title());
        return t.isEmpty() ? title() : t;
    }

    @Override
    public boolean renderTitleBar(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        if (style == null) {
            return false;
        }
        float cy = (y0 + y1) / 2f;
        int p = ui.p;
        // Left half: the title alone, anchored to the window's left edge.
        int x = x0 + ui.px(16);
        // An unfocused window mixes the accent at 0.4 with the surface, so the title reads as
        // inactive.
        int accent = focused ? style.accent() : PageTheme.mix(style.accent(), style.surface(), 0.4f);
        String title = ui.fitBold(styleTitle(), (x1 - x) - ui.px(16), p);
        ui.bold(title, x, ui.textTop(cy), accent, p);
        // Then the subtitle, with the lock (when held) after it.
        x += ui.boldWidth(title, p) + ui.px(40);
        String sub = text(style.subtitle());
        int lockW = style.lock() ? ui.px(14) : 0;
        // The subtitle is skipped when it is empty or when less than 60px is left before the right
        // edge.
        if (sub.isEmpty() || x + ui.px(60) >= x1) {
            if (sub.isEmpty()) {
                // No subtitle: pull the lock closer to the title.
                x -= ui.px(28);
            }
        } else {
            // The subtitle leaves room for the lock and a 24px margin.
            sub = ui.fit(sub, (x1 - x) - lockW - ui.px(24));
            ui.text(sub, x, ui.textTop(cy), style.muted());
            x += ui.textWidth(sub) + ui.px(16);
        }
        // The lock is drawn only when it fits entirely before the right edge.
        if (style.lock() && x + lockW < x1) {
            lock(ui, x, cy, accent);
        }
        return true;
    }

    @Override
    public boolean renderMobileTitle(Ui ui, int x0, int y0, int x1, int y1, int fg) {
        if (style == null) {
            return false;
        }
        float cy = (y0 + y1) / 2f;
        int p = ui.p;
        int lockW = style.lock() ? ui.px(18) : 0;
        // The title and lock are measured as one group and centered together, with room for the
        // lock kept out of the title width.
        String title = ui.fitBold(styleTitle(), (x1 - x0) - lockW, p);
        int w = ui.boldWidth(title, p) + lockW;
        float x = (x0 + x1 - w) / 2f;
        // The mobile bar is always the active-window surface: accent title.
        ui.bold(title, x, ui.textTop(cy), style.accent(), p);
        if (style.lock()) {
            lock(ui, Math.round(x + w - ui.px(11)), cy, style.accent());
        }
        return true;
    }

    /** A tiny padlock: shackle over body. */
    static void lock(Ui ui, int x, float cy, int argb) {
        // u is at least one pixel, so the lock never collapses at small scales. The body is 7u by
        // 5u, with the shackle 4u above it, and the whole is centered on cy.
        int u = Math.max(1, ui.px(1.5f));
        int bw = 7 * u, bh = 5 * u;
        int top = Math.round(cy - (bh + 4 * u) / 2f);
        int by = top + 4 * u;
        ui.g.fill(x, by, x + bw, by + bh, argb);
        ui.g.fill(x + u, top + u, x + 2 * u, by, argb);
        ui.g.fill(x + bw - 2 * u, top + u, x + bw - u, by, argb);
        ui.g.fill(x + 2 * u, top, x + bw - 2 * u, top + u, argb);
        // keyhole
        ui.g.fill(x + 3 * u, by + u + u / 2, x + 4 * u, by + bh - u - u / 2 + u, 0xC0000000);
    }

    /** Current section's definition. */
    private IntranetApp.Section section() {
        return app.sections().get(active);
    }

    /** The current page section's tab, created on first visit; null for other kinds. */
    private Tab tab() {
        IntranetApp.Section s = section();
        if (s.kind() != IntranetApp.Kind.PAGE) {
            return null;
        }
        // Tabs are keyed by section id, so switching sections keeps each page's history and
        // scroll.
        return tabs.computeIfAbsent(s.id(), k -> new Tab(os.device(), scope, url(s.target())));
    }

    private static String url(ResourceLocation page) {
        return "intranet://" + page.getNamespace() + "/" + page.getPath();
    }

    /** Switches to the section with this id; {@code false} when there's none. */
    public boolean section(String id) {
        for (int i = 0; i < app.sections().size(); i++) {
            if (app.sections().get(i).id().equals(id)) {
                select(i);
                return true;
            }
        }
        return false;
    }

    /** Opens one conversation in the messenger section. */
    public void open(String provider, String contact) {
        if (messenger == null) {
            return;
        }
        // Every messenger section is selected in turn, so the last one wins when there are
        // several.
        for (int i = 0; i < app.sections().size(); i++) {
            if (app.sections().get(i).kind() == IntranetApp.Kind.MESSENGER) {
                select(i);
            }
        }
        messenger.open(provider, contact);
    }

    /** Routes a style button press to the messenger; {@code false} declines. */
    public boolean press(String action) {
        return messenger != null && messenger.press(action);
    }

    /** Forwards a page action to the active tab. */
    public void action(String action, Map<String, String> params) {
        Tab t = tab();
        if (t != null) {
            t.action(action, params);
        }
    }

    /** A {@code scroll} element: jump to this document position. */
    public void scrollTo(int pixels) {
        Tab t = tab();
        if (t != null) {
            // Only the lower bound is applied here. The next draw clamps the scroll to the page
            // height.
            t.scroll = Math.max(0, pixels);
        }
    }

    private void select(int i) {
        // The index is clamped into range. Dropping the field stops keys from reaching a field in
        // the section being left.
        active = Math.max(0, Math.min(app.sections().size() - 1, i));
        pageField = null;
        Tab t = tab();
        // Returning to a loaded page reloads it; one that's still loading
        // finishes on its own.
        if (t != null && t.page != null && !t.loading()) {
            t.reload();
        }
    }

    /** What the page draws with, routed to the active tab. */
    private final WebPage.Host host = new WebPage.Host() {
        @Override
        public void open(String url) {
            Tab t = tab();
            // A blank URL is ignored. After navigating, the field is dropped because the new page
            // never owns it.
            if (t != null && url != null && !url.isBlank()) {
                t.navigate(IntranetUrl.fromTyped(url));
                pageField = null;
            }
        }

        @Override
        public void action(String action, Map<String, String> params) {
            AppWindow.this.action(action, params);
        }

        @Override
        public void focus(TextField field, Consumer<String> onEnter) {
            pageField = field;
            // Remembering the owning page lets draw drop the field once that page is replaced.
            pageFieldPage = tab() == null ? null : tab().page;
            pageEnter = onEnter;
            // The counter is bumped even when the same field is focused again, which mouseClicked
            // relies on.
            focusCount++;
            field.focus();
        }

        @Override
        public boolean focused(TextField field) {
            return pageField == field;
        }
    };

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        // squareCorners can only turn square corners on. The caller's flag is restored even if
        // drawing throws.
        boolean wasSquare = ui.square;
        ui.square = wasSquare || squareCorners();
        try {
            draw(ui, x0, y0, x1, y1, focused);
        } finally {
            ui.square = wasSquare;
        }
    }

    private void draw(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        int barH = ui.px(40);
        int by1 = y0 + barH;
        ui.g.fill(x0, y0, x1, by1, theme.card());
        ui.g.fill(x0, by1 - 1, x1, by1, theme.line());

        sectionBoxes.clear();
        int x = x0 + ui.px(8);
        float cy = (y0 + by1) / 2f;
        for (int i = 0; i < app.sections().size(); i++) {
            IntranetApp.Section s = app.sections().get(i);
            String name = WebPage.text(s.name().toJson());
            int w = ui.textWidth(name) + ui.px(28);
            // Messenger sections carry their own unread count; page
            // sections never show one.
            int badgeW = 0;
            // The count is read from the shared scope every frame, so every messenger section
            // shows the same number.
            int unread = s.kind() == IntranetApp.Kind.MESSENGER
                    ? MessengerClient.of(scope).unread() : 0;
            // Counts above 99 are shown as "99+".
            String badge = unread > 99 ? "99+" : String.valueOf(unread);
            if (unread > 0) {
                // The badge is at least 16px wide, plus a 6px gap after the name.
                badgeW = Math.max(ui.px(16), ui.textWidth(badge) + ui.px(8)) + ui.px(6);
            }
            int[] box = {x, y0 + ui.px(4), x + w + badgeW, by1 - ui.px(4)};
            sectionBoxes.add(box);
            if (style != null) {
                styledSection(ui, box, name, unread, badge, badgeW, i == active, cy);
                // Styled tabs are spaced 12px apart, while plain ones are 4px apart.
                x = box[2] + ui.px(12);
                continue;
            }
            if (i == active) {
                ui.rect(box, ui.px(4), theme.cardHover());
                ui.rect(box[0] + ui.px(10), box[3] - Math.max(2, ui.px(3)),
                        box[2] - ui.px(10), box[3], ui.px(1.5f), theme.primary());
            } else if (ui.hover(box)) {
                ui.rect(box, ui.px(4), theme.cardHover());
            }
            ui.text(name, box[0] + ui.px(14), ui.textTop(cy), i == active ? theme.text() : theme.muted());
            if (unread > 0) {
                int h = ui.px(16);
                int bw = badgeW - ui.px(6);
                int bx = box[0] + ui.px(14) + ui.textWidth(name) + ui.px(6);
                int b0 = Math.round(cy - h / 2f);
                ui.rect(bx, b0, bx + bw, b0 + h, h / 2f, 0xFFD13438);
                ui.text(badge, bx + (bw - ui.textWidth(badge)) / 2f, ui.textTop(cy), 0xFFFFFFFF);
            }
            x = box[2] + ui.px(4);
        }

        contentBox = new int[]{x0, by1, x1, y1};
        IntranetApp.Section s = section();
        if (s.kind() == IntranetApp.Kind.MESSENGER) {
            pageBox = new int[4];
            if (messenger != null) {
                messenger.render(ui, x0, by1, x1, y1, focused);
            }
            return;
        }
        Tab tab = tab();
        // Only the page that took the field keeps it; one that reloaded since
        // may have replaced the old field.
        if (pageField != null && pageFieldPage != tab.page) {
            pageField = null;
        }
        pageBox = new int[]{x0, by1, x1, y1};
        int areaH = y1 - by1;
        ui.clip(x0, by1, x1, y1);
        // Stays set through the scrollbar and notice too, then resets to LIGHT.
        PageTheme.current = this.theme;
        ui.g.fill(x0, by1, x1, y1, theme.bg());
        WebPage page = tab.page;
        if (page != null) {
            // Layout must run at the current width before height() is read.
            page.layout(ui, x1 - x0);
            int max = Math.max(0, page.height() - areaH);
            // Overshoot from the wheel, the arrow keys or scrollTo is corrected here once per
            // frame.
            tab.scroll = Math.max(0, Math.min(tab.scroll, max));
            page.render(ui, x0, by1 - tab.scroll, x1 - x0, by1, y1, host);
            if (max > 0) {
                int track = areaH - ui.px(8);
                // The thumb is sized to the visible fraction, with a minimum of 32px. For example,
                // a 400px area over a 1600px page with a 392px track gives a 98px thumb.
                int thumb = Math.max(ui.px(32), Math.round(track * ((float) areaH / page.height())));
                int thumbY = by1 + ui.px(4) + Math.round((track - thumb) * ((float) tab.scroll / max));
                int sw = ui.px(4);
                ui.rect(x1 - ui.px(4) - sw, thumbY, x1 - ui.px(4), thumbY + thumb,
                        sw / 2f, theme.scrollbar());
            }
        }
        // The close box is reset every frame, so a notice that is gone leaves no stale hit area.
        noticeClose = new int[4];
        if (tab.noticeVisible()) {
            drawNotice(ui, tab, x0, by1, x1);
        }
        ui.unclip();
        PageTheme.current = PageTheme.LIGHT;
    }

    /**
     * A section under a {@link AppStyle}: bold accent with an underline, or
     * muted text. The unread badge uses the accent color.
     */
    private void styledSection(Ui ui, int[] box, String name, int unread, String badge,
                               int badgeW, boolean on, float cy) {
        int p = ui.p;
        if (on) {
            // The underline is at least 2px thick.
            ui.g.fill(box[0], box[3] - Math.max(2, ui.px(2.5f)), box[2], box[3], style.accent());
            ui.bold(name, box[0] + ui.px(14), ui.textTop(cy), style.accent(), p);
        } else {
            ui.text(name, box[0] + ui.px(14), ui.textTop(cy),
                    ui.hover(box) ? style.text() : style.muted());
        }
        if (unread > 0) {
            int h = ui.px(18);
            int bw = badgeW - ui.px(6);
            // The active name is drawn bold, so the badge is offset by the bold width.
            int bx = box[0] + ui.px(14) + (on ? ui.boldWidth(name, p) : ui.textWidth(name))
                    + ui.px(10);
            int b0 = Math.round(cy - h / 2f);
            ui.g.fill(bx, b0, bx + bw, b0 + h, style.accent());
            ui.text(badge, bx + (bw - ui.textWidth(badge)) / 2f, ui.textTop(cy), style.background());
        }
    }

    private void drawNotice(Ui ui, Tab tab, int x0, int y0, int x1) {
        int h = ui.px(40);
        int pad = ui.px(12);
        int[] box = {x0 + pad, y0 + pad, x1 - pad, y0 + pad + h};
        ui.shadow(box[0], box[1], box[2], box[3], ui.px(6), ui.px(8), ui.px(2), 0.18f);
        ui.rect(box, ui.px(6), theme.noticeBg(tab.noticeKind));
        ui.rect(box[0], box[1], box[0] + ui.px(4), box[3], ui.px(2), theme.noticeAccent(tab.noticeKind));
        float cy = (box[1] + box[3]) / 2f;
        int is = ui.px(16);
        ui.icon("info", box[0] + ui.px(16), cy - is / 2f, is, theme.noticeAccent(tab.noticeKind));
        // Close button anchors the right edge.
        int cs = ui.px(28);
        noticeClose = new int[]{box[2] - ui.px(6) - cs, Math.round(cy - cs / 2f),
                box[2] - ui.px(6), Math.round(cy + cs / 2f)};
        if (ui.hover(noticeClose)) {
            ui.rect(noticeClose, ui.px(4), theme.closeHover());
        }
        int ci = ui.px(12);
        ui.icon("close", noticeClose[0] + (cs - ci) / 2f, cy - ci / 2f, ci, theme.closeIcon());
        int tx = box[0] + ui.px(42);
        // The notice text fits between the 42px icon inset and 8px before the close button.
        ui.text(ui.fit(tab.noticeText, noticeClose[0] - tx - ui.px(8)), tx, ui.textTop(cy), theme.text());
    }

    @Override
    public String tooltip(Ui ui) {
        return section().kind() == IntranetApp.Kind.MESSENGER && messenger != null
                ? messenger.tooltip(ui) : null;
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // The tab strip is checked first and responds only to the left button. Clicking the active
        // tab does not reload it.
        for (int i = 0; i < sectionBoxes.size(); i++) {
            if (button == 0 && Ui.inside(sectionBoxes.get(i), x, y)) {
                if (i != active) {
                    select(i);
                }
                return true;
            }
        }
        if (section().kind() == IntranetApp.Kind.MESSENGER) {
            return messenger != null && messenger.mouseClicked(ui, x, y, button);
        }
        Tab tab = tab();
        // Button 3, the fourth mouse button, goes back.
        if (button == 3) {
            tab.back();
            return true;
        }
        if (button != 0) {
            // Other buttons are consumed so they don't reach the OS window.
            return true;
        }
        if (Ui.inside(noticeClose, x, y)) {
            tab.noticeText = null;
        } else if (Ui.inside(pageBox, x, y) && tab.page != null) {
            int before = focusCount;
            // Clicks use the same scroll offset as rendering, so hit tests line up with what is
            // drawn.
            tab.page.click(ui, pageBox[0], pageBox[1] - tab.scroll, pageBox[2] - pageBox[0],
                    x, y, host);
            // Clicking somewhere no element claimed drops whatever held the
            // field — but one that *grabbed* it keeps it, even when it was
            // already the holder, or an app's own second input couldn't be
            // focused after the first.
            if (focusCount == before) {
                pageField = null;
            }
        }
        return true;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        if (section().kind() == IntranetApp.Kind.MESSENGER) {
            if (messenger != null) {
                messenger.mouseScrolled(ui, x, y, amount);
            }
            return;
        }
        if (Ui.inside(pageBox, x, y)) {
            Tab t = tab();
            // Each wheel unit scrolls 80 scaled pixels, and a positive amount scrolls up.
            t.scroll = Math.max(0, t.scroll - (int) Math.round(amount * ui.px(80)));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (section().kind() == IntranetApp.Kind.MESSENGER) {
            return messenger != null && messenger.keyPressed(key, scan, modifiers);
        }
        Tab tab = tab();
        // While a field is held, F5 and the arrow keys go to the field.
        if (pageField != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                if (pageEnter != null) {
                    // Enter passes the current value to the element's callback and keeps the
                    // field.
                    pageEnter.accept(pageField.value());
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Escape drops the field, not the OS window.
                pageField = null;
                return true;
            }
            pageField.keyPressed(key);
            return true;
        }
        if (key == GLFW.GLFW_KEY_F5) {
            tab.reload();
            return true;
        }
        // One scroll step per arrow: a twelfth of the surface height.
        int line = Math.max(1, Math.round((pageBox[3] - pageBox[1]) / 12f));
        switch (key) {
            case GLFW.GLFW_KEY_DOWN -> tab.scroll += line;
            case GLFW.GLFW_KEY_UP -> tab.scroll = Math.max(0, tab.scroll - line);
            case GLFW.GLFW_KEY_HOME -> tab.scroll = 0;
            default -> {
                // Unhandled keys return false so the OS can act on them.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (section().kind() == IntranetApp.Kind.MESSENGER) {
            return messenger != null && messenger.charTyped(c, modifiers);
        }
        return pageField != null && pageField.charTyped(c);
    }

    @Override
    public void tick() {
        // Hidden tabs tick too, so loads started elsewhere still finish.
        for (Tab t : tabs.values()) {
            t.tick();
        }
        if (messenger != null) {
            messenger.tick();
        }
    }

    @Override
    public void closed() {
        for (Tab t : tabs.values()) {
            t.closed();
        }
        if (messenger != null) {
            messenger.closed();
        }
    }
}
