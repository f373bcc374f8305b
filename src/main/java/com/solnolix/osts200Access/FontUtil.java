/*
 * Applies one of four typefaces loaded from the app's assets to a TextView, together with a text
 * size and colour. The three setFont overloads differ only in how the colour is given: as a
 * string, as alpha plus RGB, or fixed white. overrideFont uses reflection to replace a static
 * Typeface field, so that named default typeface points to an asset font for the whole process.
 */
package com.solnolix.osts200Access;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Field;

public class FontUtil {

    public static final String TAG = "FontUtil";

    public enum FontType {
        BOLD,
        REGULAR,
        THIN,
        LIGHT
    }


    /**
     * Any type other than BOLD, THIN or LIGHT, including REGULAR, uses the regular file. The asset
     * is loaded again on every call.
     */
    public static void setFont(Context c, TextView textView, FontType fontType, float sz, String color) {

        Typeface typeFace = null;

        if(fontType == FontType.BOLD) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Bold.otf");
        }
        else if(fontType == FontType.THIN) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Thin.otf");
        }
        else if(fontType == FontType.LIGHT) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Light.otf");
        } else {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Regular.otf");
        }

        // The single-float setTextSize uses scaled pixels (sp).
        textView.setTextSize(sz);

        // A null colour gives white. Otherwise the string is parsed, for example "#000000", and a
        // malformed string makes parseColor throw IllegalArgumentException.
        if(color == null) {
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setTextColor(Color.parseColor(color));
        }

        textView.setTypeface(typeFace);
    }



    public static void setFont(Context c, TextView textView, FontType fontType, float sz, float alpha, int r, int g, int b) {

        Typeface typeFace = null;

        if(fontType == FontType.BOLD) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Bold.otf");
        }
        else if(fontType == FontType.THIN) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Thin.otf");
        }
        else if(fontType == FontType.LIGHT) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Light.otf");
        } else {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Regular.otf");
        }

        textView.setTextSize(sz);

        // alpha is a 0–1 fraction scaled to 0–255, so 0.5 gives 127 after truncation. r, g and b
        // are 0–255 values.
        textView.setTextColor(Color.argb(((int)(alpha * 255)), r, g, b));

        textView.setTypeface(typeFace);
    }




    /**
     * Same font selection and size as the other overloads, always with white text.
     */
    public static void setFont(Context c, TextView textView, FontType fontType, float sz) {

        Typeface typeFace = null;

        if(fontType == FontType.BOLD) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Bold.otf");
        }
        else if(fontType == FontType.THIN) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Thin.otf");
        }
        else if(fontType == FontType.LIGHT) {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Light.otf");
        } else {
            typeFace = Typeface.createFromAsset(c.getAssets(), "Bariol_Regular.otf");
        }

         textView.setTextSize(sz);

         textView.setTextColor(Color.WHITE);

         textView.setTypeface(typeFace);
    }


    /**
     * fName must name a static field declared on Typeface, which is why set() is given null as the
     * receiver. Any exception, such as a missing asset or field, is swallowed and the old typeface
     * stays.
     */
    public static void overrideFont(Context c, String fName, String fontFamily) {

        try {

            final Typeface customTypeFace = Typeface.createFromAsset(c.getAssets(), fontFamily);
            final Field defaultField = Typeface.class.getDeclaredField(fName);
            defaultField.setAccessible(true);
            defaultField.set(null, customTypeFace);

        }catch (Exception e) {

        }
    }



}
