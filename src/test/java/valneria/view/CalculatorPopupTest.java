/*
 * Checks CalculatorPopup.evaluate: precedence, nested parentheses and a leading minus give
 * numbers, compared within 1e-9, while text with other characters comes back unchanged.
 */
package valneria.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorPopupTest {

    @Test
    public void evaluatesProductsFirstAndGroupsInsideOut() {
        assertEquals(14.0, Double.parseDouble(CalculatorPopup.evaluate("2+3*4")), 1e-9);
        assertEquals(20.0, Double.parseDouble(CalculatorPopup.evaluate("((2+3)*4)")), 1e-9);
        // The leading minus is a sign: -2 plus 5 gives 3.
        assertEquals(3.0, Double.parseDouble(CalculatorPopup.evaluate("-2+5")), 1e-9);
    }

    @Test
    public void leavesInputWithOtherCharactersUnchanged() {
        assertEquals("2x3", CalculatorPopup.evaluate("2x3"));
    }
}
