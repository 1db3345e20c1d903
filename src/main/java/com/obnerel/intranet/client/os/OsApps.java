package com.obnerel.intranet.client.os;

import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.client.apps.CalculatorApp;
import com.obnerel.intranet.client.apps.CalendarApp;
import com.obnerel.intranet.client.apps.ClockApp;
import com.obnerel.intranet.client.apps.FilesApp;
import com.obnerel.intranet.client.apps.NotesApp;
import com.obnerel.intranet.client.apps.SettingsApp;
import com.obnerel.intranet.client.apps.TerminalApp;
import com.obnerel.intranet.client.apps.WeatherApp;
import com.obnerel.intranet.client.messenger.MessengerApp;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.client.web.AppWindow;
import com.obnerel.intranet.client.web.BrowserApp;
import com.obnerel.intranet.client.web.WebPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * The desktop + start-menu apps. Each built-in entry references an icon in {@code icons/}.
 */
public final class OsApps {
    /** The icon texture for {@code icon} — the one place the path scheme lives. */
    public static ResourceLocation iconTexture(String icon) {
        // The icon name is one segment of the path: "files" gives
        // intranet:textures/gui/icons/files.png. It must therefore consist of valid resource-path
        // characters.
        return ResourceLocation.fromNamespaceAndPath("intranet", "textures/gui/icons/" + icon + ".png");
    }

    /**
     * One launchable app. Built-in apps carry an icon texture and take their name from the
     * {@code intranet.app.<id>} lang key; host {@link IntranetApp}s carry themselves in
     * {@code ext} and take their name from it.
     */
    record App(String id, ResourceLocation texture, IntranetApp ext) {
        /** A built-in app. */
        App(String id, String icon) {
            // A null ext is what marks a built-in entry; name() then falls back to the lang key.
            this(id, iconTexture(icon), null);
        }

        /** The display name: the host app's name, else the built-in's translation. */
        String name() {
            // Built-ins translate intranet.app.<id>, so "web" reads intranet.app.web.
            return ext != null ? WebPage.text(ext.name().toJson()) : I18n.get("intranet.app." + id);
        }
    }

    // --- Dynamic app set -------------------------------------------------------
    //
    // The static lists name the built-ins; the live lists splice the host-registered apps
    // in right after Messenger.

    /** A host app as a launcher entry. */
    static App of(IntranetApp app) {
        // The id comes from AppWindow.windowId, the same function program() matches against. A
        // launcher entry therefore always resolves to its window.
        return new App(AppWindow.windowId(app), app.icon(), app);
    }

    /** All host-registered apps, in registration order. */
    private static List<App> external() {
        List<App> out = new ArrayList<>();
        // Rebuilt on every call, so apps registered after class load still appear.
        for (IntranetApp a : AppRegistry.apps()) out.add(of(a));
        return out;
    }

    // --- Programs: every window the OS can open, by id ----------------------

    /** The program for {@code id}, or null when nothing can open it. */
    static java.util.function.Function<OsContext, OsApp> program(String id) {
        // Built-in programs are checked first; a host app whose windowId equals a built-in id
        // never opens through this path.
        var f = PROGRAMS.get(id);
        if (f != null) return f;
        // Host apps resolve last, so a built-in program of the same id wins.
        for (var a : AppRegistry.apps())
            if (AppWindow.windowId(a).equals(id))
                return os -> new AppWindow(os, a);
        // Ids such as store, mail or photos end up here unless some host app claims that windowId.
        return null;
    }

    /** Unread count for the taskbar badge — only messenger-backed programs have one. */
    static int unread(String id) {
        // The built-in messenger reads the general channel; a host app has a count only when it
        // declares a messenger.
        if ("messenger".equals(id)) return MessengerClient.general().unread();
        IntranetApp a = AppRegistry.app(id);
        return a != null && a.messenger() != null ? MessengerClient.of(id).unread() : 0;
    }

    /** The taskbar: the built-ins with the host apps spliced in after Messenger. */
    static List<App> taskbar() {
        List<App> out = new ArrayList<>(TASKBAR);
        // MESSENGER sits at index 2, so host apps start at index 3. If MESSENGER were dropped,
        // indexOf would give -1 and the host apps would go first.
        out.addAll(out.indexOf(MESSENGER) + 1, external());
        return out;
    }

    /** The start menu: the built-ins with the host apps spliced in after Messenger. */
    static List<App> start() {
        List<App> out = new ArrayList<>(START);
        // Same splice as taskbar(): index 2 + 1 puts host apps right after Messenger.
        out.addAll(out.indexOf(MESSENGER) + 1, external());
        return out;
    }

    /** Program ids in start-menu order, then any remaining programs alphabetically. */
    public static List<String> programIds() {
        List<String> out = new ArrayList<>();
        // Skips START entries with no built-in program (store, mail, photos, music, camera, paint,
        // maps).
        for (var a : START) if (PROGRAMS.containsKey(a.id())) out.add(a.id());
        // PROGRAMS comes from Map.ofEntries, whose iteration order is unspecified; the TreeSet
        // makes this tail stable. With the maps shown, every program is already in START, so the
        // tail adds nothing.
        for (String id : new java.util.TreeSet<>(PROGRAMS.keySet()))
            if (!out.contains(id)) out.add(id);
        return out;
    }

