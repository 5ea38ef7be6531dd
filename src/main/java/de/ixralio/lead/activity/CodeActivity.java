/*
 * Shows a keypad for typing a code and hands the result back to the calling screen. Each key press
 * adds or removes one character, gives a short vibration and then rechecks which keys and the OK
 * item can be used. The bottom navigation's OK item returns the text under the CODE extra with
 * RESULT_OK. Any other navigation item ends the screen with RESULT_CANCELED.
 */
package de.ixralio.lead.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;

public class CodeActivity extends BaseActivity {

    private Button button00;
    private Button button01;
    private Button button02;
    private Button button03;
    private Button button04;
    private Button button05;
    private Button button06;
    private Button button07;
    private Button button08;
    private Button button09;
    private Button buttonDash;
    private Button buttonDel;

    private Vibrator vibrator;
    private EditText code;
    private MenuItem menuOk;

    /**
     * Extra key under which submit stores the typed code in the result Intent; the caller reads
     * the code back with this same key.
     */
    public static final String CODE = "CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        code = findViewById(R.id.code);
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // The OK item is selected before the listener is attached, so this first selection does
        // not submit an empty code.
        navigation.setSelectedItemId(R.id.menuOk);
        // Kept so checkSubmit can enable OK only once the code has the required length.
        menuOk = navigation.getMenu().findItem(R.id.menuOk);
        // Returns true for every item, so the navigation view accepts the selection in both
        // branches.
        navigation.setOnItemSelectedListener(item -> {
            if(item.getItemId() == R.id.menuOk){
                submit(code.getText().toString());
            }else{
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        });

        button00 = findViewById(R.id.button00);
        button01 = findViewById(R.id.button01);
        button02 = findViewById(R.id.button02);
        button03 = findViewById(R.id.button03);
        button04 = findViewById(R.id.button04);
        button05 = findViewById(R.id.button05);
        button06 = findViewById(R.id.button06);
        button07 = findViewById(R.id.button07);
        button08 = findViewById(R.id.button08);
        button09 = findViewById(R.id.button09);
        buttonDash = findViewById(R.id.buttonDash);
        buttonDel = findViewById(R.id.buttonDel);

        // Each key appends the text of its string resource rather than a character written in the
        // code.
        button00.setOnClickListener(v -> button(getString(R.string.button00)));
        button01.setOnClickListener(v -> button(getString(R.string.button01)));
        button02.setOnClickListener(v -> button(getString(R.string.button02)));
        button03.setOnClickListener(v -> button(getString(R.string.button03)));
        button04.setOnClickListener(v -> button(getString(R.string.button04)));
        button05.setOnClickListener(v -> button(getString(R.string.button05)));
        button06.setOnClickListener(v -> button(getString(R.string.button06)));
        button07.setOnClickListener(v -> button(getString(R.string.button07)));
        button08.setOnClickListener(v -> button(getString(R.string.button08)));
        button09.setOnClickListener(v -> button(getString(R.string.button09)));
        buttonDash.setOnClickListener(v -> button(getString(R.string.buttonDash)));
        // The delete key removes the last character instead of appending one.
        buttonDel.setOnClickListener(v -> delete());

        setTitle(R.string.entercode);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow has an action, and it behaves like Back, which leaves the default
        // RESULT_CANCELED. True is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }

    private void button(String button){
        // The text is read from the field on every press, so the field itself holds the only copy
        // of the code.
        String code = this.code.getText().toString();
        code += button;
        this.code.setText(code);
        buttonClick();
    }

    private void delete(){
        String code = this.code.getText().toString();
        // With empty text there is nothing to remove, so it returns without vibrating or
        // rechecking the key states.
        if(code.isEmpty()) return;
        // Drops exactly one character; for example "12-3" becomes "12-".
        code = code.substring(0, code.length() - 1);
        this.code.setText(code);
        buttonClick();
    }

    /**
     * Runs only after a key press, so until the first press the keys and the OK item keep their
     * initial states.
     */
    private void checkSubmit(){
        // OK is enabled only at exactly ten characters. For example "12345-6789" (10) turns it on,
        // while "12345-678" (9) leaves it off.
        menuOk.setEnabled(code.getText() != null && code.getText().length() == 10);
        buttonDel.setClickable(code.getText() != null && code.getText().length() > 0);
        buttonDel.setFocusable(code.getText() != null && code.getText().length() > 0);
        buttonDel.setEnabled(code.getText() != null && code.getText().length() > 0);
        // The dash needs at least one character and no dash already present, so it can never come
        // first and appears at most once. After "12" it is enabled; after "12-" it is disabled.
        buttonDash.setEnabled(code.getText() != null && code.getText().length() > 0 && !code.getText().toString().contains("-"));

        // Digit keys switch off once ten characters are present, the same length that OK requires.
        button00.setEnabled(code.getText().length() < 10);
        button01.setEnabled(code.getText().length() < 10);
        button02.setEnabled(code.getText().length() < 10);
        button03.setEnabled(code.getText().length() < 10);
        button04.setEnabled(code.getText().length() < 10);
        button05.setEnabled(code.getText().length() < 10);
        button06.setEnabled(code.getText().length() < 10);
        button07.setEnabled(code.getText().length() < 10);
        button08.setEnabled(code.getText().length() < 10);
        button09.setEnabled(code.getText().length() < 10);
    }

    /**
     * Hands the text to the caller as the activity result and closes the screen.
     */
    private void submit(String code) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(CODE, code);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void vibrateShort() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Vibrates for 100 ms. Below API 26 there is no vibration.
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Every edit goes through here, so the feedback and the key states stay in step with the text.
     */
    private void buttonClick() {
        vibrateShort();

        checkSubmit();
    }
}
