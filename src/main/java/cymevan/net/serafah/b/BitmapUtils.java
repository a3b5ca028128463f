package cymevan.net.serafah.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

    /** A copy of the bitmap with its corners rounded by radius pixels. */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        // ARGB_8888 so the cut-off corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded shape is drawn first as a mask; SRC_IN then keeps bitmap pixels only inside
        // it, so this order is required.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Decodes an image file, halving it while both sides stay at least maxSide, so a large photo is
     * not loaded whole. Null when the file is no image.
     */
    public static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size, without allocating pixels; a file that is no image leaves the sizes
        // at -1.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // maxSide must be positive. Example: 4000x3000 with 800 stops at 2, since a factor of 4
        // would make the height 750.
        while (options.outWidth / (options.inSampleSize * 2) >= maxSide
                && options.outHeight / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
