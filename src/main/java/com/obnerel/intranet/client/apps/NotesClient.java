/*
 * Keeps the client's copy of the server's note listing and matches answers to requests. send
 * numbers each request and, when given a callback, parks it in PENDING under that number. dispatch
 * parses the JSON answer, replaces the listing when it carries "notes", records any "error", and
 * then removes and runs the matching callback. All state is static, so it is shared by every Notes
 * app on the client until reset clears it.
 */
package com.obnerel.intranet.client.apps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.NotesPayload;
import com.obnerel.intranet.network.NotesRequestPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the Notes app: the latest note listing from the server and
 * per-request callbacks for the answers.
 */
public final class NotesClient {

    public record Info(int id, String title, long time, int size, String preview) {}

    public record Note(int id, String title, String text, long time) {}

    private static List<Info> notes = List.of();
    private static boolean loaded;
    private static int nextRequest = 1;
    /**
     * Insertion order lets the oldest waiting callback be evicted first.
     */
    private static final Map<Integer, Consumer<JsonObject>> PENDING = new LinkedHashMap<>();
    private static String error;
    private static long errorAt;
    /**
     * Counts listing replacements and resets.
     */
    private static int version;

    private NotesClient() {}

    public static List<Info> notes() {
        return notes;
    }

    public static boolean loaded() {
        return loaded;
    }

    public static int version() {
        return version;
    }

    /** The last error key, for four seconds after it arrived. */
    public static String error() {
        // Example: an error that arrived at 10000 ms is returned until 13999 ms and is null from
        // 14000 ms on.
        return error != null && System.currentTimeMillis() - errorAt < 4000 ? error : null;
    }

    public static Info info(int id) {
        for (Info i : notes) if (i.id() == id) return i;
        return null;
    }

    /** Sends one request, the callback gets the answer (list updates react anyway). */
    public static void send(Device device, String op, int note, String title, String text,
                            Consumer<JsonObject> then) {
        if (device == null) return;
        int id = nextRequest++;
        if (then != null) {
            PENDING.put(id, then);
            // The 65th waiting callback pushes out the oldest, whose answer will then run no
            // callback.
            if (PENDING.size() > 64) PENDING.remove(PENDING.keySet().iterator().next());
        }
        PacketDistributor.sendToServer(new NotesRequestPayload(id, device, op, note,
                title == null ? "" : title, text == null ? "" : text));
    }

    /** Handles an answer from the server. */
    public static void dispatch(NotesPayload payload) {
        JsonObject o;
        try {
            o = JsonParser.parseString(payload.data()).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        List<Info> list = new ArrayList<>();
        if (o.has("notes")) {
            for (JsonElement e : o.getAsJsonArray("notes")) {
                JsonObject n = e.getAsJsonObject();
                list.add(new Info(n.get("id").getAsInt(), n.get("title").getAsString(),
                        n.get("time").getAsLong(), n.get("size").getAsInt(),
                        n.get("preview").getAsString()));
            }
            // The listing is replaced only when the answer carries a "notes" array, so answers
            // without one keep the old list.
            notes = List.copyOf(list);
            loaded = true;
            version++;
        }
        if (o.has("error")) {
            error = o.get("error").getAsString();
            errorAt = System.currentTimeMillis();
        }
        // Runs after the listing update, so the callback sees the new listing and error.
        Consumer<JsonObject> then = PENDING.remove(payload.request());
        if (then != null) then.accept(o);
    }

    /** The loaded note from an "open"/"create" answer, or null. */
    public static Note open(JsonObject answer) {
        // Returns null when the answer carries no "open" object, which callers treat as a missing
        // note.
        if (answer == null || !answer.has("open")) return null;
        JsonObject n = answer.getAsJsonObject("open");
        return new Note(n.get("id").getAsInt(), n.get("title").getAsString(),
                n.get("text").getAsString(), n.get("time").getAsLong());
    }

    /** Forgets everything. */
    public static void reset() {
        notes = List.of();
        loaded = false;
        PENDING.clear();
        error = null;
        version++;
    }
}
