/*
 * Builds Android views for survey questions and appends them to a LinearLayout that the caller
 * supplies. Each builder first checks the question's numeric type (11 label, 4 rating, 1 input, 2
 * radio, 3 checkbox); on a mismatch it logs and adds nothing, otherwise it adds a label and the
 * input views, followed by a divider if addDivider is true. Input views take the question's qid,
 * and radio buttons and checkboxes take each option's oid, as their view id; these ids are the
 * only link from a view back to its question or option. Views are appended in call order, so the
 * order of calls sets the order on screen.
 */
package de.ixralio.lead.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import de.ixralio.lead.R;
import de.ixralio.lead.model.Option;
import de.ixralio.lead.model.Question;

import java.util.List;

public class SurveyHelper {

	// Label
	public static void getLabel(Context context, LinearLayout layout, Question question) {
		if (question.getType() != 11) {
			Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type label");
			return;
		}

		TextView labelText = new TextView(context);
		// The label view takes the question's qid as its id, just as the input views do in the
		// other builders.
		labelText.setId(question.getQid());
		labelText.setText(question.getLabel());
		labelText.setTypeface(labelText.getTypeface(), Typeface.BOLD);
		labelText.setPadding(0, 0, 0, 20);
		layout.addView(labelText);
	}

	// Rating
	public static void getRating(Context context, LinearLayout layout, Question question, boolean addDivider) {
		if (question.getType() != 4) {
			Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type rating");
			return;
		}

		// Label
		TextView labelText = new TextView(context);
		labelText.setText(question.getLabel());

		// Bar
		RatingBar ratingBar = new RatingBar(context);
		// The id goes on the bar, not the label, so the bar is the view found by qid.
		ratingBar.setId(question.getQid());
		// getMax sets the star count; with step 1 and starting rating 0, a max of 5 allows whole
		// ratings from 0 to 5.
		ratingBar.setNumStars(question.getMax());
		ratingBar.setStepSize(1.0f);
		ratingBar.setRating(0.0f);
		ratingBar.setPadding(0, 0, 0, 20);

		// A wrap_content vertical wrapper keeps the label directly above the bar and aligned to
		// the start.
		LinearLayout myLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		myLayout.setLayoutParams(layoutParams);
		myLayout.setOrientation(LinearLayout.VERTICAL);
		myLayout.setGravity(Gravity.START);
		myLayout.addView(labelText);
		myLayout.addView(ratingBar);
		layout.addView(myLayout);

		if (addDivider) {
			getDivider(context, layout);
		}
	}

	// INPUT
	public static void getTextView(Context context, LinearLayout layout, Question question, boolean addDivider) {
		if (question.getType() != 1) {
			Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type input");
			return;
		}

		// Label
		TextView labelText = new TextView(context);
		labelText.setText(question.getLabel());

		EditText editText = new EditText(context);
		editText.setId(question.getQid());
		editText.setPadding(0, 0, 0, 20);
		editText.setBackgroundColor(Color.LTGRAY);

		// Input type by question format: 1 text, 8 number, 9 decimal number
		switch (question.getFormat()) {
			// A format other than 1, 8 or 9 keeps the EditText's default input type; 8 allows
			// digits only, and 9 also allows a decimal point.
			default:
				break;
			case 1:
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 8:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case 9:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
		}

		layout.addView(labelText);
		layout.addView(editText);

		if (addDivider) {
			getDivider(context, layout);
		}
	}

	// Radio Group
	public static void getRadio(Context context, LinearLayout layout, Question question, boolean addDivider) {
		if (question.getType() != 2) {
			Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type radio");
			return;
		}

		Log.e(Config.LOG_TAG, "L: " + question.getLabel());

		// The button array is sized from the same list, so index i stays within bounds while the
		// loop runs.
		List<Option> options = Option.getList(question);
		Log.e(Config.LOG_TAG, "Options: " + options.size());
		RadioButton[] radioButtons = new RadioButton[options.size()];
		// RadioGroup allows only one of its child RadioButtons to be checked; the group has the
		// qid and each button its oid.
		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setId(question.getQid());
		radioGroup.setOrientation(RadioGroup.VERTICAL);

		int i = 0;

		// Option groups
		for (Option option : options) {
			radioButtons[i] = new RadioButton(context);
			radioButtons[i].setText(option.getName());
			radioButtons[i].setId(option.getOid());

			radioGroup.addView(radioButtons[i]);
			i++;
		}

		// The label is built after the group but added before it, so it appears above the options.
		TextView labelText = new TextView(context);
		labelText.setText(question.getLabel());
		labelText.setPadding(0, 20, 0, 20);

		layout.addView(labelText);
		layout.addView(radioGroup);

		if (addDivider) {
			getDivider(context, layout);
		}
	}

	// Checkbox
	public static void getCheckbox(Context context, LinearLayout layout, Question question, boolean addDivider) {
		if (question.getType() != 3) {
			Log.i(Config.LOG_TAG, "Type " + question.getType() + " not type checkbox");
			return;
		}

		Log.i(Config.LOG_TAG, "L: " + question.getLabel());

		// Checkboxes go straight into the layout with no container holding the qid, so only their
		// oid ids identify them, and any number can be checked.
		List<Option> options = Option.getList(question);
		Log.i(Config.LOG_TAG, "Options: " + options.size());
		CheckBox[] checkboxes = new CheckBox[options.size()];

		TextView labelText = new TextView(context);
		labelText.setText(question.getLabel());
		labelText.setPadding(0, 20, 0, 20);
		// The label is added before the loop, so it sits above the checkboxes.
		layout.addView(labelText);

		int i = 0;
		for (Option option : options) {
			checkboxes[i] = new CheckBox(context);
			checkboxes[i].setText(option.getName());
			checkboxes[i].setId(option.getOid());
			layout.addView(checkboxes[i]);
			i++;
		}

		if (addDivider) {
			getDivider(context, layout);
		}
	}

	// Divider
	public static void getDivider(Context context, LinearLayout layout) {
		View divider = new View(context);
		divider.setLayoutParams(getLayoutParams());
		// Context.getColor(int) needs API level 23 or higher.
		divider.setBackgroundColor(context.getColor(R.color.colorAccent));
		divider.setPadding(0, 20, 0, 20);
		layout.addView(divider);
	}

	// Layout Parameter for divider
	public static LinearLayout.LayoutParams getLayoutParams() {
		// Returns a new instance on each call: wrap_content width, 4 px height, and 30 px margins
		// above and below.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				4);
		layoutParams.setMargins(0, 30, 0, 30);
		return layoutParams;
	}
}
