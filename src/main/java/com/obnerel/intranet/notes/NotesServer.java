package com.obnerel.intranet.notes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.network.NotesPayload;
import com.obnerel.intranet.network.NotesRequestPayload;
import com.obnerel.intranet.web.PageServer;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Serves the notebook: creates, names, writes, opens and deletes a player's notes on
 * the server. Stateless in itself; everything is in {@link NotesData}.
 *
 * <p><b>A note is private.</b> Every handler works only on the asking player's own book,
 * and there is no way to name anyone else's. This is enforced structurally by keying
 * the data on the player rather than by filtering a shared list afterwards.
 */
public final class NotesServer {
    /** Most notes one player may keep. */
    public static final int MAX_NOTES = 50;
    /** Longest title, in characters. */
    public static final int MAX_TITLE = 64;
    /** Longest text one note holds, in characters. */
    public static final int MAX_TEXT = 4000;
    /** Characters of the preview carried by the list, never the whole text. */
    private static final int PREVIEW = 80;

    private NotesServer() {}

    /**
     * One notebook request from a client; see {@link NotesRequestPayload}. Answers with a
     * {@link NotesPayload}.
     */
    public static NotesPayload request(ServerPlayer player, NotesRequestPayload p) {
        // Refused outright if the player may not use the device.
        if (PageServer.allowed(player, p.device()) == null) return null;
        // The request id from the client goes back in the reply, so the client can pair them.
        JsonObject data = handle(player, p.op(), p.note(), p.title(), p.text());
        NotesPayload out = new NotesPayload(p.request(), fit(data));
        // The reply is both sent to the player and returned to the caller.
        PacketDistributor.sendToPlayer(player, out);
        return out;
    }

    /**
     * Applies one operation for the player and returns the data for the client. A player
     * only ever touches their own notes, so no op can target anyone else's.
     *
     * <ul>
     *   <li>any other op — just the notes, newest first.</li>
     *   <li>{@code "open"} — the list plus one note's text.</li>
     *   <li>{@code "create"} — a new note with the given title, optionally carrying
     *       initial {@code text}. Capped at {@link #MAX_NOTES}.</li>
     *   <li>{@code "rename"} — just the name changed; never the text.</li>
     *   <li>{@code "save"} — the text, written in full.</li>
     *   <li>{@code "update"} — text and name together.</li>
     *   <li>{@code "delete"} — removes the note.</li>
     * </ul>
     */
    public static JsonObject handle(ServerPlayer player, String op, int note, String title, String text) {
        NotesData data = NotesData.get(player.server);
        UUID id = player.getUUID();
        // Read once, so every change made by one request shares one timestamp.
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        NotesData.Note open = null;

        // A null op falls through to the plain list.
        switch (op == null ? "" : op) {
            // An unknown id leaves "open" unset and adds no error.
            case "open" -> open = data.note(id, note);
            case "create" -> {
                // The cap is checked here, because create does not check it itself.
                if (data.notes(id).size() >= MAX_NOTES) out.addProperty("error", "intranet.notes.error.full");
                else {
                    open = data.create(id, cleanTitle(title), now);
                    String t = cleanText(text);
                    // create starts with empty text and has already marked the data dirty, so this
                    // text is saved with it.
                    if (!t.isEmpty()) open.text = t;
                }
            }
            case "rename" -> {
                NotesData.Note n = data.note(id, note);
                if (n != null) {
                    n.title = cleanTitle(title);
                    // A rename always moves the note to the top, even when the title is unchanged.
                    data.touched(id, n, now);
                    open = n;
                }
            }
            case "save", "update" -> {
                NotesData.Note n = data.note(id, note);
                if (n == null) out.addProperty("error", "intranet.notes.error.gone");
                else {
                    String t = cleanText(text);
                    // Text over MAX_TEXT is still stored, cut to the cap. The error tells the
                    // client it was cut, and "saved" is still sent.
                    if (text != null && text.length() > MAX_TEXT)
                        out.addProperty("error", "intranet.notes.error.long");
                    // Compared after cleaning, so input that cleans to the stored text counts as
                    // no change.
                    boolean changed = !t.equals(n.text);
                    n.text = t;
                    if (op.equals("update")) {
                        String ti = cleanTitle(title);
                        changed |= !ti.equals(n.title);
                        n.title = ti;
                    }
                    // Bumps the note to the top only if something actually changed.
                    if (changed) data.touched(id, n, now);
                    out.addProperty("saved", n.id);
                }
            }
            // Deleting a missing id is silent. The list below shows the result.
            case "delete" -> data.delete(id, note);
            default -> { /* plain list below */ }
        }

        // Built after the op, so it already reflects it.
        JsonArray list = new JsonArray();
        for (NotesData.Note n : data.notes(id)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("title", n.title);
            o.addProperty("time", n.time);
            // The full text length, while the preview holds at most 80 characters.
            o.addProperty("size", n.text.length());
            // The list carries only a preview; the full text comes with "open".
            o.addProperty("preview", preview(n.text));
            list.add(o);
        }
        out.add("notes", list);

        if (open != null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", open.id);
            o.addProperty("title", open.title);
            o.addProperty("text", open.text);
            o.addProperty("time", open.time);
            out.add("open", o);
        }
        return out;
    }

