/*
 * Custom View that draws vote data from a list of GraphData as a horizontal bar chart, a
 * ring-shaped pie chart, a thank-you message or an animated weighted average, chosen by the public
 * type field in onDraw. onSizeChanged has to run before drawing, since it computes the padded
 * size, pie diameter and offsets that the draw methods read. Animation is driven frame by frame:
 * animation_times holds one counter per entry, each draw raises it by 16 and calls invalidate
 * until isAnimating finds every counter at 366 or more. refreshGraph clears those counters so the
 * current type animates again from the start.
 */
package com.quarevik.businessontapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.GraphData;
import com.quarevik.businessontapp.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a graph of given values
 */
public class RobinGraph extends View {
    /* Members */
    public GraphType type = GraphType.BAR_HORIZONTAL;    // Type of the graph -> Drawn: BAR_HORIZONTAL, PIE, THANKS and AVERAGE
    /**
     * Callers assign this list directly; drawHBarChart sorts it in place by descending count and
     * drawPieChart may reverse it, so the order of the list object handed in changes.
     */
    public List<GraphData> values;    // Values of the graph
    /**
     * init sets it while values is still empty, giving 0; the percentage helpers sum the counts
     * themselves instead of reading this field.
     */
    public float totalCount = 0;    // Total votes of the graph (Will get sum of the vote counts of values Array)
    public float max;
    private int barCount = 10;
    public float min;

    private final float ANIMATION_DURATION = 350;
    /**
     * This is above ANIMATION_DURATION, so a finished entry still clamps to full size when
     * redrawn. Entries below it keep isAnimating() asking for frames.
     */
    private final int ANIMATION_DONE_NUMBER = 366;
    /**
     * Start offset per bar index in drawHBarChart: bar 0 starts at 16, bar 1 at 16 - 80 = -64 and
     * bar 2 at -144, so with 16 added per frame each bar begins to grow five frames after the one
     * above it.
     */
    private final int ANIMATION_DIFFERENCE = -80;
    public static final int VERTICAL_BAR_CHART_TOP_LIMIT = 5;
    /**
     * Only the first five entries after sorting, which hold the five highest counts, get bars.
     */
    public static final int HORIZONTAL_BAR_CHART_TOP_LIMIT = 5;
    private static final int TEXT_OFFSET = 18;
    /**
     * Added to an entry's counter on each drawn frame, and also the counter's starting value.
     */
    private static final int THREAD_STEP_VALUE = 16;

    private Paint textPctPaint, textPctLabelPaint, textVLegend, textVLegend2, innerPaint, clipPaint, textThanksPaint;
    /**
     * Pie diameter, 90% of the smaller padded side; drawThanks and drawAverageResponse also use it
     * to find their center.
     */
    private float diameter = 100f;

    private RectF mPieBounds = new RectF(); // mPieBounds is where the actual pie sits.
    private RectF mPieInsideBounds = new RectF();    // Inner area cleared out of the pie.

    private List<GraphData> barData;
    /**
     * Compared by reference, so drawPieChart reverses a given list object only once even though it
     * runs on every frame.
     */
    private List<GraphData> reversedValues;    // The values list drawPieChart has reversed

    /**
     * One counter per entry index, starting at 16 (lower for later bars in the bar chart) and
     * raised by 16 each frame; 366 or more marks the entry as finished. AVERAGE uses only index 0.
     */
    private List<Integer> animation_times;
    /**
     * For AVERAGE: false while the number counts up, true while the circle grows behind it.
     */
    private boolean animDone;

    private float vBarLeftPadding = pointsToPixels(20);
    private float vBarTop = pointsToPixels(30);
    private float vBarBottom = pointsToPixels(30);
    /**
     * ww and hh are the view size minus padding, set in onSizeChanged; the bar chart spans them.
     */
    private float barSpacing = 6, barWidth = 40, barHeight = 30, chartWidth = 100, chartHeight = 100, xOff = 0, yOff = 0, ww = 0, hh = 0;
    private Paint chartLinesPaint, textHLegend;

