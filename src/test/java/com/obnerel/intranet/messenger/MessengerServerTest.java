/*
 * Registers three messenger providers and one app with a messenger section once for the class.
 * Each test then starts a fresh host and drives the server with messenger request and action
 * payloads sent over the test wire. The static counters UNREAD and MAIL_UNREAD hold the unread
 * counts that the providers read on every poll, and opening a chat or pressing an action resets
 * them. Because of that, tests set the counters before a host starts and clear them after it
 * stops. Each answer is a MessengerPayload whose data string is parsed as JSON for contacts, the
 * open chat, "gone" and the unread total, and is checked alongside the UnreadPayload badge flags
 * sent with it.
 */
package com.obnerel.intranet.messenger;

import static com.obnerel.intranet.web.Wire.json;
import static com.obnerel.intranet.web.Wire.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.api.MessengerProvider;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.MessengerActionPayload;
import com.obnerel.intranet.network.MessengerPayload;
import com.obnerel.intranet.network.MessengerRequestPayload;
import com.obnerel.intranet.network.UnreadPayload;
import com.obnerel.intranet.registry.ModItems;
import com.obnerel.intranet.web.Wire;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.StandInNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Messengers as an addon registers them, polled and pressed over the wire. */
class MessengerServerTest {
    /**
     * CHAT is listed in the general scope. SHOP only shows through the app's section, and MAIL
     * marks its chat read when it is opened.
     */
    private static final ResourceLocation CHAT = ResourceLocation.fromNamespaceAndPath("testmsg1", "chat");
    private static final ResourceLocation SHOP = ResourceLocation.fromNamespaceAndPath("testmsg1", "shop");
    private static final ResourceLocation MAIL = ResourceLocation.fromNamespaceAndPath("testmsg1", "mail");
    /**
     * UNREAD backs bob's count on CHAT and is zeroed by its "accept" action. MAIL_UNREAD backs
     * ann's count on MAIL.
     */
    private static final AtomicInteger UNREAD = new AtomicInteger();
    private static final AtomicInteger MAIL_UNREAD = new AtomicInteger();
    private Host host;

    /** One contact; its chat holds one message with an item and a button, and may mark it read. */
    private record Messenger(String contact, AtomicInteger unread, boolean readOnOpen) implements MessengerProvider {
        /**
         * The unread value is read from the counter on every call, so a poll always reports the
         * counter's current value.
         */
        @Override
        public List<Contact> contacts(ServerPlayer player) {
            return List.of(new Contact(contact, PageText.literal(contact), null, PageText.literal("Trade?"), 6000, unread.get()));
        }

        /**
         * Any id other than the single contact gives null, and the server then answers with a
         * "gone" object naming the messenger and id.
         */
        @Override
        public Chat chat(ServerPlayer player, String id) {
            // The count is reset before the chat is built.
            // openingAChatThatMarksItReadAnswersWithTheFreshCount expects the contact list in that
            // same answer to already show 0.
            if (readOnOpen && id.equals(contact)) unread.set(0);
            // One incoming message carries a phone item and an enabled "accept" button with n=3;
            // this is exactly the JSON checked in the first test.
            return !id.equals(contact) ? null : new Chat(PageText.literal(contact), null, PageText.literal("online"),
                    List.of(new Message("in", PageText.literal("Trade?"), 6000, null, List.of(new ItemStack(ModItems.PHONE.get())),
                            List.of(new Button(PageText.literal("Accept"), "accept", Map.of("n", "3"), true, "primary")))));
        }
    }

