package fi.lanrovia.hbx.api.client.tv.presenter;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v17.leanback.widget.Presenter;
import android.view.View;

/**
 * This class offers possibility to define selection color.
 * Extending classes can change the appearance of themselves according to the
 * current selection color.
 */
public abstract class SelectableViewHolder extends Presenter.ViewHolder {

    /**
     * White serves as "no color set": a white color or selected color is never applied.
     */
    private boolean selected = false;
    @ColorInt
    private int color = Color.WHITE;
    @ColorInt
    private int colorSelected = Color.WHITE;

    public SelectableViewHolder(final View view) {
        super(view);
    }

    public boolean isSelected() {
        return selected;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    @ColorInt
    public int getColorSelected() {
        return colorSelected;
    }

    public void setColor(@ColorInt final int color) {
        this.color = color;
        applySelectionColor();
    }

    public void setColorSelected(@ColorInt final int color) {
        this.colorSelected = color;
        applySelectionColor();
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
        applySelectionColor();
    }

    /**
     * Runs after every setter. When the color for the current state is white nothing is applied,
     * so the view keeps the color applied last.
     */
    private void applySelectionColor() {
        if (isSelected() && colorSelected != Color.WHITE) {
            updateSelectionColor(colorSelected);
        }
        else if (!isSelected() && color != Color.WHITE) {
            updateSelectionColor(color);
        }
    }

    /**
     * Method which is invoked when selection color is applied.
     * The extending classes can implement their own changing of their backgrounds.
     *
     * @param color the color to apply
     */
    protected abstract void updateSelectionColor(@ColorInt final int color);

}
