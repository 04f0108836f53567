/*
 * Checks that extractNumericalPrice turns a store's localised price text into a double, and throws
 * InvalidParameterException for text with no digits.
 */
package com.seldera.gear;

import org.junit.Test;

import java.security.InvalidParameterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Billing.extractNumericalPrice: the store's price text as a number. */
public class BillingPriceTest {

    @Test
    public void readsDotsCommasAndSpaces() {
        assertEquals(0.99, Billing.extractNumericalPrice("US$0.99"), 1e-9);
        assertEquals(1.99, Billing.extractNumericalPrice("1,99 €"), 1e-9);
        // Together these cases require that a last mark followed by two digits is the decimal one
        // ("1,99", "1 234,50"), while commas followed by three digits only group ("1,23,456" is
        // 123456).
        assertEquals(1234.56, Billing.extractNumericalPrice("$1,234.56"), 1e-9);
        assertEquals(123456.0, Billing.extractNumericalPrice("₹1,23,456"), 1e-9);
        assertEquals(1234.5, Billing.extractNumericalPrice("1 234,50 zł"), 1e-9);
    }

    @Test
    public void throwsForTextWithoutANumber() {
        assertThrows(InvalidParameterException.class, () -> Billing.extractNumericalPrice("Free"));
    }
}
