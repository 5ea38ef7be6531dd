/*
 * Event record stored through Sugar ORM and passed between Android components as a Parcelable.
 * Instances are built from a JSON object, from a parcel, or with the empty constructor. Static
 * finders look up one row by eid or by local id, or list every row sorted by name. Writing and
 * reading the parcel must keep the same field order: id, eid, name, cached flag as an int, then
 * date.
 */
package de.ixralio.lead.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

public class Event extends SugarRecord implements Parcelable {

    public static final String EXTRA_OPTION = "option";

    private int eid;

    private String name;
    private boolean cached;
    private String date;

    public static Event getEventByEid(final long eid) {
        // Only the first matching row is returned, so any later rows with the same eid are
        // ignored; null means no row matched.
        List<Event> eventList = find(Event.class, "eid = ?", String.valueOf(eid));

        if (!eventList.isEmpty()) {
            return eventList.get(0);
        }

        return null;
    }

    public static List<Event> getList() {
        // Sorts rows by name, ascending, in the query itself.
        return Select.from(Event.class).orderBy("name ASC").list();
    }

    public static Event getEventById(final long id) {
        List<Event> eventList = find(Event.class, "id = ?", String.valueOf(id));

        if (!eventList.isEmpty()) {
            return eventList.get(0);
        }

        return null;
    }

    private void load(JsonObject jsonObject) {
        // A missing key falls back to null for name and date, 0 for eid and false for cached; a
        // null object gives all of these defaults.
        setName((jsonObject != null && jsonObject.has("name")) ? jsonObject.get("name").getAsString() : null);
        setEid((jsonObject != null && jsonObject.has("eid")) ? jsonObject.get("eid").getAsInt() : 0);
        // Because of short-circuit evaluation, getAsBoolean runs only when the key is present.
        setCached((jsonObject != null && jsonObject.has("cached")) && jsonObject.get("cached").getAsBoolean());
        setDate((jsonObject != null && jsonObject.has("date")) ? jsonObject.get("date").getAsString() : null);
    }

    private void readFromParcel(final Parcel in) {
        // Reads must follow writeToParcel's order exactly, or values land in the wrong fields.
        setId(in.readLong());
        setEid(in.readInt());
        setName(in.readString());
        // The flag travels as an int: 1 reads as true and any other value as false.
        setCached(in.readInt() == 1);
        setDate(in.readString());
    }

    private void setCached(boolean cached) {
        this.cached = cached;
    }

    private void setDate(String date) {
        this.date = date;
    }

    public boolean getCached() {
        return cached;
    }

    public String getDate() {
        return date;
    }

    public int getEid() {
        return eid;
    }

    public String getName() {
        return name;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "id:" + getId() + ": eid: " + getEid() + ", name: " + getName() + ", cached: " + getCached() + ", date: " + getDate();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeLong(getId());
        dest.writeInt(getEid());
        dest.writeString(getName());
        dest.writeInt(getCached() ? 1 : 0);
        dest.writeString(getDate());
    }

    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public Event() {
    }

    public Event(JsonObject jsonObject) {
        // load sets eid again from the same key, so the result is the same as calling load alone.
        setEid((jsonObject != null && jsonObject.has("eid")) ? jsonObject.get("eid").getAsInt() : 0);
        load(jsonObject);
    }

    private Event(Parcel in) {
        // Reached only through CREATOR.createFromParcel.
        readFromParcel(in);
    }
}
