package app.datamatrix;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;



public final class DataMatrixWriter
        implements Writer {
    /**
     * Empty contents, any format other than DATA_MATRIX and negative sizes throw
     * IllegalArgumentException. A width or height of zero is allowed and gives the symbol at its
     * unscaled size.
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + "x" + height);
        }
        // This shape is used when hints is null or carries no shape.
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        if (hints != null) {
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            // The size hints are read here and passed on to the encoder.
            minSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
            maxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
        }
        // Order matters. The encoded length picks the symbol, and the symbol fixes the codewords
        // and the symbolWidth by symbolHeight placement grid. place() runs before buildMatrix reads
        // bits from the placement.
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);
        DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
        placement.place();
        return DataMatrixWriter.buildMatrix(placement, symbolInfo, width, height);
    }

    /**
     * Wraps the data bits in extra edge rows and columns. Every symbolInfo.matrixHeight data rows gain a row
     * above and a row below, and every symbolInfo.matrixWidth data columns gain a column on each side. If
     * both are 8, one 8 by 8 block of data bits takes 10 by 10 matrix cells.
     */
    private static BitMatrix buildMatrix(DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
        int row;
        int matrixRowStart;
        boolean bit;
        int symbolWidth = symbolInfo.getSymbolDataWidth();
        int symbolHeight = symbolInfo.getSymbolDataHeight();
        ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());
        int matrixY = 0;
        for (row = 0; row < symbolHeight; ++row) {
            int x;
            // Top edge of each region: alternating pattern
            if (row % symbolInfo.matrixHeight == 0) {
                matrixRowStart = 0;
                for (x = 0; x < symbolInfo.getSymbolWidth(); ++x) {
                    matrix.set(matrixRowStart, matrixY, x % 2 == 0);
                    ++matrixRowStart;
                }
                ++matrixY;
            }
            matrixRowStart = 0;
            for (x = 0; x < symbolWidth; ++x) {
                // Left edge of each region: solid line
                if (x % symbolInfo.matrixWidth == 0) {
                    matrix.set(matrixRowStart, matrixY, true);
                    ++matrixRowStart;
                }
                bit = placement.getBit(x, row);
                matrix.set(matrixRowStart, matrixY, bit);
                ++matrixRowStart;
                // The right edge follows only the last data column of a block; other columns go
                // straight on to the next bit.
                if (x % symbolInfo.matrixWidth != symbolInfo.matrixWidth - 1) continue;
                // Right edge of each region: alternating pattern
                matrix.set(matrixRowStart, matrixY, row % 2 == 0);
                ++matrixRowStart;
            }
            ++matrixY;
            // Only the last data row of a block is followed by the solid bottom row.
            if (row % symbolInfo.matrixHeight != symbolInfo.matrixHeight - 1) continue;
            // Bottom edge of each region: solid line
            matrixRowStart = 0;
            for (x = 0; x < symbolInfo.getSymbolWidth(); ++x) {
                matrix.set(matrixRowStart, matrixY, true);
                ++matrixRowStart;
            }
            ++matrixY;
        }
        return DataMatrixWriter.scaleBitMatrix(matrix, width, height);
    }

    /**
     * Scales by the largest whole factor that fits both sides and centres what is left over. For
     * example, a 22 by 22 matrix requested at 100 by 80 gets multiple min(4, 3) = 3. That gives a
     * 66 by 66 image with left padding 17 and top padding 7.
     */
    private static BitMatrix scaleBitMatrix(ByteMatrix matrix, int width, int height) {
        int inputWidth = matrix.getWidth();
        int inputHeight = matrix.getHeight();
        int desiredWidth = Math.max(width, inputWidth);
        int desiredHeight = Math.max(height, inputHeight);
        int multiple = Math.min(desiredWidth / inputWidth, desiredHeight / inputHeight);
        int leftPadding = (desiredWidth - inputWidth * multiple) / 2;
        int topPadding = (desiredHeight - inputHeight * multiple) / 2;
        BitMatrix output;
        // If either requested side is smaller than the matrix, multiple is already 1, because that
        // side's desired size equals the input size.
        if (height >= inputHeight && width >= inputWidth) {
            output = new BitMatrix(width, height);
        } else {
            // Requested size is too small: use the unscaled symbol without padding.
            output = new BitMatrix(inputWidth, inputHeight);
            leftPadding = 0;
            topPadding = 0;
        }
        output.clear();
        int outY = topPadding;
        for (int inY = 0; inY < inputHeight; ++inY) {
            // Each input cell moves the output position by multiple in x, and each input row moves
            // it by multiple in y.
            int outX = leftPadding;
            for (int inX = 0; inX < inputWidth; ++inX) {
                if (matrix.get(inX, inY) == 1) {
                    output.setRegion(outX, outY, multiple, multiple);
                }
                outX += multiple;
            }
            outY += multiple;
        }
        return output;
    }
}
