/*
 * Shows in-app messages in a dialog fragment, using one of two view setups depending on whether
 * the arguments carry a non-empty list of pending messages. With a list, it shows one message at a
 * time: an "HTML" message is loaded into the first web view, and any other message is put into a
 * text view as plain text. Previous and next buttons with a page counter move through the list,
 * and each shown message is passed to the message manager's confirmMessage. Without a list, it
 * loads up to three HTML strings, each into its own web view, and radio buttons switch which one
 * is visible. onCreate must read the arguments before onCreateView, since the layout id, list and
 * strings all come from there, and onStart then stretches the window when full screen was asked
 * for.
 */
package com.obnomex.uilib;

import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment
{

	private static final String logTag = InAppMessageDialogFragment.class.getSimpleName();

	private View headerView;
	private View pagerLayout;
	private View dismissButton;
	private RadioButton helloRadio;
	private RadioButton updateRadio;
	private RadioButton eolRadio;
	/**
	 * In the list setup helloWebView shows every HTML message, while the other two web views are
	 * only hidden.
	 */
	WebView helloWebView;
	WebView updateWebView;
	WebView eolWebView;
	private int layoutResId;
	private String updateMessage;
	private String helloMessage;
	private String eolMessage;
	/**
	 * Filled from the arguments in onCreate; null or empty selects the legacy setup in
	 * onCreateView.
	 */
	ArrayList<InappMessage> pendingMessages = null;
	/**
	 * Set only to the element at currentIndex, and showCurrentMessage does nothing while it is
	 * null.
	 */
	InappMessage currentMessage = null;
	/**
	 * Read in onCreate and applied in onStart.
	 */
	private boolean fullScreen = false;

	// required
	public InAppMessageDialogFragment()
	{
	}

	/**
	 * Dismiss the dialog if the user clicks the button.
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

	/**
	 * Show/hide HelloMessage.
	 */
	private CompoundButton.OnCheckedChangeListener helloCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			if (isChecked)
			{
				helloWebView.setVisibility(View.VISIBLE);

			} else
			{
				helloWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Show/hide UpdateMessage.
	 */
	private CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				updateWebView.setVisibility(View.VISIBLE);

			} else
			{
				updateWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Show/hide EolMessage.
	 */
	private CompoundButton.OnCheckedChangeListener eolCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				eolWebView.setVisibility(View.VISIBLE);

			} else
			{
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private TextView messageText;
	private TextView pageCounter;
	ImageButton prevButton;
	ImageButton nextButton;
	/**
	 * Zero-based position in pendingMessages, changed only by the pager listener after
	 * isValidIndex accepts the new value.
	 */
	int currentIndex;

	/**
	 * Needs the views bound in onCreateView. pageCounter exists only when the list holds two or
	 * more messages, which is why the counter is updated only then.
	 */
	final void showCurrentMessage()
	{
		if (currentMessage != null)
		{
			if (pendingMessages.size() > 1)
			{
				// For example, index 0 of three messages shows "1 / 3".
				pageCounter.setText((currentIndex + 1) + " / " + pendingMessages.size());
			}
			// Any type other than "HTML" is shown as plain text in messageText.
			if (currentMessage.getType().equals("HTML"))
			{
				messageText.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.VISIBLE);

				try
				{
					// A message whose page is not stored yet falls back to its text, the page's
					// address.
					String messageUrl = currentMessage.getFileUrl();
					if (messageUrl == null)
					{
						messageUrl = currentMessage.getText();
					}
					helloWebView.loadUrl(messageUrl);

					// An exception from loading or confirming is caught and dropped, so if loadUrl
					// throws, confirmMessage is skipped for this message.
					InappMessageManager.getInstance().confirmMessage(null, currentMessage);

				} catch (Exception ex)
				{

				}
			} else
			{

				try
				{
					messageText.setVisibility(View.VISIBLE);
					helloWebView.setVisibility(View.INVISIBLE);
					messageText.setText(currentMessage.getText());
					InappMessageManager.getInstance().confirmMessage(null, currentMessage);

				} catch (Exception ex)
				{

				}

			}

		}
	}

	boolean isValidIndex(int index)
	{
		// With three messages, 0 to 2 pass while -1 and 3 fail; a null list rejects every index.
		return (pendingMessages != null) && (index >= 0) && (index < pendingMessages.size());
	}

	private final View.OnClickListener pagerClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A click from any view other than the two buttons leaves newIndex unchanged, so the
			// current message is shown again.
			int newIndex = currentIndex;
			if (v == prevButton)
			{
				newIndex--;
			} else if (v == nextButton)
			{
				newIndex++;
			}

			// Paging stops at the ends rather than wrapping: at index 0, prev gives -1, which
			// fails the check, and nothing changes.
			if (isValidIndex(newIndex))
			{
				currentIndex = newIndex;
				currentMessage = pendingMessages.get(currentIndex);
				showCurrentMessage();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The fragment needs an arguments bundle. Missing keys give 0, null or false, and a null
		// list leads to the legacy setup.
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		layoutResId = arguments.getInt("dialogLayoutResId");
		pendingMessages = arguments.getParcelableArrayList("pendingMessages");
		updateMessage = arguments.getString("updateMessageString");
		helloMessage = arguments.getString("helloMessageString");
		eolMessage = arguments.getString("eolMessageString");
		fullScreen = arguments.getBoolean("shouldDialogBeFullScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated with the container's layout params but not attached, so the
		// returned view is the layout root.
		View view = inflater.inflate(layoutResId, container, false);

		// A non-empty message list selects the list setup; otherwise the layout is treated as the
		// legacy tabbed one.
		if ((pendingMessages != null) && (pendingMessages.size() > 0))
		{
			// new layout
			headerView = view.findViewById(R.id.header);
			pagerLayout = view.findViewById(R.id.pager_layout);

			dismissButton = view.findViewById(R.id.dismiss_button);
			dismissButton.setOnClickListener(dismissListener); // dismiss the dialog

			helloWebView = (WebView)view.findViewById(R.id.hello_webview);
			helloWebView.setVisibility(View.INVISIBLE);
			// Each web view carries this fragment as its view tag.
			helloWebView.setTag(this);
			InappBrowserActivity.attachBrowserClient(helloWebView, null, true);

			updateWebView = (WebView)view.findViewById(R.id.update_webview);
			InappBrowserActivity.attachBrowserClient(updateWebView, null, true);
			// Only helloWebView is used for messages in this setup, so the other two web views
			// take no space.
			updateWebView.setVisibility(View.GONE);
			updateWebView.setTag(this);

			eolWebView = (WebView)view.findViewById(R.id.eol_webview);
			InappBrowserActivity.attachBrowserClient(eolWebView, null, true);
			eolWebView.setVisibility(View.GONE);
			eolWebView.setTag(this);

			messageText = (TextView)view.findViewById(R.id.message_text);
			messageText.setVisibility(View.INVISIBLE);
			messageText.setMovementMethod(new ScrollingMovementMethod());

			// setLayerType exists only from API level 11, so older devices skip the software-layer
			// calls.
			if (Build.VERSION.SDK_INT >= 11)
			{
				helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// The header is shown only in the legacy setup.
			headerView.setVisibility(View.GONE);

			// paging
			if ((pendingMessages != null) && (pendingMessages.size() > 1))
			{
				pagerLayout.setVisibility(View.VISIBLE);
				prevButton = (ImageButton)view.findViewById(R.id.prev_button);
				prevButton.setOnClickListener(pagerClickListener);
				nextButton = (ImageButton)view.findViewById(R.id.next_button);
				nextButton.setOnClickListener(pagerClickListener);
				pageCounter = (TextView)view.findViewById(R.id.page_counter);
			} else
			{
				pagerLayout.setVisibility(View.INVISIBLE);
			}

			// Each time the view is created, display restarts at the first message.
			currentIndex = 0;

			if ((pendingMessages != null) && (pendingMessages.size() > 0))
			{
				currentMessage = pendingMessages.get(currentIndex);
				showCurrentMessage();
			}

			// The compact layout gets its own web view background colour; every other layout uses
			// the regular one.
			if (layoutResId == R.layout.inapp_message_dialog_compact)
			{
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));

			} else
			{
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
			}
		}		// old layout
		else
		{
			// The legacy setup reads the three message strings instead of the list.
			view = setupLegacyViews(view);
		}

		return view;
	}

	/**
	 * Binds the tabbed views, selects a default tab, loads each non-null string into its web view,
	 * and styles the tabs that remain by how many there are.
	 */
	private View setupLegacyViews(View view)
	{
		headerView = view.findViewById(R.id.header);
		pagerLayout = view.findViewById(R.id.pager_layout);
		
		headerView.setVisibility(View.VISIBLE);
		pagerLayout.setVisibility(View.INVISIBLE);

		messageText = (TextView)view.findViewById(R.id.message_text);
		messageText.setVisibility(View.GONE);

		dismissButton = view.findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(dismissListener); // dismiss the dialog

		helloRadio = (RadioButton)view.findViewById(R.id.hello_radio);
		helloRadio.setOnCheckedChangeListener(helloCheckListener);

		updateRadio = (RadioButton)view.findViewById(R.id.update_radio);
		updateRadio.setOnCheckedChangeListener(updateCheckListener);

		eolRadio = (RadioButton)view.findViewById(R.id.eol_radio);
		eolRadio.setOnCheckedChangeListener(eolCheckListener);

		helloWebView = (WebView)view.findViewById(R.id.hello_webview);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag((InAppMessageDialogFragment)this);

		InappBrowserActivity.attachBrowserClient(helloWebView, null, true);

		updateWebView = (WebView)view.findViewById(R.id.update_webview);
		updateWebView.setVisibility(View.INVISIBLE);
		updateWebView.setTag((InAppMessageDialogFragment)this);
		InappBrowserActivity.attachBrowserClient(updateWebView, null, true);

		eolWebView = (WebView)view.findViewById(R.id.eol_webview);
		InappBrowserActivity.attachBrowserClient(eolWebView, null, true);
		eolWebView.setVisibility(View.INVISIBLE);
		eolWebView.setTag(this);

		if (Build.VERSION.SDK_INT >= 11)
		{
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// default visibility
		if (helloMessage == null)
		{
			helloRadio.setEnabled(false);
		} else
		{
			helloRadio.setChecked(true);
			helloWebView.setVisibility(View.VISIBLE);
		}

		if (updateMessage == null)
		{
			updateRadio.setEnabled(false);
		} else if (helloMessage == null)
		{
			updateRadio.setChecked(true);
			updateWebView.setVisibility(View.VISIBLE);
		}

		if (eolMessage == null)
		{
			eolRadio.setEnabled(false);
		} else if ((helloMessage == null) && (updateMessage == null))
		{
			eolRadio.setChecked(true);
			eolWebView.setVisibility(View.VISIBLE);
		}

		// Collects the tabs that have a message, in hello, update, eol order, so at most three.
		ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>(5);
		if (helloMessage == null)
		{
			helloRadio.setVisibility(View.GONE);
		} else
		{
			try
			{
				// The HTML is sent as Base64 so that loadData takes it as bytes, and characters
				// such as '#' or '%' are not read as URL syntax.
				byte[] messageData = helloMessage.getBytes("UTF-8");
				String base64 = Base64.encodeToString(messageData, Base64.DEFAULT);
				helloWebView.loadData(base64, "text/html; charset=utf-8", "base64");

			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			radioButtonList.add(helloRadio);
		}
		if (updateMessage == null)
		{
			updateRadio.setVisibility(View.GONE);
		} else
		{
			try
			{
				byte[] messageData = updateMessage.getBytes("UTF-8");
				String base64 = Base64.encodeToString(messageData, Base64.DEFAULT);
				updateWebView.loadData(base64, "text/html; charset=utf-8", "base64");

			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			radioButtonList.add(updateRadio);
		}
		if (eolMessage == null)
		{
			eolRadio.setVisibility(View.GONE);
		} else
		{
			try
			{
				byte[] messageData = eolMessage.getBytes("UTF-8");
				String base64 = Base64.encodeToString(messageData, Base64.DEFAULT);
				eolWebView.loadData(base64, "text/html; charset=utf-8", "base64");

			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			radioButtonList.add(eolRadio);
		}

		// The compact layout hides the navigation and hides the only tab when there is one, since
		// there is nothing to switch to.
		if (layoutResId == R.layout.inapp_message_dialog_compact)
		{
			// hide navigation
			pagerLayout.setVisibility(View.GONE);

			if (radioButtonList.size() == 1)
			{
				radioButtonList.get(0).setVisibility(View.INVISIBLE);
			}

			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_compact_background));

		} else
		{
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));

			// The backgrounds follow the tab count: one tab is hidden, two get begin and end
			// shapes, three get begin, middle and end, and zero matches no case.
			switch (radioButtonList.size())
			{
				case 1:
					radioButtonList.get(0).setVisibility(View.INVISIBLE);
					break;
				case 2:
					radioButtonList.get(0).setBackgroundResource(R.drawable.maps_dialog_begin_tab_selected_widget);
					radioButtonList.get(1).setBackgroundResource(R.drawable.maps_dialog_end_tab_selected_widget);
					break;
				case 3:
					radioButtonList.get(0).setBackgroundResource(R.drawable.maps_dialog_begin_tab_selected_widget);
					radioButtonList.get(1).setBackgroundResource(R.drawable.maps_dialog_middle_tab_selected_widget);
					radioButtonList.get(2).setBackgroundResource(R.drawable.maps_dialog_end_tab_selected_widget);
					break;
			}
		}
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The window size is set here because the dialog's window exists by onStart, and getDialog
		// is null when the fragment is not shown as a dialog.
		if ((getDialog() != null) && (fullScreen))
		{
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}
