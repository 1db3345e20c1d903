/*
 * Holds an editable text up to a fixed length, maps the caret and selection onto word-wrapped
 * visual lines, and paints them with scrolling and a blinking caret. draw records the box, line
 * height and the Ui, and re-wraps the text. Keyboard vertical moves and all mouse handlers read
 * that stored layout, so they do nothing until draw has run once. Every text change goes through
 * replace, which filters input, trims it to the limit and records undo state. Edits set a changed
 * flag that callers poll with takeChanged.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.client.os.Ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/** A scrolling multi-line editor — word wrap, selection, undo/redo, arrow/word
 *  navigation and clipboard support. All editing is index-based against the flat
 *  string; wrapping is recomputed lazily per draw. */
public final class TextArea {
	private String v = "";
	/**
	 * cur is the caret index and anchor the fixed end of the selection; wantX keeps a pixel column
	 * across up/down moves, with -1 meaning none is held.
	 */
	private int cur, anchor, max, scroll, wantX = -1;
	private long blink;
	private boolean dragging, changed;
	/**
	 * Each entry is {text, caret index as a decimal string}.
	 */
	private final Deque<String[]> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
	private long lastUndo;

	/** draw-computed layout, reused by input handlers between frames */
	private int x, y, w, h, lineH;
	/**
	 * Each entry is {start, end} of one visual line in v; the single empty line lets lineOf work
	 * before the first draw.
	 */
	private List<int[]> lines = List.of(new int[] { 0, 0 });
	private String wrapped;
	/**
	 * Cache keys for wrap; -1 forces the first wrap.
	 */
	private int wrappedW = -1, wrappedScale = -1;
	private Ui lastUi;

	public TextArea(int maxChars) {
		max = maxChars;
	}

	// --- state ------------------------------------------------------------------

	public String value() {
		return v;
	}

	public void set(String s) {
		// A null input becomes empty and longer text is cut, e.g. max 5 turns "abcdefg" into
		// "abcde".
		v = s == null ? "" : (s.length() > max ? s.substring(0, max) : s);
		cur = anchor = 0;
		scroll = 0;
		undo.clear();
		redo.clear();
		changed = false;
		// Clearing the cached text makes the next draw re-wrap even if the width is unchanged.
		wrapped = null;
	}

	/** whether an edit happened since the last call; clears the flag */
	public boolean takeChanged() {
		boolean c = changed;
		changed = false;
		return c;
	}

	public int length() {
		return v.length();
	}

	public void focus() {
		blink = System.currentTimeMillis();
	}

	public void cursorToEnd() {
		cur = anchor = v.length();
	}

	// --- editing ------------------------------------------------------------------

	private boolean hasSel() {
		return cur != anchor;
	}

	private int selS() {
		return Math.min(cur, anchor);
	}

	private int selE() {
		return Math.max(cur, anchor);
	}

	/**
	 * A snapshot is pushed only when forced, after more than 800 ms without edits, or onto an
	 * empty stack, so fast typing undoes as one step; the stack keeps the newest 100 entries.
	 */
	private void snapshot(boolean breakCoalesce) {
		long now = System.currentTimeMillis();
		if (breakCoalesce || now - lastUndo > 800 || undo.isEmpty()) {
			undo.push(new String[] { v, String.valueOf(cur) });
			while (undo.size() > 100) {
				undo.removeLast();
			}
		}
		lastUndo = now;
		redo.clear();
	}

