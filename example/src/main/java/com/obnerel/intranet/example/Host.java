/*
 * Runs a whole client and server in one process and drives them with text commands. The
 * constructor loads the mod once per JVM through loadMod, then builds the server, its configs and
 * reload listeners, the computer block and the player, and finally the client. run parses one line
 * and handles world commands itself; any other word becomes mouse or key input for the open
 * screen. Every command prints into the shared out list, which run clears first and copies at the
 * end. A network listener prints payloads sent to the player into the same list, so they show
 * under the command that caused them.
 */
package com.obnerel.intranet.example;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.obnerel.intranet.registry.ModBlocks;
import com.obnerel.intranet.registry.ModItems;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.StandInNetwork;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The host's part (a stand-in, not the mod): it loads the mod through its {@code @Mod} classes as
 * NeoForge does on a client, starts an integrated server with an overworld and one player standing
 * beside a computer block, and runs the player's commands. Settings: {@code intranet.world} (the
 * world folder, default run/world) and {@code intranet.mods} (the other mods present).
 */
public final class Host {
    /** The mod's entry classes, as NeoForge finds them by their {@code @Mod} annotation. */
    private static final String[] MOD_CLASSES = {"com.obnerel.intranet.Intranet", "com.obnerel.intranet.client.IntranetClient"};
    /** The shop mods and the price table naming their items. */
    private static final Map<String, String> SHOP_TABLES = Map.of("mekanism", "mekanism", "ae2", "ae2",
            "create", "create", "modern_industrialization", "mi", "solarflux", "solarflux");
    /**
     * The player starts at 1.5, 64, 0.5, the centre of the block one step along x from here, and
     * use computer aims at this block's centre.
     */
    public static final BlockPos COMPUTER = new BlockPos(0, 64, 0);
    /**
     * Filled once by loadMod, keyed by tab in build order, functional blocks first; static, so a
     * second Host reuses it.
     */
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CREATIVE_TABS = new LinkedHashMap<>();

    /**
     * Also serves as the loaded-once flag: once set, later Hosts in the same JVM skip constructing
     * the entry classes and registering again.
     */
    private static IEventBus modBus;

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    /**
     * Output of the current command only; run clears and copies it, and the payload listener adds
     * to it between those two steps.
     */
    private final List<String> out = new ArrayList<>();
    /** What was printed while the player logged in (the payloads sent at login). */
    public final List<String> login;
    /**
     * Last pointer position in GUI units, kept across commands so drag can pass the movement since
     * the previous mouse command.
     */
    private double mouseX;
    private double mouseY;

