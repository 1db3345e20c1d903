/*
 * Draws a calendar window with a header for month navigation and the theme, a game/real switch
 * with a Today button, a month grid, and a card for the selected day. The state is `month` and
 * `selected`. Both start unset, are filled on the first render through `goToday`, and are changed
 * only by `select` and `moveMonth`. Each render pass records the hit boxes and the laid-out cells,
 * and the mouse handlers test clicks against them, so input always refers to the last drawn
 * layout. On the game calendar, "today" and the moon phases come from the running game through
 * AppKit.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.MonthGrid;
import com.obnerel.intranet.client.os.OsApp;
import com.obnerel.intranet.client.os.OsApps;
import com.obnerel.intranet.client.os.OsContext;
import com.obnerel.intranet.client.os.Ui;
import com.obnerel.intranet.client.web.PageTheme;
import com.obnerel.intranet.client.web.SiteThemes;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

public final class CalendarApp implements OsApp {
  public static final String ID = "calendar";

  /** {@code false} → game calendar (in-game day/moon); {@code true} → real-world calendar. */
  private boolean real;
  /**
   * Both stay null until the first render or a call to `select`/`real`; `select` always sets them
   * together, which is why the handlers check only `month` before using `selected`.
   */
  private YearMonth month;
  private LocalDate selected;

  /**
   * Boxes are {left, top, right, bottom}, replaced on every render and read by `tooltip`,
   * `mouseClicked` and `mouseScrolled`.
   */
  private int[] themeBox = new int[4];
  private int[] prevBox = new int[4];
  private int[] nextBox = new int[4];
  private int[] todayBox = new int[4];
  private int[] gameBox = new int[4];
  private int[] realBox = new int[4];
  private int[] gridBox = new int[4];
  /** Last laid-out day cells and their days, for click hit-testing. */
  private final List<int[]> cellBoxes = new ArrayList<>();
  /**
   * Indexed in step with `cellBoxes`: entry i of each describes the same cell.
   */
  private List<LocalDate> cells = List.of();

  /**
   * The context is not kept; the app holds no state until it is first rendered.
   */
  public CalendarApp(OsContext os) {
  }

  @Override public String id() { return ID; }
  @Override public String title() { return I18n.get("intranet.app.calendar"); }
  @Override public ResourceLocation icon() { return OsApps.iconTexture(ID); }
  @Override public float[] preferredSize() { return new float[] {820, 560}; }
  @Override public int background() { return AppKit.side(AppKit.theme()); }

  /** Today on the active calendar (real, or the in-game day). */
  private LocalDate today() {
    return real ? LocalDate.now() : AppKit.gameDate(Minecraft.getInstance());
  }

  /** Switch between game and real calendar, then jump to today. */
  public void real(boolean real) {
    this.real = real;
    // Jumping to today is needed because the game day and the real date usually fall in different
    // months.
    goToday();
  }

  /** Select a day and show its month. */
  public void select(LocalDate day) {
    selected = day;
    month = YearMonth.from(day);
  }

  private void goToday() {
    select(today());
  }

  @Override
  public void render(Ui ui, int x0, int y0, int x1, int y1, boolean focused) {
    PageTheme t = AppKit.theme();
    // This is the lazy first-time setup; everything below assumes `month` and `selected` are set.
    if (month == null) goToday();
    LocalDate today = today();
    ui.g.fill(x0, y0, x1, y1, AppKit.side(t));

    boolean narrow = AppKit.narrow(ui, x1 - x0);
    // Wide windows reserve a right panel of 30% of the width, but no less than px(220); at 820
    // wide, 0.30 × 820 = 246. On narrow windows the panel is 0, so the grid spans the full width.
    int panelW = narrow ? 0 : Math.max(ui.px(220), Math.round((x1 - x0) * 0.30f));
    int gx1 = x1 - panelW;
    int rowH = ui.px(50);

    // ---- Header: nav + title | theme
    float cy = y0 + rowH / 2f;
    int bs = ui.px(34);
    // A square button at the right edge, centred on the header row; next and prev are then chained
    // leftward with gaps of 8 and 2.
    themeBox = new int[] {x1 - ui.px(10) - bs, Math.round(cy - bs / 2f), x1 - ui.px(10), Math.round(cy + bs / 2f)};
    AppKit.themeButton(ui, t, themeBox);
    nextBox = new int[] {themeBox[0] - ui.px(8) - bs, themeBox[1], themeBox[0] - ui.px(8), themeBox[3]};
    prevBox = new int[] {nextBox[0] - ui.px(2) - bs, themeBox[1], nextBox[0] - ui.px(2), themeBox[3]};
    AppKit.iconButton(ui, t, prevBox, "back", t.text());
    AppKit.iconButton(ui, t, nextBox, "forward", t.text());
    String head = month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, AppKit.locale()) + " "
        + month.getYear();
    // The title is cut to the room between the left inset and the prev button so it never runs
    // under the arrows.
    AppKit.title(ui, ui.fitBold(head, prevBox[0] - x0 - ui.px(24), ui.p + 1),
        x0 + ui.px(16), cy, t.text());

    // ---- Segment bar (left): game/real switch, then the Today button on the right
    int y = y0 + rowH;
    int segH = ui.px(30);
    String game = I18n.get("intranet.calendar.game");
    String realName = I18n.get("intranet.calendar.real");
    // Both segments share the width of the wider label, so the bar looks the same in either state.
    int sw = Math.max(ui.textWidth(game), ui.textWidth(realName)) + ui.px(28);
    gameBox = new int[] {x0 + ui.px(12), y, x0 + ui.px(12) + sw, y + segH};
    realBox = new int[] {gameBox[2] + ui.px(4), y, gameBox[2] + ui.px(4) + sw, y + segH};
    AppKit.segment(ui, t, gameBox, game, !real);
    AppKit.segment(ui, t, realBox, realName, real);
    String todayName = I18n.get("intranet.calendar.today");
    int tw = ui.textWidth(todayName) + ui.px(28);
    // Right-aligns Today with the grid's edge, or with the window edge when the panel sits below.
    int tr = narrow ? x1 - ui.px(12) : gx1 - ui.px(12);
    todayBox = new int[] {tr - tw, y, tr, y + segH};
    // The last flag is true unless today is both selected and its month is on screen.
    AppKit.button(ui, t, todayBox, todayName, false,
        !selected.equals(today) || !month.equals(YearMonth.from(today)));

    y += segH + ui.px(10);
    // On narrow windows the grid takes three fifths of the remaining height, but at least px(220).
    // For example, 400 remaining gives 240. The call below still clamps it to the window bottom.
    int gridBottom = narrow ? y + Math.max(ui.px(220), (y1 - y) * 3 / 5) : y1 - ui.px(10);

    // ---- Month grid
    grid(ui, t, x0 + ui.px(10), y, gx1 - ui.px(10), Math.min(gridBottom, y1 - ui.px(10)), today);

    // ---- Day card: a side panel on wide windows, below the grid on narrow ones
    if (narrow) {
      // The card may get little or no room here; `details` then draws nothing.
      details(ui, t, x0 + ui.px(10), gridBottom + ui.px(10), x1 - ui.px(10), y1 - ui.px(10), today);
    } else {
      details(ui, t, gx1, y0 + rowH, x1 - ui.px(10), y1 - ui.px(10), today);
    }
  }

  private void grid(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, LocalDate today) {
    // The week start depends on the locale, for example Sunday in the US, and it drives both the
    // cell order and the weekday header.
    DayOfWeek first = WeekFields.of(AppKit.locale()).getFirstDayOfWeek();
    // The cells include days of the adjacent months that fill out the weeks; `inMonth` below greys
    // them.
    cells = MonthGrid.days(month, first);
    cellBoxes.clear();
    gridBox = new int[] {x0, y0, x1, y1};
    // Bordered card behind the grid.
    ui.rect(x0 - 1, y0 - 1, x1 + 1, y1 + 1, ui.px(8) + 1, t.line());
    ui.rect(x0, y0, x1, y1, ui.px(8), t.card());

    int headH = ui.px(28);
    float cw = (x1 - x0) / 7f;
    List<DayOfWeek> days = MonthGrid.weekdays(first);
    for (int i = 0; i < 7; i++) {
      String d = days.get(i).getDisplayName(TextStyle.SHORT_STANDALONE, AppKit.locale());
      d = ui.fit(d, Math.round(cw) - ui.px(4));
      ui.text(d, x0 + i * cw + (cw - ui.textWidth(d)) / 2f, ui.textTop(y0 + headH / 2f), t.muted());
    }

    // The height below the weekday header is split evenly into `MonthGrid.WEEKS` rows.
    float ch = (y1 - y0 - headH) / (float) MonthGrid.WEEKS;
    // This is the zero-based index of today in the world. Adding a cell's offset from today gives
    // that cell's index, and a negative index means the day comes before the world's first day.
    long todayIndex = AppKit.gameDay(Minecraft.getInstance()) - 1;
    // The highlight circle is 72% of the smaller cell side, so it fits in either orientation.
    int circle = Math.round(Math.min(cw, ch) * 0.72f);
    for (int i = 0; i < cells.size(); i++) {
      LocalDate d = cells.get(i);
      int c = i % 7;
      int r = i / 7;
      // Each edge is rounded from float positions, so neighbouring cells share exact edges with no
      // gaps.
      int[] b = {Math.round(x0 + c * cw), Math.round(y0 + headH + r * ch),
          Math.round(x0 + (c + 1) * cw), Math.round(y0 + headH + (r + 1) * ch)};
      cellBoxes.add(b);
      boolean inMonth = YearMonth.from(d).equals(month);
      boolean isToday = d.equals(today);
      boolean isSel = d.equals(selected);
      float mx = (b[0] + b[2]) / 2f;
      float my = (b[1] + b[3]) / 2f;
      int[] dot = {Math.round(mx - circle / 2f), Math.round(my - circle / 2f),
          Math.round(mx + circle / 2f), Math.round(my + circle / 2f)};
      // Fill priority is today, then selected, then hover, so only one fill is drawn.
      if (isToday) {
        ui.rect(dot, circle / 2f, t.primary());
      } else if (isSel) {
        ui.rect(dot, circle / 2f, AppKit.selected(t));
      } else if (ui.hover(b)) {
        ui.rect(dot, circle / 2f, AppKit.hoverRow(t));
      }
      if (isSel && isToday) {
        // A ring for "selected AND today"; the others read by fill alone.
        ui.outline(dot[0] - ui.px(2), dot[1] - ui.px(2), dot[2] + ui.px(2), dot[3] + ui.px(2),
            circle / 2f + ui.px(2), Math.max(1, ui.px(1.5f)), t.primary());
      }
      String n = String.valueOf(d.getDayOfMonth());
      int fg = isToday ? t.onPrimary() : inMonth ? t.text() : t.disabledText();
      if (isToday || isSel) {
        ui.bold(n, mx - ui.boldWidth(n, ui.p) / 2f, ui.textTop(my), fg, ui.p);
      } else {
        ui.text(n, mx - ui.textWidth(n) / 2f, ui.textTop(my), fg);
      }
      // Full moons on the game calendar get a small dot under the day number.
      if (!real) {
        // The phase is asked for by offset from today. For example, a cell three days ahead checks
        // phase 0 at offset 3, and days before the world began are skipped.
        long ahead = ChronoUnit.DAYS.between(today, d);
        long index = todayIndex + ahead;
        if (index >= 0 && AppKit.moonPhase(Minecraft.getInstance(), ahead) == 0) {
          int ds = Math.max(2, ui.px(4));
          int dy = Math.round(my + 6 * ui.p);
          ui.rect(Math.round(mx - ds / 2f), dy, Math.round(mx + ds / 2f), dy + ds, ds / 2f,
              isToday ? t.onPrimary() : 0xFFE3B341);
        }
      }
    }
  }

  private void details(Ui ui, PageTheme t, int x0, int y0, int x1, int y1, LocalDate today) {
    // Too little room to draw the day card.
    if (y1 - y0 < ui.px(60)) return;

    int pad = ui.px(14);
    int w = (x1 - x0) - 2 * pad;
    // `lineH` is one text line at the current scale and is used to stack the month/year line under
    // the weekday.
    int lineH = 11 * ui.p;
    int x = x0 + pad;
    int y = y0 + ui.px(6);
    // One clip for the whole column so long strings stay inside the panel.
    ui.clip(x0, y0, x1, y1);

    // The day number as a large bold headline.
    int big = ui.p * 3;
    String day = String.valueOf(selected.getDayOfMonth());
    ui.bold(day, x, y, t.text(), big);
    int dx = x + ui.boldWidth(day, big) + ui.px(12);
    String weekday = selected.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE,
        AppKit.locale());
    ui.bold(ui.fitBold(weekday, x1 - pad - dx, ui.p), dx, y + ui.px(2), t.text(), ui.p);
    String monthYear = selected.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, AppKit.locale())
        + " " + selected.getYear();
    ui.text(ui.fit(monthYear, x1 - pad - dx), dx, y + ui.px(2) + lineH, t.muted());

    // `big` is the headline scale, so this moves down by 8 units at that scale plus spacing, below
    // the large day number.
    y += 8 * big + ui.px(16);
    ui.g.fill(x, y, x1 - pad, y + 1, t.line());
    y += ui.px(12);

    // For example, a diff of 3 gives the "in" text with 3, and a diff of -2 gives the "ago" text
    // with 2.
    long diff = ChronoUnit.DAYS.between(today, selected);
    String rel = diff == 0 ? I18n.get("intranet.calendar.rel.today")
        : diff == 1 ? I18n.get("intranet.calendar.rel.tomorrow")
        : diff == -1 ? I18n.get("intranet.calendar.rel.yesterday")
        : diff > 0 ? I18n.get("intranet.calendar.rel.in", diff)
        : I18n.get("intranet.calendar.rel.ago", -diff);
    y = row(ui, t, x, y, w, "clock", rel, t.text());

    // The week number follows the same locale week rules as the grid.
    int week = selected.get(WeekFields.of(AppKit.locale()).weekOfWeekBasedYear());
    y = row(ui, t, x, y, w, "calendar", I18n.get("intranet.calendar.week", week), t.text());

    if (!real) {
      Minecraft mc = Minecraft.getInstance();
      // The world day of the selection, shown one-based. For example, game day 10 and a diff of -3
      // give index 6, shown as day 7.
      long index = AppKit.gameDay(mc) - 1 + diff;
      if (index >= 0) {
        y = row(ui, t, x, y, w, "pc", I18n.get("intranet.calendar.world_day", index + 1), t.text());
        // The phase for the selected offset picks the translation key from the `MOON` name table.
        String moon = I18n.get("intranet.calendar.moon." + MonthGrid.MOON[AppKit.moonPhase(mc, diff)]);
        y = row(ui, t, x, y, w, "moon", moon, t.text());
      } else {
        y = row(ui, t, x, y, w, "info", I18n.get("intranet.calendar.before"), t.muted());
      }
      y += ui.px(6);
      // The note names where the date comes from, which depends on `calendarMod`.
      String note = I18n.get(AppKit.calendarMod(mc) ? "intranet.calendar.from_mod"
          : "intranet.calendar.from_world");
      AppKit.paragraph(ui, note, x, y, w, t.muted());
    } else {
      y += ui.px(6);
      AppKit.paragraph(ui, I18n.get("intranet.calendar.real.note"), x, y, w, t.muted());
    }
    // Pairs with the clip above; the early return happens before that clip, so clip and unclip
    // stay balanced.
    ui.unclip();
  }

  /** One labelled fact row; returns the y below it. */
  private static int row(Ui ui, PageTheme t, int x, int y, int w, String icon, String text, int color) {
    // Each row has a fixed height with the icon centred vertically. The text is cut to the width
    // left after the icon and its gap.
    int s = ui.px(16);
    int h = ui.px(28);
    ui.icon(icon, x, y + (h - s) / 2f, s, t.muted());
    ui.text(ui.fit(text, w - s - ui.px(10)), x + s + ui.px(10), ui.textTop(y + h / 2f), color);
    return y + h;
  }

  @Override
  public String tooltip(Ui ui) {
    // The label names the theme a click would switch to, the opposite of the current one.
    if (ui.hover(themeBox)) return I18n.get(AppKit.theme().dark()
        ? "intranet.browser.theme.light" : "intranet.browser.theme.dark");
    if (ui.hover(prevBox)) return I18n.get("intranet.calendar.prev");
    if (ui.hover(nextBox)) return I18n.get("intranet.calendar.next");
    return null;
  }

  private void moveMonth(int by) {
    month = month.plusMonths(by);
    // The selection follows the turn, clamped to the month's end.
    int dom = Math.min(selected.getDayOfMonth(), month.lengthOfMonth());
    selected = month.atDay(dom);
  }

  @Override
  public boolean mouseClicked(Ui ui, int x, int y, int button) {
    // Only the primary button counts. Before the first render nothing is laid out, so the click is
    // left unhandled.
    if (button != 0 || month == null) return false;
    if (Ui.inside(themeBox, x, y)) {
      SiteThemes.toggle("");
      return true;
    }
    if (Ui.inside(prevBox, x, y)) { moveMonth(-1); return true; }
    if (Ui.inside(nextBox, x, y)) { moveMonth(1); return true; }
    if (Ui.inside(todayBox, x, y)) { goToday(); return true; }
    if (Ui.inside(gameBox, x, y)) { real(false); return true; }
    if (Ui.inside(realBox, x, y)) { real(true); return true; }
    // Buttons are tested before cells. The loop is bounded by both lists in case their sizes
    // differ.
    for (int i = 0; i < cellBoxes.size() && i < cells.size(); i++) {
      if (Ui.inside(cellBoxes.get(i), x, y)) {
        select(cells.get(i));
        return true;
      }
    }
    return false;
  }

  @Override
  public void mouseScrolled(Ui ui, int x, int y, double amount) {
    if (month != null && Ui.inside(gridBox, x, y) && amount != 0) {
      // A positive scroll amount (wheel up) goes back a month, and a negative amount goes forward.
      moveMonth(amount > 0 ? -1 : 1);
    }
  }

  @Override
  public boolean keyPressed(int key, int scan, int modifiers) {
    if (month == null) return false;
    // The arrows move the selection by a day or a week, and `select` shifts the visible month with
    // it. The page keys turn whole months, and Home returns to today; any other key is left
    // unhandled.
    switch (key) {
      case GLFW.GLFW_KEY_RIGHT -> select(selected.plusDays(1));
      case GLFW.GLFW_KEY_LEFT -> select(selected.minusDays(1));
      case GLFW.GLFW_KEY_DOWN -> select(selected.plusWeeks(1));
      case GLFW.GLFW_KEY_UP -> select(selected.minusWeeks(1));
      case GLFW.GLFW_KEY_PAGE_UP -> moveMonth(-1);
      case GLFW.GLFW_KEY_PAGE_DOWN -> moveMonth(1);
      case GLFW.GLFW_KEY_HOME -> goToday();
      default -> { return false; }
    }
    return true;
  }
}
