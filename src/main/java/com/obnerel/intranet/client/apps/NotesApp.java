/*
 * Drives a notes editor inside an OS window: a list of the server's notes beside an editor for one
 * open note, or only one of the two when the window is narrow. Every action goes to the server as
 * a named request through NotesClient.send, and answer callbacks check that the note is still
 * current before touching the editor. tick() turns edits into a dirty flag and autosaves after a
 * quiet spell or a long burst, with a timeout that hands a lost save back to autosave. render
 * records each control's box, and the mouse handlers hit-test against the boxes from the last
 * frame.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.TextField;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;
import com.obnerel.intranet.notes.NotesServer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * The Notes app: a list of notes on the left, a text area on the right.
 *
 * <p>A narrow window shows either the list or the editor, with a back arrow
 * in between. Saving is debounced; the modification time shown comes from the
 * server's listing.
 */
public final class NotesApp implements OsApp {

    public static final String ID = "notes";

    /** Quiet milliseconds before autosave; a long burst saves anyway after SAVE_MAX. */
    static final long SAVE_AFTER = 300L;
    /**
     * Example: typing every 100 ms never leaves a 300 ms gap, so dirtyAt keeps moving; dirtySince
     * stays at the first keystroke, and once 2000 ms have passed a save fires anyway.
     */
    static final long SAVE_MAX = 2000L;
    /** A save still unanswered after this many milliseconds is treated as lost. */
    static final long SAVE_TIMEOUT = 5000L;

    private final OsContext os;
    private final TextArea area = new TextArea(NotesServer.MAX_TEXT);
    private final TextField titleField = new TextField(NotesServer.MAX_TITLE);

    /** The open note, 0 = none. */
    int current;
    /**
     * True from openNote until the "open" answer arrives; save, flush and titleChanged do nothing
     * meanwhile, so the emptied editor is never sent over the note.
     */
    private boolean loading;
    private boolean dirty;
    /**
     * dirtyAt moves on every edit, while dirtySince marks the first edit of the current unsaved
     * run and is set only when dirty was false.
     */
    private long dirtyAt;
    private long dirtySince;
    private boolean saving;
    private long savingSince;
    /**
     * Bumped by every save, by delete and by the save timeout; a save answer whose captured number
     * no longer matches is dropped.
     */
    private int saveSeq;
    private boolean saveFailed;
    /**
     * Time of the last confirmed save; the footer shows the saved message for 3000 ms after it.
     */
    private long savedAt;
    /** The title the server knows, to detect an unsaved rename. */
    private String savedTitle = "";
    /** Last-modified time of the open note, for the footer. */
    private long time;
    private int focus;                 // 0 none, 1 title, 2 text
    private static final int FOCUS_NONE = 0, FOCUS_TITLE = 1, FOCUS_TEXT = 2;
    /**
     * Time of the first press on delete, 0 when not armed; a second press within 3000 ms deletes.
     */
    private long deleteArmed;

    /**
     * listScroll is a pixel offset into the list, clamped by drawList to between 0 and listTotal
     * minus the visible height.
     */
    private int listScroll, listTotal;

    // Geometry from the last frame: [x0, y0, x1, y1].
    private int[] listArea = new int[4];
    /**
     * Parallel to rowIds: entry i of each belongs to the same row, in listing order, including
     * rows scrolled out of view.
     */
    private final List<int[]> rowBoxes = new ArrayList<>();
    private final List<Integer> rowIds = new ArrayList<>();
    private int[] newBox = new int[4];
    private int[] themeBox = new int[4];
    private int[] backBox = new int[4];
    private int[] deleteBox = new int[4];
    private int[] titleBox = new int[4];
    private int[] textBox = new int[4];
    private boolean narrow;

    public NotesApp(OsContext os) {
        this.os = os;
        // No callback is needed: dispatch stores any "notes" array by itself, which fills the
        // list.
        NotesClient.send(os.device(), "list", 0, null, null, null);
    }

    @Override public String id() { return ID; }
    @Override public String title() { return I18n.get("intranet.app.notes"); }

    @Override
    public ResourceLocation icon() {
        return OsApps.iconTexture(ID);
    }

    @Override public float[] preferredSize() { return new float[] {760, 520}; }

    /** Notes use the current app theme. */
    @Override
    public int background() {
        return AppKit.theme().bg();
    }

    // --- actions --------------------------------------------------------------

