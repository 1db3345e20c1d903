package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.Shell;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.BrowserApp;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.web.Domains;
import com.obnerel.intranet.web.IntranetUrl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * The terminal app: a tty-style shell with a scrollback of output +history. Prompt
 * "user@intranet:~$". */
public final class TerminalApp
        implements OsApp, Shell.Env {

    public static final String ID = "terminal";

    private enum Line {

        /** app output. */
        OUT,

        /** a typed prompt line. */
        PROMPT,

        /** the welcome banner. */
        INFO
    }

    private record Entry(String text, Line kind) {
    }

    private static final int MAX_LINES = 500;

    private static final int MAX_INPUT = 256;

    private final OsContext os;

    private final Shell shell = new Shell(this);

    private final List<Entry> lines = new ArrayList<>();

    private String input = "";

    private int cursor;

    /**
     * -1 = editing a fresh line; else an index into the shell's history.
     */
    private int historyPos = -1;

    /**
     * what was being typed before going up history.
     */
    private String draft = "";

    /**
     * scroll position measured up from the newest line.
     */
    private int scrollBack;

    /**
     * Refreshed on each render so mouseScrolled tests against the current bounds.
     */
    private int[] area = new int[4];

    private long blinkStart = System.currentTimeMillis();

    public TerminalApp(OsContext os) {

        this.os = os;

        print(I18n.get("intranet.terminal.welcome",
                I18n.get("intranet.os.name")), Line.INFO);

        print(I18n.get("intranet.terminal.welcome.help"), Line.INFO);

        print("", Line.OUT);

        /** request the note list from the server up front.
         */
        NotesClient.send(os.device(), "list", 0, null, null, null);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String title() {
        return I18n.get("intranet.app.terminal");
    }

    @Override
    public ResourceLocation icon() {
        return OsApps.iconTexture(ID);
    }

    @Override
    public float[] preferredSize() {
        return new float[]{760, 480};
    }

    @Override
    public int background() {
        return colors()[0];
    }

    /**
     * Index 0 is the background, 1 text, 2 user@host, 3 path, 4 info lines, 5 the cursor.
     */
    private static int[] colors() {

        return AppKit.theme().dark()

                ? new int[]{0xFF0C0C0C, 0xFFCCCCCC, 0xFF16C60C, 0xFF3B78FF, 0xFF8A8A8A, 0xFFCCCCCC}

                : new int[]{0xFFFAFAFA, 0xFF1E1E1E, 0xFF107C10, 0xFF0037DA, 0xFF707070, 0xFF1E1E1E};
    }

    /**
     * run a command immediately: replace the input line with it and execute it.
     */
    public void type(String command) {

        // Set directly, so insert()'s cap and character filter do not apply here.
        this.input = command;

        this.cursor = input.length();

        enter();
    }

    /**
     * Shell.env.
     *
     * @param key the key
     * @param args the args
     *
     * @return the string
     */
    @Override
    public String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    /**
     * Shell.env.
     *
     * @param line the line
     */
    @Override
    public void print(String line) {
        print(line, Line.OUT);
    }

    /**
     * Print.
     *
     * @param line the line
     * @param kind the kind
     */
    private void print(String line, Line kind) {

        // Tabs become 4 spaces because mono draws one character per cell. The limit -1 keeps
        // trailing empty parts, so "a\n" yields two lines.
        for (String part : line.replace("\t", "    ").split("\n", -1)) {
            lines.add(new Entry(part, kind));
        }

        // Drops the oldest entries so the scrollback never exceeds MAX_LINES (500).
        while (lines.size() > MAX_LINES) {
            lines.remove(0);
        }

        // Any new output snaps the view back to the newest line.
        scrollBack = 0;
    }

    /**
     * Shell.env.
     */
    @Override
    public void clear() {
        lines.clear();
        scrollBack = 0;
    }

    @Override
    public String user() {

        Minecraft mc = Minecraft.getInstance();

        // "user" is shown while no player exists.
        return mc.player == null ? "user" : mc.player.getGameProfile().getName();
    }

    @Override
    public String device() {

        Device dev = os.device();

        // Without a device, the label falls back to COMPUTER.
        Device.Kind kind = dev == null ? Device.Kind.COMPUTER : dev.kind();

        return I18n.get(

                "intranet.settings.device." + kind.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String date() {

        Minecraft mc = Minecraft.getInstance();

        return AppKit.format(AppKit.gameDate(mc), "intranet.clock.date") + "  ("

                + I18n.get("intranet.clock.day", AppKit.gameDay(mc)) + ")";
    }

    @Override
    public String time() {
        return AppKit.gameClock(Minecraft.getInstance());
    }

    @Override
    public List<Shell.Note> notes() {

        List<Shell.Note> out = new ArrayList<>();

        for (NotesClient.Info info : NotesClient.notes()) {

            out.add(new Shell.Note(info.id(), info.title(), info.size()));
        }

        return out;
    }

    /**
     * queued: input typed during the wait while {@code waitingSince != 0}.
     */
    private final ArrayDeque<String> queued = new ArrayDeque<>();

    /**
     * Monitors whether the server has processed the job. {@code 0} means no wait.
     */
    private long waitingSince;

    @Override
    public void readNote(int id, Consumer<String> then) {

        /**
         * per-call token: a reply that arrives after the timeout (or after a newer
         * request) no longer matches and is ignored.
         */
        long since = System.currentTimeMillis();

        waitingSince = since;

        NotesClient.send(os.device(), "open", id, null, null, answer -> {

            /** superseded by the timeout: do not count the return again! */
            if (waitingSince != since) {

                return;
            }

            NotesClient.Note note = NotesClient.open(answer);

            // Cleared before the callback runs, so a command it triggers is run rather than
            // queued, and a new readNote in it re-arms the wait.
            waitingSince = 0;

            then.accept(note == null ? null : note.text());

            runQueued();
        });
    }

    /**
     * run queued commands as long as no wait is pending.
     */
    private void runQueued() {

        // Stops as soon as a queued command starts another note request, leaving the rest queued
        // until that reply or the timeout.
        while (waitingSince == 0 && !queued.isEmpty()) {

            input = queued.poll();

            cursor = input.length();

            enter();
        }
    }

    @Override
    public boolean siteExists(String address) {

        String canonical = IntranetUrl.canonical(
                !address.contains("://") && !address.contains(".")
                        ? "intranet://" + address : address);

        if (canonical == null) {
            return false;
        }

        String host = canonical.substring("intranet://".length());

        int end = host.length();

        for (int i = 0; i < host.length(); i++) {

            char ch = host.charAt(i);

            if (ch == '/' || ch == '?') {
                end = i;
                break;
            }
        }

        host = host.substring(0, end).toLowerCase(Locale.ROOT);

        // start, search and about are built-in hosts accepted without a domain lookup.
        return host.equals("start") || host.equals("search")

                || host.equals("about") || Domains.domain(host) != null;
    }

    /**
     * ping.
     * tab ping.
     *
     * @return the int
     */
    @Override
    public int ping() {

        Minecraft mc = Minecraft.getInstance();

        if (mc.getConnection() == null || mc.player == null) {
            // -1 means no connection, no player, or no tab-list entry for this player.
            return -1;
        }

        PlayerInfo me = mc.getConnection().getPlayerInfo(mc.player.getUUID());

        return me == null ? -1 : me.getLatency();
    }

    @Override
    public void openUrl(String address) {

        /** open the browser app and load the address there.
        */
        if (os.open("web") instanceof BrowserApp b) {
            b.open(address);
        }
    }

    @Override
    public boolean openApp(String id) {
        return os.open(id) != null;
    }

    @Override
    public List<String> apps() {
        return OsApps.startableIds();
    }

    @Override
    public void exit() {
        os.close(this);
    }

    // rendering
    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {

        int[] c = colors();

        ui.g.fill(x0, y0, x1, y1, c[0]);

        int pad = ui.px(10);

        area = new int[]{x0, y0, x1, y1};

        /**
         * the terminal is monospaced: cell = unified character width (one space).
         */
        int cw = 6 * ui.p;

        int rh = 10 * ui.p;

        /**
         * columns available inside (per-frame measurement: the window resizable).
         */
        int cols = Math.max(10, (x1 - x0 - 2 * pad) / cw);

        int rows = Math.max(1, (y1 - y0 - 2 * pad) / rh);

        /**
         * all lines in visual lines (word wrap by character; seen like a real
         * terminal).
         */
        List<int[]> visual = new ArrayList<>();

        /**
         * i-th visual line: visual holds [kind, offset within the line], texts the slice.
         */
        List<String> texts = new ArrayList<>();

        for (Entry l : lines) {
            wrap(l.text(), cols, l.kind(), visual, texts);
        }

        String prompt = promptText();

        int promptRow = visual.size();

        wrap(prompt + input, cols, Line.PROMPT, visual, texts);

        // A cursor past a full last row sits at the start of a fresh row, as in a terminal.
        if ((prompt.length() + cursor) / cols >= visual.size() - promptRow) {
            visual.add(new int[]{Line.PROMPT.ordinal(), prompt.length() + cursor});
            texts.add("");
        }

        int total = visual.size();

        int maxBack = Math.max(0, total - rows);

        // PAGE_UP raises scrollBack without an upper bound, so it is clamped here once the real
        // number of wrapped rows is known.
        scrollBack = Math.min(scrollBack, maxBack);

        // Example: total 30, rows 20, scrollBack 4 gives first = 6, showing rows 6-25.
        int first = Math.max(0, total - rows - scrollBack);

        int y = y0 + pad;

        for (int r = first; r < Math.min(total, first + rows); r++) {

            // visual stores the enum ordinal, so this maps it back to the Line constant.
            Line kind = Line.values()[visual.get(r)[0]];

            int start = visual.get(r)[1];

            String s = texts.get(r);

            int x = x0 + pad;

            // Rows from promptRow on belong to the live input line and use the current prompt.
            // Echoed prompt lines in the scrollback recover their prompt from the text itself.
            if (kind == Line.PROMPT && r >= promptRow) {
                /**
                 * the prompt line: print which part in which color.
                 */
                drawPrompt(ui, c, s, start, prompt, x, y, cw);

            } else if (kind == Line.PROMPT) {

                drawPrompt(ui, c, s, start, promptOf(s, start), x, y, cw);

            } else {

                mono(ui, s, x, y, cw, kind == Line.INFO ? c[4] : c[1]);
            }

            y += rh;
        }

        /**
         * blinking underscore cursor, only while scrolled to the bottom.
         */
        if (focused && scrollBack == 0 && (System.currentTimeMillis() - blinkStart) % 1000L < 600L) {

            // The cursor is counted in cells across the wrapped prompt line. Example: a
            // 17-character prompt, cursor 5 and 80 columns give row promptRow, column 22.
            int pos = prompt.length() + cursor;

            int row = promptRow + pos / cols;

            int col = pos % cols;

            if (row >= first && row < first + rows) {

                int cx = x0 + pad + col * cw;

                int cy = y0 + pad + (row - first) * rh;

                // The underline sits in the row's bottom band, from 8p to 10p of its 10p height.
                ui.rect(cx, cy + ui.p * 8, cx + cw, cy + ui.p * 9 + ui.p, 0, c[5]);
            }
        }

        AppKit.scrollbar(ui, AppKit.theme(),
                x1 - ui.px(4), y0 + ui.px(4), y1 - ui.px(4), rows, total, first);
    }

    /**
     * the prompt part of a (partial) prompt line: from 'user@host:...' to including
     * '$ '.
     */
    private String promptOf(String s, int start) {

        // Continuation rows of a wrapped echoed line carry no prompt, so they are drawn entirely
        // in the default color.
        if (start != 0) {
            return "";
        }

        int i = s.indexOf("$ ");

        return i < 0 ? "" : s.substring(0, i + 2);
    }

    /**
     * draw a slice of the prompt line in color.
     */
    private void drawPrompt(

            Ui ui, int[] c, String row, int start, String prompt,
            int x, int y, int cw) {

        int at = prompt.indexOf(':');

        for (int i = 0; i < row.length(); i++) {

            int pos = start + i;

            /**
             * user@host: green / ":~": blue / "$ " and typed input: default.
             */
            int color = pos < Math.max(0, at) ? c[2]
                    : pos < prompt.length() - 2 ? c[3] : c[1];

            mono(ui, String.valueOf(row.charAt(i)), x + i * cw, y, cw, color);
        }
    }

    /**
     * draw text on the grid (one character per cell).
     * centered on the cell so that no matter which font, everything stays to the grid.
     */
    private static void mono(Ui ui, String s, int x, int y, int cw, int color) {

        for (int i = 0; i < s.length(); i++) {

            char ch = s.charAt(i);

            // Spaces draw nothing, but the cell still advances through i * cw.
            if (ch == ' ') {
                continue;
            }

            String glyph = String.valueOf(ch);

            int width = ui.textWidth(glyph);

            // Each glyph is centered in its cell, so proportional font widths keep to the grid.
            ui.text(glyph, x + i * cw + (cw - width) / 2f, y, color);
        }
    }

    /**
     * wrap a line mechanically to n columns.
     */
    private static void wrap(String s, int cols, Line kind,
                             List<int[]> visual, List<String> texts) {

        // An empty line still takes one row, so blank output lines stay visible.
        if (s.isEmpty()) {

            visual.add(new int[]{kind.ordinal(), 0});

            texts.add("");

            return;
        }

        // Example: 25 characters at 10 columns give slices at offsets 0, 10 and 20.
        for (int i = 0; i < s.length(); i += cols) {

            visual.add(new int[]{kind.ordinal(), i});

            texts.add(s.substring(i, Math.min(s.length(), i + cols)));
        }
    }

    private String promptText() {
        return user() + "@intranet:~$ ";
    }

    // interaction
    /**
     * execute the input line: echo it into the scrollback and let the shell run it.
     * while a note request is pending, entered lines are queued instead.
     */
    private void enter() {

        String line = input;


        // Queued lines are not echoed yet; they are echoed when runQueued replays them through
        // enter().
        if (waitingSince != 0) {

            queued.add(line);

            input = "";

            cursor = 0;

            return;
        }

        // Echoed before shell.run so the command's output appears below it. This bypasses print(),
        // hence the explicit trim below.
        lines.add(new Entry(promptText() + line, Line.PROMPT));

        input = "";

        cursor = 0;

        historyPos = -1;

        scrollBack = 0;

        shell.run(line);

        while (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    /**
     * give up a pending wait after 5 s so the terminal doesn't stay stuck
     * if the server never answers.
     */
    @Override
    public void tick() {

        if (waitingSince != 0 && System.currentTimeMillis() - waitingSince > 5000L) {

            waitingSince = 0;

            print(I18n.get("intranet.terminal.timeout"));

            runQueued();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {

        // Restarting the blink makes the cursor visible right after a key, for the first 600 ms of
        // each second.
        blinkStart = System.currentTimeMillis();

        boolean ctrl = Screen.hasControlDown();

        if (ctrl && key == GLFW.GLFW_KEY_L) {

            clear();

            return true;
        }

        if (ctrl && key == GLFW.GLFW_KEY_C) {

            // The abandoned line is echoed with "^C" and not run.
            lines.add(new Entry(promptText() + input + "^C", Line.PROMPT));

            input = "";

            cursor = 0;

            return true;
        }

        if (ctrl && key == GLFW.GLFW_KEY_V) {

            String clip = Minecraft.getInstance().keyboardHandler

                    .getClipboard().replaceAll("[\\r\\n\\t]+", " ");

            insert(clip);

            return true;
        }

        switch (key) {

            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> enter();

            case GLFW.GLFW_KEY_TAB -> {

                input = shell.complete(input);

                cursor = input.length();
            }

            case GLFW.GLFW_KEY_BACKSPACE -> {

                if (cursor > 0) {

                    input = input.substring(0, cursor - 1) + input.substring(cursor);

                    cursor--;
                }
            }

            case GLFW.GLFW_KEY_DELETE -> {

                if (cursor < input.length()) {
                    input = input.substring(0, cursor) + input.substring(cursor + 1);
                }
            }

            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);

            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(input.length(), cursor + 1);

            case GLFW.GLFW_KEY_HOME -> cursor = 0;

            case GLFW.GLFW_KEY_END -> cursor = input.length();

            case GLFW.GLFW_KEY_UP -> browse(-1);

            case GLFW.GLFW_KEY_DOWN -> browse(+1);

            case GLFW.GLFW_KEY_PAGE_UP -> scrollBack += 10;

            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollBack = Math.max(0, scrollBack - 10);

            default -> {
                return false;
            }
        }

        return true;
    }

    /**
     * dir -1 = older, +1 = newer from the history.
     */
    private void browse(int dir) {

        List<String> hist = shell.history();

        if (hist.isEmpty()) {
            return;
        }

        // The first Up saves the typed draft and shows the newest entry. Down on a fresh line does
        // nothing.
        if (historyPos < 0) {

            if (dir > 0) {
                return;
            }

            draft = input;

            historyPos = hist.size() - 1;

        } else {

            historyPos += dir;

            // Moving past the newest entry returns to the saved draft.
            if (historyPos >= hist.size()) {

                historyPos = -1;

                input = draft;

                cursor = input.length();

                return;
            }

            // Up stops at the oldest entry.
            historyPos = Math.max(0, historyPos);
        }

        input = hist.get(historyPos);

        cursor = input.length();
    }

    private void insert(String s) {

        StringBuilder clean = new StringBuilder();

        for (char ch : s.toCharArray()) {

            // Drops control characters below 0x20 and DEL. This is where tab and enter from
            // charTyped end up discarded.
            if (ch >= 0x20 && ch != 0x7f) {
                clean.append(ch);
            }
        }

        String add = clean.toString();

        // Input is capped at MAX_INPUT (256) characters; excess pasted text is cut off.
        int room = MAX_INPUT - input.length();

        if (room <= 0) {
            return;
        }

        if (add.length() > room) {
            add = add.substring(0, room);
        }

        input = input.substring(0, cursor) + add + input.substring(cursor);

        cursor += add.length();

        scrollBack = 0;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {

        blinkStart = System.currentTimeMillis();

        /** command characters (tab, enter) we catch in keypresses.
         */
        insert(String.valueOf(c));

        return true;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        if (Ui.inside(area, x, y)) {
            // Three rows per wheel notch; a positive amount scrolls back toward older lines.
            scrollBack = Math.max(0, scrollBack + (int) Math.round(amount * 3));
        }
    }
}
