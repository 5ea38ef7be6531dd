/*
 * Lists the leads recorded for the current exhibitor. The list can be searched as the user types,
 * a lead can be deleted from its long-press menu, and tapping a lead opens it in LeadScanActivity.
 * loadList rebuilds the adapter and the subtitle counts from the database; it runs again on
 * resume, on search input, after a delete and after a sync. The debug-only reupload item marks
 * every lead as not transferred and starts SyncAsyncTask. That task posts the sync data on a
 * worker thread, parses the reply with Gson and passes a successful reply to save.
 */
package de.ixralio.lead.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.AppCompatListActivity;
import de.ixralio.lead.adapter.LeadListAdapter;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.SyncResponse;
import de.ixralio.lead.util.Config;
import de.ixralio.lead.util.Debug;

import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class LeadListActivity extends AppCompatListActivity {
	/**
	 * Item id of the context menu's delete entry; onContextItemSelected matches against this same
	 * value.
	 */
	private static final int DELETE = 300;
	
	/**
	 * The same list the adapter was built from, so a list position indexes straight into it. It is
	 * replaced on every loadList.
	 */
	private List<Lead> leadList;
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lead_list);
		
		setTitle(R.string.menuLeadList);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
		}
		getListView().setEmptyView(findViewById(android.R.id.empty));

		swipeRefreshLayout = findViewById(R.id.swipe_container);
		// Pulling down only collapses the search view and stops the spinner; it does not reload
		// the list.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			searchMenuItem.collapseActionView();
			if(swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}
		});


		getListView().setOnItemClickListener((parent, view, position, id) -> {
			Lead lead = leadList.get(position);
			// Passes both the whole lead and its id to the scan screen.
			startActivity(new Intent(getApplicationContext(), LeadScanActivity.class)
					.putExtra("lead", lead)
					.putExtra("lead-id", lead.getId()));
		});
		// Enables the long-press menu that onCreateContextMenu builds.
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so the list reflects the database each time the screen returns
		// to the front.
		loadList(null);
		settings.resetTime();
		if(menuReupload != null && settings.getDebug()){
			menuReupload.setVisible(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		settings.resetTime();
	}

	private void loadList(String query){
		Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
		// Without an exhibitor, the previous list and subtitle stay as they were.
		if(exhibitor == null) return;
		// Only queries of three or more characters filter. Shorter text, including the empty text
		// left after clearing the search, shows the full list.
		if(query != null && query.length() > 2) {
			leadList = Lead.getList(getApplicationContext(), exhibitor);
			// Builds a comma-separated list of the guest ids of all this exhibitor's leads. For
			// example, gids 5, 8 and 9 give "5,8,9"; the counter keeps a comma off the last entry.
			// With no leads the string is "".
			StringBuilder gids = new StringBuilder();
			int c = 0;
			for(Lead lead: leadList){
				c+=1;
				gids.append(lead.getGid());
				if(c < leadList.size()){
					gids.append(",");
				}
			}
			leadList = Lead.getList(getApplicationContext(), exhibitor, query, gids.toString());
		}else {
			leadList = Lead.getList(getApplicationContext(), exhibitor);
		}
		setListAdapter(new LeadListAdapter(getApplicationContext(), leadList));
		// Counts the leads already sent. With 12 leads of which 4 are transferred, the subtitle is
		// formatted with 12 and 4.
		int transmitted = 0;
		for(Lead lead: leadList){
			if(lead.getTransfered()){
				transmitted++;
			}
		}
		if(getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(String.format(getString(R.string.num_leads), leadList.size(), transmitted));
		}
		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(menuReupload != null && settings.getDebug()){
			menuReupload.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Both items are assigned in onCreateOptionsMenu and stay null until the menu exists, hence
	 * the null checks on menuReupload.
	 */
	private MenuItem menuReupload;
	private MenuItem searchMenuItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.leadlist_menu, menu);
		menuReupload = menu.findItem(R.id.menuReupload);
		if(menuReupload != null && settings.getDebug()){
			menuReupload.setVisible(true);
		}
		searchMenuItem = menu.findItem(R.id.menuSearch);
		// The list reloads on every keystroke as well as on submit.
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		if(searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					loadList(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					loadList(newText);
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
		    	onBackPressed();
				break;
			case R.id.menuReupload: {
				// Every lead in the table, not only this exhibitor's, is marked as not transferred
				// and saved before the sync starts.
				for(Lead lead: Lead.listAll(Lead.class)){
					lead.setTransfered(false);
					lead.save();
				}
				new SyncAsyncTask(this).execute();
				break;
			}
			case R.id.menuSync:
				((LeadApp) getApplication()).menuSync();
				break;
		}

        return true;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Only the lead list gets the delete entry.
		if (v.getId() == android.R.id.list) {
			menu.setHeaderTitle(R.string.app_name);
			menu.add(Menu.NONE, DELETE , Menu.NONE, getString(R.string.lead_delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Returns false, meaning the item was not handled, when it carries no adapter position.
		if(info == null) return false;
		Lead lead = leadList.get(info.position);
		switch(item.getItemId()) {
			case DELETE:
				delete(lead);
				break;
		}
		return true;
	}
	
	private void delete(final Lead lead) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons: Yes deletes the lead and reloads the list, while No
		// only closes the dialog.
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				lead.delete();
				loadList(null);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		};

		builder.setMessage(getText(R.string.lead_delete_question)).setTitle(R.string.app_name).setPositiveButton(getText(android.R.string.yes), dialogClickListener)
		    .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
	}
	
	/**
	 * Called from the worker thread. Guests are replaced wholesale before leads are matched
	 * against them by code. Any exception stops the remaining steps and is handed on to the sync
	 * task, which shows the connection error; by then the guest table is already cleared.
	 */
	public void save(SyncResponse syncResponse){
		Guest.deleteAll(Guest.class);
		try {
			for (int i = 0; i < syncResponse.getCountGuest(); i++) {
				syncResponse.getGuest(i).save();
			}
			// Assign guests to leads that were only recorded by code
			Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
			if(exhibitor != null) {
				List<Lead> leads = Lead.getListWithoutGuest(exhibitor);
				for (Lead l : leads) {
					String code = l.getCode();
					// A lead without a code cannot be matched to a guest and is skipped.
					if (code == null) continue;
					Guest guest = Guest.getGuestByCode(code);
					if (guest != null) {
						l.setGid(guest.getGid());
						// After the guest id is set, the code is cleared, so from then on the lead
						// refers to its guest only by gid.
						l.setCode("");
						l.save();
					}
				}
			}
			// These are the lead ids the server reports as received; any id no longer in the
			// database is ignored.
			for(Long lid: syncResponse.getTransfered()) {
				Lead lead = Lead.findById(Lead.class, lid);
				if(lead != null) {
					lead.setTransfered(true);
					lead.save();
					// The lead is first marked and saved, and then deleted if the setting asks for
					// it.
					if (settings.getDeleteRecordAfterSync()) {
						lead.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the upload off the main thread and reloads the list afterwards.
	 */
	private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<LeadListActivity> activityReference;

		// only retain a weak reference to the activity
		SyncAsyncTask(LeadListActivity context) {
			activityReference = new WeakReference<>(context);
		}

		// doInBackground methods runs on a worker thread
		@Override
		protected Boolean doInBackground(Void... objs) {
			final LeadListActivity activity = activityReference.get();
			if (activity == null) {
				// A null result tells onPostExecute to skip the reload.
				return null;
			}

			// Stays empty when the request fails or the response has no body. Parsing the empty
			// text then ends in the connection error below.
			String result = "";
			try {
				// Update upstream
				String syncUrl = activity.settings.getUrl() + "lead/";
				// The URL is logged for the debug setting or a debug build, but the JSON and the
				// response are logged only for the setting.
				if(activity.settings.getDebug() || Debug.isDebugBuild(activity)) {
					Log.i(Config.LOG_TAG, syncUrl);
				}

				OkHttpClient httpClient = activity.getNewHttpClient();
				if(activity.settings.getDebug()){
					Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData().toString());
				}
				// Posts the sync JSON, the token, the getdata flag and the device id as form
				// fields.
				FormBody formBody = new FormBody.Builder()
						.add("json", activity.getSyncData().toString())
						.add("token", "YOUR_API_TOKEN")
						.add("getdata", "1")
						.add("device", LeadApp.getDeviceId(activity)).build();
				Request request = new Request.Builder()
						.url(syncUrl)
						.addHeader("X-Requested-With", "XMLHttpRequest")
						.post(formBody).build();
				ResponseBody body = httpClient.newCall(request).execute().body();
				if(body != null) {
					result = body.string();
				}
				if(activity.settings.getDebug()){
					Log.i(Config.LOG_TAG, "Response: " + result);
				}
			} catch (Exception e) {
				// Only an IllegalArgumentException, which OkHttp throws for a malformed URL, gets
				// a snackbar here. Other failures are printed and then fall through to parsing the
				// empty result.
				if(e instanceof IllegalArgumentException){
					activity.showSnackbar(R.string.connection_error);
				}
				e.printStackTrace();
			}
			Gson gson = new GsonBuilder().create();
			try {
				// An empty or malformed reply gives no usable response. The resulting exception is
				// caught below and shown as a connection error, as is any exception rethrown by
				// save. True is returned in every case, so the list still reloads.
				SyncResponse syncResponse = gson.fromJson(result, SyncResponse.class);
				if (syncResponse.isSuccess()) {
					activity.save(syncResponse);
				} else {
					activity.showSnackbar(syncResponse.getMessage());
				}
			}catch(Throwable t){
				activity.showSnackbar(R.string.connection_error);
				return true;
			}

			return true;
		}

		// onPostExecute runs on the main thread
		@Override
		protected void onPostExecute(Boolean r) {
			if (r == null) return;

			final LeadListActivity activity = activityReference.get();
			if (activity == null) {
				return;
			}
			// The reload shows the updated transferred count and drops any leads deleted after the
			// sync.
			activity.loadList(null);
		}
	}

}
