/*
 * Encodes a string as an Aztec code and renders it as a bitmap. The public encode methods read the
 * charset, error-correction percentage and layer count from optional hints. encodeAztec then
 * rejects any format but AZTEC and runs the ZXing encoder on the string's bytes. Finally
 * renderMatrix scales the module grid by a whole-number factor and centres it. No state survives
 * between calls.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Encodes contents as an Aztec code and renders it into a BitMatrix.
 */
public final class AztecWriter implements Writer {

  private static BitMatrix encodeAztec(String contents,
                                            BarcodeFormat format,
                                            int width, int height,
                                            Charset charset,
                                            int eccPercent,
                                            int layers) {
    // The format is checked before any encoding work, so a wrong format fails with
    // IllegalArgumentException whatever the contents are.
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    // String.getBytes replaces characters the charset cannot represent instead of throwing. A
    // layers value of 0 leaves the layer count to the encoder.
    AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return renderMatrix(aztec, width, height);
  }

  // Scales the code to fit the requested size, centred; the output is never smaller than the code itself.
  private static BitMatrix renderMatrix(AztecCode aztec,
                                             int width,
                                             int height) {
    BitMatrix matrix = aztec.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }
    int tempWidth = matrix.getWidth();
    int tempHeight = matrix.getHeight();
    // Worked case: a 15x15 code requested at 100x80 gives scaleX 6, scaleY 5 and scale 5. That
    // draws a 75x75 area with left padding 12 and top padding 2. A 0x0 request gives a 15x15
    // output at scale 1.
    int outputWidth = Math.max(width, tempWidth);
    int outputHeight = Math.max(height, tempHeight);
    int scaleX = outputWidth / tempWidth;
    int scaleY = outputHeight / tempHeight;
    int scale = Math.min(scaleX, scaleY);

    int matrixWidth = tempWidth * scale;
    int matrixHeight = tempHeight * scale;

    int leftPadding = (outputWidth - matrixWidth) / 2;
    int topPadding = (outputHeight - matrixHeight) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < tempHeight; inputY++, outputY += scale) {
      for (int inputX = 0, outputX = leftPadding; inputX < tempWidth; inputX++, outputX += scale) {
        if (matrix.get(inputX, inputY)) {
          // Each dark module becomes a scale-by-scale block, so modules stay square even when
          // width and height differ.
          output.setRegion(outputX, outputY, scale, scale);
        }
      }
    }
    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                                     BarcodeFormat format,
                                     int width, int height,
                                     Map<EncodeHintType,?> hints) {
    // These defaults hold when hints is null or lacks the key.
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        // Hint values go through toString, so typed objects and strings both work. An unknown
        // charset name or a non-numeric value makes forName or parseInt throw.
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
  }
}
