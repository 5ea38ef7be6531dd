/*
 * List adapter that shows each Lead in a three-text row and reuses inflated rows through a view
 * holder kept in the view tag. The row title comes from the Guest matched by the lead's gid, with
 * the company, priority icon and a survey marker added. Leads with no matching guest show their
 * code in a formatted string instead.
 */
package de.ixralio.lead.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ixralio.lead.R;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LeadListAdapter extends BaseAdapter {
	private final List<Lead> leads;
	private final LayoutInflater inflater;
	private final Context context;
	
	/**
	 * Holds the row's three TextViews so recycled rows skip findViewById.
	 */
	private static class ViewHandler {
		TextView name;
		TextView comment;
		TextView date;
	}
	
	public LeadListAdapter(Context context, List<Lead> leads) {
		this.leads = leads;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return leads.size();
	}
	
	@Override
	public Object getItem(int position) {
		return leads.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return leads.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Lead lead = (Lead) getItem(position);
		ViewHandler vh;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.lead_list_item, parent, false);
			vh = new ViewHandler();
			vh.name = convertView.findViewById(R.id.name);
			vh.comment = convertView.findViewById(R.id.comment);
			vh.date = convertView.findViewById(R.id.date);
			convertView.setTag(vh);
		} else {
			vh = (ViewHandler) convertView.getTag();
		}

		vh.name.setText("");
		vh.comment.setText("");
		vh.date.setText("");
		
		// The guest lookup runs on every bind, so once for each row shown or scrolled into view.
		Guest guest = Guest.getGuestByGid(lead.getGid());

		if(guest != null) {
			String guestName = guest.getName();

			if(guest.getCompany() != null && !guest.getCompany().isEmpty()) {
				guestName += " (" + guest.getCompany() + ")";
			}

			// An empty icon adds nothing, so no stray trailing space appears.
			String priorityIcon = lead.getPriorityIcon(context);

			if(!priorityIcon.isEmpty()) {
				guestName += " " + priorityIcon;
			}

			// Mark leads that have a filled-in survey
			if(lead.getSurvey() != null && !Objects.equals(lead.getSurvey(), "[]")) {
				// A null survey or the literal "[]" counts as none; for example "[]" leaves the
				// name unchanged.
				guestName += " \ud83d\udccb";
			}

			vh.name.setText(guestName);
		} else {
			// With no matching guest, the lead's code is put into the new_person_code format
			// string.
			vh.name.setText(String.format(Locale.getDefault(), context.getString(R.string.new_person_code), lead.getCode()));
		}

		vh.comment.setText(lead.getComment().trim());
		vh.date.setText(lead.getDateString());
		
		return convertView;
	}
}
