/*
 * Draws a phone or tablet inside a Minecraft screen in raw framebuffer pixels and routes mouse and
 * keyboard input to the home screen or to the foreground app. Each render call rebuilds a set of
 * rectangles through layout(). It draws the casing, then either the home screen or the active app,
 * then the status bar and home bar on top. Home-screen drawing records each icon's box, and the
 * next click is hit-tested against those boxes. Apps are created on first open and kept by id
 * until they close themselves or the screen is removed. A null active app means the home screen is
 * showing.
 */
package com.obnerel.intranet.client.os;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The shared OS screen for the two handheld devices: the phone (portrait)
 * and the tablet (landscape). One state machine, one chrome, two geometries.
 *
 * <p>The home screen shows a clock, the date, a grid of apps and a dock.
 * Tapping an app brings it up full screen; only one app is shown at a time,
 * though several may keep running in the background.
 */
public class MobileScreen extends Screen implements OsContext {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BODY = 0xFF1B1B1E;
	private static final int BODY_EDGE = 0xFF45454B;

	private final Device device;
	private final boolean phone;
	private Ui ui;
	/**
	 * Apps by id; open() reuses an entry here instead of building a new instance, so an app keeps
	 * its state while in the background.
	 */
	private final Map<String, OsApp> running = new HashMap<>();
	/**
	 * Null means the home screen; layout() also reads this to decide whether a title bar gets any
	 * height.
	 */
	private OsApp active;
	/**
	 * Set only when a press lands in appContent, so release and drag events reach the app only for
	 * a gesture that began inside it.
	 */
	private boolean pressedInApp;

	/**
	 * Each rectangle is {x0, y0, x1, y1} in framebuffer pixels, rewritten by layout() on every
	 * render, click and scroll.
	 */
	private int[] body = new int[4], screen = new int[4],
			statusBar = new int[4], appTitle = new int[4], appContent = new int[4], homeBar = new int[4];
	/**
	 * Parallel lists filled while the home screen draws; mouseClicked hit-tests against the boxes
	 * from the last drawn frame.
	 */
	private final List<int[]> appBoxes = new ArrayList<>();
	private final List<OsApps.App> appBoxApps = new ArrayList<>();
	private final OsShared.Tooltip tooltip = new OsShared.Tooltip();
	private final Baked baked = new Baked();
	/**
	 * Window size the baked stamps were made for; a different size clears the cache.
	 */
	private int bakedW, bakedH;

	private List<OsApps.App> grid;
	private String[] gridLabels;
	/**
	 * Packed cell width and text scale that gridLabels were fitted for; -1 forces the first fit.
	 */
	private long gridLabelKey = -1L;

	public MobileScreen(Device.Kind kind) {
		super(Component.translatable("item.intranet." + (kind == Device.Kind.TABLET ? "tablet" : "phone")));
		this.device = Device.handheld(kind);
		// Any kind other than TABLET is drawn as the portrait phone.
		this.phone = kind != Device.Kind.TABLET;
		MessengerClient.resetAll(this.device);
	}

	@Override
	public Device device() {
		return device;
	}

	public boolean isPhone() {
		return phone;
	}

	@Override
	protected void init() {
		// Ui is built once, so a later init() call for a resize keeps the existing instance.
		if (ui == null) ui = new Ui(minecraft);
		OsShared.smoothTextures(minecraft);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public OsApp open(String id) {
		OsApp app = running.get(id);
		if (app == null) {
			// An id with no registered program returns null and leaves the current active app as
			// it is.
			Function<OsContext, OsApp> factory = OsApps.program(id);
			if (factory == null) return null;
			app = factory.apply(this);
			running.put(id, app);
		}
		active = app;
		return app;
	}

	public void home() {
		active = null;
		pressedInApp = false;
	}

	// Closing the active app returns to the home screen.
	@Override
	public void close(OsApp app) {
		// closed() runs only if the app was still registered, so closing the same app twice
		// notifies it once.
		if (running.values().remove(app)) app.closed();
		if (active == app) {
			home();
		}
	}

	// Closes the screen once the player, the level or the device's position is
	// gone; otherwise ticks the running apps and the messenger.
	@Override
	public void tick() {
		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.level == null || device.position(player) == null) {
			onClose();
			return;
		}
		// Iterates over a copy because an app's tick may open or close apps and change the map.
		for (OsApp app : List.copyOf(running.values())) app.tick();
		MessengerClient.tickAll();
	}