    /** Opens a note, saving the one before it first. */
    public void openNote(int id) {
        // Reopening the open note is skipped, but while its answer is still pending a second click
        // sends "open" again.
        if (id == current && !loading) return;
        // Runs before current changes, so a pending save goes out under the old id with the old
        // text.
        flush();
        current = id;
        loading = true;
        area.set("");
        titleField.set("");
        focus = FOCUS_NONE;
        deleteArmed = 0;
        // The answer can arrive after the user picked another note, hence the id check against
        // current below.
        NotesClient.send(os.device(), "open", id, null, null, answer -> {
            NotesClient.Note n = NotesClient.open(answer);
            // Ignore a late answer for a note the user already left.
            if (n != null && n.id() == current) {
                area.set(n.text());
                titleField.set(n.title());
                savedTitle = n.title();
                time = n.time();
                loading = false;
                focus = FOCUS_TEXT;
                area.cursorToEnd();
                area.focus();
            } else if (n == null && current == id) {
                // Gone: leave the editor instead of a blank page.
                current = 0;
                loading = false;
            }
        });
    }

    /** Creates a note with the given title and text and focuses it for typing. */
    public void createNote(String title, String text) {
        flush();
        // The answer makes the new note current whenever it arrives; an answer without an "open"
        // object changes nothing.
        NotesClient.send(os.device(), "create", 0, title, text, answer -> {
            NotesClient.Note n = NotesClient.open(answer);
            if (n != null) {
                current = n.id();
                loading = false;
                area.set(n.text());
                titleField.set(n.title());
                savedTitle = n.title();
                time = n.time();
                // Without a title, ask for one first; otherwise start in the text.
                focus = n.title().isEmpty() ? FOCUS_TITLE : FOCUS_TEXT;
                if (focus == FOCUS_TITLE) titleField.focus(); else area.focus();
            }
        });
    }

    private void delete() {
        if (current == 0) return;
        int id = current;
        // Clearing dirty and bumping saveSeq stops autosave from sending the deleted note again
        // and makes any pending save answer be ignored.
        dirty = false;
        saving = false;
        saveFailed = false;
        saveSeq++;
        current = 0;
        area.set("");
        titleField.set("");
        focus = FOCUS_NONE;
        NotesClient.send(os.device(), "delete", id, null, null, null);
    }

    /** Saves right now if there is anything to save (note closed or app closing). */
    private void flush() {
        if (current == 0 || loading) return;
        // takeChanged is only reached when dirty is false, and catches edits tick has not yet
        // turned into dirty.
        if (dirty || area.takeChanged() || titleChanged()) save();
    }

    private boolean titleChanged() {
        // Compares the field after the same cleanTitle that save applies, so right after a save
        // the two match and no repeat save follows.
        return current != 0 && !loading && !NotesServer.cleanTitle(titleField.value()).equals(savedTitle);
    }

    private void save() {
        if (current == 0 || loading) return;
        dirty = false;
        saving = true;
        savingSince = System.currentTimeMillis();
        // The callback keeps this number and the id, since current may change before the answer
        // arrives.
        int seq = ++saveSeq;
        int id = current;
        // One packet carries both title and text.
        String title = NotesServer.cleanTitle(titleField.value());
        // Set before the answer, so titleChanged turns false at once and ticks in between do not
        // mark the rename dirty again.
        savedTitle = title;
        NotesClient.send(os.device(), "update", id, title, area.value(), answer -> {
            if (seq != saveSeq) return; // superseded by a newer save
            saving = false;
            if (answer.has("saved")) {
                saveFailed = false;
                savedAt = System.currentTimeMillis();
                // Take the modification time from the server's listing.
                NotesClient.Info i = NotesClient.info(id);
                if (i != null && id == current) time = i.time();
            } else {
                // A refused save keeps the edits: while the note is still listed, autosave tries
                // again.
                saveFailed = true;
                // Retried only while the note is still open and still listed, so a note gone from
                // the server is not resent forever.
                if (id == current && NotesClient.info(id) != null) {
                    dirty = true;
                    dirtyAt = dirtySince = System.currentTimeMillis();
                }
            }
        });
    }

    /** Saves when the title field differs from the saved title (Enter, losing focus, leaving). */
    private void commitTitle() {
        if (titleChanged()) save();
    }

    // --- lifecycle ------------------------------------------------------------

