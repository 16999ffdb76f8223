package com.quavezo.inflationcalculator;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // These tests type their own input, so the now-playing fetch is off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.PREFERENCE_FETCH_NOW_PLAYING, false).commit();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickersSpanTheTableFrom1932ToItsLatestYear() {
        // The table ends in 2025. This year borrows last year's value only while the table holds
        // last year; later, the pickers end on 2025.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int latestYear = currentYear <= 2026 ? currentYear : 2025;
        for (int id : new int[] {R.id.startYearPicker, R.id.endYearPicker}) {
            NumberPicker picker = mActivity.findViewById(id);
            assertEquals(1913, picker.getMinValue());
            assertEquals(latestYear, picker.getMaxValue());
        }
        assertEquals(1932, ((NumberPicker) mActivity.findViewById(R.id.startYearPicker)).getValue());
        assertEquals(latestYear, ((NumberPicker) mActivity.findViewById(R.id.endYearPicker)).getValue());
    }

    @Test
    public void calculateShowsTheAmountInEndYearMoneyAndTheReverse() {
        ((NumberPicker) mActivity.findViewById(R.id.endYearPicker)).setValue(2025);
        calculate("1.00");

        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.resultsView).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.progressBar).getVisibility());
        // 322.2 / 13.7 one way, 13.7 / 322.2 the other.
        assertEquals("$23.52", text(R.id.resultAmount));
        assertEquals("… and $1.00 in 2025 was\nworth $0.04 in 1932", text(R.id.resultDescription));
    }

    @Test
    public void amountsThatAreNotANumberOrNotPositiveShowNoResult() {
        calculate("one dollar");
        assertEquals(mActivity.getString(R.string.label_alert_invalid_amount),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.resultsView).getVisibility());

        calculate("0");
        assertEquals(View.GONE, mActivity.findViewById(R.id.resultsView).getVisibility());
    }

    private void calculate(String amount) {
        ((EditText) mActivity.findViewById(R.id.amountField)).setText(amount);
        mActivity.findViewById(R.id.calculateButton).performClick();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
