/*
 * Draws the Settings app each frame and turns clicks and wheel scrolls into page changes, theme
 * mode changes and wallpaper changes. render clears every hit box, then picks a narrow or wide
 * layout. It draws either the phone category list, or a back header or side nav followed by one of
 * four page painters. Each painter returns the bottom y it reached, and render turns that into the
 * scroll range. mouseClicked only tests the boxes saved by the latest render, and it uses
 * wasNarrow to know which layout was on screen. mouseScrolled changes scroll only over the content
 * rectangle, and the next render clamps the result.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.os.Wallpapers;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.web.Domains;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/*
  Settings.
  On phone the left category pane becomes a full-screen list that opens
  a page with a back button; on PC the pane sits beside the page.
 */
public final class SettingsApp implements OsApp {

    public static final String ID = "settings";

    /**
     * Page indices match positions in PAGES and ICONS, so a page number indexes both arrays
     * directly.
     */
    public static final int PERSONAL = 0, NETWORK = 1, TIME = 2, ABOUT = 3;
    /**
     * Each name forms the translation key "intranet.settings.<name>", and the phone list also
     * reads "<name>.hint".
     */
    private static final String[] PAGES = {"personal", "network", "time", "about"};
    /**
     * Parallel to PAGES; each name is resolved through OsApps.iconTexture for the nav and list
     * rows.
     */
    private static final String[] ICONS = {"paint", "web", "clock", "pc"};

    private final OsContext os;
    private int page = PERSONAL;
    /**
     * True means the narrow layout shows the category list instead of a page; the wide layout
     * ignores it. It starts true so a phone first opens on the list.
     */
    private boolean narrowList = true;
    /**
     * Layout chosen by the last render; mouseClicked reads it because a click carries no window
     * width.
     */
    private boolean wasNarrow;

    /**
     * One x0,y0,x1,y1 box per page, refilled by nav or list and zeroed at the start of each
     * render, so only rows drawn this frame carry real coordinates.
     */
    private final int[][] navBoxes = new int[PAGES.length][4];
    /**
     * Replaced with a fresh box each render; it only gets coordinates in the narrow page view.
     */
    private int[] backBox = new int[4];

    /** Two large cards (light / dark) for the theme mode. */
    private final int[][] modeBoxes = new int[2][4];

    /**
     * One box per drawn wallpaper, in Wallpapers.ALL order; mouseClicked maps a box's index back
     * to that list.
     */
    private final java.util.List<int[]> wallBoxes = new java.util.ArrayList<>();

    /**
     * Page pane saved by the last render; mouseScrolled only acts inside it.
     */
    private int[] content = new int[4];
    /**
     * scroll is how many pixels the page is shifted up; total is the page height measured in the
     * last render, padding included.
     */
    private int scroll, total;

    public SettingsApp(OsContext os) { this.os = os; }

    @Override public String id() { return ID; }
    @Override public String title() { return I18n.get("intranet.app." + ID); }
    @Override public ResourceLocation icon() {
        return OsApps.iconTexture(ID);
    }
    @Override public float[] preferredSize() { return new float[]{820, 560}; }
    @Override public int background() { return AppKit.side(AppKit.theme()); }

    /**
     * Clamps to a valid page, so page(7) opens ABOUT and page(-1) opens PERSONAL. It also leaves
     * the phone list and starts the page at its top.
     */
    public void page(int p) { page = Math.max(0, Math.min(PAGES.length - 1, p)); narrowList = false; scroll = 0; }
    /** Returns to the category list. */
    public void showList() { narrowList = true; scroll = 0; }