    @Override
    public void tick() {
        long now = System.currentTimeMillis();
        // area.takeChanged runs on every tick; titleChanged is checked only while nothing is
        // dirty, since a dirty note saves its title anyway.
        if (area.takeChanged() || (!dirty && titleChanged())) {
            if (!dirty) dirtySince = now;
            dirty = true;
            dirtyAt = now;
        }
        // A save that never got an answer must not freeze the footer on
        // "Saving…" forever.
        if (saving && now - savingSince > SAVE_TIMEOUT) {
            saving = false;
            saveFailed = true;
            saveSeq++; // a late answer from the old save shouldn't clear the failure
            // Keep the edits: hand them back to autosave for another try.
            if (current != 0 && !loading) {
                dirty = true;
                dirtyAt = now;
                dirtySince = now;
            }
        }
        // Debounced autosave: a quiet spell, or a very long burst, saves.
        if (dirty && (now - dirtyAt > SAVE_AFTER || now - dirtySince > SAVE_MAX)) {
            save();
        }
        // The open note vanished from the listing: fall back to the list.
        if (current != 0 && !loading && NotesClient.loaded()
                && NotesClient.info(current) == null && !saving && !dirty) {
            current = 0;
            area.set("");
            titleField.set("");
        }
    }

    @Override
    public void closed() {
        flush();
    }

    // --- rendering ------------------------------------------------------------

    /** A timestamp: the time of day for today, else the localized date pattern. */
    static String when(long millis) {
        // Zero or negative times yield an empty string. A time today formats as hours and minutes,
        // such as 14:05; other days use the pattern from the translation key, both in the system
        // time zone.
        if (millis <= 0) return "";
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
        Locale locale = locale();
        if (t.toLocalDate().equals(LocalDate.now())) {
            return t.format(DateTimeFormatter.ofPattern("HH:mm", locale));
        }
        return t.format(DateTimeFormatter.ofPattern(I18n.get("intranet.notes.date"), locale));
    }

    /** The locale of Minecraft's display language. */
    static Locale locale() {
        String code = Minecraft.getInstance().options.languageCode;
        // Minecraft codes use an underscore, such as en_us; the replace gives the en-us tag form,
        // and en-US stands in when there is no code.
        return Locale.forLanguageTag(code == null ? "en-US" : code.replace('_', '-'));
    }

    static String titleOf(String title) {
        // Null or blank titles show the localized untitled label.
        return title == null || title.isBlank() ? I18n.get("intranet.notes.untitled") : title;
    }

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        PageTheme t = AppKit.theme();
        narrow = AppKit.narrow(ui, x1 - x0);
        ui.g.fill(x0, y0, x1, y1, t.bg());
        rowBoxes.clear();
        rowIds.clear();
        // Every box is replaced each frame, so the input handlers only see geometry this frame
        // drew, or zero boxes for controls it skipped.
        backBox = new int[4]; newBox = new int[4]; themeBox = new int[4];
        deleteBox = new int[4]; titleBox = new int[4]; textBox = new int[4]; listArea = new int[4];

        if (narrow) {
            if (current == 0) drawList(ui, t, x0, y0, x1, y1, true);
            else drawEditor(ui, t, x0, y0, x1, y1, focused);
            return;
        }
        // The list takes 32% of the width, but no less than px(220); for 760 pixels, 760 × 0.32 =
        // 243.2 rounds to 243 when px(220) is smaller.
        int lw = Math.max(ui.px(220), Math.round((x1 - x0) * 0.32f));
        ui.g.fill(x0, y0, x0 + lw, y1, AppKit.side(t));
        ui.g.fill(x0 + lw, y0, x0 + lw + 1, y1, t.line());
        drawList(ui, t, x0, y0, x0 + lw, y1, true);

