/*
 * Shared base for the TV tests. It runs under Robolectric with the television qualifier and also
 * sets the UiModeManager shadow to television before each test. The helpers launch the home
 * screen, move between activities through the shadow's record of started intents (open, next,
 * choose), and find or click shown text. Every wait goes through settle, so a helper can be called
 * right after an action whose result arrives later.
 */
package fi.lanrovia.hbx.api.client.tv;

import static fi.lanrovia.hbx.api.Views.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;

/** The TV app in TV mode against the stand-in server: starting it, and finding and clicking what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public abstract class TvTest {

    /**
     * launch uses this context's package name and package manager to resolve the launcher
     * activity.
     */
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onATelevision() {
        // The @Config qualifier only picks television resources; setting the mode here means code
        // that asks the UI mode service also sees a television.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Starts the activity this package names for the TV launcher, as the TV launcher does. */
    protected TVMainActivityBase launch(boolean loggedIn) {
        // The app is pointed at the server, logged in or not, before the activity is built, so the
        // first loads already go there.
        StandIn.pointAppAtServer(loggedIn);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when no activity answers the leanback launcher intent. The resolved name
        // only goes into the intent, while the instance built below is always TVMainActivityBase.
        launcher.setClassName(app, app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        return Robolectric.buildActivity(TVMainActivityBase.class, launcher).setup().get();
    }

    /** Waits until the home screen's loading spinner is gone, then reads the row headers. */
    protected static List<String> homeRows(Activity main) throws Exception {
        // The row headers are read only after the spinner is gone, so the adapter already holds
        // the rows.
        settle(() -> spinner(root(main)) == null);
        return headers(mainFragment(main).getAdapter());
    }

    /** Opens the home screen behind the login and moves to this item of the row with this header until the text shows. */
    protected TVMainActivityBase homeAt(String row, int item, String shown) throws Exception {
        return at(launch(true), row, item, shown);
    }

    /** Moves the home screen to this item of the row with this header until the text shows. */
    protected static TVMainActivityBase at(TVMainActivityBase main, String row, int item, String shown) throws Exception {
        // The row must be among the headers, or indexOf gives -1. SelectItemViewHolderTask(item)
        // then selects the item inside the row once the row's holder exists.
        mainFragment(main).setSelectedPosition(homeRows(main).indexOf(row), false, new ListRowPresenter.SelectItemViewHolderTask(item));
        settle(() -> find(root(main), shown) != null);
        return main;
    }

    /** The shown row with this header. */
    protected static View row(Activity activity, String header) {
        // The row is taken to be the parent of the view that shows the header text.
        return (View) find(root(activity), header).getParent();
    }

    /** The headers of the rows. */
    protected static List<String> headers(ObjectAdapter rows) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Every entry of the adapter must be a ListRow, or the cast throws.
            headers.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return headers;
    }

    /** Clicks the text on the activity's screen and starts the activity that the click asked for. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from, String text) throws Exception {
        click(root(from), text);
        // The click only records the intent; next then builds the activity, typed as the caller
        // expects.
        return next(from);
    }

    /** Starts the activity that this one asked for last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity uses up the intent, so two calls in a row read two different
        // started activities. If nothing was started it returns null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers the options step that the activity started for a result by choosing this option. */
    protected static void choose(Activity from, String option) {
        // This is the request that Record or Record series made, and its intent is reused below to
        // match the answer to it.
        ShadowActivity.IntentForResult step = shadowOf(from).getNextStartedActivityForResult();
        Activity options = Robolectric.buildActivity(GuidedStepActivity.class, step.intent).setup().get();
        click(root(options), option);
        // The options activity's result code and data are handed back to the asking activity as if
        // the step had finished normally.
        shadowOf(from).receiveResult(step.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    }

    /** Types the code into the PIN dialog that shows and confirms it. */
    protected static void enterPin(String code) throws Exception {
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) dialogView().findViewById(R.id.pin_dialog_input)).setText(code);
        // The OK click searches the dialog's window, not the activity's.
        click(dialogView(), "OK");
    }

    /** Waits for the test's n-th toast and reads it. */
    protected static String toast(int n) throws Exception {
        // The count includes every toast of the test, so n is an ordinal. The text returned is the
        // latest toast, which is the n-th one only if no further toast has shown.
        settle(() -> ShadowToast.shownToastCount() >= n);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static MainFragment mainFragment(Activity main) {
        return (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_frame);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static View spinner(View root) {
        // homeRows treats a null result as loading having finished.
        return find(root, null);
    }

    /** Waits until the text shows on the activity's screen. */
    protected static void shows(Activity activity, String text) throws Exception {
        settle(() -> find(root(activity), text) != null);
    }

    /** Clicks the clickable view around the shown text, as the remote's centre key does. */
    protected static void click(View root, String text) {
        clickable(root, text).performClick();
        // Idling the main looper runs the work the click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The innermost shown clickable view that shows the text. */
    private static View clickable(View view, String text) {
        // A hidden view and its whole subtree are skipped.
        if (!view.isShown()) return null;
        // Children are searched first, so the innermost match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        // A view is returned only when it is clickable itself and the text is inside it. For
        // example, a clickable card wrapping a plain title TextView yields the card.
        return view.isClickable() && find(view, text) != null ? view : null;
    }

    protected static void settle(Callable<Boolean> done) throws Exception {
        Host.settle(done);
    }
}
