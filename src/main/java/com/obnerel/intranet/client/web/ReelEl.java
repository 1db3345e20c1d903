package com.obnerel.intranet.client.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.client.os.Ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The roulette reel: a row of item cards rolling horizontally past a center marker and settling on the
 * winner. The spin position is a pure function of the time since the run started.
 */
public final class ReelEl extends WebPage.El {
    /** Test hook: when non-negative, every reel is drawn at that many milliseconds into the spin. */
    public static volatile long freezeMs = -1;

    /** Pause after the spin stops before the winner glows and the stinger plays, ms. */
    static final long PAUSE_MS = 400;
    /** Fade-in time of the winner's glow, ms. */
    static final long GLOW_MS = 250;
    /** Hold the settled frame before the done callback fires, so the win registers before the UI moves on. */
    static final long DONE_MS = 1500;
    /** Marker colour. */
    static final int GOLD = 0xFFF2C230;

    record Entry(ItemStack stack, WebPage.Pic pic, String name, int color, int rarity) {}

    final List<Entry> entries = new ArrayList<>();
    final int winner;
    final long duration;
    final String id;
    /** Fixed page to open once the spin settles ({@code done.url}), or null. */
    final String doneUrl;
    /** Server action to run once the spin settles ({@code done.action}), or null. */
    final String doneAction;
    final Map<String, String> doneParams = new LinkedHashMap<>();
    /** Landing point in card units relative to the winner, drawn once from a seed that is stable across
     *  re-renders, so the reel never retargets itself mid-spin. */
    final float stopOffset;

    ReelEl(JsonObject b, UnaryOperator<Map<String, String>> pageParams) {
        this.pageParams = pageParams;
        if (b.has("items") && b.get("items").isJsonArray()) {
            for (JsonElement el : b.getAsJsonArray("items")) {
                // At most 100 cards are kept. Non-object items are skipped and do not count toward
                // the cap.
                if (!el.isJsonObject() || entries.size() >= Page.MAX_REEL_ENTRIES) continue;
                JsonObject o = el.getAsJsonObject();
                entries.add(new Entry(
                        WebPage.stack(o.get("item")), WebPage.Pic.of(o.get("picture")),
                        WebPage.text(o.get("name")),
                        WebPage.color(WebPage.str(o, "color", null), 0xFF8A8A8A),
                        Math.max(0, Math.min(Page.MAX_REEL_RARITY, WebPage.num(o, "rarity", 0)))));
            }
        }
        // Clamped to a valid index. With no entries this yields 0, which is never read because
        // render returns early on an empty reel.
        winner = Math.max(0, Math.min(entries.size() - 1, WebPage.num(b, "winner", 0)));
        // Spin length is clamped to 1 to 10 s, default 6.5 s.
        duration = Math.max(Page.REEL_MIN_MS, Math.min(Page.REEL_MAX_MS, WebPage.num(b, "duration", Page.REEL_DEFAULT_MS)));
        String rawId = WebPage.str(b, "id", null);
        // An empty id counts as none; longer ids are cut to 64 chars, so two ids sharing that
        // prefix share one run.
        this.id = rawId == null || rawId.isEmpty() ? null : (rawId.length() > Page.MAX_REEL_ID ? rawId.substring(0, Page.MAX_REEL_ID) : rawId);
        // done: { "url" } to open a page or { "action", "params" } to call the server when the spin
        // settles. Either needs an id, because an idless reel has no shared run to key the trigger off.
        String url = null, action = null;
        if (id != null && b.has("done") && b.get("done").isJsonObject()) {
            JsonObject done = b.getAsJsonObject("done");
            url = WebPage.str(done, "url", null);
            // An empty url counts as absent. A url wins, and action is only read when there is no
            // url.
            if (url != null && url.isEmpty()) url = null;
            action = url == null ? WebPage.str(done, "action", null) : null;
            if (action != null && action.isEmpty()) action = null;
            if (action != null && done.has("params") && done.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : done.getAsJsonObject("params").entrySet()) {
                    // Only primitive params are kept, as strings; nested objects and arrays are
                    // dropped.
                    if (e.getValue().isJsonPrimitive()) doneParams.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        doneUrl = url;
        doneAction = action;
        // Seeding from the id gives every instance with the same id the same landing point.
        // Without an id each construction lands differently.
        long seed = id != null ? id.hashCode() * -7046029254386353131L : System.nanoTime();
        // The offset lies in [-0.36, 0.36) card units. Added to the 0.5 center, the marker stops
        // between 0.14 and 0.86 of the winner's width, always on the winner.
        stopOffset = (new Random(seed).nextFloat() * 2f - 1f) * 0.36f;
    }

    /** Drop all run state so the next spin (or a replay) starts fresh. */
    public static void forgetRuns() { RUNS.clear(); }

    /** Run state, keyed by {@link #id} so it survives re-renders and replays instead of respinning. */
    static final class Run {
        /** When the spin clock starts; the run is created on the reel's first render. */
        final long start = System.nanoTime();
        /** Card boundary last crossed, for the tick sound. */
        long crossed = Long.MIN_VALUE;
        /** Last tick time, ns (tick rate limiter). */
        long lastTick;
        boolean endSound, done;
    }

    /**
     * Access-ordered, so the least recently used run is evicted past 64. An evicted reel starts a
     * new spin on its next render.
     */
    private static final Map<String, Run> RUNS = new LinkedHashMap<>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Run> e) { return size() > 64; }
    };

