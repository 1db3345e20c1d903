/*
 * Runs Shell against an in-memory Env that records its side effects: printed lines go to out,
 * while clear, exit, note reads, URL opens and app opens go to calls. The notes, body and appsOpen
 * fields let each test change what the environment answers. tr returns the key itself, with any
 * arguments appended in brackets, so assertions compare translation keys rather than text. run
 * empties out before each command and returns a copy, so a result holds only that command's lines,
 * while calls grows over the whole test.
 */
package com.obnerel.intranet.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The terminal's shell over a recording Env, as TerminalApp runs it. */
class ShellTest {
    private final List<String> out = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /**
     * Tests replace this list to change what ls and cat find; it starts empty.
     */
    private List<Shell.Note> notes = List.of();
    private String body = "";
    private boolean appsOpen = true;
    private Shell shell;

    @BeforeEach
    void setUp() {
        shell = new Shell(new Shell.Env() {
            // Returning keys in the form key[a, b] keeps expected lines predictable without any
            // translation data.
            public String tr(String key, Object... args) { return args.length == 0 ? key : key + Arrays.toString(args); }
            public void print(String line) { out.add(line); }
            public void clear() { calls.add("clear"); }
            public String user() { return "Steve"; }
            public String device() { return "phone"; }
            public String date() { return "2026-01-01"; }
            public String time() { return "12:00"; }
            public List<Shell.Note> notes() { return notes; }
            // Passes body to the callback; the tests use a null body for a note that cannot be
            // read.
            public void readNote(int id, Consumer<String> text) { calls.add("read " + id); text.accept(body); }
            // Only one address exists, so every other ping target is unknown.
            public boolean siteExists(String address) { return address.equals("shop.com"); }
            public int ping() { return 0; }
            public void openUrl(String address) { calls.add("url " + address); }
            public boolean openApp(String id) { calls.add("app " + id); return appsOpen; }
            public List<String> apps() { return List.of("calculator", "calendar", "clock", "notes"); }
            public void exit() { calls.add("exit"); }
        });
    }

    private List<String> run(String line) {
        out.clear();
        shell.run(line);
        return List.copyOf(out);
    }

    @Test
    void theVerbIsStrippedAndCaseFoldedAndTheArgumentKeepsItsCase() {
        // The line is trimmed, the verb matches in any case, and the argument keeps its inner
        // spaces; history stores the trimmed line as typed.
        assertEquals(List.of("Hi  There"), run("  ECHO   Hi  There  "));
        // Input is cut to MAX_LINE characters before it runs, so echo prints MAX_LINE-5 x's after
        // the five characters of "echo ".
        assertEquals(List.of("x".repeat(Shell.MAX_LINE - 5)), run("echo " + "x".repeat(400)));
        assertEquals(List.of("intranet.terminal.unknown[foo]"), run("FOO bar"));
        // A blank line prints nothing and is not stored in history.
        assertEquals(List.of(), run("   "));
        run("cls");
        run("QUIT");
        assertEquals(List.of("clear", "exit"), calls);
        assertEquals(List.of("ECHO   Hi  There", "echo " + "x".repeat(Shell.MAX_LINE - 5), "FOO bar", "cls", "QUIT"),
                shell.history());
    }

    @Test
    void historySkipsOnlyImmediateRepeatsKeepsTheNewestFiftyAndListsItself() {
        // Only a line equal to the one just before it is skipped, so the third ls is kept; history
        // lists itself as entry 4.
        for (String line : List.of("ls", "ls", "date", "ls")) run(line);
        assertEquals(List.of("ls", "date", "ls"), shell.history());
        assertEquals(List.of("  1  ls", "  2  date", "  3  ls", "  4  history"), run("history"));
        // The 4 earlier lines plus 60 more make 64; keeping the newest MAX_HISTORY leaves "echo
        // 10" as the oldest.
        for (int i = 0; i < 60; i++) run("echo " + i);
        assertEquals(Shell.MAX_HISTORY, shell.history().size());
        assertEquals("echo 10", shell.history().get(0));
    }

    @Test
    void tabCompletesOnlyAUniqueVerbOrAnAppAfterStart() {
        // A unique verb prefix completes with a trailing space; an ambiguous prefix such as c, or
        // empty input, comes back unchanged.
        assertEquals("help ", shell.complete("he"));
        assertEquals("c", shell.complete("c"));
        assertEquals("", shell.complete(""));
        // After start, app ids complete: "cal" matches both calculator and calendar so it stays,
        // while "calcu" is unique; the typed verb keeps its case and the app id is lowercase.
        assertEquals("start cal", shell.complete("start cal"));
        assertEquals("start calculator", shell.complete("start calcu"));
        assertEquals("START clock", shell.complete("START CL"));
        // Arguments of echo are not completed.
        assertEquals("echo he", shell.complete("echo he"));
    }

