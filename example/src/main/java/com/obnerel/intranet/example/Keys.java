/*
 * Turns the key name from the host's key command into a GLFW key code. A single letter or digit
 * stands for itself; anything else must be one of the names in the table.
 */
package com.obnerel.intranet.example;

import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** GLFW key names for the example's {@code key} command (the constants are inlined; no native code loads). */
final class Keys {
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("F5", GLFW.GLFW_KEY_F5), Map.entry("F6", GLFW.GLFW_KEY_F6),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("LEFT_SUPER", GLFW.GLFW_KEY_LEFT_SUPER));

    private Keys() {
    }

    /** A letter or digit is its ASCII code, as in GLFW; other keys by their GLFW name. */
    static int code(String name) {
        // GLFW codes for A to Z and 0 to 9 equal their ASCII values, so A gives 65 and 7 gives 55;
        // the key command upper-cases names before they get here.
        if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) {
            return name.charAt(0);
        }
        Integer code = NAMED.get(name);
        if (code == null) {
            // An unknown name fails the whole command, and the host's main prints it as an error
            // for that line.
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }
}
