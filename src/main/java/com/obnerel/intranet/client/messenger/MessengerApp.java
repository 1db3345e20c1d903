package com.obnerel.intranet.client.messenger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.api.AppStyle;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;
import com.obnerel.intranet.client.web.WebPage;
import com.obnerel.intranet.compat.CalendarBridge;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * <p>The Messenger app: the latest {@code contacts} snapshot as a contact
 * list beside the open chat. Rows carry the peer's face; messages are
 * bubbles with a clock and a date divider between days; a message's
 * buttons hang under it, and its items render as slots. Notices pin to
 * the top of the chat. On a narrow surface it collapses to one pane.
 */
public final class MessengerApp implements OsApp {
    public static final String ID = "messenger";

    /** Fallback avatar fill, picked by a hash of the peer's key. */
    private static final int[] AVATAR_COLORS = {
            0xFF0F6CBD, 0xFF8764B8, 0xFF00897B, 0xFFC2185B,
            0xFFE07A00, 0xFF4F6BED, 0xFF2E7D32, 0xFF6D4C41,
    };

    private final OsContext os;
    private final MessengerClient client;

    /** The surface's fixed site theme, or null to follow the chip. */
    private final PageTheme fixed;
    /**
     * The terminal look, or null in the normal window. Decides the
     * chat-open footer, the list and bubble colors and the empty
     * chat's typewriter line.
     */
    private final AppStyle style;

    /**
     * The client version last parsed. -1 forces the first parse.
     */
    private int parsedVersion = -1;
    private final List<Contact> contacts = new ArrayList<>();
    private Chat chat;
    private int providers;

    private int listScroll;
    private int chatScroll;
    /** Identity of the listed chat, so the view bottoms out when it changes. */
    private String scrolledChat = "";

    private int[] themeBox = new int[4];
    private int[] listBox = new int[4];
    private int[] chatBox = new int[4];
    /** The clipped thread inside the chat pane, below the header and notice, above the footer. */
    private int[] threadBox = new int[4];
    /**
     * Whether the surface is too narrow for two panes. Then a single
     * pane shows the list first, a chat only once one is opened, with a
     * back button returning to the list.
     */
    private boolean narrow;
    private int[] backBox = new int[4];
    /** The notice's close button while it is on screen, else null. */
    private int[] noticeClose;

    private final List<Hit> contactHits = new ArrayList<>();
    private final List<Hit> buttonHits = new ArrayList<>();
    private final List<ItemHit> itemHits = new ArrayList<>();

    private record Contact(String m, String id, String name, Avatar avatar, String preview, long time, int unread) {}

    /** An avatar: an {@code item}, or a {@code picture}. */
    private record Avatar(ItemStack item, WebPage.Pic pic) {}

    /** A button on a message; {@code style} is {@code primary}/{@code danger}/empty. */
    private record Button(String text, String action, Map<String, String> params, boolean enabled, String style) {}

    private record Message(String side, String text, long time, String timeText,
                           List<ItemStack> items, List<Button> buttons) {}

    private record Chat(String m, String id, String name, Avatar avatar, String status, List<Message> messages) {}

    /**
     * The target is a Contact for list rows and a Button for message buttons. mouseClicked tells
     * them apart by type.
     */
    private record Hit(int[] box, Object target) {}

    private record ItemHit(int[] box, ItemStack stack) {}

    public MessengerApp(OsContext os) {
        this(os, MessengerClient.general(), null);
    }

    public MessengerApp(OsContext os, MessengerClient client, PageTheme fixed) {
        this(os, client, fixed, null);
    }

    public MessengerApp(OsContext os, MessengerClient client, PageTheme fixed, AppStyle style) {
        this.os = os;
        this.client = client;
        this.fixed = fixed;
        this.style = style;
    }

    @Override public String id() {
        return ID;
    }

    @Override public String title() {
        return I18n.get("intranet.app.messenger");
    }

    @Override public ResourceLocation icon() {
        return OsApps.iconTexture(ID);
    }

    @Override public int background() {
        return theme().bg();
    }

    private PageTheme theme() {
        return fixed != null ? fixed : SiteThemes.theme("");
    }

    /** The contact column's shade: the computed look, else a touch lifted dark / sunken light. */
    private int listColor(PageTheme t) {
        return style != null ? style.surface() : (t.dark() ? 0xFF202020 : 0xFFF7F7F7);
    }

    private static String text(PageText t) {
        return t == null ? "" : WebPage.text(t.toJson());
    }

    /** The reserved chat footer strip's height, 0 without one. */
    private int footerH(Ui ui) {
        return style != null && !text(style.chatFooter()).isEmpty() ? ui.px(30f) : 0;
    }

    /** The footer line, centred across the chat pane. */
    private void drawFooter(Ui ui, int x0, int y1, int x1) {
        int h = footerH(ui);
        if (h == 0) return;
        // The footer text is fitted with px(12) of margin on each side.
        String f = ui.fit(text(style.chatFooter()), (x1 - x0) - ui.px(24f));
        ui.text(f, (x0 + x1 - ui.textWidth(f)) / 2f,
                ui.textTop(y1 - h / 2f), style.muted());
    }

    /**
     * The contact list's width on the canvas, or 0 when too narrow for
     * two panes. The pane is 40%, clamped so a wide surface doesn't
     * swallow the chat.
     */
    private static int listWidth(Ui ui, int width) {
        // Below px(600) there is one pane.
        if (width < ui.px(600)) return 0;
        // At width 700 the list is 280; at 1000 it is clamped to 320.
        return Math.max(ui.px(220), Math.min(ui.px(320), Math.round(width * 0.4f)));
    }

    @Override public int navColor() {
        PageTheme t = theme();
        // On the one-pane list the bar belongs to the list column, not
        // the page — so it takes that shade and reads as the same panel.
        return narrow && client.selectedContact().isEmpty() ? listColor(t) : t.bg();
    }

    @Override
    public void renderBelow(Ui ui, int x0, int y0, int x1, int y1) {
        // The pane plates, sized to this frame's canvas.
        PageTheme t = theme();
        int lw = listWidth(ui, x1 - x0);
        if (lw == 0) {
            // A one-pane surface gets a single plate in the nav bar's color, so the list view and
            // the bar read as one panel.
            ui.g.fill(x0, y0, x1, y1, navColor());
            return;
        }
        ui.g.fill(x0, y0, x0 + lw, y1, listColor(t));
        // A 1 px line divides the panes; the chat starts one pixel further right.
        ui.g.fill(x0 + lw, y0, x0 + lw + 1, y1, t.line());
        ui.g.fill(x0 + lw + 1, y0, x1, y1, t.bg());
    }

    @Override
    public void closed() {
        // Closing the app deselects the chat.
        client.select(null, null);
    }

