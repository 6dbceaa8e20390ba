// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
// (Internal helper shared by the stand-in's fragments; not part of the API.)
package android.support.v17.leanback.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A title row: a search button (shown when a listener is set), a badge or else the title text. */
final class TitleBar {
    final LinearLayout view;
    private final ImageButton search;
    private final ImageView badge;
    private final TextView title;

    TitleBar(Context context) {
        int pad = dp(context, 16);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(pad, pad, pad, pad / 2);

        search = new ImageButton(context);
        search.setImageResource(android.R.drawable.ic_menu_search);
        search.setContentDescription(context.getString(android.R.string.search_go)); // "Search", as a TV's search button says
        search.setVisibility(View.GONE);
        view.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        badge = new ImageView(context);
        badge.setAdjustViewBounds(true);
        badge.setVisibility(View.GONE);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48));
        badgeParams.leftMargin = pad;
        view.addView(badge, badgeParams);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = pad;
        view.addView(title, titleParams);
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    void setTitle(CharSequence text) {
        title.setText(text);
    }

    void setBadge(Drawable drawable) {
        badge.setImageDrawable(drawable);
        badge.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        title.setVisibility(drawable == null ? View.VISIBLE : View.INVISIBLE);
    }

    void setSearchListener(View.OnClickListener listener) {
        search.setOnClickListener(listener);
        search.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    void setSearchColor(Integer color) {
        if (color != null) {
            search.setColorFilter(color);
        }
    }

    void setBrandColor(Integer color) {
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }
}
