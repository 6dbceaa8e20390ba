/*
 * Shows any item as a text card whose text comes from a pluggable function, by default the item's
 * toString. Its view holder extends SelectableViewHolder, so the card background follows the
 * normal and selected colours from resources through updateSelectionColor.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Function;

import fi.lanrovia.hbx.api.client.R;

import javax.annotation.Nullable;

/**
 * Presenter for text cards with background
 */
public class TextPresenter extends AbstractSelectionPresenter {

    public static final Function DEFAULT_STRING_PROVIDER = new Function() {
        @Nullable
        @Override
        public Object apply(@Nullable final Object input) {
            return input == null ? "" : input.toString();
        }
    };

    /**
     * Turns the bound item into card text. Its result is cast to CharSequence, so a custom
     * function that returns another type throws ClassCastException at bind time.
     */
    private Function stringProvider;

    public TextPresenter() {
        this.stringProvider = DEFAULT_STRING_PROVIDER;
    }

    public TextPresenter(@NonNull final Function stringProvider) {
        this.stringProvider = stringProvider;
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder holder, final Object item) {
        super.onBindViewHolder(holder, item);
        final TextCardViewHolder textHolder = (TextCardViewHolder) holder;
        // The bound item stays on the holder after unbind, since onUnbindViewHolder does not clear
        // it.
        textHolder.item = item;
        textHolder.textView.setText((CharSequence) stringProvider.apply(item));
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        // Nothing to do
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.layout_text_card, parent, false);
        return new TextCardViewHolder(view);
    }

    public static class TextCardViewHolder extends SelectableViewHolder {

        public TextView textView;
        public Object item;

        public TextCardViewHolder(final View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.card_text_view);

            // Each setter applies the colours at once. The holder starts unselected, so the normal
            // card colour becomes the background right away, unless that colour is exactly white,
            // which SelectableViewHolder treats as no colour.
            this.setColor(ContextCompat.getColor(view.getContext(), R.color.tv_card_background));
            this.setColorSelected(ContextCompat.getColor(view.getContext(), R.color.tv_card_background_selected));
        }

        @Override
        protected void updateSelectionColor(@ColorInt final int color) {
            view.setBackgroundColor(color);
        }
    }

}
