/*
 * Leanback image card that takes its background colour and an optional progress bar from styled
 * attributes. Every constructor funnels into applyAttributes, which reads the ChannelCardView
 * styleable against the given default style. When the flag is set, it inserts a horizontal
 * progress bar at the top of the card's info field. The colour is kept in a field and painted on
 * both the card and its info field. The bar stays null unless it was created.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fi.lanrovia.hbx.api.client.R;

public class ChannelCardView extends ImageCardView {
    /**
     * Holds the last colour passed to setCardBackgroundColor; calling setBackgroundColor on the
     * card directly does not update it.
     */
    @ColorInt private int cardBackgroundColor;

    private ProgressBar progressBar;

    public ChannelCardView(Context context) {
        super(context);
        applyAttributes(null, R.attr.imageCardViewStyle);
    }

    public ChannelCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, R.attr.imageCardViewStyle);
    }

    public ChannelCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ChannelCardView,
                defStyleAttr, R.style.Widget_Leanback_ImageCardView);
        boolean showProgress;
        try {
            // Index 0 is a boolean that defaults to false and index 1 is a colour that defaults to
            // gray. The recycle in finally returns the array even if reading throws.
            showProgress = a.getBoolean(0, false);
            setCardBackgroundColor(a.getColor(1, Color.GRAY));
        } finally {
            a.recycle();
        }

        // if we're to show a progress bar, create it here
        RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.info_field);
        // The bar is built only when the flag is set and the info field exists, so getProgressBar
        // returns null otherwise and callers must check for that.
        if (infoLayout != null && showProgress) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.card_progress_bar);
            progressBar.setIndeterminate(false);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tv_progress_bar));
            progressBar.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.tv_progress_bar_height));
            // RelativeLayout treats -1 as true for verb rules such as ALIGN_PARENT_TOP.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            progressBar.setLayoutParams(layoutParams);
            infoLayout.addView(progressBar);
        }
    }

    public @ColorInt int getCardBackgroundColor() {
        return cardBackgroundColor;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setCardBackgroundColor(@ColorInt int color) {
        cardBackgroundColor = color;
        setBackgroundColor(color);
        findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
