/*
 * Builds a saved address suggestion from a JSON object, including its nested suggest item, and
 * orders suggestions by a usage score. The score divides the use count by the milliseconds since
 * the last use, and compareTo negates the comparison so that sorting puts the highest score first.
 * Location, text and search type are read through the nested item.
 */
package app.search;

import com.google.gson.JsonObject;

import app.search.JsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddressSuggestion implements Comparable<AddressSuggestion> {
    private String value;
    private int count;
    private String entrance;
    private String apartment;
    private String comment;
    private SuggestItem item;
    private Date lastDate;

    public AddressSuggestion(JsonObject addressSuggestion) {
        this.value = JsonHelper.getString("value", addressSuggestion);
        // count, suggest_item and last_date are read without presence checks, unlike the string
        // fields read through JsonHelper.
        this.count = addressSuggestion.get("count").getAsInt();
        this.entrance = JsonHelper.getString("entrance", addressSuggestion);
        this.apartment = JsonHelper.getString("apartment", addressSuggestion);
        this.comment = JsonHelper.getString("comment", addressSuggestion);

        this.item = new SuggestItem(addressSuggestion.getAsJsonObject("suggest_item"));

        // A date not in day.month.year form falls back to the current time, which gives that entry
        // a very large score.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        try {
            String date = addressSuggestion.get("last_date").getAsString();
            this.lastDate = sdf.parse(date);
        } catch (ParseException e) {
            this.lastDate = new Date();
            e.printStackTrace();
        }
    }

    /**
     * For example, a count of 10 last used one day (86,400,000 ms) ago scores about 1.16e-7, twice
     * the score of the same count last used two days ago.
     */
    private double computeScore() {
        if (lastDate == null) {
            return 0.;
        }

        double refDateDiff = (new Date().getTime() - lastDate.getTime());
        return count / refDateDiff;
    }

    public int compareByScore(AddressSuggestion rhs) {
        return -Double.valueOf(computeScore()).compareTo(rhs.computeScore());
    }

    @Override
    public int compareTo(AddressSuggestion rhs) {
        return compareByScore(rhs);
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public String getEntrance() {
        return entrance;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public String getItemText() {
        if (item != null) {
            return item.getDisplayText();
        }

        return "";
    }

    /**
     * Both coordinate getters return 0 when there is no nested item.
     */
    public double getLatitude() {
        double res = 0.;
        if (item != null) {
            res = item.getGeoPoint().getLatitude();
        }
        return res;
    }

    public double getLongitude() {
        double res = 0.;
        if (item != null) {
            res = item.getGeoPoint().getLongitude();
        }
        return res;
    }

    public String getSearchType() {
        return (item != null && item.isFromMap()) ? "map" : "search";
    }
}
