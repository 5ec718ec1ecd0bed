/*
 * A GridView that can show full-width header and footer rows. setAdapter wraps the caller's
 * adapter in a HeaderFooterAdapter only when header or footer infos exist. The wrapper gives each
 * header or footer a whole row of numColumns positions. The first cell of that row holds the real
 * view and the remaining cells hold invisible placeholders. It also pads an incomplete last data
 * row with invisible filler cells. onMeasure pushes the grid's current column count into the
 * wrapper so that these position calculations stay correct.
 */
package com.tm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView that wraps its adapter with header and footer views.
 *
 */
public class HeaderFooterGridView extends GridView {

	private ArrayList<HeaderFooterInfo> headerViewInfos = new ArrayList<>();
	private ArrayList<HeaderFooterInfo> footerViewInfos = new ArrayList<>();

	/**
	 * Column count reported before Honeycomb; onMeasure refreshes it from requestedNumColumns
	 * unless that value is AUTO_FIT, and never lets it drop below 1.
	 */
	private int fallbackNumColumns = 1;

	// Value last passed to setNumColumns; used as column count before Honeycomb.
	private int requestedNumColumns;

	// /////////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	// /////////////////////////////////////////////////////////////////////////////

	public HeaderFooterGridView(Context context) {
		super(context);
		initGridView();
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGridView();
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGridView();
	}

	// /////////////////////////////////////////////////////////////////////////////
	//
	// GridView Overrides
	//
	// /////////////////////////////////////////////////////////////////////////////

	private void initGridView() {
		// This calls super directly because this class's own setClipChildren override ignores
		// every request.
		super.setClipChildren(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Remember the requested numColumns unless it is AUTO_FIT.
		if (requestedNumColumns != AUTO_FIT) {
			fallbackNumColumns = requestedNumColumns;
		}

		if (fallbackNumColumns <= 0) {
			fallbackNumColumns = 1;
		}

		// Give the adapter the column number values if it's a HeaderFooterAdapter
		// when the value becomes available.
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof HeaderFooterAdapter) {
			final HeaderFooterAdapter hfAdapter = (HeaderFooterAdapter) adapter;
			// The column count is only reliable after measuring; the adapter notifies its
			// observers only when the value actually changes.
			hfAdapter.setNumColumns(getNumColumns());
		}
	}

	public int getHeaderViewCount() {
		return headerViewInfos.size();
	}

