/*
 * Builds a square photo collage by drawing up to nine bitmaps as equal square tiles with uniform
 * gaps. The tile size comes from size() and the top-left corner of each tile from offset(). Puzzle
 * draws onto a caller's canvas. createBitmap wraps it, making a new ARGB bitmap and laying the
 * collage out on its shorter side.
 */
package com.vellanex.sobrr.base.widget.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

public class PuzzleUtil {
    /**
     * Caps the photo count used to choose the layout, so a list of more than nine photos is laid
     * out as nine.
     */
    public static int MAX = 9;
    /**
     * Tile side as a fraction of the square side: 0.47 for up to four photos, 0.30666667 for more.
     * With a side of 300 and nine photos, three tiles of 92 plus four gaps of 6 fill exactly 300.
     */
    private static final float sizes[] = { 0.47f, 0.30666667f };
    /**
     * The gap between tiles, and between tiles and the edge, is 2% of the side, for example 6 when
     * the side is 300.
     */
    private static final float MSPACINGRATIO = 0.02f;

    public static float size(int num) {
        return sizes[(num > 4) ? 1 : 0];
    }

    /**
     * A null list draws nothing. Each photo is stretched to width by width and then shrunk by the
     * tile fraction, so every tile ends up mWidth square whatever its source size.
     */
    public static final void Puzzle(Canvas canvas, int width,
            List<Bitmap> photos) {
        if (photos == null) {
            return;
        }
        int num = Math.min(photos.size(), MAX);

        float size = size(num);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        Matrix matrix1 = new Matrix();
        matrix1.postScale(size, size);
        canvas.save();
        for (int i = 0; i < photos.size(); i++) {
            Bitmap bmp = photos.get(i);

            Matrix matrix = new Matrix();
            // Each axis is scaled separately, so the source aspect ratio is not kept. The
            // postConcat below then applies the tile fraction after this stretch.
            matrix.postScale(width / (float) bmp.getWidth(),
                    width / (float) bmp.getHeight());
            // Saving and restoring around each translate makes every offset count from the canvas
            // origin rather than adding to the previous tile's position.
            canvas.save();
            matrix.postConcat(matrix1);
            float[] offset = offset(num, i, width, size);
            canvas.translate(offset[0], offset[1]);
            Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
            canvas.drawBitmap(bitmap, 0, 0, mPaint);
            canvas.restore();
        }
        canvas.restore();

    }

    /**
     * The collage is laid out on min(width, height). For a 400 by 300 bitmap, a 300 by 300
     * arrangement is drawn from the top-left, and the extra strip on the right is not drawn on.
     */
    public static final Bitmap createBitmap(int width, int height,
            List<Bitmap> photos) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int mWidth = Math.min(width, height);
        Puzzle(canvas, mWidth, photos);
        return bitmap;
    }

    /**
     * Returns the tile's top-left x and y. Columns come from index % 3 or index % 2 and rows from
     * index / 3 or index / 2, with indices shifted where a partial first row exists. A count
     * outside one to nine leaves {0, 0}.
     */
    public static float[] offset(int num, int index, float width, float size) {
        float mWidth = width * size;
        float spacing = width * MSPACINGRATIO;
        float[] offsets = { 0, 0 };
        switch (num) {
        case 1:
            // A single photo is centred on both axes.
            offsets = new float[] { (width - mWidth) / 2f,
                    (width - mWidth) / 2f };
            break;
        case 2:
            // Two photos sit side by side in one row, centred vertically.
            offsets = new float[] { (index % 2 + 1) * spacing + index % 2
                    * mWidth, (width - mWidth) / 2f };
            break;
        case 3:
            // Index 0 is centred alone at the top. Indices 1 and 2 become 2 and 3, so they fill
            // both columns of the second row of a two-by-two grid.
            if (index > 0) {
                offsets = new float[] { ((index + 1) % 2 + 1) * spacing
                        + (index + 1) % 2 * mWidth,
                        ((index + 1) / 2 + 1) * spacing + (index + 1) / 2
                                * mWidth };
            } else {
                offsets = new float[] { width / 2f - mWidth / 2f, spacing };
            }
            break;
        case 4:
            // Two-by-two grid. With width 300, mWidth is 141 and spacing 6, so index 3 lands at
            // (153, 153) and its tile ends at 294, leaving a 6 margin.
            offsets = new float[] { (index % 2 + 1) * spacing + index % 2
                    * mWidth, (index / 2 + 1) * spacing + index / 2 * mWidth };
            break;
        case 5:
            // Indices 2 to 4 become 3 to 5, filling columns 0 to 2 of a second row. Its y is
            // width/2 + spacing/2, which is 153 for a side of 300.
            if (index > 1) {
                offsets = new float[] {
                        ((index + 1) % 3 + 1) * spacing + (index + 1) % 3
                                * mWidth,
                        width / 2f - spacing / 2f - mWidth + (index + 1) / 3
                                * (spacing + mWidth) };
            } else {
                // The first two photos form a centred top row ending spacing/2 above the middle.
                // For a side of 300 that is x 55 and 153, with y 55.
                offsets = new float[] {
                        width / 2f - spacing / 2f - mWidth + index
                                * (spacing + mWidth),
                        width / 2f - spacing / 2f - mWidth + index / 3
                                * (spacing + mWidth) };
            }
            break;
        case 6:
            // Two rows of three, placed around the vertical middle the same way as the five-photo
            // layout.
            offsets = new float[] { (index % 3 + 1) * spacing + index % 3
                    * mWidth,
                    width / 2f - spacing / 2f - mWidth + index / 3
                            * (spacing + mWidth) };
            break;

        case 7:
            if (index > 0) {
                // Indices 1 to 6 become 3 to 8, filling the second and third rows of the
                // three-by-three grid.
                offsets = new float[] {
                        ((index + 2) % 3 + 1) * spacing + (index + 2) % 3
                                * mWidth,
                        ((index + 2) / 3 + 1) * spacing + (index + 2) / 3
                                * mWidth };
            } else {
                // The first photo sits alone in the top row at x = (width - spacing - mWidth) / 2
                // and y = spacing.
                offsets = new float[] { (width - spacing - mWidth) / 2f,
                        (index / 3 + 1) * spacing + index / 3 * mWidth };
            }
            break;
        case 8:
            if (index > 1) {
                // Indices 2 to 7 become 3 to 8, filling the lower two rows of the three-by-three
                // grid.
                offsets = new float[] {
                        ((index + 1) % 3 + 1) * spacing + (index + 1) % 3
                                * mWidth,
                        ((index + 1) / 3 + 1) * spacing + (index + 1) / 3
                                * mWidth };
            } else {
                // The first two photos share the top row, placed around the horizontal middle with
                // a spacing gap between them.
                offsets = new float[] {
                        width / 2f - spacing / 2f - mWidth + index
                                * (spacing + mWidth),
                        (index / 3 + 1) * spacing + index / 3 * mWidth };
            }
            break;
        case 9:
            // Full three-by-three grid, each row and column starting after one more gap.
            offsets = new float[] { (index % 3 + 1) * spacing + index % 3
                    * mWidth, (index / 3 + 1) * spacing + index / 3 * mWidth };
            break;
        }
        return offsets;
    }

}
