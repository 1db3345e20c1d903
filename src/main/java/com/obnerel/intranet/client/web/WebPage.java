package com.obnerel.intranet.client.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.TextField;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.web.IntranetUrl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** One intranet page: a column of blocks plus the input and number fields living in it. */
public final class WebPage {
    final String url;
    final String title;
    final ResourceLocation icon;

    static PageTheme t() {
        return PageTheme.current;
    }

    private final List<El> blocks;
    private final List<InputEl> inputs = new ArrayList<>();
    private final List<NumberEl> numbers = new ArrayList<>();
    /** Optional top bar, pulled out so it spans the page instead of sitting in the centered column. */
    private HeaderEl header;
    private int laidWidth = -1, height;
    private float laidD = -1.0f;

    WebPage(String url, JsonObject j) {
        this.url = url;
        // Without a title, the page shows its url in display form.
        this.title = j.has("title") ? text(j.get("title")) : IntranetUrl.display(url);
        // An unparsable icon id leaves the icon null.
        this.icon = j.has("icon") ? ResourceLocation.tryParse(str(j, "icon", "")) : null;
        // Missing or non-array blocks give an empty page rather than an error.
        this.blocks = parse(j.has("blocks") && j.get("blocks").isJsonArray()
            ? j.getAsJsonArray("blocks") : new JsonArray());
        // Only a header that is the page's first block is treated as the page header.
        if (!blocks.isEmpty() && blocks.get(0) instanceof HeaderEl h) {
            this.header = h;
            // Removing it keeps the header out of the centered column's stack, so it is drawn and
            // hit-tested on its own full-width strip.
            blocks.remove(0);
        }
    }

    /** The search endpoint for this page, owned by its header or banner — null when it has none. */
    String searchAddress(String q) {
        // The page header's search takes precedence. After it, the first banner in the top-level
        // blocks that has a search url is used.
        if (header != null && header.searchUrl != null) return KeySearch.url(header.searchUrl, q, header.searchKeys);
        for (El e : blocks)
            if (e instanceof BannerEl b && b.searchUrl != null)
                return KeySearch.url(b.searchUrl, q, b.searchKeys);
        return null;
    }

    /** Vertical space the header reserves, already scaled; 0 when there is none. */
    private int headerHeight(Ui ui) {
        return header == null ? 0 : ui.px(HeaderEl.HEIGHT);
    }

    int height() {
        return height;
    }

