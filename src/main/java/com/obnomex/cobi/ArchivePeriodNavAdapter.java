/*
 * List adapter that shows the nodes of a grouped list as navigation rows and keeps one of them
 * selected. The subclass's onSelectionChanged runs when the selection is set by index, by a click,
 * or when the source is replaced. attachTo must run before any row is drawn, because it loads the
 * label and colours that getView uses. It must also run before a click, which needs the stored
 * list view. The selected row is reported as disabled, so the list view does not deliver clicks
 * for it.
 */
package com.obnomex.cobi;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.util.grouping.Group;
import com.obnomex.util.grouping.GroupItem;
import com.obnomex.util.grouping.GroupType;
import com.obnomex.util.grouping.GroupedList;

import java.util.List;

public abstract class ArchivePeriodNavAdapter<T extends GroupItem> extends BaseAdapter implements AdapterView.OnItemClickListener {

	private GroupedList<T> source;
	/**
	 * Index into source.getNodes() of the selected group; it is 0 until changed.
	 */
	private int selectedIndex;

	private ColorStateList selectedTextColor;
	private ColorStateList normalTextColor;

	private ListView listView;
	private String allLabel;

	public abstract void onSelectionChanged(Group selected);

	public ArchivePeriodNavAdapter(GroupedList<T> source) {
		this.source = source;
	}

	private Group selectedItem() {
		// Returns null instead of throwing when no node exists at the index, so callers can still
		// pass the result to onSelectionChanged.
		try {
			return (Group) source.getNodes().get(selectedIndex);
		} catch (Throwable t) {
			return null;
		}
	}

	public final List<T> getItems() {
		// Unlike selectedItem, this lookup throws if the source has no node at the selected index.
		return ((Group) source.getNodes().get(selectedIndex)).getItems();
	}

	public final void selectIndex(int index) {
		// Out-of-range indices are ignored, and the subclass is not notified.
		if (index >= 0 && index < source.getNodes().size()) {
			selectedIndex = index;
			notifyDataSetChanged();
			onSelectionChanged(selectedItem());
		}
	}

	public final void attachTo(ListView listView) {
		this.listView = listView;
		this.listView.setAdapter(this);
		this.listView.setOnItemClickListener(this);

		// The label is handed to Group.formatKey in getView, and the two colours tell HIGHLIGHTED
		// groups from the others.
		allLabel = listView.getContext().getString(R.string.archiveNavAll);
		selectedTextColor = listView.getContext().getResources()
				.getColorStateList(R.color.arch_nav_blue_text_color);
		normalTextColor = listView.getContext().getResources()
				.getColorStateList(R.color.arch_nav_base_text_color);
	}

	public final void setSource(GroupedList<T> source) {

		// sel is null if the old source was empty; the selection is then reset.
		Group sel = selectedItem();
		// The old index is reused only when the new source has at least as many nodes, which keeps
		// it in range. Example: with 5 old nodes, index 3 selected and 4 new nodes, the selection
		// resets to 0 even if the same group is still there.
		if (sel != null && source.getNodes().size() >= this.source.getNodes().size()) {
			Group g = (Group) source.getNodes().get(selectedIndex);
			// A group counts as the same when its kind, key and second key all compare equal with
			// ==.
			if (g.getKind() == sel.getKind() && g.getKey() == sel.getKey()
					&& g.getSecondKey() == sel.getSecondKey()) {

				// same group still selected: keep the selection
				this.source = source;
				onSelectionChanged(selectedItem());
				notifyDataSetChanged();
				return;
			}
		}
		this.source = source;
		// Otherwise the selection falls back to the first node; with an empty new source the
		// subclass receives null.
		selectedIndex = 0;
		onSelectionChanged(selectedItem());
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return source.getNodes().size();
	}

	@Override
	public Object getItem(int position) {
		try {
			return source.getNodes().get(position);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.arch_period_nav_item, parent, false);
			// The text view is stored as the row's tag, so recycled rows skip the findViewById
			// lookup.
			convertView.setTag(convertView.findViewById(R.id.navItemCheckedTextView));
		}

		TextView text = (TextView) convertView.getTag();
		Group group = (Group) source.getNodes().get(position);
		// The colour follows the group's kind, not the selection: HIGHLIGHTED groups use
		// selectedTextColor.
		if (group.getKind() == GroupType.HIGHLIGHTED) {
			text.setTextColor(selectedTextColor);
		} else {
			text.setTextColor(normalTextColor);
		}
		text.setText(group.formatKey(allLabel));
		// The selected row is drawn disabled, which matches isEnabled.
		convertView.setEnabled(isEnabled(position));

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != selectedIndex;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		onSelectionChanged(selectedItem());
		// invalidateViews redraws the rows so the disabled state moves to the new selection;
		// unlike selectIndex, no notifyDataSetChanged is sent.
		listView.invalidateViews();
	}
}
