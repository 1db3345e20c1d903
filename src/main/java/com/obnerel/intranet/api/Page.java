package com.obnerel.intranet.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The page document a {@link PageProvider} builds, held as JSON. Construct it through
 * {@link #builder(PageText)}; text fields take a {@link PageText}.
 */
public record Page(JsonObject json) {

	/**
	 * Starts a page whose JSON carries the title and an empty block list. The title must not be
	 * null.
	 */
	public static Builder builder(PageText title) {
		return new Builder(title);
	}

	/**
	 * One product in a product grid: a stack, a name, optional price and text, and an optional
	 * action button ({@code buttonText} and {@code action} both set) with its {@code params}.
	 */
	public record Product(ItemStack stack, PageText name, PageText price, PageText text, PageText buttonText,
			String action, Map<String, String> params, boolean enabled) {}

	/** One tile on a tile grid: an icon or an item, with a translatable label and a link. */
	public record Tile(PageText title, String url, ResourceLocation icon, ItemStack item) {}

	/** One breadcrumb entry: translatable text, optional link. */
	public record Crumb(PageText text, String url) {}

	/** One filter chip: translatable text, link, active state. */
	public record Chip(PageText text, String url, boolean active) {}

	/**
	 * One fact: a translatable key, a value, an optional colour and an optional {@code lead}
	 * shown before the value.
	 */
	public record Fact(PageText key, PageText value, String color, PageText lead) {
		/**
		 * Three-argument form with no lead.
		 */
		public Fact(PageText key, PageText value, String color) {
			this(key, value, color, null);
		}
	}

	/** One axis label at position {@code at} along its axis. */
	public record Label(double at, PageText text) {}

	/**
	 * One time series: {@code values} in order; a null or non-finite value is sent as a gap.
	 * {@code tips} go one per value and may be null. {@code height} is the chart height,
	 * {@code color} its colour, {@code fill} shades under the curve.
	 */
	public record Chart(List<Double> values, List<PageText> tips, List<Label> xLabels,
			List<Label> yLabels, int height, String color, boolean fill) {}

	/**
	 * The top bar: a logo text or {@code mark} ({@code url} links it), an optional search
	 * ({@code searchUrl} turns it on, {@code searchQuery} prefills it, {@code searchKeys} name its
	 * prefixes), and a right-hand text with its label. {@code color}/{@code accent} override colours.
	 * {@code searchKeys} may be null.
	 */
	public record Header(PageText logo, String mark, String url, String color, String accent,
			String searchUrl, PageText searchPlaceholder, String searchQuery, PageText right,
			PageText rightLabel, List<SearchKey> searchKeys) {
		/**
		 * Form without search keys, so the search gets no prefix list.
		 */
		public Header(PageText logo, String mark, String url, String color, String accent,
				String searchUrl, PageText searchPlaceholder, String searchQuery, PageText right,
				PageText rightLabel) {
			this(logo, mark, url, color, accent, searchUrl, searchPlaceholder, searchQuery, right,
					rightLabel, null);
		}
	}

	/** One search prefix and the query parameter it maps to. */
	public record SearchKey(String prefix, String param) {}

	/**
	 * One image reference by texture id. {@code width/height} are at least 1. {@code u0/v0/u1/v1}
	 * are normalised texture coordinates (0..1) cropping the {@code texture}; {@code 0,0,1,1} is the
	 * whole texture. Coordinates are clamped, and an empty window ({@code u0==u1 || v0==v1}) falls
	 * back to the whole texture. {@code layers} are extra textures drawn over {@code texture} in order;
	 * null becomes empty.
	 */
	public record Picture(ResourceLocation texture, List<ResourceLocation> layers, int width,
			int height, float u0, float v0, float u1, float v1) {
		/**
		 * Normalises every construction, so toJson and cropped only ever see clamped, non-empty
		 * windows.
		 */
		public Picture {
			// Copied so that later changes to the caller's list do not reach the picture.
			// List.copyOf rejects null elements.
			layers = layers == null ? List.of() : List.copyOf(layers);
			width = Math.max(1, width);
			height = Math.max(1, height);
			// Clamping happens before the empty-window check. For example, u0=1.5 and u1=2 both
			// clamp to 1, which makes the window empty and falls back to the whole texture. A
			// reversed window (u0 > u1) is kept as given.
			u0 = clamp(u0); v0 = clamp(v0); u1 = clamp(u1); v1 = clamp(v1);
			if (u0 == u1 || v0 == v1) {
				u0 = 0; v0 = 0; u1 = 1; v1 = 1;
			}
		}

		/** Whole-texture form. */
		public Picture(ResourceLocation texture, List<ResourceLocation> layers, int width, int height) {
			// Uses the full window 0,0,1,1, so no uv is emitted.
			this(texture, layers, width, height, 0f, 0f, 1f, 1f);
		}

		/** Whole-texture form with no layers. */
		public Picture(ResourceLocation texture, int width, int height) {
			this(texture, List.of(), width, height);
		}

		private static float clamp(float v) {
			// NaN maps to 0, because Math.min and Math.max would pass NaN through.
			return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
		}

		/** Whether this picture crops its texture (emits {@code uv}). */
		public boolean cropped() {
			// Exact comparison is enough because the constructor stores only clamped values. A
			// default 0,0,1,1 window leaves out uv.
			return u0 != 0 || v0 != 0 || u1 != 1 || v1 != 1;
		}

		/** The picture fields for an embedding image object ({@code type} added by the caller). */
		public JsonObject toJson() {
			// Has no type field. Callers embedding it as a block add their own type, and may
			// overwrite width and height.
			JsonObject o = new JsonObject();
			o.addProperty("texture", texture.toString());
			if (!layers.isEmpty()) {
				JsonArray arr = new JsonArray();
				layers.forEach(l -> arr.add(l.toString()));
				o.add("layers", arr);
			}
			o.addProperty("width", width);
			o.addProperty("height", height);
			if (cropped()) {
				JsonArray uv = new JsonArray();
				// The order is u0, v0, u1, v1.
				uv.add(u0); uv.add(v0); uv.add(u1); uv.add(v1);
				o.add("uv", uv);
			}
			return o;
		}
	}

	/**
	 * One card: an item or a {@code picture}, a title, optional text, value and badge, a
	 * {@code badgeColor} and a {@code url}.
	 */
	public record Card(ItemStack item, PageText title, PageText text, PageText value, PageText badge,
			String badgeColor, String url, Picture picture) {
		public Card(ItemStack item, PageText title, PageText text, PageText value, PageText badge,
				String badgeColor, String url) {
			// Form without a picture.
			this(item, title, text, value, badge, badgeColor, url, null);
		}
	}

	/**
	 * A banner: a title, optional text, {@code color}/{@code accent}, an optional search
	 * ({@code searchUrl}, with {@code searchKeys}), item stacks and pictures. Null or empty lists are
	 * left out; null pictures are sent as JSON null.
	 */
	public record Banner(PageText title, PageText text, String color, String accent, String searchUrl,
			PageText searchPlaceholder, List<ItemStack> items, List<SearchKey> searchKeys,
			List<Picture> pictures) {
		public Banner(PageText title, PageText text, String color, String accent, String searchUrl,
				PageText searchPlaceholder, List<ItemStack> items, List<SearchKey> searchKeys) {
			// Form without pictures.
			this(title, text, color, accent, searchUrl, searchPlaceholder, items, searchKeys, null);
		}

		public Banner(PageText title, PageText text, String color, String accent, String searchUrl,
				PageText searchPlaceholder, List<ItemStack> items) {
			// Form without search keys or pictures.
			this(title, text, color, accent, searchUrl, searchPlaceholder, items, null, null);
		}
	}

	/**
	 * One reel entry: an {@code item} or a {@code picture} (at least one), a translatable
	 * {@code name}, an optional {@code #rrggbb} colour and a {@code rarity} of 0..{@link #MAX_REEL_RARITY}.
	 */
	public record ReelEntry(ItemStack item, Picture picture, PageText name, String color, int rarity) {
		public ReelEntry(ItemStack item, PageText name, String color, int rarity) {
			// Item-only form. The item must be non-empty, or Builder#reel rejects the entry.
			this(item, null, name, color, rarity);
		}
	}

	public static final int MAX_SEARCH_KEYS = 32;
	/** Maximum number of reel entries. */
	public static final int MAX_REEL_ENTRIES = 100;
	/** Spin-time bounds and default in ms. */
	public static final int REEL_MIN_MS = 1000, REEL_MAX_MS = 10000, REEL_DEFAULT_MS = 6500;
	/** Maximum length of a reel ID. */
	public static final int MAX_REEL_ID = 64;
	/** Highest rarity tier. */
	public static final int MAX_REEL_RARITY = 4;

	/**
	 * A reel: {@code entries} that settle on {@code winner} after {@code durationMs} (clamped to
	 * {@link #REEL_MIN_MS}..{@link #REEL_MAX_MS}). {@code id} is optional; {@code doneUrl} or
	 * {@code doneAction} (with {@code doneParams}) run on completion and need an {@code id}.
	 * {@link Builder#reel} checks the limits.
	 */
	public record Reel(List<ReelEntry> entries, int winner, int durationMs, String id,
			String doneUrl, String doneAction, Map<String, String> doneParams) {
		public Reel(List<ReelEntry> entries, int winner, int durationMs, String id) {
			// Form with no done target.
			this(entries, winner, durationMs, id, null, null, null);
		}
	}

	/**
	 * A stack as JSON, encoded with the running server's registries; without a server, or if
	 * encoding fails, just the item id and count.
	 */
	public static JsonElement stackJson(ItemStack stack) {
		// Null when no server is running, for example before start or after stop.
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null) {
			// Registry-aware ops are needed for stacks whose data refers to registry entries.
			RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
			Optional<JsonElement> result = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result();
			// An encoding failure falls through to the bare id-and-count form below.
			if (result.isPresent()) return result.get();
		}
		// Fallback form: only the item id and count are kept. Any other stack data is lost.
		JsonObject o = new JsonObject();
		o.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		o.addProperty("count", stack.getCount());
		return o;
	}

	/**
	 * Appends blocks in call order. Nested builders from panel and columns use only their block
	 * list.
	 */
	public static final class Builder {

		private final JsonObject page = new JsonObject();
		private final JsonArray blocks = new JsonArray();

		private Builder(PageText title) {
			// Added before any blocks, so "title" is the page's first key.
			page.add("title", title.toJson());
			// Added by reference, so every block appended later through block() shows up in the
			// page.
			page.add("blocks", blocks);
		}

		/**
		 * For nested content. It has no page object, and only its blocks array is read.
		 */
		private Builder() {}

		/**
		 * Appends immediately, so the block keeps its position even when fields are added to it
		 * afterwards.
		 */
		private JsonObject block(String type) {
			JsonObject b = new JsonObject();
			b.addProperty("type", type);
			blocks.add(b);
			return b;
		}

		/** Page icon by texture id. */
		public Builder icon(ResourceLocation texture) {
			page.addProperty("icon", texture.toString());
			return this;
		}

		/** Heading at the given {@code level}. */
		public Builder heading(PageText text, int level) {
			JsonObject b = block("heading");
			b.add("text", text.toJson());
			b.addProperty("level", level);
			return this;
		}

		public Builder heading(PageText text) {
			return heading(text, 1);
		}

		/**
		 * A heading with a "more" link. {@code more} or {@code moreUrl} null omits the link. Sets the
		 * more fields on the heading just added.
		 */
		public Builder heading(PageText text, int level, PageText more, String moreUrl) {
			// Delegating keeps level handling in one place. The heading is then the last block.
			heading(text, level);
			if (more != null && moreUrl != null) {
				// The last block is the heading appended just above.
				JsonObject b = blocks.get(blocks.size() - 1).getAsJsonObject();
				b.add("more", more.toJson());
				b.addProperty("moreUrl", moreUrl);
			}
			return this;
		}

		/** A banner block; see {@link Banner}. */
		public Builder banner(Banner banner) {
			JsonObject b = block("banner");
			b.add("title", banner.title().toJson());
			if (banner.text() != null) b.add("text", banner.text().toJson());
			put(b, "color", banner.color());
			put(b, "accent", banner.accent());
			if (banner.searchUrl() != null) {
				JsonObject search = new JsonObject();
				search.addProperty("url", banner.searchUrl());
				if (banner.searchPlaceholder() != null) search.add("placeholder", banner.searchPlaceholder().toJson());
				putKeys(search, banner.searchKeys());
				b.add("search", search);
			}
			// An empty list is treated like null and left out.
			if (banner.items() != null && !banner.items().isEmpty()) {
				JsonArray items = new JsonArray();
				for (ItemStack s : banner.items()) items.add(Page.stackJson(s));
				b.add("items", items);
			}
			if (banner.pictures() != null && !banner.pictures().isEmpty()) {
				JsonArray pictures = new JsonArray();
				// Null pictures are kept as JSON null, so the positions of the others do not
				// shift.
				for (Picture p : banner.pictures()) pictures.add(p == null ? JsonNull.INSTANCE : p.toJson());
				b.add("pictures", pictures);
			}
			return this;
		}

		/** A card grid: {@code columns} across, card {@code size}. */
		public Builder cards(List<Card> cards, int columns, int size) {
			JsonObject b = block("cards");
			b.addProperty("columns", columns);
			b.addProperty("size", size);
			JsonArray items = new JsonArray();
			for (Card c : cards) {
				JsonObject o = new JsonObject();
				// A card may carry both an item and a picture. An empty stack is left out.
				if (c.item() != null && !c.item().isEmpty()) o.add("item", Page.stackJson(c.item()));
				if (c.picture() != null) o.add("picture", c.picture().toJson());
				o.add("title", c.title().toJson());
				if (c.text() != null) o.add("text", c.text().toJson());
				if (c.value() != null) o.add("value", c.value().toJson());
				if (c.badge() != null) o.add("badge", c.badge().toJson());
				put(o, "badgeColor", c.badgeColor());
				put(o, "url", c.url());
				items.add(o);
			}
			b.add("items", items);
			return this;
		}

		/** A sub-panel with an optional title; the callback fills it. */
		public Builder panel(PageText title, Consumer<Builder> content) {
			// Filled before the panel block is appended, so blocks added by the callback land
			// inside the panel, not after it.
			Builder inner = new Builder();
			content.accept(inner);
			JsonObject b = block("panel");
			if (title != null) b.add("title", title.toJson());
			// Shares the inner array by reference. The inner builder is not used after this.
			b.add("blocks", inner.blocks);
			return this;
		}

		public Builder text(PageText text) {
			block("text").add("text", text.toJson());
			return this;
		}

		public Builder text(PageText text, String style) {
			JsonObject b = block("text");
			b.add("text", text.toJson());
			b.addProperty("style", style);
			return this;
		}

		public Builder link(PageText text, String url) {
			JsonObject b = block("link");
			b.add("text", text.toJson());
			b.addProperty("url", url);
			return this;
		}

		public Builder button(PageText text, String url) {
			JsonObject b = block("button");
			b.add("text", text.toJson());
			b.addProperty("url", url);
			return this;
		}

		/** A primary button that runs the named {@link PageAction} with {@code params}. */
		public Builder actionButton(PageText text, String action, Map<String, String> params) {
			// Uses the same "button" type as link buttons, but with action and params instead of
			// url.
			JsonObject b = block("button");
			b.add("text", text.toJson());
			b.addProperty("action", action);
			// A null map is sent as an empty object, so params is always present.
			b.add("params", params(params));
			b.addProperty("style", "primary");
			return this;
		}

		/** An image by raw texture id at the given size. */
		public Builder image(ResourceLocation texture, int width, int height) {
			JsonObject b = block("image");
			b.addProperty("texture", texture.toString());
			b.addProperty("width", width);
			b.addProperty("height", height);
			return this;
		}

		/**
		 * An image of a {@link Picture} at {@code height}, its width derived from the picture's aspect
		 * (at least 1). {@code align} and {@code frame} style it; a non-empty {@code fallback} item
		 * is sent along.
		 */
		public Builder image(Picture picture, int height, String align, boolean frame, ItemStack fallback) {
			// Starts from the picture's fields (texture, layers, size, uv). The width and height
			// below replace the picture's own values.
			JsonObject b = picture.toJson(); // texture, layers, width, height, uv
			b.addProperty("type", "image");
			// Keeps the picture's aspect ratio at the requested height. For example, a 32x16
			// picture at height 24 gives round(24*32/16)=48. A 1x10 picture at height 1 gives 0.1,
			// which rounds to 0 and is then raised to 1.
			b.addProperty("width", Math.max(1, Math.round((float) (height * picture.width()) / picture.height())));
			b.addProperty("height", height);
			b.addProperty("align", align);
			b.addProperty("frame", frame);
			if (fallback != null && !fallback.isEmpty()) b.add("item", Page.stackJson(fallback));
			// Appended directly because the object comes from the picture, not from block().
			// "type" is therefore not its first key.
			blocks.add(b);
			return this;
		}

		/** An item icon at {@code size}. */
		public Builder item(ItemStack stack, int size) {
			JsonObject b = block("item");
			b.add("item", Page.stackJson(stack));
			b.addProperty("size", size);
			return this;
		}

		public Builder divider() {
			block("divider");
			return this;
		}

		public Builder spacer(int height) {
			block("spacer").addProperty("height", height);
			return this;
		}

		public Builder notice(PageText text, String kind) {
			JsonObject b = block("notice");
			b.add("text", text.toJson());
			b.addProperty("kind", kind);
			return this;
		}

		/** A text input; a null {@code value} is sent as empty. */
		public Builder input(String name, PageText placeholder, String value) {
			JsonObject b = block("input");
			b.addProperty("name", name);
			b.add("placeholder", placeholder.toJson());
			// Sent as an empty string so the field is always a string.
			b.addProperty("value", value == null ? "" : value);
			return this;
		}

		/** A search block prefilled with {@code query} (null is sent as empty). */
		public Builder search(String query) {
			block("search").addProperty("query", query == null ? "" : query);
			return this;
		}

		/** A row of tiles; see {@link Tile}. */
		public Builder tiles(List<Tile> tiles) {
			JsonArray arr = new JsonArray();
			// Tiles share tileJson with any other caller that needs the same shape.
			for (Tile t : tiles) arr.add(Page.tileJson(t));
			block("tiles").add("tiles", arr);
			return this;
		}

		/** A row of columns: each callback fills one column. */
		@SafeVarargs
		public final Builder columns(Consumer<Builder>... columns) {
			JsonArray cols = new JsonArray();
			// Each column gets its own builder. The result is an array of block arrays, one per
			// column, in argument order.
			for (Consumer<Builder> c : columns) {
				Builder inner = new Builder();
				c.accept(inner);
				cols.add(inner.blocks);
			}
			block("columns").add("columns", cols);
			return this;
		}

		/** A product grid, {@code columns} across; see {@link Product}. */
		public Builder products(List<Product> products, int columns) {
			JsonObject b = block("products");
			b.addProperty("columns", columns);
			JsonArray items = new JsonArray();
			for (Product p : products) {
				JsonObject o = new JsonObject();
				// Always encoded, including an empty stack.
				o.add("item", Page.stackJson(p.stack()));
				o.add("name", p.name().toJson());
				if (p.price() != null) o.add("price", p.price().toJson());
				if (p.text() != null) o.add("text", p.text().toJson());
				// A button needs both text and action. Otherwise none is sent, even if params are
				// set.
				if (p.buttonText() != null && p.action() != null) {
					JsonObject button = new JsonObject();
					button.add("text", p.buttonText().toJson());
					button.addProperty("action", p.action());
					button.add("params", Builder.params(p.params()));
					o.add("button", button);
				}
				o.addProperty("enabled", p.enabled());
				items.add(o);
			}
			b.add("items", items);
			return this;
		}

		/** An item icon at {@code size}, with {@code align} and {@code frame}. */
		public Builder item(ItemStack stack, int size, String align, boolean frame) {
			JsonObject b = block("item");
			b.add("item", Page.stackJson(stack));
			b.addProperty("size", size);
			b.addProperty("align", align);
			b.addProperty("frame", frame);
			return this;
		}

		/** The top bar; see {@link Header}. */
		public Builder header(Header h) {
			JsonObject b = block("header");
			if (h.logo() != null) b.add("logo", h.logo().toJson());
			put(b, "mark", h.mark());
			put(b, "url", h.url());
			put(b, "color", h.color());
			put(b, "accent", h.accent());
			if (h.searchUrl() != null) {
				JsonObject search = new JsonObject();
				search.addProperty("url", h.searchUrl());
				if (h.searchPlaceholder() != null) search.add("placeholder", h.searchPlaceholder().toJson());
				put(search, "query", h.searchQuery());
				putKeys(search, h.searchKeys());
				b.add("search", search);
			}
			if (h.right() != null) b.add("right", h.right().toJson());
			if (h.rightLabel() != null) b.add("rightLabel", h.rightLabel().toJson());
			return this;
		}

		/** A breadcrumb trail; see {@link Crumb}. */
		public Builder breadcrumb(List<Crumb> crumbs) {
			JsonArray items = new JsonArray();
			for (Crumb c : crumbs) {
				JsonObject o = new JsonObject();
				o.add("text", c.text().toJson());
				put(o, "url", c.url());
				items.add(o);
			}
			block("breadcrumb").add("items", items);
			return this;
		}

		/** A chip row, optionally led by a translatable label; see {@link Chip}. */
		public Builder chips(PageText label, List<Chip> chips) {
			JsonArray items = new JsonArray();
			for (Chip c : chips) {
				JsonObject o = new JsonObject();
				o.add("text", c.text().toJson());
				put(o, "url", c.url());
				// Only true is written. Inactive chips omit the field.
				if (c.active()) o.addProperty("active", true);
				items.add(o);
			}
			JsonObject b = block("chips");
			if (label != null) b.add("label", label.toJson());
			b.add("items", items);
			return this;
		}

		/** A row of facts; see {@link Fact}. */
		public Builder facts(List<Fact> facts) {
			return facts(facts, false);
		}

		/** As {@link #facts(List)}; {@code ledger} sets the block's ledger flag. */
		public Builder facts(List<Fact> facts, boolean ledger) {
			JsonArray rows = new JsonArray();
			for (Fact f : facts) {
				JsonObject o = new JsonObject();
				if (f.lead() != null) o.add("lead", f.lead().toJson());
				o.add("key", f.key().toJson());
				o.add("value", f.value().toJson());
				put(o, "color", f.color());
				rows.add(o);
			}
			JsonObject b = block("facts");
			b.add("rows", rows);
			// Only written when set.
			if (ledger) b.addProperty("ledger", true);
			return this;
		}

		/** A time-series chart; see {@link Chart}. */
		public Builder chart(Chart c) {
			JsonObject b = block("chart");
			JsonArray values = new JsonArray();
			for (Double v : c.values()) {
				// JSON has no NaN or infinity, so these and nulls become null gaps while keeping
				// their index.
				if (v == null || v.isNaN() || v.isInfinite()) values.add(JsonNull.INSTANCE);
				else values.add((double) v);
			}
			b.add("values", values);
			if (c.tips() != null) {
				JsonArray tips = new JsonArray();
				// A missing tip becomes an empty string, so tips stay aligned with values by
				// index.
				for (PageText t : c.tips()) tips.add(t == null ? new JsonPrimitive("") : t.toJson());
				b.add("tips", tips);
			}
			// Always present, as an empty array when null.
			b.add("xLabels", labels(c.xLabels()));
			b.add("yLabels", labels(c.yLabels()));
			b.addProperty("height", c.height());
			put(b, "color", c.color());
			b.addProperty("fill", c.fill());
			return this;
		}

		/** A labelled integer input with an optional action button. @param min,max the bounds. */
		public Builder number(String name, PageText label, int value, int min, int max,
				PageText buttonText, String action, Map<String, String> params) {
			JsonObject b = block("number");
			b.addProperty("name", name);
			if (label != null) b.add("label", label.toJson());
			b.addProperty("value", value);
			b.addProperty("min", min);
			b.addProperty("max", max);
			// Same rule as products: the button is sent only when both text and action are given.
			if (buttonText != null && action != null) {
				JsonObject button = new JsonObject();
				button.add("text", buttonText.toJson());
				button.addProperty("action", action);
				button.add("params", Builder.params(params));
				b.add("button", button);
			}
			return this;
		}

		/**
		 * A reel block; see {@link Reel}. Throws {@link IllegalArgumentException} when the entries,
		 * winner, id, done target or done parameters are out of bounds.
		 */
		public Builder reel(Reel reel) {
			// Every check runs before block("reel"), so a rejected reel adds nothing to the page.
			List<ReelEntry> entries = reel.entries();
			if (entries == null || entries.isEmpty() || entries.size() > MAX_REEL_ENTRIES) {
				throw new IllegalArgumentException(
						"reel needs 1.." + MAX_REEL_ENTRIES + " entries, got " + (entries == null ? 0 : entries.size()));
			}
			if (reel.winner() < 0 || reel.winner() >= entries.size()) {
				throw new IllegalArgumentException("reel winner " + reel.winner() + " outside 0.." + (entries.size() - 1));
			}
			// A null id is allowed. A given id must have 1..MAX_REEL_ID characters.
			if (reel.id() != null && (reel.id().isEmpty() || reel.id().length() > MAX_REEL_ID)) {
				throw new IllegalArgumentException("reel id must be 1.." + MAX_REEL_ID + " characters");
			}
			if (reel.doneUrl() != null && reel.doneAction() != null) {
				throw new IllegalArgumentException("reel: doneUrl or doneAction, not both");
			}
			// Empty strings are rejected rather than treated as absent.
			if ((reel.doneUrl() != null && reel.doneUrl().isEmpty()) || (reel.doneAction() != null && reel.doneAction().isEmpty())) {
				throw new IllegalArgumentException("reel: empty doneUrl or doneAction");
			}
			if ((reel.doneUrl() != null || reel.doneAction() != null) && reel.id() == null) {
				throw new IllegalArgumentException("reel: done needs an id, or every reload spins and fires it again");
			}
			// A null map counts as no parameters.
			if (reel.doneParams() != null && reel.doneParams().size() > 16) {
				throw new IllegalArgumentException("reel: at most 16 done parameters");
			}
			JsonArray items = new JsonArray();
			for (int i = 0; i < entries.size(); i++) {
				ReelEntry e = entries.get(i);
				// A null entry is reported the same way as a missing name.
				if (e == null || e.name() == null) {
					throw new IllegalArgumentException("reel entry " + i + " has no name");
				}
				boolean hasItem = e.item() != null && !e.item().isEmpty();
				if (!hasItem && e.picture() == null) {
					throw new IllegalArgumentException("reel entry " + i + " has neither item nor picture");
				}
				// String.matches requires the whole string to match, so "#abcdef0" or "abcdef"
				// fail.
				if (e.color() != null && !e.color().matches("#[0-9a-fA-F]{6}")) {
					throw new IllegalArgumentException("reel entry " + i + ": colour must be #rrggbb, got " + e.color());
				}
				if (e.rarity() < 0 || e.rarity() > MAX_REEL_RARITY) throw new IllegalArgumentException("reel entry " + i + ": rarity 0.." + MAX_REEL_RARITY);
				JsonObject o = new JsonObject();
				if (hasItem) o.add("item", Page.stackJson(e.item()));
				if (e.picture() != null) o.add("picture", e.picture().toJson());
				o.add("name", e.name().toJson());
				put(o, "color", e.color());
				// Rarity 0 is left out.
				if (e.rarity() > 0) o.addProperty("rarity", e.rarity());
				items.add(o);
			}
			JsonObject b = block("reel");
			b.add("items", items);
			b.addProperty("winner", reel.winner());
			// Out-of-range durations are clamped, not rejected. For example, 500 becomes 1000 and
			// 20000 becomes 10000.
			b.addProperty("duration", Math.max(REEL_MIN_MS, Math.min(REEL_MAX_MS, reel.durationMs())));
			put(b, "id", reel.id());
			if (reel.doneUrl() != null || reel.doneAction() != null) {
				JsonObject done = new JsonObject();
				// Only one of url and action is set, as checked above.
				put(done, "url", reel.doneUrl());
				if (reel.doneAction() != null) {
					done.addProperty("action", reel.doneAction());
					// Params go only with an action and are always an object, possibly empty.
					done.add("params", params(reel.doneParams()));
				}
				b.add("done", done);
			}
			return this;
		}

		/**
		 * Null becomes an empty array. A null label inside the list is not allowed.
		 */
		private static JsonArray labels(List<Label> labels) {
			JsonArray arr = new JsonArray();
			if (labels != null) for (Label l : labels) {
				JsonObject o = new JsonObject();
				o.addProperty("at", l.at());
				o.add("text", l.text().toJson());
				arr.add(o);
			}
			return arr;
		}

		private static void putKeys(JsonObject search, List<SearchKey> keys) {
			// Null or empty key lists leave out "keys" entirely.
			if (keys == null || keys.isEmpty()) return;
			JsonArray arr = new JsonArray();
			for (SearchKey k : keys) {
				JsonObject o = new JsonObject();
				o.addProperty("prefix", k.prefix());
				o.addProperty("param", k.param());
				arr.add(o);
			}
			search.add("keys", arr);
		}

		/**
		 * Null values are left out instead of being written as JSON null.
		 */
		private static void put(JsonObject o, String key, String value) {
			if (value != null) o.addProperty(key, value);
		}

		/** Raw block, for block types this builder lacks. */
		public Builder raw(JsonObject block) {
			// Copied so that later changes to the caller's object do not alter the page.
			blocks.add(block.deepCopy());
			return this;
		}

		public Page build() {
			// Copied so that further calls on this builder do not change pages already built.
			return new Page(page.deepCopy());
		}

		private static JsonObject params(Map<String, String> params) {
			JsonObject o = new JsonObject();
			// Entries keep the map's iteration order.
			if (params != null) params.forEach(o::addProperty);
			return o;
		}
	}

	/** A tile's JSON object ({@code title} translatable; optional {@code icon} and {@code item}). */
	public static JsonObject tileJson(Tile t) {
		JsonObject o = new JsonObject();
		o.add("title", t.title().toJson());
		// Gson writes a null url as JSON null rather than leaving it out.
		o.addProperty("url", t.url());
		if (t.icon() != null) o.addProperty("icon", t.icon().toString());
		// An empty stack is left out.
		if (t.item() != null && !t.item().isEmpty()) o.add("item", Page.stackJson(t.item()));
		return o;
	}
}