    /** Rebuilds the contact list and chat from a fresh snapshot. */
    private void parse() {
        // Parsing is skipped until the client reports a new version. Starting at -1 makes the
        // first render parse, unless the client's version is itself -1.
        if (parsedVersion == client.version()) return;
        parsedVersion = client.version();
        JsonObject d = client.data();

        providers = d.has("providers") ? d.get("providers").getAsInt() : 0;

        contacts.clear();
        if (d.has("contacts") && d.get("contacts").isJsonArray()) {
            for (JsonElement e : d.getAsJsonArray("contacts")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                contacts.add(new Contact(str(o, "m"), str(o, "id"), WebPage.text(o.get("name")),
                        avatar(o.get("avatar")), o.has("preview") ? WebPage.text(o.get("preview")) : "",
                        num(o, "time"), (int) num(o, "unread")));
            }
        }

        JsonObject c = client.chat();
        // The chat is rebuilt from nothing each version. When the client has no chat, it stays
        // null and the pane shows the empty state.
        chat = null;
        if (c != null) {
            List<Message> messages = new ArrayList<>();
            if (c.has("messages") && c.get("messages").isJsonArray()) {
                for (JsonElement e : c.getAsJsonArray("messages")) {
                    if (e.isJsonObject()) messages.add(message(e.getAsJsonObject()));
                }
            }
            // The message list is copied to an immutable list; the records are shared with layout
            // and press.
            chat = new Chat(str(c, "m"), str(c, "id"), WebPage.text(c.get("name")),
                    avatar(c.get("avatar")), c.has("status") ? WebPage.text(c.get("status")) : "",
                    List.copyOf(messages));
            // Only a change of messenger or contact resets the scroll, so a refreshed snapshot of
            // the same chat keeps the reader's place. Scroll 0 is the newest message.
            String key = chat.m() + "|" + chat.id();
            if (!key.equals(scrolledChat)) {
                scrolledChat = key;
                chatScroll = 0;
            }
        }
    }

