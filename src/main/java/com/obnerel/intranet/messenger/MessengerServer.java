package com.obnerel.intranet.messenger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.MessengerAction;
import com.obnerel.intranet.api.MessengerProvider;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.network.MessengerActionPayload;
import com.obnerel.intranet.network.MessengerPayload;
import com.obnerel.intranet.network.MessengerRequestPayload;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.UnreadPayload;
import com.obnerel.intranet.web.PageServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the messenger protocol: answers a client's poll with the state of the messengers
 * in its scope ("" for the general Messenger, else an app id), runs the actions of message buttons,
 * and keeps the player's unread badge in step.
 */
public final class MessengerServer {

    /** Unread messages per messenger, per player, as last worked out; their sum drives the badge. */
    private static final Map<UUID, Map<ResourceLocation, Integer>> UNREAD = new ConcurrentHashMap<>();

    private MessengerServer() {}

    /** Sends the badge state at login, worked out over every messenger. */
    public static void login(ServerPlayer player) {
        Map<ResourceLocation, Integer> counts = new HashMap<>();
        MessengerRegistry.providers().forEach((id, p) -> counts.put(id, unread(p, player)));
        UNREAD.put(player.getUUID(), counts);
        PacketDistributor.sendToPlayer(player, new UnreadPayload(total(counts) > 0));
    }

    public static void forget(UUID player) {
        UNREAD.remove(player);
    }

    /** A poll: answers with the scope's state, and the named chat when one is named. */
    public static void request(ServerPlayer player, MessengerRequestPayload payload) {
        if (PageServer.allowed(player, payload.device()) == null) return;  // no reply
        send(player, payload.request(), payload.app(), payload.messenger(), payload.contact(), null);
    }

    /**
     * A button press on the open chat: runs the action and answers with the fresh state and the
     * action's notice under the same request number, so the client stops waiting.
     */
    public static void action(ServerPlayer player, MessengerActionPayload payload) {
        if (PageServer.allowed(player, payload.device()) == null) return;

        ResourceLocation id = ResourceLocation.tryParse(payload.messenger());
        // A messenger outside the scope and an unknown action both give this same error notice.
        MessengerAction handler = id == null || !AppRegistry.messengerIn(id, payload.app())
                ? null : MessengerRegistry.action(id, payload.action());
        JsonObject notice;
        if (handler == null) {
            notice = PageServer.notice(PageText.translatable("intranet.web.error.action"), "error");
        } else {
            try {
                ActionResult result = handler.run(player, payload.contact(), Map.copyOf(payload.params()));
                notice = result == null ? null : PageServer.notice(result.notice(), result.noticeKind());
            } catch (RuntimeException | LinkageError e) {
                Intranet.LOGGER.error("Intranet messenger action {} on {} failed", payload.action(), id, e);
                notice = PageServer.notice(PageText.translatable("intranet.web.error.server"), "error");
            }
        }
        send(player, payload.request(), payload.app(), payload.messenger(), payload.contact(), notice);
    }

    /**
     * Builds the state of the scope's messengers and sends it with the notice: the count of
     * messengers, the unread total, the first hint, every contact, and for a named contact its chat,
     * or "gone" when the messenger no longer has it.
     */
    private static void send(ServerPlayer player, int request, String scope, String messenger,
            String contact, JsonObject notice) {
        JsonObject data = new JsonObject();
        // The named chat first: a provider that marks it read on opening shows that in the counts.
        if (!messenger.isEmpty() && !contact.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(messenger);
            MessengerProvider provider = id == null || !AppRegistry.messengerIn(id, scope)
                    ? null : MessengerRegistry.provider(id);
            MessengerProvider.Chat chat = provider == null ? null : provider.chat(player, contact);
            // m and id echo the request, so the client can match the chat to its selection.
            if (chat == null) data.add("gone", ref(messenger, contact));
            else data.add("chat", chat(ref(messenger, contact), chat));
        }
        Map<ResourceLocation, Integer> counts = new HashMap<>();
        JsonArray contacts = new JsonArray();
        PageText hint = null;
        for (Map.Entry<ResourceLocation, MessengerProvider> e : MessengerRegistry.providers().entrySet()) {
            if (!AppRegistry.messengerIn(e.getKey(), scope)) continue;
            int unread = 0;
            for (MessengerProvider.Contact c : e.getValue().contacts(player)) {
                contacts.add(contact(e.getKey(), c));
                unread += c.unread();
            }
            counts.put(e.getKey(), unread);
            if (hint == null) hint = e.getValue().hint(player);
        }

        data.addProperty("providers", counts.size());
        data.addProperty("unread", total(counts));
        if (hint != null) data.add("hint", hint.toJson());
        data.add("contacts", contacts);

        String json = data.toString();
        String n = notice == null ? "" : notice.toString();
        // An oversized notice is dropped entirely, as for pages.
        if (n.length() > PagePayload.MAX_NOTICE) n = "";
        // The payload holds 262144 characters; a larger state goes without its contacts and chat.
        if (json.length() > 262144) {
            Intranet.LOGGER.warn("Intranet messenger state of {} too large ({} chars)",
                    player.getGameProfile().getName(), json.length());
            data.remove("contacts");
            data.remove("chat");
            json = data.toString();
            n = PageServer.notice(PageText.translatable("intranet.web.error.too_large"), "error").toString();
        }
        PacketDistributor.sendToPlayer(player, new MessengerPayload(request, scope, json, n));
        update(player, counts);
    }

