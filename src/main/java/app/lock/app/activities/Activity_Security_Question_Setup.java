/*
 * Lets the user pick one of the fixed QUESTIONS and store it with a non-empty, trimmed answer.
 * Activity_Login later shows that question and compares the answer to reset a forgotten PIN.
 * Saving always leads to MainActivity.
 */
package app.lock.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

public class Activity_Security_Question_Setup extends AppCompatActivity {
    /**
     * The question text is stored rather than its position, so reordering this array does not
     * change the question an existing user sees.
     */
    static final String[] QUESTIONS = {"What is the name of your first pet?", "What city were you born in?",
            "What is your mother's maiden name?", "What was the name of your first school?",
            "What is your favourite food?"};

    EditText answerEditText;
    Spinner questionSpinner;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity_Settings.applyTheme(this);
        setContentView(R.layout.activity_security_question_setup);
        setTitle("Security Question");
        questionSpinner = (Spinner) findViewById(R.id.spinnerQuestion);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, QUESTIONS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);
        answerEditText = (EditText) findViewById(R.id.editTextAnswer);
        ((Button) findViewById(R.id.buttonSaveQuestion)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before both the emptiness check and storage, matching the trimming done
                // when the answer is checked.
                String answer = answerEditText.getText().toString().trim();
                if (answer.equals("")) {
                    answerEditText.startAnimation(AnimationUtils.loadAnimation(Activity_Security_Question_Setup.this, R.anim.shake));
                    return;
                }
                SharedPreferences.Editor edit = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
                // The spinner position indexes the same array the adapter was built from, so it
                // maps back to the question on screen.
                edit.putString(AppConstants.SECURITY_QUESTION, QUESTIONS[questionSpinner.getSelectedItemPosition()]);
                edit.putString(AppConstants.SECURITY_ANSWER, answer);
                // Written synchronously before MainActivity starts, so the next PIN setup sees a
                // question stored and skips this screen.
                edit.commit();
                startActivity(new Intent(Activity_Security_Question_Setup.this, MainActivity.class));
                finish();
            }
        });
    }
}
