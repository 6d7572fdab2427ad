/*
 * Compares the app's Code93Writer with ZXing's Code93Writer for output and size, and checks its
 * margin hint and its rejection of other formats and of empty text. It also checks that
 * UpcEExpander agrees with ZXing's UPC-E to UPC-A conversion.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCEReader;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class BarcodeWriterTest {

    @Test
    public void encodesCode93LikeTheLibrary() throws Exception {
        BitMatrix ours = new Code93Writer().encode("OBDARIA-93", BarcodeFormat.CODE_93, 300, 40);
        BitMatrix theirs = new com.google.zxing.oned.Code93Writer()
                .encode("OBDARIA-93", BarcodeFormat.CODE_93, 300, 40);
        assertEquals(theirs, ours);
        assertEquals(300, ours.getWidth());
    }

    @Test
    public void marginHintWidensTheQuietZone() throws Exception {
        // The margin is given as a string, and the writer reads it as a number.
        Map<EncodeHintType, ?> hints = Collections.singletonMap(EncodeHintType.MARGIN, "40");
        // 10 characters give 127 modules; with a margin of 40 the smallest width is 167.
        BitMatrix matrix = new Code93Writer().encode("OBDARIA-93", BarcodeFormat.CODE_93, 0, 1, hints);
        assertEquals(167, matrix.getWidth());
        // The 40 margin modules are split evenly, so 20 lie before the first bar and the first set
        // bit is at x = 20.
        assertEquals(20, matrix.getTopLeftOnBit()[0]);
    }

    @Test
    public void code93RefusesOtherFormatsAndEmptyContents() {
        Code93Writer writer = new Code93Writer();
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("ABC", BarcodeFormat.CODE_128, 100, 10));
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("", BarcodeFormat.CODE_93, 100, 10));
    }

    @Test
    public void expandsEachUpcELayout() {
        // The sixth data digits of these codes are 0, 3, 4 and 5, which covers the different
        // expansion layouts.
        for (String upce : new String[] {"01234505", "01234531", "01234543", "01234558"}) {
            assertEquals(UPCEReader.convertUPCEtoUPCA(upce), UpcEExpander.convertToUpcA(upce));
        }
        // Layout digit 2 is checked against a literal: 123452 keeps 12 and then places 2 to give
        // manufacturer 12200 and product 00345, so the result is 0, 12200, 00345 and check digit
        // 5.
        assertEquals("012200003455", UpcEExpander.convertToUpcA("01234525"));
    }
}
