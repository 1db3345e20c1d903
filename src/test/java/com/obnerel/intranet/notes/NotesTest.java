/*
 * Drives the per-player notebook through NotesRequestPayload ops over the test wire and reads each
 * answer's JSON. Every answer carries the note list, plus the open note, the saved id or an error
 * key where one applies. The first test keeps a temp world directory so that a second host started
 * on it reloads the stored notes. It also sends a request for a second player straight to
 * NotesServer to show the books are separate. The expected lists show the most recently changed
 * note first.
 */
package com.obnerel.intranet.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.NotesPayload;
import com.obnerel.intranet.network.NotesRequestPayload;
import com.obnerel.intranet.web.Wire;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.StandInNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The notebook over the wire: each op, the error keys, one book per player, kept over a restart. */
class NotesTest {
    private Host host;
    private int request;

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void eachOpAnswersWithTheListAndNotesStayPerPlayerOverARestart() throws IOException {
        // The directory is created under TestHosts.ROOT and reused after the restart; that reuse
        // is what makes the notes survive.
        Path world = Files.createTempDirectory(TestHosts.ROOT, "notes");
        host = TestHosts.start(world);

        // "\r\n" is stored as "\n", so the size is 9 characters ("eggs", newline, "milk"), and the
        // preview joins the lines with a space.
        JsonObject d = notes("create", 0, "Shopping", "eggs\r\nmilk");
        assertEquals("{\"id\":1,\"title\":\"Shopping\",\"text\":\"eggs\\nmilk\"", open(d));
        assertEquals("[1 Shopping 9 eggs milk]", list(d));
        assertEquals("[2 Todo 0 , 1 Shopping 9 eggs milk]", list(notes("create", 0, " Todo\u200b\n", null)));
        assertEquals("{\"id\":1,\"title\":\"Shopping\",\"text\":\"eggs\\nmilk\"", open(notes("open", 1, "", "")));
        // A rename leaves the text unchanged, whatever text the request carries.
        d = notes("rename", 1, "Groceries", "ignored");
        assertEquals("[1 Groceries 9 eggs milk, 2 Todo 0 ]", list(d));
        // A save leaves the title unchanged and reports the saved note's id as "saved".
        d = notes("save", 2, "ignored", "call Alex");
        assertEquals(2, d.get("saved").getAsInt());
        assertEquals("[2 Todo 9 call Alex, 1 Groceries 9 eggs milk]", list(d));
        // The tab becomes four spaces, so "eggs\tham" is stored with size 4+4+3 = 11.
        d = notes("update", 1, "Food", "eggs\tham");
        assertEquals("[1 Food 11 eggs    ham, 2 Todo 9 call Alex]", list(d));
        assertEquals("[2 Todo 9 call Alex]", list(notes("delete", 1, "", "")));
        assertEquals("[2 Todo 9 call Alex]", list(notes("list", 0, "", "")));

        host.stop();
        // Ids continue after the restart: the next create gets 3, not 1.
        host = TestHosts.start(world);
        assertEquals("[2 Todo 9 call Alex]", list(notes("list", 0, "", "")));
        assertEquals("[3 New 0 , 2 Todo 9 call Alex]", list(notes("create", 0, "New", "")));

        // A second player in the same overworld, with a UUID derived from the name, so it differs
        // from the host's player.
        ServerPlayer alex = new ServerPlayer(host.server, host.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        alex.setPos(0.5, 64, 1.5);
        // The SENT size before the call marks where Alex's answer will land in the list.
        int sent = StandInNetwork.SENT.size();
        NotesServer.request(alex, new NotesRequestPayload(1, Wire.COMPUTER, "create", 0, "Mine", ""));
        StandInNetwork.Sent answer = StandInNetwork.SENT.get(sent);
        assertEquals(alex, answer.target());
        // Alex's book starts at id 1, unaffected by the host player's notes.
        assertEquals("[1 Mine 0 ]", list(Wire.json(((NotesPayload) answer.payload()).data())));
        // Note 1 was deleted from this player's book, so opening it gives no "open" note and the
        // list is unchanged.
        JsonObject steve = notes("open", 1, "", "");
        assertEquals("[3 New 0 , 2 Todo 9 call Alex]", list(steve));
        assertFalse(steve.has("open"));
    }

    @Test
    void fullGoneAndLongAnswerWithTheirErrorKeys() {
        host = TestHosts.start();
        // Fills the book to NotesServer.MAX_NOTES, which the check below expects to be 50.
        for (int i = 1; i <= NotesServer.MAX_NOTES; i++) notes("create", 0, "n" + i, "");
        JsonObject full = notes("create", 0, "one too many", "");
        assertEquals("intranet.notes.error.full", full.get("error").getAsString());
        assertEquals(50, full.getAsJsonArray("notes").size());
        assertFalse(full.has("open"));

        // Saving to an id that does not exist answers with the "gone" key.
        assertEquals("intranet.notes.error.gone", notes("save", 99, "", "text").get("error").getAsString());
        // 4100 characters exceed the limit. The note is still saved, but cut to 4000, with the
        // "long" key, and it moves to the front of the list.
        JsonObject cut = notes("save", 1, "", "y".repeat(4100));
        assertEquals("intranet.notes.error.long", cut.get("error").getAsString());
        assertEquals(1, cut.get("saved").getAsInt());
        assertEquals(4000, cut.getAsJsonArray("notes").get(0).getAsJsonObject().get("size").getAsInt());
    }

    private JsonObject notes(String op, int note, String title, String text) {
        // Each call uses the next request id, and the answer must echo it.
        int id = ++request;
        NotesRequestPayload payload = new NotesRequestPayload(id, Wire.COMPUTER, op, note, title, text == null ? "" : text);
        NotesPayload answer = Wire.one(Wire.send(host, payload), NotesPayload.class);
        assertEquals(id, answer.request());
        return Wire.json(answer.data());
    }

    /** The open note without its time. */
    private static String open(JsonObject data) {
        // The cut drops "time" and everything after it, including the closing brace, because the
        // time value changes from run to run.
        String s = data.get("open").toString();
        return s.substring(0, s.indexOf(",\"time\""));
    }

    /** "id title size preview" of each listed note. */
    private static String list(JsonObject data) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("notes")) {
            JsonObject n = e.getAsJsonObject();
            // Id and size are printed as raw JSON, while title and preview go through getAsString,
            // so they carry no quotes.
            out.add(n.get("id") + " " + n.get("title").getAsString() + " " + n.get("size") + " " + n.get("preview").getAsString());
        }
        return out.toString();
    }
}
