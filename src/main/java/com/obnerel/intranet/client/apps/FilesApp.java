/*
 * Shows a simulated file browser inside the OS window and handles its mouse and keyboard input.
 * Every render rebuilds the item list from the current folder: fixed subfolders, program shortcuts
 * or notes from NotesClient. It then filters the list by the search text, sorts it, and draws
 * either a wide layout (address bar, command row, sidebar, content, status) or a narrow one that
 * shows either the folder list or one folder. Drawing stores hitboxes in fields, which
 * mouseClicked, mouseScrolled and tooltip read later, so input always acts on the layout of the
 * last frame. Navigation runs through folder(), which records history, and show(), which resets
 * the per-folder view state.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;
import com.obnerel.intranet.notes.NotesServer;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * File browser with folders, details and icon views, column sorting and search.
 */
public final class FilesApp implements OsApp {
    /**
     * Serves both as this app's id and as the key for its icon texture.
     */
    public static final String ID = "files";
    /**
     * Column indexes in header order (name, date, type, size), so content() can store a clicked
     * header index straight into sort.
     */
    private static final int SORT_NAME = 0, SORT_DATE = 1, SORT_TYPE = 2, SORT_SIZE = 3;
    /** Sidebar folders. */
    public enum Folder {
        /**
         * key builds the title's translation key and is what byKey matches; icon is passed to
         * OsApps.iconTexture. Declaration order matters: the sidebar draws values() in order,
         * mouseClicked maps a navBoxes index back through values()[i], and separators are drawn
         * before PC and BIN.
         */
        HOME("home", "home"), DESKTOP("desktop", "pc"), DOCUMENTS("documents", "files"),
        DOWNLOADS("downloads", "files"), PICTURES("pictures", "photos"), MUSIC("music", "music"),
        PC("pc", "pc"), BIN("bin", "bin");

        final String key, icon;

        Folder(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }

        String title() {
            return I18n.get("intranet.files.folder." + key);
        }

        /**
         * Scans the constants in order; a key that matches none, null included, falls back to HOME
         * instead of failing.
         */
        public static Folder byKey(String key) {
            for (Folder f : values()) {
                if (f.key.equals(key)) return f;
            }
            return HOME;
        }
    }

    /** One row/tile. Folders are real navigation; programs open their app; notes open in Notes. */
    private record Item(String name, ResourceLocation icon, String type, long time, int size, Folder folder,
                        int note, String app) {
    }

    private final OsContext os;
    private Folder folder = Folder.HOME;
    /**
     * History stacks whose last element is the top; folder() caps back at 30 entries by dropping
     * the oldest.
     */
    private final List<Folder> back = new ArrayList<>(), forward = new ArrayList<>();
    /** In the narrow layout, whether the folder list is shown instead of a folder's content. */
    private boolean list = true;
    private boolean icons;
    private int sort;
    private boolean descending;
    private String search = "";
    private boolean searchFocus;
    /**
     * Index into items as built by the last render, or -1 for none; render clears it when the list
     * has shrunk below it.
     */
    private int selected = -1;
    /**
     * Time of the last click that selected an item, used to detect a double click.
     */
    private long lastClick;
    /**
     * scroll is a pixel offset, total the content height and view the visible height; scroll is
     * kept within 0 to total - view.
     */
    private int scroll, total, view;
    private List<Item> items = List.of();
    /**
     * Rebuilt on every render; navBoxes indexes line up with Folder.values() because the sidebar
     * adds one box per constant in order.
     */
    private final List<int[]> itemBoxes = new ArrayList<>(), navBoxes = new ArrayList<>();
    /**
     * One header hitbox per sort column; replaced with empty arrays whenever no header row is
     * drawn.
     */
    private final int[][] headBoxes = new int[4][];
    /**
     * Boxes are {x0, y0, x1, y1}; a layout that doesn't draw a control replaces its box with a new
     * int[4].
     */
    private int[] backBox = new int[4], forwardBox = new int[4],
            upBox = new int[4], searchBox = new int[4],
            newBox = new int[4], openBox = new int[4],
            viewBox = new int[4], themeBox = new int[4],
            listBox = new int[4];
    /**
     * Layout chosen by the last render; the click handlers branch on it.
     */
    private boolean narrowNow;
    /** Name to select once it appears in the listing. */
    private String pendingSelect;


