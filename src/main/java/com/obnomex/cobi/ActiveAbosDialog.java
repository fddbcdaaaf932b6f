/*
 * Settings page that lists the user's active subscriptions. The layout is inflated once in the
 * constructor and returned by createView. The list is filled only when loadAbos is called, so the
 * caller must call it before showing the page.
 */
package com.obnomex.cobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obnomex.cobispiele.R;
import com.obnomex.uilib.clouddialog.NavigationPage;

final class ActiveAbosDialog extends NavigationPage implements View.OnClickListener {

	View view;
	
	View backButton;
	
	ListView abosList;
	
	public ActiveAbosDialog(Context context) {
		super(context);
		view = LayoutInflater.from(context).inflate(R.layout.sett_active_abos, null);

		backButton = view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		
		abosList = (ListView) view.findViewById(R.id.settActiveAbosListView);
	}
	
	public void loadAbos() {
		// A new adapter replaces the previous one on every call, so each visit rebuilds the rows
		// rather than keeping old ones.
		abosList.setAdapter(new ActiveAboAdapter(getContext(), R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate));
	}

	@Override
	public View createView() {
		return view;
	}

	@Override
	public void onClick(View v) {
		if(v == backButton)
		{
			getContainer().pop(true);
		}
		
	}

}
