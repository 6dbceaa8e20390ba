// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** An action shown as a button in a details overview row. */
public class Action {
    private final long id;
    private final CharSequence label1;
    private final CharSequence label2;

    public Action(long id, CharSequence label1) {
        this(id, label1, null);
    }

    public Action(long id, CharSequence label1, CharSequence label2) {
        this.id = id;
        this.label1 = label1;
        this.label2 = label2;
    }

    public final long getId() {
        return id;
    }

    final CharSequence label1() {
        return label1;
    }

    final CharSequence label2() {
        return label2;
    }
}
