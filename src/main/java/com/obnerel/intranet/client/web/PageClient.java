package com.obnerel.intranet.client.web;

import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.RequestPagePayload;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of the page transport: hands a request to the network and
 * routes the matching {@link PagePayload} back to the {@link Tab} that made it,
 * since several can be open at once.
 */
public final class PageClient {
    /**
     * Ids start at 1 and are shared by every tab.
     */
    private static int next = 1;
    /** Request id → the tab waiting for its answer. */
    private static final Map<Integer, Tab> PENDING = new HashMap<>();

    private PageClient() {
    }

    /** Caps a URL at 512 characters before it goes into a packet. */
    static String cut(String url) {
        return url.length() > RequestPagePayload.MAX_URL ? url.substring(0, RequestPagePayload.MAX_URL) : url;
    }

    /** Sends a request for {@code tab} and remembers who asked. */
    static int request(Tab tab, Device device, String scope, String url) {
        int id = next++;
        // A tab can have several requests pending at once, and each answer is routed to its tab
        // once.
        PENDING.put(id, tab);
        PacketDistributor.sendToServer(new RequestPagePayload(id, device, scope, cut(url)));
        return id;
    }

    /** Sends a button press from {@code tab} and remembers who asked. */
    static int action(Tab tab, Device device, String scope, String url,
                      String action, Map<String, String> params) {
        int id = next++;
        PENDING.put(id, tab);
        // Action names are capped at 64 characters.
        String a = action.length() > PageActionPayload.MAX_ACTION ? action.substring(0, PageActionPayload.MAX_ACTION) : action;
        PacketDistributor.sendToServer(new PageActionPayload(
                id, device, scope, cut(url), a, new HashMap<>(params)));
        return id;
    }

    /** Drops a closing tab's pending request so a late answer goes nowhere. */
    static void forget(Tab tab) {
        PENDING.values().removeIf(t -> t == tab);
    }

    /** A page arrived: hand it to whichever tab asked. */
    public static void received(PagePayload payload) {
        // Removing the entry means an id is answered at most once. Answers for forgotten or
        // unknown ids are dropped.
        Tab tab = PENDING.remove(payload.request());
        if (tab != null) {
            tab.received(payload);
        }
    }
}
