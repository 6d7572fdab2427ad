/*
 * A package-private lookup table of Code 93 symbol patterns for the barcode code in this package.
 * A character's position in the alphabet selects its entry, 48 entries in all.
 */
package app.barcode;

/**
 * The Code 93 character patterns: 9 modules each, as the low 9 bits of an int, indexed like the
 * alphabet "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*" (47 is the start/stop pattern).
 */
final class Code93Patterns {
    static final int[] CHARACTER_PATTERNS = {
        276, 328, 324, 322, 296, 292, 290, 336, 274, 266, // 0-9
        424, 420, 418, 404, 402, 394, 360, 356, 354, 308, // A-J
        282, 344, 332, 326, 300, 278, 436, 434, 428, 422, // K-T
        406, 410, 364, 358, 310, 314, 302, 468, 466, 458, // U-Z - . space $
        366, 374, 430, 294, 474, 470, 306, 350            // / + % a b c d *
    };
}
