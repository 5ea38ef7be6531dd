package de.ixralio.lead.model;

/**
 * The server's reply to a survey update, read by Gson: success and the exhibitor's questions and
 * options, in the fields of a sync reply.
 */
public class SyncSurveyResponse extends SyncResponse {
}
