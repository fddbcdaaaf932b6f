package net.hockeyapp.android.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.hockeyapp.android.c.c;
import net.hockeyapp.android.views.b;

public final class a extends BaseAdapter {
	private Context a;
	private ArrayList<c> b;
	private SimpleDateFormat c;
	private SimpleDateFormat d;
	private TextView f;
	private TextView g;
	private Date e;
	private TextView h;

	public a(Context cxt, ArrayList<c> messages) {
		this.a = cxt;
		this.b = messages;
		
		// Parses UTC timestamps such as 2012-05-01T10:20:30Z; the literal Z is matched as text, so
		// the time zone is set to UTC explicitly.
		this.c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		this.c.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.d = new SimpleDateFormat("d MMM h:mm a");
	}
	
	public void a() {
		if (b != null) b.clear();
	}

	public void a(c message) {
		if ((message != null) && (b != null)) b.add(message);
	}
	
	@Override
	public int getCount() {
		return b.size();
	}

	@Override
	public Object getItem(int position) {
		return b.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		c msg_v = this.b.get(position);
		
		// A recycled view is assumed to be of type b, the only type this adapter creates.
		b itemView = convertView == null ? new b(this.a) : (b) convertView;
		
		if (msg_v != null) {
			this.f = (TextView) itemView.findViewById(12289);
			this.g = (TextView) itemView.findViewById(12290);
			this.h = (TextView) itemView.findViewById(12291);
			
			// On a parse failure the date field keeps whatever text a recycled view held.
			try {
                this.e = this.c.parse(msg_v.b());
                this.g.setText(this.d.format(this.e));
            } catch (ParseException e) {
                e.printStackTrace();
            }
			
			this.f.setText(msg_v.c());
			this.h.setText(msg_v.a());
		}
		
		// Alternates 0 and 1 across rows so neighbouring rows get different styling.
		int color = position % 2 == 0 ? 0 : 1;
		itemView.a(color);
	
		return itemView;
	}
}
