/*
 * Plays the player at the example's computer for the client tests, turning each action into a text
 * command run on the Host. Its constructor opens the desktop, and most readers first render a
 * fresh frame, remember it and parse its lines. Text lines read "text X,Y TEXT" and textured quads
 * read "quad X0,Y0-X1,Y1 TEXTURE"; clicks and icon presses aim at positions taken from these
 * lines. Clicks and key presses store what they printed in out, so a test can check which payloads
 * went to the server.
 */
package com.obnerel.intranet.client.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.obnerel.intranet.example.Host;

import net.minecraft.Util;

/** The player at the computer, through the example's commands: opens the desktop, reads frames, clicks what they show. */
final class Desk {
    final Host host;
    /**
     * The last frame rendered, kept only so that assertion messages can show what was on screen.
     */
    private List<String> frame = List.of();
    /** What the last click, release or key printed: the payloads sent to the player among it. */
    List<String> out = List.of();

    /** Uses the computer, so the desktop is open. */
    Desk(Host host) {
        this.host = host;
        host.run("use computer");
        screen();
    }

    /** Renders a frame and returns its lines ("text X,Y TEXT", "quad X0,Y0-X1,Y1 TEXTURE"). */
    List<String> screen() {
        frame = host.run("screen");
        return frame;
    }

    /** The texts of a fresh frame. */
    List<String> texts() {
        // The text starts after the first space at or after index 5, the end of the coordinates:
        // for "text 10,20 Hi" that space is at index 10, so the text is "Hi", and texts that
        // contain spaces stay whole.
        return screen().stream().filter(l -> l.startsWith("text ")).map(l -> l.substring(l.indexOf(' ', 5) + 1)).toList();
    }

    boolean shows(String text) {
        return texts().contains(text);
    }

    /** The top-left corner of the topmost (last drawn) text equal to {@code text} in a fresh frame. */
    int[] at(String text) {
        List<int[]> all = all(text);
        if (all.isEmpty()) {
            throw new AssertionError("'" + text + "' is not on screen: " + frame);
        }
        // Lines are in drawing order, so the last match is the one drawn on top.
        return all.get(all.size() - 1);
    }

    /** Where each text equal to {@code text} is drawn in a fresh frame, in drawing order. */
    List<int[]> all(String text) {
        List<int[]> out = new ArrayList<>();
        for (String l : screen()) {
            if (l.startsWith("text ") && l.substring(l.indexOf(' ', 5) + 1).equals(text)) {
                String[] xy = l.split(" ")[1].split(",");
                out.add(new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
            }
        }
        return out;
    }

    /** Clicks on the text (the topmost where there are several). */
    Desk click(String text) {
        int[] p = at(text);
        // Offsetting the text's top-left corner by one and two pixels lands the click inside its
        // first letter rather than on its edge.
        return click(p[0] + 1, p[1] + 2);
    }

    Desk click(int x, int y) {
        // The output of the click and the release are kept together in out; a new list is made,
        // since host.run's result is not assumed to accept added lines.
        out = new ArrayList<>(host.run("click " + x + " " + y));
        out.addAll(host.run("release " + x + " " + y));
        return this;
    }

    /** Clicks the topmost (last drawn) quad of the OS icon {@code name}, e.g. the taskbar's "web" or the toolbar's "back". */
    Desk icon(String name) {
        String[] c = null;
        for (String l : screen()) {
            if (l.startsWith("quad ") && l.endsWith("/icons/" + name + ".png")) {
                // Splitting on commas and dashes turns "4,250-20,266" into the corners 4, 250, 20
                // and 266; the loop keeps going so that the last, topmost match wins.
                c = l.split(" ")[1].split("[,-]");
            }
        }
        if (c == null) {
            throw new AssertionError("no icon " + name + ": " + frame);
        }
        // The click goes to the quad's centre: with the corners above, (12, 258).
        return click((Integer.parseInt(c[0]) + Integer.parseInt(c[2])) / 2, (Integer.parseInt(c[1]) + Integer.parseInt(c[3])) / 2);
    }

    /** The texts of a fresh frame as rows, top to bottom: letters drawn one by one (the terminal) joined into words. */
    List<String> lines() {
        Map<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        for (String l : screen()) {
            if (l.startsWith("text ")) {
                String[] xy = l.split(" ")[1].split(",");
                // Rows are keyed by y and letters within a row by x, both sorted, so the rows come
                // out top to bottom and left to right.
                rows.computeIfAbsent(Integer.parseInt(xy[1]), y -> new TreeMap<>())
                        .put(Integer.parseInt(xy[0]), l.substring(l.indexOf(' ', 5) + 1));
            }
        }
        List<String> out = new ArrayList<>();
        for (TreeMap<Integer, String> row : rows.values()) {
            StringBuilder b = new StringBuilder();
            int last = 0;
            for (Map.Entry<Integer, String> e : row.entrySet()) {
                // Next letters sit 2 to 4 apart; a wider gap, or a whole text, is a space.
                if (b.length() > 0 && (e.getValue().length() > 1 || e.getKey() - last > 4)) {
                    b.append(' ');
                }
                b.append(e.getValue());
                last = e.getKey();
            }
            out.add(b.toString());
        }
        return out;
    }

    /** Whether the frame draws this texture. */
    boolean draws(String texture) {
        return screen().stream().anyMatch(l -> l.startsWith("quad ") && l.endsWith(" " + texture));
    }

    Desk key(String key) {
        // Only what this key printed is kept, replacing the output of the previous click or key.
        out = host.run("key " + key);
        return this;
    }

    Desk type(String text) {
        // Typing leaves out as it was, so after go() it holds what ENTER printed.
        host.run("type " + text);
        return this;
    }

    /** Types into the focused address bar (Ctrl+L) and presses Enter. */
    Desk go(String address) {
        return key("ctrl+L").type(address).key("ENTER");
    }

    /** Moves the clock the client reads ahead, then ticks once, so timeouts come due at once. */
    void later(long ms) {
        var before = Util.timeSource;
        // Util.timeSource counts nanoseconds, so milliseconds are scaled by 1,000,000; because
        // each call wraps the previous source, successive calls add up.
        Util.timeSource = () -> before.getAsLong() + ms * 1_000_000L;
        host.run("tick 1");
    }
}
