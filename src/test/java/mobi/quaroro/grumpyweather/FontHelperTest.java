/*
 * Checks FontHelper.applyFontAttribute on two view types. A font attribute that names an asset
 * gives the view the very typeface object that loadTypeface caches, and a name with no asset
 * leaves the view's typeface as it was.
 */
package mobi.quaroro.grumpyweather;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FontHelperTest extends AppCase {

	static AttributeSet font(String name) {
		// Builds a set holding one attribute; the styleable array and index passed after it tell
		// applyFontAttribute where to read it.
		return Robolectric.buildAttributeSet().addAttribute(R.attr.font, name).build();
	}

	@Test
	public void fontAttributeSetsTheCachedAssetTypeface() {
		TextView view = new TextView(app);
		FontHelper.applyFontAttribute(view, app, font("NotoMono-Regular.ttf"),
				ResourceIds.AttrIds.mobi_quaroro_grumpyweather_FontableTextView,
				ResourceIds.AttrIds.mobi_quaroro_grumpyweather_FontableTextView_font);

		assertNotNull(view.getTypeface());
		assertSame(view.getTypeface(), FontHelper.loadTypeface(app, "NotoMono-Regular.ttf"));
	}

	@Test
	public void missingFontAssetKeepsTheViewsTypeface() {
		Button button = new Button(app);
		Typeface before = button.getTypeface();
		FontHelper.applyFontAttribute(button, app, font("Missing.ttf"),
				ResourceIds.AttrIds.mobi_quaroro_grumpyweather_FontableButton,
				ResourceIds.AttrIds.mobi_quaroro_grumpyweather_FontableButton_font);

		assertSame(before, button.getTypeface());
	}
}
