/*
 * Checks HoursUtils.getHours on minute counts: 750 gives 12h30 because 750 = 12 × 60 + 30, minutes
 * take two digits, and negatives show 0h00.
 */
package com.pellalia.petzl.tools;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HoursUtilsTest {

    @Test
    public void minutesShowAsHoursAndTwoDigitMinutesNeverNegative() {
        assertEquals("0h05", HoursUtils.getHours(5));
        assertEquals("12h30", HoursUtils.getHours(750));
        assertEquals("48h00", HoursUtils.getHours(2880));
        assertEquals("0h00", HoursUtils.getHours(-30));
    }
}