    /** {@link #programIds} plus the host apps the start menu also lists. */
    public static List<String> startableIds() {
        List<String> out = new ArrayList<>(programIds());
        for (var a : AppRegistry.apps()) {
            String id = AppWindow.windowId(a);
            // Skips a host id that matches a built-in program, so no id is listed twice.
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    public static int programCount() {
        // Counts built-in programs only; host apps are not included.
        return PROGRAMS.size();
    }

    static final App FILES = new App("files", "files");
    static final App WEB = new App("web", "web");
    static final App MESSENGER = new App("messenger", "messenger");
    static final App STORE = new App("store", "store");
    static final App MAIL = new App("mail", "mail");
    static final App SETTINGS = new App("settings", "settings");
    static final App NOTES = new App("notes", "notes");
    static final App CALCULATOR = new App("calculator", "calculator");
    static final App PHOTOS = new App("photos", "photos");
    static final App TERMINAL = new App("terminal", "terminal");
    static final App MUSIC = new App("music", "music");
    static final App CALENDAR = new App("calendar", "calendar");
    static final App WEATHER = new App("weather", "weather");
    static final App CAMERA = new App("camera", "camera");
    static final App CLOCK = new App("clock", "clock");
    static final App PAINT = new App("paint", "paint");
    static final App MAPS = new App("maps", "maps");

    /**
     * Must keep MESSENGER: taskbar() splices the host apps in after it.
     */
    static final List<App> TASKBAR = List.of(FILES, WEB, MESSENGER, STORE, MAIL, SETTINGS, TERMINAL);

    /** The built-in programs that open a window, keyed by app id. */
    static final Map<String, java.util.function.Function<OsContext, OsApp>> PROGRAMS = Map.ofEntries(
            Map.entry(WEB.id(), BrowserApp::new),
            Map.entry(MESSENGER.id(), MessengerApp::new),
            Map.entry(CALCULATOR.id(), CalculatorApp::new),
            Map.entry(NOTES.id(), NotesApp::new),
            Map.entry(CLOCK.id(), ClockApp::new),
            Map.entry(CALENDAR.id(), CalendarApp::new),
            Map.entry(SETTINGS.id(), SettingsApp::new),
            Map.entry(TERMINAL.id(), TerminalApp::new),
            Map.entry(WEATHER.id(), WeatherApp::new),
            Map.entry(FILES.id(), FilesApp::new));

    /** The mobile apps grid: every start-menu app not already in {@code dock}. */
    static List<App> mobileGrid(List<App> dock) {
        // Record equality compares id, texture and ext, so a dock entry filters out only the
        // identical App.
        return start().stream().filter(a -> !dock.contains(a)).toList();
    }

    /** The start-menu order of the built-in apps. */
    static final List<App> START = List.of(FILES, WEB, MESSENGER, STORE, MAIL, SETTINGS, NOTES,
            CALCULATOR, PHOTOS, TERMINAL, MUSIC, CALENDAR, WEATHER, CAMERA, CLOCK, PAINT, MAPS);

    /**
     * A desktop shortcut: a resolved icon, its name and the program it opens. {@code app} names a
     * registered program window (sub-view via {@code id#view}); host apps carry themselves in
     * {@code ext}.
     */
    record Shortcut(ResourceLocation texture, String nameKey, String app,
                           IntranetApp ext) {

        Shortcut(String icon, String nameKey, String app) {
            this(iconTexture(icon), nameKey, app, null);
        }

        /**
         * Host shortcuts carry a null nameKey; name() never reads it for them because ext is set.
         */
        String name() { return ext != null ? WebPage.text(ext.name().toJson()) : I18n.get(nameKey); }
    }

    // PC / bin / documents open the files app on a specific view.
    static final List<Shortcut> DESKTOP = List.of(
            new Shortcut("pc", "intranet.desktop.pc", "files#pc"),
            new Shortcut("bin", "intranet.desktop.bin", "files#bin"),
            new Shortcut("files", "intranet.desktop.docs", "files#documents"),
            new Shortcut("web", "intranet.app.web", WEB.id()),
            new Shortcut("messenger", "intranet.app.messenger", MESSENGER.id()));

    /** The desktop shortcuts: the static ones then every host-registered app. */
    static List<Shortcut> desktop() {
        List<Shortcut> out = new ArrayList<>(DESKTOP);
        for (var a : AppRegistry.apps())
            out.add(new Shortcut(a.icon(), null, AppWindow.windowId(a), a));
        return out;
    }

    /** A recently-used file in the start menu; names and ages are lang keys. */
    record Recent(String icon, String file, String ageKey, int age) {
        String name() {
            // "budget" reads intranet.os.file.budget.
            return I18n.get("intranet.os.file." + file);
        }
    }

    /**
     * The age is the count for ageKey: 42 with minutes, 3 with hours.
     */
    static final List<Recent> RECENT = List.of(
            new Recent("doc", "notes", "intranet.os.recent.minutes", 5),
            new Recent("photos", "screenshot", "intranet.os.recent.minutes", 42),
            new Recent("doc", "budget", "intranet.os.recent.hours", 3),
            new Recent("paint", "logo", "intranet.os.recent.yesterday", 0),
            new Recent("doc", "packing", "intranet.os.recent.days", 2),
            new Recent("music", "mix", "intranet.os.recent.days", 4));

    private OsApps() {
    }

    // --- Mobile docks ---------------------------------------------------------

    /** Mobile phone dock — a compact slice of START. */
    static final List<App> PHONE_DOCK = List.of(WEB, MESSENGER, MAIL, CAMERA);

    /** Mobile tablet dock. */
    static final List<App> TABLET_DOCK = List.of(WEB, MESSENGER, MAIL, FILES);
}
