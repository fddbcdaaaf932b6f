/*
 * Drives the reader's page panel, which has a horizontal strip with one item per document page and
 * a toolbar whose buttons open sub-panels and act on the selected pages through the reader. The
 * constructor looks up each view in the reader activity and wires this object as the click
 * listener. It also removes buttons whose feature is not configured and narrows right margins by
 * their width. showPages opens the panel for a selection of one or two page numbers, and
 * setSelection and reloadSelection update it only while it shows. The strip lists items only while
 * the panel is visible, and one shared close button dismisses whichever sub-panel is open.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;

public class PdfPageAdapter extends BaseAdapter implements OnClickListener,
                                                   OnItemClickListener
{
   public static final String TAG            = PdfPageAdapter.class.getSimpleName();
   /**
    * Read from a boolean resource as the last step of the constructor. When false, showPages,
    * hidePanel and collapse do nothing.
    */
   protected boolean        enabled     = true;

   /**
    * Taken from the singleton when the adapter is created, so the reader activity must exist and
    * have its layout set before construction.
    */
   PdfReaderActivity        reader      = PdfReaderActivity.getInstance();
   protected String         singlePageLabel, pageRangeLabel, hintLabel;
   /**
    * Read from integer resources and passed to the bitmap cache when pages are saved. The width
    * chosen depends on the page's orientation.
    */
   protected int            landscapeWidth, portraitWidth, thumbHeight;
   protected PageView[]     pages;
   /**
    * Holds one or two page numbers, compared with PageView.getPageIndex. The first one is also the
    * strip position to scroll to.
    */
   protected int[]          selectedPages;
   protected InputMethodManager keyboard;
   protected HorizontalListView pageStrip;
   protected ImageView      favoriteButton, settingsButton, gotoButton, zoomButton, searchButton;
   protected View           zoomPanel, panel, searchPanel, gotoPanel;
   protected EditText       searchInput;
   protected TextView       pageLabel;
   protected ListView       searchResults;
   protected View zoomInButton, zoomOutButton, closeButton, optionsPanel,
            saveButton, sharePanel, printButton, exportButton;

   public PdfPageAdapter()
   {
      // panel stays null until the end of the constructor, so isShowing is false and getCount
      // returns 0 for the whole of construction.
      View pagePanel = reader.findViewById(R.id.page_panel);
      keyboard = (InputMethodManager) reader.getSystemService(Context.INPUT_METHOD_SERVICE);

      View compactPanel = null;
      if (reader.isCompactLayout())
      {
         compactPanel = reader.findViewById(R.id.compact_panel);
         if (compactPanel != null)
            compactPanel.setVisibility(View.INVISIBLE);
      }

      pages = PdfReaderActivity.getDocumentPages();

      singlePageLabel = reader.getString(R.string.page_label_single);
      pageRangeLabel = reader.getString(R.string.page_label_range);
      hintLabel = reader.getString(R.string.page_label_hint);
      landscapeWidth = reader.getResources()
                                 .getInteger(R.integer.landscape_width);

      portraitWidth = reader.getResources()
                                .getInteger(R.integer.portrait_width);

      thumbHeight = reader.getResources()
                               .getInteger(R.integer.thumb_height);

      pageStrip = (HorizontalListView) reader.findViewById(R.id.page_strip);

      // Views the layout may lack are null-checked. save_button, the zoom in and out buttons when
      // a zoom button exists, and the search panel's input and list when search is enabled are
      // used unchecked, so the layout must supply them.
      if (pageStrip != null)
      {
         pageStrip.setListAdapter(this);
         pageStrip.setOnItemClickListener(this);
      }

      favoriteButton = (ImageView) reader.findViewById(R.id.favorite_button);

      if (favoriteButton != null)
      {
         // Without a favorite provider the button is removed, and its width is later taken off
         // neighbouring margins.
         if (reader.getFavoriteProvider() == null)
         {
            favoriteButton.setVisibility(View.GONE);
         }
         else
         {
            favoriteButton.setOnClickListener(this);
         }
      }

      settingsButton = (ImageView) reader.findViewById(R.id.settings_button);

      if (settingsButton != null)
      {
         // The settings button starts the configured index activity, so it is removed when no
         // index class is set.
         if (PdfReaderConfig.getInstance()
                            .getIndexClass() == null)
         {
            settingsButton.setVisibility(View.GONE);
         }
         else
         {
            settingsButton.setOnClickListener(this);
         }
      }

      gotoButton = (ImageView) reader.findViewById(R.id.goto_button);

      if (gotoButton != null)
      {
         if (reader.isGotoEnabled())
         {
            gotoButton.setVisibility(View.VISIBLE);
            gotoButton.setOnClickListener(this);
         }
         else
         {
            gotoButton.setVisibility(View.INVISIBLE);
         }
      }

      gotoPanel = reader.findViewById(R.id.goto_panel);
      saveButton = reader.findViewById(R.id.save_button);
      saveButton.setOnClickListener(this);

      zoomButton = (ImageView) reader.findViewById(R.id.zoom_button);

      if (zoomButton != null)
      {
         zoomButton.setOnClickListener(this);
         zoomPanel = reader.findViewById(R.id.zoom_panel);

         zoomInButton = reader.findViewById(R.id.zoom_in_button);
         zoomInButton.setOnClickListener(this);
         zoomOutButton = reader.findViewById(R.id.zoom_out_button);
         zoomOutButton.setOnClickListener(this);
      }

      closeButton = reader.findViewById(R.id.close_button);

      if (closeButton != null)
         closeButton.setOnClickListener(this);

      optionsPanel = reader.findViewById(R.id.options_panel);
      sharePanel = reader.findViewById(R.id.share_panel);
      printButton = reader.findViewById(R.id.print_button);

      if (printButton != null)
         printButton.setOnClickListener(this);

      exportButton = reader.findViewById(R.id.export_button);

      if (exportButton != null)
         exportButton.setOnClickListener(this);

      pageLabel = (TextView) reader.findViewById(R.id.page_label);

      // The label starts with the document title when the reader has one, and otherwise keeps the
      // layout's text.
      if ((pageLabel != null) && (reader.getDocumentTitle() != null))
         pageLabel.setText(reader.getDocumentTitle());

      searchButton = (ImageView) reader.findViewById(R.id.search_button);

      if (searchButton != null)
      {
         SearchResultAdapter articleSource = PdfReaderActivity.getArticleSource();

         // Search needs an article source, which is given the input box and result list to work
         // with.
         if (articleSource == null)
         {
            searchButton.setVisibility(View.GONE);
         }
         else
         {
            searchButton.setOnClickListener(this);
            searchPanel = reader.findViewById(R.id.search_panel);
            searchInput = (EditText) searchPanel.findViewById(R.id.search_input);
            searchResults = (ListView) searchPanel.findViewById(R.id.search_results);
            searchResults.setOnTouchListener(new SearchTouchListener(this));

            articleSource.setSearchBox(searchInput);
            articleSource.setListView(searchResults);

            // If the input already holds text, the click handler runs now, so the search panel
            // opens with that query.
            if (searchInput.getText()
                           .length() > 0)
               searchButton.performClick();
         }
      }

      // When the goto button is GONE, the right margins of the zoom, options and share panels, the
      // page label and the search panel shrink by its width. The label and search panel shrink
      // only when their margin is at least that width, while the others shrink unconditionally.
      // Example: a margin of 96 and a width of 48 give 48.
      if ((gotoButton != null) && (gotoButton.getVisibility() == View.GONE))
      {
         if (zoomPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) zoomPanel.getLayoutParams();
            params.rightMargin -= gotoButton.getWidth();
            zoomPanel.setLayoutParams(params);
         }

         if (optionsPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) optionsPanel.getLayoutParams();
            params.rightMargin -= gotoButton.getWidth();
            optionsPanel.setLayoutParams(params);
         }

         if (sharePanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) sharePanel.getLayoutParams();
            params.rightMargin -= gotoButton.getWidth();
            sharePanel.setLayoutParams(params);
         }

         if (pageLabel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) pageLabel.getLayoutParams();

            // Example: a margin of 30 with a button 48 wide stays 30, rather than becoming -18.
            if (params.rightMargin >= gotoButton.getWidth())
               params.rightMargin -= gotoButton.getWidth();

            pageLabel.setLayoutParams(params);
         }

         if (searchPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) searchPanel.getLayoutParams();

            if (params.rightMargin >= gotoButton.getWidth())
               params.rightMargin -= gotoButton.getWidth();

            searchPanel.setLayoutParams(params);
         }
      }

      // The same adjustment for a removed favorite button, applied only to the zoom panel, page
      // label and search panel.
      if ((favoriteButton != null) && (favoriteButton.getVisibility() == View.GONE))
      {
         if (zoomPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) zoomPanel.getLayoutParams();
            params.rightMargin -= favoriteButton.getWidth();
            zoomPanel.setLayoutParams(params);
         }

         if (pageLabel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) pageLabel.getLayoutParams();

            if (params.rightMargin >= favoriteButton.getWidth())
               params.rightMargin -= favoriteButton.getWidth();

            pageLabel.setLayoutParams(params);
         }

         if (searchPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) searchPanel.getLayoutParams();

            if (params.rightMargin >= favoriteButton.getWidth())
               params.rightMargin -= favoriteButton.getWidth();

            searchPanel.setLayoutParams(params);
         }
      }

      // The same adjustment for a removed search button, applied to the zoom panel and page label.
      if ((searchButton != null) && (searchButton.getVisibility() == View.GONE))
      {
         if (zoomPanel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) zoomPanel.getLayoutParams();
            params.rightMargin -= searchButton.getWidth();
            zoomPanel.setLayoutParams(params);
         }

         if (pageLabel != null)
         {
            MarginLayoutParams params = (MarginLayoutParams) pageLabel.getLayoutParams();

            if (params.rightMargin >= searchButton.getWidth())
               params.rightMargin -= searchButton.getWidth();

            pageLabel.setLayoutParams(params);
         }
      }

      panel = pagePanel;

      enabled = reader.getResources()
                      .getBoolean(R.bool.page_panel_enabled);

   }

   /**
    * Returns false for an index outside the pages array, so with 10 pages an index of -1 or 10 is
    * ignored. Otherwise it asks the reader to select the page's Y spans and returns that result.
    */
   private boolean openPageAt(int index, boolean disablePaging)
   {
      if ((index >= 0) && (index < pages.length))
      {
         return PdfReaderActivity.getInstance()
                                   .selectLogicalPage(pages[index].getYSpans(),
                                                      false);
      }
      else
         return false;
   }

   /**
    * True when the reader reports the selection as downloaded. This decides the favorite icon and
    * whether the share or options panel opens.
    */
   private boolean checkSelection(int[] selection)
   {
      return reader.isPagesDownloaded(selection);
   }

   public final PdfReaderActivity getReader()
   {
      return reader;
   }

   /**
    * Does nothing for a null selection or a disabled panel. The panel is made visible before
    * notifyDataSetChanged because getCount returns 0 while it is hidden, so the reverse order
    * would refresh an empty strip. The strip then scrolls to the first selected page, so indices
    * needs at least one entry.
    */
   public final void showPages(int[] indices)
   {
      if ((indices != null) && (enabled))
      {
         selectedPages = indices;

         panel.setVisibility(View.VISIBLE);
         notifyDataSetChanged();

         // reset selection on page strip
         if (pageStrip != null)
            pageStrip.scrollToPosition(selectedPages[0]);

         if (favoriteButton != null)
         {
            if (checkSelection(selectedPages))
               favoriteButton.setImageResource(R.drawable.ic_page_downloaded);
            else
               favoriteButton.setImageResource(R.drawable.ic_page_download);
         }
      }
   }

   /**
    * Handles only request code 8922, which the settings button uses to start the index activity.
    * The result code is a page number counted from 1, so result 3 opens strip position 2.
    * RESULT_CANCELED (0), any result below 1 such as RESULT_OK (-1), and any other request code
    * all return false. True means a page was requested, whatever openPageAt returned.
    */
   public final boolean handleActivityResult(int requestCode, int resultCode)
   {
      switch (requestCode)
      {
         case 8922 :
         {
            if (resultCode != Activity.RESULT_CANCELED)
            {
               if ((resultCode) - 1 >= 0)
               {
                  openPageAt((resultCode) - 1, false);
                  return true;
               }
            }
            break;
         }
         default :
            break;
      }

      return false;
   }

   protected final boolean isPageAvailable(PageView item)
   {
      return reader.isPageDownloaded(item);
   }

   /**
    * Re-applies the stored selection to refresh highlights, the strip position and the favorite
    * icon. It has no effect while the panel is hidden, because setSelection checks isShowing.
    */
   public final void reloadSelection()
   {
      if (selectedPages != null)
         setSelection(selectedPages);
   }

   /**
    * Unlike showPages, this only updates a panel that is already visible and never opens it, and
    * while hidden it does not even store the selection. indices needs at least one entry, since
    * the first is used for scrolling.
    */
   public final void setSelection(int[] indices)
   {
      if (isShowing())
      {
         selectedPages = indices;
         notifyDataSetChanged();

         // reset selection on page strip
         if (pageStrip != null)
            pageStrip.scrollToPosition(selectedPages[0]);

         if (favoriteButton != null)
         {
            if (checkSelection(indices))
               favoriteButton.setImageResource(R.drawable.ic_page_downloaded);
            else
               favoriteButton.setImageResource(R.drawable.ic_page_download);
         }
      }
   }

   protected final boolean isSelected(PageView pageObject)
   {

      // Example: with selectedPages {3} only page index 3 matches, with {3, 4} both match, and a
      // null selection matches nothing.
      return ((selectedPages != null)
                 && ((selectedPages[0] == pageObject.getPageIndex()) || ((selectedPages.length > 1)
                                                                            && (selectedPages[1] == pageObject.getPageIndex())) ? true
                                                                                                                                  : false));
   }

   /**
    * Example: {5} formats singlePageLabel with 5, and {5, 6} formats pageRangeLabel with 5 and 6.
    * Entries after the second are ignored, and at least one entry is needed.
    */
   public final String formatPageLabel(int[] pages)
   {
      if (pages.length == 1)
         return String.format(singlePageLabel, pages[0]);
      else
         return String.format(pageRangeLabel, pages[0], pages[1]);
   }

   public final void hidePanel()
   {
      if (enabled)
         panel.setVisibility(View.INVISIBLE);
   }

   /**
    * Clicks close only when a sub-panel is open, so onClick hides every sub-panel and the keyboard
    * while the main panel stays as it is.
    */
   public final void dismissPanel()
   {
      if ((closeButton != null) && (closeButton.getVisibility() == View.VISIBLE))
         closeButton.performClick();
   }

   public final boolean isShowing()
   {
      return ((panel != null) && (panel.getVisibility() == View.VISIBLE));
   }

   /**
    * Backs out in two steps: an open sub-panel closes first, and the main panel hides only when
    * none is open. Does nothing when the panel is disabled.
    */
   public final void collapse()
   {
      if (enabled)
      {
         if ((closeButton != null) && (closeButton.getVisibility() == View.VISIBLE))
            closeButton.performClick();
         else
            hidePanel();
      }
   }

   @Override
   public int getCount()
   {
      // Empty while the panel is hidden, so a hidden strip builds no item views.
      return (!isShowing() ? 0 : pages.length);
   }

   @Override
   public Object getItem(int paramInt)
   {
      return null;
   }

   @Override
   public long getItemId(int position)
   {
      return 0;
   }

   @Override
   public View getView(int index, View convertView, ViewGroup parent)
   {
      // A holder is inflated and tagged only for a new view, and a recycled view keeps its holder
      // and is rebound to the page at this position.
      if (convertView == null)
      {
         convertView = LayoutInflater.from(reader)
                                     .inflate(R.layout.pdf_page_strip_item,
                                              parent,
                                              false);
         convertView.setTag(new PdfPageViewHolder(this, convertView));
      }
      PdfPageViewHolder holder = (PdfPageViewHolder) convertView.getTag();
      holder.bind(pages[index], index);
      return convertView;
   }

   @Override
   public void onClick(View v)
   {
      // Favorite opens the share panel when the selection is downloaded and the options panel
      // otherwise, and shows the close button to dismiss it.
      if (v == favoriteButton)
      {
         closeButton.setVisibility(View.VISIBLE);

         if (checkSelection(selectedPages))
            sharePanel.setVisibility(View.VISIBLE);
         else
            optionsPanel.setVisibility(View.VISIBLE);
      }
      else if (v == printButton)
      {
         // Print hides the options panel and passes the current selection to the reader's
         // downloadPages.
         closeButton.setVisibility(View.GONE);
         optionsPanel.setVisibility(View.GONE);

         int[] toDownload = selectedPages;
         reader.downloadPages(toDownload);
      }
      else if (v == exportButton)
      {
         // Export hides the share panel and passes the selection to the reader's deletePages.
         closeButton.setVisibility(View.GONE);
         sharePanel.setVisibility(View.GONE);

         int[] toDelete = selectedPages;
         reader.deletePages(toDelete);
      }
      else if (v == settingsButton)
      {
         // Starts the configured index activity with request code 8922, and handleActivityResult
         // turns its result into a page. index_enter is used as its enter animation.
         Intent intent = new Intent(reader, PdfReaderConfig.getInstance()
                                                            .getIndexClass());
         reader.startActivityForResult(intent, 8922);
         reader.overridePendingTransition(R.anim.index_enter, 0);
      }
      else if (v == gotoButton)
      {
         closeButton.setVisibility(View.VISIBLE);
         gotoPanel.setVisibility(View.VISIBLE);
      }
      else if (v == saveButton)
      {
         // Save makes one file per selected page in the public Pictures directory, named by
         // formatting page_image_file_name with the page number. The progress dialog is shown with
         // the task before any export is queued, and the same task goes to every export request.
         closeButton.setVisibility(View.GONE);
         gotoPanel.setVisibility(View.GONE);

         File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
         File[] toSave = new File[selectedPages.length];

         for (int i = 0; i < toSave.length; i++)
            toSave[i] = new File(downloadPath, String.format(reader.getString(R.string.page_image_file_name),
                                                            selectedPages[i]));

         ShareFilesTask task = new ShareFilesTask(this, toSave);
         ((BaseActivity) reader).showProgressDialog(R.string.saving_pages, task);

         for (int i = 0; i < toSave.length; i++)
         {
            PageView page = PdfReaderActivity.getInstance()
                                                 .getDocument()
                                                 .getPage(selectedPages[i]);
            // Landscape pages use landscapeWidth and portrait pages use portraitWidth, while
            // thumbHeight is the same for both, and the output format is JPEG.
            PdfReaderActivity.getBitmapCache()
                                 .requestExport(selectedPages[i],
                                               page.isLandscape() ? landscapeWidth : portraitWidth,
                                               thumbHeight, toSave[i],
                                               Bitmap.CompressFormat.JPEG, 85, task);
         }
      }
      else if (v == zoomButton)
      {
         closeButton.setVisibility(View.VISIBLE);
         zoomPanel.setVisibility(View.VISIBLE);
      }
      else if (v == zoomInButton)
      {
         // Zoom in closes the zoom panel and calls restoreCurrentView, and the main panel hides
         // only if that returns true and the panel is enabled.
         closeButton.setVisibility(View.GONE);
         zoomPanel.setVisibility(View.GONE);

         if (reader.restoreCurrentView() && enabled)
            hidePanel();
      }
      else if (v == zoomOutButton)
      {
         // Zoom out works the same way, but with scrollPageBackward.
         closeButton.setVisibility(View.GONE);
         zoomPanel.setVisibility(View.GONE);

         if (reader.scrollPageBackward() && enabled)
            hidePanel();
      }
      else if (v == searchButton)
      {
         closeButton.setVisibility(View.VISIBLE);
         searchPanel.setVisibility(View.VISIBLE);
         searchInput.requestFocus();

         // slide up keyboard only for the following conditions
         if (searchInput.getText()
                        .length() < PdfReaderActivity.getArticleSource()
                                                         .getMinQueryLength()
                || PdfReaderActivity.getArticleSource()
                                                                 .getCount() == 0)
         {
            keyboard.showSoftInput(searchInput, 0);
         }
      }
      else if (v == closeButton)
      {
         // Hides every sub-panel, whichever was open, and hides the keyboard when search is set
         // up, while the main panel stays visible.
         closeButton.setVisibility(View.GONE);
         if (optionsPanel != null)
            optionsPanel.setVisibility(View.GONE);
         if (sharePanel != null)
            sharePanel.setVisibility(View.GONE);
         if (gotoPanel != null)
            gotoPanel.setVisibility(View.GONE);
         if (zoomPanel != null)
            zoomPanel.setVisibility(View.GONE);
         if (searchPanel != null)
            searchPanel.setVisibility(View.GONE);
         if (searchInput != null)
            keyboard.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(),
                                             0);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position,
                           long id)
   {
      // A tap on a strip item opens that page, and openPageAt ignores positions outside the pages
      // array.
      openPageAt(position, false);
   }

}