	@Override
	public void removed() {
		// Every running app is told it closed, and the baked stamps are dropped with the screen.
		for (OsApp app : running.values()) app.closed();
		running.clear();
		active = null;
		baked.clear();
	}

	private int px(float design) {
		return ui.px(design);
	}

	/**
	 * Phone example with px as identity on a 1920x1080 window: bezel 9, sh = 1080 - 48 - 18 =
	 * 1014, sw = 507 (1:2), and maxW 1854 is not exceeded. Tablet: maxW 1818, maxH 998, sw =
	 * min(1818, 1597) = 1597, sh = 998 (16:10).
	 */
	private void layout() {
		ui.measure();
		int bezel = px(phone ? 9 : 11);
		int sw, sh;
		if (phone) {
			sh = ui.sh - 2 * px(24) - 2 * bezel;
			sw = Math.round(sh * 0.50f);
			int maxW = ui.sw - 2 * px(24) - 2 * bezel;
			if (sw > maxW) {
				sw = maxW;
				// When width is the limit, height is recomputed from it so the phone keeps its 1:2
				// shape.
				sh = sw * 2;
			}
		} else {
			int maxW = ui.sw - 2 * px(40) - 2 * bezel;
			int maxH = ui.sh - 2 * px(30) - 2 * bezel;
			sw = Math.min(maxW, Math.round(maxH * 1.6f));
			sh = Math.round(sw / 1.6f);
		}
		int x0 = (ui.sw - sw) / 2, y0 = (ui.sh - sh) / 2;
		screen = new int[] {x0, y0, x0 + sw, y0 + sh};
		body = new int[] {x0 - bezel, y0 - bezel, x0 + sw + bezel, y0 + sh + bezel};
		int sb = px(phone ? 44 : 28);
		statusBar = new int[] {x0, y0, x0 + sw, y0 + sb};
		int hb = px(phone ? 34 : 26);
		homeBar = new int[] {x0, y0 + sh - hb, x0 + sw, y0 + sh};
		// On the home screen the title bar is zero high, so appContent starts right under the
		// status bar.
		int th = active == null ? 0 : px(phone ? 44 : 40);
		appTitle = new int[] {x0, y0 + sb, x0 + sw, y0 + sb + th};
		appContent = new int[] {x0, y0 + sb + th, x0 + sw, y0 + sh - hb};
	}

	private float bodyRadius() {
		return px(phone ? 40 : 28);
	}

	private float screenRadius() {
		return px(phone ? 31 : 17);
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		renderMenuBackground(g);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		renderBackground(g, mouseX, mouseY, partialTick);
		ui.g = g;
		layout();

		// A resize makes every baked stamp the wrong size, so the cache is cleared.
		if (ui.sw != bakedW || ui.sh != bakedH) {
			baked.clear();
			bakedW = ui.sw;
			bakedH = ui.sh;
		}

		Window window = minecraft.getWindow();
		// The mouse is re-read from the raw window position into ui pixel units; Math.max keeps a
		// zero-sized window from dividing by zero.
		ui.mx = (int) Math.floor(minecraft.mouseHandler.xpos() * ui.sw / Math.max(1, window.getScreenWidth()));
		ui.my = (int) Math.floor(minecraft.mouseHandler.ypos() * ui.sh / Math.max(1, window.getScreenHeight()));

		PoseStack pose = g.pose();
		pose.pushPose();
		// Scaling by the inverse GUI scale lets the following drawing use framebuffer pixels
		// instead of GUI units.
		float inv = (float) (1.0D / window.getGuiScale());
		pose.scale(inv, inv, 1.0F);
		OsShared.layer(g);

		drawBody();

		String tip;
		if (active == null) {
			tip = drawHome();
		} else {
			tip = drawApp();
		}

		drawStatusBar();
		// Corners are masked only over an app; the home wallpaper is already drawn with rounded
		// corners.
		if (active != null) screenCorners();
		drawHomeBar();

		OsShared.layer(g);
		tooltip.draw(ui, tip);
		g.flush();
		pose.popPose();
	}

