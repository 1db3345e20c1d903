package com.obnerel.intranet.client.messenger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.client.web.WebPage;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.MessengerActionPayload;
import com.obnerel.intranet.network.MessengerPayload;
import com.obnerel.intranet.network.MessengerRequestPayload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of a Messenger: polls the server for its state, applies the answers and sends
 * actions on the open conversation. There is one client per scope ({@link #general()}, and
 * {@link #of} per app).
 */
public final class MessengerClient {
    private MessengerClient(String scope) { this.scope = scope; }
    /** Poll period while shown. */
    static final int POLL_OPEN = 40;
    /** Poll period while hidden. */
    static final int POLL_CLOSED = 100;
    /** A frame counts as attention this long after the last one. */
    private static final long SHOWN_MS = 500;
    /** How long a server notice shows. */
    static final long NOTICE_MS = 5000;
    /** Phase step between consecutive messengers' first poll, so first polls are spread out. */
    static final int STAGGER = 4;
    private Device device;
    /**
     * Shared by every messenger, so request ids rise across all scopes; busy() and stale-answer
     * dropping rely on that ordering.
     */
    private static int nextRequest = 1;
    private int lastApplied;
    private int pendingAction;
    /**
     * lastPoll starts far in the past so the first tick past firstPoll always polls.
     */
    private int ticks, lastPoll = -1_000_000, firstPoll;
    private long shownAt;
    private JsonObject data = new JsonObject();
    private int version;
    private String selM = "", selId = "";
    /** The open chat, when the server echoed it for the current selection. */
    private JsonObject chat;
    private JsonObject notice;
    private long noticeAt;

    private static final Map<String, MessengerClient> ALL =
            new LinkedHashMap<>();
    /** Last computer seen by {@link #resetAll}; {@link #of} aligns a messenger created later to it. */
    private static Device desktop;

    private final String scope;

    /** The general messenger. */
    public static MessengerClient general() { return of(""); }
    /** The messenger of an app, by its app id. */
    public static MessengerClient of(String scope) {
        // Inside the mapping function the map does not yet hold the new entry, so a late messenger
        // takes the next free stagger slot; with 3 existing ones its delay is 12 ticks.
        return ALL.computeIfAbsent(scope, k -> {
            var c = new MessengerClient(k);
            // inherit the current desktop
            if (desktop != null) c.reset(desktop, ALL.size() * STAGGER);
            return c;
        });
    }

    /** A computer came on screen: stagger each messenger's first poll by its creation order. */
    public static void resetAll(Device device) {
        desktop = device;
        general();
        // create every app's messenger before staggering them all
        for (var a : AppRegistry.apps()) if (a.messenger() != null) of(a.id().toString());
        // Delays run 0, 4, 8, … in creation order.
        int delay = 0;
        for (var c : ALL.values()) { c.reset(device, delay); delay += STAGGER; }
    }

    public static void tickAll() {
        for (var c : ALL.values()) c.tick();
    }

    /** Hands an answer to its messenger by the stamped scope. Unknown scopes are dropped. */
    public static void dispatch(MessengerPayload payload) {
        var c = ALL.get(payload.app());
        if (c != null) c.received(payload);
    }

    private void reset(Device device, int delay) {
        this.device = device;
        data = new JsonObject();
        chat = null;
        selM = "";
        selId = "";
        notice = null;
        pendingAction = 0;
        // Answers to requests sent before the reset belong to the previous computer.
        lastApplied = nextRequest;
        // the first poll waits out the staggered delay
        lastPoll = -1_000_000;
        firstPoll = delay;
        ticks = 0;
        // Views compare version with the last one they saw to notice any change; every state
        // change bumps it.
        version++;
    }

    private void tick() {
        ticks++;
        // With a delay of 0 the first poll goes out on the first tick.
        if (ticks <= firstPoll) return;
        int every = shown() ? POLL_OPEN : POLL_CLOSED;
        // That is 40 ticks between polls while shown and 100 while hidden.
        if (ticks - lastPoll >= every) poll();
    }

    /** Called every rendered frame of a foreground messenger — nudges its poll loop. */
    void markShown() {
        boolean was = shown();
        shownAt = Util.getMillis();
        // Only a sleeping screen needs the nudge — while polling is already fast a frame call
        // would fire a packet every few ticks.
        if (!was && ticks - lastPoll > 10) poll();
    }
    boolean shown() { return Util.getMillis() - shownAt < SHOWN_MS; }

    /** True while an action is outstanding — its answer hasn't arrived yet. */
    boolean busy() { return pendingAction > lastApplied; }

    /** Asks for the current state; the open chat is only requested while shown. */
    void poll() {
        if (device == null) return;
        lastPoll = ticks;
        boolean withChat = shown() && !selId.isEmpty();
        PacketDistributor.sendToServer(new MessengerRequestPayload(
                nextRequest++, device, scope,
                withChat ? selM : "", withChat ? selId : ""));
    }

    /** A conversation (or none) was picked — a poll goes out at once to fetch its chat. */
    void select(String m, String id) {
        selM = m == null ? "" : m;
        selId = id == null ? "" : id;
        // The old chat is dropped; only a server echo that matches the new selection restores one.
        chat = null;
        version++;
        if (!selId.isEmpty()) poll();
    }

    /** Sends an action on the open conversation; only one is outstanding at a time. */
    void press(String action, Map<String, String> params) {
        if (device == null || selId.isEmpty() || busy()) return;
        // The action takes a request id; busy() stays true until an answer with this id or a later
        // one is applied. Setting lastPoll holds back the next poll, since that answer carries the
        // state.
        pendingAction = nextRequest++;
        lastPoll = ticks;
        PacketDistributor.sendToServer(new MessengerActionPayload(
                pendingAction, device, scope, selM, selId, action, Map.copyOf(params)));
    }

    private void received(MessengerPayload payload) {
        // An answer to an older request than the last applied one is stale and dropped.
        if (payload.request() < lastApplied) return;
        JsonObject o;
        try { o = JsonParser.parseString(payload.data()).getAsJsonObject(); }
        catch (RuntimeException e) { return; }
        // Set only after the data parses, so a malformed answer leaves an outstanding action busy.
        lastApplied = payload.request();
        data = o;
        // The chat echo is only kept if it's for the open conversation.
        if (o.has("chat") && o.get("chat").isJsonObject()) {
            JsonObject c = o.getAsJsonObject("chat");
            if (selM.equals(str(c, "m")) && selId.equals(str(c, "id"))) chat = c;
        } else if (o.has("gone") && o.get("gone").isJsonObject()
                && selM.equals(str(o.getAsJsonObject("gone"), "m"))
                && selId.equals(str(o.getAsJsonObject("gone"), "id"))) {
            // The program deleted the chat we had open — drop the selection and the cached chat.
            selM = ""; selId = ""; chat = null;
        }
        // An empty notice keeps the current one; one that fails to parse clears it.
        if (!payload.notice().isEmpty()) {
            try {
                notice = JsonParser.parseString(payload.notice()).getAsJsonObject();
                noticeAt = Util.getMillis();
            } catch (RuntimeException e) { notice = null; }
        }
        version++;
    }

    /** A string field, or empty when it's missing or not a primitive. */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    String hint() { return data.has("hint") ? WebPage.text(data.get("hint")) : null; }

    public int unread() {
        return data.has("unread") ? data.get("unread").getAsInt() : 0;
    }

    JsonObject data() { return data; }
    int version() { return version; }

    String selectedMessenger() { return selM; }
    String selectedContact() { return selId; }
    JsonObject chat() { return chat; }

    /** The newest server notice, while it's still on screen — pruned on read. */
    JsonObject notice() {
        // Expiry is checked on read, so a notice disappears on the next call after 5 seconds.
        if (notice != null && Util.getMillis() - noticeAt > NOTICE_MS) notice = null;
        return notice;
    }

    /** The conversation was opened — the notice no longer needs showing. */
    void clearNotice() { notice = null; }
}
