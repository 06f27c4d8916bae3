/*
 * Builds a 4×5 ColorMatrix filter that turns every pixel's hue by an angle while its luminance
 * stays, for tinting the widget's images.
 */
package mobi.quaroro.grumpyweather;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for the widget's images.
 */
public class ColorFilters {

	/**
	 * Rotates the hue of every pixel by the given degrees, keeping its luminance (the hueRotate
	 * matrix of SVG's feColorMatrix).
	 */
	public static ColorFilter getColorFilter(float degrees) {
		double radians = Math.toRadians(degrees);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		// These weights sum to 1, which makes the first three entries of each row sum to 1 too, so
		// a grey maps to itself at any angle; at 0 degrees (cos 1, sin 0) the matrix is the
		// identity.
		float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;

		ColorMatrix matrix = new ColorMatrix(new float[] {
				lumR + cos * (1 - lumR) - sin * lumR, lumG - cos * lumG - sin * lumG,
				lumB - cos * lumB + sin * (1 - lumB), 0, 0,
				lumR - cos * lumR + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f,
				lumB - cos * lumB - sin * 0.283f, 0, 0,
				lumR - cos * lumR - sin * (1 - lumR), lumG - cos * lumG + sin * lumG,
				lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
				0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(matrix);
	}
}
