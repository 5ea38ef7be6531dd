/*
 * Sugar ORM record for one answer choice, stored as the server sends it and read back sorted by
 * Sugar's own id. Rows can be fetched all at once, by exhibitor eid or by question qid, and the
 * qid filter is what ties an option to its Question.
 */
package de.ixralio.lead.model;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

/**
 * One choice of a radio or checkbox question, as the server sends it.
 */
public class Option extends SugarRecord {
    /**
     * These are the server's ids. The queries sort by Sugar's separate id column instead.
     */
    private int oid;
    private int qid;
    private int eid;
    private String name;

    /**
     * Sugar ORM creates records through this empty constructor.
     */
    public Option() {
    }

    public int getOid() {
        return this.oid;
    }

    public String getName() {
        return this.name;
    }

    public static List<Option> getList() {
        return Select
                .from(Option.class)
                .orderBy("id ASC")
                .list();
    }

    public static List<Option> getList(Exhibitor exhibitor) {
        return Select
                .from(Option.class)
                .where("eid = ?", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("id ASC")
                .list();
    }

    public static List<Option> getList(Question question) {
        return Select
                .from(Option.class)
                .where("qid = ?", new String[]{String.valueOf(question.getQid())})
                .orderBy("id ASC")
                .list();
    }
}