    @Override
    public void render(Ui u, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        u.g.fill(x0, y0, x1, y1, AppKit.side(t));
        // Boxes are rebuilt from scratch every frame, so clicks cannot land on controls that the
        // current layout or page no longer draws.
        backBox = new int[4];
        for (int[] b : navBoxes) java.util.Arrays.fill(b, 0);
        for (int[] b : modeBoxes) java.util.Arrays.fill(b, 0);
        wallBoxes.clear();

        boolean narrow = AppKit.narrow(u, x1 - x0);
        // Saved for mouseClicked, which must know whether the list or a page was showing.
        wasNarrow = narrow;
        int cx0 = x0, cy0 = y0;
        if (narrow) {
            if (narrowList) {
                // Category list takes the whole window; page opens on tap.
                list(u, t, x0, y0, x1, y1);
                return;
            }
            int bh = u.px(44);
            // Square-ish back button inset 6px inside a 44px header: it spans from 6px to bh-2px
            // vertically, and the title starts 8px right of it.
            backBox = new int[]{x0 + u.px(6), y0 + u.px(6), x0 + u.px(6) + bh - u.px(8), y0 + bh - u.px(2)};
            AppKit.iconButton(u, t, backBox, "back", t.text());
            AppKit.title(u, I18n.get("intranet.settings." + PAGES[page]),
                backBox[2] + u.px(8), y0 + bh / 2F, t.text());
            // The page area starts below the header.
            cy0 = y0 + bh;
        } else {
            int navW = u.px(220);
            nav(u, t, x0, y0, x0 + navW, y1);
            cx0 = x0 + navW;
        }
        // Covers only the page pane, so wheel events over the side nav or the header do not scroll
        // the page.
        content = new int[]{cx0, cy0, x1, y1};
        int pad = u.px(narrow ? 12 : 20);
        u.clip(cx0, cy0, x1, y1);
        // Painters draw at a top shifted up by scroll, and the clip hides anything above the pane.
        int top = cy0 + pad - scroll;
        // Each painter returns the y just below its last element, which is the scrolled bottom
        // edge.
        int end = switch (page) {
            case NETWORK -> network(u, t, cx0 + pad, top, x1 - pad, narrow);
            case TIME -> time(u, t, cx0 + pad, top, x1 - pad, narrow);
            case ABOUT -> about(u, t, cx0 + pad, top, x1 - pad, narrow);
            default -> personal(u, t, cx0 + pad, top, x1 - pad, narrow);
        };
        u.unclip();
        // Adding scroll back gives the unscrolled height. For example, cy0=0, pad=20, scroll=50
        // and end=600 give total 670, which includes the bottom padding.
        total = end + scroll - cy0 + pad;
        int view = y1 - cy0;
        // Keeps scroll within 0..total-view: total 670 with view 500 allows at most 170, and a
        // page shorter than the view forces 0. This also undoes overscroll from mouseScrolled,
        // which only stops at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - view)));
        AppKit.scrollbar(u, t, x1 - u.px(4), cy0 + u.px(4), y1 - u.px(4), view, total, scroll);
    }

