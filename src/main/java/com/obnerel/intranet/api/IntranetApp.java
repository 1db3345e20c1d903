/*
 * Describes an app as plain data: its identity, launcher name and icon, colours or full skin, and
 * an ordered list of tabs, each pointing at a page or a messenger.
 */
package com.obnerel.intranet.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * An app an addon adds to the OS: a launcher entry with a name and an icon texture, opening a
 * window with one tab per section. {@code look} colours the window; {@code style}, when not null,
 * replaces it with a full skin.
 *
 * <p>Register it on both sides through AppRegistry.register. Page sections must name pages in the
 * app's own namespace; a messenger section names a messenger registered with MessengerRegistry.
 */
public record IntranetApp(ResourceLocation id, PageText name, ResourceLocation icon, Look look,
                          List<Section> sections, AppStyle style) {

    /** What a section shows. */
    public enum Kind { PAGE, MESSENGER }

    /**
     * One tab of the app: an id unique within the app, its label, and its target (a page id for
     * {@link Kind#PAGE}, a messenger id for {@link Kind#MESSENGER}).
     */
    public record Section(String id, PageText name, Kind kind, ResourceLocation target) {}

    /** The window colours: dark or light text, and ARGB background, surface and accent. */
    public record Look(boolean dark, int background, int surface, int accent) {}

    /** The messenger of the first messenger section, or null when the app has none. */
    public ResourceLocation messenger() {
        // Scans the sections in order and skips page sections; when an app has two messenger
        // sections, only the first one's target is returned.
        for (Section s : sections) {
            if (s.kind() == Kind.MESSENGER) return s.target();
        }
        return null;
    }
}
