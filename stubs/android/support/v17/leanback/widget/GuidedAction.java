// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;

/** An action listed by a GuidedStepFragment. */
public class GuidedAction {
    private final long id;
    private final CharSequence title;

    GuidedAction(long id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    public final long getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public static class Builder {
        private long id;
        private CharSequence title;

        /**
         * The context is ignored here; leanback's builder keeps it to resolve resources.
         */
        public Builder(Context context) {
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public GuidedAction build() {
            return new GuidedAction(id, title);
        }
    }
}
