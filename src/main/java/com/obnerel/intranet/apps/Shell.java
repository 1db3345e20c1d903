package com.obnerel.intranet.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The terminal: input lines in, output lines out, everything real about the device behind an
 * {@link Env} view. State (the command history) lives here.
 *
 * <p>Dates and times are injected strings, notes are a list of metadata with the content fetched
 * on demand, and apps/URLs are handed to the {@link Env} to open.
 */
public final class Shell {

    public interface Env {
        String tr(String key, Object... args);

        /** Print one line. */
        void print(String line);

        /** Wipe the transcript (the history is kept). */
        void clear();

        /** Runtime user/device names — real data, not {@link #tr translatables}. */
        String user();

        String device();

        /** Injected clock/calendar strings, printed as they are. */
        String date();

        String time();

        /** Live notes metadata (id/title/size), in display order. */
        List<Note> notes();

        /** Fetch a note's content; null when the note has vanished. */
        void readNote(int id, Consumer<String> body);

        /** Does this address point at a known site? */
        boolean siteExists(String address);

        int ping();

        /** Open a site in the browser. */
        void openUrl(String address);

        /** Start an installed app by id; false when it refuses. */
        boolean openApp(String id);

        /** Installed app ids, for tab completion and apps. */
        List<String> apps();

        /** Close the terminal window. */
        void exit();
    }

    public record Note(int id, String title, int size) {
        /** The file name a note goes by in ls and cat: the trimmed title, unsafe characters replaced, plus ".txt". */
        public String file() {
            // The characters \ / : * ? " < > | become underscores, so "a/b: c" gives "a_b_ c.txt".
            // A blank title falls back to the id, as in "note7.txt".
            String clean = title.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            return (clean.isEmpty() ? "note" + id : clean) + ".txt";
        }
    }

    /** The command vocabulary, in help order. */
    public static final List<String> COMMANDS = List.of(
        "help", "date", "time", "whoami", "echo", "clear", "ls", "cat", "ping",
        "open", "start", "apps", "history", "sysinfo", "fortune", "cowsay",
        "coffee", "sudo", "exit");

    public static final int MAX_LINE = 256;
    public static final int MAX_HISTORY = 50;

    /** Number of fortune lines cycled by {@code fortune}. */
    private static final int FORTUNES = 8;

    private final Env env;
    private final List<String> history = new ArrayList<>();
    private int fortune;

    public Shell(Env env) {
        this.env = env;
    }

    /** The command history, oldest first (skips consecutive duplicates, capped at MAX_HISTORY). */
    public List<String> history() {
        return history;
    }

    /**
     * Run one command line: strip, cap at {@link #MAX_LINE}, remember (no consecutive dupes),
     * then dispatch the verb — the rest is the part arguments are split from. Empty and blank
     * lines do nothing.
     */
    public void run(String input) {
        // The line is stripped first and then capped, so history and dispatch never see more than
        // MAX_LINE characters or edge whitespace. A line of only spaces returns before history is
        // touched.
        String line = input == null ? "" : input.strip();
        if (line.length() > MAX_LINE) line = line.substring(0, MAX_LINE);
        if (line.isEmpty()) return;

        // Only an immediate repeat is skipped, so ls, cat a, ls keeps all three. Removing index 0
        // evicts the oldest entry and holds the list at MAX_HISTORY.
        if (history.isEmpty() || !history.get(history.size() - 1).equals(line)) {
            history.add(line);
            if (history.size() > MAX_HISTORY) history.remove(0);
        }

        // Only a plain space separates the verb. The verb is case-folded, but the argument keeps
        // its case and is stripped, so "ECHO   Hi" prints "Hi".
        int space = line.indexOf(' ');
        String cmd = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String arg = space < 0 ? "" : line.substring(space + 1).strip();

        switch (cmd) {
            case "help", "?" -> help();
            case "date" -> env.print(env.date());
            case "time" -> env.print(env.time());
            case "whoami" -> env.print(env.user());
            case "echo" -> env.print(arg);
            case "clear", "cls" -> env.clear();
            case "ls", "dir" -> ls();
            case "cat", "type" -> cat(arg);
            case "ping" -> ping(arg);
            case "open" -> open(arg);
            case "start" -> start(arg);
            case "apps" -> env.print(String.join("  ", env.apps()));
            case "history" -> {
                // The line was recorded above, so the listing ends with this history command
                // itself.
                for (int i = 0; i < history.size(); i++)
                    env.print(String.format(Locale.ROOT, "%3d  %s", i + 1, history.get(i)));
            }
            case "sysinfo", "neofetch" -> sysinfo();
            case "fortune" -> {
                // The counter lives in each Shell and wraps at FORTUNES, so keys .0 through .7
                // must all exist.
                env.print(env.tr("intranet.terminal.fortune." + fortune));
                fortune = (fortune + 1) % FORTUNES;
            }
            case "cowsay" -> cowsay(arg.isEmpty() ? env.tr("intranet.terminal.cowsay.default") : arg);
            case "coffee" -> env.print(env.tr("intranet.terminal.coffee"));
            case "sudo" -> env.print(env.tr("intranet.terminal.sudo"));
            case "exit", "quit" -> env.exit();
            default -> env.print(env.tr("intranet.terminal.unknown", cmd));
        }
    }

