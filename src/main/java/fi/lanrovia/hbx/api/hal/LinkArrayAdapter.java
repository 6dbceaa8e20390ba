/*
 * ListView adapter that keeps HAL Links in its own list. add, getCount, getItem and getView all
 * read and write that list. Each row shows the link title without its first four characters.
 * Tapping a row's container passes that row's link to DeviceAdapterCallbacks. The callbacks are
 * set only when the two-argument constructor receives a Context that implements the interface.
 */
package fi.lanrovia.hbx.api.hal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.List;

public class LinkArrayAdapter extends ArrayAdapter implements View.OnClickListener
{
    private final Context context;
    private final List links;
    private final int layoutResId;
    /**
     * Stays null unless set, in which case clicks do nothing.
     */
    DeviceAdapterCallbacks callbacks;

    /**
     * The same list object goes to both ArrayAdapter and links. This constructor does not set
     * callbacks.
     */
    public LinkArrayAdapter(Context context, int textViewResourceId, List objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.links = objects;
        this.layoutResId = textViewResourceId;
    }

    public LinkArrayAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        if(context instanceof DeviceAdapterCallbacks) {
            callbacks = (DeviceAdapterCallbacks) context;
        }
        this.context = context;
        this.links = new ArrayList();
        this.layoutResId = textViewResourceId;
    }

    /**
     * Adds to links and refreshes the view, without using ArrayAdapter's own add.
     */
    public void add(Link object)
    {
        links.add(object);
        notifyDataSetChanged();
    }

    @Override
    public void add(Object object) {
        // Any object that is not a Link throws ClassCastException.
        add((Link) object);
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Link getItem(int position) {
        return (Link)links.get(position);
    }

    public List getLinks() {
        return links;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutResId, parent, false);
        }
        else {
            rowView = convertView;
        }

        // Get the link and set the view to show it.
        if (links.size() >= 0) {
            TextView titleTextView = (TextView) rowView.findViewById(R.id.title);
            // Example: a title of "1234Kitchen" shows as "Kitchen".
            titleTextView.setText(((Link) links.get(position)).getTitle().substring(4));
        }

        View container = rowView.findViewById(R.id.container);
        container.setOnClickListener(this);
        // The tag is reset on every bind because rows are recycled, so onClick always reads the
        // current position.
        container.setTag(position);

        return rowView;
    }

    @Override
    public void onClick(View view) {
        if (callbacks != null) {
            // The tag holds an Integer, which is unboxed here to index links.
            callbacks.onDeviceClick((Link) links.get((int)view.getTag()));
        }
    }

    public interface DeviceAdapterCallbacks {
        public void onDeviceClick(Link link);
    }
}