    /** Applied to {@link #doneParams} before the done action runs. */
    private final UnaryOperator<Map<String, String>> pageParams;

    /**
     * A reel without an id keeps its run on this instance, so a rebuilt instance spins again.
     */
    private Run run() {
        if (id == null) {
            if (own == null) own = new Run();
            return own;
        }
        return RUNS.computeIfAbsent(id, k -> new Run());
    }
    private Run own;

    /** The spin position in card units: an ease-out sweep landing on {@link #winner}. */
    double position(long ms) {
        // Card i spans positions i to i+1 under the marker, so the end is the winner's center plus
        // the stop offset.
        double end = winner + 0.5 + stopOffset;
        // The sweep starts on card 2's center. When the end lies before 2.5, start equals end and
        // the reel is shown already settled.
        double startPos = Math.min(2.5, end);
        double t = Math.max(0, Math.min(1, ms / (double) duration));
        // Quartic ease-out: at half the duration, 1 - 0.5^4 = 93.75% of the distance is covered.
        return startPos + (end - startPos) * (1 - Math.pow(1 - t, 4));
    }

    /** Relative spin speed, 1 at the start and 0 once settled (sets the tick pitch). */
    double speed(long ms) {
        double t = Math.max(0, Math.min(1, ms / (double) duration));
        // At half the duration the speed is 0.5^3 = 0.125.
        return Math.pow(1 - t, 3);
    }

    private int cardW, cardH, gapPx, padY;

    @Override int gap(Ui ui) { return ui.px(20); }

    /** Cards per window: three across, narrow enough that the neighbors peek. */
    @Override int layout(Ui ui, int w) {
        gapPx = Math.max(2, ui.px(6));
        // Three cards plus gaps fit the width, with each card clamped between 56 and 124 scaled
        // px.
        cardW = Math.max(ui.px(56), Math.min(ui.px(124), (w - 3 * gapPx) / 3));
        cardH = Math.round(cardW * 1.12f);
        padY = ui.px(14);
        // An empty reel reserves no height.
        return entries.isEmpty() ? 0 : cardH + 2 * padY;
    }

