package com.obnerel.intranet.notes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The notebook, per player: a list of notes.
 * Persisted as {@link SavedData} on the overworld.
 *
 * <p>Every note lives in its owner's book, keyed by the player's UUID; nothing here
 * touches another player's book.
 */
public final class NotesData extends SavedData {
    /**
     * Key under which the overworld's data storage files this data. Changing it leaves notes
     * already saved under the old key unread.
     */
    public static final String NAME = "intranet_notes";

    /** One note. Mutable on purpose: a rename or a save edits it in place. */
    public static final class Note {
        public final int id;
        public String title;
        public String text;
        /** When it was last changed, in millis. */
        public long time;

        Note(int id, String title, String text, long time) {
            this.id = id; this.title = title; this.text = text; this.time = time;
        }
    }

    /** One player's book. */
    static final class Book {
        int next = 1;
        final List<Note> notes = new ArrayList<>();
    }

    /**
     * One book per player UUID. A book appears on that player's first create, or on load.
     */
    private final Map<UUID, Book> books = new HashMap<>();

    public static NotesData get(MinecraftServer server) {
        // Loaded once from the overworld's storage and shared after that. When nothing is saved
        // yet, a fresh empty instance is used.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NotesData::new, NotesData::load, null), NAME);
    }

    /** A player's notes, most recently touched first. Empty for a stranger. */
    public List<Note> notes(UUID player) {
        Book b = books.get(player);
        return b == null ? List.of() : b.notes;
    }

    /** The id the next created note will take. */
    public int nextId(UUID player) {
        Book b = books.get(player);
        // 1 for a stranger, matching a new book's starting id.
        return b == null ? 1 : b.next;
    }

    /** One note, if the player owns it. Always scoped to the requester. */
    public Note note(UUID player, int id) {
        for (Note n : notes(player)) if (n.id == id) return n;
        return null;
    }

    /** Creates a note at the top of the list. The caller has already checked the cap. */
    Note create(UUID player, String title, long now) {
        Book b = books.computeIfAbsent(player, k -> new Book());
        // Ids come from a per-book counter that only grows, so a deleted note's id is never handed
        // out again.
        Note n = new Note(b.next++, title, "", now);
        b.notes.add(0, n);
        setDirty();
        return n;
    }

    /** Marks a note touched "now" and moves it to the top: most recent first. */
    void touched(UUID player, Note n, long now) {
        n.time = now;
        Book b = books.get(player);
        // Removal is by identity, since Note does not override equals. A note not in the book only
        // has its time changed.
        if (b != null && b.notes.remove(n)) b.notes.add(0, n);
        setDirty();
    }

    /** Deletes one of the player's notes. Never reaches into another player's book. */
    boolean delete(UUID player, int id) {
        Book b = books.get(player);
        // Ids are unique within a book, so at most one note goes.
        if (b != null && b.notes.removeIf(n -> n.id == id)) {
            setDirty();
            return true;
        }
        return false;
    }

    public static NotesData load(CompoundTag tag, HolderLookup.Provider registries) {
        NotesData d = new NotesData();
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Entries without a UUID are skipped along with their notes.
            if (!p.hasUUID("uuid")) continue;
            Book b = new Book();
            // A missing "next" reads as 0, and the floor keeps ids starting at 1.
            b.next = Math.max(1, p.getInt("next"));
            for (Tag nt : p.getList("notes", Tag.TAG_COMPOUND)) {
                CompoundTag n = (CompoundTag) nt;
                // Example: "next" 2 with notes 3 and 7 ends with next 8.
                int id = n.getInt("id");
                b.notes.add(new Note(
                        id,
                        NotesServer.cleanTitle(n.getString("title")),
                        NotesServer.cleanText(n.getString("text")),
                        n.getLong("time")));
                // Never hand out an id that already exists, even if the file is odd.
                b.next = Math.max(b.next, id + 1);
            }
            d.books.put(p.getUUID("uuid"), b);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (var e : books.entrySet()) {
            // A book with no notes is still written once it has handed out an id, so its counter
            // survives and old ids stay unused.
            if (e.getValue().notes.isEmpty() && e.getValue().next <= 1) continue;
            CompoundTag p = new CompoundTag();
            p.putUUID("uuid", e.getKey());
            p.putInt("next", e.getValue().next);
            ListTag list = new ListTag();
            // Written in list order, newest first, so load reads them back in the same order.
            for (Note n : e.getValue().notes) {
                CompoundTag nt = new CompoundTag();
                nt.putInt("id", n.id);
                nt.putString("title", n.title);
                nt.putString("text", n.text);
                nt.putLong("time", n.time);
                list.add(nt);
            }
            p.put("notes", list);
            players.add(p);
        }
        tag.put("players", players);
        return tag;
    }
}
