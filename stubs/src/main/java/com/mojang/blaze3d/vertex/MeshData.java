// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData: the built vertices, positions already transformed.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class MeshData {
    /** One vertex: position after the pose transform, texture coordinates, ARGB colour. */
    public record Vertex(float x, float y, float z, float u, float v, int color) {}

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<Vertex> vertices;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<Vertex> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = List.copyOf(vertices);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public List<Vertex> vertices() {
        return vertices;
    }
}