    /**
     * The registries are static, so everything here is registered once and shared by every host
     * this class starts.
     */
    @BeforeAll
    static void register() {
        MessengerRegistry.register(CHAT, new Messenger("bob", UNREAD, false));
        // Zeroes bob's count and builds its notice from the contact and the "n" param: with n=3
        // and bob this gives "Accepted bob x3".
        MessengerRegistry.registerAction(CHAT, "accept", (p, contact, params) -> {
            UNREAD.set(0);
            return ActionResult.message(PageText.literal("Accepted " + contact + " x" + params.get("n")), "success");
        });
        // A handler that throws is expected to come back as the "server" error notice, not as a
        // failed request.
        MessengerRegistry.registerAction(CHAT, "fail", (p, contact, params) -> {
            throw new IllegalStateException("boom");
        });
        MessengerRegistry.register(SHOP, new Messenger("clerk", new AtomicInteger(), false));
        // A handler that returns null gives an empty notice when the action is allowed in its
        // scope.
        MessengerRegistry.registerAction(SHOP, "accept", (p, contact, params) -> null);
        MessengerRegistry.register(MAIL, new Messenger("ann", MAIL_UNREAD, true));
        // The app's single MESSENGER section points at SHOP, which is what lets the "testmsg1:app"
        // scope list the clerk.
        AppRegistry.register(new IntranetApp(ResourceLocation.fromNamespaceAndPath("testmsg1", "app"), PageText.literal("Shop"),
                ResourceLocation.fromNamespaceAndPath("intranet", "textures/gui/icons/info.png"),
                new IntranetApp.Look(false, -1, -1, -1),
                List.of(new IntranetApp.Section("chat", PageText.literal("Chat"), IntranetApp.Kind.MESSENGER, SHOP)), null));
    }

    @BeforeEach
    void start() {
        // Set before the host starts so the login sees two unread messages and sends a true
        // UnreadPayload.
        UNREAD.set(2);
        host = TestHosts.start();
    }

    @AfterEach
    void stop() {
        host.stop();
        UNREAD.set(0);  // no unread left behind for the next host's login
    }

    @Test
    void pollsAndActionsAnswerWithContactsChatNoticeAndTheUnreadTotal() {
        // Among everything sent so far, the login produced exactly one UnreadPayload, and it is
        // raised.
        assertEquals(List.of(new UnreadPayload(true)), StandInNetwork.SENT.stream()
                .map(StandInNetwork.Sent::payload).filter(UnreadPayload.class::isInstance).toList());

        // Request id 1 in the general scope "" opens bob's chat on CHAT.
        List<CustomPacketPayload> poll = Wire.send(host, new MessengerRequestPayload(1, Wire.COMPUTER, "", CHAT.toString(), "bob"));
        MessengerPayload answer = one(poll, MessengerPayload.class);
        // Comparing against a payload rebuilt with the answer's own data checks that id 1 is
        // echoed back and that app and notice are empty.
        assertEquals(new MessengerPayload(1, "", answer.data(), ""), answer);
        JsonObject data = json(answer.data());
        // Messengers other tests registered may stand beside this one in the general scope.
        int others = data.get("unread").getAsInt() - 2;
        assertEquals("{\"m\":\"testmsg1:chat\",\"id\":\"bob\",\"name\":\"bob\",\"preview\":\"Trade?\",\"time\":6000,\"unread\":2}",
                contacts(data).get("testmsg1:chat/bob").toString());
        assertEquals("{\"m\":\"testmsg1:chat\",\"id\":\"bob\",\"name\":\"bob\",\"status\":\"online\",\"messages\":[{\"side\":\"in\","
                + "\"text\":\"Trade?\",\"time\":6000,\"items\":[{\"id\":\"intranet:phone\",\"count\":1}],\"buttons\":[{\"text\":\"Accept\","
                + "\"action\":\"accept\",\"params\":{\"n\":\"3\"},\"enabled\":true,\"style\":\"primary\"}]}]}",
                data.get("chat").toString());
        // A plain poll answers with the MessengerPayload alone, with no UnreadPayload beside it.
        assertEquals(1, poll.size());

        List<CustomPacketPayload> act = Wire.send(host,
                new MessengerActionPayload(2, Wire.COMPUTER, "", CHAT.toString(), "bob", "accept", Map.of("n", "3")));
        MessengerPayload acted = one(act, MessengerPayload.class);
        assertEquals(2, acted.request());
        assertEquals("{\"text\":\"Accepted bob x3\",\"kind\":\"success\"}", acted.notice());
        // The accept zeroed bob's count, so the total drops to exactly the other messengers'
        // share.
        assertEquals(others, json(acted.data()).get("unread").getAsInt());
        assertTrue(json(acted.data()).has("chat"));
        // After an action the badge flag is resent, raised only if other messengers still hold
        // unread messages.
        assertEquals(new UnreadPayload(others > 0), one(act, UnreadPayload.class));
        // With no messenger and no contact, the request still answers with a single payload.
        assertEquals(1, Wire.send(host, new MessengerRequestPayload(3, Wire.COMPUTER, "", "", "")).size());
    }

