// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

/** Holds the Guidance texts and icon a GuidedStepFragment shows beside its actions. */
public class GuidanceStylist {

    /**
     * Leanback's GuidanceStylist can be created and builds the guidance views; this stub can't be
     * instantiated and only carries Guidance.
     */
    private GuidanceStylist() {
    }

    public static class Guidance {
        private final String title;
        private final String description;
        private final String breadcrumb;
        private final Drawable iconDrawable;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
            this.breadcrumb = breadcrumb;
            this.iconDrawable = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getBreadcrumb() {
            return breadcrumb;
        }

        public Drawable getIconDrawable() {
            return iconDrawable;
        }
    }
}
