// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.Tesselator: hands out Java-backed BufferBuilders.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {}

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // New builder each call; Minecraft reuses one.
        return new BufferBuilder(mode, format);
    }
}