	/** The casing, bezel and camera as one atlas stamp (see {@code Baked}). */
	private void drawBody() {
		int[] b = body;
		// The margin covers the shadow blur and offset plus the buttons that stick out past the
		// casing, so the stamp is not cut off.
		int m = px(30) + px(10) + px(4) + 2;
		String key = "body:" + phone
				+ ":" + (b[2] - b[0]) + "x" + (b[3] - b[1])
				+ ":" + (screen[1] - b[1]) + ":" + ui.d;
		baked.draw(ui.g, key, b[0] - m, b[1] - m, b[2] - b[0] + 2 * m, b[3] - b[1] + 2 * m, this::paintBody);
	}

	private void paintBody(Paint.Fill f) {
		int[] b = body;
		float r = bodyRadius();
		int bw = px(4); // hardware buttons: on the sides of the phone, on top of the tablet
		if (phone) {
			// Buttons are drawn first so the casing drawn afterwards covers their inner halves.
			Paint.roundRect(f, b[2] - bw, b[1] + px(150), b[2] + bw, b[1] + px(230), px(2), BODY_EDGE);
			Paint.roundRect(f, b[0] - bw, b[1] + px(120), b[0] + bw, b[1] + px(170), px(2), BODY_EDGE);
			Paint.roundRect(f, b[0] - bw, b[1] + px(185), b[0] + bw, b[1] + px(235), px(2), BODY_EDGE);
		} else {
			Paint.roundRect(f, b[0] + px(60), b[1] - bw, b[0] + px(120), b[1] + bw, px(2), BODY_EDGE);
			Paint.roundRect(f, b[2] - px(160), b[1] - bw, b[2] - px(110), b[1] + bw, px(2), BODY_EDGE);
			Paint.roundRect(f, b[2] - px(100), b[1] - bw, b[2] - px(50), b[1] + bw, px(2), BODY_EDGE);
		}
		Paint.shadow(f, b[0], b[1], b[2], b[3], r, px(30), px(10), 0.6f);
		// A shape one pixel larger in the edge colour behind the body gives the casing its rim.
		Paint.roundRect(f, b[0] - 1, b[1] - 1, b[2] + 1, b[3] + 1, r + 1, BODY_EDGE);
		Paint.roundRect(f, b[0], b[1], b[2], b[3], r, BODY);
		// Tablet: the front camera sits in the top bezel.
		if (!phone) {
			int cr = px(4);
			int cx = (b[0] + b[2]) / 2, cy = (b[1] + screen[1]) / 2;
			Paint.roundRect(f, cx - cr, cy - cr, cx + cr, cy + cr, cr, 0xFF0C0C10);
		}
	}

	/** The four rounded corners of the screen, transparent beyond the glass.
	 *  One baked mask stamped four times when it fits the screen. */
	private void screenCorners() {
		int[] s = screen;
		float r = screenRadius();
		int c = (int) Math.ceil(r);
		// When the radius is too big for two corners to fit, the mask is drawn directly over the
		// whole screen instead of being stamped.
		if (2 * c > s[2] - s[0] || 2 * c > s[3] - s[1]) {
			ui.cornerMask(s[0], s[1], s[2], s[3], r, BODY);
			return;
		}
		baked.corners(ui.g, "mask:" + r, s[0], s[1], s[2], s[3], c,
				f -> Paint.cornerMask(f, 0, 0, 2 * c, 2 * c, r, BODY));
	}

