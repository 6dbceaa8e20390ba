// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows title, subtitle and body texts of a details item; subclasses fill them in onBindDescription. */
public abstract class AbstractDetailsDescriptionPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final TextView body;

        ViewHolder(View view, TextView title, TextView subtitle, TextView body) {
            super(view);
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public TextView getBody() {
            return body;
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(context, 26, Color.WHITE, 2);
        TextView subtitle = text(context, 16, Color.LTGRAY, 2);
        TextView body = text(context, 14, Color.WHITE, 8);
        subtitle.setPadding(0, Math.round(6 * context.getResources().getDisplayMetrics().density), 0, 0);
        body.setPadding(0, Math.round(12 * context.getResources().getDisplayMetrics().density), 0, 0);
        column.addView(title);
        column.addView(subtitle);
        column.addView(body);
        return new ViewHolder(column, title, subtitle, body);
    }

    private static TextView text(Context context, int sp, int color, int maxLines) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindDescription((ViewHolder) viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    protected abstract void onBindDescription(ViewHolder vh, Object item);
}
