/*
 * List adapter backing a category filter. It always starts with two synthetic categories, "all"
 * and "purchased", whose titles come from string resources. Categories then added as HAL
 * resources, readable representations or raw maps are appended after them. Each row is one text
 * view that shows the category's toString().
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryFilterRRAdapter extends RRBaseAdapter {

    /**
     * Backing list for getCount, getItem and getView. The two synthetic categories sit at indices
     * 0 and 1, so loaded categories start at index 2.
     */
    private final ArrayList categoryList;
    public final MediaCategory allMediaCategory;
    public final MediaCategory purchasedMediaCategory;

    public CategoryFilterRRAdapter(Context context) {
        super(context);

        allMediaCategory = new MediaCategory(context.getString(R.string.general_all_categories));
        purchasedMediaCategory = new MediaCategory(context.getString(R.string.general_purchased));
        categoryList = new ArrayList();
        categoryList.add(allMediaCategory);
        categoryList.add(purchasedMediaCategory);
    }

    @Override
    public void add(List theList) {
        // The list is passed to the base class first and then copied here. Every element must be a
        // MediaCategory, or the cast throws ClassCastException.
        super.add(theList);
        for (HalResource res : (List<HalResource>)theList )
            categoryList.add((MediaCategory) res);
    }

    @Override
    public void addFromReadableRepresentation(List theList) {

        if (theList == null)
            return;

        for (ReadableRepresentation res : (List<ReadableRepresentation>)theList ) {
            // HalObjectInstantiator turns each representation into a typed object, and the cast
            // assumes the result is a MediaCategory. Unlike add, the base class is not given this
            // list.
            MediaCategory category = (MediaCategory) HalObjectInstantiator.getObjectFromReadableRepresentation(res);
            categoryList.add(category);
        }
    }

    public void addFromList(List theList) {

        if (theList == null)
            return;

        // Each raw map is handed to the MediaCategory(Map) constructor, which builds a category
        // from its entries.
        for (Map data : (List<Map>) theList ) {
            categoryList.add(new MediaCategory(data));
        }
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell categories apart.
        return 0;
    }

    @Override
    public MediaCategory getItem(int position) {
        return (MediaCategory) categoryList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused when one is given; only a null convertView inflates the
        // selector's layout.
        if (convertView == null)
            convertView = mInflater.inflate(mMediaLayoutSelector.getLayout(), parent, false);

        final MediaCategory category = (MediaCategory) categoryList.get(position);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(category.toString());

        return convertView;
    }
}
