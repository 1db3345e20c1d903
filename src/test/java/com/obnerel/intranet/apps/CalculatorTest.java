/*
 * Drives one Calculator per test through keys, which types each character in turn, and then checks
 * entry (the shown number), expression (the line above it), error and history. The named buttons
 * (negate, backspace, clear, clearEntry, equals, use) are called directly between typed runs, so
 * each test builds its state step by step and the order of calls matters. JUnit creates a new test
 * instance for every test method, so calc starts fresh each time.
 */
package com.obnerel.intranet.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The calculator's rules, fed keys as CalculatorApp feeds them (type, plus the named buttons). */
class CalculatorTest {
    private final Calculator calc = new Calculator();

    /**
     * Returns the same calculator so a test can chain entry() or expression() after the keys; a
     * refused character fails the test and names the key.
     */
    private Calculator keys(String keys) {
        for (char c : keys.toCharArray()) assertTrue(calc.type(c), "key " + c);
        return calc;
    }

    @Test
    void operatorsChainLeftToRightAndALaterOperatorReplacesAPendingOne() {
        // Left to right: 2+3 becomes 5 when * is typed, then 5×4=20, not 2+12=14.
        assertEquals("20", keys("2+3*4=").entry());
        assertEquals("5 × 4 =", calc.expression());
        calc.clear();
        // The * replaces the pending +, so the sum is 6×2=12.
        assertEquals("12", keys("6+*2=").entry());
        assertEquals("6 × 2 =", calc.expression());
        calc.clear();
        // Gives 0.3 rather than 0.30000000000000004, so decimal sums show no binary floating-point
        // error.
        assertEquals("0.3", keys("0.1+0.2=").entry());
    }

    @Test
    void equalsRepeatsTheLastOperationAndTakesTheShownOperandWhenNothingFollows() {
        // With nothing typed after +, the shown 5 is the right operand: 5+5=10, and the next =
        // adds 5 again to make 15.
        assertEquals("10", keys("5+=").entry());
        assertEquals("15", keys("=").entry());
        assertEquals("10 + 5 =", calc.expression());
        // A digit after "=" starts anew: the old line goes, and "=" still repeats "+ 5".
        keys("4");
        assertEquals("", calc.expression());
        assertEquals("9", keys("=").entry());

        // A lone number followed by = gives a one-term expression and adds no history entry.
        Calculator bare = new Calculator();
        bare.type('7');
        bare.equals();
        assertEquals("7", bare.entry());
        assertEquals("7 =", bare.expression());
        assertTrue(bare.history().isEmpty());
    }

    @Test
    void percentTakesAShareOfTheLeftOperandAfterPlusOrMinusAndOtherwiseDividesByHundred() {
        // After + or -, 10% is ten percent of the left operand 200, so the entry becomes 20 and =
        // gives 220; in the same way 200-10% is 200-20=180.
        assertEquals("20", keys("200+10%").entry());
        assertEquals("220", keys("=").entry());
        calc.clear();
        assertEquals("180", keys("200-10%=").entry());
        calc.clear();
        // After ×, the percent is simply 10/100=0.1, so 50×0.1=5; with no operator, 7% is 0.07.
        assertEquals("0.1", keys("50*10%").entry());
        assertEquals("5", keys("=").entry());
        calc.clear();
        assertEquals("0.07", keys("7%").entry());
        // The percent is the right operand: a following operator applies it, a digit replaces it.
        calc.clear();
        // The second + applies 200+20=220, and then 220+5=225; typing 5 instead discards the 20.
        assertEquals("225", keys("200+10%+5=").entry());
        calc.clear();
        assertEquals("5", keys("200+10%5").entry());
    }

