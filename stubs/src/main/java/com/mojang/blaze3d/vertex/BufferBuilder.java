// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder: collects vertices in Java lists.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private boolean building = true;

    BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        // Unset attributes default to UV 0 and white here; Minecraft throws when a format element
        // is missing.
        vertices.add(new MeshData.Vertex(p.x, p.y, p.z, 0, 0, -1));
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        MeshData.Vertex v = last();
        vertices.set(vertices.size() - 1, new MeshData.Vertex(v.x(), v.y(), v.z(), v.u(), v.v(), argb));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        MeshData.Vertex w = last();
        vertices.set(vertices.size() - 1, new MeshData.Vertex(w.x(), w.y(), w.z(), u, v, w.color()));
        return this;
    }

    /** Ends the batch; like MC it throws when nothing was added or the batch was already built. */
    public MeshData buildOrThrow() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(format, mode, vertices);
    }

    private MeshData.Vertex last() {
        if (vertices.isEmpty()) throw new IllegalStateException("Not filling any vertex");
        return vertices.getLast();
    }
}