    private void help() {
        env.print(env.tr("intranet.terminal.help.title"));
        for (String c : COMMANDS)
            env.print(String.format(Locale.ROOT, "  %-9s", c) + env.tr("intranet.terminal.help." + c));
    }

    private void ls() {
        List<Note> notes = env.notes();
        if (notes.isEmpty()) {
            env.print(env.tr("intranet.terminal.ls.empty"));
            return;
        }
        for (Note n : notes)
            env.print(String.format(Locale.ROOT, "%6d  %s", n.size(), n.file()));
        env.print(env.tr("intranet.terminal.ls.count", notes.size()));
    }

    /** A note matching a name by file name ("boat.txt"), with or without the extension, or title. */
    public Note find(String name) {
        // Matching ignores case, and the first note in env order wins. The title is compared
        // unreplaced, so a note titled "a/b" answers to both "a/b" and "a_b".
        String n = name.strip().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return null;
        for (Note note : env.notes()) {
            String f = note.file().toLowerCase(Locale.ROOT);
            if (f.equals(n) || f.equals(n + ".txt")
                || note.title().strip().toLowerCase(Locale.ROOT).equals(n))
                return note;
        }
        return null;
    }

    private void cat(String name) {
        if (name.isEmpty()) {
            env.print(env.tr("intranet.terminal.cat.usage"));
            return;
        }
        Note note = find(name);
        if (note == null) {
            env.print(env.tr("intranet.terminal.cat.missing", name));
            return;
        }
        // The body comes back through a callback, so the note can be gone by then. name is
        // captured so the missing message shows what was typed.
        env.readNote(note.id(), text -> {
            if (text == null) {                      // the note has vanished
                env.print(env.tr("intranet.terminal.cat.missing", name));
                return;
            }
            // An empty body prints the empty notice and then one blank line, because splitting ""
            // yields one empty string. The -1 limit keeps trailing blank lines, so "a\n" prints
            // "a" followed by a blank line.
            if (text.isEmpty()) env.print(env.tr("intranet.terminal.cat.empty"));
            for (String l : text.split("\n", -1)) env.print(l);
        });
    }

