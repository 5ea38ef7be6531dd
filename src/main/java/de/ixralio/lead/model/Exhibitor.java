/*
 * Exhibitor record kept locally through Sugar ORM, filled from a JsonObject, exported back to JSON
 * and passed between Android components as a Parcelable. Static finders return one exhibitor by
 * local id, by eid or by either of its two codes, list all exhibitors by name, or pick a random
 * one that has a gbc code for debugging. The private setters for eid and the codes mean that, from
 * outside, these fields change only through JSON or parcel input.
 */
package de.ixralio.lead.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;
import java.util.Random;

public class Exhibitor extends SugarRecord implements Parcelable {
    public static final String EXTRA_EXHIBITOR = "exhibitor";

    private int eid;
    private String name;
    private String company;
    private String gbc;
    private String xbc;
    private String pin;

    public Exhibitor() {
    }

    /**
     * If a key is missing or data is null, eid stays 0 and the other fields stay null, because
     * load applies the same has-check to every key.
     */
    public Exhibitor(JsonObject data) {
        this.setEid(data != null && data.has("eid") ? data.get("eid").getAsInt() : 0);
        load(data);
    }

    private void load(JsonObject data) {
        this.setName(data != null && data.has("name") ? data.get("name").getAsString() : null);
        this.setCompany(data != null && data.has("company") ? data.get("company").getAsString() : null);
        this.setGbc(data != null && data.has("gbc") ? data.get("gbc").getAsString() : null);
        this.setXbc(data != null && data.has("xbc") ? data.get("xbc").getAsString() : null);
        this.setPin(data != null && data.has("pin") ? data.get("pin").getAsString() : null);
    }

    /**
     * name and company are always added, as JSON null when unset; gbc, xbc and pin appear only
     * when non-null. The local Sugar id is not included.
     */
    public JsonObject getJsonObject() {
        JsonObject data = new JsonObject();

        data.addProperty("eid", this.getEid());
        data.addProperty("name", this.getName());
        data.addProperty("company", this.getCompany());

        if (this.getGbc() != null) {
            data.addProperty("gbc", this.getGbc());
        }
        if (this.getXbc() != null) {
            data.addProperty("xbc", this.getXbc());
        }
        if (this.getPin() != null) {
            data.addProperty("pin", this.getPin());
        }

        return data;
    }

    private Exhibitor(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The Android framework uses this Creator to rebuild exhibitors from a Parcel, through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Exhibitor> CREATOR = new Parcelable.Creator<Exhibitor>() {
        public Exhibitor createFromParcel(Parcel in) {
            return new Exhibitor(in);
        }

        public Exhibitor[] newArray(int size) {
            return new Exhibitor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getEid() {
        return this.eid;
    }

    private void setEid(int eid) {
        this.eid = eid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getGbc() {
        return this.gbc;
    }

    private void setGbc(String gbc) {
        this.gbc = gbc;
    }

    public String getXbc() {
        return this.xbc;
    }

    private void setXbc(String xbc) {
        this.xbc = xbc;
    }

    public String getPin() {
        return this.pin;
    }

    private void setPin(String pin) {
        this.pin = pin;
    }

    public static Exhibitor getDebugExhibitor() {
        Random rndId = new Random();
        List<Exhibitor> data;

        // The offset lies in 0..count, where count covers all exhibitors, so with 10 rows it
        // ranges from 0 to 10. The query below skips that many rows that have a gbc and takes one.
        // If the offset passes the last such row, the list is empty and the random-order query
        // below runs instead.
        int id = rndId.nextInt((int) count(Exhibitor.class) + 1);

        data = Select
                .from(Exhibitor.class)
                .where("LENGTH(gbc) > 0")
                .limit(id + ", 1")
                .list();

        if (!data.isEmpty()) {
            return data.get(0);
        }

        // This fallback takes the first exhibitor with a non-empty gbc in random order; the method
        // returns null only when no exhibitor has a gbc.
        data = Select
                .from(Exhibitor.class)
                .where("LENGTH(gbc) > 0")
                .orderBy("RANDOM()")
                .list();

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Exhibitor getExhibitorById(long id) {
        List<Exhibitor> data = find(Exhibitor.class, "id = ?", String.valueOf(id));

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Exhibitor getExhibitorByEid(long eid) {
        List<Exhibitor> data = find(Exhibitor.class, "eid = ?", String.valueOf(eid));

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Exhibitor getExhibitorByCode(String code) {
        // The same code is matched against both gbc and xbc; if several rows match, the first row
        // the query returns wins.
        List<Exhibitor> data = find(Exhibitor.class, "gbc = ? OR xbc = ?", code, code);

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static List<Exhibitor> getList() {
        return Select
                .from(Exhibitor.class)
                .orderBy("name ASC")
                .list();
    }

    public String toString() {
        return "id:" + this.getId() + ": eid: " + this.getEid() + ", name: " + this.getName() + ", gbc: " + this.getGbc() + ", xbc: " + this.getXbc();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly, because Parcel values are read
        // back by position, not by name.
        dest.writeLong(this.getId());
        dest.writeInt(this.getEid());
        dest.writeString(this.getName());
        dest.writeString(this.getCompany());
        dest.writeString(this.getGbc());
        dest.writeString(this.getXbc());
        dest.writeString(this.getPin());
    }

    private void readFromParcel(Parcel in) {
        this.setId(in.readLong());
        this.setEid(in.readInt());
        this.setName(in.readString());
        this.setCompany(in.readString());
        this.setGbc(in.readString());
        this.setXbc(in.readString());
        this.setPin(in.readString());
    }

}
