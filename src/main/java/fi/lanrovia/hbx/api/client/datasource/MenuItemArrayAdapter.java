/*
 * Feeds a ListView with HbxMenuItem rows, which come from HAL representations through
 * addFromReadableRepresentation, from an array given to a constructor, or from the static main
 * menu when a load yields nothing. getView binds each row's title and thumbnail, keeps later
 * thumbnails square at one remembered size, and sets the row's checked state from the hosting
 * activity. isEnabled and the identifier test in getView cast the context to DataAccessActivity,
 * so the adapter needs such an activity as its context. The single-argument constructor sets no
 * image fetcher or layout selector, so initAdapter must supply them before any row is drawn.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.hbx.api.provider.MainMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MenuItemArrayAdapter extends BaseAdapter implements ReadableRepresentationAdapter {

    private static final String logTag = MenuItemArrayAdapter.class.getSimpleName();
    private final Context context;
    private List items;
    private LayoutInflater inflater;
    private ImageFetcher imageFetcher;
    private MediaLayoutSelector layoutSelector;
    private int titleViewId;

    /**
     * -1 means no size is known yet; the first bound thumbnail's width becomes the side length
     * used for the thumbnails after it.
     */
    private int itemHeight = -1;
    private android.view.ViewGroup.LayoutParams layoutParams;

    /**
     * Registers menu_title for HbxMenuItem in a new selector; titleViewId is the view getView
     * fills with the item name.
     */
    public MenuItemArrayAdapter(Context context, int titleViewId, ImageFetcher imageFetcher) {
        inflater = LayoutInflater.from(context);
        layoutSelector = new MediaLayoutSelector();
        layoutSelector.addClassView(HbxMenuItem.class, R.id.menu_title);
        this.titleViewId = titleViewId;

        items = new ArrayList();
        this.context = context;
        this.imageFetcher = imageFetcher;
    }

    public MenuItemArrayAdapter(Context context, MediaLayoutSelector layoutSelector, HbxMenuItem[] items, ImageFetcher imageFetcher) {
        inflater = LayoutInflater.from(context);
        this.layoutSelector = layoutSelector;
        this.titleViewId = R.id.menu_title;
        // The list is backed by the given array and fixed in size, so adding entries to it raises
        // UnsupportedOperationException.
        this.items = Arrays.asList(items);
        this.context = context;
        this.imageFetcher = imageFetcher;
    }

    /**
     * Leaves imageFetcher and layoutSelector null until initAdapter is called.
     */
    public MenuItemArrayAdapter(final Context context) {
        inflater = LayoutInflater.from(context);

        items = new ArrayList();
        titleViewId = R.id.menu_title;
        this.context = context;
    }

    /** Adapt list of ReadableRepresentations from HAL format to the lists items */
    @Override
    public void addFromReadableRepresentation(List reprs) {
        // Each representation becomes one HbxMenuItem appended after any items already held.
        Iterator iter = reprs.iterator();
        ReadableRepresentation rr;
        while(iter.hasNext()) {
            rr = (ReadableRepresentation)iter.next();
            rr.getValue("menu");
            items.add(new HbxMenuItem(rr));
        }
        // When nothing was added, the static main menu is used instead, copied into a list that
        // a later call with entries can add to.
        if(items.size() == 0)
            items = new ArrayList(Arrays.asList(MainMenu.staticMainMenu));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * A row is enabled only if its item is enabled and its name differs from the activity's
     * mTitle, so the entry named like the current screen is disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = ((HbxMenuItem)items.get(position)).isEnabled();
        if(enabled) {
            enabled =  !((HbxMenuItem)items.get(position)).getName(context).equals(((DataAccessActivity)context).mTitle);
            Log.v(logTag, ((DataAccessActivity)context).mTitle + " " + ((HbxMenuItem)items.get(position)).getName(context) + ":  is enabled: " + enabled);
        }
        return enabled;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HbxMenuItem getItem(int position) {
        return (HbxMenuItem)this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the item type, so two items of the same type get the same id.
        return ((HbxMenuItem)items.get(position)).getType().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(layoutSelector.getLayout(HbxMenuItem.class), parent, false);
        }

        ImageView thumbnail = (ImageView) v.findViewById(R.id.logo);

        TextView titleField = (TextView) v.findViewById(titleViewId);
        HbxMenuItem item = getItem(position);
        titleField.setText(item.getName(context));

        // Example: a first thumbnail 48 wide sets itemHeight to 48; a later 64x64 one becomes
        // 48x48, while a 48x64 one is left alone because both sides must differ.
        layoutParams = thumbnail.getLayoutParams();
        if(itemHeight < 0) {
            itemHeight = layoutParams.width;
        }
        else {
            if(layoutParams.height != itemHeight && layoutParams.width != itemHeight) {
                layoutParams.height = itemHeight;
                layoutParams.width = itemHeight;
                thumbnail.setLayoutParams(layoutParams);
            }
        }

        // Checked when the activity is MainActivity and the item links to it, or when an enabled
        // item's non-empty identifier equals the activity's; every other row is unchecked
        // explicitly so a reused row does not keep an old state.
        if( context.getClass().getName().equals(MainActivity.class.getName()) &&
            ((HbxMenuItem)items.get(position)).getLinkActivity().equals(MainActivity.class.getName()) )
            ((ListView) parent).setItemChecked(position, true);
        else if(item.isEnabled() &&
                !Strings.isNullOrEmpty(((HbxMenuItem)items.get(position)).getIdentifier()) &&
                ((HbxMenuItem)items.get(position)).getIdentifier().equals(((DataAccessActivity)context).getIdentifier()))
            ((ListView)parent).setItemChecked(position, true);
        else
            ((ListView) parent).setItemChecked(position, false);

        imageFetcher.loadImage(((HbxMenuItem)items.get(position)).getImageLink(), (ImageView) thumbnail, false);
        return v;
    }

    /**
     * Adding prepared objects is ignored; items only arrive through the constructors or
     * addFromReadableRepresentation.
     */
    @Override
    public void add(List objects) {}

    @Override
    public void initAdapter(MediaLayoutSelector layoutSelector, ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
        this.layoutSelector = layoutSelector;
    }

    /**
     * Only a changed height resets the fetcher's image size and redraws the rows, where getView
     * resizes thumbnails to the new value.
     */
    public void setItemHeight(int height) {
        if(height != itemHeight) {
            itemHeight = height;
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            imageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }
    }
}