    /** Desktop: account header, then the list of sections. */
    private void nav(Ui u, PageTheme t, int x0, int y0, int x1, int y1) {
        Minecraft mc = Minecraft.getInstance();
        // Account
        int x = x0 + u.px(12), y = y0 + u.px(16);
        int av = u.px(40);
        u.rect(x, y, x + av, y + av, av / 2F, t.primary());
        // Shows "?" when there is no player; an empty name also yields "?" as the avatar initial
        // instead of a failing substring.
        String name = mc.player == null ? "?" : mc.player.getGameProfile().getName();
        String ini = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        // One text scale step above normal, for the avatar initial.
        int s = u.p + 1;
        u.bold(ini, x + (av - u.boldWidth(ini, s)) / 2F, u.textTop(y + av / 2F, s), t.onPrimary(), s);
        int tx = x + av + u.px(10);
        u.bold(u.fitBold(name, x1 - tx - u.px(8), u.p), tx, y + u.px(6), t.text(), u.p);
        u.text(u.fit(deviceName(), x1 - tx - u.px(8)), tx, y + u.px(22), t.muted());
        y += av + u.px(20);

        int rh = u.px(38);
        for (int i = 0; i < PAGES.length; i++) {
            navBoxes[i] = new int[]{x0 + u.px(6), y, x1 - u.px(6), y + rh};
            boolean active = i == page;
            if (active) {
                u.rect(navBoxes[i], u.px(4), AppKit.selected(t));
                // A 3px accent bar at the left edge of the active row, inset 10px top and bottom.
                u.rect(navBoxes[i][0], y + u.px(10), navBoxes[i][0] + u.px(3), y + rh - u.px(10), u.px(1.5F), t.primary());
            } else if (u.hover(navBoxes[i])) u.rect(navBoxes[i], u.px(4), t.cardHover());
            int is = u.px(18);
            u.icon(OsApps.iconTexture(ICONS[i]),
                navBoxes[i][0] + u.px(14), y + (rh - is) / 2F, is, 0xFFFFFFFF);
            // The width leaves room for the 44px icon indent and the right margin.
            String label = u.fit(I18n.get("intranet.settings." + PAGES[i]), x1 - x0 - u.px(60));
            u.text(label, navBoxes[i][0] + u.px(44), u.textTop(y + rh / 2F), t.text());
            y += rh + u.px(2);
        }
    }

    /** Phone landing page: the categories as a card. */
    private void list(Ui u, PageTheme t, int x0, int y0, int x1, int y1) {
        int pad = u.px(12), y = y0 + pad;
        int rh = u.px(56), cardX0 = x0 + pad, cardX1 = x1 - pad;
        // The border is a rectangle 1px larger, drawn under the card with a radius 1 larger.
        u.rect(cardX0 - 1, y - 1, cardX1 + 1, y + rh * PAGES.length + 1, u.px(8) + 1, t.line());
        u.rect(cardX0, y, cardX1, y + rh * PAGES.length, u.px(8), t.card());
        for (int i = 0; i < PAGES.length; i++) {
            navBoxes[i] = new int[]{cardX0, y, cardX1, y + rh};
            if (u.hover(navBoxes[i])) u.rect(navBoxes[i], u.px(8), t.cardHover());

            int is = u.px(24);
            u.icon(OsApps.iconTexture(ICONS[i]),
                cardX0 + u.px(14), y + (rh - is) / 2F, is, 0xFFFFFFFF);
            int tx = cardX0 + u.px(52);
            u.text(u.fit(I18n.get("intranet.settings." + PAGES[i]), cardX1 - tx - u.px(30)),
                tx, y + u.px(12), t.text());
            u.text(u.fit(I18n.get("intranet.settings." + PAGES[i] + ".hint"), cardX1 - tx - u.px(30)),
                tx, y + u.px(30), t.muted());
            int cs = u.px(14);
            u.icon("forward",
                cardX1 - u.px(26), y + (rh - cs) / 2F, cs, t.muted());
            // A divider above every row except the first, starting at the text column so the icons
            // stay unbroken.
            if (i > 0) u.g.fill(tx, y, cardX1, y + 1, t.line());
            y += rh;
        }
    }

    /**
     * Draws a bold section heading and returns the y where content under it starts, 22px lower.
     */
    private static int heading(Ui u, PageTheme t, String key, int x, int y) {
        u.bold(I18n.get(key), x, y, t.text(), u.p);
        return y + u.px(22);
    }

