/*
 * Shows feedback messages as list rows. The caller fills the list through add and clear, and
 * getView puts each message's author, creation time and text into a new or recycled
 * FeedbackMessageView. The creation time is parsed with a UTC input pattern and written out with a
 * short day, month and time pattern. The text views and the parsed date sit in instance fields
 * that every getView call overwrites, so they hold only the most recent row. Like the
 * SimpleDateFormat instances, they are shared by all rows.
 */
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

import net.hockeyapp.android.objects.FeedbackMessage;
import net.hockeyapp.android.views.FeedbackMessageView;

public final class MessagesAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list is stored as it is, so add and clear change that same list.
	 */
	private ArrayList<FeedbackMessage> messages;
	private SimpleDateFormat inputFormat;
	private SimpleDateFormat outputFormat;
	private TextView authorTextView;
	private TextView dateTextView;
	private Date date;
	private TextView messageTextView;

	public MessagesAdapter(Context cxt, ArrayList<FeedbackMessage> messages) {
		this.context = cxt;
		this.messages = messages;
		
		// Parses UTC timestamps such as 2012-05-01T10:20:30Z; the literal Z is matched as text, so
		// the time zone is set to UTC explicitly.
		this.inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		this.inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The output uses the default zone and locale; when the default zone is UTC, the example
		// above becomes 1 May 10:20 AM.
		this.outputFormat = new SimpleDateFormat("d MMM h:mm a");
	}
	
	public void clear() {
		if (messages != null) messages.clear();
	}

	public void add(FeedbackMessage message) {
		// Null messages are skipped, so this method never puts a null entry in the list.
		if ((message != null) && (messages != null)) messages.add(message);
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id refers to whatever sits at that position after
		// clear or add.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedbackMessage msg_v = this.messages.get(position);
		
		// A recycled view is assumed to be a FeedbackMessageView, the only type this adapter creates.
		FeedbackMessageView itemView = convertView == null ? new FeedbackMessageView(this.context) : (FeedbackMessageView) convertView;
		
		// A null entry can still come from the caller's own list; its row keeps any recycled text
		// but still gets the row styling below.
		if (msg_v != null) {
			this.authorTextView = (TextView) itemView.findViewById(FeedbackMessageView.AUTHOR_TEXT_VIEW_ID);
			this.dateTextView = (TextView) itemView.findViewById(FeedbackMessageView.DATE_TEXT_VIEW_ID);
			this.messageTextView = (TextView) itemView.findViewById(FeedbackMessageView.MESSAGE_TEXT_VIEW_ID);
			
			// On a parse failure the date field keeps whatever text a recycled view held.
			try {
                this.date = this.inputFormat.parse(msg_v.getCreatedAt());
                this.dateTextView.setText(this.outputFormat.format(this.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
			
			this.authorTextView.setText(msg_v.getName());
			this.messageTextView.setText(msg_v.getText());
		}
		
		// Alternates 0 and 1 across rows so neighbouring rows get different styling.
		int color = position % 2 == 0 ? 0 : 1;
		itemView.setFeedbackMessageViewBgAndTextColor(color);
	
		return itemView;
	}
}
