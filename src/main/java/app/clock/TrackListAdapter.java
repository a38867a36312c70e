/*
 * Binds a list of StayPlace items into RecyclerView rows with a timer icon, a segment count, a
 * formatted duration and two bar charts that TripChartBuilder fills. Each bind attaches six small
 * listener objects that carry the row position. Each listener calls a static dispatch method here,
 * which calls a private notify method, which passes the event to one of the constructor's two
 * listeners. Receivers can tell the row and the charts apart only by the View argument.
 */
package app.clock;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import java.util.List;
import java.util.TimeZone;

import app.util.Charsets;
import app.util.DisplayUtils;
import app.util.TimerIconFactory;

/**
 * Lists StayPlace items, each row showing two bar charts; clicks anywhere in a row go to one pair
 * of listeners.
 */
public class TrackListAdapter
  extends RecyclerView.Adapter {
  /**
   * Stored by reference; getItems returns this same list, so changes made through it appear once
   * the adapter is notified and rebinds.
   */
  private final List items;
  private final TimeZone timeZone;
  
  /**
   * Must be non-null: every notify method calls these listeners directly.
   */
  private final TrackClickListener clickListener;
  private final TrackLongClickListener longClickListener;
  
  public TrackListAdapter(List items, TimeZone timeZone, TrackClickListener clickListener, TrackLongClickListener longClickListener) {
    this.items = items;
    this.timeZone = timeZone;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
  }
  
  public List getItems() {
    return this.items;
  }
  
  /**
   * The long-click notify methods return the listener's result, which Android treats as the
   * consumed flag; true stops the click that would otherwise follow the long press.
   */
  private boolean notifyFirstChartLongClick(int position, View view) {
    return this.longClickListener.onItemLongClick(view, this, position);
  }
  
  private void notifySecondChartClick(int position, View view) {
    this.clickListener.onItemClick(view, this, position);
  }
  
  private boolean notifySecondChartLongClick(int position, View view) {
    return this.longClickListener.onItemLongClick(view, this, position);
  }
  
  private void notifyRowClick(int position, View view) {
    this.clickListener.onItemClick(view, this, position);
  }
  
  private boolean notifyRowLongClick(int position, View view) {
    return this.longClickListener.onItemLongClick(view, this, position);
  }
  
  /**
   * Public static bridges that let the separate listener classes reach the private notify methods.
   */
  public static void dispatchRowClick(TrackListAdapter adapter, int position, View view) {
    adapter.notifyRowClick(position, view);
  }
  
  public static void dispatchFirstChartClick(TrackListAdapter adapter, int position, View view) {
    adapter.notifyFirstChartClick(position, view);
  }
  
  public static boolean dispatchFirstChartLongClick(TrackListAdapter adapter, int position, View view) {
    return adapter.notifyFirstChartLongClick(position, view);
  }
  
  public static boolean dispatchSecondChartLongClick(TrackListAdapter adapter, int position, View view) {
    return adapter.notifySecondChartLongClick(position, view);
  }
  
  public static boolean dispatchRowLongClick(TrackListAdapter adapter, int position, View view) {
    return adapter.notifyRowLongClick(position, view);
  }
  
  public static void dispatchSecondChartClick(TrackListAdapter adapter, int position, View view) {
    adapter.notifySecondChartClick(position, view);
  }
  
  private void notifyFirstChartClick(int position, View view) {
    this.clickListener.onItemClick(view, this, position);
  }
  
  @Override
  public int getItemCount() {
    return this.items.size();
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // The cast holds because onCreateViewHolder creates only TrackViewHolder instances.
    TrackListAdapter.TrackViewHolder holder = (TrackListAdapter.TrackViewHolder) viewHolder;
    // Every element of items must be a StayPlace, or this cast throws.
    StayPlace trip = (StayPlace) this.items.get(position);
    
    long duration = trip.getDuration();
    int thumbPx = DisplayUtils.dpToPx(holder.view.getResources(), 24.0f);
    holder.thumbnail.setImageBitmap(
      TimerIconFactory.createTimerIcon(duration, thumbPx)
    );
    
    List segments = trip.getSegments();
    // Segment count followed by a multiplication sign, e.g. three segments show "3 ×".
    holder.countText.setText(segments.size() + " ×");
    holder.dateText.setText(Charsets.formatDuration(duration));
    
    BarChart chart1 = holder.firstChart;
    // New listeners are created on every bind so they carry the position of the item now shown in
    // this recycled view; reusing earlier ones would report the previous item's position.
    chart1.setOnClickListener(new FirstChartClickListener(this, position));
    chart1.setOnLongClickListener(new FirstChartLongClickListener(this, position));
    
    TripChartBuilder.populateHourlyChart(chart1, trip, this.timeZone);
    
    BarChart chart2 = holder.secondChart;
    chart2.setOnClickListener(new SecondChartClickListener(this, position));
    chart2.setOnLongClickListener(new SecondChartLongClickListener(this, position));
    
    TripChartBuilder.populateWeekdayChart(chart2, trip, this.timeZone);
    
    View rowView = holder.view;
    // The row root gets its own listeners, so taps outside the charts land here, while taps on a
    // chart go to that chart's listeners.
    rowView.setOnClickListener(new RowClickListener(this, position));
    rowView.setOnLongClickListener(new RowLongClickListener(this, position));
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // The parent supplies layout params, but the view is not attached, because RecyclerView
    // attaches rows itself.
    View rowView = inflater.inflate(LayoutIds.track_list_item, parent, false);
    return new TrackViewHolder(rowView);
  }
  
  /**
   * Caches the row's subviews once per created row, so binding does no view lookups.
   */
  static class TrackViewHolder
    extends RecyclerView.ViewHolder {
    final View view;
    final BarChart firstChart;
    final BarChart secondChart;
    final ImageView thumbnail;
    final TextView countText;
    final TextView dateText;
    
    TrackViewHolder(View view) {
      super(view);
      this.view = view;
      // These ids must exist in the track_list_item layout; a missing id leaves a null field and
      // binding then fails.
      this.countText = ((TextView) view.findViewById(ViewIds.count_text));
      this.thumbnail = ((ImageView) view.findViewById(ViewIds.thumbnail));
      this.dateText = ((TextView) view.findViewById(ViewIds.date_text));
      this.firstChart = ((BarChart) view.findViewById(ViewIds.first_chart));
      this.secondChart = ((BarChart) view.findViewById(ViewIds.second_chart));
    }
  }
}
