/* Stand-in for IconicDroid's IconicFontDrawable (not served by any reachable registry): draws the icon's glyph in its colour, filling the bounds. */
package com.atermenji.android.iconicdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;

public class IconicFontDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private FontAwesomeIcon icon;

	/**
	 * This stub ignores the context and draws in the default typeface, unlike IconicDroid, which
	 * draws each icon from its icon font.
	 */
	public IconicFontDrawable(Context context) {
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setIcon(FontAwesomeIcon icon) {
		this.icon = icon;
		invalidateSelf();
	}

	public void setIconColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (icon == null)
			return;
		Rect bounds = getBounds();
		paint.setTextSize(bounds.height());
		float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(String.valueOf(icon.getGlyph()), bounds.exactCenterX(), baseline, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
