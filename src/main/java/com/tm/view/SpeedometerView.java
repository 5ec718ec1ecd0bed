package com.tm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpeedometerView extends RelativeLayout {


    @BindView(R.id.tv_speedo_value)
    TextView mValue;
    @BindView(R.id.tv_speedo_unit)
    TextView mUnit;
    @BindView(R.id.tv_speedo_state)
    TextView mState;
    @BindView(R.id.speedocanvas)
    SpeedoCanvas mSpeedoCanvas;
    @BindView(R.id.iv_speedo_scale)
    ImageView mSpeedoScaleLabels;

    private List<Double> samples;
    private boolean speedTestRunning = false;
    private boolean fastConnection = false;

    // Skewed speed scale depending on fast or slow connection
    private DecimalFormat formatter;
    
    // start angle of each scale segment
    float[] degreeStops = {0, 45, 90, 135, 180, 225, 250};
    // from/to limits
    float[] speedLimits;
    float[] speedScales;
    float arcSpan = 45;

    public SpeedometerView(Context context) {
        super(context);
        init(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * ButterKnife.bind must follow the inflate. updateScale sets formatter and the scale arrays
     * that setSpeed depends on.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_speedometer, this, true);

        ButterKnife.bind(this);
        updateScale();
        samples = new ArrayList<>(128);
    }

    /**
     * Setting the speed in kbit/s,
     * moves the main gauge and
     * calculates the average
     *
     * @param speed down- or upload speed in kbit/s
     */
    public void setSpeed(double speed) {
        if (speedTestRunning) {
            addSample(speed);

            // Values under 1000 kbit/s show in kbit/s. Higher values are divided by 1000, for
            // example 2500 shows as 2.5 Mbit/s.
            if (speed < 1000) {
                setUnit(getContext().getString(R.string.speed_kbps));
                mValue.setText(formatter.format(speed));

            } else {
                setUnit(getContext().getString(R.string.speed_mbps));
                mValue.setText(formatter.format(speed / 1000));
            }
        }

        // Calculate the main speed needle position.
        mSpeedoCanvas.setPrimaryValue(speedToAngle((int) speed));
        // Calculate secondary speed needle position.
        mSpeedoCanvas.setSecondaryValue(speedToAngle((int) getAverage()));
    }


    /**
     * Calculates the needle position on the speedometer scale
     * by skewed speed scale angle calculation
     * <p>
     * see also degreeStops and speedScales definition
     *
     * @param speed actual network speed in kbit/s
     * @return needle rotation angle according speed
     */
    private float speedToAngle(int speed) {

        // Each segment covers arcSpan = 45 degrees; speeds above the last limit stay at the scale
        // end and negative speeds give negative angles. Slow example: 1500 gives 45 + 501 × (45 / 1000) ≈
        // 67.5. Fast example: 7500 gives 45 + 2501 × (45 / 5000) ≈ 67.5.
        if (speed <= speedLimits[0]) {
            return degreeStops[0] + speed * (arcSpan / speedScales[0]);
        } else if (speed > speedLimits[0] && speed <= speedLimits[1]) {
            return degreeStops[1] + (speed - speedLimits[0] + 1) * (arcSpan / speedScales[1]);
        } else if (speed > speedLimits[1] && speed <= speedLimits[2]) {
            return degreeStops[2] + (speed - speedLimits[1] + 1) * (arcSpan / speedScales[2]);
        } else if (speed > speedLimits[2] && speed <= speedLimits[3]) {
            return degreeStops[3] + (speed - speedLimits[2] + 1) * (arcSpan / speedScales[3]);
        } else if (speed > speedLimits[3] && speed <= speedLimits[4]) {
            return degreeStops[4] + (speed - speedLimits[3] + 1) * (arcSpan / speedScales[4]);
        } else if (speed > speedLimits[4] && speed <= speedLimits[5]) {
            return degreeStops[5] + (speed - speedLimits[4] + 1) * (arcSpan / speedScales[5]);
        } else
            return degreeStops[5] + arcSpan;
    }

    /**
     * Reset the speedometer
     */
    public void reset() {
        // reset the speedometer gauge
        Log.d("Speedometer", "Speedometer reset..");
        resetGauge();

        setState(getResources().getString(R.string.st_ready));
        mUnit.setText(getContext().getString(R.string.speed_mbps));
        mValue.setText(formatter.format(0));
    }

    /**
     * Reset only the movable gauges in an animation
     */
    public void resetGauge() {
        // This runs before samples.clear, so its secondary target still averages the old samples,
        // plus a 0 sample while a test runs.
        setSpeed(0);
        // reset the speedometer gauges
        mSpeedoCanvas.reset();
        samples.clear();
    }

    public void setSpeedTestRunning(boolean running) {
        this.speedTestRunning = running;
    }

    /**
     * If the flag is set to true
     * speed limit scale and number format will be
     * skewed for fast connections and readability
     *
     * @param fastConnection either fast or slow connection
     */
    public void setFastConnection(boolean fastConnection) {
        this.fastConnection = fastConnection;
        // The scale arrays and the label image must change together, or the needle and the printed
        // labels disagree.
        updateScale();
        updateScaleImage();
    }

    /**
     * Update scale image
     */
    private void updateScaleImage() {
        if (fastConnection) {
            mSpeedoScaleLabels.setImageResource(R.drawable.speedo_scale_fast);
        } else {
            mSpeedoScaleLabels.setImageResource(R.drawable.speedo_scale_slow);
        }
    }

    /**
     * Update scales and number format
     */
    private void updateScale() {
        if (fastConnection) {
            // Each speedScales entry equals the width of its segment (5000, 10000-5000,
            // 20000-10000, ...). That makes each of the six segments fill exactly 45 degrees, 270
            // in total.
            speedLimits = new float[]{5000, 10000, 20000, 50000, 100000, 300000};
            speedScales = new float[]{5000f, 5000f, 10000f, 30000f, 50000f, 200000f};
            // "#000.0" pads to three integer digits, so 5.5 shows as "005.5". "#00.00" below shows
            // it as "05.50".
            formatter = new DecimalFormat("#000.0");
        } else {
            speedLimits = new float[]{1000, 2000, 5000, 10000, 20000, 50000};
            speedScales = new float[]{1000f, 1000f, 3000f, 5000f, 10000f, 30000f};
            formatter = new DecimalFormat("#00.00");
        }
    }

    private synchronized void addSample(double val) {
        samples.add(val);
    }

    /**
     * @return average of samples (kbit/s)
     */
    private double getAverage() {
        double average = 0;
        for (Double p : samples) {
            average += p;
        }

        return average / samples.size();
    }

    public void setState(CharSequence state) {
        mState.setText(state);
    }

    public void setUnit(CharSequence unit) {
        mUnit.setText(unit);
    }
}
