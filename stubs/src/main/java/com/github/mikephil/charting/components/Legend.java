/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

/** Legend: a coloured square and the label of each data set (or stack) below the chart. */
public class Legend extends ComponentBase {
}