	// ---- home

	private String drawHome() {
		int[] s = screen;
		int w = s[2] - s[0], h = s[3] - s[1];
		float[] wall = OsShared.wallpaperUv(w, h);
		// The UV offset ties the wallpaper to the screen's origin; the dock reuses the same
		// mapping so its plate lines up with the wallpaper behind it.
		Wallpapers.round(ui, false, s[0], s[1], s[2], s[3], screenRadius(),
				wall[0] - s[0] * wall[2] / w, wall[1] - s[1] * wall[3] / h, wall[2] / w, wall[3] / h);

		int clockScale = Math.max(2, Math.round(ui.p * (phone ? 3.2f : 2.6f)));
		String clock = OsShared.clock(minecraft);
		int clockY = statusBar[3] + px(phone ? 34 : 22);
		int cx = (s[0] + s[2]) / 2;
		ui.text(clock, cx - ui.textWidth(clock, clockScale) / 2f, clockY, WHITE, true, clockScale);
		String date = OsShared.date(minecraft, "intranet.os.mobile_date_format");
		// 9 is the font's line height, so the date sits px(4) below the scaled clock.
		int dateY = clockY + 9 * clockScale + px(4);
		ui.text(date, cx - ui.textWidth(date) / 2f, dateY, WHITE, true, ui.p);

		// Dock and grid geometry; the grid shows as many full rows as fit above the dock.
		List<OsApps.App> dockApps = phone ? OsApps.PHONE_DOCK : OsApps.TABLET_DOCK;
		if (grid == null) grid = OsApps.mobileGrid(dockApps);
		int cols = phone ? 4 : 6;
		// Phone example with w = 507: pad 14, cell = 479 / 4 = 119, icon = min(52, 101) = 52, tile
		// 66, dockH 88.
		int pad = phone ? px(14) : w / 9;
		int cell = (w - 2 * pad) / cols;
		int icon = Math.min(px(phone ? 52 : 60), cell - px(18));
		int tile = icon + px(14);
		int dockH = tile + px(22);
		int dockW = phone ? w - 2 * px(10) : Math.min(w - 2 * pad, dockApps.size() * (tile + px(18)) + px(18));
		int dx0 = cx - dockW / 2, dy1 = homeBar[1] - px(2), dy0 = dy1 - dockH;

		appBoxes.clear();
		appBoxApps.clear();
		String tip = null;
		// Dock plane.
		Wallpapers.round(ui, true, dx0, dy0, dx0 + dockW, dy1, px(phone ? 28 : 24),
				wall[0] - s[0] * wall[2] / w, wall[1] - s[1] * wall[3] / h, wall[2] / w, wall[3] / h);
		ui.rect(dx0, dy0, dx0 + dockW, dy1, px(phone ? 28 : 24), 0x30FFFFFF);
		// Needs a non-empty dock list; each dock app gets an equal share of the dock width.
		int dockCell = dockW / dockApps.size();
		for (int i = 0; i < dockApps.size(); i++) {
			int x = dx0 + i * dockCell + (dockCell - tile) / 2;
			int y = dy0 + (dockH - tile) / 2;
			if (drawAppIcon(dockApps.get(i), x, y, tile, icon, false)) tip = dockApps.get(i).name();
		}
		int labelH = px(20);
		int rowH = tile + labelH + px(phone ? 16 : 10);
		int gy = dateY + px(phone ? 40 : 28);
		// Only whole rows between the date and the dock are shown. For example, a 300-pixel gap
		// with rowH 102 gives 2 rows.
		int rows = Math.max(0, (dy0 - px(8) - gy) / rowH);
		// Fitted labels are cached until the cell width or the scale changes.
		long labelKey = (long) (cell - px(4)) << 32 | ui.p;
		if (labelKey != gridLabelKey) {
			gridLabels = new String[grid.size()];
			for (int i = 0; i < grid.size(); i++) gridLabels[i] = ui.fit(grid.get(i).name(), cell - px(4));
			gridLabelKey = labelKey;
		}
		// Icons past the last fitting row are neither drawn nor added to appBoxes, so they cannot
		// be tapped.
		for (int i = 0; i < grid.size() && i / cols < rows; i++) {
			int col = i % cols, row = i / cols;
			int x = s[0] + pad + col * cell + (cell - tile) / 2;
			int y = gy + row * rowH;
			drawAppIcon(grid.get(i), x, y, tile, icon, true);
			String name = gridLabels[i];
			ui.text(name, x + tile / 2f - ui.textWidth(name) / 2f, y + tile + px(5), WHITE, true, ui.p);
		}
		OsShared.layer(ui.g);
		return tip;
	}

