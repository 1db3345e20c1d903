// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocationException.
package net.minecraft.resources;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
