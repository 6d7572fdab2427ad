/*
 * Checks the app's AztecWriter against ZXing. With no hints it must produce the same matrix as
 * ZXing's own AztecWriter at the requested size. With hints it must pass the charset,
 * error-correction percentage and layer count on the way Encoder.encode does. Any format other
 * than AZTEC must be refused with IllegalArgumentException.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class AztecWriterTest {

    @Test
    public void encodesAztecLikeTheLibrary() {
        BitMatrix ours = new AztecWriter().encode("tv.obdaria.android", BarcodeFormat.AZTEC, 100, 80);
        BitMatrix theirs = new com.google.zxing.aztec.AztecWriter()
                .encode("tv.obdaria.android", BarcodeFormat.AZTEC, 100, 80);
        assertEquals(theirs, ours);
        // The requested 100 by 80 size is kept even though the code itself is square, so the code
        // sits inside a larger matrix.
        assertEquals(100, ours.getWidth());
        assertEquals(80, ours.getHeight());
    }

    @Test
    public void hintsSetCharsetCorrectionAndLayers() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, 50);
        hints.put(EncodeHintType.AZTEC_LAYERS, 4);
        BitMatrix ours = new AztecWriter().encode("clip \u00e9t\u00e9", BarcodeFormat.AZTEC, 0, 0, hints);
        // At size 0 the scale is 1, so the output is the code itself.
        BitMatrix expected = Encoder.encode("clip \u00e9t\u00e9".getBytes(StandardCharsets.UTF_8), 50, 4).getMatrix();
        assertEquals(expected, ours);
        // A full-range code with 4 layers is 31 modules wide.
        assertEquals(31, ours.getWidth());
    }

    @Test
    public void refusesOtherFormats() {
        // The format is checked before the contents are used.
        assertThrows(IllegalArgumentException.class,
                () -> new AztecWriter().encode("abc", BarcodeFormat.QR_CODE, 10, 10));
    }
}