    /** Takes in fresh unread counts and sends the badge state when the player's total changed. */
    private static void update(ServerPlayer player, Map<ResourceLocation, Integer> counts) {
        Map<ResourceLocation, Integer> known = UNREAD.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        int before = total(known);
        known.putAll(counts);
        int after = total(known);
        if (after != before) PacketDistributor.sendToPlayer(player, new UnreadPayload(after > 0));
    }

    private static int unread(MessengerProvider provider, ServerPlayer player) {
        int n = 0;
        for (MessengerProvider.Contact c : provider.contacts(player)) n += c.unread();
        return n;
    }

    private static int total(Map<ResourceLocation, Integer> counts) {
        int n = 0;
        for (int c : counts.values()) n += c;
        return n;
    }

    private static JsonObject ref(String messenger, String contact) {
        JsonObject o = new JsonObject();
        o.addProperty("m", messenger);
        o.addProperty("id", contact);
        return o;
    }

    private static JsonObject contact(ResourceLocation messenger, MessengerProvider.Contact c) {
        JsonObject o = ref(messenger.toString(), c.id());
        o.add("name", c.name().toJson());
        avatar(o, c.avatar());
        if (c.preview() != null) o.add("preview", c.preview().toJson());
        o.addProperty("time", c.time());
        o.addProperty("unread", c.unread());
        return o;
    }

    private static JsonObject chat(JsonObject o, MessengerProvider.Chat chat) {
        o.add("name", chat.name().toJson());
        avatar(o, chat.avatar());
        if (chat.status() != null) o.add("status", chat.status().toJson());
        JsonArray messages = new JsonArray();
        if (chat.messages() != null) {
            for (MessengerProvider.Message m : chat.messages()) messages.add(message(m));
        }
        o.add("messages", messages);
        return o;
    }

    private static JsonObject message(MessengerProvider.Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("side", m.side());
        o.add("text", m.text().toJson());
        o.addProperty("time", m.time());
        if (m.timeText() != null) o.add("timeText", m.timeText().toJson());
        if (m.items() != null && !m.items().isEmpty()) {
            JsonArray items = new JsonArray();
            for (ItemStack s : m.items()) items.add(Page.stackJson(s));
            o.add("items", items);
        }
        if (m.buttons() != null && !m.buttons().isEmpty()) {
            JsonArray buttons = new JsonArray();
            for (MessengerProvider.Button b : m.buttons()) {
                JsonObject button = new JsonObject();
                button.add("text", b.text().toJson());
                button.addProperty("action", b.action());
                JsonObject params = new JsonObject();
                if (b.params() != null) b.params().forEach(params::addProperty);
                button.add("params", params);
                button.addProperty("enabled", b.enabled());
                if (b.style() != null) button.addProperty("style", b.style());
                buttons.add(button);
            }
            o.add("buttons", buttons);
        }
        return o;
    }

    /** {"item": stack} and/or {"picture": picture}; no avatar leaves the key out. */
    private static void avatar(JsonObject o, MessengerProvider.Avatar a) {
        if (a == null) return;
        JsonObject avatar = new JsonObject();
        if (a.item() != null && !a.item().isEmpty()) avatar.add("item", Page.stackJson(a.item()));
        if (a.picture() != null) avatar.add("picture", a.picture().toJson());
        o.add("avatar", avatar);
    }
}