    private static Message message(JsonObject o) {
        List<ItemStack> items = new ArrayList<>();
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                ItemStack s = WebPage.stack(e);
                // Empty stacks are dropped, so they take no slot and no width.
                if (!s.isEmpty()) items.add(s);
            }
        }
        List<Button> buttons = new ArrayList<>();
        if (o.has("buttons") && o.get("buttons").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("buttons")) {
                if (!e.isJsonObject()) continue;
                JsonObject b = e.getAsJsonObject();
                Map<String, String> params = new LinkedHashMap<>();
                if (b.has("params") && b.get("params").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> p : b.getAsJsonObject("params").entrySet()) {
                        // Only primitive params are kept, as their string form. Nested objects and
                        // arrays are dropped, and insertion order is preserved.
                        if (p.getValue().isJsonPrimitive()) params.put(p.getKey(), p.getValue().getAsString());
                    }
                }
                buttons.add(new Button(WebPage.text(b.get("text")), str(b, "action"), params,
                        !b.has("enabled") || b.get("enabled").getAsBoolean(), str(b, "style")));
            }
        }
        return new Message(str(o, "side"), WebPage.text(o.get("text")), num(o, "time"),
                o.has("timeText") ? WebPage.text(o.get("timeText")) : null, items, buttons);
    }

    /** {@code {"item":…}} or {@code {"picture":…}}; anything else is no face at all. */
    private static Avatar avatar(JsonElement e) {
        // A missing or non-object avatar is null, which draws the initial.
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        // item is EMPTY rather than null, so item().isEmpty() can be called on any built Avatar.
        // pic may be null.
        ItemStack item = o.has("item") ? WebPage.stack(o.get("item")) : ItemStack.EMPTY;
        WebPage.Pic pic = o.has("picture") ? WebPage.Pic.of(o.get("picture")) : null;
        return new Avatar(item, pic);
    }

    private static String str(JsonObject o, String key) {
        // Missing or non-primitive values become "". Because of that, the style switches and
        // equals checks never see null.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        // A non-numeric string makes getAsLong throw NumberFormatException, which reads as 0 like
        // a missing key.
        try {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    //  Minecraft time
    // ------------------------------------------------------------------

    private static long nowTicks() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : level.getDayTime();
    }

    /** The day a tick-time falls on; days change at midnight. */
    private static long day(long t) {
        // A MC day runs from its sunrise, so midnight is 18000 ticks in.
        return Math.floorDiv(t + 6000, 24000);
    }

    /** {@code t} as a clock: 0 is 06:00. */
    static String clock(long t) {
        // floorMod keeps m in 0..23999 even for negative t. Examples: t 0 gives m 6000, "06:00"; t
        // 18000 gives m 0, "00:00"; t 12500 gives m 18500, "18:30", since 500 * 60 / 1000 is 30.
        long m = Math.floorMod(t + 6000, 24000);
        // Each in-game hour is 1000 ticks, and a minute is 1000/60 ticks. Integer division
        // truncates, so 16.67 ticks round down to minute 0.
        return "%02d:%02d".formatted(m / 1000, (m % 1000) * 60 / 1000);
    }

    /**
     * The date shown for a day: "Today", "Yesterday", or the world's
     * date, formatted through the same key the web surfaces use.
     */
    static String dayLabel(long t) {
        // With no level loaded nowTicks is 0, so today is day 0.
        long today = day(nowTicks());
        long d = day(t);
        if (d == today) return I18n.get("intranet.messenger.today");
        if (d == today - 1) return I18n.get("intranet.messenger.yesterday");

        // Count back from the calendar's date for today; without one,
        // count from a fixed anchor date.
        LocalDate now = CalendarBridge.today(Minecraft.getInstance().level);
        // With a calendar, a day three before today is now minus 3. Without one, the date is the
        // anchor plus the absolute day index, not counted back from today.
        LocalDate date = now != null
                ? now.minusDays(today - d)
                : LocalDate.of(2026, 1, 1).plusDays(d);
        // The pattern comes from a translation, and an invalid one throws
        // IllegalArgumentException. The ISO form of the date is shown instead.
        try {
            return date.format(DateTimeFormatter.ofPattern(I18n.get("intranet.os.date_format")));
        } catch (IllegalArgumentException e) {
            return date.toString();
        }
    }

    /** A contact's timestamp for the list: the clock today, the date before. */
    private static String listTime(long t) {
        return day(t) == day(nowTicks()) ? clock(t) : dayLabel(t);
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    @Override
    public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
        // Hit lists and boxes are rebuilt on every draw. Clicks and tooltips use only what this
        // frame drew.
        client.markShown();
        parse();
        PageTheme t = theme();
        contactHits.clear();
        buttonHits.clear();
        itemHits.clear();
        noticeClose = null;

        ui.g.fill(x0, y0, x1, y1, t.bg());

        int listW = listWidth(ui, x1 - x0);
        // narrow is remembered for navColor, which runs outside render.
        narrow = listW == 0;
        // Cleared like the rest: last frame's boxes must not catch
        // clicks for panes this frame doesn't draw.
        listBox = new int[4];
        chatBox = new int[4];
        backBox = new int[4];
        themeBox = new int[4];

        if (narrow) {
            // One pane: the list until a contact is opened, then its
            // chat with a back button.
            if (client.selectedContact().isEmpty()) {
                ui.g.fill(x0, y0, x1, y1, listColor(t));
                drawList(ui, t, x0, y0, x1, y1);
            } else {
                drawChat(ui, t, x0, y0, x1, y1);
            }
            return;
        }

        int lx1 = x0 + listW;
        ui.g.fill(x0, y0, lx1, y1, listColor(t));
        ui.g.fill(lx1, y0, lx1 + 1, y1, t.line());
        drawList(ui, t, x0, y0, lx1, y1);
        drawChat(ui, t, lx1 + 1, y0, x1, y1);
    }

    // ------------------------------------------------------------------
    //  The contact list
    // ------------------------------------------------------------------

    private void drawList(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        int p = ui.p;
        int headH = ui.px(56);
        float hcy = y0 + headH / 2f;
        ui.bold(I18n.get("intranet.messenger.chats"), x0 + ui.px(16), ui.textTop(hcy, p + 1),
                style != null ? style.accent() : t.text(), p + 1);

        // The theme toggle; a surface with a fixed theme draws none.
        int bw = ui.px(36), bh = ui.px(32);
        if (fixed == null) {
            themeBox = new int[]{x1 - ui.px(10) - bw, Math.round(hcy - bh / 2f),
                    x1 - ui.px(10), Math.round(hcy + bh / 2f)};
            if (ui.hover(themeBox)) ui.rect(themeBox, ui.px(4), t.cardHover());
            // The icon shows what a click does: a dark theme offers the
            // sun, a light one the moon.
            int is = ui.px(16);
            ui.icon(t.dark() ? "sun" : "moon",
                    themeBox[0] + (bw - is) / 2f, hcy - is / 2f, is, t.text());
        } else {
            themeBox = new int[4];
        }

        int top = y0 + headH;
        String hintText = client.hint();
        if (hintText != null && !hintText.isEmpty()) {
            List<FormattedCharSequence> lines = ui.font.split(Component.literal(hintText),
                    Math.max(1, (x1 - x0 - ui.px(44)) / p));
            // A line is 11 units of the font scaled by p, plus px(16) of padding.
            int hh = lines.size() * 11 * p + ui.px(16);
            int[] hb = {x0 + ui.px(8), top, x1 - ui.px(8), top + hh};
            ui.rect(hb, ui.px(6), t.noticeBg("warning"));
            ui.rect(hb[0], hb[1], hb[0] + ui.px(4), hb[3], ui.px(2), t.noticeAccent("warning"));
            int ly = hb[1] + ui.px(8);
            for (FormattedCharSequence line : lines) {
                ui.line(line, hb[0] + ui.px(16), ly, t.text(), p);
                ly += 11 * p;
            }
            // The list starts px(6) below the hint, and listBox follows it, so clicks and
            // scrolling skip the hint.
            top = hb[3] + ui.px(6);
        }
        listBox = new int[]{x0, top, x1, y1};

        // Rows are fixed-height; long previews are truncated.
        int rowH = ui.px(68);
        int total = contacts.size() * rowH;
        int view = y1 - listBox[1];
        // The list clamps the same way as the chat, so a shrinking list or a taller view pulls the
        // scroll back into range.
        listScroll = Math.max(0, Math.min(listScroll, total - view));

        if (contacts.isEmpty()) {
            String hint = I18n.get(providers == 0 ? "intranet.messenger.list.no_apps"
                    : "intranet.messenger.list.empty");
            int y = listBox[1] + ui.px(16);
            for (FormattedCharSequence line : ui.font.split(Component.literal(hint),
                    Math.max(1, (x1 - x0 - ui.px(32)) / p))) {
                ui.line(line, x0 + ui.px(16), y, t.muted(), p);
                y += 11 * p;
            }
            return;
        }

        ui.clip(listBox[0], listBox[1], listBox[2], listBox[3]);
        String selM = client.selectedMessenger();
        String selId = client.selectedContact();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = contacts.get(i);
            int ry = listBox[1] + i * rowH - listScroll;
            // Rows wholly outside the view are skipped, and they register no hit box.
            if (ry + rowH < listBox[1] || ry > y1) continue;

            int[] box = {x0 + ui.px(6), ry + ui.px(2), x1 - ui.px(6), ry + rowH - ui.px(2)};
            contactHits.add(new Hit(box, c));
            // A row is selected only when both its m and id match the client's selection.
            boolean selected = c.m().equals(selM) && c.id().equals(selId);
            if (style != null) {
                // A marked row with an accent edge, not a pill.
                if (selected) {
                    ui.g.fill(box[0], box[1], box[2], box[3],
                            PageTheme.mix(style.surface(), style.accent(), 0.10f));
                    ui.g.fill(box[0], box[1], box[0] + Math.max(2, ui.px(3)), box[3], style.accent());
                } else if (ui.hover(box)) {
                    ui.g.fill(box[0], box[1], box[2], box[3],
                            PageTheme.mix(style.surface(), style.accent(), 0.05f));
                }
            } else if (selected) {
                ui.rect(box, ui.px(6), t.dark() ? 0xFF2F3A44 : 0xFFE1ECF7);
                ui.rect(box[0], box[1] + ui.px(18), box[0] + ui.px(3), box[3] - ui.px(18),
                        ui.px(1.5f), t.primary());
            } else if (ui.hover(box)) {
                ui.rect(box, ui.px(6), t.dark() ? 0xFF2A2A2A : 0xFFEDEDED);
            }

            int as = ui.px(44);
            float cy = (box[1] + box[3]) / 2f;
            avatar(ui, t, c.avatar(), c.m() + c.id(), c.name(),
                    box[0] + ui.px(10), Math.round(cy - as / 2f), as);

            int tx = box[0] + ui.px(10) + as + ui.px(12);
            int right = box[2] - ui.px(10);
            String time = listTime(c.time());
            int tw = ui.textWidth(time);
            // The name width leaves room for the time and px(8) of spacing.
            int nameW = right - tx - tw - ui.px(8);
            float line1 = cy - ui.px(10);
            float line2 = cy + ui.px(11);
            ui.bold(ui.fitBold(c.name(), nameW, p), tx, ui.textTop(line1), t.text(), p);
            ui.text(time, right - tw, ui.textTop(line1),
                    c.unread() > 0 ? t.primary() : t.muted());

            int badgeW = 0;
            // The badge reports its width, so the preview is shortened to end before it.
            if (c.unread() > 0) badgeW = badge(ui, t, c.unread(), right, line2);
            String preview = ui.fit(c.preview().replace('\n', ' '),
                    right - tx - badgeW - ui.px(6));
            ui.text(preview, tx, ui.textTop(line2),
                    c.unread() > 0 ? t.text() : t.muted());
        }
        ui.unclip();

        if (total > view) scrollbar(ui, t, x1 - ui.px(4), listBox[1], listBox[3], view, total, listScroll);
    }

    /** The unread badge, right-aligned to {@code right}; its width in pixels. */
    private static int badge(Ui ui, PageTheme t, int n, int right, float cy) {
        // Counts above 99 show "99+" to keep the badge short.
        String s = n > 99 ? "99+" : String.valueOf(n);
        int h = ui.px(20);
        // The badge is never narrower than it is tall, so one digit gives a circle.
        int w = Math.max(h, ui.textWidth(s) + ui.px(12));
        ui.rect(right - w, Math.round(cy - h / 2f), right, Math.round(cy + h / 2f),
                h / 2f, t.primary());
        ui.text(s, right - w + (w - ui.textWidth(s)) / 2f, ui.textTop(cy), t.onPrimary());
        return w;
    }

    private static void scrollbar(Ui ui, PageTheme t, int x, int y0, int y1, int view, int total, int scroll) {
        int h = y1 - y0;
        // The thumb is proportional but at least px(24). With h 300, view 300 and total 600 it is
        // 150.
        int bar = Math.max(ui.px(24), h * view / Math.max(1, total));
        int max = total - view;
        // At scroll 0 the thumb is at the top, and at scroll max it ends at y1. The max <= 0 guard
        // avoids dividing by zero.
        int by = y0 + (max <= 0 ? 0 : (h - bar) * scroll / max);
        ui.rect(x, by, x + ui.px(3), by + bar, ui.px(1.5f), t.scrollbar());
    }

    /** A face: the peer's item or picture when it has one, a tinted initial when not. */
    private void avatar(Ui ui, PageTheme t, Avatar a, String key, String name, int x, int y, int s) {
        if (style != null) {
            // A square plate: firm edge, faint inner sheet; the item or
            // picture sits in the well, and only a peer with no face at
            // all gets its bold initial.
            ui.g.fill(x, y, x + s, y + s, style.line());
            ui.g.fill(x + 1, y + 1, x + s - 1, y + s - 1,
                    PageTheme.mix(style.background(), style.accent(), 0.05f));
            // Precedence is picture, then item, then initial. An avatar with both shows only the
            // picture.
            if (a != null && a.pic() != null && a.pic().present()) {
                int inset = Math.round(s * 0.10f);
                int[] fit = a.pic().fit(s - 2 * inset, s - 2 * inset);
                float px0 = x + (s - fit[0]) / 2f;
                float py0 = y + (s - fit[1]) / 2f;
                a.pic().draw(ui, px0, py0, px0 + fit[0], py0 + fit[1], 0);
            } else if (a != null && !a.item().isEmpty()) {
                float is = s * 0.62f;
                ui.item(a.item(), x + (s - is) / 2f, y + (s - is) / 2f, is);
            } else {
                // The initial is one code point, so a character outside the basic plane is not cut
                // in half. A blank name shows "?".
                String initial = name.isBlank() ? "?"
                        : name.strip().substring(0, name.strip().offsetByCodePoints(0, 1))
                                .toUpperCase(Locale.ROOT);
                // The initial scales with the face: size 44 gives scale 2, size 22 gives 1, and
                // never below 1.
                int scale = Math.max(1, Math.round(s / 22f));
                int w = ui.boldWidth(initial, scale);
                ui.bold(initial, x + (s - w) / 2f, ui.textTop(y + s / 2f, scale),
                        style.accent(), scale);
            }
            return;
        }

        if (a != null && a.pic() != null && a.pic().present()) {
            // A picture sits on a round plate in the theme's colors.
            ui.rect(x, y, x + s, y + s, s / 2f, t.dark() ? 0xFF3A3A3A : 0xFFE6E6E6);
            int inset = Math.round(s * 0.12f);
            int[] fit = a.pic().fit(s - 2 * inset, s - 2 * inset);
            float px = x + (s - fit[0]) / 2f;
            float py = y + (s - fit[1]) / 2f;
            a.pic().draw(ui, px, py, px + fit[0], py + fit[1], 0);
            return;
        }
        if (a != null && !a.item().isEmpty()) {
            ui.rect(x, y, x + s, y + s, s / 2f, t.dark() ? 0xFF3A3A3A : 0xFFE6E6E6);
            float is = s * 0.62f;
            ui.item(a.item(), x + (s - is) / 2f, y + (s - is) / 2f, is);
            return;
        }
        // floorMod keeps a negative hashCode inside 0..7. The same messenger and id key always
        // gets the same fill.
        int color = AVATAR_COLORS[Math.floorMod(key.hashCode(), AVATAR_COLORS.length)];
        ui.rect(x, y, x + s, y + s, s / 2f, color);
        String initial = name.isBlank() ? "?"
                : name.strip().substring(0, name.strip().offsetByCodePoints(0, 1))
                        .toUpperCase(Locale.ROOT);
        int scale = Math.max(1, Math.round(s / 22f));
        int w = ui.boldWidth(initial, scale);
        ui.bold(initial, x + (s - w) / 2f, ui.textTop(y + s / 2f, scale), 0xFFFFFFFF, scale);
    }

    // ------------------------------------------------------------------
    //  The open chat
    // ------------------------------------------------------------------

    private void drawChat(Ui ui, PageTheme t, int x0, int y0, int x1, int y1) {
        int p = ui.p;
        chatBox = new int[]{x0, y0, x1, y1};

        // The footer strip is reserved at the bottom; everything
        // vertical works above it.
        drawFooter(ui, x0, y1, x1);
        // The footer is drawn against the full pane first, then y1 shrinks so the thread and empty
        // view stay above it.
        y1 -= footerH(ui);

        String selId = client.selectedContact();
        // A selection whose chat hasn't arrived yet shows the loading state.
        if (selId.isEmpty() || chat == null) {
            empty(ui, t, x0, y0, x1, y1, selId.isEmpty());
            // Backing out also works with no chat shown yet (e.g. while
            // loading).
            if (narrow) backButton(ui, t, x0, y0 + ui.px(30));
            return;
        }

        // Header: [‹] face, name, and the status line when the body
        // reported one.
        int headH = ui.px(60);
        float hcy = y0 + headH / 2f;
        int as = ui.px(40);
        int ax = x0 + ui.px(16);
        // The back button returns its right edge, so the face starts px(4) past it.
        if (narrow) ax = backButton(ui, t, x0, hcy) + ui.px(4);
        avatar(ui, t, chat.avatar(), chat.m() + chat.id(), chat.name(), ax, Math.round(hcy - as / 2f), as);

        int tx = ax + as + ui.px(12);
        int tw = x1 - tx - ui.px(16);
        int nameColor = style != null ? style.accent() : t.text();
        if (chat.status().isEmpty()) {
            ui.bold(ui.fitBold(chat.name(), tw, p), tx, ui.textTop(hcy),
                    nameColor, p);
        } else {
            ui.bold(ui.fitBold(chat.name(), tw, p), tx, ui.textTop(hcy - ui.px(9)),
                    nameColor, p);
            ui.text(ui.fit(chat.status(), tw), tx, ui.textTop(hcy + ui.px(10)),
                    t.muted());
        }
        ui.g.fill(x0, y0 + headH - 1, x1, y0 + headH, t.line());

        int top = y0 + headH;

        // The notice pins below the header and never scrolls away.
        int pad = ui.px(20);
        top = drawNotice(ui, t, x0 + pad, top, x1 - pad);

        int bottom = y1;
        int areaW = x1 - x0;
        List<Laid> laid = layout(ui, chat.messages(), areaW - 2 * pad);
        int total = ui.px(12);
        for (Laid l : laid) total += l.h;
        int view = bottom - top;
        // The upper bound is applied before the lower one. When total is below view, total - view
        // is negative and the max clamps scroll to 0.
        chatScroll = Math.max(0, Math.min(chatScroll, total - view));

        // Bottom-anchored: the newest message sits at the bottom edge,
        // and scrolling moves back through history.
        int y = bottom - total + chatScroll + ui.px(4);
        // A thread shorter than the view is drawn from the top instead, so a few messages don't
        // float at the bottom of an empty pane.
        if (total < view) y = top + ui.px(8);

        threadBox = new int[]{x0, top, x1, bottom};
        ui.clip(x0, top, x1, bottom);
        boolean busy = client.busy();
        for (Laid l : laid) {
            if (y + l.h >= top && y <= bottom) drawLaid(ui, t, l, x0 + pad, x1 - pad, y, busy);
            y += l.h;
        }
        ui.unclip();

        // chatScroll counts up from the newest message, while the scrollbar measures down from the
        // oldest, so it is passed total - view - chatScroll. At chatScroll 0 the thumb sits at the
        // bottom.
        if (total > view) scrollbar(ui, t, x1 - ui.px(5), top, bottom, view, total, total - view - chatScroll);
    }

    /**
     * The single pane's button back to the list, beside the header.
     * Returns the x it ends at, so the face lands clear of it.
     */
    private int backButton(Ui ui, PageTheme t, int x0, float cy) {
        int bw = ui.px(36), bh = ui.px(32);
        backBox = new int[]{x0 + ui.px(6), Math.round(cy - bh / 2f),
                x0 + ui.px(6) + bw, Math.round(cy + bh / 2f)};
        if (ui.hover(backBox)) ui.rect(backBox, ui.px(4), t.cardHover());
        int is = ui.px(16);
        ui.icon("back", backBox[0] + (bw - is) / 2f, cy - is / 2f, is, t.text());
        return backBox[2];
    }

    private void empty(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, boolean nothingSelected) {
        int p = ui.p;

        // Under the styled look, an empty chat with contacts to pick is
        // a single line with a blinking caret.
        if (style != null && nothingSelected && !contacts.isEmpty()
                && !text(style.emptyChat()).isEmpty()) {
            int scale = p + 1;
            String cursor = "_";
            // Room for the caret is reserved, so blinking doesn't shift the line.
            String line = ui.fit(text(style.emptyChat()),
                    (x1 - x0) - ui.px(48) - ui.textWidth(cursor, scale), scale);
            int w = ui.textWidth(line + cursor, scale);
            float x = (x0 + x1 - w) / 2f;
            float ty = ui.textTop((y0 + y1) / 2f, scale);
            ui.text(line, x, ty, style.accent(), false, scale);
            // The caret shows and hides on alternate 530 ms periods of the wall clock.
            if (System.currentTimeMillis() / 530 % 2 == 0) {
                ui.text(cursor, x + ui.textWidth(line, scale), ty, style.accent(), false, scale);
            }
            return;
        }

        // A selected chat that isn't there yet is loading; otherwise the
        // message depends on whether any providers or contacts exist.
        String head;
        String text;
        if (!nothingSelected) {
            head = I18n.get("intranet.messenger.loading");
            text = "";
        } else if (providers == 0) {
            head = I18n.get("intranet.messenger.empty.no_apps.head");
            text = I18n.get("intranet.messenger.empty.no_apps.text");
        } else if (contacts.isEmpty()) {
            head = I18n.get("intranet.messenger.empty.none.head");
            text = I18n.get("intranet.messenger.empty.none.text");
        } else {
            head = I18n.get("intranet.messenger.empty.select.head");
            text = I18n.get("intranet.messenger.empty.select.text");
        }

        float cx = (x0 + x1) / 2f;
        int is = ui.px(72);
        int width = Math.min(x1 - x0 - ui.px(48), ui.px(380));
        // The loading state has a head only, with no body lines.
        List<FormattedCharSequence> lines = text.isEmpty() ? List.of()
                : ui.font.split(Component.literal(text), Math.max(1, width / p));
        int h = is + ui.px(20) + 11 * p
                + (lines.isEmpty() ? 0 : ui.px(8) + lines.size() * 11 * p);
        float y = (y0 + y1) / 2f - h / 2f;

        // The icon is drawn only before anything is selected, and not under the styled look. Its
        // height is still counted, so the text lands in the same place.
        if (nothingSelected && style == null) {
            // The app's icon above the text; its space is kept either way.
            ui.icon("messenger", cx - is / 2f, y, is, 0xFFFFFFFF);
        }
        y += is + ui.px(20);

        int hw = ui.boldWidth(head, p);
        ui.bold(head, cx - hw / 2f, y, style != null ? style.accent() : t.text(), p);
        y += 11 * p + ui.px(8);
        for (FormattedCharSequence line : lines) {
            ui.line(line, cx - ui.font.width(line) * p / 2f, y, t.muted(), p);
            y += 11 * p;
        }
    }

    /** One chat line, ready to draw: a bubble with its lines, or a divider. */
    private static final class Laid {
        String day;                      // date divider, when non-null
        Message msg;
        List<FormattedCharSequence> lines = List.of();
        int bubbleW, bubbleH, buttonsH;
        boolean buttonRow;               // short labels laid side by side
        int h;
    }

    private static int itemSize(Ui ui) {
        return ui.px(46);
    }

    private static int buttonH(Ui ui) {
        return ui.px(32);
    }

    /**
     * Lays the thread out at {@code width}: date dividers, system notes
     * and message bubbles. Laying out measures glyphs, so this is frame
     * work for the visible chat only.
     */
    private List<Laid> layout(Ui ui, List<Message> messages, int width) {
        int p = ui.p;
        int lineH = 11 * p;
        int bp = ui.px(12);
        // Bubbles are at most 72% of the column and never over px(560). At width 500 that is 360.
        int maxW = Math.min(Math.round(width * 0.72f), ui.px(560));
        List<Laid> out = new ArrayList<>();

        // No real day index equals Long.MIN_VALUE, so the first message always opens with a
        // divider.
        long lastDay = Long.MIN_VALUE;
        for (Message m : messages) {
            long d = day(m.time());
            // Messages are taken in the given order. A divider appears whenever the day differs
            // from the previous message, so a day that comes back later gets another divider.
            if (d != lastDay) {
                lastDay = d;
                Laid sep = new Laid();
                sep.day = dayLabel(m.time());
                sep.h = ui.px(40);
                out.add(sep);
            }

            Laid l = new Laid();
            l.msg = m;

            if (m.side().equals("system")) {
                // System notes: centered in the column, up to 80% of its
                // width.
                int w = Math.round(width * 0.80f);
                // Wrap width is in unscaled font units, hence the division by p. The max keeps it
                // at least 1 on a very narrow column.
                l.lines = ui.font.split(Component.literal(m.text()), Math.max(1, (w - 2 * bp) / p));
                int tw = 0;
                for (FormattedCharSequence s : l.lines) tw = Math.max(tw, ui.font.width(s) * p);
                l.bubbleW = tw + 2 * bp;
                l.bubbleH = l.lines.size() * lineH + ui.px(12);
                l.h = l.bubbleH + ui.px(12);
                out.add(l);
                continue;
            }

            // Under the styled look the sender's own words carry a ">"
            // prefix; the wrap is measured on what is drawn.
            String body = style != null && m.side().equals("out") && !m.text().isEmpty()
                    ? "> " + m.text() : m.text();
            l.lines = body.isEmpty() ? List.<FormattedCharSequence>of()
                    : ui.font.split(Component.literal(body), Math.max(1, (maxW - 2 * bp) / p));
            int w = 0;
            for (FormattedCharSequence s : l.lines) w = Math.max(w, ui.font.width(s) * p);
            int timeW = ui.textWidth(timeText(m));
            int is = itemSize(ui);
            // Items sit side by side with px(6) between them. Three items take 3 × (46 + 6) - 6 in
            // px units.
            int itemsW = m.items().isEmpty() ? 0 : m.items().size() * (is + ui.px(6)) - ui.px(6);
            w = Math.max(Math.max(w, timeW), itemsW);

            int buttonsNatural = 0;
            for (Button b : m.buttons()) {
                // Natural width of one button: its label, px(28) of padding and a px(6) gap.
                // drawLaid measures the same label plus px(28).
                buttonsNatural += ui.textWidth(b.text()) + ui.px(28) + ui.px(6);
            }
            // A bubble is at least px(80) wide and never wider than maxW, even when the time or
            // items would need more.
            l.bubbleW = Math.min(maxW, Math.max(w + 2 * bp, ui.px(80)));
            // Each natural width includes a trailing gap, so one gap is removed before testing
            // against maxW. A row that doesn't fit falls back to one full-width button per line.
            l.buttonRow = buttonsNatural - ui.px(6) <= maxW;
            if (!m.buttons().isEmpty() && l.buttonRow) {
                l.bubbleW = Math.min(maxW, Math.max(l.bubbleW, buttonsNatural - ui.px(6)));
            }

            // Bubble height, top to bottom: top padding, text lines, an optional item row with its
            // gap, then a px(4) gap, the time line and px(8) of bottom padding. drawLaid places
            // the time from by1 using the same figures.
            l.bubbleH = bp + l.lines.size() * lineH
                    + (m.items().isEmpty() ? 0 : ui.px(6) + is)
                    + ui.px(4) + lineH + ui.px(8);
            if (!m.buttons().isEmpty()) {
                int rows = l.buttonRow ? 1 : m.buttons().size();
                // Stacked rows share gaps. With 2 rows the height is px(6) + 2 × (32 + 6) - 6 in
                // px units.
                l.buttonsH = ui.px(6) + rows * (buttonH(ui) + ui.px(6)) - ui.px(6);
            }
            // The layout height covers bubble, buttons and px(10) of spacing; the draw loop
            // advances y by exactly this.
            l.h = l.bubbleH + l.buttonsH + ui.px(10);
            out.add(l);
        }
        return out;
    }

    /** The timestamp a message shows: the body's own, else the world's clock. */
    private static String timeText(Message m) {
        return m.timeText() != null ? m.timeText() : clock(m.time());
    }

    private void drawLaid(Ui ui, PageTheme t, Laid l, int x0, int x1, int y, boolean busy) {
        int p = ui.p;
        int lineH = 11 * p;
        int bp = ui.px(12);

        if (l.day != null && style != null) {
            // Under the styled look the day divider is a bracketed,
            // unframed label.
            String d = "[ " + l.day.toLowerCase(Locale.ROOT) + " ]";
            ui.text(d, (x0 + x1 - ui.textWidth(d)) / 2f,
                    ui.textTop(y + l.h / 2f), style.muted());
            return;
        }
        if (l.day != null) {
            float cy = y + l.h / 2f;
            int w = ui.textWidth(l.day) + ui.px(20);
            float cx = (x0 + x1) / 2f;
            ui.rect(Math.round(cx - w / 2f), Math.round(cy - ui.px(11)),
                    Math.round(cx + w / 2f), Math.round(cy + ui.px(11)),
                    ui.px(11), t.dark() ? 0xFF2C2C2C : 0xFFEDEDED);
            ui.text(l.day, cx - ui.textWidth(l.day) / 2f, ui.textTop(cy), t.muted());
            return;
        }

        Message m = l.msg;
        if (m.side().equals("system")) {
            float cx = (x0 + x1) / 2f;
            int bx0 = Math.round(cx - l.bubbleW / 2f);
            int by0 = y + ui.px(6);
            if (style != null) {
                // Under the styled look a system note is a hairline box.
                ui.outline(bx0, by0, bx0 + l.bubbleW, by0 + l.bubbleH, 0, 1, style.line());
            } else {
                ui.rect(bx0, by0, bx0 + l.bubbleW, by0 + l.bubbleH,
                        ui.px(8), t.dark() ? 0xFF2A2A2A : 0xFFF0F0F0);
            }
            int ly = by0 + ui.px(6) + p;
            for (FormattedCharSequence s : l.lines) {
                ui.line(s, cx - ui.font.width(s) * p / 2f, ly, t.muted(), p);
                ly += lineH;
            }
            return;
        }

        boolean out = m.side().equals("out");
        int bx0 = out ? x1 - l.bubbleW : x0;
        int bx1 = bx0 + l.bubbleW;
        int by0 = y + ui.px(4);
        int by1 = by0 + l.bubbleH;

        // Our own bubbles use the site accent, theirs a card fill.
        int bg = out ? t.primary() : (t.dark() ? 0xFF2C2C2C : 0xFFF1F1F1);
        int fg = out ? t.onPrimary() : t.text();
        // On our own bubbles the muted text is onPrimary at alpha 0xB0.
        int muted = out ? (t.onPrimary() & 0xFFFFFF) | 0xB0000000 : t.muted();
        if (style != null) {
            // Under the styled look the bubbles are accent-tinted sheets:
            // ours a stronger tint, theirs fainter.
            bg = out ? PageTheme.mix(style.background(), style.accent(), 0.16f)
                    : PageTheme.mix(style.surface(), style.accent(), 0.03f);
            fg = out ? style.accent() : style.text();
            muted = out ? PageTheme.mix(style.accent(), bg, 0.35f) : style.muted();
            // Ours is a flat sheet; theirs gets a 1 px line-colored frame.
            ui.g.fill(bx0, by0, bx1, by1,
                    out ? bg : style.line());
            if (!out) {
                // The interior sits inside the frame, and the peer's side
                // is marked by an accent stripe on the left.
                ui.g.fill(bx0 + 1, by0 + 1, bx1 - 1, by1 - 1, bg);
                ui.g.fill(bx0, by0, bx0 + Math.max(2, ui.px(3)), by1, style.accent());
            }
        } else if (!t.dark() && !out) {
            ui.shadow(bx0, by0, bx1, by1, ui.px(10), ui.px(3), ui.px(1), 0.08f);
        }

        // The styled look has already filled the bubble, so the rounded plate is drawn only in the
        // normal window.
        if (style == null) ui.rect(bx0, by0, bx1, by1, ui.px(10), bg);
        // Under the styled look the peer's text is pushed past its accent
        // stripe.
        int ly = by0 + bp;
        // The extra px(4) clears the peer's accent stripe. The item row below starts at the same
        // x.
        int textX = bx0 + bp + (style != null && !out ? ui.px(4) : 0);
        for (FormattedCharSequence s : l.lines) {
            ui.line(s, textX, ly, fg, p);
            ly += lineH;
        }

        if (!m.items().isEmpty()) {
            int is = itemSize(ui);
            int ix = textX;
            int iy = ly + ui.px(6);
            for (ItemStack s : m.items()) {
                int[] box = {ix, iy, ix + is, iy + is};
                if (style != null) {
                    ui.g.fill(box[0], box[1], box[2], box[3], style.line());
                    ui.g.fill(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1,
                            style.background());
                } else {
                    // Our item slots are translucent white; theirs take a card fill.
                    ui.rect(box, ui.px(6), out ? 0x33FFFFFF : (t.dark() ? 0xFF3A3A3A : 0xFFFFFFFF));
                }
                // With a count to show, the icon shrinks to leave the corner for the number. A
                // single item is drawn at 72% of the slot, centered.
                boolean counted = s.getCount() > 1;
                float sz = counted ? is - ui.px(16) : is * 0.72f;
                float ox = counted ? ui.px(5) : (is - sz) / 2f;
                ui.item(s, ix + ox, iy + ox, sz);
                if (counted) {
                    String n = String.valueOf(s.getCount());
                    // A light tile takes the text color without a shadow:
                    // a fixed white would vanish on it.
                    boolean lightTile = !out && !t.dark();
                    ui.text(n, ix + is - ui.textWidth(n) - ui.px(3),
                            iy + is - 8 * p - ui.px(3), lightTile ? fg : 0xFFFFFFFF, !lightTile, p);
                }
                itemHits.add(new ItemHit(box, s));
                ix += is + ui.px(6);
            }
            ly = iy + is;
        }

        String time = timeText(m);
        // The time is anchored to the bubble's bottom right from by1, not from the text cursor.
        ui.text(time, bx1 - bp - ui.textWidth(time), by1 - ui.px(8) - lineH + p, muted);

        if (m.buttons().isEmpty()) return;
        int bh = buttonH(ui);
        int gap = ui.px(6);
        int ry = by1 + gap;
        int n = m.buttons().size();
        if (l.buttonRow) {
            int[] nat = new int[n];
            int sum = 0;
            for (int i = 0; i < n; i++) {
                nat[i] = ui.textWidth(m.buttons().get(i).text()) + ui.px(28);
                sum += nat[i];
            }
            // Leftover bubble width is shared out. With bubbleW 300, naturals 100 and 80 and gap
            // 6, extra is 114 and each button gets 57. With 3 buttons and extra 10, the widths
            // grow by 3, 3 and 4, because the last one takes the remainder.
            int extra = Math.max(0, l.bubbleW - sum - gap * (n - 1));
            int bx = bx0;
            for (int i = 0; i < n; i++) {
                // extra / n plus the remainder on the last button makes the row end exactly at the
                // bubble's right edge.
                int w = nat[i] + extra / n + (i == n - 1 ? extra % n : 0);
                button(ui, t, m.buttons().get(i), new int[]{bx, ry, bx + w, ry + bh}, busy);
                bx += w + gap;
            }
        } else {
            for (Button b : m.buttons()) {
                button(ui, t, b, new int[]{bx0, ry, bx1, ry + bh}, busy);
                ry += bh + gap;
            }
        }
    }

    /** One action button: disabled ones are greyed, enabled ones click. */
    private void button(Ui ui, PageTheme t, Button b, int[] box, boolean busy) {
        // on gates only the hover shade. Disabled and busy both suppress it.
        boolean on = b.enabled() && !busy;
        boolean hover = on && ui.hover(box);
        if (style != null) {
            styledButton(ui, b, box, busy, hover);
            return;
        }
        // Themed action styles: primary brand accent, danger error hue,
        // and a neutral button that takes a border from the theme.
        int bg;
        int fg;
        int border = 0;
        if (!b.enabled()) {
            bg = t.disabled();
            fg = t.disabledText();
        } else {
            switch (b.style()) {
                case "primary" -> {
                    bg = hover ? t.primaryHover() : t.primary();
                    fg = t.onPrimary();
                }
                case "danger" -> {
                    int red = t.noticeAccent("error");
                    // The hover shade of a danger button is the error hue moved 12% toward white.
                    bg = hover ? mix(red, 0xFFFFFFFF, 0.12f) : red;
                    fg = t.dark() ? 0xFF1B1B1B : 0xFFFFFFFF;
                }
                default -> {
                    bg = hover ? t.buttonHover() : t.button();
                    fg = t.text();
                    border = t.buttonBorder();
                }
            }
        }
        float r = ui.px(6);
        // The border is a ring: the fill drawn inset on top of it leaves
        // that stroke at every scale.
        if (border != 0) {
            ui.rect(box, r, border);
            int w = Math.max(1, ui.px(1));
            // The inner radius shrinks by the border width to keep the ring even around the
            // corners.
            ui.rect(box[0] + w, box[1] + w, box[2] - w, box[3] - w, r - w, bg);
        } else {
            ui.rect(box, r, bg);
        }
        String label = ui.fit(b.text(), box[2] - box[0] - ui.px(12));
        ui.text(label, (box[0] + box[2] - ui.textWidth(label)) / 2f, ui.textTop((box[1] + box[3]) / 2f),
                busy && b.enabled() ? (fg & 0xFFFFFF) | 0x99000000 : fg);
        // Disabled buttons register no hit, so clicks on them fall through.
        if (b.enabled()) buttonHits.add(new Hit(box, b));
    }

    /** A button under the styled look: a framed box, greyed when disabled. */
    private void styledButton(Ui ui, Button b, int[] box, boolean busy, boolean hover) {
        int edge;
        int fg;
        if (!b.enabled()) {
            edge = style.line();
            fg = PageTheme.mix(style.muted(), style.background(), 0.45f);
        } else {
            switch (b.style()) {
                case "primary" -> {
                    edge = style.accent();
                    fg = style.accent();
                }
                case "danger" -> {
                    edge = style.danger();
                    fg = PageTheme.mix(style.danger(), 0xFFFFFFFF, 0.35f);
                }
                default -> {
                    edge = PageTheme.mix(style.line(), style.muted(), 0.4f);
                    fg = style.text();
                }
            }
        }
        int w = Math.max(2, ui.px(2));
        ui.g.fill(box[0], box[1], box[2], box[3], edge);
        ui.g.fill(box[0] + w, box[1] + w, box[2] - w, box[3] - w,
                hover ? PageTheme.mix(style.background(), edge, 0.14f) : style.background());
        // Enabled labels are bold; disabled ones plain.
        int maxW = box[2] - box[0] - ui.px(12);
        String label = b.enabled() ? ui.fitBold(b.text(), maxW, ui.p) : ui.fit(b.text(), maxW);
        float tx = (box[0] + box[2] - ui.boldWidth(label, ui.p)) / 2f;
        int color = busy && b.enabled() ? (fg & 0xFFFFFF) | 0x99000000 : fg;
        if (b.enabled()) {
            ui.bold(label, tx, ui.textTop((box[1] + box[3]) / 2f), color, ui.p);
            buttonHits.add(new Hit(box, b));
        } else {
            ui.text(label, (box[0] + box[2] - ui.textWidth(label)) / 2f,
                    ui.textTop((box[1] + box[3]) / 2f), color);
        }
    }

    /** Blend two RGB colors by {@code f} toward {@code b} (ARGB in, opaque out). */
    private static int mix(int a, int b, float f) {
        // Only the RGB channels blend and the result is opaque. mix(0xFF000000, 0xFFFFFFFF, 0.12f)
        // gives 0xFF1F1F1F, since 0.12 × 255 rounds to 31.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Draws the active notice under the header and returns the y the
     * thread starts at. Its ✕ clears the notice.
     */
    private int drawNotice(Ui ui, PageTheme t, int x0, int y0, int x1) {
        JsonObject n = client.notice();
        if (n == null) return y0;
        String kind = str(n, "kind");
        String text = WebPage.text(n.get("text"));

        int h = ui.px(40);
        int gap = ui.px(10);
        int[] box = {x0, y0 + gap, x1, y0 + gap + h};
        ui.rect(box, ui.px(6), t.noticeBg(kind));
        ui.rect(box[0], box[1], box[0] + ui.px(4), box[3], ui.px(2), t.noticeAccent(kind));
        float cy = (box[1] + box[3]) / 2f;
        int is = ui.px(16);
        ui.icon("info", box[0] + ui.px(16), cy - is / 2f, is, t.noticeAccent(kind));

        int cs = ui.px(28);
        // The close box is set only while a notice shows. render resets it to null, so a cleared
        // notice catches no clicks.
        noticeClose = new int[]{box[2] - ui.px(6) - cs, Math.round(cy - cs / 2f),
                box[2] - ui.px(6), Math.round(cy + cs / 2f)};
        if (ui.hover(noticeClose)) ui.rect(noticeClose, ui.px(4), t.closeHover());
        int ci = ui.px(12);
        ui.icon("close", noticeClose[0] + (cs - ci) / 2f, cy - ci / 2f, ci, t.closeIcon());

        int tx = box[0] + ui.px(42);
        ui.text(ui.fit(text, noticeClose[0] - tx - ui.px(8)), tx, ui.textTop(cy), t.text());
        int below = box[3] + gap;

        // A hairline under the notice, so the thread below reads as
        // beginning rather than as a continuation of the banner.
        ui.g.fill(x0 - ui.px(20), below - 1, x1 + ui.px(20), below, t.line());
        return below;
    }

    @Override
    public String tooltip(Ui ui) {
        // The theme box is zeroed when a fixed theme hides the toggle, and the tooltip checks it
        // first.
        if (ui.hover(themeBox)) {
            // Name what a click does: the theme it would switch to.
            return I18n.get(theme().dark() ? "intranet.browser.theme.light"
                    : "intranet.browser.theme.dark");
        }
        for (ItemHit h : itemHits) {
            if (ui.hover(h.box())) {
                String name = h.stack().getHoverName().getString();
                // A stack of more than one gets a count prefix, such as "3 x" and the name.
                return h.stack().getCount() > 1 ? h.stack().getCount() + " x " + name : name;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(Ui ui, int x, int y, int button) {
        // Only the left button clicks. Targets are tried in order: theme, notice close, back, list
        // rows, message buttons.
        if (button != 0) return false;
        if (Ui.inside(themeBox, x, y)) {
            SiteThemes.toggle("");
            return true;
        }
        if (noticeClose != null && Ui.inside(noticeClose, x, y)) {
            client.clearNotice();
            return true;
        }
        if (Ui.inside(backBox, x, y)) {
            client.select(null, null);
            return true;
        }
        if (Ui.inside(listBox, x, y)) {
            for (Hit h : contactHits) {
                if (Ui.inside(h.box(), x, y) && h.target() instanceof Contact c) {
                    // Re-picking the open chat is a no-op, not a request.
                    if (!c.m().equals(client.selectedMessenger()) || !c.id().equals(client.selectedContact())) {
                        // Selecting a new contact goes through the client.
                        client.select(c.m(), c.id());
                    }
                    return true;
                }
            }
            // A click in the list's empty area is not consumed.
            return false;
        }
        for (Hit h : buttonHits) {
            // Besides its own box, a button must be inside the visible thread to be pressed.
            if (Ui.inside(h.box(), x, y) && Ui.inside(threadBox, x, y) && h.target() instanceof Button b) {
                client.press(b.action(), b.params());
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseScrolled(Ui ui, int x, int y, double amount) {
        // Scrolling up gives a positive amount. The list subtracts it, moving toward the first
        // row; the chat adds it, because chatScroll grows toward older history. Only 0 is enforced
        // here; the upper clamp happens at the next render.
        int step = (int) Math.round(amount * ui.px(60));
        if (Ui.inside(listBox, x, y)) listScroll = Math.max(0, listScroll - step);
        else if (Ui.inside(chatBox, x, y)) chatScroll = Math.max(0, chatScroll + step);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape in an open chat closes it back to the list.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE
                && !client.selectedContact().isEmpty()) {
            client.select(null, null);
            return true;
        }
        return false;
    }

    /** Opens this chat. */
    public void open(String messenger, String contact) {
        client.select(messenger, contact);
    }

    /**
     * Presses the first enabled button on the open chat with this
     * action, with its params. Returns whether one was found.
     */
    public boolean press(String action) {
        // This works from the last parsed chat, so it knows nothing until a render has parsed one.
        // The first enabled button with the action wins, in message order, and busy is not
        // checked.
        if (chat == null) return false;
        for (Message m : chat.messages()) {
            for (Button b : m.buttons()) {
                if (b.enabled() && b.action().equals(action)) {
                    client.press(b.action(), b.params());
                    return true;
                }
            }
        }
        return false;
    }
}