    @Test
    void negateTogglesTheSignAndRightAfterAnOperatorMakesTheRightOperand() {
        keys("5");
        calc.negate();
        assertEquals("-5", calc.entry());
        calc.negate();
        assertEquals("5", calc.entry());
        calc.clear();
        // Negating a fresh zero still shows 0, not -0.
        calc.negate();
        assertEquals("0", calc.entry());
        // "5 + ± =" computes 5 + (-5).
        keys("5+");
        calc.negate();
        assertEquals("0", keys("=").entry());
        // On a result it starts a new number: "=" no longer repeats the last operation.
        calc.clear();
        // 2+3=5, then negate shows -5 with an empty expression line, and = shows "-5 =" on its
        // own.
        keys("2+3=");
        calc.negate();
        assertEquals("-5", calc.entry());
        assertEquals("", calc.expression());
        assertEquals("-5", keys("=").entry());
        assertEquals("-5 =", calc.expression());
    }

    @Test
    void backspaceShortensTypedDigitsToZeroButLeavesAResult() {
        keys("123");
        calc.backspace();
        assertEquals("12", calc.entry());
        calc.clear();
        // Backspace on a negated single digit gives 0, not a lone minus sign.
        keys("7");
        calc.negate();
        calc.backspace();
        assertEquals("0", calc.entry());
        calc.clear();
        // A computed result is not trimmed: backspace keeps 5 and only blanks the expression.
        keys("2+3=");
        calc.backspace();
        assertEquals("5", calc.entry());
        assertEquals("", calc.expression());
    }

    @Test
    void entryTakesSixteenDigitsOnePointAndNoLeadingZeros() {
        // The seventeenth digit is dropped, and once sixteen digits are in, the point is dropped
        // too; type still returns true for both, since keys would fail otherwise.
        assertEquals("1234567890123456", keys("12345678901234567").entry());
        keys(".");
        assertEquals("1234567890123456", calc.entry());
        calc.clear();
        assertEquals("7", keys("007").entry());
        calc.clear();
        // A second point is ignored, so 1.2.5 reads as 1.25.
        assertEquals("1.25", keys("1.2.5").entry());
        // A trailing point is the number without it.
        calc.clear();
        assertEquals("6", keys("5.+1=").entry());
        assertEquals("5 + 1 =", calc.expression());
    }

    @Test
    void resultsRoundToSixteenSignificantDigitsAndGoScientificOutsideTheirBounds() {
        assertEquals("0.6666666666666667", keys("2/3=").entry());
        calc.clear();
        // 9999999999999999+1 needs seventeen digits, so the result switches to scientific form,
        // while sixteen nines still print in full.
        assertEquals("1e+16", keys("9999999999999999+1=").entry());
        assertEquals("9999999999999999", Calculator.format(new BigDecimal("9999999999999999")));
        assertEquals("100", Calculator.format(new BigDecimal("100.00")));
        // Small values stay plain down to 1e-11 and become scientific at 1e-12; format also strips
        // trailing zeros and shows negative zero as 0.
        assertEquals("0.00000000001", Calculator.format(new BigDecimal("1e-11")));
        assertEquals("1e-12", Calculator.format(new BigDecimal("1e-12")));
        assertEquals("0", Calculator.format(new BigDecimal("-0.000")));
    }

    @Test
    void divisionByZeroZeroByZeroAndOverflowEnterTheirErrors() {
        // On division by zero the entry resets to 0, the expression keeps the left operand and
        // operator, and history gets nothing.
        keys("5/0=");
        assertEquals(Calculator.Error.DIVIDE_BY_ZERO, calc.error());
        assertEquals("0", calc.entry());
        assertEquals("5 ÷", calc.expression());
        assertTrue(calc.history().isEmpty());
        calc.clear();
        keys("0/0=");
        assertEquals(Calculator.Error.UNDEFINED, calc.error());
        calc.clear();
        // While chaining, the failing step drops the operator.
        keys("5/0+");
        assertEquals(Calculator.Error.DIVIDE_BY_ZERO, calc.error());
        for (String big : new String[] {"1e99", "-1e99"}) {
            calc.clear();
            // use sets the number directly, so the test can start near the upper bound: 1e99×10
            // overflows for either sign, while 9.999999999999999e99×1 stays in range and prints in
            // scientific form.
            calc.use(big);
            keys("*10=");
            assertEquals(Calculator.Error.OVERFLOW, calc.error(), big);
        }
        calc.clear();
        calc.use("9.999999999999999e99");
        assertEquals("9.999999999999999e+99", keys("*1=").entry());
    }