        if (current == 0) {
            // With no note open, the editor area shows a hint that depends on whether any notes
            // exist.
            String s = I18n.get(NotesClient.notes().isEmpty() ? "intranet.notes.empty" : "intranet.notes.pick");
            int w = ui.textWidth(s);
            int cx = (x0 + lw + x1) / 2, cy = (y0 + y1) / 2;
            int is = ui.px(40);
            ui.icon("notes", cx - is / 2f, cy - is - ui.px(8), is, 0xFFFFFFFF);
            ui.text(s, cx - w / 2f, cy + ui.px(4), t.muted());
        } else {
            drawEditor(ui, t, x0 + lw + 1, y0, x1, y1, focused);
        }
    }

    private void drawList(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, boolean head) {
        int headH = ui.px(52);
        float cy = y0 + headH / 2f;
        AppKit.title(ui, I18n.get("intranet.app.notes"), x0 + ui.px(16), cy, t.text());
        int bs = ui.px(32);
        themeBox = new int[] { x1 - ui.px(10) - bs, Math.round(cy - bs / 2f),
                x1 - ui.px(10), Math.round(cy + bs / 2f) };
        AppKit.themeButton(ui, t, themeBox);
        newBox = new int[] { themeBox[0] - ui.px(4) - bs, themeBox[1],
                themeBox[0] - ui.px(4), themeBox[3] };
        // At MAX_NOTES the plus button is greyed, and mouseClicked refuses to create.
        boolean full = NotesClient.notes().size() >= NotesServer.MAX_NOTES;
        AppKit.iconButton(ui, t, newBox, "plus", full ? t.disabledText() : t.text());

        int y = y0 + headH;
        List<NotesClient.Info> list = NotesClient.notes();
        // Set before the loading and empty returns, so clicks and scrolls over the list still land
        // in it.
        listArea = new int[] {x0, y, x1, y1};
        if (!NotesClient.loaded()) {
            ui.text(I18n.get("intranet.notes.loading"), x0 + ui.px(16), y + ui.px(8), t.muted());
            return;
        }
        if (list.isEmpty()) {
            AppKit.paragraph(ui, I18n.get("intranet.notes.empty"), x0 + ui.px(16), y + ui.px(8),
                    x1 - x0 - ui.px(32), t.muted());
            return;
        }

        int rowH = ui.px(58);
        listTotal = list.size() * rowH;
        int view = y1 - y;
        // Example: 5 rows × 58 = 290 pixels in a 200-pixel view allows at most 90; when the list
        // is shorter than the view, min goes negative and max brings it to 0.
        listScroll = Math.max(0, Math.min(listScroll, listTotal - view));
        ui.clip(x0, y, x1, y1);
        for (int i = 0; i < list.size(); i++) {
            NotesClient.Info n = list.get(i);
            int ry = y + i * rowH - listScroll;
            int[] b = { x0 + ui.px(6), ry + ui.px(2), x1 - ui.px(6), ry + rowH - ui.px(2) };
            // Rows are recorded before the visibility check, so rowBoxes and rowIds stay in
            // listing order.
            rowBoxes.add(b);
            rowIds.add(n.id());
            // Rows wholly above or below the view are skipped for drawing, but they remain in the
            // hit lists.
            if (ry > y1 || ry + rowH < y) continue;
            boolean sel = n.id() == current;
            if (sel) {
                ui.rect(b, ui.px(4), AppKit.selected(t));
                ui.rect(b[0], b[1] + ui.px(14), b[0] + ui.px(3), b[3] - ui.px(14),
                        ui.px(1.5f), t.primary());
            } else if (ui.hover(b)) {
                ui.rect(b, ui.px(4), AppKit.hoverRow(t));
            }
            int tx = b[0] + ui.px(12), tw = b[2] - tx - ui.px(8);
            // The open note's title follows the field live, so the list never
            // shows a stale name while typing.
            String title = n.id() == current && !titleField.value().isBlank()
                    ? titleField.value() : n.title();
            ui.bold(ui.fitBold(titleOf(title), tw, ui.p), tx, b[1] + ui.px(9),
                    t.text(), ui.p);
            String date = when(n.time());
            String preview = n.preview().isEmpty() ? I18n.get("intranet.notes.no_text") : n.preview();
            ui.text(date, tx, b[1] + ui.px(29), t.muted());
            // The preview starts after the date plus a gap and is cut to the width left over.
            int dw = ui.textWidth(date) + ui.px(8);
            ui.text(ui.fit(preview, tw - dw), tx + dw, b[1] + ui.px(29), t.muted());
        }
        ui.unclip();
        AppKit.scrollbar(ui, t, x1 - ui.px(3), y, y1, view, listTotal, listScroll);
    }

    private void drawEditor(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, boolean focused) {
        int headH = ui.px(52);
        float cy = y0 + headH / 2f;
        int bs = ui.px(32);
        int left = x0 + ui.px(16);
        if (narrow) {
            backBox = new int[] { x0 + ui.px(8), Math.round(cy - bs / 2f),
                    x0 + ui.px(8) + bs, Math.round(cy + bs / 2f) };
            AppKit.iconButton(ui, t, backBox, "back", t.text());
            left = backBox[2] + ui.px(8);
        }
        // Delete sits at the right edge: the first press arms it, a second one deletes.
        boolean armed = System.currentTimeMillis() - deleteArmed < 3000;
        String del = I18n.get(armed ? "intranet.notes.delete.confirm" : "intranet.notes.delete");
        int dw = ui.textWidth(del) + ui.px(20);
        deleteBox = new int[] { x1 - ui.px(12) - dw, Math.round(cy - bs / 2f),
                x1 - ui.px(12), Math.round(cy + bs / 2f) };
        if (armed) {
            ui.rect(deleteBox, ui.px(4), t.noticeAccent("error"));
            ui.text(del, (deleteBox[0] + deleteBox[2] - ui.textWidth(del)) / 2f, ui.textTop(cy), 0xFFFFFFFF);
        } else {
            AppKit.flat(ui, t, deleteBox, del, t.noticeAccent("error"), ui.p);
        }

        // Title: a click opens edit mode with a cursor; blurred it reads as bold text.
        titleBox = new int[] { left - ui.px(6), Math.round(cy - ui.px(15)),
                deleteBox[0] - ui.px(12), Math.round(cy + ui.px(15)) };
        boolean titleFocus = focused && focus == FOCUS_TITLE;
        if (titleFocus) {
            ui.rect(titleBox, ui.px(4), t.field());
            ui.g.fill(titleBox[0] + ui.px(2), titleBox[3] - ui.px(2),
                    titleBox[2] - ui.px(2), titleBox[3], t.primary());
        } else if (ui.hover(titleBox)) {
            ui.rect(titleBox, ui.px(4), t.cardHover());
        }
        if (loading) {
            ui.text(I18n.get("intranet.notes.loading"), left, ui.textTop(cy), t.muted());
        } else if (titleFocus) {
            // Only a focused title draws the live field with its cursor; otherwise the value shows
            // as bold text, muted when blank.
            titleField.draw(ui, left, cy, titleBox[2] - left - ui.px(6), t.text(), true,
                    I18n.get("intranet.notes.title_hint"), t.hint());
        } else {
            String s = titleOf(titleField.value());
            ui.bold(ui.fitBold(s, titleBox[2] - left - ui.px(6), ui.p + 1), left,
                    ui.textTop(cy, ui.p + 1), titleField.value().isBlank() ? t.muted() : t.text(),
                    ui.p + 1);
        }
        ui.g.fill(x0, y0 + headH, x1, y0 + headH + 1, t.line());

        // Footer: save state and character count.
        int footH = ui.px(28);
        int fy = y1 - footH;
        ui.g.fill(x0, fy, x1, fy + 1, t.line());
        float fcy = fy + footH / 2f;
        String info = I18n.get("intranet.notes.chars", area.length(), NotesServer.MAX_TEXT);
        String state;
        // Order of precedence: an error beats saving, saving beats the brief saved message, and
        // that beats the modification time.
        if (saving || dirty) state = I18n.get("intranet.notes.saving");
        else if (savedAt > 0 && System.currentTimeMillis() - savedAt < 3000) state = I18n.get("intranet.notes.saved");
        else state = when(time);
        String err = NotesClient.error();
        // NotesClient.error lasts 4000 ms; the local saveFailed flag stays until a later save
        // succeeds.
        if (err == null && saveFailed) err = "intranet.notes.error.unsaved";
        if (err != null) state = I18n.get(err);
        ui.text(ui.fit(state, (x1 - x0) / 2), x0 + ui.px(16), ui.textTop(fcy),
                err != null ? t.noticeAccent("error") : t.muted());
        ui.text(info, x1 - ui.px(16) - ui.textWidth(info), ui.textTop(fcy),
                area.length() >= NotesServer.MAX_TEXT ? t.noticeAccent("warning") : t.muted());

        // The text area.
        textBox = new int[] { x0 + ui.px(16), y0 + headH + ui.px(12),
                x1 - ui.px(18), fy - ui.px(8) };
        if (!loading) {
            // Selection colour follows the theme: dark blue on dark themes, light blue otherwise.
            area.draw(ui, textBox[0], textBox[1], textBox[2], textBox[3], t.text(),
                    t.dark() ? 0xFF264F78 : 0xFFADD6FF, focused && focus == FOCUS_TEXT,
                    I18n.get("intranet.notes.text_hint"), t.hint());
        }
    }

    @Override
    public String tooltip(Ui ui) {
        // The tooltip names the theme the button switches to, not the current one.
        if (ui.hover(themeBox))
            return I18n.get(AppKit.theme().dark() ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
        if (ui.hover(newBox))
            return I18n.get(NotesClient.notes().size() >= NotesServer.MAX_NOTES
                    ? "intranet.notes.error.full" : "intranet.notes.new");
        return null;
    }

    // --- input ----------------------------------------------------------------

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // Only the primary button is handled; boxes are tested in order, and the first match wins.
        if (button != 0) return false;
        if (Ui.inside(themeBox, x, y)) { SiteThemes.toggle(""); return true; }
        if (Ui.inside(newBox, x, y)) {
            if (NotesClient.notes().size() < NotesServer.MAX_NOTES) createNote("", "");
            return true;
        }
        // Back saves pending edits and then drops the open note without any request, which shows
        // the list in narrow mode.
        if (Ui.inside(backBox, x, y)) { flush(); current = 0; focus = FOCUS_NONE; return true; }
        if (Ui.inside(deleteBox, x, y)) {
            if (System.currentTimeMillis() - deleteArmed < 3000) {
                deleteArmed = 0;
                delete();
            } else {
                deleteArmed = System.currentTimeMillis();
            }
            return true;
        }
        if (Ui.inside(titleBox, x, y) && !loading) {
            if (focus != FOCUS_TITLE) { focus = FOCUS_TITLE; titleField.focus(); }
            return true;
        }
        // Clicks between or below rows are swallowed by the list too.
        if (Ui.inside(listArea, x, y)) {
            for (int i = 0; i < rowBoxes.size(); i++) {
                if (Ui.inside(rowBoxes.get(i), x, y)) {
                    // Saves a pending rename of the old note before openNote switches away.
                    commitTitle();
                    openNote(rowIds.get(i));
                    return true;
                }
            }
            return true;
        }
        if (!loading && current != 0 && Ui.inside(textBox, x, y)) {
            // Leaving the title for the text commits the rename first.
            if (focus == FOCUS_TITLE) commitTitle();
            focus = FOCUS_TEXT;
            area.mouseClicked(x, y);
            return true;
        }
        // Clicks that land nowhere commit the title and leave edit mode.
        if (focus == FOCUS_TITLE) { commitTitle(); focus = FOCUS_NONE; }
        return false;
    }

    @Override
    public void mouseDragged(Ui ui, int x, int y) {
        if (focus == FOCUS_TEXT) area.mouseDragged(x, y);
    }

    @Override
    public void mouseReleased(Ui ui, int x, int y, int button) {
        area.mouseReleased();
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        if (Ui.inside(listArea, x, y)) {
            // Positive amounts scroll up by px(40) per step; only the lower bound is applied here,
            // and drawList clamps the upper bound on the next frame.
            listScroll = Math.max(0, listScroll - (int) Math.round(amount * ui.px(40)));
        } else {
            area.mouseScrolled(x, y, amount);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (focus == FOCUS_TITLE) {
            // Enter and Tab commit and move into the text, Escape reverts the title.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) {
                commitTitle();
                focus = FOCUS_TEXT;
                area.focus();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Escape restores the last title known to the server and sends nothing.
                titleField.set(savedTitle);
                focus = FOCUS_NONE;
                return true;
            }
            return titleField.keyPressed(key);
        }
        if (focus == FOCUS_TEXT && current != 0 && !loading) {
            // Escape in the text saves pending edits and leaves edit mode.
            if (key == GLFW.GLFW_KEY_ESCAPE) { flush(); focus = FOCUS_NONE; return true; }
            if (key == GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) { // ctrl+s
                flush();
                if (!dirty) save();
                return true;
            }
            // Any other key goes to the text area, which decides whether it was used.
            return area.keyPressed(key);
        }
        // Otherwise: ctrl+n starts a note.
        if (key == GLFW.GLFW_KEY_N && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) { // ctrl+n
            createNote("", "");
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Characters follow the same focus routing as keys; with no note open, the text area gets
        // nothing.
        if (focus == FOCUS_TITLE) return titleField.charTyped(c);
        if (focus == FOCUS_TEXT && current != 0 && !loading) return area.charTyped(c);
        return false;
    }

    /** Focuses the text area. */
    public void focusText() {
        focus = FOCUS_TEXT;
        area.focus();
    }
}
