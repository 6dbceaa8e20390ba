/*
 * Hosts the EPG screen: the intent's mode extra picks the content fragment, falling back to
 * CURRENT_NEXT when it is missing or of another type, and the fragment receives a copy of all
 * intent extras. The fragment is added hidden and only shown in onResume, where the container
 * slides in from below and the title from above. onPause hides both again, so every return to the
 * screen replays the reveal.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

import java.io.Serializable;

public class EpgActivity extends TVDataAccessActivity {

    private View titleView;
    private View containerView;

    private Fragment contentFragment;

    private Animation showBelowAnimation;
    private Animation showAboveAnimation;

    public enum Mode {
        CURRENT_NEXT
    }

    public static final String MODE = "mode";

    /**
     * Empty; the content fragment loads its own data.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        titleView = findViewById(R.id.epg_title);
        // Hidden until the first onResume animates it in.
        titleView.setVisibility(View.INVISIBLE);

        containerView = findViewById(R.id.epg_container);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Serializable s = getIntent().getSerializableExtra(MODE);
        EpgActivity.Mode mode = (s != null && s instanceof EpgActivity.Mode) ? (EpgActivity.Mode) s : EpgActivity.Mode.CURRENT_NEXT;
        // Copies the extras so the fragment gets KEY_SELECTED_CHANNEL without sharing the intent's
        // bundle.
        final Bundle fragmentArgs = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        switch (mode) {
            case CURRENT_NEXT:
                // A recreated activity keeps the fragment restored from its saved state.
                contentFragment = getFragmentManager().findFragmentById(R.id.epg_container);
                if (contentFragment != null) {
                    break;
                }
                contentFragment = new CurrentNextEpgFragment();
                contentFragment.setArguments(fragmentArgs);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Added hidden so it first appears with the animation in onResume.
                fragmentTransaction.add(R.id.epg_container, contentFragment).hide(contentFragment).commit();
                break;

            default:
                // Mode has a single value; any value without a case here is rejected.
                throw new IllegalArgumentException("Unsupported mode.");
        }

        showBelowAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_below);
        // The 500 ms set here replaces the duration the animation resource defines.
        showBelowAnimation.setDuration(500);

        showAboveAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_above);
        showAboveAnimation.setDuration(500);
    }

    @Override
    public void onPause() {
        titleView.setVisibility(View.INVISIBLE);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // contentFragment is set in onCreate on both paths, found or newly added, so it is
        // available here.
        fragmentTransaction.hide(contentFragment).commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(contentFragment).commit();

        containerView.startAnimation(showBelowAnimation);

        titleView.setVisibility(View.VISIBLE);
        titleView.startAnimation(showAboveAnimation);
    }
}
