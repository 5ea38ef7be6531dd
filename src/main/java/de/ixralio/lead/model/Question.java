/*
 * Sugar ORM record for one survey question, with the server's ids, type, text format, rating
 * maximum and label. Rows are read back sorted by Sugar's id.
 */
package de.ixralio.lead.model;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

/**
 * One survey question of an exhibitor, as the server sends it. type: 1 text, 2 radio, 3 checkbox,
 * 4 rating, 11 label; format: the text input's format; max: the rating's stars.
 */
public class Question extends SugarRecord {
    /**
     * qid is the key Option.getList(Question) filters on, and eid ties the question to one
     * exhibitor.
     */
    private int qid;
    private int eid;
    private int type;
    private int format;
    private int max;
    private String label;

    public Question() {
    }

    public int getQid() {
        return this.qid;
    }

    public int getType() {
        return this.type;
    }

    public int getFormat() {
        return this.format;
    }

    public int getMax() {
        return this.max;
    }

    public String getLabel() {
        return this.label;
    }

    public static List<Question> getList() {
        return Select
                .from(Question.class)
                .orderBy("id ASC")
                .list();
    }

    /**
     * The exhibitor's questions in the order the server sent them.
     */
    public static List<Question> getList(Exhibitor exhibitor) {
        // id ASC is the local insertion order, so it matches the server's order only while rows
        // are stored in the order they arrive.
        return Select
                .from(Question.class)
                .where("eid = ?", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("id ASC")
                .list();
    }
}
