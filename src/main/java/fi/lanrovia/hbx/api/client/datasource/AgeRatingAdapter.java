/*
 * Thin ArrayAdapter subclass: its three constructors and getView only pass through to
 * ArrayAdapter, so rows are built by ArrayAdapter's standard inflation and text binding from the
 * given layout resource and items.
 */
package fi.lanrovia.hbx.api.client.datasource;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class AgeRatingAdapter extends ArrayAdapter {

  public AgeRatingAdapter(Context context, int resource) {
    super(context, resource);
  }

  public AgeRatingAdapter(Context context, int resource, List objects) {
    super(context, resource, objects);
  }

  public AgeRatingAdapter(Context context, int resource, String[] objects) {
    super(context, resource, objects);
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return super.getView(position, convertView, parent);
  }
}
