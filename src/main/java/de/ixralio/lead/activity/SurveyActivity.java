/*
 * Shows the survey for one lead as a screen of input views built from the current exhibitor's
 * stored questions, and writes the answers back into the lead as a JSON array string. onCreate
 * builds the views through initViews, then loadSurveyAnswers fills them from the lead's saved
 * JSON. Save reads each view back by the question id it was built with, and hands the updated lead
 * to the caller as the result. Views are matched to questions and options purely by view id, so
 * building, saving and loading must agree on those ids. A menu action fetches a fresh question
 * list from the server on a background task and restarts the screen so it is rebuilt.
 */
package de.ixralio.lead.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.Option;
import de.ixralio.lead.model.Question;
import de.ixralio.lead.model.SyncSurveyResponse;
import de.ixralio.lead.util.Config;
import de.ixralio.lead.util.Debug;
import de.ixralio.lead.util.SurveyHelper;
import de.ixralio.lead.util.Text;

import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class SurveyActivity extends BaseActivity {

	/**
	 * Bottom-bar item that runs save; onResume relabels it as back when autosave is on, since
	 * leaving the screen saves anyway.
	 */
	private MenuItem menuSave;

	/**
	 * Container holding the views of all questions; save and the reader methods, except the
	 * checkbox reader, search for views inside it.
	 */
	private LinearLayout survey;
	
	/**
	 * Loaded from the exhibitor id in settings; when no exhibitor is found, no views are built and
	 * no answers are loaded.
	 */
	private Exhibitor		exhibitor;
	/**
	 * Lead passed in as the parcelable extra "lead"; it stays null when the extra is missing, and
	 * it is the object updated, stored and returned in the result.
	 */
	private Lead			lead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_survey);

        survey = findViewById(R.id.survey);

		BottomNavigationView navView = findViewById(R.id.bottom_navigation);
		menuSave = navView.getMenu().findItem(R.id.menuSave);
		navView.setOnItemSelectedListener(item -> {
            if(item.getItemId() == R.id.menuSave) {
                save();
            }
            return true;
        });

		if(settings.getExhibitorId() == 0)
			finish();

		Intent i = getIntent();
		if(i.hasExtra("lead"))
			lead = i.getParcelableExtra("lead");

		exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
		if(exhibitor != null) {
			initViews();
			// Answers are loaded only after initViews, because they are written into views found
			// by id.
			try{
				loadSurveyAnswers(lead);
			} catch (Exception e) {
				e.printStackTrace();
				showSnackbar(R.string.error_loading_survey_answers);
			}
		}

        setTitle(R.string.menuSurvey);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
	}

    @Override
    protected void onResume() {
        super.onResume();

        if(menuSave != null) {
            menuSave.setEnabled(true);
            if(settings.getAutosaveSurvey()) {
				menuSave.setTitle(R.string.back);
				menuSave.setIcon(R.mipmap.ic_back);
			} else {
				menuSave.setTitle(R.string.save);
				menuSave.setIcon(R.mipmap.ic_save_lead);
			}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With autosave on, every pause writes the survey and closes the screen through save.
        // Otherwise the lead is returned unchanged with result code 5, so nothing typed since
        // opening is stored.
        if(settings.getAutosaveSurvey()) {
			try {
				save();
			} catch(Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.error_save_survey, Toast.LENGTH_LONG).show();
			}
		} else
            setResult(5, new Intent().putExtra("lead", lead));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.survey_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts like back, so with autosave on the survey is still saved through onPause.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menuDelete:
				deleteSurvey();
				break;
			case R.id.menuUpdateSurvey:
				updateSurvey();
				break;
		}
		return true;
	}

    private void deleteSurvey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // On yes, the lead's survey is cleared, the lead is marked as not transferred and stored,
        // then returned with RESULT_OK; nothing happens when there is no lead.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                if(lead != null) {
                    // Without the answer views, the autosave on leaving keeps the survey empty.
                    survey.removeAllViews();
                    lead.setSurvey(null);
                    lead.setTransfered(false);
                    lead.save();

                    setResult(RESULT_OK, new Intent().putExtra("lead", lead));
                    finish();
                }
            } else {
                dialog.dismiss();
            }
        };
        builder.setMessage(getText(R.string.delete_survey) + "?").setTitle(R.string.app_name).setPositiveButton(getText(android.R.string.yes), listener)
                                             .setNegativeButton(getText(android.R.string.no), listener).show();
    }

	private void initViews() {
		// Clearing first keeps a repeated call from stacking a second set of views.
		survey.removeAllViews();

		boolean addDivider;
		List<Question> questions = Question.getList(exhibitor);
		int cnt = 0;
		for(Question question : questions) {
			cnt ++;

			// Every question but the last gets a divider: with three questions, cnt runs 1, 2, 3
			// and only the third gets false.
			addDivider = (cnt < questions.size());

			// Types without a case here add no view; type 11 gets no divider flag and has no
			// reader in save, so it is never stored.
			switch(question.getType()) {
				case 1:
					SurveyHelper.getTextView(this, survey, question, addDivider);
					break;
				case 2:
					SurveyHelper.getRadio(this, survey, question, addDivider);
					break;
				case 3:
					SurveyHelper.getCheckbox(this, survey, question, addDivider);
					break;
				case 4:
					SurveyHelper.getRating(this, survey, question, addDivider);
					break;
				case 11:
					SurveyHelper.getLabel(this, survey, question);
					break;
			}
		}
	}

	private void save() {
		JsonArray answers = new JsonArray();

		// Questions are read again from storage, and each one's view is looked up by its id. A
		// missing view or an empty answer yields null and is left out of the array.
		for(Question question : Question.getList(exhibitor)) {
			JsonObject answer = null;
			switch(question.getType()) {
				case 1:
					answer = getInput(question);
					break;
				case 2:
					answer = getRadio(question);
					break;
				case 3:
					answer = getCheckbox(question);
					break;
				case 4:
					answer = getRating(question);
					break;
			}

			if(answer != null)
				answers.add(answer);
		}

		Log.i(Config.LOG_TAG, answers.toString());

		// The whole survey is replaced by the new array, so clearing an answer in the form removes
		// it from the lead; transferred is reset on every write.
		lead.setSurvey(answers.toString());
		lead.setTransfered(false);
		lead.save();

		// Setting the result before finish hands the saved lead back to the caller.
		setResult(RESULT_OK, new Intent().putExtra("lead", lead));

		finish();
	}

	private JsonObject getRating(Question question) {
		RatingBar ratingBar = survey.findViewById(question.getQid());
		if(ratingBar == null)
			return null;

        // The rating is cut to a whole number before the test, so 0.5 stars counts as no answer
        // and 3.5 is stored as 3.
        if((int)ratingBar.getRating() <= 0)
            return null;

		JsonObject answer = new JsonObject();
		answer.addProperty("id", question.getQid());
		answer.addProperty("label", question.getLabel());
		answer.addProperty("value", (int)ratingBar.getRating());
		answer.addProperty("type", question.getType());

		return answer;
	}

	private JsonObject getInput(Question question) {
		TextView textView = survey.findViewById(question.getQid());
		// Empty text counts as no answer, so emptying a field drops that question from the saved
		// survey.
		if(textView == null || textView.getText() == null || textView.getText().length() <= 0)
			return null;

		String value = textView.getText().toString();

		// Emojis are removed only when saving, so loaded text shows whatever was stored.
		if(settings.getRemoveEmojis())
			value = Text.remove_Emojis_For_Devices_API_24_Onwards(value);

		JsonObject answer = new JsonObject();
		answer.addProperty("id", question.getQid());
		answer.addProperty("label", question.getLabel());
		answer.addProperty("value", value);
		answer.addProperty("type", question.getType());

		return answer;
	}

	private JsonObject getRadio(Question question) {
		RadioGroup radioGroup = survey.findViewById(question.getQid());

		if(radioGroup == null)
			return null;

		// getCheckedRadioButtonId gives -1 when nothing is selected, and looking up -1 returns
		// null, so an unanswered question is dropped.
		RadioButton radioButton = survey.findViewById(radioGroup.getCheckedRadioButtonId());

		if(radioButton == null)
			return null;

		JsonObject answer = new JsonObject();
		answer.addProperty("id", question.getQid());
		// The stored value is the button's view id, which loadSurveyAnswers later uses to find and
		// check the same button. Radio answers carry the button text instead of the question
		// label.
		answer.addProperty("value", radioButton.getId());
		answer.addProperty("text", radioButton.getText().toString());
		answer.addProperty("type", question.getType());

		return answer;
	}

	private JsonObject getCheckbox(Question question) {
		// Each option's box is looked up across the whole activity by option id; unchecked or
		// missing boxes are skipped, and with none checked the question is left out.
		List<Option>options = Option.getList(question);

		JsonObject answer = new JsonObject();
		answer.addProperty("id", question.getQid());
		answer.addProperty("type", question.getType());

		CheckBox checkBoxView;
		JsonArray ids = new JsonArray();

		for(Option option : options) {
			checkBoxView = findViewById(option.getOid());
			if(checkBoxView != null && checkBoxView.isChecked()) {
				JsonObject checkbox = new JsonObject();
				checkbox.addProperty("id", option.getOid());
				checkbox.addProperty("name", option.getName());

				ids.add(checkbox);
			}
		}

		if(ids.isEmpty())
			return null;

		// The option list is stored as a JSON string inside the answer, not as a nested array. For
		// example, boxes 7 and 9 checked give "answer" a string like [{"id":7,...},{"id":9,...}],
		// which loadSurveyAnswers parses a second time.
		answer.addProperty("answer", String.valueOf(ids));

		return answer;
	}
	
	private void loadSurveyAnswers(Lead lead) {
		if(lead == null)
			return;

		if(lead.getSurvey() == null || lead.getSurvey().isEmpty())
			return;

		// The survey must be a JSON array; parsing anything else throws, which onCreate catches
		// and reports.
		JsonArray answers = JsonParser.parseString(lead.getSurvey()).getAsJsonArray();
		if(answers == null)
			return;

		for(int i=0;i<answers.size();i++) {
			// Reading stops at the first element that is not an object, so entries after it are
			// not restored.
			if(!answers.get(i).isJsonObject())
				break;

			JsonObject	answer	= answers.get(i).getAsJsonObject();

			// Each field is read on its own with a default of 0 or null, so one missing or
			// mistyped field does not stop the others; an answer without a usable type matches no
			// case below.
			int		id = 0,
					type = 0,
					value = 0;

			String answerText = null;

			try {
				id = answer.get("id").getAsInt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				type = answer.get("type").getAsInt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The value is read both as a number and as text. Rating and radio answers use the
			// number and text answers use the string; a non-numeric text value just leaves value
			// at 0.
			try {
				if(answer.get("value") != null && !answer.get("value").isJsonNull())
					value = answer.get("value").getAsInt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if(answer.get("value") != null && !answer.get("value").isJsonNull())
					answerText = answer.get("value").getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(Config.LOG_TAG, "Type: " + type);

			switch(type) {
				case 1:
					try {
                        EditText editText = findViewById(id);
                        if(editText != null)
						    editText.setText(answerText);
					} catch (Exception e) {
						e.printStackTrace();
                        showSnackbar(R.string.error_loading_survey_answers);
					}
					break;

				case 2:
					try {
					    // The saved value is the button's own view id, so the button is found
					    // directly without its group.
					    RadioButton radioButton = findViewById(value);
                        if(radioButton != null)
						    radioButton.setChecked(true);
					} catch (Exception e) {
						e.printStackTrace();
                        showSnackbar(R.string.error_loading_survey_answers);
					}
					break;

				case 3:
					JsonArray checkboxAnswer = new JsonArray();
					try {
						// The nested list was stored as a string, so it is parsed again; if that
						// fails, the empty array leaves all boxes unchecked.
						checkboxAnswer = JsonParser.parseString(answer.get("answer").getAsString()).getAsJsonArray();
					} catch (Exception e) {
						e.printStackTrace();
					}
					for(int j=0;j<checkboxAnswer.size();j++) {
						JsonObject stringAnswer = null;
						try {
							stringAnswer = checkboxAnswer.get(j).getAsJsonObject();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if(stringAnswer != null) {
							int checkboxId = stringAnswer.get("id").getAsInt();

							try {
								CheckBox checkBox = findViewById(checkboxId);
                                if(checkBox != null)
								    checkBox.setChecked(true);
							} catch (Exception e) {
								e.printStackTrace();
                                showSnackbar(R.string.error_loading_survey_answers);
							}
						}
					}
					break;

				case 4:
					try {
						RatingBar ratingBar = findViewById(id);
                        // setRating receives the whole number stored by getRating.
                        if(ratingBar != null)
						    ratingBar.setRating(value);
					} catch (Exception e) {
						e.printStackTrace();
                        showSnackbar(R.string.error_loading_survey_answers);
					}
					break;
			}
		}
	}

    private void updateSurvey() {
        new UpdateSurveyAsyncTask(this).execute();
    }

    /**
     * Static, with a weak reference, so a pending request does not hold a closed activity; each
     * step fetches the activity again and stops once it is gone.
     */
    private static class UpdateSurveyAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<SurveyActivity> activityReference;

        private ProgressDialog pd;

        UpdateSurveyAsyncTask(SurveyActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SurveyActivity activity = activityReference.get();
            if(activity == null)
                return;

            pd = new ProgressDialog(activity);
            pd.setMessage(activity.getString(R.string.updateSurvey));
            // The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute
            // closes it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SurveyActivity activity = activityReference.get();
            if(activity == null)
                return null;

            String response = "";

            try {
                String url = activity.settings.getUrl() + "lead/updatesurvey.php";

                if(Debug.isDebugEnabled(activity))
                    Log.i(Config.LOG_TAG, url);

                OkHttpClient client = activity.getNewHttpClient();
                // The form carries the event and exhibitor ids from getSyncData as a JSON string,
                // plus a token and the device id.
                FormBody formBody = new FormBody.Builder().add("json", getSyncData(activity).toString()).add("token", "YOUR_API_TOKEN").add("device", LeadApp.getDeviceId(activity)).build();
                Request request = new Request.Builder().url(url).addHeader("X-Requested-With", "XMLHttpRequest").post(formBody).build();
                okhttp3.Response httpResponse = client.newCall(request).execute();

                ResponseBody responseBody = httpResponse.body();

                if(responseBody != null)
                    response = responseBody.string();

                if(Debug.isDebugEnabled(activity))
                    Log.i(Config.LOG_TAG, "Response: " + response);
            } catch (Exception e) {
                e.printStackTrace();
                // On a network failure the error is shown on the UI thread and response stays
                // empty, so the step below ends without changing the stored questions.
                activity.runOnUiThread(() -> activity.showSnackbar(R.string.connection_error, Color.rgb(204, 0, 0)));
            }

            Gson gson = new GsonBuilder().create();

            try {
                SyncSurveyResponse sr = gson.fromJson(response, SyncSurveyResponse.class);

                // On success all stored questions and options are deleted and replaced with the
                // received ones; any exception before the deletes leaves the old lists in place.
                if(sr.isSuccess()) {
                    Question.deleteAll(Question.class);
                    Option.deleteAll(Option.class);

                    for(int i=0; i< sr.getCountQuestion(); i++) {
                        Question question = sr.getQuestion(i);
                        question.save();
                    }

                    for(int i=0; i< sr.getCountOption(); i++) {
                        Option option = sr.getOption(i);
                        option.save();
                    }
                }

            } catch (Exception ignored) { }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            SurveyActivity activity = activityReference.get();
            if(activity == null)
                return;

            // pd is still null when the activity was already gone in onPreExecute.
            if (pd != null)
                pd.dismiss();

            // Restarts the activity with the same lead, so the views are rebuilt from the new
            // question list. Its result goes to the caller of this screen.
            activity.startActivity(new Intent(activity, SurveyActivity.class).putExtra("lead", activity.lead).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            activity.finish();
        }

        JsonObject getSyncData(SurveyActivity activity) {
            // Only the event and exhibitor ids from settings are sent.
            JsonObject syncData = new JsonObject();
            syncData.addProperty("event", activity.settings.getEventId());
            syncData.addProperty("exhibitor", activity.settings.getExhibitorId());

            if(Debug.isDebugEnabled(activity))
                Log.i(Config.LOG_TAG, "SyncData: " + syncData);

            return syncData;
        }
    }
}