    /** Loads the mod once per run, then starts the world and logs the player in. */
    public Host() {
        // Must run first, since the computer block placed below comes from the registry loadMod
        // fills.
        loadMod();
        server = new IntegratedServer(Path.of(System.getProperty("intranet.world", "run/world")));
        ServerLifecycleHooks.setCurrentServer(server);
        // Server configs, among them the shop config Intranet registers, are loaded for this
        // world's folder.
        ConfigTracker.INSTANCE.loadServerConfigs(server.worldDir());
        // Collects the listeners mods add, such as Intranet's page loader, and runs each once
        // against the classpath resources, as a data reload would.
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(ResourceManager.CLASSPATH);
        }
        ServerLevel level = server.overworld();
        level.setBlockAndUpdate(COMPUTER, ModBlocks.COMPUTER.get().defaultBlockState());
        // nameUUIDFromBytes is deterministic, so the player gets the same UUID on every run and
        // data the world saved for it matches again.
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes()), "Steve"));
        player.setPos(1.5, 64, 0.5);
        server.getPlayerList().add(player);
        StandInNetwork.clear();
        // Only payloads going to the client are printed: "-> ", the payload type id, then its text
        // cut to 240 characters.
        StandInNetwork.listen(s -> {
            if (s.toClient()) {
                print("-> " + s.payload().type().id() + " " + cut(s.payload().toString(), 240));
            }
        });
        client = Minecraft.start(player);
        client.registerGuiLayers(modBus); // the HUD of this client instance
        // Intranet answers this event by sending the domain list and logging the player into the
        // messenger; the listener prints the payloads that go out.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Kept as a copy because the first run call clears out.
        login = List.copyOf(out);
    }

    /** As NeoForge: construct each @Mod class for this side, then post the mod bus events in order. */
    private static synchronized void loadMod() {
        // Later calls return at once; each Host still builds its own server and player.
        if (modBus != null) {
            return;
        }
        modBus = BusBuilder.builder().build();
        // Added to the mod list and passed to the constructors, so the entry classes can register
        // configs and be seen as loaded.
        ModContainer container = new ModContainer("intranet", "1.0.0");
        ModList.add(container);
        try {
            for (String name : MOD_CLASSES) {
                Class<?> type = Class.forName(name);
                Mod mod = type.getAnnotation(Mod.class);
                // A class without @Mod, or whose dist list leaves out the client, is skipped as a
                // client loader would skip it.
                if (mod == null || !List.of(mod.dist()).contains(Dist.CLIENT)) {
                    continue;
                }
                // Takes the first public constructor and fills each parameter by type: the mod
                // bus, the container, or Dist.CLIENT for anything else; Intranet's (IEventBus,
                // ModContainer) gets modBus and container.
                Constructor<?> c = type.getConstructors()[0];
                Object[] args = new Object[c.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = c.getParameterTypes()[i];
                    args[i] = p == IEventBus.class ? modBus : p == ModContainer.class ? container : Dist.CLIENT;
                }
                c.newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or a constructor that throws ends the load with an unchecked
            // exception carrying the cause.
            throw new IllegalStateException("could not load the mod", e);
        }
        // Blocks before items, then the shop items, so that common setup, where pages and shops
        // build from registered items, finds every item already there.
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        registerShopItems();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        // Only the two tabs Intranet fills are built, and each tab's entries are stored in this
        // order.
        for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            CREATIVE_TABS.put(tab, event.getEntries());
        }
    }

    /** A loaded shop mod registers its items: a plain item for each id its price table names. */
    private static void registerShopItems() {
        // For each shop whose mod is loaded, reads table T from /intranet_shops/T_shop.json on the
        // classpath; a table named mi reads mi_shop.json.
        for (Map.Entry<String, String> shop : SHOP_TABLES.entrySet()) {
            if (!ModList.get().isLoaded(shop.getKey())) {
                continue;
            }
            InputStream in = Host.class.getResourceAsStream("/intranet_shops/" + shop.getValue() + "_shop.json");
            // A shop with no table on the classpath adds no items.
            if (in == null) {
                continue;
            }
            // A linked set keeps first-seen order and drops ids a table names twice.
            Set<ResourceLocation> ids = new LinkedHashSet<>();
            collectIds(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), ids);
            for (ResourceLocation id : ids) {
                // Ids already registered, by the game, the mod or an earlier table, are left
                // alone, so no id is registered twice.
                if (!BuiltInRegistries.ITEM.containsKey(id)) {
                    Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
                }
            }
        }
    }

    /**
     * Walks the JSON tree depth first and gathers every string that looks like an id, whether it
     * sits in an object value or an array; object keys are never read. A string counts only when
     * its first colon comes after position 0, so "minecraft:stone" is taken but ":x" and "plain"
     * are not; tryParse then returns null for text an id may not hold, and those strings are
     * dropped.
     */
    private static void collectIds(JsonElement e, Set<ResourceLocation> ids) {
        if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(en -> collectIds(en.getValue(), ids));
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collectIds(x, ids));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().indexOf(':') > 0) {
            ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
            if (id != null) {
                ids.add(id);
            }
        }
    }

    /** Logs the player out and stops the server; what the world saved stays for the next Host. */
    public void stop() {
        // Roughly the constructor's steps in reverse: the logout event goes out while the player
        // is still listed, so Intranet drops its page and messenger state for that UUID. Then the
        // player leaves, the world saves, and the configs unload before the current server is
        // cleared.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        client.disconnect();
        server.getPlayerList().remove(player);
        server.saveAll();
        ConfigTracker.INSTANCE.unloadServerConfigs();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** One server and client tick. */
    public void tick() {
        // tick n calls this n times; wait calls it about once every 50 ms of wall time.
        server.tick();
        client.tick();
    }

    /** Runs one command line and returns what it printed (payloads sent to the player included). */
    public List<String> run(String line) {
        // Cleared first so the returned list holds only this line's output.
        out.clear();
        // The first word picks the command and the rest is arg; a is arg split on whitespace.
        // "click 10 20 1" gives click, "10 20 1" and [10, 20, 1], while a blank line gives "" and
        // an empty a.
        String[] w = line.strip().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        // Read before the switch; null means no screen is open, and then screen input is refused.
        Screen screen = client.screen;
        switch (w[0]) {
            case "" -> { }
            case "use" -> use(arg);
            case "hold" -> {
                // Any argument other than phone or tablet, none included, empties the main hand.
                player.setItemInHand(InteractionHand.MAIN_HAND, switch (arg) {
                    case "phone" -> new ItemStack(ModItems.PHONE.get());
                    case "tablet" -> new ItemStack(ModItems.TABLET.get());
                    default -> ItemStack.EMPTY;
                });
                print("holding " + player.getItemInHand(InteractionHand.MAIN_HAND));
            }
            case "tick" -> {
                // A zero or negative count runs no ticks; a missing or non-numeric one throws
                // NumberFormatException, which main reports.
                for (int i = Integer.parseInt(arg); i > 0; i--) {
                    tick();
                }
            }
            case "weather" -> { // the host's /weather clear|rain|thunder
                ServerLevel level = server.overworld();
                // thunder sets rain too, and the printout reads the flags back: thunder wins over
                // rain, and any other word, a typo included, clears both.
                level.setRaining(arg.equals("rain") || arg.equals("thunder"));
                level.setThundering(arg.equals("thunder"));
                print("weather " + (level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear"));
            }
            // Needs three numbers; with fewer, the array index throws and main reports it.
            case "tp" -> player.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "inv" -> {
                // Balance first, then each non-empty main inventory slot in slot order, as count
                // and item id.
                print("balance " + MoneyAPI.balance(player));
                for (ItemStack s : player.getInventory().items) {
                    if (!s.isEmpty()) {
                        print("item " + s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()));
                    }
                }
            }
            case "wait" -> {
                // Ticks until arg milliseconds of wall time have passed, sleeping up to 50 ms
                // between ticks and less for the last stretch; wait 120 ticks about three times,
                // near 0, 50 and 100 ms.
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    tick();
                    sleep(Math.min(50, end - System.currentTimeMillis()));
                }
            }
            case "screen" -> screen();
            default -> {
                // Any other word is input for the open screen; without a screen it only prints no
                // screen open.
                if (screen == null) {
                    print("no screen open");
                } else {
                    input(screen, w[0], arg, a);
                }
            }
        }
        // Lets the client run its queued tasks before the output is copied, so whatever they print
        // belongs to this command.
        client.runTasks();
        return List.copyOf(out);
    }

    private void use(String what) {
        ServerLevel level = server.overworld();
        // Only the word computer uses the block; any other argument, none included, uses the item
        // in the main hand.
        if (what.equals("computer")) {
            // The hit aims down at the computer's centre; the block answers by sending the desktop
            // payload, which the listener prints under this command.
            print("use computer: " + level.getBlockState(COMPUTER).useWithoutItem(level, player,
                    new BlockHitResult(Vec3.atCenterOf(COMPUTER), Direction.UP, COMPUTER, false)));
        } else {
            print("use item: " + player.getItemInHand(InteractionHand.MAIN_HAND).use(level, player, InteractionHand.MAIN_HAND).getResult());
        }
    }

    private void input(Screen screen, String cmd, String arg, String[] a) {
        // Commands give GUI units, but the mouse handler takes window pixels; at scale 2 a click
        // at 10,20 puts the pointer at 20,40.
        double scale = client.getWindow().getGuiScale();
        switch (cmd) {
            case "click", "release", "move", "drag", "scroll" -> {
                double x = Double.parseDouble(a[0]);
                double y = Double.parseDouble(a[1]);
                // The delta runs from the previous mouse command of any kind: a move to 10,10 and
                // then a drag to 30,15 passes 20,5.
                double dx = x - mouseX;
                double dy = y - mouseY;
                mouseX = x;
                mouseY = y;
                client.mouseHandler.setPos(x * scale, y * scale);
                // Only click reads a third number as the button; release always uses button 0, and
                // so does click without one.
                int button = cmd.equals("click") && a.length > 2 ? Integer.parseInt(a[2]) : 0;
                boolean used = switch (cmd) {
                    case "click" -> screen.mouseClicked(x, y, button);
                    case "release" -> screen.mouseReleased(x, y, button);
                    case "drag" -> screen.mouseDragged(x, y, 0, dx, dy);
                    // The scroll amount in a[2] is passed as the vertical amount, with 0
                    // horizontal.
                    case "scroll" -> screen.mouseScrolled(x, y, 0, Double.parseDouble(a[2]));
                    // mouseMoved returns nothing to report, so move always counts as used.
                    default -> {
                        screen.mouseMoved(x, y);
                        yield true;
                    }
                };
                print(cmd + (used ? "" : " (unused)"));
            }
            case "key" -> {
                // Modifiers are found by their prefixes anywhere in the name, and the key is the
                // text after the last plus: ctrl+shift+a gives ctrl, shift and A, code 65.
                String name = arg.toUpperCase(Locale.ROOT);
                boolean ctrl = name.contains("CTRL+");
                boolean shift = name.contains("SHIFT+");
                boolean alt = name.contains("ALT+");
                int code = Keys.code(name.substring(name.lastIndexOf('+') + 1));
                // The modifier flags are set only around keyPressed and cleared right after, while
                // the mask uses 1 for shift, 2 for ctrl and 4 for alt as GLFW does, so ctrl+shift
                // passes 3.
                Screen.setModifiers(ctrl, shift, alt);
                boolean used = screen.keyPressed(code, 0, (shift ? 1 : 0) | (ctrl ? 2 : 0) | (alt ? 4 : 0));
                Screen.setModifiers(false, false, false);
                print("key " + name + (used ? "" : " (unused)"));
            }
            case "type" -> {
                for (char c : arg.toCharArray()) {
                    // Each character is typed alone with no modifiers and no key press, so keys
                    // such as enter need the key command.
                    screen.charTyped(c, 0);
                }
            }
            default -> print("unknown command: " + cmd);
        }
    }

    /** Renders one frame and prints the open screen, its texts and its textured quads. */
    private void screen() {
        // Draws one frame and reads back what it drew; positions are rounded to whole GUI units
        // and formatted with Locale.ROOT, so the output does not depend on the machine's locale.
        GuiGraphics g = client.render();
        print("screen " + (client.screen == null ? "none" : client.screen.getClass().getSimpleName()));
        for (GuiGraphics.Text t : g.texts()) {
            print(String.format(Locale.ROOT, "text %d,%d %s", Math.round(t.x()), Math.round(t.y()), t.text()));
        }
        for (GuiGraphics.Quad q : g.quads()) {
            print(String.format(Locale.ROOT, "quad %d,%d-%d,%d %s", Math.round(q.x0()), Math.round(q.y0()),
                    Math.round(q.x1()), Math.round(q.y1()), q.texture()));
        }
    }

    private void print(String line) {
        out.add(line);
    }

    /**
     * With max 240, a 300-character payload shows its first 240 characters followed by "...".
     */
    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private static void sleep(long ms) {
        try {
            // A negative time, possible once the deadline has just passed, is raised to 0, since
            // Thread.sleep rejects it; an interrupt ends the sleep and sets the flag again so the
            // thread still sees it.
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