    @Override
    void render(Ui ui, int x, int y, WebPage.Host host) {
        if (entries.isEmpty()) return;
        PageTheme t = WebPage.t();
        Run run = run();
        long start = run.start;
        long now = System.nanoTime();
        // A set freezeMs replaces the clock, so frozen reels render the same frame every time.
        long ms = freezeMs >= 0 ? freezeMs : (now - start) / 1_000_000L;
        double pos = position(ms);
        int unit = cardW + gapPx;
        int x1 = x + w, y1 = y + h, mid = x + w / 2;

        ui.rect(x, y, x1, y1, ui.px(8), t.card());
        // Cards beyond the window edges are cut here; the unclip below must stay after the marker.
        ui.clip(x, y, x1, y1);

        // After the settle, the winner's light blooms behind it.
        float glow = ms < duration + PAUSE_MS ? 0 : Math.min(1, (ms - duration - PAUSE_MS) / (float) GLOW_MS);

        // Draw only the cards that can be on screen.
        int first = Math.max(0, (int) Math.floor(pos - w / 2.0f / unit) - 1);
        // One extra card on each side covers cards only partly in view.
        int last = Math.min(entries.size() - 1, (int) Math.ceil(pos + w / 2.0f / unit) + 1);
        int cy0 = y + padY;
        for (int i = first; i <= last; i++) {
            // The winner is skipped here so it is drawn last, above its neighbors.
            if (i == winner) continue;
            card(ui, t, entries.get(i), cardX(mid, i, pos, unit), cy0, 0, glow);
        }
        // The winner on top, alone: neighbors sliding past it must not cut across its bloom.
        if (winner >= first && winner <= last) {
            // The winner gets the glow and no dim; every other card is dimmed by the same amount
            // as the glow.
            card(ui, t, entries.get(winner), cardX(mid, winner, pos, unit), cy0, glow, 0);
        }

        // The vignette and marker are drawn after the cards so they sit on top.
        vignette(ui, t, x, y, x1, y1);
        marker(ui, mid, y, y1);

        ui.unclip();

        sounds(run, ms, pos);

        // Fires at most once per run. Since runs are shared by id, a replay does not fire again
        // until forgetRuns. A frozen reel never fires.
        if (ms >= duration + DONE_MS && !run.done && freezeMs < 0) {
            run.done = true;
            // One-shot per run: open the done page, or run the done action, on the client thread.
            if (doneUrl != null) {
                // tell queues the work for the client thread, so the page change happens outside
                // this render pass.
                Minecraft.getInstance().tell(() -> host.open(doneUrl));
            } else if (doneAction != null) {
                // Page params are applied at settle time, not at construction.
                Map<String, String> p = pageParams.apply(doneParams);
                Minecraft.getInstance().tell(() -> host.action(doneAction, p));
            }
        }
    }

    /** Screen x of card {@code i}'s left edge at time {@code pos}, including its inter-card gap. */
    private int cardX(int mid, int i, double pos, int unit) {
        return (int) Math.round(mid + (i - pos) * unit + gapPx / 2.0);
    }