    @Test
    void lsAndCatFindNotesByFileNameOrTitle() {
        assertEquals(List.of("intranet.terminal.ls.empty"), run("ls"));
        notes = List.of(new Shell.Note(1, "a/b: c", 5), new Shell.Note(2, "  ", 0), new Shell.Note(3, "Boat", 12));
        // Each note is listed by its title with / and : turned into _, or note<id> for a blank
        // title, plus .txt, with its size right-aligned; dir gives the same listing as ls.
        assertEquals(List.of("     5  a_b_ c.txt", "     0  note2.txt", "    12  Boat.txt",
                "intranet.terminal.ls.count[3]"), run("dir"));
        body = "a\n";
        // cat matches the file name in any case, reads note 3 and prints its body line by line, so
        // a trailing newline gives an empty last line.
        assertEquals(List.of("a", ""), run("cat BOAT.TXT"));
        // Each of these finds its note: type like cat, the bare title, the title with its raw
        // characters, and the note<id> name of a blank title.
        run("type boat");
        run("cat a/b: c");
        run("cat note2");
        assertEquals(List.of("read 3", "read 3", "read 1", "read 2"), calls);
        body = "";
        assertEquals(List.of("intranet.terminal.cat.empty", ""), run("cat boat"));
        // A null body reports the note as missing under its title, the same message a name with no
        // match gets.
        body = null;
        assertEquals(List.of("intranet.terminal.cat.missing[Boat]"), run("cat Boat"));
        assertEquals(List.of("intranet.terminal.cat.missing[ship]"), run("cat ship"));
        assertEquals(List.of("intranet.terminal.cat.usage"), run("cat"));
    }

    @Test
    void pingOpenAndStartGoOnlyWhereTheEnvironmentAgrees() {
        assertEquals(List.of("intranet.terminal.ping.usage"), run("ping"));
        assertEquals(List.of("intranet.terminal.ping.unknown[nowhere]"), run("ping nowhere"));
        // The env reports 0 here, yet each of the four replies is 1 to 5 ms, and the last line
        // gives their minimum, integer average and maximum.
        List<String> ping = run("ping shop.com");
        assertEquals(6, ping.size());
        int min = 99, max = 0, sum = 0;
        for (String reply : ping.subList(1, 5)) {
            int ms = Integer.parseInt(reply.replaceAll(".*, (\\d+)]", "$1"));
            assertTrue(ms >= 1 && ms <= 5, reply);
            min = Math.min(min, ms);
            max = Math.max(max, ms);
            sum += ms;
        }
        assertEquals("intranet.terminal.ping.summary[" + min + ", " + sum / 4 + ", " + max + "]", ping.get(5));

        assertEquals(List.of("intranet.terminal.open.unknown[nowhere]"), run("open nowhere"));
        // An address in the intranet scheme goes to openUrl unchecked and keeps its case; a bare
        // name must exist.
        run("open INTRANET://anything");
        run("open shop.com");
        assertEquals(List.of("intranet.terminal.open.usage"), run("open"));
        assertEquals(List.of("intranet.terminal.start.unknown[ghost]"), run("start Ghost"));
        // start lowercases the app id, prints nothing on success and reports the app as unknown
        // when openApp returns false.
        assertEquals(List.of(), run("start Notes"));
        appsOpen = false;
        assertEquals(List.of("intranet.terminal.start.unknown[clock]"), run("start clock"));
        assertEquals(List.of("intranet.terminal.start.usage"), run("start"));
        assertEquals(List.of("url INTRANET://anything", "url shop.com", "app notes", "app clock"), calls);
    }

    @Test
    void fortunesCycleThroughEightAndCowsayCapsItsText() {
        // After eight fortunes the ninth is fortune 0 again, so they cycle in order.
        for (int i = 0; i < 8; i++) run("fortune");
        assertEquals(List.of("intranet.terminal.fortune.0"), run("fortune"));
        // Text is cut to 40 characters, and the top border is two characters wider than the text.
        List<String> cow = run("cowsay " + "m".repeat(50));
        assertEquals("< " + "m".repeat(40) + " >", cow.get(1));
        assertEquals(" " + "_".repeat(42), cow.get(0));
        assertEquals("< intranet.terminal.cowsay.default >", run("cowsay").get(1));
        // ? prints one line more than there are COMMANDS.
        assertEquals(1 + Shell.COMMANDS.size(), run("?").size());
        // neofetch prints six lines, among them user@intranet and the device name.
        List<String> info = run("neofetch");
        assertEquals(6, info.size());
        assertTrue(info.get(0).endsWith("Steve@intranet") && info.get(2).endsWith("device[phone]"), info::toString);
    }
}