    public FilesApp(OsContext os) {
        this.os = os;
        // Asks for the note list right away so Documents can fill in once the reply arrives.
        NotesClient.send(os.device(), "list", 0, null, null, null);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String title() {
        return I18n.get("intranet.app.files");
    }

    @Override
    public ResourceLocation icon() {
        return OsApps.iconTexture(ID);
    }

    @Override
    public float[] preferredSize() {
        return new float[]{900, 580};
    }

    @Override
    public int background() {
        return AppKit.side(AppKit.theme());
    }



    /**
     * Pushes the current folder onto back only on a real change, so picking the current folder
     * again just resets its view. Like a browser, any new navigation clears the forward stack.
     */
    public void folder(Folder f) {
        if (f != folder) {
            back.add(folder);
            if (back.size() > 30) back.remove(0);
            forward.clear();
        }
        show(f);
    }

    /**
     * Changes folder without touching history, which is why goBack and goForward call it directly.
     * Setting list to false moves the narrow layout from the folder list to the content.
     */
    private void show(Folder f) {
        folder = f;
        list = false;
        selected = -1;
        scroll = 0;
        search = "";
        searchFocus = false;
    }

    public void icons(boolean icons) {
        this.icons = icons;
    }

    /** Select one filename after the next listing arrives. */
    public void select(String name) {
        // Held until render finds an item with this name.
        pendingSelect = name;
    }

    private Item folderItem(Folder f) {
        // Size -1 makes size() return an empty string, and time 0 makes date() return an empty
        // string, so folders show no size or date.
        return new Item(f.title(), OsApps.iconTexture(f.icon),
                I18n.get("intranet.files.type.folder"), 0L, -1, f, 0, null);
    }
    /** Current folder content, filtered by the search and, in Documents and Desktop, sorted by column. */
    private List<Item> build() {
        // HOME and PC list the same five folders. Desktop lists one shortcut per program with size
        // 1. Documents lists notes. Downloads, Pictures, Music and Bin fall to default and stay
        // empty.
        List<Item> out = new ArrayList<>();
        switch (folder) {
            case HOME -> {
                for (Folder f : List.of(Folder.DESKTOP, Folder.DOCUMENTS, Folder.DOWNLOADS,
                        Folder.PICTURES, Folder.MUSIC)) {
                    out.add(folderItem(f));
                }
            }
            case DESKTOP -> {
                for (String id : OsApps.programIds()) {
                    out.add(new Item(I18n.get("intranet.app." + id), OsApps.iconTexture(id),
                            I18n.get("intranet.files.type.shortcut"), 0L, 1, null, 0, id));
                }
            }
            case DOCUMENTS -> {
                for (NotesClient.Info n : NotesClient.notes()) {
                    out.add(new Item(fileName(n), OsApps.iconTexture("notes"),
                            I18n.get("intranet.files.type.text"),
                            n.time(), n.size(), null, n.id(), null));
                }
            }
            case PC -> {
                for (Folder f : List.of(Folder.DESKTOP, Folder.DOCUMENTS, Folder.DOWNLOADS,
                        Folder.PICTURES, Folder.MUSIC)) {
                    out.add(folderItem(f));
                }
            }
            default -> {}
        }

        // The query is trimmed and lowercased and matched as a substring, so "  Rep " matches
        // "Report.txt".
        String q = search.strip().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) out.removeIf(i -> !i.name().toLowerCase(Locale.ROOT).contains(q));

        // Only these two folders have column headers, so only they are sorted; the others keep
        // their fixed order.
        if (folder == Folder.DOCUMENTS || folder == Folder.DESKTOP) {
            Comparator<Item> c = switch (sort) {
                case SORT_DATE -> Comparator.comparingLong(Item::time);
                case SORT_TYPE -> Comparator.comparing(Item::type);
                case SORT_SIZE -> Comparator.comparingInt(Item::size);
                default -> Comparator.comparing(i -> i.name().toLowerCase(Locale.ROOT));
            };
            out.sort(descending ? c.reversed() : c);
        }
        return out;
    }

    private static String fileName(NotesClient.Info n) {
        // Characters that Windows forbids in file names become underscores, so the title "a/b: c"
        // gives "a_b_ c.txt"; a blank title uses the translated untitled name.
        String t = n.title().strip().replaceAll("[\\\\/:*?\"<>|]", "_");
        return (t.isEmpty() ? I18n.get("intranet.notes.untitled") : t) + ".txt";
    }

    private static String size(int chars) {
        // Negative sizes mark folders and hidden sizes, shown as empty.
        if (chars < 0) return "";
        // Sizes from 1024 up are shown in KB rounded up: 1024 gives 1, and 1500 gives
        // (1500+1023)/1024 = 2.
        return chars < 1024 ? I18n.get("intranet.files.bytes", chars)
                : I18n.get("intranet.files.kb", (chars + 1023) / 1024);
    }

