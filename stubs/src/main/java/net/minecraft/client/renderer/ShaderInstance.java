// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (a placeholder; nothing is compiled).
package net.minecraft.client.renderer;

/**
 * No program or uniforms.
 */
public class ShaderInstance {
}
