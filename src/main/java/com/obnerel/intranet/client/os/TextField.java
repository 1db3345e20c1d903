/*
 * Holds one line of text capped at max characters, with a caret index, a select-all flag and a
 * horizontal pixel scroll. Typed characters and pasted clipboard text both go through insert,
 * which filters the text, clears the value if select-all is set, and cuts the text to the
 * remaining room. The key handler moves the caret, deletes and uses the clipboard, while draw
 * reads the same state each frame and adjusts scroll. blinkFrom is reset by focus, typing and key
 * presses so the caret shows right away.
 */
package com.obnerel.intranet.client.os;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * A single-line editable field drawn with Ui text and cursor primitives:
 * caret moves, backspace and delete, clipboard, and horizontal scrolling
 * for text wider than the field.
 *
 * Inserted text is filtered with {@code StringUtil.filterText}.
 */
public final class TextField {

    private String value = "";
    /**
     * Kept between 0 and value.length() by every edit and caret move.
     */
    private int cursor;
    /** Select-all (just focused): the first edit replaces the content. */
    private boolean all;
    private final int max;
    private boolean digits;
    private long blinkFrom;
    /**
     * Pixel offset of the text's left edge; draw is the only method that changes it apart from
     * set.
     */
    private int scroll;

    public TextField(int max) { this.max = max; }

    /** Restrict input to 0-9. */
    public TextField digitsOnly() { this.digits = true; return this; }

    public String value() { return value; }

    public void set(String v) {
        // With max 4, "12345" becomes "1234" and the cursor lands at 4.
        value = v == null ? "" : v.length() > max ? v.substring(0, max) : v;
        cursor = value.length();
        all = false;
        scroll = 0;
    }

    public void focus() {
        // An empty value leaves select-all off, since there is nothing to replace.
        all = !value.isEmpty();
        cursor = value.length();
        blinkFrom = System.currentTimeMillis();
    }

    private void insert(String s) {
        s = StringUtil.filterText(s);
        if (digits) {
            s = s.replaceAll("[^0-9]", "");
            if (s.isEmpty()) return;
        }
        // The selection is cleared before the room check, so typing into a full, selected field
        // replaces it: with max 3 and "abc" selected, typing "x" gives "x".
        if (all) { value = ""; cursor = 0; all = false; }
        int room = max - value.length();
        if (room <= 0) return;
        // With 2 characters of room, pasting "hello" inserts "he".
        if (s.length() > room) s = s.substring(0, room);
        value = value.substring(0, cursor) + s + value.substring(cursor);
        cursor += s.length();
    }

    /** Inserts allowed characters at the caret; false otherwise. */
    public boolean charTyped(char c) {
        // Returning false leaves disallowed characters for the caller to handle.
        if (!StringUtil.isAllowedChatCharacter(c)) return false;
        insert(String.valueOf(c));
        blinkFrom = System.currentTimeMillis();
        return true;
    }

    /** Handles the editing keys this field owns; other keys return false. */
    public boolean keyPressed(int key) {
        blinkFrom = System.currentTimeMillis();
        boolean ctrl = Screen.hasControlDown();
        KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;

        if (ctrl && key == GLFW.GLFW_KEY_A) { all = !value.isEmpty(); return true; }
        if (ctrl && (key == GLFW.GLFW_KEY_C || key == GLFW.GLFW_KEY_X)) {
            // Copy and cut only act on a full selection; otherwise the key is still consumed but
            // nothing is copied.
            if (all) {
                keyboard.setClipboard(value);
                if (key == GLFW.GLFW_KEY_X) set("");
            }
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_V) {
            insert(keyboard.getClipboard());
            return true;
        }

        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // With a selection, the value is cleared through set, which also resets the cursor
                // and scroll.
                if (all) set("");
                else if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (all) set("");
                else if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                // A selection collapses to the start on Left and to the end on Right.
                cursor = all ? 0 : Math.max(0, cursor - 1);
                all = false;
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                cursor = all ? value.length() : Math.min(value.length(), cursor + 1);
                all = false;
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> { cursor = 0; all = false; return true; }
            case GLFW.GLFW_KEY_END -> { cursor = value.length(); all = false; return true; }
        }
        return false;
    }

    /** Draws the value (or {@code placeholder} when empty) with a blinking
     *  caret, scrolled horizontally so the caret stays visible. */
    public void draw(Ui ui, int x, float cy, int w, int color, boolean focused,
                     String placeholder, int hintColor) {
        float ty = ui.textTop(cy);
        int top = Math.round(cy - 5 * ui.p), bottom = Math.round(cy + 5 * ui.p);
        int caret = Math.max(1, ui.p / 2);
        if (value.isEmpty()) {
            if (placeholder != null && !placeholder.isEmpty())
                ui.text(ui.fit(placeholder, w), x, ty, hintColor);
            if (focused && blink()) ui.g.fill(x, top, x + caret, bottom, color);
            return;
        }
        int cx = ui.textWidth(value.substring(0, cursor));
        // Keeps the caret inside the field with a margin of ui.p: with w 100, p 2 and the caret at
        // 120 px, scroll becomes 22, so the caret sits at x + 98.
        if (!focused) scroll = 0;
        else if (cx - scroll > w - ui.p) scroll = cx - w + ui.p;
        else if (cx - scroll < 0) scroll = cx;

        // The clip is slightly taller than the caret bar, and only the scrolled text path uses it.
        ui.clip(x, Math.round(cy - 6 * ui.p), x + w, Math.round(cy + 6 * ui.p));
        if (focused && all) {
            ui.g.fill(x - scroll, top, x - scroll + ui.textWidth(value),
                    bottom, 0xFF0063B1);
            ui.text(value, x - scroll, ty, 0xFFFFFFFF);
        } else {
            // Unfocused text is shortened with fit, while focused text is drawn in full and
            // shifted by scroll.
            ui.text(focused ? value : ui.fit(value, w), x - scroll, ty, color);
            if (focused && blink())
                ui.g.fill(x - scroll + cx, top, x - scroll + cx + caret, bottom, color);
        }
        ui.unclip();
    }

    private boolean blink() {
        // The caret is visible for the first 550 ms of each 1000 ms cycle counted from blinkFrom.
        return (System.currentTimeMillis() - blinkFrom) % 1000 < 550;
    }
}
