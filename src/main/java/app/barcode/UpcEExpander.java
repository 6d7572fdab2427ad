/*
 * Rebuilds a UPC-A string from a UPC-E string. Character 0 is kept, and characters 1 to 6 are
 * rearranged with runs of zeros chosen by the last of them. An eighth character, if present, is
 * appended unchanged.
 */
package app.barcode;

public final class UpcEExpander {
    static final int[][] EXPANSION_TABLE = {new int[]{56, 52, 50, 49, 44, 38, 35, 42, 41, 37}, new int[]{7, 11, 13, 14, 19, 25, 28, 21, 22, 26}};

    // Expands a UPC-E code to its UPC-A form; the last UPC-E digit selects the layout.
    public static String convertToUpcA(String upce) {
        char[] digits = new char[6];
        // Needs at least 7 characters; a shorter input makes getChars throw.
        upce.getChars(1, 7, digits, 0);
        StringBuilder sb = new StringBuilder(12);
        sb.append(upce.charAt(0));
        char lastDigit = digits[5];
        // Example "01234502": last digit 0 gives 0 + 12 + 0 + 0000 + 345 + 2 = "012000003452".
        if (lastDigit == '0' || lastDigit == '1' || lastDigit == '2') {
            sb.append(digits, 0, 2);
            sb.append(lastDigit);
            sb.append("0000");
            sb.append(digits, 2, 3);
        } else if (lastDigit == '3') {
            sb.append(digits, 0, 3);
            sb.append("00000");
            sb.append(digits, 3, 2);
        } else if (lastDigit == '4') {
            sb.append(digits, 0, 4);
            sb.append("00000");
            sb.append(digits[4]);
        } else {
            sb.append(digits, 0, 5);
            sb.append("0000");
            sb.append(lastDigit);
        }
        if (upce.length() >= 8) {
            sb.append(upce.charAt(7));
        }
        return sb.toString();
    }
}
