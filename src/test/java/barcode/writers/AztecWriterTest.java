/*
 * Checks AztecWriter's encode: it accepts only the Aztec format, scales the bare symbol by a whole
 * factor into the requested size, and gives a larger symbol when a stronger error-correction hint
 * is passed.
 */
package barcode.writers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.util.Collections;

/**
 * The Aztec writer's size and format rules.
 */
public class AztecWriterTest {

    @Test(expected = IllegalArgumentException.class)
    public void otherFormatsAreRejected() {
        new AztecWriter().encode("ride-42", BarcodeFormat.QR_CODE, 100, 100, null);
    }

    @Test
    public void theSymbolIsScaledByAWholeFactorAndCentred() {
        // A width and height of 0 return the bare symbol at one pixel per module, which the scaled
        // case is compared against.
        BitMatrix symbol = new AztecWriter().encode("ride-42", BarcodeFormat.AZTEC, 0, 0, null);
        BitMatrix scaled = new AztecWriter().encode("ride-42", BarcodeFormat.AZTEC, 100, 100, null);

        // A request smaller than the symbol still gets the whole symbol, one pixel a module.
        assertTrue(symbol.getWidth() < 100);
        assertEquals(100, scaled.getWidth());
        // The factor is a whole number: for example, a 23-module symbol gives 100 / 23 = 4.
        int multiple = 100 / symbol.getWidth();
        // The leftover space is split across both sides: with that example, (100 - 92) / 2 = 4
        // pixels of margin.
        int padding = (100 - symbol.getWidth() * multiple) / 2;
        // The symbol's corner module lands at the padding, scaled into a multiple-wide square.
        assertEquals(symbol.get(0, 0), scaled.get(padding, padding));
        // The far corner of the first module's block sits multiple - 1 pixels further on, so the
        // whole block carries that module's value.
        assertEquals(symbol.get(0, 0), scaled.get(padding + multiple - 1, padding + multiple - 1));
        // When there is a margin, its top-left pixel is unset.
        assertFalse(scaled.get(0, 0) && padding > 0);
    }

    @Test
    public void moreErrorCorrectionGivesALargerSymbol() {
        BitMatrix plain = new AztecWriter().encode("ride-42", BarcodeFormat.AZTEC, 0, 0, null);
        BitMatrix robust = new AztecWriter().encode("ride-42", BarcodeFormat.AZTEC, 0, 0,
                Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, "80"));

        // With the ERROR_CORRECTION hint given as the string "80", the symbol for the same text
        // comes out wider than with no hints.
        assertTrue(robust.getWidth() > plain.getWidth());
    }
}