    private void ping(String address) {
        if (address.isEmpty()) {
            env.print(env.tr("intranet.terminal.ping.usage"));
            return;
        }
        if (!env.siteExists(address)) {
            env.print(env.tr("intranet.terminal.ping.unknown", address));
            return;
        }
        // The environment's round trip plus a few ms of address-derived jitter per reply.
        int base = Math.max(1, env.ping());
        env.print(env.tr("intranet.terminal.ping.start", address));
        int sum = 0, max = 0, min = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int ms = base + Math.floorMod(address.hashCode() * 31 + i * 17, 5);
            sum += ms;
            max = Math.max(max, ms);
            min = Math.min(min, ms);
            env.print(env.tr("intranet.terminal.ping.reply", address, ms));
        }
        // The average truncates: replies 21, 24, 20, 22 give min 20, average 21, max 24.
        env.print(env.tr("intranet.terminal.ping.summary", min, sum / 4, max));
    }

    private void open(String address) {
        if (address.isEmpty()) {
            env.print(env.tr("intranet.terminal.open.usage"));
            return;
        }
        // intranet:// addresses are opened as given; anything else must name a known site.
        boolean explicit = address.toLowerCase(Locale.ROOT).startsWith("intranet://");
        if (!explicit && !env.siteExists(address)) {
            env.print(env.tr("intranet.terminal.open.unknown", address));
            return;
        }
        env.openUrl(address);
        env.print(env.tr("intranet.terminal.open.done", address));
    }

    private void start(String app) {
        // The id is lowercased, so apps() must list lowercase ids for contains to match. The
        // membership check short-circuits, so openApp is never called with an id outside the list.
        String id = app.strip().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) {
            env.print(env.tr("intranet.terminal.start.usage"));
            return;
        }
        if (!env.apps().contains(id) || !env.openApp(id))
            env.print(env.tr("intranet.terminal.start.unknown", id));
    }

    private void sysinfo() {
        String[] logo = {
            " .-----------. ",
            " |  _     _  | ",
            " | |_|   |_| | ",
            " |  _     _  | ",
            " | |_|   |_| | ",
            " '-----------' ",
        };
        String[] info = {
            env.user() + "@intranet",
            env.tr("intranet.terminal.sysinfo.os"),
            env.tr("intranet.terminal.sysinfo.device", env.device()),
            env.tr("intranet.terminal.sysinfo.shell"),
            env.tr("intranet.terminal.sysinfo.cpu"),
            env.tr("intranet.terminal.sysinfo.notes", env.notes().size()),
        };
        // logo and info are read by the same index, so both arrays must keep the same number of
        // rows.
        for (int i = 0; i < logo.length; i++) env.print(logo[i] + "  " + info[i]);
    }

    private void cowsay(String text) {
        // Text is capped at 40 characters. The rule lines are t.length() + 2 wide to match the "<
        // " and " >" around it.
        String t = text.length() > 40 ? text.substring(0, 40) : text;
        env.print(" " + "_".repeat(t.length() + 2));
        env.print("< " + t + " >");
        env.print(" " + "-".repeat(t.length() + 2));
        env.print("        \\   ^__^");
        env.print("         \\  (oo)\\_______");
        env.print("            (__)\\       )\\/\\");
        env.print("                ||----w |");
        env.print("                ||     ||");
    }

    // ===== completion ==============================

    /**
     * Tab completion of the whole input line: the verb while you're typing it, an app id after
     * {@code start}. Unique prefix match only; anything else is ambiguity and gets no help.
     */
    public String complete(String line) {
        return complete(line, env.apps());
    }

    /**
     * This takes the app list directly, so no Env is needed.
     */
    public static String complete(String line, List<String> apps) {
        if (line.contains(" ")) {
            int space = line.indexOf(' ');
            String cmd = line.substring(0, space).toLowerCase(Locale.ROOT);
            String rest = line.substring(space + 1);
            // Only start completes an argument, keeping everything up to and including the first
            // space.
            if (cmd.equals("start")) {
                String hit = single(apps, rest);
                return hit == null ? line : line.substring(0, space + 1) + hit;
            }
            return line; // other commands don't complete arguments
        }
        String hit = single(COMMANDS, line);
        // A completed verb gets a trailing space so the next tab moves on to the argument.
        return hit == null ? line : hit + " ";
    }

    /** The one word in {@code words} starting with {@code prefix}, or null when unknown/ambiguous. */
    private static String single(List<String> words, String prefix) {
        // Only the prefix is lowercased, so the word lists must already be lowercase. An empty
        // prefix returns null, so tab on an empty line does nothing. "c" matches cat, clear,
        // coffee and cowsay, so it also returns null.
        String p = prefix.toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return null;
        String hit = null;
        for (String w : words) {
            if (w.startsWith(p)) {
                if (hit != null) return null; // ambiguous
                hit = w;
            }
        }
        return hit;
    }
}
