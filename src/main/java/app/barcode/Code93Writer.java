/*
 * Turns a string over the 48-character alphabet written inline here into the modules of a Code 93
 * symbol and hands them to LinearBarcodeWriter for scaling. encode accepts only CODE_93 and defers
 * to the base class, which calls encodeContents. For each symbol character, encodeContents unpacks
 * a value from Code93Patterns.CHARACTER_PATTERNS with toBitPattern into one reused 9-slot array.
 * appendCode93Pattern then copies that array to the running position.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public class Code93Writer extends LinearBarcodeWriter {
    // Copies the 9 module bits into the target and returns the number written.
    private static int appendCode93Pattern(boolean[] target, int pos, int[] pattern) {
        for (int bit : pattern) {
            int next = pos + 1;
            target[pos] = bit != 0;
            pos = next;
        }
        // The count is fixed at 9 because every array filled by toBitPattern has 9 entries;
        // callers add it to their position.
        return 9;
    }

    // Weighted modulo-47 check value; weights restart at 1 after maxWeight.
    private static int computeChecksum(String contents, int maxWeight) {
        // Walks right to left, so the last character gets weight 1. Example "AB" with maxWeight
        // 20: B (11) × 1 + A (10) × 2 = 31, so the check index is 31, which is 'V'.
        int index = contents.length() - 1;
        int total = 0;
        int weight = 1;
        while (index >= 0) {
            total += "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(index)) * weight;
            weight++;
            if (weight > maxWeight) {
                weight = 1;
            }
            index--;
        }
        return total % 47;
    }

    private static void toBitPattern(int value, int[] bits) {
        for (int i = 0; i < 9; i++) {
            // Takes the low 9 bits of value, most significant first: bit 8 lands in bits[0] and
            // bit 0 in bits[8].
            bits[i] = (value & (1 << (8 - i))) != 0 ? 1 : 0;
        }
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
        if (format == BarcodeFormat.CODE_93) {
            return super.encode(contents, format, width, height, hints);
        }
        throw new IllegalArgumentException("Can only encode CODE_93, but got ".concat(String.valueOf(format)));
    }

    @Override
    public boolean[] encodeContents(String contents) {
        int length = contents.length();
        // Up to 80 characters are accepted, 80 included.
        if (length <= 80) {
            int[] bits = new int[9];
            // start, data, two check characters, stop and a termination bar
            int codeWidth = ((contents.length() + 2 + 2) * 9) + 1;
            // Index 47 is the position of '*' in the alphabet; the same pattern serves as start
            // and stop.
            toBitPattern(Code93Patterns.CHARACTER_PATTERNS[47], bits);
            boolean[] result = new boolean[codeWidth];
            int pos = appendCode93Pattern(result, 0, bits) + 0;
            for (int i = 0; i < length; i++) {
                // A character outside the alphabet gives indexOf -1, and the array access throws
                // ArrayIndexOutOfBoundsException.
                toBitPattern(Code93Patterns.CHARACTER_PATTERNS["0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(i))], bits);
                pos += appendCode93Pattern(result, pos, bits);
            }
            int firstCheck = computeChecksum(contents, 20);
            int[] patterns = Code93Patterns.CHARACTER_PATTERNS;
            toBitPattern(patterns[firstCheck], bits);
            int afterFirstCheck = pos + appendCode93Pattern(result, pos, bits);
            // The second check covers the contents plus the first check character, with weights
            // wrapping after 15: "ABV" gives 31 × 1 + 11 × 2 + 10 × 3 = 83, and 83 % 47 = 36,
            // which is '-'.
            toBitPattern(patterns[computeChecksum(contents + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".charAt(firstCheck), 15)], bits);
            int afterSecondCheck = afterFirstCheck + appendCode93Pattern(result, afterFirstCheck, bits);
            toBitPattern(patterns[47], bits);
            // The stop group ends at codeWidth - 2, so this sets the last element, the closing
            // bar; for "AB" that is 45 + 9 = 54.
            result[afterSecondCheck + appendCode93Pattern(result, afterSecondCheck, bits)] = true;
            return result;
        }
        throw new IllegalArgumentException("Requested contents should be less than 80 digits long, but got ".concat(String.valueOf(length)));
    }
}
