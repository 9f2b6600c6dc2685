/*
 * Encodes a string as an Aztec code with ZXing and draws it into a bit matrix at least as large as
 * requested. encode reads the charset, error correction percentage and layer count from the hints,
 * defaulting to ISO-8859-1, 33 and 0, and hands them to encodeAztec. encodeAztec rejects any other
 * barcode format and builds the code with ZXing's Encoder. renderMatrix then scales the code by a
 * whole factor and centres it.
 */
package barcode.writers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.Writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

public final class AztecWriter implements Writer {

  private static BitMatrix encodeAztec(String contents,
                                               BarcodeFormat format,
                                               int width,
                                               int height,
                                               Charset charset,
                                               int eccPercent,
                                               int layers) {
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    // Contents become bytes in the chosen charset. String.getBytes replaces characters that
    // charset cannot represent instead of failing.
    AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return renderMatrix(aztec, width, height);
  }

  private static BitMatrix renderMatrix(AztecCode aztec, int width, int height) {
    BitMatrix matrix = aztec.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }
    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();
    // The output is never smaller than the code itself, so the scale factor below is at least 1.
    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    // Scale by a whole factor and centre the code in the output.
    int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
    // For example, a 23x23 code asked for 100x80 gives an output of 100x80 with multiple min(4, 3)
    // = 3. The code then spans 69x69, with left padding (100-69)/2 = 15 and top padding (80-69)/2
    // = 5.
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    // Each set module becomes a multiple-by-multiple square at its scaled position. Unset modules
    // and the padding stay clear.
    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
        if (matrix.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    // Delegates with no hints, so all three defaults apply.
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                                  BarcodeFormat format,
                                  int width,
                                  int height,
                                  Map<EncodeHintType,?> hints) {
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        // Hint values are read through toString, so a Charset object or a charset name both work.
        // An unknown name makes Charset.forName throw.
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // Both numeric hints accept an Integer or numeric text. Text that is not a number throws
        // NumberFormatException.
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
  }

}
