/*
 * Base class for one-dimensional writers: subclasses supply encodeContents, a row of modules where
 * true is a bar. encode validates the input, picks the quiet-zone margin and scales that row into
 * a BitMatrix with renderResult. The four-argument encode forwards with no hints, so the margin
 * then comes from getDefaultMargin.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public abstract class LinearBarcodeWriter implements Writer {
    /**
     * Writes run-length entries as alternating colours starting with startColor and returns the
     * total width written; {2, 1} from true writes true, true, false and returns 3.
     */
    protected static int appendPattern(boolean[] target, int pos, int[] pattern, boolean startColor) {
        int added = 0;
        for (int i = 0; i < pattern.length; i++) {
            int j = 0;
            while (j < pattern[i]) {
                target[pos] = startColor;
                j++;
                pos++;
            }
            added += pattern[i];
            startColor = !startColor;
        }
        return added;
    }

    private static BitMatrix renderResult(boolean[] code, int width, int height, int margin) {
        int inputWidth = code.length;
        int fullWidth = inputWidth + margin;
        int outputWidth = Math.max(width, fullWidth);
        // A height of 0 still yields one row.
        int outputHeight = Math.max(1, height);
        // Example: 55 modules, margin 10, width 200 gives fullWidth 65, multiple 3 and leftPadding
        // (200 - 165) / 2 = 17. With width 0 the output is 65 wide and the margin splits 5 and 5.
        int multiple = outputWidth / fullWidth;
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        int outputX = leftPadding;
        for (int inputX = 0; inputX < inputWidth; inputX++) {
            if (code[inputX]) {
                output.setRegion(outputX, 0, multiple, outputHeight);
            }
            outputX += multiple;
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative size is not allowed. Input: " + width + "x" + height);
        }
        int defaultMargin = getDefaultMargin();
        // The hint value's toString must parse as an int, otherwise NumberFormatException
        // propagates.
        if (map(hints) && hints.containsKey(EncodeHintType.MARGIN)) {
            defaultMargin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
        }
        return renderResult(encodeContents(contents), width, height, defaultMargin);
    }

    @Override
    public final BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    private static boolean map(Map<EncodeHintType, ?> hints) {
        return hints != null;
    }

    public abstract boolean[] encodeContents(String contents);

    /**
     * Subclasses may override this to change the margin used when no MARGIN hint is given.
     */
    public int getDefaultMargin() {
        return 10;
    }
}