    private static String date(long time) {
        // Items with no timestamp (folders, shortcuts) show no date.
        if (time <= 0) return "";
        return AppKit.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time),
                ZoneId.systemDefault()), "intranet.files.date");
    }

    private void open(Item item) {
        // Checked in priority order: folder navigation, then program launch, then note. Note id 0
        // means the item isn't a note, and the note only opens if the app that opens is a
        // NotesApp.
        if (item.folder() != null) folder(item.folder());
        else if (item.app() != null) os.open(item.app());
        else if (item.note() != 0 && os.open("notes") instanceof NotesApp notes) {
            notes.openNote(item.note());
        }
    }

    private void goBack() {
        if (!back.isEmpty()) {
            // The current folder moves to forward before popping back, so goForward can return to
            // it; show() keeps this move out of history.
            forward.add(folder);
            show(back.remove(back.size() - 1));
        }
    }

    private void goForward() {
        if (!forward.isEmpty()) {
            back.add(folder);
            show(forward.remove(forward.size() - 1));
        }
    }

    private Folder parent() {
        // HOME and PC have no parent, which disables the up button. BIN goes up to HOME, and every
        // other folder sits under PC, matching the breadcrumb in render.
        return switch (folder) {
            case HOME, PC -> null;
            case BIN -> Folder.HOME;
            default -> Folder.PC;
        };
    }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        // Rebuilt every frame, so search edits, sort changes and note updates show up without any
        // explicit refresh.
        items = build();
        // The first case-insensitive match wins, because pendingSelect becomes null and later
        // names can't match it. With no match it stays pending across frames, for example until
        // the note listing arrives.
        if (pendingSelect != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).name().equalsIgnoreCase(pendingSelect)) {
                    selected = i;
                    pendingSelect = null;
                }
            }
        }
        // The list can shrink between frames (search, deleted notes), so a stale index is dropped.
        if (selected >= items.size()) {
            selected = -1;
        }
        itemBoxes.clear();
        navBoxes.clear();
        ui.g.fill(x0, y0, x1, y1, AppKit.side(t));
        boolean narrow = AppKit.narrow(ui, x1 - x0);
        // Saved so input handlers use the same layout that was drawn.
        narrowNow = narrow;

        if (narrow) {
            // The narrow layout doesn't draw these controls, so their hitboxes are cleared.
            forwardBox = new int[4];
            upBox = new int[4];
            searchBox = new int[4];
            openBox = new int[4];
            viewBox = new int[4];
            themeBox = new int[4];
            // renderNarrow and content() set backBox, newBox and listBox themselves.
            renderNarrow(ui, t, x0, y0, x1, y1);
            return;
        }

        // Cleared first; content() sets it again to the content pane.
        listBox = new int[4];
        int rowH = ui.px(46);
        float cy = y0 + rowH / 2f;
        int bs = ui.px(32);
        int bx = x0 + ui.px(8);
        // Back, forward and up are square buttons 2 px apart, centred on the address row; each is
        // greyed when its stack is empty or, for up, when there is no parent.
        backBox = new int[]{bx, Math.round(cy - bs / 2f), bx + bs, Math.round(cy + bs / 2f)};
        forwardBox = new int[]{backBox[2] + ui.px(2), backBox[1], backBox[2] + ui.px(2) + bs, backBox[3]};
        upBox = new int[]{forwardBox[2] + ui.px(2), backBox[1], forwardBox[2] + ui.px(2) + bs, backBox[3]};
        AppKit.iconButton(ui, t, backBox, "back",
                back.isEmpty() ? t.disabledText() : t.text());
        AppKit.iconButton(ui, t, forwardBox, "forward",
                forward.isEmpty() ? t.disabledText() : t.text());
        AppKit.iconButton(ui, t, upBox, "arrow", parent() == null ? t.disabledText() : t.text());
        int sw = ui.px(220);
        // The search box is pinned 220 px wide at the right, and the address field fills the space
        // between the up button and the search box.
        searchBox = new int[]{x1 - ui.px(10) - sw, backBox[1], x1 - ui.px(10), backBox[3]};
        int[] addr = {upBox[2] + ui.px(8), backBox[1], searchBox[0] - ui.px(8), backBox[3]};
        field(ui, t, addr, false);
        int ic = ui.px(16);
        ui.icon(OsApps.iconTexture(folder.icon), addr[0] + ui.px(8), cy - ic / 2f, ic, -1);
        // Folders under PC get a "PC  ›  " prefix, so Documents reads "PC › Documents", matching
        // parent().
        String path = (folder == Folder.HOME || folder == Folder.PC || folder == Folder.BIN
                ? "" : Folder.PC.title() + "  ›  ") + folder.title();
        ui.text(ui.fit(path, addr[2] - addr[0] - ui.px(36)),
                addr[0] + ui.px(30), ui.textTop(cy), t.text());
        field(ui, t, searchBox, searchFocus);
        ui.icon("search", searchBox[2] - ui.px(24), cy - ui.px(7), ui.px(14), t.muted());
        // The placeholder shows only while the search is empty and unfocused; placeholder and
        // empty text are drawn muted.
        String sText = search.isEmpty() && !searchFocus
                ? I18n.get("intranet.files.search", folder.title()) : search;
        sText = ui.fit(sText, sw - ui.px(40));
        ui.text(sText, searchBox[0] + ui.px(10), ui.textTop(cy),
                search.isEmpty() ? t.muted() : t.text());
        // The caret blinks by showing in every other 500 ms slice of the clock.
        if (searchFocus && Util.getMillis() / 500 % 2 == 0) {
            float cx = searchBox[0] + ui.px(10) + ui.textWidth(sText) + 1;
            ui.g.fill(Math.round(cx), Math.round(cy - 5 * ui.p), Math.round(cx) + Math.max(1, ui.p / 2),
                    Math.round(cy + 5 * ui.p), t.text());
        }

        // Command row
        int y = y0 + rowH;
        ui.g.fill(x0, y, x1, y + 1, t.line());
        int cmdH = ui.px(40);
        float ccy = y + cmdH / 2f;
        int ch = ui.px(30);
        String nw = I18n.get("intranet.files.new");
        // Command button width is the label width plus 40 px for the icon and padding.
        newBox = new int[]{x0 + ui.px(10), Math.round(ccy - ch / 2f),
                x0 + ui.px(10) + ui.textWidth(nw) + ui.px(40), Math.round(ccy + ch / 2f)};
        command(ui, t, newBox, "plus", nw, true);
        String op = I18n.get("intranet.files.open");
        openBox = new int[]{newBox[2] + ui.px(6), newBox[1], newBox[2] + ui.px(6) + ui.textWidth(op) + ui.px(40), newBox[3]};
        // Open is greyed until an item is selected, matching the selected >= 0 check in
        // mouseClicked.
        command(ui, t, openBox, "page", op, selected >= 0);
        themeBox = new int[]{x1 - ui.px(10) - ch, newBox[1], x1 - ui.px(10), newBox[3]};
        AppKit.themeButton(ui, t, themeBox);
        // The label names the view a click would switch to, not the current one.
        String vw = I18n.get(icons ? "intranet.files.view.details" : "intranet.files.view.icons");
        viewBox = new int[]{themeBox[0] - ui.px(6) - ui.textWidth(vw) - ui.px(40), newBox[1],
                themeBox[0] - ui.px(6), newBox[3]};
        command(ui, t, viewBox, icons ? "more" : "star", vw, true);
        y += cmdH;
        ui.g.fill(x0, y, x1, y + 1, t.line());

        // Sidebar
        int navW = ui.px(200);
        int ny = y + ui.px(8);
        int nh = ui.px(34);
        // Adds one box per folder in enum order, with a divider line and extra gap before PC and
        // BIN.
        for (Folder f : Folder.values()) {
            if (f == Folder.PC || f == Folder.BIN) {
                ui.g.fill(x0 + ui.px(12), ny + ui.px(4), x0 + navW - ui.px(12),
                        ny + ui.px(4) + 1, t.line());
                ny += ui.px(9);
            }
            int[] b = {x0 + ui.px(6), ny, x0 + navW - ui.px(6), ny + nh};
            navBoxes.add(b);
            boolean active = f == folder;
            // The active folder's highlight takes precedence over hover.
            if (active) ui.rect(b, ui.px(4), AppKit.selected(t));
            else if (ui.hover(b)) ui.rect(b, ui.px(4), AppKit.hoverRow(t));
            float my = (b[1] + b[3]) / 2f;
            int is = ui.px(18);
            if (f == Folder.HOME) ui.icon("home", b[0] + ui.px(10), my - is / 2f, is, t.primary());
            else ui.icon(OsApps.iconTexture(f.icon), b[0] + ui.px(10), my - is / 2f, is, -1);
            ui.text(ui.fit(f.title(), b[2] - b[0] - ui.px(44)),
                    b[0] + ui.px(36), ui.textTop(my), t.text());
            ny += nh + ui.px(2);
        }

        // Content and status
        int px0 = x0 + navW;
        int statusH = ui.px(28);
        int py1 = y1 - statusH;
        ui.g.fill(px0, y, x1, py1, t.card());
        ui.g.fill(px0, y, px0 + 1, py1, t.line());
        // The content pane sits right of the 200 px sidebar and above the status bar.
        content(ui, t, px0 + 1, y + 1, x1, py1, false);
        String status = I18n.get("intranet.files.items", items.size())
                + (selected >= 0 ? "   |   " + I18n.get("intranet.files.selected") : "");
        ui.text(status, x0 + ui.px(12), ui.textTop(py1 + statusH / 2f), t.muted());
    }

    private void renderNarrow(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        int rowH = ui.px(48);
        float cy = y0 + rowH / 2f;
        int bs = ui.px(34);
        // Folder-list screen: only the title, theme button and folder rows are live; a tap on a
        // row calls folder().
        if (list) {
            AppKit.title(ui, I18n.get("intranet.app.files"), x0 + ui.px(16), cy, t.text());
            themeBox = new int[]{x1 - ui.px(10) - bs, Math.round(cy - bs / 2f),
                    x1 - ui.px(10), Math.round(cy + bs / 2f)};
            AppKit.themeButton(ui, t, themeBox);
            int y = y0 + rowH;
            int nh = ui.px(52);
            // A rectangle 1 px larger in the line colour, drawn under the card, serves as its
            // border.
            ui.rect(x0 + ui.px(10) - 1, y - 1, x1 - ui.px(10) + 1,
                    y + nh * Folder.values().length + 1, ui.px(10) + 1, t.line());
            ui.rect(x0 + ui.px(10), y, x1 - ui.px(10), y + nh * Folder.values().length,
                    ui.px(10), t.card());
            for (Folder f : Folder.values()) {
                int[] b = {x0 + ui.px(10), y, x1 - ui.px(10), y + nh};
                navBoxes.add(b);
                if (ui.hover(b)) ui.rect(b, ui.px(10), AppKit.hoverRow(t));
                float my = (b[1] + b[3]) / 2f;
                int is = ui.px(24);
                if (f == Folder.HOME) ui.icon("home", b[0] + ui.px(14), my - is / 2f, is, t.primary());
                else ui.icon(OsApps.iconTexture(f.icon), b[0] + ui.px(14), my - is / 2f, is, -1);
                ui.text(f.title(), b[0] + ui.px(50), ui.textTop(my), t.text());
                ui.icon("forward", b[2] - ui.px(28), my - ui.px(7), ui.px(14), t.muted());
                // The divider under each row is skipped for BIN, the last row.
                if (f != Folder.BIN) ui.g.fill(b[0] + ui.px(50), b[3] - 1, b[2] - ui.px(12), b[3], t.line());
                y += nh;
            }
            return;
        }
        // In the content screen the back button returns to the folder list (see mouseClicked), not
        // to the previous folder.
        backBox = new int[]{x0 + ui.px(8), Math.round(cy - bs / 2f), x0 + ui.px(8) + bs,
                Math.round(cy + bs / 2f)};
        AppKit.iconButton(ui, t, backBox, "back", t.text());
        // New is only offered in Documents; elsewhere its box is emptied so stale clicks miss.
        newBox = folder == Folder.DOCUMENTS ? new int[]{x1 - ui.px(10) - bs, backBox[1],
                x1 - ui.px(10), backBox[3]} : new int[4];
        if (folder == Folder.DOCUMENTS) AppKit.iconButton(ui, t, newBox, "plus", t.text());
        AppKit.title(ui, ui.fitBold(folder.title(), x1 - x0 - ui.px(110), ui.p + 1), backBox[2] + ui.px(8), cy, t.text());
        content(ui, t, x0, y0 + rowH, x1, y1, true);
    }

    private void content(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, boolean narrow) {
        // Clamps with the total from the previous frame, since total is only recomputed below; for
        // total 900 and view 400, scroll stays within 0 to 500.
        view = y1 - y0;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - view)));
        listBox = new int[]{x0, y0, x1, y1};
        // PC shows a drive card that takes 108 px above its items.
        if (folder == Folder.PC) {
            drive(ui, t, x0 + ui.px(16), y0 + ui.px(14), x1 - ui.px(16));
            y0 += ui.px(108);
        }
        if (items.isEmpty()) {
            // Message priority: no search match, empty bin, notes still loading, empty Documents,
            // then a generic empty folder.
            String key = !search.isBlank() ? "intranet.files.no_match"
                    : folder == Folder.BIN ? "intranet.files.bin_empty"
                    : folder == Folder.DOCUMENTS && !NotesClient.loaded() ? "intranet.notes.loading"
                    : folder == Folder.DOCUMENTS ? "intranet.files.docs_empty" : "intranet.files.empty";
            AppKit.paragraph(ui, I18n.get(key), x0 + ui.px(20), y0 + ui.px(24), x1 - x0 - ui.px(40), t.muted());
            total = 0;
            return;
        }
        // Details with headers only in the wide layout, with the icon view off, in Documents or
        // Desktop.
        boolean details = !icons && !narrow && (folder == Folder.DOCUMENTS || folder == Folder.DESKTOP);
        int headH = details ? ui.px(32) : 0;
        int[] cols = columns(ui, x0, x1);
        if (details) {
            String[] names = {I18n.get("intranet.files.col.name"), I18n.get("intranet.files.col.date"),
                    I18n.get("intranet.files.col.type"), I18n.get("intranet.files.col.size")};
            for (int c = 0; c < 4; c++) {
                int cx1 = c == 3 ? x1 - ui.px(10) : cols[c + 1];
                headBoxes[c] = new int[]{cols[c] - ui.px(6), y0, cx1 - ui.px(2), y0 + headH};
                if (ui.hover(headBoxes[c])) ui.rect(headBoxes[c], ui.px(3), AppKit.hoverRow(t));
                // The active sort column gets a down arrow when descending and an up arrow when
                // ascending.
                String n = names[c] + (sort == c ? descending ? "  ▾" : "  ▴" : "");
                ui.text(ui.fit(n, cx1 - cols[c] - ui.px(8)), cols[c], ui.textTop(y0 + headH / 2f), t.muted());
            }
            ui.g.fill(x0 + ui.px(10), y0 + headH - 1, x1 - ui.px(10), y0 + headH, t.line());
        } else for (int c = 0; c < 4; c++) headBoxes[c] = new int[4];

        int top = y0 + headH;
        ui.clip(x0, top, x1, y1);
        // The grid is used in the wide layout for the icon view and for folders without details,
        // such as Home and PC; the narrow layout always uses rows.
        if (icons && !narrow || !narrow && !details) {
            int cell = ui.px(112);
            // Columns per row: a 500 px pane gives (500-20)/112 = 4 at scale 1, and at least 1 is
            // kept for very narrow panes.
            int perRow = Math.max(1, (x1 - x0 - ui.px(20)) / cell);
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                // Item 5 with 4 per row lands in column 1 of row 1.
                int c = i % perRow, r = i / perRow;
                int bx0 = x0 + ui.px(10) + c * cell, by0 = top + ui.px(10) + r * cell - scroll;
                int[] b = {bx0 + ui.px(4), by0, bx0 + cell - ui.px(4), by0 + cell - ui.px(8)};
                itemBoxes.add(b);
                rowBack(ui, t, b, i);
                int is = ui.px(48);
                ui.icon(it.icon(), (b[0] + b[2] - is) / 2f, b[1] + ui.px(10), is, -1);
                String[] two = ui.twoLines(it.name(), b[2] - b[0] - ui.px(8));
                float ty = b[1] + ui.px(66);
                for (String l : two) {
                    if (l == null || l.isEmpty()) continue;
                    ui.text(l, (b[0] + b[2] - ui.textWidth(l)) / 2f, ty, t.text());
                    ty += 10 * ui.p;
                }
            }
            // Height is the row count rounded up, (n + perRow - 1) / perRow, times the cell size.
            total = ui.px(20) + ((items.size() + perRow - 1) / perRow) * cell;
        } else {
            int rh = ui.px(narrow ? 52 : 34);
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                int ry = top + ui.px(4) + i * rh - scroll;
                int[] b = {x0 + ui.px(8), ry, x1 - ui.px(narrow ? 8 : 12), ry + rh - ui.px(2)};
                // Boxes are stored even for rows skipped below, so itemBoxes indexes stay aligned
                // with items for click handling.
                itemBoxes.add(b);
                // Only rows inside the visible area are drawn.
                if (ry > y1 || ry + rh < top) continue;
                rowBack(ui, t, b, i);
                float my = (b[1] + b[3]) / 2f;
                int is = ui.px(narrow ? 28 : 18);
                if (narrow) {
                    ui.icon(it.icon(), b[0] + ui.px(10), my - is / 2f, is, -1);
                    int tx = b[0] + ui.px(50);
                    int tw = b[2] - tx - ui.px(30);
                    ui.text(ui.fit(it.name(), tw), tx, my - 9 * ui.p - ui.px(1), t.text());
                    // Folders show their type. Other items join date and size, dropping empty
                    // parts; a shortcut's size is hidden by passing -1, and if both parts are
                    // empty the type is shown instead.
                    String sub = it.folder() != null ? it.type() : String.join("  ·  ", List.of(
                            date(it.time()), size(it.app() != null ? -1 : it.size()))
                            .stream().filter(s -> !s.isEmpty()).toList());
                    ui.text(ui.fit(sub.isEmpty() ? it.type() : sub, tw), tx, my + ui.px(2), t.muted());
                    ui.icon("forward", b[2] - ui.px(24), my - ui.px(6), ui.px(12), t.muted());
                } else {
                    ui.icon(it.icon(), cols[0], my - is / 2f, is, -1);
                    ui.text(ui.fit(it.name(), cols[1] - cols[0] - ui.px(34)), cols[0] + ui.px(26), ui.textTop(my), t.text());
                    ui.text(ui.fit(date(it.time()), cols[2] - cols[1] - ui.px(8)), cols[1], ui.textTop(my), t.muted());
                    ui.text(ui.fit(it.type(), cols[3] - cols[2] - ui.px(8)), cols[2], ui.textTop(my), t.muted());
                    // Program shortcuts always show 1 KB in the size column.
                    String sz = it.app() != null ? I18n.get("intranet.files.kb", 1) : size(it.size());
                    ui.text(sz, cols[3], ui.textTop(my), t.muted());
                }
            }
            total = ui.px(8) + items.size() * rh;
        }
        ui.unclip();
        AppKit.scrollbar(ui, t, x1 - ui.px(4), top + ui.px(4), y1 - ui.px(4), y1 - top, total, scroll);
        // Narrowed to the area below the header, the height mouseScrolled clamps against.
        view = y1 - top;
    }

    private static int[] columns(Ui ui, int x0, int x1) {
        // Splits the usable width into name 44%, date 26%, type 18% and size 12%; for w = 700 the
        // columns start at a, a+308, a+490 and a+616.
        int w = x1 - x0 - ui.px(30);
        int a = x0 + ui.px(16);
        return new int[]{a, a + w * 44 / 100, a + w * 70 / 100, a + w * 88 / 100};
    }

    private void rowBack(Ui ui, PageTheme t, int[] b, int i) {
        // The selected item gets a filled highlight plus an outline tuned to the dark or light
        // theme; other items only highlight on hover.
        if (i == selected) {
            ui.rect(b, ui.px(4), AppKit.selected(t));
            ui.outline(b[0], b[1], b[2], b[3], ui.px(4), 1,
                    t.dark() ? 0xFF3E5468 : 0xFFB9D3EE);
        } else if (ui.hover(b)) ui.rect(b, ui.px(4), AppKit.hoverRow(t));
    }

    private static void drive(Ui ui, PageTheme t, int x0, int y0, int x1) {
        // Capacity is shown as notes used against NotesServer.MAX_NOTES; the fraction is capped at
        // 1, and the bar turns red above 0.9.
        int w = Math.min(x1 - x0, ui.px(340));
        int h = ui.px(80);
        ui.rect(x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, ui.px(8) + 1, t.line());
        ui.rect(x0, y0, x0 + w, y0 + h, ui.px(8), AppKit.side(t));
        int is = ui.px(44);
        ui.icon(OsApps.iconTexture("pc"), x0 + ui.px(12), y0 + (h - is) / 2f, is, -1);
        int tx = x0 + ui.px(68);
        int tw = x0 + w - tx - ui.px(14);
        ui.text(ui.fit(I18n.get("intranet.files.drive"), tw), tx, y0 + ui.px(14), t.text());
        int used = NotesClient.notes().size();
        float frac = Math.min(1f, (float) used / NotesServer.MAX_NOTES);
        int by = y0 + ui.px(36), bh = ui.px(10);
        ui.rect(tx, by, tx + tw, by + bh, ui.px(2), t.line());
        // The filled part is at least 4 px wide, so a small nonzero usage stays visible.
        if (frac > 0) ui.rect(tx, by, tx + Math.max(ui.px(4), Math.round(tw * frac)), by + bh,
                ui.px(2), frac > 0.9f ? 0xFFD13438 : t.primary());
        String free = I18n.get("intranet.files.drive.free", NotesServer.MAX_NOTES - used, NotesServer.MAX_NOTES);
        ui.text(ui.fit(free, tw), tx, by + bh + ui.px(8), t.muted());
    }

    private static void field(Ui ui, PageTheme t, int[] b, boolean focus) {
        // A rectangle 1 px larger in the border colour frames the field, and focus adds a
        // primary-coloured underline.
        ui.rect(b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, ui.px(4) + 1,
                focus ? t.primary() : t.fieldBorder());
        ui.rect(b, ui.px(4), t.field());
        if (focus) ui.g.fill(b[0] + ui.px(2), b[3] - Math.max(1, ui.px(1.5f)),
                b[2] - ui.px(2), b[3], t.primary());
    }

    private static void command(Ui ui, PageTheme t, int[] b, String icon, String label, boolean enabled) {
        // Disabled buttons get no hover feedback and are drawn in the disabled colour.
        if (enabled && ui.hover(b)) ui.rect(b, ui.px(4), t.cardHover());
        int fg = enabled ? t.text() : t.disabledText();
        int is = ui.px(16);
        float my = (b[1] + b[3]) / 2f;
        ui.icon(icon, b[0] + ui.px(10), my - is / 2f, is, enabled ? t.primary() : t.disabledText());
        ui.text(label, b[0] + ui.px(32), ui.textTop(my), fg);
    }

    @Override
    public String tooltip(Ui ui) {
        // The theme tooltip names the theme a click would switch to.
        if (ui.hover(themeBox)) return I18n.get(AppKit.theme().dark()
                ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
        if (ui.hover(backBox)) return I18n.get("intranet.files.back");
        if (ui.hover(forwardBox)) return I18n.get("intranet.files.forward");
        return null;
    }

    private void newNote() {
        // Opens or focuses Notes and creates an empty note there, if the opened app is a NotesApp.
        if (os.open("notes") instanceof NotesApp notes) notes.createNote("", "");
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // Only the left button is handled; checks run in priority order and the first hit consumes
        // the click.
        if (button != 0) return false;
        if (Ui.inside(themeBox, x, y)) {
            SiteThemes.toggle("");
            return true;
        }
        // Any left click that gets here moves focus to or from the search box, so clicking
        // elsewhere ends typing.
        searchFocus = Ui.inside(searchBox, x, y);
        if (searchFocus) return true;
        for (int i = 0; i < navBoxes.size(); i++) {
            if (Ui.inside(navBoxes.get(i), x, y)) {
                folder(Folder.values()[i]);
                return true;
            }
        }
        // On the narrow folder-list screen, only the theme button and folder rows react; boxes
        // left over from the content screen are ignored.
        if (list && narrowNow) return false;
        if (Ui.inside(backBox, x, y)) {
            // In the narrow layout back returns to the folder list without touching history.
            if (isNarrowLayout()) list = true;
            else goBack();
            return true;
        }
        if (Ui.inside(forwardBox, x, y)) {
            goForward();
            return true;
        }
        // Up is only acted on when the folder has a parent, mirroring its greyed state.
        if (Ui.inside(upBox, x, y) && parent() != null) {
            folder(parent());
            return true;
        }
        if (Ui.inside(newBox, x, y)) {
            newNote();
            return true;
        }
        if (Ui.inside(openBox, x, y) && selected >= 0) {
            open(items.get(selected));
            return true;
        }
        if (Ui.inside(viewBox, x, y)) {
            icons = !icons;
            return true;
        }
        // Clicking the active column flips the direction; a new column starts ascending, except
        // date, which starts descending (newest first).
        for (int c = 0; c < 4; ++c) {
            if (headBoxes[c] != null && Ui.inside(headBoxes[c], x, y)) {
                if (sort == c) descending = !descending;
                else {
                    sort = c;
                    descending = c == SORT_DATE;
                }
                return true;
            }
        }
        if (Ui.inside(listBox, x, y)) {
            for (int i = 0; i < itemBoxes.size() && i < items.size(); i++) {
                // Item boxes scrolled above the pane's top edge are still recorded, so clicks
                // above listBox[1] are skipped.
                if (!Ui.inside(itemBoxes.get(i), x, y) || y < listBox[1]) continue;
                long now = Util.getMillis();
                // The narrow layout opens on a single tap; the wide one needs a second click on
                // the already selected item within 400 ms. Resetting lastClick stops a third quick
                // click from opening again.
                if (isNarrowLayout() || (i == selected && now - lastClick < 400)) {
                    open(items.get(i));
                    lastClick = 0L;
                } else {
                    selected = i;
                    lastClick = now;
                }
                return true;
            }
            // A click on empty pane space clears the selection.
            selected = -1;
            return true;
        }
        return false;
    }

    private boolean isNarrowLayout() {
        return narrowNow;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        // Positive amounts scroll up by 40 px per notch, clamped to 0 through total - view.
        if (Ui.inside(listBox, x, y))
            scroll = Math.max(0, Math.min(Math.max(0, total - view),
                    scroll - (int) Math.round(amount * ui.px(40))));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While searching, only Escape (clear and leave), Enter (leave) and Backspace are used;
        // other keys return false so printable text arrives through charTyped.
        if (searchFocus) {
            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> {
                    search = "";
                    searchFocus = false;
                    return true;
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    searchFocus = false;
                    return true;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (!search.isEmpty()) search = search.substring(0, search.length() - 1);
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (selected >= 0 && selected < items.size()) open(items.get(selected));
            }
            // Down from -1 selects the first item and stops at the last; an empty list keeps -1.
            case GLFW.GLFW_KEY_DOWN -> selected = Math.min(items.size() - 1, selected + 1);
            // Up never goes below the first item unless the list is empty.
            case GLFW.GLFW_KEY_UP -> selected = Math.max(items.isEmpty() ? -1 : 0, selected - 1);
            case GLFW.GLFW_KEY_BACKSPACE -> goBack();
            // F5 asks for the note list again, the same request the constructor sends.
            case GLFW.GLFW_KEY_F5 -> NotesClient.send(os.device(), "list", 0, null, null, null);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Only printable characters are accepted, up to 40; selection and scroll reset because the
        // filtered list changes.
        if (searchFocus && c >= 32 && search.length() < 40) {
            search += c;
            selected = -1;
            scroll = 0;
            return true;
        }
        return false;
    }
}