	public int getFooterViewCount() {
		return footerViewInfos.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headerViewInfos.size() > 0 || footerViewInfos.size() > 0) {
			final HeaderFooterAdapter hfAdapter =
				new HeaderFooterAdapter(headerViewInfos, footerViewInfos, adapter);

			final int numColumns = getNumColumns();
			// The adapter already defaults to one column, so only larger counts are passed in.
			if (numColumns > 1) {
				hfAdapter.setNumColumns(numColumns);
			}
			super.setAdapter(hfAdapter);

		} else {
			super.setAdapter(adapter);
		}
	}

	/**
	 * Ignoring later calls keeps children unclipped after initGridView turns clipping off.
	 */
	@Override
	public void setClipChildren(boolean clipChildren) {

	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);

		requestedNumColumns = numColumns;
	}

	@SuppressLint("NewApi")
	@Override
	public int getNumColumns() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getNumColumns();
		} else {
			return fallbackNumColumns;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// HeaderFooterInfo
	//
	///////////////////////////////////////////////////////////////////////////////////

	private static class HeaderFooterInfo {

		/**
		 * view is returned for the first cell of the row, data is returned by getItem, and
		 * selectable decides whether that cell is enabled.
		 */
		public ViewGroup view;
		public Object data;
		public boolean selectable;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// HeaderFooterGridView.HeaderFooterAdapter
	//
	///////////////////////////////////////////////////////////////////////////////////
	private static class HeaderFooterAdapter implements Filterable, WrapperListAdapter {

		/**
		 * Lets setNumColumns notify the observers that the grid registered, in addition to the
		 * wrapped adapter's own notifications.
		 */
		private final DataSetObservable observable = new DataSetObservable();

		// Header views.
		ArrayList<HeaderFooterInfo> headerViewInfos;

		// Footer views.
		ArrayList<HeaderFooterInfo> footerViewInfos;

		private final ListAdapter wrappedAdapter;
		private int numColumns = 1;
		private final boolean filterable;
		/**
		 * Computed once in the constructor from the lists as they were at that moment.
		 */
		boolean headersFootersSelectable;

		public HeaderFooterAdapter(ArrayList<HeaderFooterInfo> headerViewInfos,
								   ArrayList<HeaderFooterInfo> footerViewInfos,
								   ListAdapter adapter) {
			wrappedAdapter = adapter;
			filterable = adapter instanceof Filterable;

			if (headerViewInfos == null) {
				throw new IllegalArgumentException("headerViewInfos cannot be null");
			}
			if (footerViewInfos == null) {
				throw new IllegalArgumentException("footerViewInfos cannot be null");
			}

			// The lists are kept by reference, so they are shared with the owning grid view.
			this.headerViewInfos = headerViewInfos;
			this.footerViewInfos = footerViewInfos;
			headersFootersSelectable = areAllSelectable(headerViewInfos)
				&& areAllSelectable(footerViewInfos);
		}

		public int getHeaderCount() {
			return headerViewInfos.size();
		}

		public int getFooterCount() {
			return footerViewInfos.size();
		}

		@Override
		public boolean isEmpty() {
			return (wrappedAdapter == null || wrappedAdapter.isEmpty())
				&& getHeaderCount() == 0 && getFooterCount() == 0;
		}

		// /////////////////////////////////////////////////////////////////////////////
		//
		// HeaderFooterGridView.HeaderFooterAdapter
		//
		// /////////////////////////////////////////////////////////////////////////////

		public void setNumColumns(int numColumns) {
			// A count below 1 would make every modulo and division in this adapter fail.
			if (numColumns < 1) {
				throw new IllegalArgumentException("Number of columns must be 1 or more");
			}

			if (this.numColumns != numColumns) {
				this.numColumns = numColumns;
				notifyDataChanged();
			}
		}

		/**
		 * A null or empty list counts as all selectable.
		 */
		private boolean areAllSelectable(ArrayList<HeaderFooterInfo> infos) {
			if (infos != null) {
				for (HeaderFooterInfo info : infos) {
					if (!info.selectable) {
						return false;
					}
				}
			}

			return true;
		}

		// /////////////////////////////////////////////////////////////////////////////
		//
		// WrapperListAdapter Implementation
		//
		// /////////////////////////////////////////////////////////////////////////////

		@Override
		public int getCount() {
			if (wrappedAdapter != null) {
				// With 3 columns and 7 items: 3 − 1 = 2 fillers, giving a raw count of 9; one
				// header and one footer add 3 each, for a total of 15. With 6 items the filler
				// count equals numColumns, so no fillers are added and the total is 12.
				final int numFillerViews = numColumns - (wrappedAdapter.getCount() % numColumns);
				final int rawAdapterCount = wrappedAdapter.getCount() + numFillerViews;

				final int headerCount = getHeaderCount() * numColumns;
				final int footerCount = getFooterCount() * numColumns;

				// Filler views only pad an incomplete last row
				return numFillerViews != numColumns
					? headerCount + rawAdapterCount + footerCount
					: headerCount + wrappedAdapter.getCount() + footerCount;
			} else {
				return (getHeaderCount() * numColumns) + (getFooterCount() * numColumns);
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			if (wrappedAdapter != null) {
				return headersFootersSelectable && wrappedAdapter.areAllItemsEnabled();
			} else {
				return true;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			final int headerStateCount = getHeaderCount() * numColumns;
			if (position < headerStateCount) {
				// Within a header row, only the first column can be enabled, and only if its info
				// is selectable.
				return (position % numColumns == 0) && (headerViewInfos.get(position / numColumns).selectable);
			}

			// Adapter
			final int adjAdapterPosition = position - headerStateCount;
			if (wrappedAdapter != null && adjAdapterPosition < wrappedAdapter.getCount()) {
				return wrappedAdapter.isEnabled(adjAdapterPosition);
			}

			// Filler
			final int fillerCount = wrappedAdapter.getCount() % numColumns;
			// Filler cells, for example the 2 cells after 7 items in 3 columns, are never enabled.
			final int adjFillerPosition = fillerCount == 0 ? 0 : numColumns - fillerCount;
			if (position < wrappedAdapter.getCount() + headerStateCount + adjFillerPosition) {
				return false;
			}

			// Footer
			final int footerStateCount = getFooterCount() * numColumns;
			final int adjFooterPosition = position - headerStateCount - wrappedAdapter.getCount()
				- adjFillerPosition;

			if (position < wrappedAdapter.getCount() + headerStateCount + adjFillerPosition
				+ footerStateCount) {
				// The footer offset is relative to the first footer cell, so offset 0, 3, 6 … are
				// the first columns of successive footer rows.
				return (adjFooterPosition % numColumns == 0)
					&& (footerViewInfos.get(adjFooterPosition / numColumns).selectable);
			}

			throw new ArrayIndexOutOfBoundsException(position);
		}

		@Override
		public Object getItem(int position) {
			final int headerStateCount = getHeaderCount() * numColumns;
			if (position < headerStateCount) {
				// The first column of a header row returns that header's data; its placeholder
				// cells return null.
				return (position % numColumns == 0) ? headerViewInfos
					.get(position / numColumns).data : null;
			}

			// Adapter
			final int adjAdapterPosition = position - headerStateCount;
			if (wrappedAdapter != null && adjAdapterPosition < wrappedAdapter.getCount()) {
				return wrappedAdapter.getItem(adjAdapterPosition);
			}

			// Filler
			final int fillerCount = wrappedAdapter.getCount() % numColumns;
			final int adjFillerPosition = fillerCount == 0 ? 0 : numColumns - fillerCount;
			if (position < wrappedAdapter.getCount() + headerStateCount + adjFillerPosition) {
				return null;
			}

			// Footer
			final int footerStateCount = getFooterCount() * numColumns;
			final int adjFooterPosition = position - headerStateCount - wrappedAdapter.getCount()
				- adjFillerPosition;

			if (position < wrappedAdapter.getCount() + headerStateCount + adjFillerPosition
				+ footerStateCount && adjFooterPosition % numColumns == 0) {
				return footerViewInfos.get(adjFooterPosition / numColumns).data;
			}
			throw new ArrayIndexOutOfBoundsException(position);
		}

		@Override
		public long getItemId(int position) {
			final int headerStateCount = getHeaderCount() * numColumns;

			// Adapter
			final int adjAdapterPosition = position - headerStateCount;
			// The check against headerStateCount ensures that header positions never reach the
			// wrapped adapter.
			if (wrappedAdapter != null && position >= headerStateCount
				&& adjAdapterPosition < wrappedAdapter.getCount()) {
				return wrappedAdapter.getItemId(adjAdapterPosition);
			}

			// Header and Footer both have IDs of -1
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			if (wrappedAdapter != null) {
				return wrappedAdapter.hasStableIds();
			}

			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int adjPosition;
			int offset = 0;
			final int headerStateCount = getHeaderCount() * numColumns;
			// Header placeholders copy the header's current height so that the row lines up.
			if (position < headerStateCount) {
				final View headerView = headerViewInfos.get(position / numColumns).view;
				if (position % numColumns == 0) {
					return headerView;
				} else {
					final View dummy = new View(parent.getContext());
					dummy.setVisibility(View.INVISIBLE);
					dummy.setMinimumHeight(headerView.getHeight());
					return dummy;
				}
			}

			// Adapter
			final int adjAdapterPosition = position - headerStateCount;
			if (wrappedAdapter != null) {
				if (adjAdapterPosition < wrappedAdapter.getCount()) {
					final View view =
						wrappedAdapter.getView(adjAdapterPosition, convertView, parent);
					// A recycled convertView may be an invisible filler, so data views are made
					// visible again.
					view.setVisibility(View.VISIBLE);
					return view;
				}
			}

			// Filler
			final int adapterCount = wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
			final int fillerCount = adapterCount % numColumns;
			final int adjFillerPosition = fillerCount == 0 ? 0 : numColumns - fillerCount;
			offset += adjFillerPosition;
			if (position < adapterCount + headerStateCount + offset) {
				// Fillers reuse the last item's view made invisible, which gives the padded cells
				// the same size as a real item.
				final View view = wrappedAdapter.getView(wrappedAdapter.getCount() - 1, convertView,
					parent);
				view.setVisibility(View.INVISIBLE);
				return view;
			}

			// Footer
			final int footerStateCount = getFooterCount() * numColumns;
			adjPosition = position - headerStateCount - adapterCount - offset;

			if (position < adapterCount + headerStateCount + offset + footerStateCount) {
				final View footerView = footerViewInfos.get(adjPosition / numColumns).view;
				// Testing position instead of adjPosition works because headers and data plus
				// fillers fill whole rows, so both values have the same remainder.
				if (position % numColumns == 0) {
					return footerView;
				} else {
					final View dummy = new View(parent.getContext());
					dummy.setVisibility(View.INVISIBLE);
					dummy.setMinimumHeight(footerView.getHeight());
					return dummy;
				}
			}

			throw new ArrayIndexOutOfBoundsException(position);
		}

		@Override
		public int getItemViewType(int position) {
			final int headerStateCount = getHeaderCount() * numColumns;
			final int footerStateCount = getFooterCount() * numColumns;

			// Placeholder cells use the type number just past the wrapped adapter's own types,
			// which is the extra slot that getViewTypeCount reserves.
			if (position < headerStateCount && position % numColumns != 0) {
				return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
			}

			if (wrappedAdapter != null && position >= headerStateCount && position
				< wrappedAdapter.getCount() + headerStateCount
				+ (wrappedAdapter.getCount() % numColumns == 0 ? 0
				: numColumns - wrappedAdapter.getCount() % numColumns)) {
				final int adjPosition = position - headerStateCount;
				final int adapterCount;
				adapterCount = wrappedAdapter.getCount();
				if (adjPosition < adapterCount) {
					return wrappedAdapter.getItemViewType(adjPosition);
				} else if (adapterCount != 0 && numColumns != 1) {
					// Filler cells report the last item's type, matching getView, which builds
					// them from the last item.
					return wrappedAdapter.getItemViewType(adapterCount - 1);
				}
			}

			if (wrappedAdapter != null
				&& position < headerStateCount + wrappedAdapter.getCount() + footerStateCount) {
				return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
			}

			// Positions outside every range get AdapterView's header-or-footer type, which the
			// grid does not recycle.
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			if (wrappedAdapter != null) {
				// The extra slot is for header and footer placeholder views; for example, a
				// wrapped adapter with 2 types yields 3.
				return wrappedAdapter.getViewTypeCount() + 1;
			}
			return 2;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on both sources, so they hear about data changes and
			// column-count changes.
			observable.registerObserver(observer);
			if (wrappedAdapter != null) {
				wrappedAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observable.unregisterObserver(observer);
			if (wrappedAdapter != null) {
				wrappedAdapter.unregisterDataSetObserver(observer);
			}
		}

		// /////////////////////////////////////////////////////////////////////////////
		//
		// Filterable Implementation
		//
		// /////////////////////////////////////////////////////////////////////////////

		@Override
		public Filter getFilter() {
			if (filterable) {
				// Whether the wrapped adapter is filterable was decided in the constructor;
				// otherwise null is returned.
				return ((Filterable) wrappedAdapter).getFilter();
			} else {
				return null;
			}
		}

		// /////////////////////////////////////////////////////////////////////////////
		//
		// WrapperListAdapter Implementation
		//
		// /////////////////////////////////////////////////////////////////////////////

		@Override
		public ListAdapter getWrappedAdapter() {
			return wrappedAdapter;
		}

		public void notifyDataChanged() {
			// Reaches only the observers that were registered through this wrapper.
			observable.notifyChanged();
		}
	}
}