    private int topPct;
    private int typeColor;
    private Path subtract = new Path();
    private float startAng = -90, arcSweep = 0, centerX = 0, centerY = 0;
    private int valueSize = 0;

    private Animation anim;

    /**
     * Constructor
     *
     * @param context
     */
    public RobinGraph(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public RobinGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public RobinGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Converts points value to pixels value
     *
     * @param dps value in points unit
     * @return value in pixels
     */
    private int pointsToPixels(int dps) {
        // Example: with density 2.0, 20 points gives 20 * 2 + 0.5 = 40.5, truncated to 40; adding
        // 0.5 rounds to nearest instead of down.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Initialization
     */
    private void init() {
        animation_times = new ArrayList<Integer>();

        // The offscreen buffer makes the CLEAR mode of clipPaint erase only this view's pixels,
        // which cuts out the pie's center.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        innerPaint = new Paint(0);
        innerPaint.setColor(Color.WHITE);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        clipPaint = new Paint();
        clipPaint.setAntiAlias(true);
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clipPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        chartLinesPaint = new Paint(0);
        chartLinesPaint.setColor(0x99FFFFFF);
        chartLinesPaint.setStyle(Paint.Style.FILL);
        chartLinesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Loaded from the app's assets each time a graph is created; the legend paints keep the
        // default typeface.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");

        textPctPaint = new Paint(0);
        textPctPaint.setColor(Color.WHITE);
        textPctPaint.setTextSize(pointsToPixels(60));
        textPctPaint.setTextAlign(Paint.Align.CENTER);
        textPctPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPctPaint.setTypeface(tf);

        textThanksPaint = new Paint(0);
        textThanksPaint.setColor(Color.WHITE);
        textThanksPaint.setTextSize(pointsToPixels(30));
        textThanksPaint.setTextAlign(Paint.Align.CENTER);
        textThanksPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textThanksPaint.setTypeface(tf);

        textPctLabelPaint = new Paint(0);
        textPctLabelPaint.setColor(Color.WHITE);
        textPctLabelPaint.setTextSize(pointsToPixels(30));
        textPctLabelPaint.setTextAlign(Paint.Align.CENTER);
        textPctLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPctLabelPaint.setTypeface(tf);

        textHLegend = new Paint(0);
        textHLegend.setColor(Color.WHITE);
        textHLegend.setTextSize(pointsToPixels(10));
        textHLegend.setTextAlign(Paint.Align.CENTER);
        textHLegend.setFlags(Paint.ANTI_ALIAS_FLAG);

        textVLegend = new Paint(0);
        textVLegend.setColor(Color.WHITE);
        // The size comes from an integer resource in points; drawHBarChart reuses the same
        // resource for bar spacing and to shorten bars so the percentage text fits.
        textVLegend.setTextSize(pointsToPixels(getResources().getInteger(R.integer.list_feed_poll_graph_v_text_size)));
        textVLegend.setTextAlign(Paint.Align.RIGHT);
        textVLegend.setFlags(Paint.ANTI_ALIAS_FLAG);

        textVLegend2 = new Paint(0);
        textVLegend2.setColor(Color.WHITE);
        textVLegend2.setTextSize(pointsToPixels(getResources().getInteger(R.integer.list_feed_poll_graph_v_text_size)));
        textVLegend2.setTextAlign(Paint.Align.LEFT);
        textVLegend2.setFlags(Paint.ANTI_ALIAS_FLAG);

        values = new ArrayList<GraphData>();

        totalCount = findTotalCount();
    }

    /**
     * Gets the overall vote count of the graph
     *
     * @return total vote count as float
     */
    private float findTotalCount() {
        float tCount = 0;
        for (int i = 0; i < values.size(); i++) {
            tCount += values.get(i).getCount();
        }
        return tCount;
    }

    /**
     * Gets the share of a data element in the overall vote count.
     *
     * @param iter index of the data element as integer
     * @return percentage of the current data element's vote count as float
     */
    private float getPercentage(int iter) {
        // Sums the counts on each call. Example: counts 6, 3 and 1 give 10, so index 0 returns
        // 0.6. An out-of-range index or a zero total returns 0.
        float totalCount = 0;
        float retVal = 0;

        for (int i = 0; i < values.size(); i++) {
            totalCount += values.get(i).getCount();
        }

        if (iter < values.size() && totalCount > 0)
            retVal = values.get(iter).getCount() / totalCount;

        return retVal;
    }

    /**
     * Gets the share of a data element in the overall vote count, scaled by the elapsed animation time.
     *
     * @param iter index of the data element as integer
     * @param time elapsed animation time
     * @return percentage of the current data element's vote count as float
     */
    private float getPercentageWithTime(int iter, int time) {
        float totalCount = 0;
        float retVal = 0;

        for (int i = 0; i < values.size(); i++) {
            totalCount += values.get(i).getCount();
        }

        if (iter < values.size() && totalCount > 0)
            retVal = values.get(iter).getCount() / totalCount;

        // Fraction of the animation elapsed. Example: time 175 with a 0.5 share gives 0.5 * 0.5 =
        // 0.25. The one caller clamps time to 350 first, so the result stays at or below the full
        // share.
        float percentageOfDurationTime = time / ANIMATION_DURATION;

        return retVal * percentageOfDurationTime;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Account for padding
        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        ww = (float) w - xpad;
        hh = (float) h - ypad;

        // Figure out how big we can make the pie.
        diameter = (float) (Math.min(ww, hh) * 0.9);

        xOff = (ww * 0.5f) - (diameter * 0.5f);
        yOff = (hh * 0.5f) - (diameter * 0.5f);

        mPieBounds = new RectF(xOff,
                yOff,
                xOff + diameter,
                yOff + diameter);

        // The ring is 7% of the diameter thick on each side; with diameter 270 the cleared inner
        // circle is inset by 18.9 pixels.
        float inP = diameter * 0.07f;
        mPieInsideBounds = new RectF(xOff + inP,
                yOff + inP,
                xOff + diameter - inP,
                yOff + diameter - inP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (type) {
            case BAR_HORIZONTAL:
                drawHBarChart(canvas);
                break;

            case PIE:
                drawPieChart(canvas);
                break;

            case THANKS:
                drawThanks(canvas);
                break;

            case AVERAGE:
                drawAverageResponse(canvas);
                break;

            // Types without a case here, BAR_VERTICAL among them, leave the view blank.
            default:
                break;
        }
    }

    private void drawHBarChart(Canvas canvas) {
        // The bar chart fills the whole padded height; the field initial values of vBarTop and
        // vBarBottom are overwritten here on each frame.
        vBarTop = 0;
        vBarBottom = hh;
        chartWidth = ww - vBarLeftPadding * 1.5f;
        chartHeight = vBarBottom - vBarTop;

        // Spacing is 1.45 times the legend text size, which leaves room for the label drawn above
        // each bar.
        barSpacing = pointsToPixels((int) (getResources().getInteger(R.integer.list_feed_poll_graph_v_text_size) * 1.45));

        // Sorts by descending count, so index 0 holds the largest count and the widest bar; the
        // sort runs on every frame.
        Collections.sort(values, new Comparator<GraphData>() {
            @Override
            public int compare(GraphData arg0, GraphData arg1) {
                return arg0.getCount() == arg1.getCount() ? 0 : arg1.getCount() - arg0.getCount();
            }
        });

        valueSize = values.size();
        barCount = valueSize;

        if (barCount > HORIZONTAL_BAR_CHART_TOP_LIMIT) {
            barCount = HORIZONTAL_BAR_CHART_TOP_LIMIT;
        }

        if (barCount > 0) {
            // Example: 300 pixels of height with 3 bars gives 100 pixels each, minus a gap of 5
            // points.
            barHeight = (chartHeight / barCount) - Utils.pointsToPixels(5, getContext());
            // The local max is the first count after sorting, the largest, so that bar spans the
            // full usable width.
            float i, max = values.get(0).getCount(), left = vBarLeftPadding;

            for (i = 0; i < barCount; i++) {
                int time = 0;
                boolean empty = false;
                // On the first frame for bar i the get throws, and the counter is stored as 16
                // plus i times -80, which staggers the bars; later frames read the stored counter.
                try {
                    time = THREAD_STEP_VALUE;
                    time = animation_times.get((int) i);
                } catch (Exception e) {
                    int animationOffset = ((int) i) * ANIMATION_DIFFERENCE;
                    time += animationOffset;
                    animation_times.add(time);
                }

                // Stored counters go past 350, so clamping keeps the growth fraction at most 1.
                if (time > ANIMATION_DURATION) {
                    time = (int) ANIMATION_DURATION;
                }

                float top = barSpacing + (i * barHeight);

                //Shrink the bars by the text size
                float width = (chartWidth - (left) -
                        Utils.pointsToPixels(getResources().getInteger(R.integer.list_feed_poll_graph_v_text_size), getContext()));
                width = width * (values.get((int) i).getCount() / max);

                // A bar whose scaled width does not exceed the left padding gets a 2-pixel stub
                // and is finished at once.
                if (width - left < 0) {
                    width = pointsToPixels(2);
                    empty = true;
                }

                // widthI is the right edge, growing from 0 toward width + left; while it is at or
                // left of the padding, negative counters included, nothing is drawn.
                float widthI = (width + left) * ((time * 1.0f) / ANIMATION_DURATION);
                // A finished or empty bar is drawn at full size and its counter set to 366 so
                // isAnimating ignores it; otherwise the stored counter advances by 16.
                if (time == ANIMATION_DURATION || empty) {
                    widthI = (width + left);
                    time = ANIMATION_DONE_NUMBER;
                    animation_times.set((int) i, time);
                } else {
                    animation_times.set((int) i, animation_times.get((int) i) + THREAD_STEP_VALUE);
                }

                innerPaint.setColor(Color.WHITE);
                if (widthI > left)
                {
                    canvas.drawRect(left, top, widthI, top + barHeight - barSpacing, innerPaint);
                    canvas.drawText(Utils.cleanUpText(values.get((int) i).getLabel()), left, top - pointsToPixels(5), textVLegend2);

                    // The text shows the share of the total of all counts, not of the largest
                    // count, so with counts 6, 3 and 1 the full-width bar reads 60%.
                    float pct = getPercentage((int) i) * 100.f;
                    pct = (float) Math.round(pct);
                    canvas.drawText((int) pct + "%", width + left + pointsToPixels(5), top + (barHeight * 0.36f), textVLegend2);
                }
            }

            // A new frame is requested only while some counter is below 366; requestLayout still
            // runs on every frame that has at least one bar.
            boolean invalidate = isAnimating();

            if (invalidate) {
                this.invalidate();
            }
            this.requestLayout();
        }
    }

    /**
     * Tells whether the graph still has to be redrawn.
     * True while any element of the animation_times arraylist is below the animation done number
     * False otherwise
     *
     * @return true if the animation is still running
     */
    private boolean isAnimating() {
        boolean invalidate = false;

        for (int j = 0; j < animation_times.size(); j++) {
            if (animation_times.get(j) < ANIMATION_DONE_NUMBER) {
                invalidate = true;
            }
        }
        return invalidate;
    }

    /**
     * Draws the pie chart.
     *
     * @param canvas
     */
    private void drawPieChart(Canvas canvas) {
        // Reset on every frame: slices start at the top (-90 degrees) and the inner circle path is
        // rebuilt from the current bounds.
        startAng = -90;
        subtract.reset();
        subtract.addArc(mPieInsideBounds, -90, 360);
        centerX = (diameter * 0.5f) + xOff;
        centerY = (diameter * 0.5f) + yOff;

        int iter = 0;
        // If the first item has under half the votes, the second item's share is shown and the
        // list is reversed in place, once per list; that item then sits at size - 2 on every frame.
        int topPct = Math.round(getPercentage(iter) * 100.f);

        // Example: counts 4 and 6 give 40% at index 0, so the list becomes 6, 4 and iter = 0 shows
        // 60% with the label of the entry counted 6.
        if (topPct < 50 || values == reversedValues) {
            if (values != reversedValues) {
                Collections.reverse(values);
                reversedValues = values;
            }
            iter = values.size() - 2;
            topPct = Math.round(getPercentage(iter) * 100.f);
        }

        valueSize = values.size();
        for (int i = 0; i < valueSize; i++) {
            // A new entry starts at 16 with no stagger, so all slices grow together, each drawn
            // from where the previous one ended.
            int time = THREAD_STEP_VALUE;

            try {
                time = animation_times.get(i);
            } catch (Exception e) {
                animation_times.add(time);
            }

            if (time > ANIMATION_DURATION) {
                time = (int) ANIMATION_DURATION;
            }

            float percentage = getPercentageWithTime(i, time);
            arcSweep = percentage * 360.0f;
            // Alpha falls with the index using integer division: with 3 entries the step is 85,
            // giving 255, 170 and 85.
            innerPaint.setColor(Color.argb(255 - (255 / valueSize) * i, 255, 255, 255));
            canvas.drawArc(mPieBounds, startAng, arcSweep, true, innerPaint);
            startAng += arcSweep;

            // A zero share, from a zero count or zero total, is finished at once; the other
            // entries keep advancing until their counter reaches 366.
            if (percentage != 0) {
                animation_times.set(i, animation_times.get(i) + THREAD_STEP_VALUE);
            } else {
                animation_times.set(i, ANIMATION_DONE_NUMBER);
            }
        }

        // Drawn after the slices so the clear mode erases the center and leaves a ring.
        canvas.drawPath(subtract, clipPaint);

        canvas.drawText(topPct + "%", centerX, centerY + pointsToPixels(10), textPctPaint);

        // Label sizes 20 and 25 are raw pixels; any exception while reading or drawing the label
        // skips it, and the frame still finishes.
        try {
            if (values.get(iter).getLabel().length() > 20) {
                textPctLabelPaint.setTextSize(20f);
            } else if (values.get(iter).getLabel().length() > 10) {
                textPctLabelPaint.setTextSize(25f);
            }
            canvas.drawText(Utils.cleanUpText(values.get(iter).getLabel()), centerX, centerY + pointsToPixels(40), textPctLabelPaint);
        } catch (Exception e) {

        }

        boolean invalidate = isAnimating();

        if (invalidate) {
            this.invalidate();
            this.requestLayout();
        }
    }

    private void drawThanks(Canvas canvas) {
        // The three lines are 90 raw pixels apart; the first baseline sits 30% down the pie square
        // plus 10 points.
        int textSize = 90;

        centerX = (diameter * 0.5f) + xOff;
        centerY = (diameter * 0.3f) + yOff;

        canvas.drawText("Thanks!", centerX, centerY + pointsToPixels(10), textThanksPaint);
        canvas.drawText("You have completed", centerX, centerY + pointsToPixels(10) + textSize, textThanksPaint);
        canvas.drawText("the survey", centerX, centerY + pointsToPixels(10) + (textSize * 2), textThanksPaint);
    }

    /**
     * Count-weighted mean of getNumValue. Example: value 1 counted twice and value 4 counted once
     * gives (2 + 4) / 3 = 2. With no values the result is 0 / 0, NaN, which the int cast in
     * drawAverageResponse turns into 0.
     */
    private float getAverage() {
        float mean = 0;
        float total = 0;
        for (int i = 0; i < values.size(); i++) {
            GraphData datum = values.get(i);
            float datumTotal = datum.getNumValue() * datum.getCount();
            total += values.get(i).getCount();
            mean += datumTotal;
        }
        return mean / total;
    }

    /**
     * Runs in two phases on counter 0: first the number counts up in white, then a white circle
     * grows behind it; each phase runs the counter from 16 to past 350 in steps of 16.
     */
    private void drawAverageResponse(Canvas canvas) {
        centerX = (diameter * 0.5f) + xOff;
        centerY = (diameter * 0.5f) + yOff;
        // The average is truncated, so 2.7 becomes 2.
        topPct = (int) getAverage();

        int time = 0, fullSize, pct;
        float percentageOfTime;
        try {
            time = THREAD_STEP_VALUE;
            time = animation_times.get(0);
        } catch (Exception e) {
            animation_times.add(time);
        }

        if (!animDone) {
            pct = 0;
            // Keeps the integer division in accelerationNumber away from zero. The count-up stops
            // at the average.
            if (topPct > 0) {
                // accelerationNumber returns (time / topPct) squared using integer division.
                // Example: topPct 80 gives 2 squared = 4 at time 176 and 16 at time 336.
                pct = Math.min(accelerationNumber(time, 0, 1, topPct), topPct);
            }
            canvas.drawText(pct + "%", centerX, centerY + pointsToPixels(TEXT_OFFSET), textPctPaint);

            animation_times.set(0, time + THREAD_STEP_VALUE);
            invalidate();
            requestLayout();
            // The frame that reads a counter above 350 switches to the circle phase and resets the
            // counter to 16, overwriting the advance stored just above.
            if (time > ANIMATION_DURATION) {
                animDone = true;
                animation_times.set(0, THREAD_STEP_VALUE);
            }
        } else {
            fullSize = Utils.pointsToPixels(90, getContext());
            // The radius grows linearly to 90 points; for example, counter 175 gives half size.
            percentageOfTime = ((time * 1.0f) / ANIMATION_DURATION);
            if (time > ANIMATION_DURATION) {
                percentageOfTime = 1f;
            }
            // Past half the growth, the text switches to typeColor, since white text on the white
            // circle would not show. refreshGraph sets it back to white.
            if (percentageOfTime > 0.5f) {
                textPctPaint.setColor(typeColor);
            }
            innerPaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, (int) (fullSize * percentageOfTime), innerPaint);
            canvas.drawText(topPct + "%", centerX, centerY + pointsToPixels(TEXT_OFFSET), textPctPaint);

            time = time + THREAD_STEP_VALUE;
            animation_times.set(0, time);
            // Counters are multiples of 16, so they step from 336 to 352; once the stored value
            // passes 350 it becomes 366 and no further frame is requested.
            if (time < ANIMATION_DURATION) {
                invalidate();
                requestLayout();
            } else if (time > ANIMATION_DURATION) {
                animation_times.set(0, ANIMATION_DONE_NUMBER);
            } else {
                invalidate();
                requestLayout();
            }
        }
    }

    /**
     * Integer arithmetic throughout: time / duration is truncated before squaring, so the result
     * rises in steps. duration must be non-zero, which the caller ensures by checking topPct > 0.
     */
    private int accelerationNumber(int time, int start, int change, int duration) {
        int sqr = time / duration;
        return start + change * sqr * sqr;
    }

    public int getTypeColor() {
        return typeColor;
    }

    public void setTypeColor(int typeColor) {
        this.typeColor = typeColor;
    }

    /**
     * Replacing the counters makes every entry restart from 16 on the next draw, and returns
     * AVERAGE to its count-up phase with white text.
     */
    public void refreshGraph() {
        animation_times = null;
        animation_times = new ArrayList<Integer>();
        animDone = false;
        textPctPaint.setColor(Color.WHITE);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Available types of the graph
     */
    public enum GraphType {
        PIE,
        BAR_HORIZONTAL,
        BAR_VERTICAL,
        THANKS,
        AVERAGE
    }
}
