/*
 * Loads the condensed Roboto typeface from the app's assets once and keeps it in a static field.
 * init must be called with a Context before getRobotoCondensedFont, which returns null until then.
 */
package com.evvano.biblestoryforchildren.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
    private static FontUtils _instance = null;
    private static Typeface robotoCondensedRegularTypeFace = null;

    private FontUtils(Context context) {
        if (robotoCondensedRegularTypeFace == null) {
            robotoCondensedRegularTypeFace = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto/RobotoCondensed-Regular.ttf");
        }
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static FontUtils init(Context context){
        if (_instance == null)
            _instance = new FontUtils(context);
        return _instance;
    }

    public static Typeface getRobotoCondensedFont() {
        return robotoCondensedRegularTypeFace;
    }
}
