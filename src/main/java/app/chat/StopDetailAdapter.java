/*
 * Lists stop times as rows of day and time. StopTime holds a trimmed day label, a time and a day
 * number. It is made either from a weekday number through ofDay, which looks up the localized day
 * name, or from a free-form label through of. Two StopTime values are equal when their day labels
 * match ignoring case.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.ui.recyclerdecor.BaseListAdapter;

import java.util.List;
import java.util.Objects;

public class StopDetailAdapter extends BaseListAdapter {
  //region Attributes
  private List<StopTime> stops = null;
  //endregion

  @Override
  public int getItemCount() {
    return stops != null ? stops.size() : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    bindItem((StopDetailViewHolder) viewHolder, position);
  }

  @Override
  public StopDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_detail, parent, false);
    return new StopDetailViewHolder(view);
  }

  public void bindItem(StopDetailViewHolder viewHolder, int position) {
    if (stops != null) {
      viewHolder.bind(stops.get(position));
    }
  }

  /**
   * Stores the reference without notifying the list of the change.
   */
  public void setStopTimes(List stops) {
    this.stops = stops;
  }

  static class StopDetailViewHolder extends RecyclerView.ViewHolder {
    //region Attributes
    private final TextView titleView;
    private final TextView contentView;
    //endregion

    public StopDetailViewHolder(View view) {
      super(view);

      titleView = view.findViewById(R.id.stop_detail_title);
      contentView = view.findViewById(R.id.stop_detail_content);
    }

    void bind(StopTime stopTime) {
      // A null entry returns early, so the recycled row keeps the text it last showed.
      if (stopTime == null) {
        return;
      }

      titleView.setText(stopTime.getDay());
      contentView.setText(stopTime.getTime());
    }
  }

  public static class StopTime {
    //region Attributes
    private final String day;
    private final int dayNumber;
    private String time;
    //endregion

    private StopTime(String day, String time, int dayNumber) {
      // Labels are trimmed, so " Monday " becomes "Monday"; nulls stay null.
      this.day = day != null ? day.trim() : null;
      this.time = time != null ? time.trim() : null;
      this.dayNumber = dayNumber;
    }

    // Days are numbered from 1 (Monday) to 7 (Sunday)
    public static StopTime ofDay(int dayNumber, String time) {
      Context context = TaxophoneApplication.getApplication();

      // Numbers outside 1 to 7 match no case and give null, as ofDay(0, "08:00") does.
      switch (dayNumber) {
        case 1:
          return new StopTime(context.getString(R.string.stop_detail_monday), time, dayNumber);
        case 2:
          return new StopTime(context.getString(R.string.stop_detail_tuesday), time, dayNumber);
        case 3:
          return new StopTime(context.getString(R.string.stop_detail_wednesday), time, dayNumber);
        case 4:
          return new StopTime(context.getString(R.string.stop_detail_thursday), time, dayNumber);
        case 5:
          return new StopTime(context.getString(R.string.stop_detail_friday), time, dayNumber);
        case 6:
          return new StopTime(context.getString(R.string.stop_detail_saturday), time, dayNumber);
        case 7:
          return new StopTime(context.getString(R.string.stop_detail_sunday), time, dayNumber);
      }
      return null;
    }

    public static StopTime of(String day, String time) {
      // A free-form label gets day number 8, one past Sunday's 7.
      return new StopTime(day, time, 8);
    }

    public String getDay() {
      return day;
    }

    public int getDayNumber() {
      return dayNumber;
    }

    public String getTime() {
      return time;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      StopTime stopTime = (StopTime) o;
      // Only the day label counts, ignoring case: "Monday" at 08:00 equals "MONDAY" at 09:30.
      return day.equalsIgnoreCase(stopTime.day);
    }

    public void setTime(String time) {
      // Unlike the constructor, this stores the time untrimmed.
      this.time = time;
    }

    @Override
    public int hashCode() {
      // Hashes the day label alone, the same field that equals compares.
      return Objects.hash(getDay());
    }

    @Override
    public String toString() {
      return "StopTimeViwModel{" +
          "day='" + day + '\'' +
          ", time='" + time + '\'' +
          '}';
    }
  }
}
