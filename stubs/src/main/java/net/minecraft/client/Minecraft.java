// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: a plain singleton with no window, GL or network.
// Host hooks:
//   new Minecraft()                      becomes the instance (getInstance() creates one when there is none yet)
//   static Minecraft start(ServerPlayer twin)   a new instance that has joined twin's world (join below)
//   void join(ServerPlayer twin)         level = new ClientLevel(twin's ServerLevel), player = new LocalPlayer(level, twin),
//                                        connection over twin.server; singleplayer when that is an IntegratedServer,
//                                        else getCurrentServer() = ServerData("Minecraft Server", "localhost")
//   void disconnect()                    posts ClientPlayerNetworkEvent.LoggingOut(player) on NeoForge.EVENT_BUS, closes the
//                                        screen, then drops level, player, connection and servers
//   void runTasks()                      runs the tell() queue until empty (tasks queued meanwhile included)
//   void tick()                          runTasks(), screen.tick(), posts ClientTickEvent.Post on NeoForge.EVENT_BUS
//   GuiGraphics render()                 into a new recording GuiGraphics: the HUD layers (when in a world), then the
//                                        screen at the mouse position in GUI coordinates; returns it
//   void registerGuiLayers(IEventBus modBus)   posts RegisterGuiLayersEvent on the mod bus, filling gui.layers()
//   void resizeDisplay()                 (real member) re-inits the screen at the window's current GUI size
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /**
     * Always false here; Minecraft sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager(options.languageCode);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private ServerData currentServer;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Creates an instance on demand here; Minecraft's returns the one made at startup.
        if (instance == null) new Minecraft();
        return instance;
    }

    public static Minecraft start(ServerPlayer twin) {
        Minecraft mc = new Minecraft();
        mc.join(twin);
        return mc;
    }

    public void join(ServerPlayer twin) {
        level = new ClientLevel((ServerLevel) twin.level());
        player = new LocalPlayer(level, twin);
        connection = new ClientPacketListener(twin.server);
        singleplayerServer = twin.server instanceof IntegratedServer s ? s : null;
        currentServer = singleplayerServer == null ? new ServerData("Minecraft Server", "localhost") : null;
    }

    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        level = null;
        player = null;
        connection = null;
        singleplayerServer = null;
        currentServer = null;
    }

    /** The old screen is removed(), the new one initialised at the GUI size. */
    public void setScreen(@Nullable Screen screen) {
        // A null screen stays null here; Minecraft puts up the title screen when no level is
        // loaded, or the death screen when the player is dead, and also calls added() on the new
        // screen before init.
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void resizeDisplay() {
        // Keeps the GUI scale as set here; Minecraft first recomputes it from the options and
        // window size.
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues the task for the next runTasks(); it never runs at once. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics();
        if (level != null) gui.render(g, DeltaTracker.ZERO);
        if (screen != null) {
            int mx = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
            int my = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
            screen.render(g, mx, my, 0f);
        }
        g.flush();
        return g;
    }

    public void registerGuiLayers(IEventBus modBus) {
        modBus.post(new RegisterGuiLayersEvent(gui.layers()));
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASSPATH;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    @Nullable
    public ServerData getCurrentServer() {
        return currentServer;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }
}