    /** One card: bg surface, bottom-weighted item-color wash, color strip, centered item + name. */
    private void card(Ui ui, PageTheme t, Entry e, int x0, int y0, float glow, float dim) {
        int x1 = x0 + cardW, y1 = y0 + cardH;
        // On dark themes the card colour is lightened so it reads against the page.
        int col = t.signal(e.color());
        float r = ui.px(5);

        // Winner bloom: a wider, dimmer ring behind the card.
        if (glow > 0) {
            int g = ui.px(5);
            // Two rings: the outer one at 35% strength, the inner one at 60%, both scaled by the
            // glow.
            ui.rect(x0 - g, y0 - g, x1 + g, y1 + g, r + g, alpha(col, 0.35f * glow));
            ui.rect(x0 - g / 2, y0 - g / 2, x1 + g / 2, y1 + g / 2, r + g / 2f, alpha(col, 0.6f * glow));
        }
        // A lift off the window, not the exact window shade (dead on dark themes, afloat on light ones).
        int base = t.dark() ? PageTheme.mix(t.bg(), 0xFFFFFFFF, 0.07f) : PageTheme.mix(t.text(), t.bg(), 0.14f);
        ui.rect(x0, y0, x1, y1, r, base);
        // The color rises from the bottom in a gradient, strong where the art is and nearly gone at the
        // top, so it behaves the same whatever the theme's bg and surface are.
        int gradTop = y0 + cardH * 2 / 5;
        // Confines the gradient to the card's rectangle.
        ui.clip(x0, y0, x1, y1);
        ui.g.fillGradient(x0, gradTop, x1, y1, alpha(col, 0f), alpha(col, 0.30f + 0.35f * glow));
        ui.unclip();

        // Bottom color strip, the rarity/tag bar.
        int bar = Math.max(2, ui.px(5));
        ui.rectBottom(x0, y1 - bar, x1, y1, r, col);

        // Item or image square, then the name above the strip.
        int nameH = WebPage.lineHeight(ui.p) - 2 * ui.p;
        int fieldH = cardH - bar - nameH - ui.px(14);
        int m = ui.px(8);
        if (e.pic() != null && e.pic().present()) {
            int[] fit = e.pic().fit(cardW - 2 * m, fieldH - m);
            float px = x0 + (cardW - fit[0]) / 2f, py = y0 + m / 2f + (fieldH - fit[1]) / 2f;
            e.pic().draw(ui, px, py, px + fit[0], py + fit[1], 0);
        } else {
            // The item fills 4/5 of the largest square that fits the field.
            int is = Math.min(cardW - 2 * m, fieldH - m) * 4 / 5;
            ui.item(e.stack(), x0 + (cardW - is) / 2f, y0 + m / 2f + (fieldH - is) / 2f, is);
        }
        String name = ui.fitBold(e.name(), cardW - ui.px(10), ui.p);
        int nw = ui.boldWidth(name, ui.p);
        // Name text is always near-white, whatever the theme.
        ui.bold(name, x0 + (cardW - nw) / 2f, y1 - bar - ui.px(7) - nameH, 0xFFF2F2F2, ui.p);

        // Tuck non-winners behind the curtain once the spin is over.
        if (dim > 0) ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, r, alpha(t.card(), 0.55f * dim));
    }

    /** Theme-colored fade at both ends of the strip. Stepped, not a gradient call. */
    private static void vignette(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        int vw = Math.min(ui.px(110), (x1 - x0) / 5);
        // Steps never exceed the fade width, so each band is at least 1 px wide; 32 is the upper
        // cap.
        int steps = Math.max(1, Math.min(32, vw));
        for (int k = 0; k < steps; k++) {
            // Opacity is 1 at the outer edge and falls off along a 1.6 power toward the center.
            float a = (float) Math.pow(1 - (float) k / steps, 1.6f);
            int c = alpha(t.bg(), a);
            int s0 = x0 + vw * k / steps, s1 = x0 + vw * (k + 1) / steps;
            ui.g.fill(s0, y0, s1, y1, c);
            // The same band, mirrored onto the right edge.
            ui.g.fill(x1 - (s1 - x0), y0, x1 - (s0 - x0), y1, c);
        }
    }

    /** Center marker: a soft gold light column with a solid needle line and pointers at top and bottom. */
    private static void marker(Ui ui, int mid, int y0, int y1) {
        int lw = Math.max(2, ui.px(3));
        // A faint column four needle-widths wide, at 18% opacity.
        ui.g.fill(mid - lw * 2, y0, mid + lw * 2, y1, alpha(GOLD, 0.18f));
        ui.g.fill(mid - lw / 2, y0, mid - lw / 2 + lw, y1, GOLD);
        // Triangular pointers at the top and bottom edges.
        int th = Math.max(4, ui.px(10));
        for (int r = 0; r < th; r++) {
            // Each row narrows by 1 px per side, forming triangles that point inward from both
            // edges.
            int half = th - r;
            ui.g.fill(mid - half, y0 + r, mid + half, y0 + r + 1, GOLD);
            ui.g.fill(mid - half, y1 - r - 1, mid + half, y1 - r, GOLD);
        }
    }

    /** Tick sounds: a muted click per card crossed (time-rate limited), and a win stinger after the settle,
     *  picked by the winner's rarity. */
    private void sounds(Run run, long ms, double pos) {
        long crossed = (long) Math.floor(pos);
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        // The first frame only records the position, so a run never clicks on appear.
        if (run.crossed == Long.MIN_VALUE) {
            run.crossed = crossed;
        } else if (crossed != run.crossed && ms < duration) {
            run.crossed = crossed;
            long now = System.nanoTime();
            if (now - run.lastTick > 30_000_000L) { // at most one click per 30 ms
                run.lastTick = now;
                float sp = (float) speed(ms);
                // Pitch runs from 1.85 at full speed down to 1.25 near rest, at a fixed volume of
                // 0.22.
                sm.play(SimpleSoundInstance.forUI(SoundEvents.WOODEN_BUTTON_CLICK_ON, 1.25f + 0.6f * sp, 0.22f));
            }
        }
        if (!run.endSound && ms >= duration + PAUSE_MS) {
            // Set before the recency check, so a stale run stays silent for good instead of
            // retrying.
            run.endSound = true;
            // Only play the stinger if the settle is recent, not for a run that finished long ago.
            if (ms > duration + PAUSE_MS + 3000 && freezeMs < 0) return;
            // Rarity is clamped to 0..4 in the constructor; 4 falls to the default case.
            switch (entries.get(winner).rarity()) {
                case 0 -> sm.play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9f, 0.5f));
                case 1 -> sm.play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.3f, 0.6f));
                case 2 -> sm.play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.45f));
                case 3 -> {
                    sm.play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.6f));
                    sm.play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.8f));
                }
                default -> sm.play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.7f));
            }
        }
    }

    /** Replace a packed color's alpha with {@code a} (0 to 1). */
    private static int alpha(int rgb, float a) {
        // a is clamped to 0..1, and the input's own alpha is discarded.
        int ai = Math.round(Math.max(0, Math.min(1, a)) * 255);
        return (ai << 24) | (rgb & 0x00FFFFFF);
    }
}