    /** The player's notes. Never another player's. */
    public static List<NotesData.Note> notes(ServerPlayer player) {
        return NotesData.get(player.server).notes(player.getUUID());
    }

    /**
     * Returns the JSON if it fits in 65536 characters; otherwise the same data with the
     * previews blanked; and if that still does not fit, only the saved id (if any) and
     * a "too big" error.
     */
    public static String fit(JsonObject data) {
        String s = data.toString();
        if (s.length() <= NotesPayload.MAX_DATA) return s;
        // A copy, so blanking previews leaves the caller's object as it was.
        JsonObject copy = data.deepCopy();
        if (copy.has("notes")) {
            for (JsonElement e : copy.getAsJsonArray("notes")) e.getAsJsonObject().addProperty("preview", "");
            s = copy.toString();
            if (s.length() <= NotesPayload.MAX_DATA) return s;
        }
        JsonObject small = new JsonObject();
        // Keeps "saved" so the client still learns that a save went through when the reply is cut
        // down.
        if (data.has("saved")) small.add("saved", data.get("saved"));
        small.addProperty("error", "intranet.notes.error.too_big");
        return small.toString();
    }

    /** The start of a note's text, stripped, newlines flattened to spaces, and cut. */
    static String preview(String text) {
        // Stripped before flattening so leading or trailing breaks do not turn into spaces. Only
        // '\n' is replaced, since cleanText already turns every other break into one.
        String s = text.strip().replace('\n', ' ');
        return s.length() > PREVIEW ? s.substring(0, PREVIEW) : s;
    }

    /** A note's title, made safe to store and to draw: a single short line, no control
     *  or format characters, no line break of any kind. */
    public static String cleanTitle(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The cap counts kept characters, so dropped ones do not use it up. The final strip can
        // leave fewer than MAX_TITLE.
        for (int i = 0; i < s.length() && b.length() < MAX_TITLE; i++) {
            char c = s.charAt(i);
            // Drops C0 and C1 controls, DEL, format characters such as zero-width marks, and line
            // breaks.
            if (c >= ' ' && c != '\u007f' && !Character.isISOControl(c)
                    && Character.getType(c) != Character.FORMAT
                    && !lineBreak(c)) b.append(c);
        }
        return b.toString().strip();
    }

    /** The Unicode line and paragraph separators. */
    private static boolean lineBreak(char c) {
        int type = Character.getType(c);
        // U+2028 and U+2029 are the only characters of these two types.
        return type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR;
    }

    /**
     * A note's body, made safe to store and to draw: line breaks become newlines, tabs
     * become four spaces, every other control character is dropped. Capped at {@link #MAX_TEXT}.
     */
    public static String cleanText(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < MAX_TEXT; i++) {
            char c = s.charAt(i);
            // Example: "a\r\nb" and "a\rb" both become "a\nb".
            if (c == '\r') {
                // CRLF is one break, not two; a lone CR is still a break.
                if (i + 1 >= s.length() || s.charAt(i + 1) != '\n') b.append('\n');
            }
            else if (c == '\n' || lineBreak(c)) b.append('\n');
            else if (c == '\t') b.append("    ");
            else if (c >= ' ' && c != '\u007f' && !Character.isISOControl(c)) b.append(c);
        }
        // A tab appends four characters at once, so the loop can overshoot. From 3998, a tab
        // reaches 4002 and is cut back to 4000.
        return b.length() > MAX_TEXT ? b.substring(0, MAX_TEXT) : b.toString();
    }
}
