package com.tm.taskmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.view.R;

import java.util.List;

/**
 * The old task manager's process rows: icon, name, memory in kB and a check box that selects the
 * process for killing.
 */
public class AppProcess_ArrayAdapter extends ArrayAdapter<AppProcess_ListItem> {

	final List<AppProcess_ListItem> m_Items;
	private final int mResource;

	public AppProcess_ArrayAdapter(Context _context, int _resource, List<AppProcess_ListItem> _items) {
		super(_context, _resource, _items);
		m_Items = _items;
		mResource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		final AppProcess_ListItem item = getItem(position);
		((ImageView) row.findViewById(R.id.ApplicationImage)).setImageDrawable(item.ApplicationIcon);
		((TextView) row.findViewById(R.id.ProcessName)).setText(item.sApplicationLabel);
		((TextView) row.findViewById(R.id.ProcessMemory)).setText(item.iMemSizekBytes + " kB");
		final CheckBox selected = (CheckBox) row.findViewById(R.id.ProcessSelected);
		selected.setOnCheckedChangeListener(null);
		selected.setChecked(item.IsSelected);
		selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _button, boolean _checked) {
				item.IsSelected = _checked;
			}
		});
		return row;
	}
}
