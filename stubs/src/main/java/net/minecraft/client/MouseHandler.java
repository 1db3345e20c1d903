// Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler: the cursor position (window coordinates) is
// settable. Host hook: setPos(double x, double y).
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
