// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The guidance (icon, title, description, breadcrumb) beside a list of action buttons; clicking
 * one calls onGuidedActionClicked.
 */
public class GuidedStepFragment extends Fragment {
    private static final String TAG_ROOT = "lb_guided_step_root";
    private static final String KEY_IS_ROOT = "lb_guided_step_is_root";

    private final List<GuidedAction> actions = new ArrayList<GuidedAction>();

    /** Shows the fragment in the container, replacing what is there, with no back stack entry. */
    public static int addAsRoot(Activity activity, GuidedStepFragment fragment, int id) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putBoolean(KEY_IS_ROOT, true);
        return activity.getFragmentManager().beginTransaction().replace(id, fragment, TAG_ROOT).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actions.clear();
        onCreateActions(actions, savedInstanceState);
    }

    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", "", "", null);
    }

    public void onGuidedActionClicked(GuidedAction action) {
    }

    /** Ends the guided steps: finishes the activity for a root step, else pops the back stack. */
    public void finishGuidedStepFragments() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle args = getArguments();
        if ((args != null && args.getBoolean(KEY_IS_ROOT, false))
                || getFragmentManager().getBackStackEntryCount() == 0) {
            activity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = TitleBar.dp(context, 32);
        GuidanceStylist.Guidance guidance = onCreateGuidance(savedInstanceState);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.argb(235, 24, 24, 24));
        root.setPadding(pad, pad, pad, pad);

        LinearLayout guidancePanel = new LinearLayout(context);
        guidancePanel.setOrientation(LinearLayout.VERTICAL);
        guidancePanel.setGravity(Gravity.CENTER_VERTICAL);
        if (guidance != null) {
            addText(guidancePanel, guidance.getBreadcrumb(), 14, Color.LTGRAY);
            addText(guidancePanel, guidance.getTitle(), 30, Color.WHITE);
            addText(guidancePanel, guidance.getDescription(), 16, Color.LTGRAY);
            if (guidance.getIconDrawable() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(guidance.getIconDrawable());
                icon.setAdjustViewBounds(true);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, TitleBar.dp(context, 96));
                iconParams.topMargin = pad / 2;
                guidancePanel.addView(icon, iconParams);
            }
        }
        root.addView(guidancePanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));

        ScrollView scroll = new ScrollView(context);
        LinearLayout actionList = new LinearLayout(context);
        actionList.setOrientation(LinearLayout.VERTICAL);
        actionList.setGravity(Gravity.CENTER_VERTICAL);
        for (final GuidedAction action : actions) {
            Button button = new Button(context);
            button.setText(action.getTitle());
            button.setAllCaps(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGuidedActionClicked(action);
                }
            });
            actionList.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(actionList, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
        scrollParams.leftMargin = pad;
        root.addView(scroll, scrollParams);

        if (actionList.getChildCount() > 0) {
            final View first = actionList.getChildAt(0);
            first.post(new Runnable() {
                @Override
                public void run() {
                    first.requestFocus();
                }
            });
        }
        return root;
    }

    private static void addText(LinearLayout parent, String text, int sp, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