    @Test
    void openingAChatThatMarksItReadAnswersWithTheFreshCount() {
        // Bob's count is cleared so that ann's is the only one this test changes.
        UNREAD.set(0);
        MAIL_UNREAD.set(2);                                           // the badge is still up from login
        List<CustomPacketPayload> open = Wire.send(host, new MessengerRequestPayload(6, Wire.COMPUTER, "", MAIL.toString(), "ann"));
        JsonObject data = json(one(open, MessengerPayload.class).data());
        // Ann's entry already shows 0 because opening her chat ran the reset inside chat().
        assertEquals(0, contacts(data).get("testmsg1:mail/ann").get("unread").getAsInt());
        // The count fell from 2 to 0, so the answer carries a lowered badge.
        assertEquals(new UnreadPayload(false), one(open, UnreadPayload.class));
        host.run("tick 1");
        assertEquals(List.of("screen none"), host.run("screen"));
    }

    @Test
    void scopesHideOtherMessengersAndFailuresComeBackAsNotices() {
        // Asking the general scope for a contact that does not exist still lists the scope's
        // contacts and reports the request as gone.
        JsonObject general = json(poll("", CHAT.toString(), "nobody").data());
        assertTrue(contacts(general).containsKey("testmsg1:chat/bob"));
        // SHOP is registered but belongs only to the app's section, so the general scope leaves it
        // out.
        assertFalse(contacts(general).containsKey("testmsg1:shop/clerk"));
        assertEquals("{\"m\":\"testmsg1:chat\",\"id\":\"nobody\"}", general.get("gone").toString());
        MessengerPayload app = poll("testmsg1:app", SHOP.toString(), "clerk");
        assertEquals("testmsg1:app", app.app());
        JsonObject scoped = json(app.data());
        // The app scope counts only the one messenger its section names.
        assertEquals(1, scoped.get("providers").getAsInt());
        assertEquals(List.of("testmsg1:shop/clerk"), List.copyOf(contacts(scoped).keySet()));
        // The same clerk requested from the general scope is not visible there, so the answer is
        // "gone" rather than the chat.
        assertEquals("{\"m\":\"testmsg1:shop\",\"id\":\"clerk\"}", json(poll("", SHOP.toString(), "clerk").data()).get("gone").toString());

        String error = "{\"text\":{\"translate\":\"intranet.web.error.%s\"},\"kind\":\"error\"}";
        // SHOP's action, called from the general scope where SHOP is hidden, is refused with the
        // "action" error.
        assertEquals(String.format(error, "action"), act("", SHOP, "accept").notice());
        // From the app scope the action runs, and its null result leaves the notice empty.
        assertEquals("", act("testmsg1:app", SHOP, "accept").notice());
        // CHAT's "fail" handler throws, which turns into the "server" error; the clerk contact
        // passed by act() is not used by that handler.
        assertEquals(String.format(error, "server"), act("", CHAT, "fail").notice());
    }

    /** The listed contacts by "messenger/id". */
    private static Map<String, JsonObject> contacts(JsonObject data) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            out.put(c.get("m").getAsString() + "/" + c.get("id").getAsString(), c);
        }
        return out;
    }

    /**
     * Uses fixed request id 4, since the callers only read the answer's data and app.
     */
    private MessengerPayload poll(String scope, String messenger, String contact) {
        return one(Wire.send(host, new MessengerRequestPayload(4, Wire.COMPUTER, scope, messenger, contact)), MessengerPayload.class);
    }

    /**
     * Always targets "clerk" with empty params and fixed request id 5.
     */
    private MessengerPayload act(String scope, ResourceLocation messenger, String action) {
        return one(Wire.send(host, new MessengerActionPayload(5, Wire.COMPUTER, scope, messenger.toString(), "clerk", action, Map.of())),
                MessengerPayload.class);
    }
}
