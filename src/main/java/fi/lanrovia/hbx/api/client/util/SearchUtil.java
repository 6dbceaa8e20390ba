/*
 * Configures the support SearchView held by the menu item R.id.search: it binds the searchable
 * configuration of the current activity and recolours the hint text, and it returns that view for
 * callers that need it.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import fi.lanrovia.hbx.api.client.R;

public class SearchUtil {

	/**
	 * Does nothing when the menu has no R.id.search item. Call it after the menu has been
	 * inflated.
	 */
	public static void SetupSearch(Activity activity, Menu menu) {
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchMenuItem = menu.findItem(R.id.search);
		if (searchMenuItem != null) {
			SearchView searchView = (SearchView) searchMenuItem.getActionView();

			SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
			// Assumes current activity is the searchable activity
			searchView.setSearchableInfo(searchableInfo);

			// The hint colour is set on the SearchView's inner text field, which is looked up by
			// its id.
			EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
			editText.setHintTextColor(activity.getResources().getColor(R.color.actionbar_search_text_hint_color));
		}
	}

	/**
	 * Unlike SetupSearch, this does not check for the item, so the menu must contain R.id.search.
	 * Both getters return the same action view.
	 */
	public static SearchView getSearchActionView(Activity activity, Menu menu) {
		MenuItem searchActionMenuItem = menu.findItem(R.id.search);
		return (SearchView) searchActionMenuItem.getActionView();
	}

	public static SearchView getSearchView(Menu menu) {
		MenuItem searchActionMenuItem = menu.findItem(R.id.search);
		return (SearchView) searchActionMenuItem.getActionView();
	}
}
