/*
 * Looks up the film currently airing from a JSON schedule service and can then fetch that film's
 * HTML detail page to pull a dollar amount and a year out of its synopsis. A caller builds one
 * instance with a delegate and InflationData and calls fetchCurrentMovie. NowPlayingTask builds a
 * Movie off the main thread and passes it to onMovieFetched. The caller then hands that Movie to
 * addMovieDetails, which either runs MovieDetailTask, filling in the same Movie instance, or
 * reports it back unchanged. Either callback can receive null when a request or parse fails.
 */
package com.quavezo.inflationcalculator;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnerClassicMovieSource {

    private static final String LOG_TAG = "TCM";
    /**
     * The system property "tcm.nowPlayingUrl" overrides the default endpoint; the details base
     * below can be overridden the same way.
     */
    private static final String NOW_PLAYING_URL = System.getProperty("tcm.nowPlayingUrl",
            "https://tcmws.tcm.com/whatsOnNow/us/est");
    private static final String USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) " +
            "AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
    private static final String TCM_DETAILS_URL_BASE = System.getProperty("tcm.detailsUrlBase",
            "https://www.tcm.com/tcmdb/title");
    /**
     * Matches the whole synopsis. Because the leading .* is greedy, the last " $" amount wins, and
     * the group must end in a digit so trailing punctuation is dropped. For example, "bet $5 and
     * won $1,200." yields "1,200".
     */
    private static final String SYNOPSIS_AMOUNT_PATTERN = "^.* \\$([0-9,.]+[0-9]).*$";
    /**
     * Takes 3 or 4 digits after a space, with an optional AD/BC suffix that is not used. The
     * greedy prefix picks the last such number, so "In 1939 he owned 500 cows" yields 500, which
     * isValidYear must then accept.
     */
    private static final String SYNOPSIS_YEAR_PATTERN = "^.* ([0-9]{3,4})( ?[aAbB][cCdD])?.*$";
    /**
     * With DOTALL, this captures everything between the last class="bsynopsis"> and the last
     * "medialinks" after it, across newlines.
     */
    private static final String SYNOPSIS_PATTERN = "^.*class=\"bsynopsis\">(.*)medialinks.*$";

    public interface TCMDelegate {

        void onMovieFetched(Movie movie);

        void onMovieDetailsAdded(Movie movie);
    }

    /**
     * Holds year, title and titleId from the schedule and detailPagePath for the detail request.
     * The description fields are set only by a successful detail parse, and any field may be null.
     */
    public static class Movie {
        Integer year;
        String title;
        String titleId;
        String detailPagePath;

        Integer descriptionYear;
        Float descriptionAmount;

        @Override
        public String toString() {
            return "Movie{" +
                    "year=" + year +
                    ", title='" + title + '\'' +
                    ", titleId='" + titleId + '\'' +
                    ", descriptionYear=" + descriptionYear +
                    ", descriptionAmount=" + descriptionAmount +
                    '}';
        }

        /**
         * The "year" key is always present, and a null year becomes the string "null" through
         * String.valueOf. The description keys are added only when those values were parsed.
         */
        public Map<String, String> toMap() {
            Map<String, String> result = new HashMap<>();
            result.put("year", String.valueOf(year));
            result.put("title", title);
            result.put("titleId", titleId);
            if (descriptionYear != null) {
                result.put("descYear", String.valueOf(descriptionYear));
            }

            if (descriptionAmount != null) {
                result.put("descAmount", String.valueOf(descriptionAmount));
            }

            return result;
        }
    }

    /**
     * The result is delivered to mDelegate from onPostExecute on the main thread, so mDelegate
     * must be assigned before execute.
     */
    private static class NowPlayingTask extends AsyncTask<URL, Integer, Movie> {

        protected TCMDelegate mDelegate;

        @Override
        protected Movie doInBackground(URL... urls) {
            if (urls == null || urls.length == 0) {
                return null;
            }

            URL url = urls[0];
            if (url == null) {
                return null;
            }

            // Stays null on every failure path, so the delegate sees null rather than a partial
            // Movie.
            Movie currentMovie = null;
            InputStream stream = null;
            try {
                Log.d(LOG_TAG, "Starting connection to " + url.toString());
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setReadTimeout(15 * 1000);
                client.setConnectTimeout(15 * 1000);
                client.setRequestProperty("User-Agent", USER_AGENT);
                // Returns before any stream is opened, so the finally block has nothing to close.
                if (client.getResponseCode() != 200) {
                    Log.w(LOG_TAG, "Non-200 response code while fetching now playing: " + client.getResponseCode());
                    return null;
                }

                stream = client.getInputStream();
                currentMovie = parseCurrentMovie(stream);
            } catch (IOException ex) {
                Log.e(LOG_TAG, "I/O Error: ", ex);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "JSON Parser Error: ", ex);
            } finally {
                // parseCurrentMovie also closes the stream in its own finally block.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return currentMovie;
        }

        @Override
        protected void onPostExecute(Movie movie) {
            super.onPostExecute(movie);
            Log.d(LOG_TAG, "Calling onMovieFetched delegate callback");
            // movie is null after a non-200 response, I/O error or JSON error.
            mDelegate.onMovieFetched(movie);
        }

        private Movie parseCurrentMovie(InputStream stream) throws IOException, JSONException {
            Movie movie = new Movie();
            Log.d(LOG_TAG, "Parsing JSON for now playing");
            try {
                String tcmString = readText(stream);
                // getJSONObject and getString throw JSONException when a key is missing, which
                // doInBackground catches and turns into a null result.
                JSONObject tcm = new JSONObject(tcmString).getJSONObject("tcm");
                if (tcm != JSONObject.NULL) {
                    JSONObject schedule = tcm.getJSONObject("schedule");
                    if (schedule != JSONObject.NULL) {
                        JSONObject nowPlaying = schedule.getJSONObject("whatsOnNow");
                        if (nowPlaying != JSONObject.NULL) {
                            movie.titleId = nowPlaying.getString("titleId");
                            movie.title = nowPlaying.getString("name");
                            // optString gives "" when the key is absent, and a JSON null can come
                            // back as "null", so both are skipped; "1939" becomes 1939.
                            String year = nowPlaying.optString("releaseYear");
                            if (!year.isEmpty() && !year.equals("null")) {
                                movie.year = Integer.parseInt(year);
                            }
                            // When the key is absent this is "", which addMovieDetails treats as
                            // having no detail page.
                            movie.detailPagePath = nowPlaying.optString("watchtcmURL");
                        }
                    }
                }
            } finally {
                stream.close();
            }

            return movie;
        }

        /**
         * Joins lines with no separator, which leaves valid JSON intact because newlines there are
         * only whitespace.
         */
        private String readText(InputStream stream) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        }
    }

    /**
     * Used by MovieDetailTask to accept a parsed year. When null, descriptionYear is never set.
     */
    private final InflationData mInflationData;

    private final TCMDelegate mDelegate;

    public TurnerClassicMovieSource(TCMDelegate delegate,
                                    InflationData inflationData) {
        mDelegate = delegate;
        mInflationData = inflationData;
    }

    /**
     * Each call starts a new task. If the URL cannot be built, the method returns without ever
     * calling the delegate.
     */
    public void fetchCurrentMovie() {
        URL nowPlayingUrl;
        try {
            nowPlayingUrl = new URL(NOW_PLAYING_URL);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Woah. Hard coded URL was invalid: ", e);
            return;
        }

        NowPlayingTask task = new NowPlayingTask();
        task.mDelegate = mDelegate;
        task.execute(nowPlayingUrl);
    }

    /**
     * movie must be non-null. Without a detail path, the delegate is called right away on the
     * caller's thread with the movie unchanged.
     */
    public void addMovieDetails(Movie movie) {
        if (movie.detailPagePath != null && !movie.detailPagePath.isEmpty()) {
            MovieDetailTask detailTask = new MovieDetailTask();
            detailTask.mDelegate = mDelegate;
            detailTask.execute(movie);
        } else {
            mDelegate.onMovieDetailsAdded(movie);
        }
    }

    /**
     * A non-static inner class, so it can read the outer instance's mInflationData.
     */
    private class MovieDetailTask extends AsyncTask<Movie, Integer, Movie> {

        protected TCMDelegate mDelegate;

        @Override
        protected Movie doInBackground(Movie... params) {
            if (params == null || params.length == 0) {
                return null;
            }

            Movie movie = params[0];
            if (movie == null) {
                return null;
            }

            URL url;
            try {
                // Plain concatenation, so detailPagePath must supply its own leading slash. On a
                // malformed URL the movie is returned unchanged and the callback still fires with
                // it.
                url = new URL(TCM_DETAILS_URL_BASE + movie.detailPagePath);
            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Invalid URL: ", e);
                return movie;
            }

            InputStream stream = null;
            try {
                Log.d(LOG_TAG, "Starting connection to " + url.toString());
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setReadTimeout(10 * 1000);
                client.setConnectTimeout(10 * 1000);
                client.setRequestProperty("User-Agent", USER_AGENT);
                // Unlike the I/O error path, this makes onMovieDetailsAdded receive null instead
                // of the movie.
                if (client.getResponseCode() != 200) {
                    Log.w(LOG_TAG, "Non-200 response code while fetching details: " + client.getResponseCode());
                    return null;
                }

                stream = client.getInputStream();
                // Fills the fields in place on the same Movie the caller passed in.
                parseMovieDetails(movie, stream);
            } catch (IOException ex) {
                Log.e(LOG_TAG, "I/O Error: ", ex);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return movie;
        }

        @Override
        protected void onPostExecute(Movie movie) {
            super.onPostExecute(movie);
            Log.d(LOG_TAG, "Calling onMovieDetailsAdded callback");
            mDelegate.onMovieDetailsAdded(movie);
        }

        private void parseMovieDetails(Movie movie, InputStream stream) {
            try {
                Log.d(LOG_TAG, "Starting detail parse");
                // "\\A" as delimiter makes next() return the whole stream
                Scanner sc = new Scanner(stream).useDelimiter("\\A");
                // An empty response body leaves both description fields unset.
                if (!sc.hasNext()) {
                    return;
                }

                Pattern synopsisPattern = Pattern.compile(SYNOPSIS_PATTERN, Pattern.DOTALL);
                Pattern amountPattern = Pattern.compile(SYNOPSIS_AMOUNT_PATTERN, Pattern.DOTALL);
                Pattern yearPattern = Pattern.compile(SYNOPSIS_YEAR_PATTERN, Pattern.DOTALL);

                String html = sc.next();
                Matcher synopsisMatcher = synopsisPattern.matcher(html);
                // When the page has no synopsis block, the movie keeps its existing fields.
                if (!synopsisMatcher.matches() || synopsisMatcher.groupCount() != 1) {
                    return;
                }

                String synopsis = synopsisMatcher.group(1);
                Matcher amountMatcher = amountPattern.matcher(synopsis);
                if (amountMatcher.matches() && amountMatcher.groupCount() > 0) {
                    Log.d(LOG_TAG, String.format("Parsing amount from: %s", amountMatcher.group(1)));
                    // Removes the grouping commas, so "1,000,000" becomes 1000000.0.
                    movie.descriptionAmount = Float.parseFloat(amountMatcher.group(1).replaceAll("[^0-9.]+", ""));
                } else {
                    Log.d(LOG_TAG, "No amount in description");
                }

                Matcher yearMatcher = yearPattern.matcher(synopsis);
                if (yearMatcher.matches() && yearMatcher.groupCount() > 0) {
                    Log.d(LOG_TAG, String.format("Parsing year from: %s", yearMatcher.group(1)));
                    // The group is at most four digits, so parseInt cannot overflow here. The year
                    // is stored only when nonzero and InflationData accepts it.
                    int year = Integer.parseInt(yearMatcher.group(1));
                    if (year != 0 && mInflationData != null && mInflationData.isValidYear(year)) {
                        movie.descriptionYear = year;
                    }
                } else {
                    Log.d(LOG_TAG, "No year in description");
                }

            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Runtime exception while parsing details", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception while parsing details", e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