	private void replace(String s, boolean breakCoalesce) {
		// CRLF and lone CR become LF and tabs become four spaces before filtering.
		s = StringUtil.filterText(s.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    "), true);
		int s0 = selS(), s1 = selE();
		// Room is the limit minus what stays after the selection is removed, e.g. max 10, length
		// 8, two selected chars gives room 4.
		int room = max - (v.length() - (s1 - s0));
		if (s.length() > room) {
			s = s.substring(0, Math.max(0, room));
		}
		// With nothing to insert and no selection nothing changes, so no undo entry is made.
		if (s.isEmpty() && s0 == s1) {
			return;
		}
		snapshot(breakCoalesce);
		v = v.substring(0, s0) + s + v.substring(s1);
		cur = anchor = s0 + s.length();
		changed = true;
		wantX = -1;
	}

	public boolean charTyped(char c) {
		// Newline is let through even though the chat filter would reject it.
		if (c != '\n' && !StringUtil.isAllowedChatCharacter(c)) {
			return false;
		}
		// space breaks the undo group so each word-ish burst undoes separately
		replace(String.valueOf(c), c == ' ');
		blink = System.currentTimeMillis();
		return true;
	}

	public boolean keyPressed(int key) {
		blink = System.currentTimeMillis();
		boolean ctrl = Screen.hasControlDown();
		boolean shift = Screen.hasShiftDown();
		KeyboardHandler kb = Minecraft.getInstance().keyboardHandler;
		if (ctrl) {
			switch (key) {
			case GLFW.GLFW_KEY_A -> {
				anchor = 0;
				cur = v.length();
				return true;
			}
			// Copy and cut act only on a selection, yet the key is always consumed.
			case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
				if (hasSel()) {
					kb.setClipboard(v.substring(selS(), selE()));
					if (key == GLFW.GLFW_KEY_X) {
						replace("", true);
					}
				}
				return true;
			}
			case GLFW.GLFW_KEY_V -> {
				replace(kb.getClipboard(), true);
				return true;
			}
			case GLFW.GLFW_KEY_Z -> {
				if (shift) {
					redo();
				} else {
					undo();
				}
				return true;
			}
			case GLFW.GLFW_KEY_Y -> {
				redo();
				return true;
			}
			default -> {
			}
			}
		}
		switch (key) {
		case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
			replace("\n", true);
			return true;
		}
		case GLFW.GLFW_KEY_TAB -> {
			replace("    ", false);
			return true;
		}
		case GLFW.GLFW_KEY_BACKSPACE -> {
			if (!hasSel() && cur > 0) {
				// Backspace first widens the selection left by one char or to the word start, and
				// the empty replace then deletes it.
				anchor = ctrl ? wordLeft(cur) : cur - 1;
			}
			replace("", false);
			return true;
		}
		case GLFW.GLFW_KEY_DELETE -> {
			if (!hasSel() && cur < v.length()) {
				anchor = ctrl ? wordRight(cur) : cur + 1;
			}
			replace("", false);
			return true;
		}
		case GLFW.GLFW_KEY_RIGHT -> {
			// Without shift an existing selection collapses to its right end instead of moving
			// past it.
			move(!shift && hasSel() ? selE() : (ctrl ? wordRight(cur) : Math.min(v.length(), cur + 1)), shift);
			return true;
		}
		case GLFW.GLFW_KEY_LEFT -> {
			move(!shift && hasSel() ? selS() : (ctrl ? wordLeft(cur) : Math.max(0, cur - 1)), shift);
			return true;
		}
		case GLFW.GLFW_KEY_DOWN -> {
			vertical(1, shift);
			return true;
		}
		case GLFW.GLFW_KEY_UP -> {
			vertical(-1, shift);
			return true;
		}
		case GLFW.GLFW_KEY_PAGE_DOWN -> {
			// Pages by the visible line count minus one, e.g. h 110 and lineH 11 moves 9 lines;
			// the max guards keep it at least 1 and avoid dividing by zero before a draw.
			vertical(Math.max(1, h / Math.max(1, lineH) - 1), shift);
			return true;
		}
		case GLFW.GLFW_KEY_PAGE_UP -> {
			vertical(-Math.max(1, h / Math.max(1, lineH) - 1), shift);
			return true;
		}
		case GLFW.GLFW_KEY_HOME -> {
			move(ctrl ? 0 : lines.get(lineOf(cur))[0], shift);
			return true;
		}
		case GLFW.GLFW_KEY_END -> {
			move(ctrl ? v.length() : lineEnd(lineOf(cur)), shift);
			return true;
		}
		default -> {
			return false;
		}
		}
	}

	private void undo() {
		if (undo.isEmpty()) {
			return;
		}
		redo.push(new String[] { v, String.valueOf(cur) });
		String[] s = undo.pop();
		v = s[0];
		// The caret is clamped so a stored index never passes the restored text's end.
		cur = anchor = Math.min(v.length(), Integer.parseInt(s[1]));
		changed = true;
		// Zeroing the timestamp makes the next edit push a fresh undo entry.
		lastUndo = 0;
	}

	private void redo() {
		if (redo.isEmpty()) {
			return;
		}
		undo.push(new String[] { v, String.valueOf(cur) });
		String[] s = redo.pop();
		v = s[0];
		cur = anchor = Math.min(v.length(), Integer.parseInt(s[1]));
		changed = true;
		lastUndo = 0;
	}

	// --- navigation ---------------------------------------------------------------

	private void move(int to, boolean select) {
		cur = to;
		if (!select) {
			anchor = to;
		}
		wantX = -1;
	}

	/**
	 * Skips non-word chars, then word chars, leftward; from the end of "foo  bar" it stops before
	 * 'b'.
	 */
	private int wordLeft(int i) {
		while (i > 0 && !Character.isLetterOrDigit(v.charAt(i - 1))) {
			i--;
		}
		while (i > 0 && Character.isLetterOrDigit(v.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	private int wordRight(int i) {
		while (i < v.length() && !Character.isLetterOrDigit(v.charAt(i))) {
			i++;
		}
		while (i < v.length() && Character.isLetterOrDigit(v.charAt(i))) {
			i++;
		}
		return i;
	}

	private void wrap(Ui u, int width) {
		// Re-wrapping is skipped while text, width and scale match the last run.
		if (v.equals(wrapped) && width == wrappedW && u.p == wrappedScale) {
			return;
		}
		List<int[]> out = new ArrayList<>();
		int start = 0, len = v.length();
		while (true) {
			int nl = v.indexOf('\n', start);
			int segEnd = nl < 0 ? len : nl;
			// word-wrap the segment [start, segEnd)
			int a = start;
			while (true) {
				int px = 0, i = a, lastBreak = -1;
				while (i < segEnd) {
					int cw = u.font.width(String.valueOf(v.charAt(i))) * u.p;
					// The i > a test keeps at least one char per line, so a glyph wider than the
					// box cannot loop forever.
					if (px + cw > width && i > a) {
						break;
					}
					if (v.charAt(i) == ' ') {
						lastBreak = i;
					}
					px += cw;
					i++;
				}
				if (i >= segEnd) {
					out.add(new int[] { a, segEnd });
					break;
				}
				// Breaks after the last space so the space stays on the earlier line; with no
				// space it breaks at the overflowing char.
				int br = lastBreak >= a ? lastBreak + 1 : i;
				out.add(new int[] { a, br });
				a = br;
			}
			// A trailing newline leaves start equal to the length, which yields an empty final
			// line for the caret.
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		lines = out;
		wrapped = v;
		wrappedW = width;
		wrappedScale = u.p;
	}

	/** visual line index holding cursor index `pos` (cursor at the break belongs to
	 *  the next line) */
	private int lineOf(int pos) {
		for (int i = 0; i < lines.size(); i++) {
			int[] ln = lines.get(i);
			boolean lastLine = i == lines.size() - 1;
			// The next line's start is the exclusive end, so a caret before a newline stays on its
			// line while one at a soft break moves down.
			int s = ln[0], e = lastLine ? Integer.MAX_VALUE : lines.get(i + 1)[0];
			if (pos >= s && pos < e) {
				return i;
			}
		}
		return lines.size() - 1;
	}

	private int lineEnd(int lineIdx) {
		int[] ln = lines.get(lineIdx);
		// On a soft break ending in a space the end is pulled back one char, so End lands before
		// the space and not on the next line.
		return (lineIdx < lines.size() - 1 && lines.get(lineIdx + 1)[0] == ln[1] && ln[1] > ln[0])
				? ln[1] - 1 : ln[1];
	}

	private int xOf(Ui u, int pos) {
		int[] ln = lines.get(lineOf(pos));
		return u.font.width(v.substring(ln[0], Math.min(pos, ln[1]))) * u.p;
	}

	private int indexAt(Ui u, int lineIdx, int px) {
		lineIdx = Math.max(0, Math.min(lines.size() - 1, lineIdx));
		int[] ln = lines.get(lineIdx);
		int acc = 0;
		for (int i = ln[0]; i < lineEnd(lineIdx); i++) {
			int cw = u.font.width(String.valueOf(v.charAt(i))) * u.p;
			// Compares with half a glyph, so a click past a char's middle lands after it.
			if (px < acc + cw / 2) {
				return i;
			}
			acc += cw;
		}
		return lineEnd(lineIdx);
	}

	private void vertical(int dir, boolean select) {
		if (lastUi == null) {
			return;
		}
		// Reusing wantX keeps the original column when passing through shorter lines.
		int px = wantX >= 0 ? wantX : xOf(lastUi, cur);
		int target = lineOf(cur) + dir;
		// Moving above the first line goes to index 0 and below the last to the text end.
		int to = target < 0 ? 0 : (target >= lines.size() ? v.length() : indexAt(lastUi, target, px));
		cur = to;
		if (!select) {
			anchor = to;
		}
		wantX = px;
	}

	// --- mouse ---------------------------------------------------------------------

	public boolean mouseClicked(int mx, int my) {
		if (!Ui.inside(new int[] { x, y, x + w, y + h }, mx, my) || lastUi == null) {
			return false;
		}
		// Converts the mouse y plus scroll offset into a visual line index.
		int line = (my - y + scroll) / Math.max(1, lineH);
		int pos = indexAt(lastUi, line, mx - x);
		cur = pos;
		if (!Screen.hasShiftDown()) {
			anchor = pos;
		}
		wantX = -1;
		dragging = true;
		blink = System.currentTimeMillis();
		return true;
	}

	public void mouseDragged(int mx, int my) {
		if (!dragging || lastUi == null) {
			return;
		}
		if (my < y) {
			// Dragging past the top or bottom scrolls half a line per event; draw clamps the upper
			// bound.
			scroll = Math.max(0, scroll - lineH / 2);
		} else if (my > y + h) {
			scroll += lineH / 2;
		}
		cur = indexAt(lastUi, (my - y + scroll) / Math.max(1, lineH), mx - x);
	}

	public void mouseReleased() {
		dragging = false;
	}

	public boolean mouseScrolled(int mx, int my, double amount) {
		if (!Ui.inside(new int[] { x, y, x + w, y + h }, mx, my)) {
			return false;
		}
		// Three lines per unit of wheel movement; only the lower bound is applied here.
		scroll = Math.max(0, scroll - (int) Math.round(amount * lineH * 3));
		return true;
	}

	// --- render -------------------------------------------------------------------

	public void draw(Ui u, int x1, int y1, int x2, int y2, int textCol, int selCol, boolean focused, String hint,
			int hintCol) {
		lastUi = u;
		x = x1;
		y = y1;
		w = x2 - x1;
		h = y2 - y1;
		// Lines are 11 unscaled pixels tall.
		lineH = 11 * u.p;
		wrap(u, w - u.px(4));
		int totalH = lines.size() * lineH;
		int cursorVisual = lineOf(cur);
		// keep the caret in view
		if (focused && System.currentTimeMillis() - blink < 200) {
			if (cursorVisual * lineH < scroll) {
				scroll = cursorVisual * lineH;
			} else if ((cursorVisual + 1) * lineH > scroll + h) {
				scroll = (cursorVisual + 1) * lineH - h;
			}
		}
		scroll = Math.max(0, Math.min(scroll, Math.max(0, totalH - h)));
		u.clip(x1, y1, x2, y2);
		if (v.isEmpty() && hint != null) {
			u.text(hint, x1, y1 + u.p, hintCol);
		}
		int s0 = selS(), s1 = selE();
		// Starts at the first line at least partly visible.
		for (int i = Math.max(0, scroll / lineH); i < lines.size(); i++) {
			int ly = y1 + i * lineH - scroll;
			if (ly > y2) {
				break;
			}
			int[] ln = lines.get(i);
			if (focused && s0 != s1 && s0 <= ln[1] && s1 >= ln[0]) {
				int a = Math.max(s0, ln[0]), b = Math.min(s1, ln[1]);
				int x0 = x1 + u.font.width(v.substring(ln[0], a)) * u.p;
				int x2p = x1 + u.font.width(v.substring(ln[0], b)) * u.p;
				// When the selection runs past a line that ends in a newline or is the last line,
				// 4 extra px mark the selected break.
				if (s1 > ln[1] && i == lines.size() - 1 || (s1 > ln[1] && lines.get(i + 1)[0] > ln[1])) {
					x2p += u.px(4);
				}
				// The highlight is at least one pixel wide so a selected empty span stays visible.
				u.g.fill(x0, ly, Math.max(x2p, x0 + 1), ly + lineH, selCol);
			}
			u.text(v.substring(ln[0], ln[1]), x1, ly + u.p, textCol);
		}
		// The caret shows for the first 550 ms of each second counted from the last input.
		if (focused && (System.currentTimeMillis() - blink) % 1000 < 550) {
			int cx = x1 + xOf(u, cur);
			int cy = y1 + cursorVisual * lineH - scroll;
			u.g.fill(cx, cy, cx + Math.max(1, u.p / 2), cy + lineH, textCol);
		}
		u.unclip();
		// The scrollbar sits 6 scaled px beyond the right edge of the box.
		AppKit.scrollbar(u, AppKit.theme(), x2 + u.px(6), y1, y2, h, totalH, scroll);
	}
}
