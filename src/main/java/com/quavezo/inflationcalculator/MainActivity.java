/*
 * Drives the calculator screen: two year pickers bounded by the inflation table's range, an amount
 * field, and a button that shows the converted amount both ways. On each resume, if the fetch
 * setting is on, it asks TurnerClassicMovieSource for the movie currently airing. The callbacks
 * fill in the movie's year and, optionally, an amount and year parsed from its details, then
 * trigger the calculation through a programmatic button click. The moved flags and the
 * default-amount check keep user input from being overwritten by these callbacks. Key actions are
 * logged as analytics events.
 */
package com.quavezo.inflationcalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;
import java.util.Map;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,
                    TurnerClassicMovieSource.TCMDelegate,
                    NumberPicker.OnValueChangeListener
{
    /**
     * Start year shown after creation and after every pause.
     */
    private static final int DEFAULT_START_YEAR = 1932;
    /**
     * Also acts as a marker: a detected movie amount replaces the field only while it still holds
     * exactly this text.
     */
    private static final String DEFAULT_AMOUNT = "1.00";

    private static final String LOG_TAG = "Main";

    private NumberPicker mStartPicker;
    private NumberPicker mEndPicker;
    private EditText mAmountField;
    private Button mCalculateButton;
    private ProgressBar mProgressBar;
    private LinearLayout mResultsView;
    private TextView mResultAmountView;
    private TextView mResultDescriptionView;

    private InflationData mInflationData;
    private TurnerClassicMovieSource mTCMSource;

    /**
     * Set once the user turns a picker; while false, movie results may move the start picker.
     */
    private boolean mStartPickerMoved = false;
    private boolean mEndPickerMoved = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mInflationData = InflationData.getInstance(this);

        mStartPicker = findViewById(R.id.startYearPicker);
        mStartPicker.setMinValue(mInflationData.minimumYear());
        mStartPicker.setMaxValue(mInflationData.maximumYear());
        mStartPicker.setValue(DEFAULT_START_YEAR);
        mStartPicker.setOnValueChangedListener(this);
        // Without wrapping, scrolling past either end stops instead of jumping to the opposite
        // year.
        mStartPicker.setWrapSelectorWheel(false);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Uses the current year when the table has it, which includes an entry copied from the
        // previous year; otherwise it uses the latest table year.
        int defaultEndYear = mInflationData.isValidYear(currentYear)
                    ? currentYear
                    : mInflationData.maximumYear();

        mEndPicker = findViewById(R.id.endYearPicker);
        mEndPicker.setMinValue(mInflationData.minimumYear());
        mEndPicker.setMaxValue(mInflationData.maximumYear());
        mEndPicker.setValue(defaultEndYear);
        mEndPicker.setOnValueChangedListener(this);
        mEndPicker.setWrapSelectorWheel(false);

        mAmountField = findViewById(R.id.amountField);


        mCalculateButton = findViewById(R.id.calculateButton);
        mCalculateButton.setOnClickListener(this);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setProgress(0);

        mResultsView = findViewById(R.id.resultsView);
        mResultAmountView = findViewById(R.id.resultAmount);
        mResultDescriptionView = findViewById(R.id.resultDescription);

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackEvent("AppOpened");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing preference counts as enabled. The data source is created once and reused, but
        // a fresh fetch starts on every resume.
        if (prefs != null && prefs.getBoolean(SettingsActivity.PREFERENCE_FETCH_NOW_PLAYING,
                        true)) {
            if (mInflationData == null) {
                mInflationData = InflationData.getInstance(this);
            }
            if (mTCMSource == null) {
                mTCMSource = new TurnerClassicMovieSource(this, mInflationData);
            }

            startMovieFetch();

        }

    }

    @Override
    protected void onPause() {
        // Below, the start picker and amount return to their defaults and the progress bar
        // replaces the results, so the next resume starts from a loading state; the end picker and
        // the moved flags keep their values.
        super.onPause();

        // Fully reset defaults
        mStartPicker.setValue(DEFAULT_START_YEAR);
        mAmountField.setText(DEFAULT_AMOUNT);
        mResultAmountView.setText("");
        mResultDescriptionView.setText("");
        mResultsView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the amount and both pickers, then calls calculateAmount twice, the second time with
     * the years swapped. This shows the end-year value and what the amount in the end year was
     * worth in the start year. It is also reached through performClick from the movie callbacks.
     */
    @Override
    public void onClick(View v) {

        // Zero or negative amounts parse fine here; calculateAmount rejects them, and that
        // rejection is shown as a toast.
        float amount = 0.f;

        try {
            amount = Float.parseFloat(mAmountField.getText().toString());
        } catch(NumberFormatException e) {
            Toast.makeText(this, R.string.label_alert_invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        int startYear = mStartPicker.getValue();
        int endYear = mEndPicker.getValue();

        try {
            float amountAtEndYear = mInflationData.calculateAmount(amount, startYear, endYear);
            // Example: if the start year's entry is 10.0 and the end year's is 250.0, an amount of
            // 1.00 gives 25.00 on the line above and 0.04 here.
            float amountAtStartYear = mInflationData.calculateAmount(amount, endYear, startYear);

            mProgressBar.setVisibility(View.GONE);
            mResultsView.setVisibility(View.VISIBLE);
            // "$%02.2f" prints two decimals with a minimum width of two, so 25 shows as $25.00.
            mResultAmountView
                    .setText(String.format("$%02.2f", amountAtEndYear));

            String amountString = String.format("$%02.2f", amount);
            String amountAtStartYearString = String.format("$%02.2f", amountAtStartYear);

            final String formatted =
                    "… and <strong>" + amountString + "</strong> in <strong>" + endYear +
                            "</strong> was<br/>worth <strong>"
                            + amountAtStartYearString + "</strong> in <strong>"
                            + startYear + "</strong>";

            // Html.fromHtml renders the strong and br tags as bold text and a line break.
            mResultDescriptionView
                    .setText(Html.fromHtml(formatted));

            trackEvent("ShowResult");

        } catch (InflationData.ValidationException e) {
            // Either call can fail; the message from InflationData, such as an invalid year, is
            // shown as is, and the result views are left as they were.
            Log.e(LOG_TAG, "Can't calculate, invalid state: ", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Any year without a table entry, such as a gap in the data, disables calculation until
        // both pickers hold a valid year.
        if(picker == mStartPicker || picker == mEndPicker) {
            if(!mInflationData.isValidYear(newVal)) {
                picker.setAlpha(0.5f);
                mCalculateButton.setEnabled(false);
            } else {
                picker.setAlpha(1.0f);
                mCalculateButton.setEnabled(mInflationData.isValidYear(mStartPicker.getValue())
                        && mInflationData.isValidYear(mEndPicker.getValue()));
            }
        }

        // Records that the picker changed, so later movie results leave the start picker alone.
        if (picker == mStartPicker) {
            mStartPickerMoved = true;
        }
        if (picker == mEndPicker) {
            mEndPickerMoved = true;
        }


    }

    /**
     * Called with the fetched movie; when the movie or its year is missing, no calculation is
     * triggered.
     */
    @Override
    public void onMovieFetched(TurnerClassicMovieSource.Movie movie) {
        if (movie != null && movie.year != null) {
            trackEvent("TcmMovieFetched", movie.toMap());
            // The movie's year becomes the start year only if the user has not moved the start
            // picker.
            if (!mStartPickerMoved) {
                mStartPicker.setValue(movie.year);
                mStartPickerMoved = false;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // A missing preference counts as enabled.
            boolean fetchDetails = prefs != null &&
                    prefs.getBoolean(SettingsActivity.PREFERENCE_PARSE_DETAILS, true);

            if (fetchDetails) {
                // Will trigger calculate when done
                mTCMSource.addMovieDetails(movie);
            } else {
                // Just queue the calculation
                mCalculateButton.performClick();
            }
        }

    }

    /**
     * Runs after the details lookup. The amount is replaced only while the field still shows the
     * default, and the details year overrides the start year unless the user moved the picker. The
     * click at the end runs even for a null movie, so a calculation always follows.
     */
    @Override
    public void onMovieDetailsAdded(TurnerClassicMovieSource.Movie movie) {
        if (movie != null) {
            if (movie.descriptionAmount != null && !mAmountField.isInEditMode() && DEFAULT_AMOUNT.equals(mAmountField.getText().toString())) {
                mAmountField.setText(movie.descriptionAmount.toString());
                trackEvent("TcmFetchFoundAmount", movie.toMap());
            }
            if (movie.descriptionYear != null && !mStartPickerMoved) {
                mStartPicker.setValue(movie.descriptionYear);
                trackEvent("TcmFetchFoundYear", movie.toMap());
            }
        }
        mCalculateButton.performClick();
    }

    /**
     * Shows the progress bar in place of the results until a callback triggers the calculation.
     */
    private void startMovieFetch() {
        mProgressBar.setVisibility(View.VISIBLE);
        mResultsView.setVisibility(View.GONE);

        mTCMSource.fetchCurrentMovie();
    }

    private void trackEvent(String event) {
        trackEvent(event, null);
    }

    /**
     * Copies each map entry into the event's bundle as a string; a null map sends the event with
     * an empty bundle.
     */
    private void trackEvent(String event, Map<String, String> data) {
        Bundle params = new Bundle();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                params.putString(entry.getKey(), entry.getValue());
            }
        }

        mFirebaseAnalytics.logEvent(event, params);
    }
}
