package app.datamatrix;

import java.util.Map;

import m8.a_2;
import m8.c_2;
import m8.g_2;

import p8.b_2;

import s8.e_2;
import s8.i_2;
import s8.j_2;
import s8.k_2;
import s8.l_2;

public final class DataMatrixWriter
        implements g_2 {
    /**
     * Empty contents, any format other than DATA_MATRIX and negative sizes throw
     * IllegalArgumentException. A width or height of zero is allowed and gives the symbol at its
     * unscaled size.
     */
    @Override
    public b_2 a(String contents, a_2 format, int width, int height, Map hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != a_2.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + "x" + height);
        }
        // This shape is used when hints is null or carries no shape.
        l_2 shape = l_2.FORCE_NONE;
        if (hints != null) {
            l_2 requestedShape = (l_2) hints.get(c_2.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            // The size hints are read here but not passed on to the encoder.
            android.support.v4.media.session.b_2.a(hints.get(c_2.MIN_SIZE));
            android.support.v4.media.session.b_2.a(hints.get(c_2.MAX_SIZE));
        }
        // Order matters. The encoded length picks the symbol, and the symbol fixes the codewords
        // and the symbolWidth by symbolHeight placement grid. h() runs before buildMatrix reads
        // bits from the placement.
        String encoded = j_2.b(contents, shape, null, null);
        k_2 symbolInfo = k_2.l(encoded.length(), shape, null, null, true);
        String codewords = i_2.c(encoded, symbolInfo);
        e_2 placement = new e_2(codewords, symbolInfo.h(), symbolInfo.g());
        placement.h();
        return DataMatrixWriter.buildMatrix(placement, symbolInfo, width, height);
    }

    /**
     * Wraps the data bits in extra edge rows and columns. Every symbolInfo.e data rows gain a row
     * above and a row below, and every symbolInfo.d data columns gain a column on each side. If
     * both are 8, one 8 by 8 block of data bits takes 10 by 10 matrix cells.
     */
    private static b_2 buildMatrix(e_2 placement, k_2 symbolInfo, int width, int height) {
        int row;
        int matrixRowStart;
        boolean bit;
        int symbolWidth = symbolInfo.h();
        int symbolHeight = symbolInfo.g();
        y8.b_2 matrix = new y8.b_2(symbolInfo.j(), symbolInfo.i());
        int matrixY = 0;
        for (row = 0; row < symbolHeight; ++row) {
            int x;
            // Top edge of each region: alternating pattern
            if (row % symbolInfo.e == 0) {
                matrixRowStart = 0;
                for (x = 0; x < symbolInfo.j(); ++x) {
                    matrix.g(matrixRowStart, matrixY, x % 2 == 0);
                    ++matrixRowStart;
                }
                ++matrixY;
            }
            matrixRowStart = 0;
            for (x = 0; x < symbolWidth; ++x) {
                // Left edge of each region: solid line
                if (x % symbolInfo.d == 0) {
                    matrix.g(matrixRowStart, matrixY, true);
                    ++matrixRowStart;
                }
                bit = placement.e(x, row);
                matrix.g(matrixRowStart, matrixY, bit);
                ++matrixRowStart;
                // The right edge follows only the last data column of a block; other columns go
                // straight on to the next bit.
                if (x % symbolInfo.d != symbolInfo.d - 1) continue;
                // Right edge of each region: alternating pattern
                matrix.g(matrixRowStart, matrixY, row % 2 == 0);
                ++matrixRowStart;
            }
            ++matrixY;
            // Only the last data row of a block is followed by the solid bottom row.
            if (row % symbolInfo.e != symbolInfo.e - 1) continue;
            // Bottom edge of each region: solid line
            matrixRowStart = 0;
            for (x = 0; x < symbolInfo.j(); ++x) {
                matrix.g(matrixRowStart, matrixY, true);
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
    private static b_2 scaleBitMatrix(y8.b_2 matrix, int width, int height) {
        int inputWidth = matrix.e();
        int inputHeight = matrix.d();
        int desiredWidth = Math.max(width, inputWidth);
        int desiredHeight = Math.max(height, inputHeight);
        int multiple = Math.min(desiredWidth / inputWidth, desiredHeight / inputHeight);
        int leftPadding = (desiredWidth - inputWidth * multiple) / 2;
        int topPadding = (desiredHeight - inputHeight * multiple) / 2;
        b_2 output;
        // If either requested side is smaller than the matrix, multiple is already 1, because that
        // side's desired size equals the input size.
        if (height >= inputHeight && width >= inputWidth) {
            output = new b_2(width, height);
        } else {
            // Requested size is too small: use the unscaled symbol without padding.
            output = new b_2(inputWidth, inputHeight);
            leftPadding = 0;
            topPadding = 0;
        }
        output.b();
        int outY = topPadding;
        for (int inY = 0; inY < inputHeight; ++inY) {
            // Each input cell moves the output position by multiple in x, and each input row moves
            // it by multiple in y.
            int outX = leftPadding;
            for (int inX = 0; inX < inputWidth; ++inX) {
                if (matrix.b(inX, inY) == 1) {
                    output.h(outX, outY, multiple, multiple);
                }
                outX += multiple;
            }
            outY += multiple;
        }
        return output;
    }
}