	/**
	 * Registers the tile for hit-testing. It returns hover only for unlabelled dock icons, since
	 * grid icons already show their names.
	 */
	private boolean drawAppIcon(OsApps.App app, int x, int y, int tile, int icon, boolean labelled) {
		int[] box = {x, y, x + tile, y + tile};
		appBoxes.add(box);
		appBoxApps.add(app);
		boolean hover = Ui.inside(box, ui.mx, ui.my);
		float r = tile * 0.26f;
		int color = hover ? 0xFF4A4A52 : 0xFF2E2E34;
		int size = px(8);
		int dy = px(2);
		int m = size + dy + 1;
		// The stamp key includes the colour, so hovered and idle tiles are baked as separate
		// stamps.
		baked.draw(ui.g, "tile:" + tile + ":" + size + ":" + dy + ":" + Integer.toHexString(color),
				x - m, y - m, tile + 2 * m, tile + 2 * m, f -> {
			Paint.shadow(f, x, y, x + tile, y + tile, r, size, dy, 0.3f);
			Paint.roundRect(f, x, y, x + tile, y + tile, r, color);
		});
		ui.icon(app.texture(), x + (tile - icon) / 2f, y + (tile - icon) / 2f, icon, WHITE);
		OsShared.unreadBadge(ui, OsApps.unread(app.id()), x + tile + px(4), y + px(2));
		return hover && !labelled;
	}

	// ---- app

	private String drawApp() {
		int[] c = appContent;
		ui.g.fill(c[0], c[1], c[2], c[3], active.background());
		ui.clip(c[0], c[1], c[2], c[3]);
		active.render(ui, c[0], c[1], c[2], c[3], true);
		ui.unclip();
		OsShared.layer(ui.g);
		int[] b = homeBar;
		ui.clip(b[0], b[1], b[2], b[3]);
		// The app may draw into the home-bar strip under its content, clipped to that strip.
		active.renderBelow(ui, b[0], b[1], b[2], b[3]);
		ui.unclip();
		OsShared.layer(ui.g);

		int nav = active.navColor();
		boolean light = isLight(nav);
		int fg = light ? 0xFF000000 : WHITE;
		int[] t = appTitle;
		// The nav colour fills the status bar and the title bar as one band; the foreground colour
		// is picked from its brightness.
		ui.g.fill(statusBar[0], statusBar[1], t[2], Math.max(statusBar[3], t[3]), nav);
		if (t[3] > t[1]) {
			ui.g.fill(t[0], t[3] - 1, t[2], t[3], light ? 0x24000000 : 0x2EFFFFFF);
			float cy = (t[1] + t[3]) / 2f;
			ui.clip(t[0], t[1], t[2], t[3]);
			// A true result means the app drew its own title; otherwise the fallback centres
			// mobileTitle() between the nav-button margins.
			boolean own = active.renderMobileTitle(ui, t[0] + px(OsApp.NAV_SIDE), t[1], t[2] - px(OsApp.NAV_SIDE), t[3], fg);
			ui.unclip();
			if (!own) {
				String title = ui.fitBold(active.mobileTitle(), t[2] - t[0] - 2 * px(OsApp.NAV_SIDE), ui.p);
				ui.bold(title, (t[0] + t[2] - ui.boldWidth(title, ui.p)) / 2f, ui.textTop(cy), fg, ui.p);
			}
			ui.clip(t[0], t[1], t[2], t[3]);
			active.renderNavButtons(ui, t[0], t[1], t[2], t[3], fg);
			ui.unclip();
			OsShared.layer(ui.g);
		}

		// App tooltips appear only while the pointer is over the content area.
		return Ui.inside(c, ui.mx, ui.my) ? active.tooltip(ui) : null;
	}

