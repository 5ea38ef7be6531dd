package de.ixralio.lead.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a survey update: the exhibitor's questions and options, read by Gson.
 */
public class SyncSurveyResponse {
    private boolean success;
    private List<Question> questions = new ArrayList<>();
    private List<Option> options = new ArrayList<>();

    public boolean isSuccess() {
        return this.success;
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
}
