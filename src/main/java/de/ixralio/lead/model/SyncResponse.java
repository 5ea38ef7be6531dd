/*
 * Plain data holder that Gson fills from a sync reply: status, message, event id and name, the
 * exhibitors, guests, questions and options to store, and the ids of accepted leads. Callers walk
 * each list by count and index, except transfered, which is handed out as the list itself.
 */
package de.ixralio.lead.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a lead sync, read by Gson. Lists the reply leaves out stay empty.
 */
public class SyncResponse {
    private boolean success;
    private String message;
    private int eventId;
    private String eventName;
    /**
     * A missing key keeps these empty lists, but an explicit JSON null would set the field to
     * null.
     */
    private List<Exhibitor> exhibitors = new ArrayList<>();
    private List<Guest> guests = new ArrayList<>();
    private List<Question> questions = new ArrayList<>();
    private List<Option> options = new ArrayList<>();
    // The ids of the posted leads that the server accepted.
    private List<Long> transfered = new ArrayList<>();

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public int getEventId() {
        return this.eventId;
    }

    public String getEventName() {
        return this.eventName;
    }

    public int getCountExhibitors() {
        return this.exhibitors.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getCountExhibitors() - 1, and the
     * other indexed getters do the same.
     */
    public Exhibitor getExhibitor(int i) {
        return this.exhibitors.get(i);
    }

    public int getCountGuest() {
        return this.guests.size();
    }

    public Guest getGuest(int i) {
        return this.guests.get(i);
    }

    public int getCountQuestion() {
        return this.questions.size();
    }

    public Question getQuestion(int i) {
        return this.questions.get(i);
    }

    public int getCountOption() {
        return this.options.size();
    }

    public Option getOption(int i) {
        return this.options.get(i);
    }

    public List<Long> getTransfered() {
        // Returns the backing list itself, so a caller's changes show here too.
        return this.transfered;
    }
}