	/** Clock, camera pill, battery, cellular bars and Wi-Fi. */
	private void drawStatusBar() {
		int[] b = statusBar;
		// Text gets a shadow only over the wallpaper, where no nav-colour band sits behind it.
		boolean shadow = active == null;
		int fg = active != null && isLight(active.navColor()) ? 0xFF000000 : WHITE;
		// Same colour as fg with alpha 0xCC, used for the battery outline and tip.
		int soft = (fg & 0x00FFFFFF) | 0xCC000000;
		float cy = phone ? b[1] + px(22) : (b[1] + b[3]) / 2f;
		int side = px(phone ? 26 : 18);

		String left = OsShared.clock(minecraft);
		if (!phone) left += "  " + OsShared.date(minecraft, "intranet.os.status_date_format");
		// On the phone the clock is centred in the left half, clear of the camera pill.
		float lx = phone
				? b[0] + ((b[2] - b[0]) / 2f - px(48)) / 2f - ui.textWidth(left) / 2f + px(6)
				: b[0] + side;
		ui.text(left, lx, ui.textTop(cy), fg, shadow, ui.p);

		if (phone) {
			// Camera pill in the middle of the status bar.
			int pw = px(96), ph = px(26);
			int icx = (b[0] + b[2]) / 2, py1 = Math.round(cy - ph / 2f);
			ui.rect(icx - pw / 2, py1, icx + pw / 2, py1 + ph, ph / 2f, 0xFF000000);
			int cr = px(5);
			int ccx = icx + pw / 2 - ph / 2, ccy = py1 + ph / 2;
			ui.rect(ccx - cr, ccy - cr, ccx + cr, ccy + cr, cr, 0xFF16161E);
		}

		// Battery.
		int bw = px(22), bh = px(11);
		int bx1 = b[2] - side - px(3), bx0 = bx1 - bw;
		int by0 = Math.round(cy - bh / 2f);
		ui.outline(bx0, by0, bx1, by0 + bh, px(3), Math.max(1, px(1.4f)), soft);
		int in = Math.max(2, px(2.5f));
		// The charge fill always covers 80% of the inner width.
		ui.rect(bx0 + in, by0 + in, bx0 + in + Math.round((bw - 2 * in) * 0.8f), by0 + bh - in, px(1), fg);
		ui.rect(bx1 + px(1), by0 + bh / 3, bx1 + px(3), by0 + bh - bh / 3, px(1), soft);

		// Cellular bars, then Wi-Fi, to the left of the battery.
		int barW = Math.max(2, px(3)), gap = Math.max(1, px(1.6f));
		int sx1 = bx0 - px(8);
		int base = by0 + bh + px(1);
		// i = 3 gives the rightmost bar, ending at sx1, at full battery height; i = 0 is the
		// leftmost bar at 40%.
		for (int i = 3; i >= 0; i--) {
			int bx = sx1 - (4 - i) * (barW + gap) + gap;
			int hh = Math.round(bh * (0.4f + 0.2f * i)) + px(1);
			ui.rect(bx, base - hh, bx + barW, base, px(1), fg);
		}
		int wifi = px(16);
		ui.icon("wifi", sx1 - 4 * (barW + gap) - px(6) - wifi, cy - wifi / 2f, wifi, fg);
		OsShared.layer(ui.g);
	}

