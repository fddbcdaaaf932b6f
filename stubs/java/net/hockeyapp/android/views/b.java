// Stand-in for the HockeyApp SDK's feedback message row view (shaded as net.hockeyapp.android.views.b):
// three text views with the SDK's ids 12289 (author), 12290 (date), 12291 (text); a(int) picks the
// row background (0 or 1).
package net.hockeyapp.android.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b extends LinearLayout
{
	public b(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		for (int id = 12289; id <= 12291; id++)
		{
			TextView view = new TextView(context);
			view.setId(id);
			view.setTextColor(Color.BLACK);
			addView(view);
		}
	}

	public void a(int style)
	{
		setBackgroundColor(style == 0 ? Color.WHITE : Color.rgb(0xEE, 0xEE, 0xEE));
	}
}
