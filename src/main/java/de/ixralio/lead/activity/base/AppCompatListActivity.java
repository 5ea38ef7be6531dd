/*
 * Gives AppCompat screens the two ListActivity calls they need. The list is looked up by id on
 * each call, so setListAdapter works only after a layout holding that view has been set.
 */
package de.ixralio.lead.activity.base;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A BaseActivity whose layout holds a ListView with the id android.R.id.list, in the manner of
 * ListActivity.
 */
public abstract class AppCompatListActivity extends BaseActivity {

	protected ListView getListView() {
		return findViewById(android.R.id.list);
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