	/** The home indicator pill — fully opaque on hover, tap goes home. */
	private void drawHomeBar() {
		int[] b = homeBar;
		int w = px(phone ? 134 : 200), h = Math.max(3, px(5));
		int cx = (b[0] + b[2]) / 2, cy = b[3] - px(phone ? 13 : 11);
		boolean hover = Ui.inside(b, ui.mx, ui.my);
		// On a light app background the pill turns dark so it stays visible.
		boolean dark = active != null && isLight(active.background());
		int pill = dark ? (hover ? 0xFF000000 : 0xE6141416) : (hover ? WHITE : 0xF2FFFFFF);
		int rim = dark ? 0x40FFFFFF : 0x38000000;
		int y0 = cy - h / 2;
		int rw = Math.max(1, px(1));
		ui.rect(cx - w / 2 - rw, y0 - rw, cx + w / 2 + rw, y0 + h + rw, h / 2f + rw, rim);
		ui.rect(cx - w / 2, y0, cx + w / 2, y0 + h, h / 2f, pill);
		OsShared.layer(ui.g);
	}

	private static boolean isLight(int argb) {
		int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		// BT.601 luma weights scaled by 1000. White gives 255000 and counts as light; mid grey
		// 0x808080 gives exactly 128000 and counts as dark.
		return r * 299 + g * 587 + b * 114 > 128000;
	}

	// ---- input

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Layout is recomputed because a click can arrive after the active app changed but before
		// the next render. All clicks are consumed.
		layout();
		ui.mouseFromGui(mouseX, mouseY);
		int mx = ui.mx, my = ui.my;
		pressedInApp = false;
		if (!Ui.inside(screen, mx, my)) return true; // clicks on the casing are swallowed
		if (Ui.inside(homeBar, mx, my)) {
			if (button == 0) home();
			return true;
		}
		if (Ui.inside(statusBar, mx, my)) return true;

		if (active == null) {
			if (button == 0) {
				for (int i = 0; i < appBoxes.size(); i++) {
					if (Ui.inside(appBoxes.get(i), mx, my)) {
						open(appBoxApps.get(i).id());
						return true;
					}
				}
			}
			return true;
		}

		// Title-bar clicks go to the app's nav handler and are checked before the content area.
		if (Ui.inside(appTitle, mx, my)) {
			active.navClicked(ui, mx, my, button);
			return true;
		}
		if (Ui.inside(appContent, mx, my)) {
			pressedInApp = true;
			active.mouseClicked(ui, mx, my, button);
		}
		return true;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		ui.mouseFromGui(mouseX, mouseY);
		if (pressedInApp && active != null) active.mouseReleased(ui, ui.mx, ui.my, button);
		pressedInApp = false;
		return true;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		ui.mouseFromGui(mouseX, mouseY);
		if (pressedInApp && active != null)
			active.mouseDragged(ui, ui.mx, Math.max(appContent[1], Math.min(ui.my, appContent[3] - 1)));
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		layout();
		ui.mouseFromGui(mouseX, mouseY);
		if (active != null && Ui.inside(appContent, ui.mx, ui.my)) active.mouseScrolled(ui, ui.mx, ui.my, scrollY);
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The app gets first refusal. Escape then returns from an app to home, or from home falls
		// through to the screen's default handling.
		if (active != null && active.keyPressed(keyCode, scanCode, modifiers)) return true;
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (active != null) {
				home();
			} else {
				return super.keyPressed(keyCode, scanCode, modifiers);
			}
			return true;
		}
		return true; // other keys are swallowed
	}

	@Override
	public boolean charTyped(char c, int modifiers) {
		// Typed characters reach only an open app; on the home screen they are reported as
		// unhandled.
		return active != null && active.charTyped(c, modifiers);
	}
}
