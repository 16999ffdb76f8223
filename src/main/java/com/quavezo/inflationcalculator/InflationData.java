/*
 * Holds a table of values by year, read from the bundled rates XML, and converts money amounts
 * between two years using the ratio of their entries. One shared instance is handed out by
 * getInstance. The table is filled only the first time a non-null context is supplied, so any
 * query before that sees an empty table. After parsing, the current year gets last year's value
 * when only last year is listed, which lets callers pick the present year. Invalid years or
 * non-positive amounts surface as ValidationException.
 */
package com.quavezo.inflationcalculator;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;

public class InflationData {
    private static final String LOG_TAG = "InflationData";

    public class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    private static InflationData ourInstance = new InflationData();

    private Context mContext;

    /**
     * Keys are years kept in ascending order, so keyAt(0) and keyAt(size-1) give the ends of the
     * range.
     */
    private SparseArray<Float> mInflationTable = null;

    public static InflationData getInstance(Context context) {
        ourInstance.setContext(context);

        return ourInstance;
    }

    private InflationData() {
        mInflationTable = new SparseArray<Float>();
    }

    /**
     * Assumes the table was loaded and is not empty.
     */
    public int minimumYear() {
        return mInflationTable.keyAt(0);
    }

    public int maximumYear() {
        return mInflationTable.keyAt(mInflationTable.size()-1);
    }

    public boolean isValidYear(int theYear) {
        return mInflationTable.get(theYear) != null;
    }

    /**
     * Years are checked before the amount, so a bad year is reported even when the amount is also
     * invalid.
     */
    public float calculateAmount(float originalAmount, int startYear, int endYear) throws ValidationException {
        float rateModifier = getInflationRate(startYear, endYear);

        if(originalAmount <= 0.0f) {
            throw new ValidationException("Invalid amount: must be greater than 0");
        }

        return originalAmount * rateModifier;
    }

    /**
     * Later calls only swap the stored context; the table is parsed once for the life of the
     * instance.
     */
    private void setContext(Context context) {
        Context oldContext = mContext;
        mContext = context;

        if(oldContext == null && context != null) {
            try {
                loadRateTable();
            } catch (IOException | XmlPullParserException e) {
                Log.e(LOG_TAG, "Error: ", e);
                // Not much we can do
            }
        }
    }

    private float getInflationRate(int startYear, int endYear) throws ValidationException {
        Float baseRate = mInflationTable.get(startYear);
        Float endRate = mInflationTable.get(endYear);

        if(baseRate == null) {
            throw new ValidationException("Invalid starting year");
        }

        if(endRate == null) {
            throw new ValidationException("Invalid ending year");
        }

        // Example: entries of 10.0 at the start and 250.0 at the end give 25.0, so 2.00 becomes
        // 50.00; swapping the years gives 0.04.
        return endRate / baseRate;
    }

    private void loadRateTable() throws IOException, XmlPullParserException {
        int year = 0;
        float rate = 0.0f;

        XmlResourceParser xr = mContext.getResources().getXml(R.xml.rates);

        try {
            int eventType = xr.next();

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                // An element's year attribute, its text and its closing tag arrive in that order,
                // so the pair is complete when the end tag appends it; a tag without the attribute
                // sets the year to -1.
                if (eventType == XmlResourceParser.START_TAG) {
                    year = xr.getAttributeIntValue(null, "year", -1);
                } else if (eventType == XmlResourceParser.TEXT) {
                    rate = Float.parseFloat(xr.getText());
                } else if (eventType == XmlResourceParser.END_TAG) {
                    mInflationTable.append(year, rate);
                }
                eventType = xr.next();
            }
        } finally {
            xr.close();
        }

        appendFakeCurrentYearIfNeeded();
    }

    private void appendFakeCurrentYearIfNeeded() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int previousYear = currentYear - 1;

        if(!isValidYear(currentYear) && isValidYear(previousYear)) {
            // Copies last year's rate. If last year is missing too, nothing is added, so the
            // table still ends on its latest real year.
            mInflationTable.append(currentYear, mInflationTable.get(previousYear));
        }
    }
}
