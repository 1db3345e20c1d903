/*
 * Sets out what the server side of a messenger must answer: contacts gives the list, chat gives
 * one conversation, and hint gives an optional warning. The nested records are the plain data
 * these calls return and hold no behaviour of their own. Every call receives the player, so a
 * provider builds each answer from that player's data and the world. Contact ids returned here
 * come back from the client as the contact argument of chat and of the message actions.
 */
package com.obnerel.intranet.api;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One messenger an addon brings: a player's conversations, and the messages of one of them, built
 * anew on each request like a {@link PageProvider}'s page. Register it through
 * MessengerRegistry.register; the buttons of its messages name {@link MessengerAction}s registered
 * through MessengerRegistry.registerAction under the same id.
 *
 * <p>Times are the level's day time in ticks ({@code Level.getDayTime()}), which the client shows
 * as a clock and a date. Ids and button data travel back from the client within its limits: contact
 * ids of up to 128 characters, actions of up to 64, at most 16 params with keys of up to 64 and
 * values of up to 512 characters.
 */
public interface MessengerProvider {

    /** The player's conversations, in the order the list shows them; never null. */
    List<Contact> contacts(ServerPlayer player);

    /** The conversation with {@code contact}, or null when it no longer exists. */
    Chat chat(ServerPlayer player, String contact);

    /** A warning shown above the list (say, no signal), or null for none. */
    default PageText hint(ServerPlayer player) {
        // The default shows no warning, so a provider overrides it only when it has one to show.
        return null;
    }

    /** A face: an item, or a picture; either may be null. */
    record Avatar(ItemStack item, Page.Picture picture) {}

    /**
     * One row of the list: the contact's id, name and avatar (null draws the initial), a preview
     * line (may be null), the time of the last message and the number of unread messages.
     */
    record Contact(String id, PageText name, Avatar avatar, PageText preview, long time, int unread) {}

    /** One open conversation: name, avatar and status line (both may be null), messages oldest first. */
    record Chat(PageText name, Avatar avatar, PageText status, List<Message> messages) {}

    /**
     * One message. {@code side} is "in", "out" or "system"; {@code timeText} replaces the clock when
     * not null; {@code items} show as slots and {@code buttons} hang under the message. Null lists
     * count as empty.
     */
    record Message(String side, PageText text, long time, PageText timeText, List<ItemStack> items,
                   List<Button> buttons) {}

    /**
     * A button under a message: pressing it runs {@code action} with {@code params} on the open
     * contact. {@code style} is "primary", "danger" or null.
     */
    record Button(PageText text, String action, Map<String, String> params, boolean enabled, String style) {}
}
