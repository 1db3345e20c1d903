/*
 * Plays the client for the server tests: each payload goes to PacketDistributor.sendToServer, and
 * the answer is read from the entries that the call leaves in StandInNetwork.SENT. send clears the
 * player's rate-limit window first, while exchange lets requests count. load, one, title and json
 * turn the answers into a single page and its JSON.
 */
package com.obnerel.intranet.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.RequestPagePayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.StandInNetwork;

/** The client's end of the wire for the server tests: payloads go out as the client sends them. */
public final class Wire {
    /**
     * The computer at Host.COMPUTER, the device most requests come from.
     */
    public static final Device COMPUTER = Device.computer(Host.COMPUTER);

    /**
     * Never reset, so each load in the run gets an id not used before.
     */
    private static int request;

    private Wire() {
    }

    /** Requests a page from the computer in the app scope ("" for the browser); the answer. */
    public static PagePayload load(Host host, String app, String url) {
        int id = ++request;
        PagePayload p = one(send(host, new RequestPagePayload(id, COMPUTER, app, url)), PagePayload.class);
        // The answer must echo the request id.
        assertEquals(id, p.request());
        return p;
    }

    /** A page's title: the literal, else its JSON. */
    public static String title(PagePayload p) {
        JsonElement t = json(p.page()).get("title");
        return t.isJsonPrimitive() ? t.getAsString() : t.toString();
    }

    /** Sends in a fresh rate-limit window; the payloads sent to players in answer. */
    public static List<CustomPacketPayload> send(Host host, CustomPacketPayload payload) {
        // Forgetting the player starts a fresh rate-limit window, so a test can send any number of
        // requests.
        PageServer.forget(host.player.getUUID());
        return exchange(payload);
    }

    /** Sends as it is (the rate limit counting); the payloads sent to players in answer. */
    public static List<CustomPacketPayload> exchange(CustomPacketPayload payload) {
        // Entries after this index were recorded since the send; only client-bound ones are kept,
        // copied out by toList.
        int from = StandInNetwork.SENT.size();
        PacketDistributor.sendToServer(payload);
        return StandInNetwork.SENT.subList(from, StandInNetwork.SENT.size()).stream()
                .filter(StandInNetwork.Sent::toClient).map(StandInNetwork.Sent::payload).toList();
    }

    /** The only answer of that type. */
    public static <T> T one(List<CustomPacketPayload> answers, Class<T> type) {
        List<T> of = answers.stream().filter(type::isInstance).map(type::cast).toList();
        // Fails unless exactly one answer of the type came back, listing all answers.
        assertEquals(1, of.size(), () -> "answers: " + answers);
        return of.get(0);
    }

    /** A JSON object from a payload string, null for "". */
    public static JsonObject json(String s) {
        // An empty payload string, as in a notice-only answer, gives null.
        return s.isEmpty() ? null : JsonParser.parseString(s).getAsJsonObject();
    }
}
