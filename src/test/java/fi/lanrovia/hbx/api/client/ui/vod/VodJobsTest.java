package fi.lanrovia.hbx.api.client.ui.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.kled.R;

/** The phone VOD screens against the stand-in server, started as the drawer and the home screen start them. */
@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.pointAppAtServer(true);
        HalReader.clearElevatedAuthTokens();
    }

    @Test
    public void moviesShowGenreAndProviderChipsAndAGenreTapFilters() throws Exception {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, drawerIntent("movies")).setup().get();
        final RecyclerView grid = list(activity, R.id.gridView), genres = list(activity, R.id.mss_filter_categories),
                providers = list(activity, R.id.hlv_media_providers);
        Host.settle(() -> count(grid) > 0 && count(genres) > 2 && count(providers) > 1);
        final int all = count(grid);

        View documentary = chip(genres, "Documentary");
        documentary.performClick();
        Host.settle(() -> count(grid) > 0 && count(grid) < all);

        for (int i = 0; i < count(grid); i++) {
            assertTrue(((VodMedia) item(grid, i)).getMediaCategoriesString().contains("Documentary"));
        }
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lockedProviderAsksThePinAndOpensWithIt() throws Exception {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, drawerIntent("late")).setup().get();
        final RecyclerView grid = list(activity, R.id.gridView);
        Host.settle(() -> ShadowDialog.getLatestDialog() != null);

        enterPin(ShadowDialog.getLatestDialog(), "1234");
        Host.settle(() -> count(grid) > 0);

        assertEquals("Midnight Diner", item(grid, 0).getTitle());
    }

    @Test
    public void lockedProviderSaysAWrongPin() throws Exception {
        final MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, drawerIntent("late")).setup().get();
        Host.settle(() -> ShadowDialog.getLatestDialog() != null);

        enterPin(ShadowDialog.getLatestDialog(), "9999");
        Host.settle(activity::isFinishing);

        assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast());
    }

    /** The intent the navigation drawer sends for the stand-in's menu item of this name. */
    private Intent drawerIntent(String name) throws Exception {
        ReadableRepresentation menu = new HalReader(context, "xrtv").getHal(StandIn.server().getBaseUrl() + "/api/xrtv/menu");
        for (ReadableRepresentation node : menu.getResourcesByRel("xrtv:menu-node")) {
            HbxMenuItem item = new HbxMenuItem(node);
            if (name.equals(item.getIdentifier())) {
                Intent intent = new Intent(context, Class.forName(item.getLinkActivity()));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("activity_settings_array", item.getSettingsBundle());
                return intent;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    private static void enterPin(Dialog dialog, String pin) {
        findEditText(dialog.getWindow().getDecorView()).setText(pin);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View chip(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text);
            if (title != null && text.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no chip " + text);
    }

    static RecyclerView list(android.app.Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    static int count(RecyclerView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static Media item(RecyclerView list, int position) {
        return (Media) ((VodMediaRVAdapter) list.getAdapter()).getItem(position);
    }
}
