// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexConsumer (the attribute setters the mod chains).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);
}
