/*
 * Image helpers for encoded image bytes, bitmaps and view trees. createThumbnail decodes image
 * bytes in two passes: the first reads only the dimensions, and the second decodes with a sample
 * size. It then returns re-encoded JPEG bytes, or the input unchanged. The degree string from
 * getExifOrientation is the form its exifOrientation parameter accepts for rotation. resizeBitmap
 * stretches a bitmap to an exact size, while scaleCenterCrop fills the target and crops the
 * overflow. The static view methods walk a view tree and drop the drawable references held by each
 * view.
 */
package com.evvano.biblestoryforchildren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImageUtils {

    /**
     * resize is either "Original Size" or a decimal width; any other text makes Integer.parseInt
     * throw NumberFormatException. The input bytes come back unchanged in two cases: in the
     * original-size branch when they are 2,000,000 bytes or fewer, and in the width branch when
     * the requested width exceeds the source width.
     */
    public byte[] createThumbnail(byte[] toReturn, String resize,
                                  String exifOrientation, boolean isThumbnail) {
        Bitmap resizedBmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The same
        // Options object is reused for the real decode later, which is why inJustDecodeBounds is
        // switched back off before each second decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(toReturn, 0, toReturn.length, options);
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;

        int thumbSize = isThumbnail ? 150 : 500;

        if (resize.equals("Original Size")) {
            if (toReturn.length > 2000000) {
                // Takes about one sample step per 1000 pixels of source width: a 2500-wide image
                // gives ceil(2.5) = 3, which is then bumped to 4.
                int sampleSize = new Double(Math.ceil(origWidth / 1000f))
                        .intValue();
                // Mapping 3 to 4 and 5–7 to 8 keeps the sample size a power of two, the form
                // BitmapFactory works in; values of 9 or more pass through unchanged.
                if (sampleSize == 3) {
                    sampleSize = 4;
                } else if (sampleSize > 4 && sampleSize < 8) {
                    sampleSize = 8;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                int newWidth = thumbSize;
                float scale = (float) newWidth / (float) origWidth;
                int newHeight = (int) Math.rint(origHeight * scale);

                resizedBmp = BitmapFactory.decodeByteArray(toReturn, 0, toReturn.length, options);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encodes at quality 90. The bitmap is recycled straight away because only the
                // bytes leave this method.
                resizedBmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                resizedBmp.recycle();
                toReturn = baos.toByteArray();
            }
        } else {
            int newWidth = Integer.parseInt(resize);
            if (newWidth <= origWidth) {
                // Uses the same sample rule with a 1200-pixel step. A 3000-wide source gives 3,
                // bumped to 4, so it decodes at about 750 wide before the matrix scales it to
                // newWidth.
                int sampleSize = new Double(Math.ceil(origWidth / 1200f))
                        .intValue();
                if (sampleSize == 3) {
                    sampleSize = 4;
                } else if (sampleSize > 4 && sampleSize < 8) {
                    sampleSize = 8;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                resizedBmp = BitmapFactory.decodeByteArray(toReturn, 0, toReturn.length, options);
                // The scale is taken against the decoded width, not origWidth, because sampling
                // has already shrunk the bitmap.
                float scale = ((float) newWidth) / resizedBmp.getWidth();
                int newHeight = (int) Math.rint(resizedBmp.getHeight() * scale);

                // Example: decoded 750×563 with newWidth 600 gives scale 0.8 and newHeight
                // rint(450.4) = 450. Then 450/563 ≈ 0.7993 is the smaller ratio, so min picks it,
                // and the output stays within about 600×450 with the aspect ratio kept.
                scale = Math.min(((float) newWidth) / resizedBmp.getWidth(), ((float) newHeight) / resizedBmp.getHeight());

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // Only the three strings getExifOrientation produces for rotated images trigger a
                // rotation; null, "0" or any other text leaves the image unrotated.
                if (exifOrientation != null && (exifOrientation.equals("90") || exifOrientation.equals("180") || exifOrientation.equals("270"))){
                    matrix.postRotate(Integer.valueOf(exifOrientation));
                }

                // The filter flag smooths the scaling. A rotation of 90 or 270 swaps the width and
                // height of the result.
                Bitmap resizedBitmap = Bitmap.createBitmap(resizedBmp, 0, 0, resizedBmp.getWidth(), resizedBmp.getHeight(), matrix, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                resizedBmp.recycle();
                resizedBitmap.recycle();
                toReturn = baos.toByteArray();
            }
        }

        return toReturn;

    }

    /**
     * Reads the EXIF Orientation tag of the file at filePath and turns it into a rotation string.
     * A tag value outside 1, 3, 6 and 8, or an SDK level below 5, returns the degree argument
     * exactly as passed.
     */
    public String getExifOrientation(String filePath, String degree) {

        // Starts at 3 so that a failure reading SDK_INT falls into the below-5 path and degree is
        // returned unchanged.
        int osVer = 3;
        try {
            osVer = android.os.Build.VERSION.SDK_INT;
        }  catch (Exception e) { }

        if (osVer >= 5) {
            Constructor<ExifInterface> intConstructor;
            try {
                // ExifInterface is reached by reflection. If its constructor throws, for example
                // when the file cannot be read, newInstance wraps that in
                // InvocationTargetException and the outer catch returns "0".
                intConstructor = ExifInterface.class
                        .getConstructor(new Class[] { String.class });
                Object arglist[] = { filePath };
                Object retobj = intConstructor.newInstance(arglist);
                Method getattributes = ExifInterface.class.getMethod("getAttribute",
                        new Class[] { String.class });
                try {
                    String attrvalue = (String) getattributes.invoke(retobj, "Orientation");
                    if (attrvalue == null || attrvalue.equals("1")) {
                        degree ="0";
                    } else if (attrvalue.equals("3")) {
                        degree = "180";
                    } else if (attrvalue.equals("6")) {
                        degree = "90";
                    } else if (attrvalue.equals("8")) {
                        degree = "270";
                    }
                } catch (InvocationTargetException ite) {
                    // A failing getAttribute call is treated as no rotation.
                    degree ="0";
                } catch (IllegalAccessException ie) {
                    System.err.println("unexpected " + ie);
                    degree ="0";
                }
            } catch (NoSuchMethodException nme) {
                // fall back to no rotation
                return "0";
            } catch (IllegalArgumentException e) {
                return "0";
            } catch (InstantiationException e) {
                return "0";
            } catch (IllegalAccessException e) {
                return "0";
            } catch (InvocationTargetException e) {
                return "0";
            }
        }
        return degree;
    }

    /**
     * Stretches the bitmap to exactly newWidth×newHeight with independent x and y factors, so the
     * aspect ratio is not kept; for example, 200×100 to 100×100 scales x by 0.5 and y by 1. The
     * sizes are cast to float before dividing so the factors are not truncated to zero.
     */
    public static Bitmap resizeBitmap(Bitmap bmp, int newWidth, int newHeight) {

        Bitmap resizedBitmap = null;

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);

        resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,
                true);

        return resizedBitmap;
    }

    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Example: fitting 400×200 into 100×100 gives xScale 0.25 and yScale 0.5, so scale is 0.5
        // and the scaled image is 200×100.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        // For that example left is -50 and top is 0, so 50 pixels hang off each side and are cut
        // away by the destination bitmap's bounds.
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rect draws the whole source bitmap into targetRect.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Detaches each background drawable's callback and empties every ViewGroup from the bottom up.
     * Children are visited before removeAllViews so the index loop still sees them. AdapterView is
     * skipped because its removeAllViews throws UnsupportedOperationException, so its children
     * keep their drawables.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Replace all drawable references in View's background and image-src to
     * null for this view and all its descendants
     */
    public static void nullViewDrawablesRecursive(View root) {
        if (root != null) {
            try {
                // A view that is not a group makes this cast throw ClassCastException. The empty
                // catch swallows it, so leaf views go straight to nullViewDrawable.
                ViewGroup group = (ViewGroup) root;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    nullViewDrawablesRecursive(group.getChildAt(i));
                }
            } catch (Exception e) {
            }
            // The root is cleared only after all its descendants have been visited.
            nullViewDrawable(root);
        }
    }

    /**
     * Replace all drawable references in View's background and image-src to
     * null for this view (not its descendants).
     */
    @SuppressWarnings("deprecation")
    private static void nullViewDrawable(View view) {

        try {
            // Exceptions from either setter are ignored so that one failing view does not stop the
            // rest of the tree from being cleared.
            view.setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        if (view instanceof ImageView) {
            try {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(null);
            } catch (Exception e) {
            }
        }

    }
}
