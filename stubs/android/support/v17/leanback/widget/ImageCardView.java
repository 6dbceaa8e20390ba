// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A card: a main image above an info area (a RelativeLayout carrying the app's id
 * "info_field", looked up by name) with title, content text and a badge. Focusable; it is
 * selected while focused.
 */
public class ImageCardView extends FrameLayout {
    private static int infoFieldId;

    private final ImageView mainImage;
    private final RelativeLayout infoField;
    private final TextView title;
    private final TextView content;
    private final ImageView badge;

    public ImageCardView(Context context) {
        this(context, null);
    }

    public ImageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike leanback, where ImageCardView is a BaseCardView inflated from a layout and styled
     * through theme attributes, this card is a FrameLayout built in code with fixed colours, text
     * sizes and paddings, and defStyleAttr only reaches FrameLayout.
     */
    public ImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setClickable(true);
        int pad = dp(6);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mainImage = new ImageView(context);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        column.addView(mainImage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        infoField = new RelativeLayout(context);
        int id = lookUpInfoFieldId(context);
        if (id != 0) {
            infoField.setId(id);
        }
        infoField.setPadding(pad, pad, pad, pad);
        column.addView(infoField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setId(View.generateViewId());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        infoField.addView(title, titleParams);

        badge = new ImageView(context);
        badge.setId(View.generateViewId());
        badge.setVisibility(View.GONE);
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(dp(18), dp(18));
        badgeParams.addRule(RelativeLayout.BELOW, title.getId());
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoField.addView(badge, badgeParams);

        content = new TextView(context);
        content.setTextColor(Color.LTGRAY);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.BELOW, title.getId());
        contentParams.addRule(RelativeLayout.LEFT_OF, badge.getId());
        infoField.addView(content, contentParams);
    }

    private static int lookUpInfoFieldId(Context context) {
        if (infoFieldId == 0) {
            infoFieldId = context.getResources().getIdentifier("info_field", "id", context.getPackageName());
        }
        return infoFieldId;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final ImageView getMainImageView() {
        return mainImage;
    }

    public void setMainImage(Drawable drawable) {
        setMainImage(drawable, true);
    }

    /** The fade flag is accepted and not used: the image is set at once. */
    public void setMainImage(Drawable drawable, boolean fade) {
        mainImage.setImageDrawable(drawable);
    }

    public void setMainImageDimensions(int width, int height) {
        ViewGroup.LayoutParams params = mainImage.getLayoutParams();
        params.width = width;
        params.height = height;
        mainImage.setLayoutParams(params);
        // The info area takes the image's width, so long texts are cut instead of widening the card.
        ViewGroup.LayoutParams infoParams = infoField.getLayoutParams();
        infoParams.width = width;
        infoField.setLayoutParams(infoParams);
    }

    public void setTitleText(CharSequence text) {
        title.setText(text);
    }

    public void setContentText(CharSequence text) {
        content.setText(text);
    }

    public void setBadgeImage(Drawable drawable) {
        badge.setImageDrawable(drawable);
        badge.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setSelected(gainFocus);
    }
}
