package com.obnerel.intranet.apps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The calculator's whole state, decoupled from UI.
 *
 * Entries hold at most 16 digits, the decimal separator is always ".".
 * Arithmetic runs in BigDecimal at 16 significant digits, so 0.1+0.2 is 0.3;
 * dividing by zero or overflowing enters an error state instead of giving a
 * result, and the next digit (or a clear) resets the calculator.
 */
public final class Calculator {
    public enum Error { DIVIDE_BY_ZERO, UNDEFINED, OVERFLOW }

    /** Max number of typed digits per operand. */
    public static final int MAX_DIGITS = 16;
    /** Max history entries the screen keeps (newest first). */
    public static final int MAX_HISTORY = 30;

    /** A finished calculation: "left op right =" and its rounded result. */
    public record Entry(String expression, String result) {}

    /**
     * 16 significant digits, matching MAX_DIGITS; ties round to even.
     */
    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_EVEN);
    /** Results at or beyond this show OVERFLOW instead. */
    private static final BigDecimal LIMIT = new BigDecimal("1e100");

    /** The number in focus: what the display shows mid-typing. */
    private String entry = "0";
    /**
     * Left operand of the pending operation; op is 0 when none is pending.
     */
    private BigDecimal acc;
    private char op;
    /** The last executed op + right operand - "=" repeats it (pocket-calculator style). */
    private char lastOp;
    private BigDecimal lastOperand;
    /** The entry is waiting for a fresh operand (after an operator or "="). */
    private boolean fresh = true;
    /** The entry came from % or use(): a digit replaces it, but a pending operator still applies it. */
    private boolean given;
    private String expression = "";
    private Error error;
    /** Newest first, capped at MAX_HISTORY; "=" adds, clearHistory() wipes. */
    private final List<Entry> history = new ArrayList<>();

    /** What the display shows: the number in focus. */
    public String entry() { return entry; }

    /** The running line above the number, e.g. "12 +". */
    public String expression() { return expression; }

    /** Non-null while in an error state; clear() resets it, as do most inputs. */
    public Error error() { return error; }

    /** Finished calculations, newest first. */
    public List<Entry> history() { return List.copyOf(history); }

    public void clearHistory() { history.clear(); }

    public void digit(int d) {
        if (d < 0 || d > 9) return;
        recover();
        if (fresh) {
            entry = "0";
            fresh = false;
            // After "=", a new digit starts a new calculation and clears the old line; with an
            // operator pending, the "12 +" line stays.
            if (op == 0) expression = "";
        }
        // Only digits count, so a sign or point does not use up the 16.
        if (digits(entry) >= MAX_DIGITS) return;
        // A lone zero is replaced, so "07" never appears; "-0" keeps its sign and becomes "-7".
        entry = entry.equals("0") ? String.valueOf(d)
                : entry.equals("-0") ? "-" + d : entry + d;
    }

    public void point() {
        recover();
        if (fresh) {
            entry = "0";
            fresh = false;
            if (op == 0) expression = "";
        }
        // One point per entry, and none once 16 digits are typed since no digit could follow it.
        if (!entry.contains(".") && digits(entry) < MAX_DIGITS) entry += ".";
    }

    public void operator(char o) {
        if ("+-*/".indexOf(o) < 0) return;
        if (error != null) return;
        // Chaining evaluates left to right with no precedence: 2 + 3 * 4 = gives 20.
        if (op != 0 && (!fresh || given)) {
            BigDecimal r = apply(acc, op, value());
            // apply has already entered the error state, so the operator is dropped.
            if (r == null) return;
            acc = r;
            entry = format(r);
        } else if (op == 0 || acc == null) {
            acc = value();
        }
        op = o;
        fresh = true;
        given = false;
        expression = format(acc) + " " + symbol(o);
    }

    public void equals() {
        if (error != null) { recover(); return; } // "=" after an error restarts
        BigDecimal a;
        char o;
        BigDecimal b;
        if (op != 0) {
            a = acc;
            o = op;
            // With nothing typed after the operator, the display still shows the left operand, so
            // "5 + =" gives 10.
            b = value();
        } else if (lastOp != 0) {
            // bare "=": repeat the last operation on the current number
            a = value();
            o = lastOp;
            b = lastOperand;
        } else {
            expression = format(value()) + " =";
            fresh = true;
            return;
        }
        BigDecimal r = apply(a, o, b);
        if (r == null) return;
        String expr = format(a) + " " + symbol(o) + " " + format(b) + " =";
        // Stored only after a successful result, so a failed "=" leaves nothing to repeat.
        lastOp = o;
        lastOperand = b;
        op = 0;
        acc = null;
        entry = format(r);
        expression = expr;
        fresh = true;
        history.add(0, new Entry(expr, entry));
        while (history.size() > MAX_HISTORY) history.remove(history.size() - 1);
    }

    public void percent() {
        if (error != null) return;
        BigDecimal v = value();
        // After + or -, the percent is taken of the left operand: 200 + 10 % turns the entry into
        // 20, so "=" gives 220. After other operators, or none, the entry is simply divided by
        // 100.
        BigDecimal r = (op == '+' || op == '-')
                ? acc.multiply(v, MC).divide(BigDecimal.valueOf(100), MC)
                : v.divide(BigDecimal.valueOf(100), MC);
        entry = format(r);
        fresh = given = true;
    }

    public void negate() {
        if (error != null) return;
        if (entry.startsWith("-")) entry = entry.substring(1);
        else if (!isZero(entry)) entry = "-" + entry;
        if (fresh && op != 0) fresh = false; // -5, then "=" computes with -5
        else if (fresh) { expression = ""; lastOp = 0; } // start a new number
    }

    public void backspace() {
        if (error != null) { recover(); return; }
        if (fresh) {
            if (op == 0) expression = "";
            return;
        }
        // Removing the only digit of "7" or "-7" leaves "0", never "" or a bare "-".
        entry = (entry.length() <= 1 || entry.equals("-0") || entry.matches("-\\d"))
                ? "0" : entry.substring(0, entry.length() - 1);
    }

    /** CE: only the number in focus. */
    public void clearEntry() {
        // During an error, CE acts as a full clear.
        if (error != null) { clear(); return; }
        entry = "0";
        fresh = false;
        if (op == 0) expression = "";
    }

    /** AC: everything, including an open error. */
    public void clear() {
        entry = "0";
        acc = null;
        op = 0;
        lastOp = 0;
        lastOperand = null;
        fresh = true;
        expression = "";
        error = null;
    }

    /**
     * Takes a number as the new entry. Unparsable input is ignored.
     */
    public void use(String number) {
        try {
            BigDecimal v = new BigDecimal(number);
            // Parsing comes first, so unparsable input leaves an open error untouched.
            recover();
            entry = format(v);
            fresh = given = true;
            if (op == 0) expression = "";
        } catch (NumberFormatException ignored) {
        }
    }

    /** True when nothing was typed or computed. */
    public boolean isClear() {
        return error == null && op == 0 && isZero(entry) && expression.isEmpty();
    }

    /**
     * Feeds one typed character. Returns whether the character was a
     * calculator key at all. 'x', 'X' and '×' work as aliases for '*',
     * ':' and '÷' for '/', and ',' for '.'.
     */
    public boolean type(char c) {
        if (c >= '0' && c <= '9') digit(c - '0');
        else if (c == '.' || c == ',') point();
        else if (c == '+' || c == '-' || c == '*' || c == '/') operator(c);
        else if (c == 'x' || c == 'X' || c == '×') operator('*');
        else if (c == ':' || c == '÷') operator('/');
        else if (c == '=') equals();
        else if (c == '%') percent();
        else return false;
        return true;
    }

    /** Leaves an error state for the next input. */
    private void recover() {
        if (error != null) clear();
    }

    private BigDecimal value() {
        try {
            // "5." parses as "5": a trailing point must never become zeros
            return new BigDecimal(entry.endsWith(".")
                    ? entry.substring(0, entry.length() - 1) : entry);
        } catch (NumberFormatException e) {
            // An unparsable entry counts as zero.
            return BigDecimal.ZERO;
        }
    }

    /** Computes a op b at 16 significant digits; null plus error state on failure. */
    private BigDecimal apply(BigDecimal a, char o, BigDecimal b) {
        BigDecimal r = switch (o) {
            case '+' -> a.add(b, MC);
            case '-' -> a.subtract(b, MC);
            case '*' -> a.multiply(b, MC);
            case '/' -> {
                if (b.signum() == 0) {
                    // 0 ÷ 0 is UNDEFINED; any other number ÷ 0 is DIVIDE_BY_ZERO.
                    fail(a.signum() == 0 ? Error.UNDEFINED : Error.DIVIDE_BY_ZERO);
                    yield null;
                }
                yield a.divide(b, MC);
            }
            default -> b;
        };
        if (r == null) return null;
        // The limit applies to the magnitude, so results at or below -1e100 overflow too.
        if (r.abs().compareTo(LIMIT) >= 0) {
            fail(Error.OVERFLOW);
            return null;
        }
        return r;
    }

    /**
     * History and the expression line survive an error; recover() wipes the rest on the next
     * input.
     */
    private void fail(Error e) {
        error = e;
        entry = "0";
        acc = null;
        op = 0;
        lastOp = 0;
        lastOperand = null;
        fresh = true;
    }

    private static int digits(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) n++;
        return n;
    }

    private static boolean isZero(String s) {
        // "-0", "0." and "-0.000" all count as zero.
        return s.replace("-", "").replace(".", "").chars().allMatch(c -> c == '0');
    }

    /** The display glyph of an operation ('*' -> "×", '/' -> "÷"). */
    public static String symbol(char o) {
        return switch (o) {
            case '*' -> "×";
            case '/' -> "÷";
            // Shown as the Unicode minus sign, not the hyphen that is typed.
            case '-' -> "−";
            default -> String.valueOf(o);
        };
    }

    /**
     * Display formatting: rounded to 16 significant digits, no thousands
     * separator, "." as decimal separator, no scientific notation for
     * ordinary sizes (up to 16 digits before the point).
     */
    public static String format(BigDecimal v) {
        if (v == null) return "0";
        BigDecimal r = v.round(MC).stripTrailingZeros();
        if (r.signum() == 0) return "0";
        // Digits before the point: 123.45 has precision 5 and scale 2, so 3; 0.001 has precision 1
        // and scale 3, so -2.
        int intDigits = r.precision() - r.scale();
        // Beyond 16 integer digits, or below about 1e-10, scientific notation is used: 1e20 shows
        // as "1e+20".
        if (intDigits > MAX_DIGITS || intDigits < -10) return r.toString().replace("E", "e");
        return r.toPlainString();
    }
}
