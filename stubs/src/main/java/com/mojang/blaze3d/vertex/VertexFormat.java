// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat: only the attribute names of a format.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<String> attributes;

    VertexFormat(String... attributes) {
        this.attributes = List.of(attributes);
    }

    public List<String> getElementAttributeNames() {
        return attributes;
    }

    public enum Mode {
        QUADS
    }
}