    @Test
    void anErrorIgnoresOperatorsAndRecoversOnDigitEqualsClearsOrBackspace() {
        // 1+1= puts one entry in history, then 5/0= enters the error.
        keys("1+1=5/0=");
        assertFalse(calc.isClear());
        // While in error, operators, percent, negate and use all leave the error in place; a typed
        // digit clears it and starts a new entry.
        keys("+%");
        calc.negate();
        assertEquals(Calculator.Error.DIVIDE_BY_ZERO, calc.error());
        calc.use("not a number");
        assertEquals(Calculator.Error.DIVIDE_BY_ZERO, calc.error());
        keys("7");
        assertNull(calc.error());
        assertEquals("7", calc.entry());
        // The failed "=" left nothing to repeat, and the history kept the earlier result.
        assertEquals("7 =", keys("=").expression());
        assertEquals(1, calc.history().size());
        // Each of these four buttons, pressed on a fresh 1/0 error, must clear the error and leave
        // isClear true.
        Runnable[] recoveries = {calc::equals, calc::clearEntry, calc::backspace, calc::clear};
        for (Runnable recover : recoveries) {
            keys("1/0=");
            recover.run();
            assertNull(calc.error());
            assertTrue(calc.isClear());
        }
    }

    @Test
    void clearEntryKeepsThePendingOperation() {
        keys("5+3");
        // clearEntry zeroes only the typed 3; the pending "5 +" stays, and = then uses the shown
        // 0, so 5+0=5.
        calc.clearEntry();
        assertEquals("0", calc.entry());
        assertEquals("5 +", calc.expression());
        assertEquals("5", keys("=").entry());
        calc.clear();
        assertTrue(calc.isClear());
    }

    @Test
    void historyKeepsTheNewestThirtyUntilCleared() {
        // Runs 1+1= through 31+1=, one more sum than the limit, so the oldest sum is dropped;
        // history lists the newest first.
        for (int i = 1; i <= Calculator.MAX_HISTORY + 1; i++) keys(i + "+1=");
        assertEquals(Calculator.MAX_HISTORY, calc.history().size());
        assertEquals(new Calculator.Entry("31 + 1 =", "32"), calc.history().get(0));
        assertEquals(new Calculator.Entry("2 + 1 =", "3"), calc.history().get(Calculator.MAX_HISTORY - 1));
        // clear resets the calculation but keeps history; clearHistory is what empties it.
        calc.clear();
        assertEquals(Calculator.MAX_HISTORY, calc.history().size());
        calc.clearHistory();
        assertTrue(calc.history().isEmpty());
    }

    @Test
    void typedAliasesMapToTheirKeysAndOtherCharactersAreRefused() {
        // x and X mean multiply, : and ÷ mean divide; each line goes on from the last result:
        // 6×2=12, 12×2=24, 24×2÷6=8, 8÷2=4.
        assertEquals("12", keys("6x2=").entry());
        assertEquals("24", keys("X2=").entry());
        assertEquals("8", keys("×2:6=").entry());
        assertEquals("4", keys("÷2=").entry());
        calc.clear();
        assertEquals("1.5", keys("1,5").entry());
        // Refused keys return false, which keys() would report as a failed test.
        assertFalse(calc.type('a'));
        assertFalse(calc.type(' '));
    }

    @Test
    void aUsedNumberBecomesTheEntryAndTheOperandOfAPendingOperation() {
        // use parses the text and normalises 12.50 to 12.5; text that does not parse leaves the
        // entry unchanged.
        calc.use("12.50");
        assertEquals("12.5", calc.entry());
        calc.use("garbage");
        assertEquals("12.5", calc.entry());
        keys("5+");
        // With "5 +" pending, the used 3 is the right operand: = gives 8, and a following × first
        // applies 5+3, so the result is 8×2=16.
        calc.use("3");
        assertEquals("8", keys("=").entry());
        calc.clear();
        keys("5+");
        calc.use("3");
        assertEquals("16", keys("*2=").entry());
    }
}