    /** Light / Dark mode, then the wallpaper gallery. */
    private int personal(Ui u, PageTheme t, int x0, int y, int x1, boolean narrow) {
        if (!narrow) {
            AppKit.title(u, I18n.get("intranet.settings.personal"), x0, y + u.px(10), t.text());
            y += u.px(36);
        }

        // -- Mode -----------------------------------------------------------
        y = heading(u, t, "intranet.settings.mode", x0, y);
        int gap = u.px(12);
        // Each card is at most 200px wide or half the width minus the gap, with a 5:8 preview
        // height; for example cw=200 gives ch=125.
        int cw = Math.min(u.px(200), (x1 - x0 - gap) / 2), ch = cw * 5 / 8;
        boolean dark = t.dark();
        for (int i = 0; i < 2; i++) {
            int bx = x0 + i * (cw + gap);
            // The clickable box includes the 28px label strip under the preview.
            modeBoxes[i] = new int[]{bx, y, bx + cw, y + ch + u.px(28)};
            // Card 1 is the dark card, so it is marked when the theme is dark and card 0 when it
            // is light.
            boolean sel = (i == 1) == dark;
            miniWindow(u, i == 1 ? PageTheme.DARK : PageTheme.LIGHT, bx, y, bx + cw, y + ch);
            if (sel) u.outline(bx - u.px(3), y - u.px(3), bx + cw + u.px(3), y + ch + u.px(3), u.px(9), u.px(2), t.primary());
            else if (u.hover(modeBoxes[i])) u.outline(bx - u.px(3), y - u.px(3), bx + cw + u.px(3), y + ch + u.px(3), u.px(9), u.px(1), t.line());
            String label = I18n.get(i == 1 ? "intranet.settings.dark" : "intranet.settings.light");
            u.text(label, bx + (cw - u.textWidth(label)) / 2F, y + ch + u.px(10), sel ? t.text() : t.muted());
        }
        y += ch + u.px(44);

        // -- Wallpaper ------------------------------------------------------
        y = heading(u, t, "intranet.settings.wallpaper", x0, y);
        int cols = narrow ? 2 : 4;
        // Equal columns with gaps between them and a 10:16 preview height. For example, width 580,
        // gap 12 and 4 columns give ww=136 and wh=85.
        int ww = (x1 - x0 - gap * (cols - 1)) / cols, wh = ww * 10 / 16;
        String current = Wallpapers.current().id();
        java.util.List<Wallpapers.Wallpaper> all = Wallpapers.ALL;
        for (int i = 0; i < all.size(); i++) {
            Wallpapers.Wallpaper w = all.get(i);
            // Row-major grid; each row advances by the preview height plus 34px for the label.
            int bx = x0 + (i % cols) * (ww + gap), by = y + (i / cols) * (wh + u.px(34));
            int[] box = {bx, by, bx + ww, by + wh + u.px(24)};
            wallBoxes.add(box);
            Wallpapers.preview(u, w, bx, by, bx + ww, by + wh, u.px(6));
            boolean sel = w.id().equals(current);
            if (sel) u.outline(bx - u.px(3), by - u.px(3), bx + ww + u.px(3), by + wh + u.px(3), u.px(8), u.px(2), t.primary());
            else if (u.hover(box)) u.outline(bx - u.px(3), by - u.px(3), bx + ww + u.px(3), by + wh + u.px(3), u.px(8), u.px(1), t.line());
            String label = u.fit(I18n.get(w.nameKey()), ww);
            u.text(label, bx + (ww - u.textWidth(label)) / 2F, by + wh + u.px(8), sel ? t.text() : t.muted());
        }
        // Ceiling division, so 5 wallpapers in 4 columns take 2 rows.
        int rows = (all.size() + cols - 1) / cols;
        y += rows * (wh + u.px(34));
        y += u.px(4);
        AppKit.paragraph(u, I18n.get("intranet.settings.wallpaper.hint"), x0, y, x1 - x0, t.muted());
        return y + u.px(24);
    }

