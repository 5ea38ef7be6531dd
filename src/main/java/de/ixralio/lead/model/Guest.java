/*
 * Person record kept through Sugar ORM, loaded from JSON and carried as a Parcelable. It offers
 * lookups by local id, gid or code, a prefix search on names and company that can be limited to a
 * gid list, and parsing of a gid out of a scanned barcode. The disclaimer flag is neither read
 * from nor written to JSON but travels in the parcel. getDisclaimerAccepted combines that flag
 * with a Settings switch that can turn the check off entirely. Lead uses findGuest and the gid and
 * code lookups to filter its lists.
 */
package de.ixralio.lead.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import de.ixralio.lead.util.Settings;

import java.util.List;
import java.util.Random;

public class Guest extends SugarRecord implements Parcelable {
    private int gid;
    private String fn;
    private String ln;
    private String company;
    private String gbc;
    private String xbc;
    private boolean disclaimer;

    public static final String EXTRA_GUEST = "guest";

    public Guest() {
    }

    /**
     * If a key is absent or data is null, gid defaults to 0 and the text fields to null; the
     * disclaimer flag stays false.
     */
    public Guest(JsonObject data) {
        this.setGid(data != null && data.has("gid") ? data.get("gid").getAsInt() : 0);
        load(data);
    }

    private void load(JsonObject data) {
        this.setFn(data != null && data.has("fn") ? data.get("fn").getAsString() : null);
        this.setLn(data != null && data.has("ln") ? data.get("ln").getAsString() : null);
        this.setCompany(data != null && data.has("company") ? data.get("company").getAsString() : null);
        this.setGbc(data != null && data.has("gbc") ? data.get("gbc").getAsString() : null);
        this.setXbc(data != null && data.has("xbc") ? data.get("xbc").getAsString() : null);
    }

    /**
     * fn, ln and company appear as JSON null when unset, gbc and xbc only when set, and the
     * disclaimer flag is never exported.
     */
    public JsonObject getJsonObject() {
        JsonObject data = new JsonObject();

        data.addProperty("gid", this.getGid());
        data.addProperty("fn", this.getFn());
        data.addProperty("ln", this.getLn());
        data.addProperty("company", this.getCompany());

        if (this.getGbc() != null) {
            data.addProperty("gbc", this.getGbc());
        }
        if (this.getXbc() != null) {
            data.addProperty("xbc", this.getXbc());
        }

        return data;
    }

    private Guest(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<Guest> CREATOR = new Parcelable.Creator<Guest>() {
        public Guest createFromParcel(Parcel in) {
            return new Guest(in);
        }

        public Guest[] newArray(int size) {
            return new Guest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGid() {
        return this.gid;
    }

    private void setGid(int gid) {
        this.gid = gid;
    }

    /**
     * Joins first and last name with a single space, so "Anna" and "Berg" give "Anna Berg".
     */
    public String getName() {
        return this.fn + " " + this.ln;
    }

    public String getFn() {
        return this.fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public String getLn() {
        return this.ln;
    }

    public void setLn(String ln) {
        this.ln = ln;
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

    private String getXbc() {
        return this.xbc;
    }

    private void setXbc(String xbc) {
        this.xbc = xbc;
    }

    /**
     * Settings are read on every call; when the disclaimer check is disabled, this returns true
     * whatever the stored flag says.
     */
    public boolean getDisclaimerAccepted(Context context) {
        Settings settings = new Settings(context);

        if(settings.getDisableDisclaimerCheck()) {
            return true;
        } else {
            return disclaimer;
        }

    }

    public void setDisclaimerAccepted(boolean accepted) {
        this.disclaimer = accepted;
    }

    public static Guest getDebugGuest() {
        Random rndId = new Random();
        List<Guest> data;

        // The offset lies in 0..count over all guests. If it runs past the guests that have a gbc,
        // the list is empty and the random-order fallback below is used.
        int id = rndId.nextInt((int) count(Guest.class) + 1);

        data = Select
                .from(Guest.class)
                .where("LENGTH(gbc) > 0")
                .limit(id + ", 1")
                .list();

        if (!data.isEmpty()) {
            return data.get(0);
        }

        data = Select
                .from(Guest.class)
                .where("LENGTH(gbc) > 0")
                .orderBy("RANDOM()")
                .list();

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Guest getGuestById(long id) {
        List<Guest> data = find(Guest.class, "id = ?", String.valueOf(id));

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Guest getGuestByGid(long gid) {
        List<Guest> data = find(Guest.class, "gid = ?", String.valueOf(gid));

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static Guest getGuestByCode(String code) {
        List<Guest> data = find(Guest.class, "gbc = ? OR xbc = ?", code, code);

        if (!data.isEmpty()) {
            return data.get(0);
        }

        return null;
    }

    public static List<Guest> getList() {
        return Select
                .from(Guest.class)
                .orderBy("ln ASC")
                .list();
    }

    /**
     * For example, "X-123" splits into two parts and yields 123, while "X-1-2" (three parts) and
     * "X123" (no dash) both yield 0. A non-numeric part after the dash makes Long.parseLong throw
     * NumberFormatException.
     */
    public static long getGidByBarcode(String outputCode) {
        String[] splitBarcode;
        long gid = 0L;

        if (outputCode.contains("-")) {
            splitBarcode = outputCode.split("-");

            // the gid is the part after the dash
            if (splitBarcode.length == 2) {
                gid = Long.parseLong(splitBarcode[1]);
            }
        }

        return gid;
    }

    static List<Guest> findGuest(String search, String gidList) {
        // This is a prefix search: "Ber" becomes "Ber%", which matches rows whose first name, last
        // name or company starts with "Ber". A null or empty gidList searches all guests.
        String query = search + "%";

        if (gidList == null || gidList.isEmpty()) {
            return find(
                    Guest.class,
                    "fn LIKE ? OR ln LIKE ? OR company LIKE ?",
                    query,
                    query,
                    query
            );
        } else {
            // only ids and separators may end up in the IN clause
            String safeGidList = gidList.replaceAll("[^0-9,]", "");

            return find(
                    Guest.class,
                    "(fn LIKE ? OR ln LIKE ? OR company LIKE ?) AND gid IN (" + safeGidList + ")",
                    query,
                    query,
                    query
            );
        }
    }

    public String toString() {
        return "id:" + getId() + ": gid: " + getGid() + ", name: " + getName() + ", gbc: " + getGbc() + ", xbc: " + getXbc();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror readFromParcel; the disclaimer boolean is stored as one
        // byte, 1 or 0.
        dest.writeLong(this.getId());
        dest.writeInt(this.getGid());
        dest.writeString(this.getFn());
        dest.writeString(this.getLn());
        dest.writeString(this.getCompany());
        dest.writeString(this.getGbc());
        dest.writeString(this.getXbc());
        dest.writeByte((byte) (this.disclaimer ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        this.setId(in.readLong());
        this.setGid(in.readInt());
        this.setFn(in.readString());
        this.setLn(in.readString());
        this.setCompany(in.readString());
        this.setGbc(in.readString());
        this.setXbc(in.readString());
        this.setDisclaimerAccepted(in.readByte() != 0);
    }

}
