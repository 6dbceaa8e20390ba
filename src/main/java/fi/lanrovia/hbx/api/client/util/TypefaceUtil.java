/*
 * Replaces one of Typeface's static default typefaces, process-wide, with a font loaded from the
 * app's assets, by writing the field reflectively.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Strings;

import java.lang.reflect.Field;

public class TypefaceUtil {
	private static final String logTag = TypefaceUtil.class.getSimpleName();

	/**
	 * Using reflection to override default typeface
	 * @param context to work with assets
	 * @param defaultFontNameToOverride for example "monospace"
	 * @param customFontFileNameInAssets file name of the font from assets
	 */
	public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
		// A null or empty file name leaves the default untouched.
		if (!Strings.isNullOrEmpty(customFontFileNameInAssets)) {
			try {
				final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
				// The name must exactly match a field declared on Typeface, including case.
				final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
				defaultFontTypefaceField.setAccessible(true);
				// The instance argument is null because the field is static. Typefaces resolved
				// from that field afterwards use the custom font.
				defaultFontTypefaceField.set(null, customFontTypeface);
			} catch (Exception e) {
				// Any failure (missing asset, missing field or denied access) is only logged, and
				// the default keeps its previous value.
				Log.e(logTag, "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + ": " + e.getMessage());
			}
		}
	}
}
