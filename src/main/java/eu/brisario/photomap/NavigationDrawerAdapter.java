/*
 * Supplies the navigation drawer's rows in four forms: a tracker row with a rendered clock, a
 * world map row with track points drawn on it, a spacer row for untitled items, and an
 * icon-and-title row. getItemViewType picks the form, onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills it. Clicks on tracker, map and title rows all end in the one
 * DrawerListener given to the constructor, through onItemSelected. A tap on the map also reports
 * the tapped geographic point through onTrackPointSelected.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.BitmapUtils;
import app.util.DisplayUtils;
import geo.GeoPoint2;
import projections.IntPoint;
import geometry.Point2D;
import projections.Projection;
import app.clock.DigitalClockWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.DrawerViewHolder> {
    private final Context context;
    /**
     * This is a private copy of the constructor's list, refilled in place by setItems. Adapter
     * positions index into it.
     */
    private final List items;
    /**
     * Kept by reference, not copied. Its GeoPoint2 entries are projected again on every bind of
     * the map row.
     */
    private final List trackPoints;
    private final DrawerListener listener;

    public static void dispatchItemSelected(NavigationDrawerAdapter navigationDrawerAdapter, NavigationItem navigationItem, View view) {
        navigationDrawerAdapter.notifyItemSelected(navigationItem, view);
    }

    public static void dispatchTrackSelected(NavigationDrawerAdapter navigationDrawerAdapter, NavigationItem navigationItem, View view) {
        navigationDrawerAdapter.notifyTrackSelected(navigationItem, view);
    }

    /**
     * Static accessor that lets the anonymous touch listener in onBindViewHolder reach the
     * listener.
     */
    static DrawerListener getListener(NavigationDrawerAdapter navigationDrawerAdapter) {
        return navigationDrawerAdapter.listener;
    }

    /**
     * Receiver of drawer events. onItemSelected gets the row's item, and onTrackPointSelected gets
     * a point unprojected from a tap on the map.
     */
    interface DrawerListener {
        void onItemSelected(NavigationItem item);
        void onTrackPointSelected(GeoPoint2 point);
    }

    /**
     * findViewById returns null for an id that a layout lacks, so each bind branch must touch only
     * the views its own layout has.
     */
    static class DrawerViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView iconView;
        final ImageView secondaryIconView;
        final ImageView intervalView;
        final TextView titleView;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            root        = itemView;
            iconView    = itemView.findViewById(R.id.icon);
            intervalView= itemView.findViewById(R.id.interval);
            secondaryIconView = itemView.findViewById(R.id.icon2);
            titleView   = itemView.findViewById(R.id.title);
        }
    }

    NavigationDrawerAdapter(Context ctx, List list, List list2, DrawerListener listener2) {
        this.context = ctx;
        this.items = new ArrayList(list);
        this.trackPoints = list2;
        this.listener = listener2;
    }

    /**
     * Replaces the contents without notifying RecyclerView. The caller must call a notify method
     * afterwards for the change to show.
     */
    public void setItems(ArrayList arrayList) {
        this.items.clear();
        this.items.addAll(arrayList);
    }

    /**
     * Types 2 and 3 share the plain item layout; only types 1 and 4 have their own. The map row's
     * attribution text is set once per inflated view, not on each bind.
     */
    @NonNull
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item_tracker, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item_worldmap, parent, false);
                TextView txt = view.findViewById(R.id.attribution);
                txt.setText(Html.fromHtml("© OpenStreetMap, <a href=\"http://www.openstreetmap.org/copyright\">ODbL</a>"));       //attribution text
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item, parent, false);
                break;
        }
        return new DrawerViewHolder(view);
    }

    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {
        NavigationItem item = (NavigationItem)this.items.get(position);
        switch (holder.getItemViewType()) {
            case 1:
                holder.iconView.setImageResource(item.iconRes);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.intervalView.setVisibility(View.VISIBLE);
                // The clock size is 1.6 times the icon drawable's intrinsic height, truncated, so
                // a 40 px icon gives 64. The icon resource is set first so that getDrawable has
                // something to measure.
                int min = (int) (holder.iconView.getDrawable().getIntrinsicHeight() * 1.6f);
                holder.intervalView.setImageBitmap(DigitalClockWidget.renderClock(context, min));
                holder.root.setOnClickListener(new DrawerItemClickListener(this,item));
                break;
            case 2:
                // Spacer row: all content views are hidden, only a 2 dp padding remains, and no
                // click listener is set.
                holder.iconView.setVisibility(View.GONE);
                holder.secondaryIconView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                holder.root.setPadding(padding,padding,padding,padding);
                break;
            case 4:
                Resources res = context.getResources();
                // The target width is 240 dp in pixels. The height keeps the source's aspect
                // ratio: a 1000×500 source at 480 px wide gives 480×240. Multiplying before
                // dividing means integer truncation happens only once.
                int size = DisplayUtils.dpToPxTruncated(res, 240);   //wanted width
                Bitmap sourceMap = BitmapFactory.decodeResource(res, R.drawable.worldmap);
                int height = (sourceMap.getHeight() * size)/sourceMap.getWidth();
                Bitmap worldmap = BitmapUtils.scaleBitmap(sourceMap, size, height);
                // createBitmap with a size and config returns a mutable bitmap, which the Canvas
                // needs in order to draw the points on top.
                Bitmap worldmapImage = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(worldmapImage);
                canvas.drawBitmap(worldmap, 0, 0, null);

                // vertical offset between the projected map and the shown image
                float offset = size * 0.144f;
                // The projection is built for the image width and captured by the touch listener,
                // so drawing and hit testing use the same mapping.
                final Projection projection = new Projection(size);
                // With no track points, the bare map is shown.
                if(!this.trackPoints.isEmpty()) {
                    Paint p = new Paint();
                    p.setColor(Color.RED);
                    p.setStyle(Paint.Style.FILL);
                    p.setStrokeWidth(DisplayUtils.dpToPx(res,4));
                    p.setStrokeCap(Paint.Cap.ROUND);
                    float[] buffer;
                    Point2D point;
                    int count = 0;
                    Set<IntPoint> lines = new HashSet<>();
                    for(Object object : this.trackPoints) {
                        point = projection.project(((GeoPoint2) object).getLatitude(), ((GeoPoint2) object).getLongitude(), 0);
                        // Coordinates are doubled and truncated to ints, so points falling in the
                        // same half-pixel cell collapse in the HashSet as far as IntPoint equality
                        // allows. For example, x 10.7 becomes 21 and is drawn at 10.5.
                        lines.add(new IntPoint((int) (point.x*2), (int) (point.y*2)));
                    }
                    // Two floats per distinct point, x then y, which is the layout drawPoints
                    // expects. y is shifted up by offset to line up with the shown image.
                    buffer = new float[lines.size()*2];
                    for(IntPoint l : lines) {
                        buffer[count++] = l.x / 2.0f;
                        buffer[count++] = l.y / 2.0f - offset;
                    }
                    canvas.drawPoints(buffer, p);

                }

                holder.iconView.setImageBitmap(worldmapImage);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.root.setOnClickListener(v -> notifyPreviewSelected(item, v));
                // onTouch returns false, so a tap fires both listeners: this one reports the point
                // on ACTION_UP, and the click listener then reports the item.
                holder.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            float x = motionEvent.getX();
                            float y = motionEvent.getY();
                            // Adding offset back reverses the upward shift used when drawing, so
                            // tapping a drawn point unprojects to roughly that point's location.
                            GeoPoint2 position = projection.unproject(x, y + offset, 0);
                            getListener(NavigationDrawerAdapter.this).onTrackPointSelected(position);
                        }
                        return false;
                    }
                });
                break;
            default:
                holder.iconView.setImageResource(item.iconRes);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.secondaryIconView.setImageResource(item.secondaryIconRes);
                // A secondary resource of zero means there is no second icon, so its view is
                // hidden.
                if(item.secondaryIconRes == 0) {
                    holder.secondaryIconView.setVisibility(View.GONE);
                } else {
                    holder.secondaryIconView.setVisibility(View.VISIBLE);
                }
                holder.titleView.setText(item.title);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(item.textColor);
                holder.root.setPadding(0, 0, 0, 0);
                holder.root.setOnClickListener(new DrawerTrackClickListener(this,item));
                break;
        }
        // Every row type, spacers included, takes its background from the item.
        holder.root.setBackgroundResource(item.backgroundRes);
    }

    /**
     * Order matters: the two icon checks come before the null-title test, so a tracker or map item
     * is never treated as a spacer, even without a title.
     */
    @Override
    public int getItemViewType(int position) {
        NavigationItem item = (NavigationItem)this.items.get(position);
        if(item.iconRes == R.drawable.menu_geo_tracker) {
            return 1;
        }
        if(item.iconRes == R.drawable.worldmap) {
            return 4;
        }
        if(item.title == null) {
            return 2;
        }
        return 3;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Tracker, title and map rows all reach onItemSelected through these three methods, passing
     * only the item.
     */
    private void notifyItemSelected(NavigationItem item, View view) {
        this.listener.onItemSelected(item);
    }

    private void notifyTrackSelected(NavigationItem item, View view) {
        this.listener.onItemSelected(item);
    }

    private void notifyPreviewSelected(NavigationItem item, View view) {
        this.listener.onItemSelected(item);
    }
}
