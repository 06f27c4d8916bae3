package mobi.quaroro.grumpyweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * Static helpers that set asset fonts on views. The typeface cache is shared by all callers.
 */
public class FontHelper {
    /**
     * Simple typeface cache to avoid recreating typefaces all the time. Soft references allow them
     * to be discarded when necessary.
     */
    private static final Hashtable<String, SoftReference<Typeface>> typefaceCache =
            new Hashtable<String, SoftReference<Typeface>>();

    /**
     * Loads the specified font from the app assets and caches it.
     */
    public static Typeface loadTypeface(Context context, String file) {
        // Lookup and load both happen under the cache lock, so only one font is created at a time.
        // A cleared soft reference falls through and reloads the font, replacing the stale entry.
        synchronized (typefaceCache) {
            if (typefaceCache.get(file) != null) {
                SoftReference<Typeface> ref = typefaceCache.get(file);
                if (ref.get() != null) {
                    return ref.get();
                }
            }

            // The name is relative to the assets "fonts/" folder, e.g. "Foo.ttf" is read from
            // "fonts/Foo.ttf".
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
            typefaceCache.put(file, new SoftReference<Typeface>(typeface));
            return typeface;
        }
    }

    /**
     * Applies a font based on an attribute to the specified view.
     */
    public static void applyFontAttribute(
            View view,
            Context context,
            AttributeSet attrs,
            int[] styleable,
            int font) {
        // font is an index into styleable, e.g.
        // ResourceIds.AttrIds.mobi_quaroro_grumpyweather_FontableButton_font (0). The TypedArray must
        // be read before recycle() hands it back.
        TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
        applyTypeface(view, context, ta.getString(font));
        ta.recycle();
    }

    /**
     * Applies a typeface to a TextView or Button if the asset name is not empty.
     *
     * @param textView the text view or button to apply the typeface to.
     * @param context the context to use for the asset manager.
     * @param typefaceAsset the typeface asset path to apply.
     * @return true if the typeface was applied, false if it was not loaded.
     */
    private static boolean applyTypeface(View textView, Context context, String typefaceAsset) {
        // If we didn't get an asset, then keep the default.
        if (!TextUtils.isEmpty(typefaceAsset)) {
            try {
                // Loading from assets can throw an exception.
                Typeface typefaceToApply = loadTypeface(context, typefaceAsset);

                // Button is a subclass of TextView, so Buttons take this branch too.
                if (textView instanceof TextView) {
                	((TextView) textView).setTypeface(typefaceToApply);
                } else {
                    ((Button) textView).setTypeface(typefaceToApply);                	
                }
                return true;
            } catch (Exception e) {
                // Failures are only logged, so the view keeps its current typeface and false is
                // returned.
                Log.e("UiUtil", "Could not get typeface: " + typefaceAsset, e);
            }
        }
        return false;
    }
}
