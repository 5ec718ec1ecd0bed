package com.tm.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;

/**
 * Shows one of its children at a time, full size, side by side: a horizontal swipe moves to the
 * next or previous one and reports its index. A tap on the chart of the first screen reports the
 * chart value under the finger, where the screen draws its marker.
 */
public class RealViewSwitcher extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	public interface OnVariableChangeListener {
		void onVariableChange(float markerpoint);
	}

	/** The chart whose taps move the marker. */
	public GraphicalView mChartView;

	private OnScreenSwitchListener mScreenSwitchListener;
	private OnVariableChangeListener mVariableChangeListener;
	private int mCurrentScreen;
	private float mDownX;

	public RealViewSwitcher(Context context, GraphicalView chartView) {
		super(context);
		mChartView = chartView;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mScreenSwitchListener = listener;
	}

	public void setOnVariableChangeListener(OnVariableChangeListener listener) {
		mVariableChangeListener = listener;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			final float dx = event.getX() - mDownX;
			if (Math.abs(dx) > getWidth() / 4f) {
				snapToScreen(mCurrentScreen + (dx < 0 ? 1 : -1));
			} else if (mVariableChangeListener != null && mChartView != null && getChildAt(mCurrentScreen) == mChartView) {
				mVariableChangeListener.onVariableChange((float) mChartView.toRealPoint(0)[1]);
			}
		}
		return true;
	}

	/** Shows the screen at the index, if there is one, and reports it. */
	public void snapToScreen(int screen) {
		if (screen < 0 || screen >= getChildCount() || screen == mCurrentScreen) return;
		mCurrentScreen = screen;
		scrollTo(screen * getWidth(), 0);
		if (mScreenSwitchListener != null) mScreenSwitchListener.onScreenSwitched(screen);
	}
}