    /** A plain string, a translatable JSON object, a {@code text} object, or an array of parts. */
    public static String text(JsonElement e) {
        // Missing and JSON-null values read as an empty string.
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("translate")) {
                // An unknown key would otherwise render as itself, so prefer the written fallback.
                String key = o.get("translate").getAsString();
                // The fallback is only used when the key is unknown. A known key ignores it.
                if (!I18n.exists(key))
                    return o.has("fallback") ? o.get("fallback").getAsString() : key;
                Object[] args = new Object[0];
                if (o.has("with") && o.get("with").isJsonArray()) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    // Arguments are resolved recursively, so they can be translated objects
                    // themselves.
                    for (int i = 0; i < with.size(); i++) args[i] = text(with.get(i));
                }
                return I18n.get(key, args);
            }
            // An object with neither translate nor text reads as an empty string.
            if (o.has("text")) return text(o.get("text"));
        }
        // An array is read as its parts joined in order.
        if (e.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement part : e.getAsJsonArray()) sb.append(text(part));
            return sb.toString();
        }
        return "";
    }

    static String str(JsonObject o, String key, String def) {
        // Objects, arrays and JSON null all read as the default.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    static int num(JsonObject o, String key, int def) {
        try {
            // A non-numeric string primitive makes getAsInt throw, and the default is returned
            // instead.
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def;
    }

    /**
     * A block's icon: either a bare item id or a full serialised stack ({@code id} + components).
     */
    public static ItemStack stack(JsonElement e) {
        if (e == null) return ItemStack.EMPTY;
        try {
            if (e.isJsonPrimitive()) {
                ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                // A bare id goes straight to the item registry. No level is needed.
                return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
            }
            ClientLevel level = Minecraft.getInstance().level;
            // A full stack needs the level's registries to decode its components. Without a level,
            // such as outside a world, it is empty.
            if (level == null) return ItemStack.EMPTY;
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            return ItemStack.OPTIONAL_CODEC.parse(ops, e).result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException ex) {
            return ItemStack.EMPTY;
        }
    }

    // Asked every frame, so each texture's presence is looked up once and remembered.
    private static final Map<ResourceLocation, Boolean> TEXTURES = new HashMap<>();

    /** Whether a png behind a texture id actually exists, answered from a cache. */
    public static boolean hasTexture(ResourceLocation tex) {
        if (tex == null) return false;
        // The answer is computed once per id and kept in a static map shared by all pages.
        return TEXTURES.computeIfAbsent(tex, t ->
            Minecraft.getInstance().getResourceManager().getResource(t).isPresent());
    }

    /** What the surrounding browser does for a page: navigation, actions and field focus. */
    interface Host {
        void open(String url);

        void action(String ref, Map<String, String> params);

        /** Gives a page field keyboard focus; {@code onSubmit}, when not null, receives the submitted text. */
        void focus(TextField field, Consumer<String> onSubmit);

        boolean focused(TextField field);
    }

    /** A picture resolved from a block: one or more path layers and the bounds to sample. */
    public record Pic(List<ResourceLocation> layers, float ratio, float[] uv) {
        /**
         * {@code {"texture": ..} [, "width", "height"] [, "uv": [u0, v0, u1, v1]]}. The extent is the
         * source's aspect, in pixels; {@code uv} rectangle-crops that source before it is drawn.
         */
        public static Pic of(JsonElement e) {
            if (e == null || !e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            ResourceLocation tex = ResourceLocation.tryParse(str(o, "texture", ""));
            if (tex == null) return null;
            // Layers paint bottom-first: the base texture, then up to seven more on top.
            List<ResourceLocation> layers = new ArrayList<>();
            layers.add(tex);
            if (o.has("layers") && o.get("layers").isJsonArray())
                for (JsonElement l : o.getAsJsonArray("layers")) {
                    ResourceLocation id = l.isJsonPrimitive() ? ResourceLocation.tryParse(l.getAsString()) : null;
                    // The base plus at most seven layers are kept. Unparsable layer ids are
                    // skipped without taking a slot.
                    if (id != null && layers.size() < 8) layers.add(id);
                }
            // The width and height only set the aspect, each floored at 1. For example, 32×16
            // gives 2.0. The result is clamped to 0.05..20 below.
            float ratio = (float) Math.max(1, num(o, "width", 1)) / Math.max(1, num(o, "height", 1));
            float[] uv = new float[]{0, 0, 1, 1};
            if (o.has("uv") && o.get("uv").isJsonArray() && o.getAsJsonArray("uv").size() == 4) {
                JsonArray a = o.getAsJsonArray("uv");
                try {
                    // Each uv value is clamped to 0..1. A non-numeric entry resets the whole crop.
                    for (int i = 0; i < 4; i++) uv[i] = Math.max(0f, Math.min(1f, a.get(i).getAsFloat()));
                } catch (RuntimeException ex) {
                    uv = new float[]{0, 0, 1, 1};
                }
                // A crop of zero width or height falls back to the full texture.
                if (uv[0] == uv[2] || uv[1] == uv[3]) uv = new float[]{0, 0, 1, 1};
            }
            return new Pic(List.copyOf(layers), Math.max(0.05f, Math.min(20f, ratio)), uv);
        }

        /** Whether the base layer resolves — a block whose art is missing falls back rather than gaping. */
        public boolean present() {
            return hasTexture(layers.get(0));
        }

        /** The largest aspect-preserving size the picture can draw at within width x height. */
        public int[] fit(int w, int h) {
            // fit() fills the box in one dimension and keeps the aspect. For example, ratio 2 in
            // 100×80 gives 100×50, and ratio 0.5 in 100×80 gives 40×80. Both results are at least
            // 1.
            int fw = Math.min(w, Math.round(h * ratio)), fh = Math.min(h, Math.round(fw / ratio));
            return new int[]{Math.max(1, fw), Math.max(1, fh)};
        }

        /** Draws the cropped picture into the given box, rotated by {@code degrees}. */
        public void draw(Ui ui, float x0, float y0, float x1, float y1, float degrees) {
            // Only the layers whose textures exist are drawn.
            List<ResourceLocation> have = new ArrayList<>();
            // Missing layers are skipped, and the ones present still draw in order.
            for (ResourceLocation l : layers) if (hasTexture(l)) have.add(l);
            ui.scaledPicture(have, Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), degrees, uv);
        }
    }

    /** The address of the intranet search page for a query. */
    static String searchUrl(String q) {
        // A space in a url ends it as far as every consumer is concerned - encode before any reader gets one.
        return "intranet://search?q=" + URLEncoder.encode(q.trim(), StandardCharsets.UTF_8);
    }

    private List<El> parse(JsonArray arr) {
        List<El> out = new ArrayList<>();
        for (JsonElement el : arr) {
            // Non-object entries are skipped the same way unknown types are.
            if (!el.isJsonObject()) continue;
            JsonObject b = el.getAsJsonObject();
            El e = switch (str(b, "type", "")) {
                case "heading" -> new TextEl(b, "heading");
                case "text" -> new TextEl(b, "text");
                case "link" -> new LinkEl(b);
                case "button" -> new ButtonEl(b);
                case "image" -> new ImageEl(b);
                case "item" -> new ItemEl(b);
                case "divider" -> new DividerEl();
                case "spacer" -> new SpacerEl(num(b, "height", 16));
                // A notice without a kind is info.
                case "notice" -> new NoticeEl(text(b.get("text")), str(b, "kind", "info"));
                case "input" -> new InputEl(b);
                case "search" -> new SearchEl(b);
                case "tiles" -> new TilesEl(b);
                case "columns" -> new ColumnsEl(b);
                case "products" -> new ProductsEl(b);
                case "results" -> new ResultsEl(b);
                case "header" -> new HeaderEl(b);
                case "breadcrumb" -> new BreadcrumbEl(b);
                case "facts" -> new FactsEl(b);
                case "chart" -> new ChartEl(b);
                case "number" -> new NumberEl(b);
                case "banner" -> new BannerEl(b);
                case "cards" -> new CardsEl(b);
                case "panel" -> new PanelEl(b);
                case "chips" -> new ChipsEl(b);
                // The reel is handed this page's params function, so its actions carry the page's
                // fields the same way buttons do.
                case "reel" -> new ReelEl(b, this::params);
                default -> null; // an unknown block drops, it doesn't break the page
            };
            if (e != null) out.add(e);
        }
        return out;
    }

    /** The content column's width, capped so a thousand-pixel line never makes prose unreadable. */
    static int column(Ui ui, int w) {
        // The column is the width less 32 px on each side, capped at 920 px.
        return Math.min(w - 2 * ui.px(32), ui.px(920));
    }

    void layout(Ui ui, int w) {
        // Layout is redone only when the width or the device scale changes. The -1 starting values
        // force the first call through.
        if (w == laidWidth && ui.d == laidD) return;
        laidWidth = w;
        laidD = ui.d;
        int cw = column(ui, w);
        if (header != null) {
            header.y = 0;
            header.w = w;
            header.h = header.layout(ui, w);
        }
        // The page's height is the header, 28 px of top margin, the stacked blocks and 40 px of
        // bottom margin. A missing header adds 0.
        height = headerHeight(ui) + ui.px(28) + stack(ui, blocks, cw) + ui.px(40);
    }

    /** Lays a column of blocks out at {@code w} and returns the height they stack to. */
    static int stack(Ui ui, List<El> list, int w) {
        int y = 0;
        for (int i = 0; i < list.size(); i++) {
            El e = list.get(i);
            // Each block's y is relative to the top of its own list. Callers add their own origin
            // when rendering and hit-testing.
            e.y = y;
            e.w = w;
            e.h = e.layout(ui, w);
            // Each block's gap is added only between blocks, never after the last one. This leaves
            // the trailing margin to the caller.
            y += e.h + (i < list.size() - 1 ? e.gap(ui) : 0);
        }
        return y;
    }

    void render(Ui ui, int x0, int top, int w, int clipTop, int clipBottom, Host host) {
        int cw = column(ui, w);
        int cx = x0 + (w - cw) / 2;
        // The header spans the full page width, outside the content column.
        if (header != null && top + header.h >= clipTop) header.render(ui, x0, top, host);
        int y0 = top + headerHeight(ui) + ui.px(28);
        for (El e : blocks) {
            // Blocks wholly above or below the visible band are skipped. A block partly in view is
            // still rendered whole.
            if (y0 + e.y > clipBottom || y0 + e.y + e.h < clipTop) continue;
            e.render(ui, cx, y0 + e.y, host);
        }
    }

    boolean click(Ui ui, int x0, int top, int w, int mx, int my, Host host) {
        int cw = column(ui, w);
        int cx = x0 + (w - cw) / 2;
        // Any click within the header's rows belongs to the header, even when the header does not
        // handle it. It never falls through to the blocks.
        if (header != null && my >= top && my < top + header.h)
            return header.click(ui, x0, top, mx, my, host);
        int y0 = top + headerHeight(ui) + ui.px(28);
        for (El e : blocks)
            if (my >= y0 + e.y && my < y0 + e.y + e.h && e.click(ui, cx, y0 + e.y, mx, my, host)) return true;
        return false;
    }

    /** The page's fields overlaid on a button handler's own parameters. */
    Map<String, String> params(Map<String, String> button) {
        Map<String, String> out = new LinkedHashMap<>();
        // The button's own parameters come first and are never overwritten by a field.
        button.forEach((k, v) -> put(out, k, v));
        // Fields whose name appears among the button's values are taken in the first pass, so they
        // get a slot before the rest of the page's fields can fill the map.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 takes fields whose name is one of the button's parameter values, and pass 1
            // takes the rest. With the 16-key cap, a field the button points at gets its slot
            // first. For example, button {"item": "qty"} plus seventeen other fields still carries
            // qty. A key already present is skipped, so the button's own parameters and earlier
            // fields keep their values.
            boolean named = pass == 0;
            for (InputEl in : inputs)
                if (button.containsValue(in.name) == named && !out.containsKey(in.name))
                    put(out, in.name, in.field.value());
            for (NumberEl n : numbers)
                if (button.containsValue(n.name) == named && !out.containsKey(n.name))
                    put(out, n.name, Integer.toString(n.current()));
        }
        return out;
    }

    static final int MAX_PARAMS = 16, MAX_PARAM_LEN = 512;

    /** Bounded: at most 16 keys, keys cut to 64 chars and values to 512. An existing key may still
     *  be overwritten once the map is full, since that adds nothing. */
    private static void put(Map<String, String> out, String k, String v) {
        // A null or empty key is dropped. A new key is refused once 16 are held, but an existing
        // key may still be replaced because that does not grow the map. The size check runs before
        // the key is cut, so a cut key can still collide with a held one.
        if (k == null || k.isEmpty() || out.size() >= MAX_PARAMS && !out.containsKey(k)) return;
        // Keys over 64 chars and values over 512 are cut, not rejected. A null value is sent as an
        // empty string.
        if (k.length() > PageActionPayload.MAX_KEY) k = k.substring(0, PageActionPayload.MAX_KEY);
        if (v == null) v = "";
        if (v.length() > MAX_PARAM_LEN) v = v.substring(0, MAX_PARAM_LEN);
        out.put(k, v);
    }

    private static Map<String, String> paramsOf(JsonObject b) {
        Map<String, String> out = new LinkedHashMap<>();
        if (b.has("params") && b.get("params").isJsonObject())
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("params").entrySet())
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
        return out;
    }

    /** Text wrapped into a width at the given scale. */
    static List<FormattedCharSequence> wrap(Ui ui, Component c, int width, int scale) {
        // The font wraps in unscaled units, so the width is divided by the scale and kept at least
        // 1.
        return ui.font.split(c, Math.max(1, width / scale));
    }

    /** The vertical stride of one wrapped line at {@code scale}. */
    static int lineHeight(int scale) {
        // Callers subtract 2·scale from the last line so the block ends at the glyph bottom. For
        // example, one line at scale 2 is 22 - 4 = 18.
        return 11 * scale;
    }

    abstract static class El {
        int y, w, h;

        abstract int layout(Ui ui, int w);

        /** x/y are the top-left of the block; w and h are what layout gave. */
        abstract void render(Ui ui, int x, int y, Host host);

        /** Hit-tests at (x, y) are in the same scaled space the page was laid out in. */
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            return false;
        }

        /** Breathing room beneath the element. */
        int gap(Ui ui) {
            return ui.px(12);
        }
    }

    /**
     * Where an element of {@code contentW} sits inside {@code [x, x + w)} for the given alignment
     * word ("left" | "center" | "right"). Every placed block reads it the same way.
     */
    static float alignX(String align, int x, int w, int contentW) {
        // Any word other than center or right places the element at the left.
        return switch (align) {
            case "center" -> x + (w - contentW) / 2.0f;
            case "right" -> x + w - contentW;
            default -> x;
        };
    }

    /** Heading or paragraph — the same layout, scaled; headings are bold and may carry a "more" link. */
    static final class TextEl extends El {
        final String value;
        final String align, moreUrl;
        final String more;
        final int level; // 0 paragraph, 1..3 headings
        final String style;
        List<FormattedCharSequence> lines = List.of();
        int scale;
        int[] moreBox = new int[4];

        TextEl(JsonObject b, String kind) {
            this.value = text(b.get("text"));
            this.align = str(b, "align", "left");
            // A heading level is clamped to 1..3. A paragraph is always level 0.
            this.level = kind.equals("heading") ? Math.max(1, Math.min(3, num(b, "level", 1))) : 0;
            this.style = str(b, "style", "normal");
            // Only headings take a more link, and the label is read only when there is a url.
            this.moreUrl = level > 0 ? str(b, "moreUrl", null) : null;
            this.more = moreUrl != null && b.has("more") ? text(b.get("more")) : null;
        }

        private int moreWidth(Ui ui) {
            return more == null ? 0 : ui.textWidth(more + " ›") + ui.px(16);
        }

        Component component() {
            Component c = Component.literal(value);
            return level > 0 || style.equals("bold") ? c.copy().withStyle(ChatFormatting.BOLD) : c;
        }

        int color() {
            if (level > 0) return t().text();
            return style.equals("muted") || style.equals("small") ? t().muted() : t().text();
        }

        @Override
        int layout(Ui ui, int w) {
            // For example, at p=2 a level-1 heading draws at 4, level 2 at 3 and level 3 at 2.
            scale = level == 1 ? ui.p * 2 : level == 2 ? ui.p + Math.max(1, ui.p / 2) : ui.p;
            // The more link sits at the right edge, so the text wraps short of it.
            lines = wrap(ui, component(), w - moreWidth(ui), scale);
            // Even empty text reserves one line.
            return Math.max(1, lines.size()) * lineHeight(scale) - 2 * scale;
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (more == null || !Ui.inside(moreBox, mx, my)) return false;
            host.open(moreUrl);
            return true;
        }

        @Override
        int gap(Ui ui) {
            return level == 1 ? ui.px(18) : level > 0 ? ui.px(10) : ui.px(12);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            for (int i = 0; i < lines.size(); i++)
                ui.line(lines.get(i), alignX(align, x, w, ui.font.width(lines.get(i)) * scale),
                    y + i * lineHeight(scale), color(), scale);
            if (more != null) {
                String label = more + " ›";
                int lw = ui.textWidth(label);
                int ly = Math.round(ui.textTop(y + (Math.max(1, lines.size()) - 1) * lineHeight(scale)
                    + 3.5f * scale));
                // moreBox is set while drawing, so a click before the first render hits the empty
                // box.
                moreBox = new int[]{x + w - lw, ly, x + w, ly + 9 * ui.p};
                boolean hover = ui.hover(moreBox);
                ui.text(label, x + w - lw, ly, hover ? t().linkHover() : t().link());
                if (hover) ui.g.fill(moreBox[0], ly + 8 * ui.p, moreBox[2], ly + 8 * ui.p + Math.max(1, ui.p / 2),
                    t().linkHover());
            }
        }
    }

    static final class LinkEl extends El {
        final String value, target;
        List<FormattedCharSequence> lines = List.of();

        LinkEl(JsonObject b) {
            this.value = WebPage.text(b.get("text"));
            this.target = str(b, "url", "");
        }

        @Override
        int layout(Ui ui, int w) {
            lines = WebPage.wrap(ui, Component.literal(value), w, ui.p);
            return Math.max(1, lines.size()) * lineHeight(ui.p) - 2 * ui.p;
        }

        private int lineWidth(Ui ui, int i) {
            return ui.font.width(lines.get(i)) * ui.p;
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            for (int i = 0; i < lines.size(); i++) {
                int ly = y + i * lineHeight(ui.p);
                int[] box = new int[]{x, ly, x + lineWidth(ui, i), ly + 9 * ui.p};
                boolean hover = ui.hover(box);
                ui.line(lines.get(i), x, ly, hover ? t().linkHover() : t().link(), ui.p);
                if (hover) ui.g.fill(x, ly + 8 * ui.p, x + lineWidth(ui, i), ly + 8 * ui.p + Math.max(1, ui.p / 2),
                    t().linkHover());
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < lines.size(); i++) {
                int ly = y + i * lineHeight(ui.p);
                // Each wrapped line is its own hit area, as wide as its text rather than the whole
                // column.
                if (Ui.inside(new int[]{x, ly, x + lineWidth(ui, i), ly + 9 * ui.p}, mx, my)) {
                    host.open(target);
                    return true;
                }
            }
            return false;
        }
    }

    /** Width of a button(): outlined themes draw the label bold, so it measures the bold cut there. */
    static int buttonWidth(Ui ui, String label, int minW) {
        return Math.max(minW, (t().outlined() ? ui.boldWidth(label, ui.p) : ui.textWidth(label)) + ui.px(40));
    }

    /**
     * A drawn button, shared by every block that needs one.
     *
     * @return {x0, y0, x1, y1}.
     */
    static int[] button(Ui ui, String label, float x, int y, boolean primary, boolean enabled, int minW) {
        int bw = buttonWidth(ui, label, minW);
        int bh = ui.px(34);
        int[] box = new int[]{Math.round(x), y, Math.round(x) + bw, y + bh};
        boolean hover = enabled && ui.hover(box);

        float r = ui.px(5);
        PageTheme t = t();
        // Outlined themes return early with their own drawing, and the filled styles below never
        // run.
        if (t.outlined()) return outlinedButton(ui, label, box, primary, enabled, hover);
        if (!enabled) {
            ui.rect(box, r, t.disabled());
        } else if (primary) {
            ui.rect(box, r, hover ? t.primaryHover() : t.primary());
        } else {
            ui.rect(box, r, t.buttonBorder());
            ui.rect(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, r - 1,
                hover ? t.buttonHover() : t.button());
        }
        // The label is cut to fit 8 px inside each side of the button.
        String fitted = ui.fit(label, bw - ui.px(16));
        int color = !enabled ? t.disabledText() : primary ? t.onPrimary() : t.text();
        ui.text(fitted, box[0] + (bw - ui.textWidth(fitted)) / 2.0f,
            ui.textTop(y + bh / 2.0f), color);
        return box;
    }

    /** An outlined button: a thick frame around a cleared interior, bold text inside. Primary
     *  reads as the same frame in the accent colour - never a filled slab. */
    private static int[] outlinedButton(Ui ui, String label, int[] box, boolean primary,
                                        boolean enabled, boolean hover) {
        PageTheme t = t();
        int edge = !enabled ? t.line() : primary ? t.primary() : PageTheme.mix(t.line(), t.muted(), 0.4f);
        int fg = !enabled ? t.disabledText() : primary ? t.primary() : t.text();
        int w = Math.max(2, ui.px(2));
        ui.g.fill(box[0], box[1], box[2], box[3], edge);
        // The frame is a full fill with the interior cleared over it. The frame is at least 2
        // device px thick.
        ui.g.fill(box[0] + w, box[1] + w, box[2] - w, box[3] - w,
            hover ? PageTheme.mix(t.bg(), edge, 0.14f) : t.bg());
        int maxW = box[2] - box[0] - ui.px(16);
        // A disabled label is measured and drawn in the regular face, not bold.
        String fitted = enabled ? ui.fitBold(label, maxW, ui.p) : ui.fit(label, maxW);
        float cy = ui.textTop((box[1] + box[3]) / 2.0f);
        if (enabled) ui.bold(fitted, (box[0] + box[2] - ui.boldWidth(fitted, ui.p)) / 2.0f, cy, fg, ui.p);
        else ui.text(fitted, (box[0] + box[2] - ui.textWidth(fitted)) / 2.0f, cy, fg);
        return box;
    }

    /** A button that either fires an action with the page's fields or opens a url. */
    final class ButtonEl extends El {
        final String label, target, action;
        final Map<String, String> params;
        final boolean primary;
        final String align;
        int[] box = new int[4];

        ButtonEl(JsonObject b) {
            this.label = WebPage.text(b.get("text"));
            this.target = str(b, "url", null);
            this.action = str(b, "action", null);
            this.params = paramsOf(b);
            // A button with an action defaults to primary and one without to secondary. An
            // explicit style other than primary reads as secondary.
            this.primary = str(b, "style", action != null ? "primary" : "secondary").equals("primary");
            this.align = str(b, "align", "left");
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(34);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            // This width is only used to place the button; button() measures it again itself.
            int bw = buttonWidth(ui, label, ui.px(96));
            box = button(ui, label, alignX(align, x, w, bw), y, primary, true, ui.px(96));
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (!Ui.inside(box, mx, my)) return false;
            // An action takes precedence over a url when both are given.
            if (action != null) host.action(action, WebPage.this.params(params));
            else if (target != null) host.open(target);
            return true;
        }
    }

    static final class ImageEl extends El {
        final Pic pic;
        final int dw, dh;
        final String align;
        final boolean frame;
        final ItemStack fallback;
        int iw, ih;

        ImageEl(JsonObject b) {
            this.pic = Pic.of(b);
            // An absent width or height reads as 64 design px.
            this.dw = Math.max(1, num(b, "width", 64));
            this.dh = Math.max(1, num(b, "height", 64));
            this.align = str(b, "align", "left");
            this.frame = bool(b, "frame", false);
            this.fallback = stack(b.get("item"));
        }

        private int pad(Ui ui) {
            return frame ? ui.px(16) : 0;
        }

        @Override
        int layout(Ui ui, int w) {
            iw = ui.px(dw);
            ih = ui.px(dh);
            int room = Math.max(1, w - 2 * pad(ui));
            if (iw > room) {
                // An image too wide for the room scales down with its aspect kept. For example,
                // 400×100 into 200 px becomes 200×50.
                ih = Math.round(ih * ((float) room / iw));
                iw = room;
            }
            return ih + 2 * pad(ui);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            int pad = pad(ui);
            int bx = Math.round(alignX(align, x, w, iw + 2 * pad));
            if (frame) {
                ui.rect(bx, y, bx + iw + 2 * pad, y + ih + 2 * pad, ui.px(6), t().line());
                ui.rect(bx + 1, y + 1, bx + iw + 2 * pad - 1, y + ih + 2 * pad - 1, ui.px(6) - 1, t().card());
            }
            int ix = bx + pad, iy = y + pad;
            // If the picture is missing, the item is drawn, and if that is empty too, a
            // placeholder box.
            if (pic != null && pic.present()) pic.draw(ui, ix, iy, ix + iw, iy + ih, 0f);
            else if (!fallback.isEmpty()) {
                int s = Math.min(iw, ih);
                ui.item(fallback, ix + (iw - s) / 2.0f, iy + (ih - s) / 2.0f, s);
            } else ui.rect(ix, iy, ix + iw, iy + ih, ui.px(4), t().placeholder());
        }
    }

    /** A bare item stack — nothing but the floating 3D model and, optionally, the panel around it. */
    static final class ItemEl extends El {
        final ItemStack stack;
        final int size;
        final String align;
        final boolean frame;

        ItemEl(JsonObject b) {
            this.stack = stack(b.get("item"));
            // Generous bounds, but bounded: ui.px(size) feeds a matrix scale and a width.
            this.size = Math.max(8, Math.min(512, num(b, "size", 32)));
            this.align = str(b, "align", "left");
            // Matches ImageEl.frame: the same panel chrome around the model.
            this.frame = bool(b, "frame", false);
        }

        private int pad(Ui ui) {
            return frame ? ui.px(16) : 0;
        }

        // The box pads around the model — a frameless box is only the model's own footprint.
        @Override
        int layout(Ui ui, int w) {
            return ui.px(size) + 2 * pad(ui);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            int box = ui.px(size) + 2 * pad(ui);
            float bx = alignX(align, x, w, box);
            if (frame) {
                int x0 = Math.round(bx);
                ui.rect(x0, y, x0 + box, y + box, ui.px(6), t().line());
                ui.rect(x0 + 1, y + 1, x0 + box - 1, y + box - 1, ui.px(6) - 1, t().card());
            }
            ui.item(stack, bx + pad(ui), y + pad(ui), ui.px(size));
        }
    }

    static final class DividerEl extends El {
        @Override
        int layout(Ui ui, int w) {
            return ui.px(9);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            // A hairline: one device px at any size, never a slab.
            ui.g.fill(x, y + ui.px(4), x + w, y + ui.px(4) + Math.max(1, Math.round(ui.d)), t().line());
        }
    }

    static final class SpacerEl extends El {
        final int design;

        SpacerEl(int design) {
            // Clamped to 0..400 design px. Negative heights read as 0.
            this.design = Math.max(0, Math.min(400, design));
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(design);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
        }
    }

    static int noticeColor(String kind) { return t().noticeBg(kind); }

    static int noticeAccent(String kind) { return t().noticeAccent(kind); }

    static final class NoticeEl extends El {
        final String value, kind;
        List<FormattedCharSequence> lines = List.of();

        NoticeEl(String value, String kind) {
            this.value = value;
            this.kind = kind;
        }

        @Override
        int layout(Ui ui, int w) {
            lines = wrap(ui, Component.literal(value), w - ui.px(56), ui.p);
            // A notice is at least 44 px tall. Text starts 42 px in, past the accent bar and the
            // icon.
            return Math.max(ui.px(44), lines.size() * lineHeight(ui.p) - 2 * ui.p + ui.px(26));
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            ui.rect(x, y, x + w, y + h, ui.px(5), noticeColor(kind));
            ui.rect(x, y, x + ui.px(4), y + h, ui.px(2), noticeAccent(kind));
            // The icon is centred on the first line of text.
            int icon = ui.px(16);
            ui.icon("info", x + ui.px(16), y + ui.px(13) + (lineHeight(ui.p) - 2 * ui.p - icon) / 2.0f, icon,
                noticeAccent(kind));
            for (int i = 0; i < lines.size(); i++)
                ui.line(lines.get(i), x + ui.px(42), y + ui.px(13) + i * lineHeight(ui.p), t().text(), ui.p);
        }
    }

    static void field(Ui ui, int[] box, TextField field, boolean focused, String placeholder,
                      boolean round, String icon) {
        // A round field's corner radius is half its height, which makes a pill.
        float r = round ? (box[3] - box[1]) / 2.0f : ui.px(5);
        boolean hover = ui.hover(box);
        PageTheme t = t();
        ui.rect(box, r, focused ? t.primary() : hover ? t.fieldBorderHover() : t.fieldBorder());
        // The focused border is at least 2 px. Unfocused, it is a single px.
        int b = focused ? Math.max(2, ui.px(2)) : 1;
        ui.rect(box[0] + b, box[1] + b, box[2] - b, box[3] - b, r - b, t.field());
        int tx = box[0] + (round ? ui.px(20) : ui.px(12));
        if (icon != null) {
            int is = ui.px(18);
            ui.icon(icon, tx, (box[1] + box[3] - is) / 2.0f, is, t.fieldIcon());
            // The icon pushes the text start right by its size plus 12 px.
            tx += is + ui.px(12);
        }
        field.draw(ui, tx, (box[1] + box[3]) / 2.0f, box[2] - tx - ui.px(16),
            t.text(), focused, placeholder, t.hint());
    }

    /** A named text field whose value rides along with any action the page fires. */
    final class InputEl extends El {
        final String name;
        final String placeholder;
        final TextField field;
        int[] box = new int[4];

        InputEl(JsonObject b) {
            this.name = str(b, "name", "");
            this.placeholder = text(b.get("placeholder"));
            // The length limit is clamped to 1..512 characters. The default is 128.
            this.field = new TextField(Math.max(1, Math.min(512, num(b, "max", 128))));
            field.set(str(b, "value", ""));
            // Registering in the constructor is what makes params() see the field. ColumnsEl and
            // PanelEl parse through this same page, so fields nested in them join this page's
            // lists too.
            WebPage.this.inputs.add(this);
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(36);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            // The field is at most 480 px wide. Clicks use this box from the latest render.
            box = new int[]{x, y, x + Math.min(w, ui.px(480)), y + h};
            field(ui, box, field, host.focused(field), placeholder, false, null);
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (!Ui.inside(box, mx, my)) return false;
            host.focus(field, null);
            return true;
        }
    }

    /** A centred search strip that opens the intranet search page; keyboard focus lives in the host. */
    static final class SearchEl extends El {
        final TextField field = new TextField(200);
        int[] box = new int[4];

        SearchEl(JsonObject b) {
            field.set(str(b, "query", ""));
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(46);
        }

        @Override
        int gap(Ui ui) {
            return ui.px(24);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            int fw = Math.min(w, ui.px(640));
            box = new int[]{x + (w - fw) / 2, y, x + (w - fw) / 2 + fw, y + h};
            // A faint lift so the strip reads as an object, not a hole in the paper.
            ui.shadow(box[0], box[1], box[2], box[3], h / 2.0f, ui.px(6), ui.px(2), 0.12f);
            field(ui, box, field, host.focused(field),
                I18n.get("intranet.browser.search_hint"), true, "search");
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (!Ui.inside(box, mx, my)) return false;
            host.focus(field, q -> {
                // Blank input opens nothing. Other input goes to the intranet search page,
                // url-encoded.
                if (!q.isBlank()) host.open(searchUrl(q));
            });
            return true;
        }
    }

    record Tile(String title, String url, ResourceLocation icon, ItemStack item) {
    }

    static final class TilesEl extends El {
        final List<Tile> tiles = new ArrayList<>();
        int cols, size, gapPx;

        TilesEl(JsonObject b) {
            if (b.has("tiles") && b.get("tiles").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("tiles")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject t = el.getAsJsonObject();
                    tiles.add(new Tile(text(t.get("title")), str(t, "url", ""),
                        ResourceLocation.tryParse(str(t, "icon", "")), stack(t.get("item"))));
                }
        }

        @Override
        int layout(Ui ui, int w) {
            size = ui.px(112);
            gapPx = ui.px(12);
            // Columns are as many 112 px tiles as fit with their gaps, but no more than there are
            // tiles. For example, w 500 gives 512/124 = 4.
            cols = Math.max(1, Math.min(tiles.size(), (w + gapPx) / (size + gapPx)));
            int rows = (tiles.size() + cols - 1) / cols;
            // Without tiles, cols stays 1 and rows is 0, so the block takes no height.
            return rows == 0 ? 0 : rows * size + (rows - 1) * gapPx;
        }

        /** The tile's box at row-major index i, every row centred — a short last row must not hug the left wall. */
        private int[] box(int x, int i) {
            // The tile count of i's row. For example, 5 tiles in 4 columns leave row 1 with a
            // single tile, which is centred on its own.
            int rowCount = Math.min(cols, tiles.size() - (i / cols) * cols);
            int rowW = rowCount * size + (rowCount - 1) * gapPx;
            int rx = x + (w - rowW) / 2;
            int tx = rx + (i % cols) * (size + gapPx), ty = (i / cols) * (size + gapPx);
            return new int[]{tx, ty, tx + size, ty + size};
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            for (int i = 0; i < tiles.size(); i++) {
                Tile t = tiles.get(i);
                int[] b = box(x, i); // box() is relative to the block's top
                b[1] += y;
                b[3] += y;
                ui.rect(b, ui.px(8), ui.hover(b) ? t().cardHover() : t().card());
                int is = ui.px(44);
                float ix = b[0] + (size - is) / 2.0f, iy = b[1] + ui.px(14);
                // The icon falls back from the item to the tile's texture and then to a generic
                // page icon.
                if (!t.item().isEmpty()) ui.item(t.item(), ix, iy, is);
                else if (hasTexture(t.icon())) ui.icon(t.icon(), ix, iy, is, -1);
                else ui.icon(OsApps.iconTexture("page"), ix, iy, is, t().fieldIcon());
                String[] lines = ui.twoLines(t.title(), size - ui.px(12));
                for (int k = 0; k < lines.length; k++)
                    ui.text(lines[k], b[0] + (size - ui.textWidth(lines[k])) / 2.0f, b[1] + ui.px(66) + k * ui.px(16), t().text());
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < tiles.size(); i++) {
                int[] b = box(x, i);
                if (Ui.inside(new int[]{b[0], b[1] + y, b[2], b[3] + y}, mx, my)) {
                    host.open(tiles.get(i).url());
                    return true;
                }
            }
            return false;
        }
    }

    /** Side-by-side columns for page LAYOUT — each holds its own stack of blocks. Heights differ per
     *  column, so a column is found by where the click landed rather than by a row-major grid. */
    final class ColumnsEl extends El {
        final List<List<El>> columns = new ArrayList<>();
        int colW, gapPx;

        ColumnsEl(JsonObject b) {
            if (b.has("columns") && b.get("columns").isJsonArray())
                for (JsonElement col : b.getAsJsonArray("columns"))
                    if (col.isJsonArray()) columns.add(parse(col.getAsJsonArray()));
        }

        @Override
        int layout(Ui ui, int w) {
            if (columns.isEmpty()) return 0;
            gapPx = ui.px(24);
            // Columns share the width evenly after the 24 px gaps. The block is as tall as its
            // tallest column.
            colW = (w - (columns.size() - 1) * gapPx) / columns.size();
            int max = 0;
            for (List<El> col : columns) max = Math.max(max, stack(ui, col, colW));
            return max;
        }

        // Passes up the largest trailing gap of any column's last block.
        @Override
        int gap(Ui ui) {
            int g = super.gap(ui);
            // The block passes on the largest trailing gap of any column's last block, so a column
            // ending in a banner still gets its 28 px.
            for (List<El> col : columns) if (!col.isEmpty()) g = Math.max(g, col.get(col.size() - 1).gap(ui));
            return g;
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            for (int c = 0; c < columns.size(); c++) {
                int cx = x + c * (colW + gapPx);
                for (El e : columns.get(c)) e.render(ui, cx, y + e.y, host);
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int c = 0; c < columns.size(); c++) {
                int cx = x + c * (colW + gapPx);
                // The column is picked by x. Clicks in the gaps between columns hit nothing.
                if (mx < cx || mx >= cx + colW) continue;
                for (El e : columns.get(c))
                    if (my >= y + e.y && my < y + e.y + e.h
                        && e.click(ui, cx, y + e.y, mx, my, host)) return true;
                // Once the column under the mouse is found, no other column is tried.
                return false;
            }
            return false;
        }
    }

    /** A portrait card per entry: an icon, a name, a price line, a description and a button. */
    record Product(ItemStack stack, String name, String price, String text, String button,
                   String action, Map<String, String> params, String url, boolean enabled) {}

    final class ProductsEl extends El {
        final List<Product> products = new ArrayList<>();
        final int wantCols;
        int cols, cardW, cardH, gapPx;
        final List<int[]> buttons = new ArrayList<>();

        ProductsEl(JsonObject b) {
            this.wantCols = Math.max(1, Math.min(6, num(b, "columns", 3)));
            if (b.has("items") && b.get("items").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    JsonObject btn = o.has("button") && o.get("button").isJsonObject()
                        ? o.getAsJsonObject("button") : null;
                    products.add(new Product(stack(o.get("item")), text(o.get("name")),
                        o.has("price") ? text(o.get("price")) : null,
                        o.has("text") ? text(o.get("text")) : null,
                        btn == null ? null : text(btn.get("text")),
                        btn == null ? null : str(btn, "action", null),
                        btn == null ? Map.of() : paramsOf(btn),
                        btn == null ? null : str(btn, "url", null),
                        bool(o, "enabled", true)));
                }
        }

        @Override
        int layout(Ui ui, int w) {
            gapPx = ui.px(16);
            // Columns drop below the wanted count when a card would be narrower than 200 px.
            cols = Math.max(1, Math.min(wantCols, (w + gapPx) / (ui.px(200) + gapPx)));
            cardW = (w - (cols - 1) * gapPx) / cols;
            cardH = ui.px(232);
            int rows = (products.size() + cols - 1) / cols;
            return rows == 0 ? 0 : rows * cardH + (rows - 1) * gapPx;
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            // buttons is rebuilt each frame. Clicks only land on buttons drawn in the latest
            // render.
            buttons.clear();
            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                // Cards fill row by row, left to right.
                int cx = x + (i % cols) * (cardW + gapPx), cy = y + (i / cols) * (cardH + gapPx);
                ui.rect(cx, cy, cx + cardW, cy + cardH, ui.px(8), t().line());
                ui.rect(cx + 1, cy + 1, cx + cardW - 1, cy + cardH - 1, ui.px(8) - 1, t().bg());
                int is = ui.px(56);
                ui.item(p.stack(), cx + (cardW - is) / 2.0f, cy + ui.px(16), is);
                int ty = cy + ui.px(84);
                ui.bold(ui.fitBold(p.name(), cardW - ui.px(24), ui.p), cx + ui.px(12), ty, t().text(), ui.p);
                ty += lineHeight(ui.p) + ui.px(2);
                if (p.price() != null) {
                    // The price line is drawn only when a price was given.
                    ui.text(ui.fit(p.price(), cardW - ui.px(24)), cx + ui.px(12), ty, t().link());
                    ty += lineHeight(ui.p) + ui.px(2);
                }
                if (p.text() != null) {
                    // At most two lines of description fit the card.
                    List<FormattedCharSequence> lines =
                        wrap(ui, Component.literal(p.text()), cardW - ui.px(24), ui.p);
                    // Only the first two wrapped lines of a description are drawn.
                    for (int l = 0; l < Math.min(2, lines.size()); l++)
                        ui.line(lines.get(l), cx + ui.px(12), ty + l * lineHeight(ui.p),
                            t().muted(), ui.p);
                }
                if (p.button() != null) {
                    // The product button spans the card less 12 px on each side and sits 46 px
                    // above the card's bottom.
                    int[] box = button(ui, p.button(), cx + ui.px(12), cy + cardH - ui.px(46),
                        true, p.enabled(), cardW - ui.px(24));
                    // The fifth slot stores the product index, so click() finds the product
                    // without recomputing the grid.
                    buttons.add(new int[]{box[0], box[1], box[2], box[3], i});
                }
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int[] b : buttons) {
                if (!Ui.inside(b, mx, my)) continue;
                Product p = products.get(b[4]);
                // A disabled product's button still consumes the click and does nothing.
                if (p.enabled()) {
                    if (p.action() != null) host.action(p.action(), params(p.params()));
                    else if (p.url() != null) host.open(p.url());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * A wide banner: a coloured plate, a title, lines beneath, an optional search strip, and up to
     * five items or pictures fanned over the right side when there is room for them.
     */
    static final class BannerEl extends El {
        final String title, text;
        final int bg, accent;
        final String searchUrl;
        final JsonArray searchKeys;
        final String placeholder;
        /** The item held in each fan slot, empty where only a picture carries it. */
        final List<ItemStack> items = new ArrayList<>();
        final TextField field = new TextField(100);
        List<FormattedCharSequence> titleLines = List.of(), textLines = List.of();
        int[] searchBox = new int[4], goBox = new int[4];

        BannerEl(JsonObject b) {
            this.title = text(b.get("title"));
            this.text = b.has("text") ? text(b.get("text")) : "";
            // Navy plate / blue accent by default.
            this.bg = color(str(b, "color", null), 0xFF0D2C5E);
            this.accent = color(str(b, "accent", null), 0xFF1F6FD1);
            JsonObject search = b.has("search") && b.get("search").isJsonObject() ? b.getAsJsonObject("search") : null;
            this.searchUrl = search == null ? null : str(search, "url", null);
            this.searchKeys = search != null && search.has("keys") && search.get("keys").isJsonArray()
                ? search.getAsJsonArray("keys") : null;
            // Without a search object there is no strip, and the placeholder and query are unused.
            this.placeholder = search == null ? "" : text(search.get("placeholder"));
            if (search != null) field.set(str(search, "query", ""));
            // Pictures pair with items by index; an entry needs an item or a picture to get a slot.
            JsonArray pics = b.has("pictures") && b.get("pictures").isJsonArray()
                ? b.getAsJsonArray("pictures") : null;
            if (b.has("items") && b.get("items").isJsonArray()) {
                JsonArray arr = b.getAsJsonArray("items");
                for (int i = 0; i < arr.size(); i++) {
                    ItemStack s = stack(arr.get(i));
                    // Pictures pair with items by position. A picture beyond the items array is
                    // never read.
                    Pic p = pics != null && i < pics.size() ? Pic.of(pics.get(i)) : null;
                    // An entry with neither item nor picture gets no slot. At most five slots are
                    // kept, and items and pictures stay parallel by index.
                    if ((!s.isEmpty() || p != null) && items.size() < 5) {
                        items.add(s);
                        pictures.add(p);
                    }
                }
            }
        }

        /** The picture for each fan slot, parallel to {@code items}; null where there is none. */
        final List<Pic> pictures = new ArrayList<>();

        private int pad(Ui ui) {
            return ui.px(32);
        }

        private int fanWidth(Ui ui, int w) {
            // There is no fan without items or below 560 px of width. Otherwise it takes two
            // fifths of the width, at most 320 px.
            return items.isEmpty() || w < ui.px(560) ? 0 : Math.min(ui.px(320), w * 2 / 5);
        }

        private int textWidth(Ui ui, int w) {
            return w - 2 * pad(ui) - fanWidth(ui, w);
        }

        @Override
        int layout(Ui ui, int w) {
            int tw = textWidth(ui, w);
            titleLines = wrap(ui, Component.literal(title).withStyle(ChatFormatting.BOLD), tw, ui.p * 2);
            textLines = text.isEmpty() ? List.of() : wrap(ui, Component.literal(text), tw, ui.p);
            int hgt = pad(ui) + titleLines.size() * lineHeight(ui.p * 2) - 2 * ui.p * 2;
            if (!textLines.isEmpty()) hgt += ui.px(10) + textLines.size() * lineHeight(ui.p) - 2 * ui.p;
            if (searchUrl != null) hgt += ui.px(22) + ui.px(46);
            hgt += pad(ui);
            // At least tall enough for the fan, so the items have room to fan rather than pile.
            return Math.max(hgt, items.isEmpty() ? 0 : ui.px(200));
        }

        @Override
        int gap(Ui ui) {
            return ui.px(28);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            float r = ui.px(10);
            ui.shadow(x, y, x + w, y + h, r, ui.px(8), ui.px(3), 0.18f);
            ui.rect(x, y, x + w, y + h, r, bg);

            int fw = fanWidth(ui, w);
            if (fw > 0) {
                // An accent glow behind the fan: eased stripes (f² across the band) growing toward the
                // right edge, then a rounded cap clipped to the plate's rounded end.
                int gx0 = x + w - fw - ui.px(120), rc = (int) Math.ceil(r);
                int gx1 = x + w - rc, steps = 32;
                for (int i = 0; i < steps; i++) {
                    int sx0 = gx0 + (gx1 - gx0) * i / steps, sx1 = gx0 + (gx1 - gx0) * (i + 1) / steps;
                    // f climbs from 1/32 to 1, and alpha follows 0.6·f². For example, stripe 15 (f
                    // = 0.5) is at 0.15 of the accent's alpha, and the last stripe is at 0.6.
                    float f = (float) (i + 1) / steps;
                    ui.g.fill(sx0, y, sx1, y + h, fade(accent, 0.6f * f * f));
                }
                // The cap is drawn rounded and clipped to the right of gx1. Its square left end
                // stays hidden and only its rounded right end shows.
                ui.clip(gx1, y, x + w, y + h); // the flat overlay must not square what the bar rounds
                ui.rect(gx1 - rc, y, x + w, y + h, r, fade(accent, 0.6f));
                ui.unclip();
            }
            // Accent stripe along the plate's bottom edge.
            ui.rectBottom(x, y + h - ui.px(4), x + w, y + h, r, accent);

            int tx = x + pad(ui), ty = y + pad(ui);
            for (int i = 0; i < titleLines.size(); i++)
                ui.line(titleLines.get(i), tx, ty + i * lineHeight(ui.p * 2), 0xFFFFFFFF, ui.p * 2);
            ty += titleLines.size() * lineHeight(ui.p * 2) - 2 * ui.p * 2;
            if (!textLines.isEmpty()) {
                ty += ui.px(10);
                for (int i = 0; i < textLines.size(); i++)
                    ui.line(textLines.get(i), tx, ty + i * lineHeight(ui.p), 0xFFD6E4F5, ui.p);
                ty += textLines.size() * lineHeight(ui.p) - 2 * ui.p;
            }
            if (searchUrl != null) {
                ty += ui.px(22);
                // The strip is at most 600 px wide and never wider than the text area beside the
                // fan.
                int sw = Math.min(textWidth(ui, w), ui.px(600)), sh = ui.px(46);
                searchBox = new int[]{tx, ty, tx + sw, ty + sh};
                field(ui, searchBox, field, host.focused(field), placeholder, true, "search");
                // A round go button inside the field's right end, in the accent colour.
                int gs = sh - ui.px(10);
                // The go button is inset 5 px inside the field's right end and is a circle of the
                // field's height less 10 px.
                goBox = new int[]{tx + sw - ui.px(5) - gs, ty + ui.px(5), tx + sw - ui.px(5), ty + ui.px(5) + gs};
                ui.rect(goBox, gs / 2.0f, ui.hover(goBox) ? 0xff000000 | brighter(accent) : accent);
                int is = ui.px(18);
                ui.icon("search", goBox[0] + (gs - is) / 2.0f, goBox[1] + (gs - is) / 2.0f, is, 0xFFFFFFFF);
            }

            if (fw > 0) {
                int n = items.size();
                // Items overlap when the fan is narrow, shrinking the step rather than the items.
                int size = Math.min(ui.px(128), h - ui.px(48));
                // The step is capped at 0.62 of an item, so wide fans overlap slightly. A narrow
                // fan overlaps more. For example, fw 320, size 128 and 5 items give min(79.36, 48)
                // = 48, and the row is exactly 320 px.
                float step = n <= 1 ? 0 : Math.min(size * 0.62f, (float) (fw - size) / (n - 1));
                float rowW = size + step * (n - 1);
                float fx = x + w - pad(ui) - fw + (fw - rowW) / 2.0f, fy = y + (h - size) / 2.0f;
                for (int i = 0; i < n; i++) {
                    // t runs from -0.5 to +0.5. Items tilt t·24 degrees (±12 at the ends) and drop
                    // |t|·14 px, so the ends sit lower along an arc.
                    float t = n <= 1 ? 0 : (float) i / (n - 1) - 0.5f; // -0.5 left .. +0.5 right
                    float lift = Math.abs(t) * ui.px(14);
                    // An entry's picture fans in place of its item — same tilt, same slot.
                    Pic p = pictures.get(i);
                    if (p != null && p.present()) {
                        // Aspects vary — fit to the slot, never distort.
                        int[] fit = p.fit(size, Math.round(size * 1.15f));
                        float px = fx + i * step + (size - fit[0]) / 2.0f;
                        float py = fy + lift + (size - fit[1]) / 2.0f;
                        p.draw(ui, px, py, px + fit[0], py + fit[1], t * 24);
                    } else ui.item(items.get(i), fx + i * step, fy + lift, size, t * 24); // tilt along the arc
                }
            }
        }

        /** The same colour at {@code f} × the alpha. */
        private static int fade(int argb, float f) {
            // Only the alpha byte is scaled. For example, an opaque accent at 0.6 gets alpha 153
            // with the same RGB.
            return Math.round((argb >>> 24) * f) << 24 | (argb & 0x00FFFFFF);
        }

        /** Lifts each channel a little for the go button's hover. */
        private static int brighter(int argb) {
            // Each channel gains 28, capped at 255. The result has no alpha byte, and the caller
            // ORs in 0xff000000.
            int r = Math.min(255, (argb >> 16 & 0xff) + 28), g = Math.min(255, (argb >> 8 & 0xff) + 28),
                b = Math.min(255, (argb & 0xff) + 28);
            return r << 16 | g << 8 | b;
        }

        private void submit(Host host, String q) {
            // Blank queries are ignored, whether submitted from the field or the go button.
            if (!q.isBlank()) host.open(KeySearch.url(searchUrl, q, searchKeys));
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (searchUrl == null) return false;
            // The go button lies inside the search box, so it has to be tested first or the click
            // would only focus the field.
            if (Ui.inside(goBox, mx, my)) {
                submit(host, field.value());
                return true;
            }
            if (Ui.inside(searchBox, mx, my)) {
                host.focus(field, q -> submit(host, q));
                return true;
            }
            return false;
        }
    }

    /** An icon card: a big item or picture over a panel, a title, a description, a value and a badge. */
    record Card(ItemStack stack, Pic pic, String title, String text, String value,
                String badge, int badgeColor, String url) {}

    /** An elevated panel per entry, in rows of {@code columns}. */
    static final class CardsEl extends El {
        final List<Card> cards = new ArrayList<>();
        final int wantCols, size;
        final boolean anyText, anyValue;
        int cols, cardW, cardH, gapPx;

        @Override
        int gap(Ui ui) {
            return ui.px(28);
        }

        CardsEl(JsonObject b) {
            this.wantCols = Math.max(1, Math.min(8, num(b, "columns", 5)));
            this.size = Math.max(16, Math.min(160, num(b, "size", 72)));
            boolean text = false, value = false;
            if (b.has("items") && b.get("items").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    Card c = new Card(stack(o.get("item")), Pic.of(o.get("picture")), text(o.get("title")),
                        o.has("text") ? text(o.get("text")) : null,
                        o.has("value") ? text(o.get("value")) : null,
                        o.has("badge") ? text(o.get("badge")) : null,
                        color(str(o, "badgeColor", null), 0), str(o, "url", null));
                    // One card with text or a value makes every card reserve that row. Card
                    // heights are shared, so rows line up.
                    text |= c.text() != null;
                    value |= c.value() != null || c.badge() != null;
                    cards.add(c);
                }
            this.anyText = text;
            this.anyValue = value;
        }

        /** The image block's height, shared by every card so the rows line up. */
        private int imageH(Ui ui) {
            return ui.px(size) + ui.px(24);
        }

        @Override
        int layout(Ui ui, int w) {
            gapPx = ui.px(14);
            // Fewer columns than wanted when they would get narrower than minW.
            int minW = Math.max(ui.px(120), ui.px(size) + ui.px(24));
            // Columns drop below the wanted count when a card would be narrower than minW. For
            // example, w 600, minW 120 and a 14 px gap allow 614/134 = 4.
            cols = Math.max(1, Math.min(wantCols, (w + gapPx) / (minW + gapPx)));
            cardW = (w - (cols - 1) * gapPx) / cols;
            int lh = lineHeight(ui.p);
            cardH = imageH(ui) + ui.px(10) + lh - 2 * ui.p;
            if (anyText) cardH += ui.px(4) + lh - 2 * ui.p;
            // The value row is reserved when any card has a value or a badge.
            if (anyValue) cardH += ui.px(8) + lh - 2 * ui.p;
            cardH += ui.px(12);
            int rows = (cards.size() + cols - 1) / cols;
            return rows == 0 ? 0 : rows * cardH + (rows - 1) * gapPx;
        }

        private int[] box(int x, int y, int i) {
            int cx = x + (i % cols) * (cardW + gapPx), cy = y + (i / cols) * (cardH + gapPx);
            return new int[]{cx, cy, cx + cardW, cy + cardH};
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            PageTheme t = t();
            float r = ui.px(8);
            int lh = lineHeight(ui.p);
            for (int i = 0; i < cards.size(); i++) {
                Card c = cards.get(i);
                int[] b = box(x, y, i);
                boolean hover = c.url() != null && ui.hover(b);
                ui.rect(b, r, hover ? t.primary() : t.line()); // the edge
                ui.rect(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, r - 1, t.bg());
                // Every card shares one plate height, the item size plus 24 px.
                int ih = imageH(ui); // the image plate across the card's top
                ui.rectTop(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + ih, r - 1,
                    hover ? t.cardHover() : t.card());
                if (c.pic() != null && c.pic().present()) {
                    // A picture fits the whole plate, less a margin.
                    int m = ui.px(8);
                    // The picture fits the plate less 8 px on each side, with its aspect kept.
                    int[] fit = c.pic().fit(cardW - 2 * m, ih - 2 * m);
                    float px = b[0] + (cardW - fit[0]) / 2.0f, py = b[1] + (ih - fit[1]) / 2.0f;
                    c.pic().draw(ui, px, py, px + fit[0], py + fit[1], 0f);
                } else {
                    int is = ui.px(size);
                    // Without a picture the item is drawn at the block's size, centred on the
                    // plate.
                    ui.item(c.stack(), b[0] + (cardW - is) / 2.0f, b[1] + (ih - is) / 2.0f, is);
                }
                int tx = b[0] + ui.px(10), tw = cardW - ui.px(20);
                // With a picture the badge moves off the plate onto a text row, so it covers no art.
                boolean badgeBelow = c.pic() != null && c.pic().present() && (anyText || anyValue);
                int badgeW = 0;
                if (c.badge() != null) {
                    // A badgeColor of 0 means none was given, and the badge takes the muted
                    // colour. Any parsed colour goes through the theme's signal mapping.
                    int col = c.badgeColor() == 0 ? t.muted() : t.signal(c.badgeColor());
                    String badge = ui.fit(c.badge(), badgeBelow ? tw / 2 : cardW - ui.px(24));
                    int bw = ui.boldWidth(badge, ui.p) + ui.px(14), bh = lh;
                    int bx1 = b[2] - ui.px(8), by0 = b[1] + ui.px(8); // top-right, pill on the plate
                    if (badgeBelow) {
                        // Centred on the row after the title, and the text beside it gives way.
                        int rowTop = b[1] + ih + ui.px(10) + lh - 2 * ui.p + (anyText ? ui.px(4) : ui.px(8));
                        by0 = Math.round(rowTop + (lh - 2 * ui.p) / 2.0f - bh / 2.0f);
                        badgeW = bw + ui.px(6);
                    }
                    // Pill radius of half its height.
                    ui.rect(bx1 - bw, by0, bx1, by0 + bh, bh / 2.0f, t.bg());
                    // The opaque background first, then the tint with alpha 0x29, so the badge
                    // reads the same over plate or card.
                    ui.rect(bx1 - bw, by0, bx1, by0 + bh, bh / 2.0f, 0x29000000 | (col & 0xFFFFFF));
                    ui.bold(badge, bx1 - bw + ui.px(7), ui.textTop(by0 + bh / 2.0f), col, ui.p);
                }
                int ty = b[1] + ih + ui.px(10);
                ui.bold(ui.fitBold(c.title(), tw, ui.p), tx, ty, hover ? t.linkHover() : t.text(), ui.p);
                ty += lh - 2 * ui.p;
                if (anyText) {
                    ty += ui.px(4);
                    if (c.text() != null)
                        ui.text(ui.fit(c.text(), Math.max(ui.px(20), tw - badgeW)), tx, ty, t.muted());
                    ty += lh - 2 * ui.p;
                }
                if (anyValue) {
                    ty += ui.px(8);
                    if (c.value() != null)
                        ui.bold(ui.fitBold(c.value(), anyText ? tw : Math.max(ui.px(20), tw - badgeW), ui.p),
                            tx, ty, t.text(), ui.p);
                }
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < cards.size(); i++) {
                if (!Ui.inside(box(x, y, i), mx, my)) continue;
                // Any hit on a card is consumed, even on a card without a url.
                if (cards.get(i).url() != null) host.open(cards.get(i).url());
                return true;
            }
            return false;
        }
    }

    /** A bordered box with an optional title around any inner blocks. */
    final class PanelEl extends El {
        final String title;
        final List<El> inner;
        List<FormattedCharSequence> titleLines = List.of();
        int titleH;

        PanelEl(JsonObject b) {
            this.title = b.has("title") ? text(b.get("title")) : "";
            this.inner = b.has("blocks") && b.get("blocks").isJsonArray()
                ? parse(b.getAsJsonArray("blocks")) : new ArrayList<>();
        }

        private int pad(Ui ui) {
            return ui.px(24);
        }

        // The title is set at one and a half times the paragraph size.
        private int scale(Ui ui) {
            // For example, p=2 gives 3 and p=1 gives 2.
            return ui.p + Math.max(1, ui.p / 2);
        }

        @Override
        int layout(Ui ui, int w) {
            int iw = w - 2 * pad(ui);
            titleLines = title.isEmpty() ? List.of()
                : wrap(ui, Component.literal(title).withStyle(ChatFormatting.BOLD), iw, scale(ui));
            titleH = titleLines.isEmpty() ? 0 : titleLines.size() * lineHeight(scale(ui)) - 2 * scale(ui) + ui.px(16);
            return pad(ui) + titleH + stack(ui, inner, iw) + pad(ui);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            float r = ui.px(10);
            ui.rect(x, y, x + w, y + h, r, t().line());
            ui.rect(x + 1, y + 1, x + w - 1, y + h - 1, r - 1, t().card());
            // A slim accent rule down the left edge.
            ui.rect(x, y + ui.px(10), x + ui.px(4), y + h - ui.px(10), ui.px(2), t().primary());
            int px = x + pad(ui), py = y + pad(ui);
            for (int i = 0; i < titleLines.size(); i++)
                ui.line(titleLines.get(i), px, py + i * lineHeight(scale(ui)), t().text(), scale(ui));
            py += titleH;
            // Inner blocks are laid out relative to below the title, so py already includes
            // titleH.
            for (El e : inner) e.render(ui, px, py + e.y, host);
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            int px = x + pad(ui), py = y + pad(ui) + titleH;
            for (El e : inner)
                if (my >= py + e.y && my < py + e.y + e.h && e.click(ui, px, py + e.y, mx, my, host))
                    return true;
            return false;
        }
    }

    /** One search hit — the page it points at, its title, and one readable line. */
    record Result(String url, String title, String snippet) {}

    /**
     * Search results: entries filtered against the block's {@code query}, every word of which
     * must appear in an entry's title or text.
     */
    static final class ResultsEl extends El {
        final String query;
        final List<Result> results = new ArrayList<>();
        final List<int[]> titleBoxes = new ArrayList<>();

        ResultsEl(JsonObject b) {
            this.query = str(b, "query", "").trim();
            // An empty query splits to a single empty word. Empty words are skipped below, so with
            // no query every entry matches.
            String[] words = query.toLowerCase(Locale.ROOT).split("\\s+");
            JsonArray entries = b.has("entries") && b.get("entries").isJsonArray()
                ? b.getAsJsonArray("entries") : null;
            if (entries == null) return;
            for (JsonElement el : entries) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String title = text(o.get("title"));
                List<String> texts = new ArrayList<>();
                if (o.has("text") && o.get("text").isJsonArray())
                    for (JsonElement t : o.getAsJsonArray("text")) {
                        String s = text(t);
                        if (!s.isBlank()) texts.add(s);
                    }
                String all = (title + " " + String.join(" ", texts)).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : words)
                    if (!word.isEmpty() && !all.contains(word)) {
                        match = false;
                        break;
                    }
                if (!match) continue;
                // The snippet is the first line that mentions the query's first word, falling back
                // to the entry's first line.
                String snippet = texts.isEmpty() ? "" : texts.get(0);
                // words[0] is only read when there is a query. The trimmed query then starts with
                // a real word, so words[0] is never empty there.
                if (!query.isEmpty())
                    for (String t : texts)
                        if (t.toLowerCase(Locale.ROOT).contains(words[0])) {
                            snippet = t;
                            break;
                        }
                results.add(new Result(str(o, "url", ""), title, snippet));
            }
        }

        private int entryH(Ui ui) {
            // One entry is 20 px of spacing plus the url and snippet lines at paragraph scale and
            // the title line at the larger scale. For example, at p=2 the title scale is 3: 20 px
            // + 44 + 33 + 8 px.
            return ui.px(20) + 2 * lineHeight(ui.p) + lineHeight(ui.p + Math.max(1, ui.p / 2)) + ui.px(8);
        }

        @Override
        int layout(Ui ui, int w) {
            // At least one entry's height is reserved, so a page with no results keeps room under
            // the count line.
            return lineHeight(ui.p) + ui.px(12) + Math.max(1, results.size()) * entryH(ui);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            String head = results.isEmpty()
                ? (query.isEmpty() ? I18n.get("intranet.web.search.empty")
                    : I18n.get("intranet.web.search.none", query))
                : (query.isEmpty() ? I18n.get("intranet.web.search.all", results.size())
                    : I18n.get("intranet.web.search.count", results.size(), query));
            ui.text(ui.fit(head, w), x, y, t().muted());
            titleBoxes.clear();
            int ty = y + lineHeight(ui.p) + ui.px(12);
            int big = ui.p + Math.max(1, ui.p / 2);
            for (Result r : results) {
                ui.text(ui.fit(r.url(), w), x, ty, t().url());
                int tY = ty + lineHeight(ui.p) + ui.px(2);
                String t = ui.fit(r.title(), w, big);
                int[] box = new int[]{x, tY, x + ui.textWidth(t, big), tY + 9 * big};
                // titleBoxes is rebuilt every render in the same order as results, so click() can
                // open results.get(i) by index.
                titleBoxes.add(box);
                boolean hover = ui.hover(box);
                ui.text(t, x, tY, hover ? t().linkHover() : t().link(), false, big);
                if (hover) ui.g.fill(box[0], tY + 8 * big, box[2], tY + 8 * big + Math.max(1, big / 2),
                    t().linkHover());
                if (!r.snippet().isEmpty())
                    ui.text(ui.fit(r.snippet(), w), x, tY + lineHeight(big) + ui.px(4), t().muted());
                ty += entryH(ui);
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < titleBoxes.size(); i++)
                if (Ui.inside(titleBoxes.get(i), mx, my)) {
                    host.open(results.get(i).url());
                    return true;
                }
            return false;
        }
    }

    /** A {@code #RRGGBB} colour, with a default for anything missing or malformed. */
    static int color(String hex, int def) {
        // Only exact #RRGGBB is accepted. Names, short forms and alpha digits all fall back to
        // def.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return def;
        // The result is always opaque, so a parsed colour is never 0. That is why callers can use
        // 0 as the "none given" default.
        return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
    }

    /**
     * A page's top bar: a brand mark and logo, an optional search strip, and an optional
     * label/value pair on the right.
     */
    static final class HeaderEl extends El {
        static final int HEIGHT = 60;

        final String logo, mark, target;
        final int bg, accent;
        final String searchUrl;
        final JsonArray searchKeys;
        final String placeholder;
        final String right, rightLabel;
        final TextField field = new TextField(100);
        int[] logoBox = new int[4], searchBox = new int[4];

        HeaderEl(JsonObject b) {
            this.logo = text(b.get("logo"));
            this.mark = str(b, "mark", "");
            this.target = str(b, "url", null);
            // Dark navy bar with a blue rule by default.
            this.bg = color(str(b, "color", null), 0xFF0B2A4F);
            this.accent = color(str(b, "accent", null), 0xFF2F8FE8);
            JsonObject search = b.has("search") && b.get("search").isJsonObject()
                ? b.getAsJsonObject("search") : null;
            this.searchUrl = search == null ? null : str(search, "url", null);
            // Keys stay null unless given as an array. They go with the query to KeySearch.
            this.searchKeys = search != null && search.has("keys") && search.get("keys").isJsonArray()
                ? search.getAsJsonArray("keys") : null;
            this.placeholder = search == null ? "" : text(search.get("placeholder"));
            if (search != null) field.set(str(search, "query", ""));
            // Both default empty, and an empty pair draws nothing on the right.
            this.right = b.has("right") ? text(b.get("right")) : "";
            this.rightLabel = b.has("rightLabel") ? text(b.get("rightLabel")) : "";
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(HEIGHT);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            ui.g.fill(x, y, x + w, y + h, bg);
            ui.g.fill(x, y + h - Math.max(1, ui.px(3)), x + w, y + h, accent);
            // Aligned to the same column the page sits in, so the header lines up with the text under it.
            int cw = column(ui, w);
            int cx = x + (w - cw) / 2;
            // Vertical centre of the bar above the accent rule, so content centres on the visible
            // band.
            float cy = y + (h - Math.max(1, ui.px(3))) / 2.0f;

            int lx = cx;
            if (!mark.isEmpty()) {
                int ms = ui.px(32);
                int my0 = Math.round(cy - ms / 2.0f);
                ui.rect(lx, my0, lx + ms, my0 + ms, ui.px(6), accent);
                int mw = ui.boldWidth(mark, ui.p);
                ui.bold(mark, lx + (ms - mw) / 2.0f, ui.textTop(cy), 0xFFFFFFFF, ui.p);
                lx += ms + ui.px(10);
            }
            int scale = ui.p + Math.max(1, ui.p / 2);
            int lw = ui.boldWidth(logo, scale);
            ui.bold(logo, lx, ui.textTop(cy, scale), 0xFFFFFFFF, scale);
            // The logo box runs from the column's left edge, so it includes the mark.
            logoBox = new int[]{cx, y, lx + lw, y + h};

            // The right-hand text is anchored to the column's right edge.
            int rx = cx + cw;
            // The right block is drawn when either part is non-empty. A label alone still draws
            // above an empty value.
            if (!right.isEmpty() || !rightLabel.isEmpty()) {
                int vw = ui.boldWidth(right, ui.p);
                int labelW = ui.textWidth(rightLabel);
                int bw = Math.max(vw, labelW);
                if (rightLabel.isEmpty()) {
                    ui.bold(right, rx - vw, ui.textTop(cy), 0xFFFFFFFF, ui.p);
                } else {
                    // A small label above the value.
                    ui.text(rightLabel, rx - labelW, cy - ui.px(13), 0xFFB9CCE4);
                    ui.bold(right, rx - vw, cy + ui.px(2), 0xFFFFFFFF, ui.p);
                }
                // The right-hand block's width is the wider of label and value, plus 24 px of
                // space. This moves rx, the limit for the search strip.
                rx -= bw + ui.px(24);
            }

            // The search strip sits between the logo and the right side, and is dropped when too narrow.
            if (searchUrl != null) {
                // The search strip starts 32 px after the logo and ends before the right-hand
                // text, capped at 460 px.
                int sx0 = logoBox[2] + ui.px(32);
                int sw = Math.min(ui.px(460), rx - sx0);
                // Below 120 px the strip is not drawn. Zeroing searchBox keeps clicks from landing
                // on where it was last drawn.
                if (sw > ui.px(120)) {
                    int sh = ui.px(34);
                    int sy0 = Math.round(cy - sh / 2.0f);
                    searchBox = new int[]{sx0, sy0, sx0 + sw, sy0 + sh};
                    field(ui, searchBox, field, host.focused(field), placeholder, true, "search");
                } else searchBox = new int[4];
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            // The search box is tested before the logo box. The logo box covers the full bar
            // height from the column's left edge to the logo's end.
            if (searchUrl != null && Ui.inside(searchBox, mx, my)) {
                host.focus(field, q -> {
                    if (!q.isBlank()) host.open(KeySearch.url(searchUrl, q, searchKeys));
                });
                return true;
            }
            if (target != null && Ui.inside(logoBox, mx, my)) {
                host.open(target);
                return true;
            }
            return false;
        }
    }

    /** A breadcrumb trail — ordered links, the last being the page the user is already on. */
    static final class BreadcrumbEl extends El {
        record Crumb(String text, String url) {}

        final List<Crumb> items = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();

        static final String SEP = "  ›  ";

        BreadcrumbEl(JsonObject b) {
            if (b.has("items") && b.get("items").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    items.add(new Crumb(text(o.get("text")), str(o, "url", null)));
                }
        }

        @Override
        int layout(Ui ui, int w) {
            // A single text line tall. The trail never wraps.
            return 9 * ui.p;
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            boxes.clear();
            float cx = x;
            int end = x + w;
            for (int i = 0; i < items.size(); i++) {
                Crumb c = items.get(i);
                // The last crumb is never a link, even when it has a url.
                boolean last = i == items.size() - 1;
                // The trail clips rather than wraps — breadcrumbs are a single line.
                String label = ui.fit(c.text(), Math.max(ui.px(20), end - Math.round(cx)));
                int tw = ui.textWidth(label);
                int[] box = new int[]{Math.round(cx), y, Math.round(cx) + tw, y + 9 * ui.p};
                boolean link = !last && c.url() != null;
                boolean hover = link && ui.hover(box);
                ui.text(label, cx, y, link
                    ? hover ? t().linkHover() : t().link() : t().muted());
                if (hover) ui.g.fill(box[0], y + 8 * ui.p, box[2], y + 8 * ui.p + Math.max(1, ui.p / 2),
                    t().linkHover());
                // boxes holds null for non-links, so its indices line up with items. It can be
                // shorter when the trail stops early.
                boxes.add(link ? box : null);
                cx += tw;
                if (last) break;
                ui.text(SEP, cx, y, t().separator());
                cx += ui.textWidth(SEP);
                // Once the separator passes the column's end, the remaining crumbs are not drawn
                // and cannot be clicked.
                if (cx >= end) break; // off the column: the rest of the trail is dropped
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i) == null || !Ui.inside(boxes.get(i), mx, my)) continue;
                host.open(items.get(i).url());
                return true;
            }
            return false;
        }
    }

    /** A tag row: an optional caption, then chips that are links, plain tags, or the active one —
     *  the one whose address you are already on. */
    static final class ChipsEl extends El {
        final String label;

        record Chip(String text, String url, boolean active) {}

        final List<Chip> items = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        int labelW;

        ChipsEl(JsonObject b) {
            this.label = b.has("label") ? text(b.get("label")) : "";
            if (b.has("items") && b.get("items").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("items")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // Without an active key, a chip is inactive.
                    items.add(new Chip(text(o.get("text")), str(o, "url", null),
                        o.has("active") && o.get("active").getAsBoolean()));
                }
        }

        @Override
        int layout(Ui ui, int w) {
            // Chip boxes are built here, relative to the block's top-left, and reused by render
            // and click until the next layout.
            boxes.clear();
            int ch = ui.px(24), gap = ui.px(6);
            labelW = label.isEmpty() ? 0 : ui.textWidth(label) + ui.px(10);
            int cx = labelW, cy = 0;
            for (Chip c : items) {
                int cw = Math.min(w, ui.textWidth(c.text()) + ui.px(24));
                // A chip wraps only when it is not first on its row. A chip wider than the column
                // is capped at w and sits alone on its row.
                if (cx > labelW && cx + cw > w) { // wrap, so a long tag row never clips off the column
                    // Wrapped rows start at the label's width, so chips stay in a column beside
                    // the caption.
                    cx = labelW;
                    cy += ch + gap;
                }
                boxes.add(new int[]{cx, cy, cx + cw, cy + ch});
                cx += cw + gap;
            }
            return items.isEmpty() ? 0 : cy + ch;
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            PageTheme t = t();
            // The caption is centred on the first chip row, 12 px down, half of a 24 px chip.
            if (!label.isEmpty()) // centred against the FIRST row of chips however many lines they run to
                ui.text(label, x, ui.textTop(y + ui.px(12)), t.muted());
            for (int i = 0; i < items.size() && i < boxes.size(); i++) {
                Chip c = items.get(i);
                int[] r = boxes.get(i);
                int[] box = new int[]{x + r[0], y + r[1], x + r[2], y + r[3]};
                // The active chip is filled and never a link. A chip without a url is a plain tag.
                boolean link = c.url() != null && !c.active();
                boolean hover = link && ui.hover(box);
                float rad = (box[3] - box[1]) / 2.0f;
                if (c.active()) ui.rect(box, rad, t.primary());
                else {
                    ui.rect(box, rad, t.buttonBorder());
                    ui.rect(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, rad - 1,
                        hover ? t.buttonHover() : t.button());
                }
                String fitted = ui.fit(c.text(), box[2] - box[0] - ui.px(12));
                ui.text(fitted, box[0] + (box[2] - box[0] - ui.textWidth(fitted)) / 2.0f,
                    ui.textTop((box[1] + box[3]) / 2.0f), c.active() ? t.onPrimary() : t.text());
            }
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            for (int i = 0; i < items.size() && i < boxes.size(); i++) {
                int[] r = boxes.get(i);
                Chip c = items.get(i);
                if (c.url() == null || c.active()) continue;
                if (!Ui.inside(new int[]{x + r[0], y + r[1], x + r[2], y + r[3]}, mx, my)) continue;
                host.open(c.url());
                return true;
            }
            return false;
        }
    }

    /** An info-grid: each row is [lead][key              value], with alternating row shading. */
    static final class FactsEl extends El {
        record Row(String lead, String key, String value, int color) {}

        final List<Row> rows = new ArrayList<>();
        final boolean ledger;

        FactsEl(JsonObject b) {
            // Only a boolean primitive true makes a ledger.
            this.ledger = b.has("ledger") && b.get("ledger").isJsonPrimitive()
                && b.get("ledger").getAsBoolean();
            if (b.has("rows") && b.get("rows").isJsonArray())
                for (JsonElement el : b.getAsJsonArray("rows")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // A row without a lead gets an empty one, which leaves its lead column blank.
                    rows.add(new Row(o.has("lead") ? text(o.get("lead")) : "",
                        text(o.get("key")), text(o.get("value")),
                        color(str(o, "color", null), 0)));
                }
        }

        int rowH(Ui ui) {
            return ui.px(28);
        }

        @Override
        int layout(Ui ui, int w) {
            return rows.size() * rowH(ui);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            int rh = rowH(ui), pad = ui.px(10);
            int leadW = 0;
            for (Row r : rows)
                if (!r.lead().isEmpty()) leadW = Math.max(leadW, ui.textWidth(r.lead()) + ui.px(16));
            // The lead column fits the widest lead plus 16 px, but never more than a quarter of
            // the row.
            leadW = Math.min(leadW, w / 4); // the lead column never takes more than a quarter

            // A ledger right-aligns its values against the row's end, and the widest value is
            // measured so the key column shrinks instead of running under it.
            int valueW = 0;
            int vgap = ui.px(16);
            if (ledger) {
                for (Row r : rows) valueW = Math.max(valueW, ui.boldWidth(r.value(), ui.p));
                // In a ledger the value column fits the widest bold value, no wider than the row's
                // inner width. The lead shrinks first to make room.
                valueW = Math.min(valueW, Math.max(0, w - 2 * pad));
                leadW = Math.min(leadW, Math.max(0, w - 2 * pad - valueW - vgap));
            }
            int keyW = ledger
                ? Math.max(0, w - leadW - valueW - 2 * pad - vgap)
                : Math.min(ui.px(200), (w - leadW) * 9 / 20);

            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                int ry = y + i * rh;
                // Zebra: even rows ride the card tone, odd rows stay page — a quiet, low-contrast wash.
                if (i % 2 == 0) ui.g.fill(x, ry, x + w, ry + rh, t().card());
                float ty = ui.textTop(ry + rh / 2.0f); // centred in the row band, not parked at its top
                // A lead is drawn only when its column is wider than the 16 px gap. Rows without a
                // lead leave the column blank.
                if (leadW > vgap) ui.text(ui.fit(r.lead(), leadW - vgap), x + pad, ty, t().muted());
                int kx = x + pad + leadW;
                // A row colour of 0, meaning none or malformed, draws the value in the plain text
                // colour.
                int col = r.color() == 0 ? t().text() : t().signal(r.color());
                if (ledger) {
                    if (keyW > 0) ui.text(ui.fit(r.key(), keyW), kx, ty, t().text());
                    String value = ui.fitBold(r.value(), valueW, ui.p);
                    ui.bold(value, x + w - pad - ui.boldWidth(value, ui.p), ty, col, ui.p);
                } else {
                    ui.text(ui.fit(r.key(), keyW - vgap), kx, ty, t().muted());
                    int vx = x + leadW + keyW;
                    ui.bold(ui.fitBold(r.value(), x + w - pad - vx, ui.p), vx, ty, col, ui.p);
                }
            }
        }
    }

    /** A labelled line chart with a hover readout. Non-numeric values break the line, so real gaps stay gaps. */
    static final class ChartEl extends El {
        final double[] values;
        final String[] tips;

        record Label(double at, String text) {}

        /**
         * Labels are kept in file order. Entries without an at, or with a non-numeric one, are
         * dropped.
         */
        final List<Label> xLabels = new ArrayList<>(), yLabels = new ArrayList<>();
        final int design, lineColor;
        final boolean fill;
        double lo, hi;

        ChartEl(JsonObject b) {
            JsonArray v = b.has("values") && b.get("values").isJsonArray()
                ? b.getAsJsonArray("values") : new JsonArray();
            // At most 2000 points are read. Any further values and tips are ignored.
            this.values = new double[Math.min(v.size(), 2000)]; // a page's text cannot allocate a chart away
            for (int i = 0; i < values.length; i++) {
                JsonElement e = v.get(i);
                double d = Double.NaN;
                // A missing, non-numeric or non-primitive value becomes NaN. That keeps its index,
                // so x positions and tips stay aligned.
                if (e.isJsonPrimitive()) try { d = e.getAsDouble(); } catch (NumberFormatException ex) { d = Double.NaN; }
                values[i] = d;
            }
            this.tips = new String[values.length];
            if (b.has("tips") && b.get("tips").isJsonArray()) {
                JsonArray t = b.getAsJsonArray("tips");
                for (int i = 0; i < Math.min(t.size(), tips.length); i++) tips[i] = text(t.get(i));
            }
            labels(b, "xLabels", xLabels);
            labels(b, "yLabels", yLabels);
            // The chart height is clamped to 60..600 design px. The default is 220.
            this.design = Math.max(60, Math.min(600, num(b, "height", 220)));
            // 0 means no colour was given, because color() never returns 0 for a valid hex value.
            this.lineColor = color(str(b, "color", null), 0); // 0 = the theme's primary colour
            this.fill = bool(b, "fill", true);
            // Range spans the data and the y labels both, so an axis can host a threshold no value reaches.
            lo = Double.POSITIVE_INFINITY;
            hi = Double.NEGATIVE_INFINITY;
            for (double d : values)
                if (!Double.isNaN(d)) {
                    lo = Math.min(lo, d);
                    hi = Math.max(hi, d);
                }
            for (Label l : yLabels) {
                lo = Math.min(lo, l.at());
                hi = Math.max(hi, l.at());
            }
            // lo > hi can only mean no number and no y label was seen. The range then becomes
            // 0..1.
            if (lo > hi) {
                lo = 0;
                hi = 1; // nothing numeric at all: an empty room, not a divide by zero
            } else if (hi - lo < 1e-9) hi = lo + 1; // a flat line still gets a non-zero range
        }

        private static void labels(JsonObject b, String key, List<Label> out) {
            if (!b.has(key) || !b.get(key).isJsonArray()) return;
            for (JsonElement el : b.getAsJsonArray(key)) {
                // Only objects carrying at count as labels.
                if (!el.isJsonObject() || !el.getAsJsonObject().has("at")) continue;
                JsonObject o = el.getAsJsonObject();
                try { out.add(new Label(o.get("at").getAsDouble(), text(o.get("text")))); }
                catch (RuntimeException e) { /* a garbled label drops, the chart survives */ }
            }
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(design);
        }

        /** The plot area as {left, top, right, bottom}. */
        private int[] plot(Ui ui, int x, int y) {
            int left = 0;
            for (Label l : yLabels) left = Math.max(left, ui.textWidth(l.text()));
            // The left gutter fits the widest y label plus 10 px. It is 0 when there are no y
            // labels.
            left += left > 0 ? ui.px(10) : 0; // only leave room if there IS a gutter
            // The bottom gutter grows to 22 px only when there are x labels.
            int bottom = xLabels.isEmpty() ? ui.px(6) : ui.px(22);
            return new int[]{x + left, y + ui.px(8), x + w - ui.px(8), y + h - bottom};
        }

        private float px(int[] p, int i) {
            // One point sits in the middle of the plot. n points spread across the full width, the
            // first at the left edge and the last at the right.
            return values.length < 2 ? (p[0] + p[2]) / 2.0f
                : p[0] + (float) ((p[2] - p[0]) * i) / (values.length - 1);
        }

        private float py(int[] p, double v) {
            // For example, lo 0, hi 10 and v 5 land halfway between p[3] and p[1]. Higher values
            // sit higher on screen.
            return (float) (p[3] - (p[3] - p[1]) * (v - lo) / (hi - lo));
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            PageTheme t = t();
            int lineColor = this.lineColor == 0 ? t.primary() : t.signal(this.lineColor);
            int[] p = plot(ui, x, y);
            // One device px, so grid lines stay hairlines at every ui scale.
            int thin = Math.max(1, Math.round(ui.d)); // one device px, whatever the ui scale

            // Grid lines for the y labels and the axis, quiet under the series.
            for (Label l : yLabels) {
                int gy = Math.round(py(p, l.at()));
                ui.g.fill(p[0], gy, p[2], gy + thin, t.line());
                ui.text(l.text(), p[0] - ui.px(10) - ui.textWidth(l.text()), ui.textTop(gy), t.muted());
            }
            ui.g.fill(p[0], p[3], p[2], p[3] + thin, t.axis());
            for (Label l : xLabels) {
                // An x label's at is a value index, rounded. Labels outside 0..n-1 are skipped.
                // When there are no values, index 0 is still allowed.
                int i = (int) Math.round(l.at());
                if (i < 0 || i >= Math.max(1, values.length)) continue;
                float lx = px(p, i);
                int tw = ui.textWidth(l.text());
                // The label is centred under its tick but kept inside the plot's left and right
                // edges.
                float tx = Math.max(p[0], Math.min(p[2] - tw, lx - tw / 2.0f));
                ui.g.fill(Math.round(lx), p[3], Math.round(lx) + thin, p[3] + ui.px(4), t.axis());
                ui.text(l.text(), tx, p[3] + ui.px(8), t.muted());
            }

            // Breaks at missing values: a gap stays a visible hole, never a bridge.
            float[] xs = new float[values.length], ys = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                xs[i] = px(p, i);
                ys[i] = Double.isNaN(values[i]) ? Float.NaN : py(p, values[i]);
            }
            // The fill uses the line colour at alpha 0x26 under the series.
            if (fill) ui.area(xs, ys, p[3], (lineColor & 0x00FFFFFF) | 0x26000000);
            // The line is at least 1.5 px thick.
            ui.polyline(xs, ys, Math.max(1.5f, ui.px(2)), lineColor);

            // Hover: nearest index, crosshair, dot, tip.
            if (values.length > 0 && ui.hover(new int[]{p[0] - ui.px(4), p[1], p[2] + ui.px(4), p[3]})) {
                int i = values.length < 2 ? 0
                    : Math.round((float) (ui.mx - p[0]) / (p[2] - p[0]) * (values.length - 1));
                i = Math.max(0, Math.min(values.length - 1, i));
                // Hovering a gap shows nothing, the same as the line, which has a hole there.
                if (!Double.isNaN(values[i])) {
                    int hx = Math.round(xs[i]);
                    ui.g.fill(hx, p[1], hx + thin, p[3], t.crosshair());
                    int dot = ui.px(4);
                    ui.rect(hx - dot, Math.round(ys[i]) - dot, hx + dot, Math.round(ys[i]) + dot, dot, lineColor);
                    String tip = tips[i] == null ? "" : tips[i];
                    if (!tip.isEmpty()) {
                        // The tip is drawn only when this point has non-empty text.
                        int tw = ui.textWidth(tip) + ui.px(16), th = ui.px(24);
                        int tx = Math.max(p[0], Math.min(p[2] - tw, hx - tw / 2));
                        // The tip sits above the point but is pushed down rather than drawn above
                        // the chart's top.
                        int ty = Math.max(y, Math.round(ys[i]) - th - ui.px(10));
                        ui.rect(tx, ty, tx + tw, ty + th, ui.px(4), t.tooltip());
                        ui.text(tip, tx + ui.px(8), ui.textTop(ty + th / 2.0f), t.onTooltip());
                    }
                }
            }
        }
    }

    /**
     * A bounded whole-number field with minus and plus steppers and an optional commit button.
     * Digits only.
     */
    final class NumberEl extends El {
        final String name, label;
        final int min, max;
        final TextField field;
        final String buttonText, action;
        final Map<String, String> buttonParams;
        int[] minus = new int[4], plus = new int[4], box = new int[4], buttonBox = new int[4];

        NumberEl(JsonObject b) {
            this.name = str(b, "name", "");
            this.label = b.has("label") ? text(b.get("label")) : "";
            this.min = num(b, "min", 0);
            // max is raised to min when given lower, so the range is never empty.
            this.max = Math.max(min, num(b, "max", 999));
            // The field holds as many characters as max has digits. For example, max 999 allows 3
            // characters.
            this.field = new TextField(Math.max(1, Integer.toString(max).length())).digitsOnly();
            // The starting value is clamped into range as well, and defaults to min.
            this.field.set(Integer.toString(Math.max(min, Math.min(max, num(b, "value", min)))));
            // Optional commit button with its own params. Without one the field has no trigger of
            // its own; its value is sent when another button on the page fires.
            JsonObject button = b.has("button") && b.get("button").isJsonObject()
                ? b.getAsJsonObject("button") : null;
            this.buttonText = button == null ? null : text(button.get("text"));
            this.action = button == null ? null : str(button, "action", null);
            this.buttonParams = button == null ? Map.of() : paramsOf(button);
            // Same registration as InputEl: a number field anywhere on the page, nested or not, is
            // sent with every action the page fires.
            WebPage.this.numbers.add(this);
        }

        int current() {
            try {
                // Typed text is clamped into min..max. Empty or unparsable text, including numbers
                // too big for an int, reads as min.
                return Math.max(min, Math.min(max, Integer.parseInt(field.value().trim())));
            } catch (NumberFormatException e) {
                return min;
            }
        }

        @Override
        int layout(Ui ui, int w) {
            return ui.px(34);
        }

        @Override
        void render(Ui ui, int x, int y, Host host) {
            int bh = ui.px(34), cx = x;
            if (!label.isEmpty()) {
                ui.text(label, cx, ui.textTop(y + bh / 2.0f), t().text());
                cx += ui.textWidth(label) + ui.px(12);
            }
            // The minus stepper dims at min and the plus stepper at max.
            minus = step(ui, "-", cx, y, bh, current() > min);
            cx += bh + ui.px(4);
            box = new int[]{cx, y, cx + ui.px(64), y + bh};
            field(ui, box, field, host.focused(field), "", false, null);
            cx += ui.px(64) + ui.px(4);
            plus = step(ui, "+", cx, y, bh, current() < max);
            cx += bh + ui.px(12);
            // The commit button is drawn only when both an action and text are given.
            if (action != null && buttonText != null)
                buttonBox = button(ui, buttonText, cx, y, true, true, ui.px(96));
        }

        private int[] step(Ui ui, String sign, int x, int y, int size, boolean enabled) {
            int[] b = new int[]{x, y, x + size, y + size};
            boolean hover = enabled && ui.hover(b);
            PageTheme t = t();
            ui.rect(b, ui.px(5), t.fieldBorder());
            ui.rect(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, ui.px(5) - 1,
                hover ? t.stepHover() : t.button());
            int sw = ui.boldWidth(sign, ui.p);
            ui.bold(sign, x + (size - sw) / 2.0f, ui.textTop(y + size / 2.0f),
                enabled ? t.text() : t.disabledText(), ui.p);
            return b;
        }

        @Override
        boolean click(Ui ui, int x, int y, int mx, int my, Host host) {
            if (Ui.inside(minus, mx, my)) {
                // The steppers only dim at the bounds and still accept the click. The clamp here
                // keeps the value in range.
                field.set(Integer.toString(Math.max(min, current() - 1)));
                return true;
            }
            if (Ui.inside(plus, mx, my)) {
                field.set(Integer.toString(Math.min(max, current() + 1)));
                return true;
            }
            if (Ui.inside(box, mx, my)) {
                // Submitting normalises the text and fires the button's action, the same as pressing it.
                host.focus(field, v -> {
                    // Submitting rewrites the text as the clamped number before the action reads
                    // it, so the action sends what the field shows.
                    field.set(Integer.toString(current()));
                    // The action fires only if the field has a commit button. Otherwise submitting
                    // just normalises the text.
                    if (action != null) host.action(action, WebPage.this.params(buttonParams));
                });
                return true;
            }
            if (action != null && Ui.inside(buttonBox, mx, my)) {
                // The field is normalised before params() reads it, so the button sends the
                // clamped value.
                field.set(Integer.toString(current()));
                host.action(action, WebPage.this.params(buttonParams));
                return true;
            }
            return false;
        }
    }
}