    /** Tiny window mock-up used as the Light / Dark preview. */
    private static void miniWindow(Ui u, PageTheme theme, int x0, int y0, int x1, int y1) {
        int r = u.px(6);
        // A 1px border made by a slightly larger rectangle behind the window, darker in the dark
        // theme.
        u.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, r + 1, theme.dark() ? 0xFF3A3A3A : 0xFFD0D0D0);
        u.rect(x0, y0, x1, y1, r, AppKit.side(theme));
        // The title bar is an eighth of the height but never under 10px.
        int h = y1 - y0, titleH = Math.max(u.px(10), h / 8);
        u.rectTop(x0, y0, x1, y0 + titleH, r, theme.dark() ? 0xFF2B2B2B : 0xFFE6E6E6);
        int sideW = (x1 - x0) / 4, lx = x0 + sideW + u.px(10), ly = y0 + titleH + u.px(10);
        // The bar thickness is at least 2 pixels, so the mock-up stays visible at small scales.
        int lh = Math.max(2, u.px(5));
        u.rect(x0 + u.px(6), ly, x0 + sideW, ly + lh, lh / 2F, theme.muted());
        u.rect(x0 + u.px(6), ly + lh * 3, x0 + sideW - u.px(8), ly + lh * 4, lh / 2F, theme.muted());
        u.rect(lx, ly, x1 - u.px(10), ly + lh * 2, lh, theme.text());
        u.rect(lx, ly + lh * 4, x1 - u.px(24), ly + lh * 5, lh / 2F, theme.muted());
        u.rect(lx, ly + lh * 6, x1 - u.px(40), ly + lh * 7, lh / 2F, theme.muted());
        int bw = (x1 - lx) / 3;
        u.rect(lx, y1 - u.px(10) - lh * 3, lx + bw, y1 - u.px(10), u.px(3), theme.primary());
    }

    /**
     * Draws a bordered card with one 40px row per label/value pair and returns the y of its
     * bottom. Labels sit left in muted colour and values right-aligned, each fitted to half the
     * width minus 20px.
     */
    private static int rows(Ui u, PageTheme t, int x0, int y, int x1, java.util.List<String[]> rows) {
        int rh = u.px(40);
        int h = rh * rows.size();
        u.rect(x0 - 1, y - 1, x1 + 1, y + h + 1, u.px(8) + 1, t.line());
        u.rect(x0, y, x1, y + h, u.px(8), t.card());
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            int ry = y + i * rh;
            if (i > 0) u.g.fill(x0 + u.px(14), ry, x1 - u.px(14), ry + 1, t.line());
            int half = (x1 - x0) / 2;
            u.text(u.fit(row[0], half - u.px(20)), x0 + u.px(14), u.textTop(ry + rh / 2F), t.muted());
            String v = u.fit(row[1], half - u.px(20));
            u.text(v, x1 - u.px(14) - u.textWidth(v), u.textTop(ry + rh / 2F), t.text());
        }
        return y + h;
    }

    private int network(Ui u, PageTheme t, int x0, int y, int x1, boolean narrow) {
        Minecraft mc = Minecraft.getInstance();
        if (!narrow) {
            AppKit.title(u, I18n.get("intranet.settings.network"), x0, y + u.px(10), t.text());
            y += u.px(36);
        }
        // Hero: the connection.
        int is = u.px(32);
        u.rect(x0, y, x0 + is + u.px(16), y + is + u.px(16), u.px(8), AppKit.selected(t));
        u.icon("wifi", x0 + u.px(8), y + u.px(8), is, t.primary());
        int tx = x0 + is + u.px(28);
        boolean single = mc.isLocalServer();
        // Uses the world name for an integrated server and the server entry name when connected
        // remotely; otherwise it shows "-".
        String where = single && mc.getSingleplayerServer() != null
            ? mc.getSingleplayerServer().getWorldData().getLevelName()
            : mc.getCurrentServer() != null ? mc.getCurrentServer().name : "-";
        u.bold(u.fitBold(where, x1 - tx, u.p + 1), tx, y + u.px(6), t.text(), u.p + 1);
        u.text(I18n.get(single ? "intranet.settings.net.single" : "intranet.settings.net.connected"),
            tx, y + u.px(28), 0xFF2E9E4F);
        y += is + u.px(32);

        java.util.List<String[]> r = new java.util.ArrayList<>();
        // -1 marks an unknown latency and shows as "-"; the player count stays 0 without a
        // connection or player.
        int ping = -1, players = 0;
        if (mc.getConnection() != null && mc.player != null) {
            PlayerInfo me = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            ping = me == null ? -1 : me.getLatency();
            players = mc.getConnection().getOnlinePlayers().size();
        }
        r.add(new String[]{I18n.get("intranet.settings.net.ping"),
            ping < 0 ? "-" : I18n.get("intranet.settings.net.ms", ping)});
        r.add(new String[]{I18n.get("intranet.settings.net.players"), String.valueOf(players)});
        r.add(new String[]{I18n.get("intranet.settings.net.sites"),
            String.valueOf(Domains.count())});
        r.add(new String[]{I18n.get("intranet.settings.net.address"), "intranet://"});
        r.add(new String[]{I18n.get("intranet.settings.net.signal"), I18n.get("intranet.settings.net.excellent")});
        y = rows(u, t, x0, y, x1, r);
        y += u.px(12);
        y = AppKit.paragraph(u, I18n.get("intranet.settings.net.hint"), x0, y, x1 - x0, t.muted());
        return y;
    }

    private int time(Ui u, PageTheme t, int x0, int y, int x1, boolean narrow) {
        Minecraft mc = Minecraft.getInstance();
        if (!narrow) {
            AppKit.title(u, I18n.get("intranet.settings.time"), x0, y + u.px(10), t.text());
            y += u.px(36);
        }
        // Game clock and date.
        String clock = AppKit.gameClock(mc);
        int s = u.p * 3;
        u.bold(clock, x0, y, t.text(), s);
        y += 9 * s + u.px(4);
        u.text(AppKit.format(AppKit.gameDate(mc), "intranet.clock.date"), x0, y, t.muted());
        y += u.px(26);

        java.util.List<String[]> r = new java.util.ArrayList<>();
        String code = mc.getLanguageManager().getSelected();
        net.minecraft.client.resources.language.LanguageInfo lang =
            mc.getLanguageManager().getLanguage(code);
        r.add(new String[]{I18n.get("intranet.settings.time.language"),
            lang == null ? code : lang.toComponent().getString()});
        r.add(new String[]{I18n.get("intranet.settings.time.day"), String.valueOf(AppKit.gameDay(mc))});
        r.add(new String[]{I18n.get("intranet.settings.time.source"),
            I18n.get(AppKit.calendarMod(mc) ? "intranet.settings.time.calendar" : "intranet.settings.time.world")});
        r.add(new String[]{I18n.get("intranet.settings.time.zone"),
            java.time.ZoneId.systemDefault().getId()});
        y = rows(u, t, x0, y, x1, r);
        y += u.px(12);
        y = AppKit.paragraph(u, I18n.get("intranet.settings.time.hint"), x0, y, x1 - x0, t.muted());
        return y;
    }

    private int about(Ui u, PageTheme t, int x0, int y, int x1, boolean narrow) {
        Minecraft mc = Minecraft.getInstance();
        if (!narrow) {
            AppKit.title(u, I18n.get("intranet.settings.about"), x0, y + u.px(10), t.text());
            y += u.px(36);
        }
        // Logo + version.
        int ls = u.px(56);
        u.icon(OsApps.iconTexture("logo"), x0, y, ls, 0xFFFFFFFF);
        int tx = x0 + ls + u.px(16);
        int s = u.p * 2;
        u.bold(I18n.get("intranet.os.name"), tx, y + u.px(6), t.text(), s);
        u.text(I18n.get("intranet.settings.about.version", version()), tx, y + u.px(6) + 9 * s + u.px(4), t.muted());
        y += ls + u.px(20);

        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 converts bytes to MiB, so 536870912 bytes shows as 512.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) >> 20, maxMb = rt.maxMemory() >> 20;
        java.util.List<String[]> r = new java.util.ArrayList<>();
        r.add(new String[]{I18n.get("intranet.settings.about.device"), deviceName()});
        r.add(new String[]{I18n.get("intranet.settings.about.user"),
            mc.player == null ? "-" : mc.player.getGameProfile().getName()});
        r.add(new String[]{I18n.get("intranet.settings.about.cpu"), I18n.get("intranet.settings.about.cpu.value")});
        r.add(new String[]{I18n.get("intranet.settings.about.memory"),
            I18n.get("intranet.settings.about.memory.value", usedMb, maxMb)});
        r.add(new String[]{I18n.get("intranet.settings.about.uptime"), uptime(mc)});
        r.add(new String[]{I18n.get("intranet.settings.about.apps"), String.valueOf(OsApps.programCount())});
        y = rows(u, t, x0, y, x1, r);
        y += u.px(12);
        y = AppKit.paragraph(u, I18n.get("intranet.settings.about.hint"), x0, y, x1 - x0, t.muted());
        return y;
    }

    private String deviceName() {
        Device d = os.device();
        // A missing device is shown as a computer.
        Device.Kind k = d == null ? Device.Kind.COMPUTER : d.kind();
        // Builds the key from the enum name in lower case with the root locale, so COMPUTER reads
        // "intranet.settings.device.computer" on any system locale.
        return I18n.get("intranet.settings.device." + k.name().toLowerCase(java.util.Locale.ROOT));
    }

    private static String version() {
        // Reads the version of the mod container "intranet", or "?" when no such container is
        // present.
        return net.neoforged.fml.ModList.get().getModContainerById("intranet")
            .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    private static String uptime(Minecraft mc) {
        // World game time in ticks, or 0 without a level. At 20 ticks per second, 216000 ticks is
        // 180 minutes and shows as 3 hours 0 minutes.
        long ticks = mc.level == null ? 0L : mc.level.getGameTime();
        long minutes = ticks / 20L / 60L;
        return I18n.get("intranet.settings.about.uptime.value", minutes / 60L, minutes % 60L);
    }

    @Override
    public boolean mouseClicked(Ui u, int x, int y, int button) {
        // Only the left button is handled; other buttons fall through to the caller.
        if (button != 0) return false;
        // Checked first because the back button exists only in the narrow page view.
        if (Ui.inside(backBox, x, y)) { narrowList = true; scroll = 0; return true; }
        // The nav boxes come from either the phone list or the wide side nav, whichever was drawn
        // last.
        for (int i = 0; i < PAGES.length; i++) if (Ui.inside(navBoxes[i], x, y)) {
            page = i; narrowList = false; scroll = 0; return true;
        }
        // Mode and wallpaper boxes exist only on the personal page, and not while the phone
        // category list covers it.
        if (page != PERSONAL || (wasNarrow && narrowList)) return false;
        for (int i = 0; i < 2; i++) if (Ui.inside(modeBoxes[i], x, y)) {
            // Card index 1 requests dark mode and 0 light mode.
            SiteThemes.set("", i == 1);
            return true;
        }
        // Bounded by both lists, so a wallpaper list that changed since the last render cannot
        // index past either one.
        for (int i = 0; i < wallBoxes.size() && i < Wallpapers.ALL.size(); i++)
            if (Ui.inside(wallBoxes.get(i), x, y)) {
                SiteThemes.setWallpaper(Wallpapers.ALL.get(i).id());
                return true;
            }
        return false;
    }

    @Override
    public void mouseScrolled(Ui u, int x, int y, double amount) {
        // Each wheel unit moves 40 scaled pixels, and a positive amount scrolls up. Only the 0
        // bound applies here; the upper bound is set by the next render.
        if (Ui.inside(content, x, y)) scroll = Math.max(0, scroll - (int) Math.round(amount * u.px(40)));
    }
}
