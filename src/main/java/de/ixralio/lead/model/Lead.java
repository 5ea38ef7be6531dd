/*
 * A lead links an exhibitor (eid) to a scanned person, either by gid or only by the raw scanned
 * code, and holds a priority, a comment, survey text, a name and the capture time. The constructor
 * stamps each new lead with the current time in seconds and a minute offset; afterwards only a
 * parcel sets the time again. Static lookups find a lead by local id, by exhibitor plus guest, or
 * by exhibitor plus code. The getList overloads load an exhibitor's leads newest first and filter
 * them by the matching Guest's disclaimer state. Leads with no known guest are filtered by the
 * scan-unknown-persons setting instead. JSON export and Parcelable support carry the same fields.
 */
package de.ixralio.lead.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import de.ixralio.lead.R;
import de.ixralio.lead.util.DateTimeHelper;
import de.ixralio.lead.util.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Lead extends SugarRecord implements Parcelable {
    private int eid;
    private int gid;
    private String code;
    private int priority;
    private String comment;
    private String survey;
    private String name;
    /**
     * The capture time is stored in whole seconds since the Unix epoch, not in milliseconds.
     */
    private long timestamp;
    private int offset;
    /**
     * This flag is set from outside and carried through the parcel, but the JSON export leaves it
     * out.
     */
    private boolean transfered;

    public static final String EXTRA_LEAD = "lead";
    public static final String EXTRA_LEAD_ID = "lead-id";

    /**
     * These are the priority values getPriorityIcon understands; a new Lead starts at 0, which
     * matches none of them.
     */
    public static final int PRIORITY_COLD = 1; // cold
    public static final int PRIORITY_WARM = 2; // warm
    public static final int PRIORITY_HOT = 3; // hot

    public Lead() {
        // Integer division by 1000 keeps whole seconds and drops the remainder, so 5,250 ms would
        // become 5.
        this.setTimestamp(Calendar.getInstance().getTimeInMillis() / 1000L);
        this.setOffset(DateTimeHelper.getOffsetMinutes());
    }

    private Lead(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The export includes the local Sugar id alongside eid and gid; "date" carries the timestamp
     * in seconds and "offset" the minute offset.
     */
    public JsonObject getJsonObject() {
        JsonObject data = new JsonObject();

        data.addProperty("id", this.getId());
        data.addProperty("eid", this.getEid());
        data.addProperty("gid", this.getGid());
        data.addProperty("code", this.getCode());

        data.addProperty("priority", this.getPriority());
        data.addProperty("comment", this.getComment());
        data.addProperty("survey", this.getSurvey());
        data.addProperty("name", this.getName());

        data.addProperty("date", this.getTimestamp());
        data.addProperty("offset", this.getOffset());

        return data;
    }

    private int getEid() {
        return this.eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public int getGid() {
        return this.gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Maps the three priority constants to icon strings from resources. Any other value, including
     * the 0 of a lead whose priority was never set, gives an empty string.
     */
    public String getPriorityIcon(Context c) {
        switch (this.priority) {
            case PRIORITY_COLD:
                return c.getString(R.string.lead_priority_cold_icon);
            case PRIORITY_WARM:
                return c.getString(R.string.lead_priority_warm_icon);
            case PRIORITY_HOT:
                return c.getString(R.string.lead_priority_hot_icon);
            default:
                return "";
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSurvey() {
        return this.survey;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOffset() {
        return this.offset;
    }

    private long getTimestamp() {
        return this.timestamp;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getTransfered() {
        return this.transfered;
    }

    public void setTransfered(boolean transfered) {
        this.transfered = transfered;
    }

    public String getDateString() {
        return this.getDate() + " " + this.getTime();
    }

    private String getDate() {
        // The timestamp is multiplied back to milliseconds for Date. SimpleDateFormat uses the
        // device's default time zone here, and the fixed English locale sets the formatting
        // locale.
        Date date = new Date(this.getTimestamp() * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        return dateFormat.format(date);
    }

    private String getTime() {
        Date date = new Date(this.getTimestamp() * 1000L);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        return timeFormat.format(date);
    }

    public static Lead getLeadById(long id) {
        List<Lead> data = find(Lead.class, "id = ?", String.valueOf(id));

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    /*
     * getLeadByExhibitorAndGuest
     * find lead by given exhibitor and guest
     *
     * return: Lead or null
     */
    public static Lead getLeadByExhibitorAndGuest(Exhibitor exhibitor, Guest guest) {
        // Matches on eid and gid rather than on the local ids; if more than one row matches, the
        // first one returned wins.
        List<Lead> data = find(
                Lead.class,
                "eid = ? AND gid = ?",
                String.valueOf(exhibitor.getEid()),
                String.valueOf(guest.getGid())
        );

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    /*
     * getLeadByExhibitorAndCode
     * find lead by given exhibitor and guestcode
     *
     * return: Lead or null
     */
    public static Lead getLeadByExhibitorAndCode(Exhibitor exhibitor, String code) {
        // A null exhibitor yields null without running any query.
        if (exhibitor == null) {
            return null;
        }

        List<Lead> data = find(
                Lead.class,
                "eid = ? AND code = ?",
                String.valueOf(exhibitor.getEid()),
                code
        );

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    /*
     * getList
     * receive all leads by given exhibitor or eid
     *
     * return: List<Lead>
     */
    public static List<Lead> getList(Context context, Exhibitor exhibitor) {
        return getList(context, exhibitor.getEid());
    }

    public static List<Lead> getList(Context context, long eid) {
        List<Lead> data = Select
                .from(Lead.class)
                .where("eid = ?", new String[]{String.valueOf(eid)})
                .orderBy("timestamp DESC")
                .list();
        List<Lead> list = new ArrayList<>();

        for (Lead lead : data) {
            Guest guest = null;

            // A lead with gid 0 is resolved through its scanned code instead, and a lead with an
            // empty code keeps guest null.
            if (lead.getGid() != 0) {
                guest = Guest.getGuestByGid(lead.getGid());
            } else {
                if (!lead.getCode().isEmpty()) {
                    guest = Guest.getGuestByCode(lead.getCode());
                }
            }

            // A lead with a known guest is kept only if that guest's disclaimer counts as
            // accepted. A lead with no matching guest is kept only when the scan-unknown-persons
            // setting is on.
            if (guest != null) {
                if (guest.getDisclaimerAccepted(context)) {
                    list.add(lead);
                }
            } else {
                Settings settings = new Settings(context);

                if (settings.getScanUnknownPersons()) {
                    list.add(lead);
                }
            }
        }

        return list;
    }

    /**
     * gid != 0 selects the leads tied to a guest id, newest first, with no disclaimer filtering.
     */
    public static List<Lead> getListWithGuest(Exhibitor exhibitor) {
        return Select
                .from(Lead.class)
                .where("eid = ? AND gid != 0", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("timestamp DESC")
                .list();
    }

    /**
     * gid = 0 selects the leads that hold only a scanned code, newest first, again with no
     * disclaimer filtering.
     */
    public static List<Lead> getListWithoutGuest(Exhibitor exhibitor) {
        return Select
                .from(Lead.class)
                .where("eid = ? AND gid = 0", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("timestamp DESC")
                .list();
    }

    public static List<Lead> getList(Context context, Exhibitor exhibitor, String search, String gidList) {
        // Builds a comma-separated gid list, so guests with gid 4 and 7 give "4,7"; the counter i
        // leaves out the comma after the last entry.
        StringBuilder guestList = new StringBuilder();
        List<Lead> data;
        List<Guest> guests = Guest.findGuest(search, gidList);
        int i = 0;

        for (Guest guest : guests) {
            i++;

            guestList.append(guest.getGid());

            if (i < guests.size()) {
                guestList.append(",");
            }
        }

        // The gids are integers taken from Guest records and are pasted into the IN clause, while
        // eid goes in as a bound argument.
        data = Select
                .from(Lead.class)
                .where("gid IN(" + guestList + ") AND eid = ?", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("timestamp DESC")
                .list();
        List<Lead> list = new ArrayList<>();

        for (Lead lead : data) {
            Guest guest = null;

            if (lead.getGid() != 0) {
                guest = Guest.getGuestByGid(lead.getGid());
            } else {
                if (!lead.getCode().isEmpty()) {
                    guest = Guest.getGuestByCode(lead.getCode());
                }
            }

            // Unlike the two-argument getList, this overload drops leads without a matching guest
            // whatever the settings say.
            if (guest != null) {
                if (guest.getDisclaimerAccepted(context)) {
                    list.add(lead);
                }
            }
        }

        return list;
    }

    public String toString() {
        return "id:" + getId() + ": eid: " + getEid() + ": gid: " + getGid() + ", code: " + getCode() + ", comment: " + getComment() + ", survey: " + getSurvey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must mirror readFromParcel; transfered is written as an int 1 or 0 and
        // read back as true only for 1.
        dest.writeLong(this.getId());
        dest.writeInt(this.getEid());
        dest.writeInt(this.getGid());
        dest.writeString(this.getCode());
        dest.writeLong(this.getTimestamp());
        dest.writeInt(this.getOffset());
        dest.writeInt(this.getPriority());
        dest.writeString(this.getComment());
        dest.writeString(this.getSurvey());
        dest.writeString(this.getName());
        dest.writeInt(this.getTransfered() ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        this.setId(in.readLong());
        this.setEid(in.readInt());
        this.setGid(in.readInt());
        this.setCode(in.readString());
        this.setTimestamp(in.readLong());
        this.setOffset(in.readInt());
        this.setPriority(in.readInt());
        this.setComment(in.readString());
        this.setSurvey(in.readString());
        this.setName(in.readString());
        this.setTransfered(in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Lead> CREATOR = new Parcelable.Creator<Lead>() {
        public Lead createFromParcel(Parcel in) {
            return new Lead(in);
        }

        public Lead[] newArray(int size) {
            return new Lead[size];
        }
    };

}
