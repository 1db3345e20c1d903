/*
 * Plays the player at the example host through its text commands and reads each rendered frame
 * back. run sends commands, keeps what they printed in out, then calls frame, which asks the host
 * for screen and parses its lines into the screen name, texts and quads, replacing the last frame.
 * Every lookup and click works on that latest frame, so input that changes the screen must go
 * through run before anything is read. Each frame is checked as it is read, so a bad one fails the
 * test in whichever call rendered it.
 */
package com.obnerel.intranet.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obnerel.intranet.example.Host;

/**
 * The player in front of the OS, through the example's commands: each frame is read from what
 * {@code screen} prints, and clicks land on what it shows. Every frame read must show no raw lang
 * key, no format error and no texture of the mod that is not among its resources.
 */
final class Os {
    /**
     * Lines read "text x,y string" and "quad x0,y0-x1,y1 texture"; coordinates may be negative and
     * a texture has no spaces.
     */
    private static final Pattern TEXT = Pattern.compile("text (-?\\d+),(-?\\d+) (.*)");
    private static final Pattern QUAD = Pattern.compile("quad (-?\\d+),(-?\\d+)-(-?\\d+),(-?\\d+) (\\S+)");
    /**
     * A text matching this whole pattern is a lang key shown untranslated: a namespace then at
     * least two dotted parts.
     */
    private static final Pattern RAW_KEY = Pattern.compile("(intranet|item|block)\\.[a-z0-9_]+\\.[a-z0-9_.]+");

    record Text(int x, int y, String text) {}

    record Quad(int x0, int y0, int x1, int y1, String texture) {}

    final Host host;
    /**
     * Name after the last "screen " line; empty until the first frame.
     */
    String screen = "";
    final List<Text> texts = new ArrayList<>();
    final List<Quad> quads = new ArrayList<>();
    /** What the last command printed, payloads to the player among it. */
    List<String> out = List.of();

    Os(Host host) {
        this.host = host;
    }

    /** Runs example commands, one a line, and renders a fresh frame. */
    Os run(String... commands) {
        List<String> printed = new ArrayList<>();
        for (String c : commands) printed.addAll(host.run(c));
        // out holds only this call's command output, never the frame's own screen lines.
        out = printed;
        return frame();
    }

    /** Renders one frame and reads it. */
    Os frame() {
        texts.clear();
        // The frame replaces the previous one; texts keep draw order, which text, icon and above
        // rely on.
        quads.clear();
        for (String line : host.run("screen")) {
            Matcher t = TEXT.matcher(line), q = QUAD.matcher(line);
            // Lines matching neither pattern are ignored.
            if (line.startsWith("screen ")) screen = line.substring(7);
            else if (t.matches()) texts.add(new Text(Integer.parseInt(t.group(1)), Integer.parseInt(t.group(2)), t.group(3)));
            else if (q.matches()) quads.add(new Quad(Integer.parseInt(q.group(1)), Integer.parseInt(q.group(2)),
                    Integer.parseInt(q.group(3)), Integer.parseInt(q.group(4)), q.group(5)));
        }
        for (Text t : texts) {
            assertFalse(RAW_KEY.matcher(t.text()).matches() || t.text().startsWith("Format error"), "shown as is: " + t);
        }
        for (Quad q : quads) {
            String[] id = q.texture().split(":", 2);
            // Only the mod's own textures are looked up on the classpath, and baked ones are
            // skipped.
            if (id[0].equals("intranet") && !id[1].startsWith("baked/")) {
                assertNotNull(Os.class.getResource("/assets/intranet/" + id[1]), "no texture " + q.texture());
            }
        }
        return this;
    }

    boolean shows(String text) {
        return texts.stream().anyMatch(t -> t.text().equals(text));
    }

    /** Whether a text starts with {@code start}, as one cut to fit does. */
    boolean showsStart(String start) {
        return texts.stream().anyMatch(t -> t.text().startsWith(start));
    }

    /** The topmost (last drawn) text equal to {@code text}. */
    Text text(String text) {
        Text found = null;
        // Keeps the last match, since what is drawn later lies on top.
        for (Text t : texts) if (t.text().equals(text)) found = t;
        if (found == null) fail("'" + text + "' is not on screen: " + texts);
        return found;
    }

    /** The topmost quad of the OS icon {@code name}, optionally only below {@code minY}. */
    Quad icon(String name, int minY) {
        Quad found = null;
        // As for texts, the last drawn match wins, among quads at or below minY only.
        for (Quad q : quads) if (q.texture().endsWith("/icons/" + name + ".png") && q.y0() >= minY) found = q;
        if (found == null) fail("no icon " + name + " below " + minY + ": " + quads);
        return found;
    }

    /** Presses and releases the left button at (x, y), then renders a frame. */
    Os click(int x, int y) {
        // Press and release go in one run, so a single frame follows both.
        return run("click " + x + " " + y, "release " + x + " " + y);
    }

    Os click(String text) {
        Text t = text(text);
        // Clicks 1 px right and 2 px down of the text's position, just inside where it is drawn.
        return click(t.x() + 1, t.y() + 2);
    }

    Os clickIcon(String name) {
        // Integer.MIN_VALUE lets every quad qualify.
        return clickIcon(name, Integer.MIN_VALUE);
    }

    Os clickIcon(String name, int minY) {
        Quad q = icon(name, minY);
        return click((q.x0() + q.x1()) / 2, (q.y0() + q.y1()) / 2);
    }

    /** Types the text, then presses the keys named. */
    Os type(String text, String... keys) {
        // The text is typed as one command before any key is pressed.
        List<String> c = new ArrayList<>(List.of("type " + text));
        for (String k : keys) c.add("key " + k);
        return run(c.toArray(String[]::new));
    }

    /** The order in which two texts were drawn: true when {@code over} was drawn after {@code under}. */
    boolean above(String over, String under) {
        // Draw order stands for stacking: a larger index was drawn later, on top.
        return texts.indexOf(text(over)) > texts.indexOf(text(under));
    }

    /** The terminal's lines, drawn glyph by glyph: the one-character texts of each row, in order, without spaces. */
    List<String> rows() {
        Map<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        for (Text t : texts) {
            // One-character texts are grouped by y and ordered by x; glyphs at the same position
            // are joined in draw order. For example "l" at x 10 and "s" at x 16 on one y give
            // "ls".
            if (t.text().length() == 1) rows.computeIfAbsent(t.y(), y -> new TreeMap<>()).merge(t.x(), t.text(), String::concat);
        }
        // Spaces are dropped so rows compare without regard to how blanks were drawn.
        return rows.values().stream().map(r -> String.join("", r.values()).replace(" ", "")).toList();
    }

    /** Whether a terminal line reads {@code line} (spaces not counted). */
    boolean showsRow(String line) {
        // The expected line loses its spaces the same way rows does.
        return rows().contains(line.replace(" ", ""));
    }

    /** Whether a terminal line starts with {@code start} (spaces not counted). */
    boolean rowStarts(String start) {
        // The expected start loses its spaces too, matching the stored rows.
        return rows().stream().anyMatch(r -> r.startsWith(start.replace(" ", "")));
    }
}
