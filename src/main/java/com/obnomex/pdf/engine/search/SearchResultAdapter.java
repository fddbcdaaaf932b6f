package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A source agnostic adapter for the {@link ListView} search overlay.
 * The query is read from the search box, results are shown in the list view.
 */
public final class SearchResultAdapter extends BaseAdapter implements TextWatcher, AdapterView.OnItemClickListener, SearchListener {

    //SEARCHING
    protected SearchProvider provider;

    //UI
    protected int minQueryLength = 3;//loaded from R.integer
    protected String resultCountFormat;

    protected int itemCount = 0;//item count shown by the list
    protected EditText searchBox;
    protected ListView listView;

    protected SearchHandle currentTask;

    protected boolean searchDone = false;
    protected int[] pendingPages = null;//pages currently searched
    protected List<SearchResult> results = new ArrayList<>();//results

    protected SearchResult selectedResult;

    /**
     * One shared runnable is reposted for every count refresh; it recomputes from the current
     * state each time it runs.
     */
    private Runnable refreshRunnable = new CountRefresher(this);

    public SearchResultAdapter(SearchProvider searchProvider) {
        minQueryLength = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.p4pdf_search_min_query_length);
        resultCountFormat = PdfReaderActivity.getInstance().getResources().getString(R.string.p4pdf_search_result_count);
        this.provider = searchProvider;
    }

    private synchronized void clearSelection() {
        selectedResult = null;
    }

    public final int getMinQueryLength() {
        return minQueryLength;
    }

    /**
     * Set the search box where search-text is written to.
     * @param searchBox
     */
    public final synchronized void setSearchBox(EditText searchBox) {

        this.searchBox = searchBox;

        if(currentTask != null) {//reset query text if exists from before
            this.searchBox.setText(currentTask.getQuery());
        }

        this.searchBox.addTextChangedListener(this);

    }

    public final synchronized void setListView(ListView listView) {
        this.listView = listView;
        this.listView.setAdapter(this);
        this.listView.setOnItemClickListener(this);

    }

    @Override
    public final synchronized void onPageSearching(SearchHandle handle, PageView page) {

        try{

            // Callbacks from a replaced search arrive on the search thread; the handle check drops
            // them so old results never mix in.
            if(handle == currentTask) {
                pendingPages = page.getXSpans();
                //else, query may have changed (e.g. fast typing), skip it
                new Handler(Looper.getMainLooper()).post(refreshRunnable);
                listView.postInvalidateDelayed(500);
            }

        } catch(Throwable e){}

    }

    @Override
    public final synchronized void onSearchFinished(SearchHandle handle, List<SearchResult> rs) {

        try{
            if(handle == currentTask) {

                results.clear();

                results.addAll(rs);
                currentTask = null;

                searchDone = true;
                pendingPages = null;

                new Handler(Looper.getMainLooper()).post(refreshRunnable);
                listView.postInvalidateDelayed(500);

            }//else, was from old query, skip

        } catch(Throwable e){}

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final synchronized void afterTextChanged(Editable s) {

        try{

            clearSelection();

            searchDone = false;
            final String newQuery = s.toString();

            // A case-only change keeps the running search, since matching is lower case.
            if(currentTask != null && !currentTask.getQuery().equalsIgnoreCase(newQuery)) {//Query is different, cancel old one
                currentTask.cancel();
                pendingPages = null;
            }

            // Task start and result clearing run on the UI thread because they change what the
            // list shows.
            PdfReaderActivity.getInstance().runOnUiThread(new QueryRefresher(this, newQuery));//runs on UI, as it notifies the list

        } catch(Throwable e){}

    }

    public final synchronized SearchResult getSelectedResult() {
        return selectedResult;
    }

    @Override
    public final synchronized void onResultsFound(SearchHandle handle, List<SearchResult> rs) {//non-UI

        try {

            if(handle == currentTask) {//Only if from same query

                results.addAll(rs);
                //pendingPages updated by other callback

                //refresh the count on the UI thread
                new Handler(Looper.getMainLooper()).post(refreshRunnable);
                listView.postInvalidateDelayed(500);

            }

        } catch (Throwable e) {}

    }

    /**
     * Number of results, plus one status row while searching or when done
     */
    @Override
    public final synchronized int getCount() {
        return itemCount;
    }

    @Override
    public final synchronized Object getItem(int position) {
        return null;
    }

    @Override
    public final synchronized long getItemId(int position) {
        return position;
    }

    /**
     * Rows before results.size() show a result, the row at results.size() shows the
     * result count, or the pages being searched while the search is pending.
     */
    @Override
    public final synchronized View getView(final int position, View convertView, final ViewGroup parent) {

        if(convertView == null){
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            convertView = inf.inflate(R.layout.p4pdf_search_result_row, parent, false);

            convertView.setTag(new ResultViewHolder(this, convertView));
        }

        ResultViewHolder holder = (ResultViewHolder) convertView.getTag();
        // The status row sits at index results.size(); it exists only when CountRefresher added
        // one to itemCount.
        if(position == results.size()) {//status row after the results

            if(pendingPages == null) {//not searching, show number of results
                holder.showCount(results.size());
            } else {
                holder.showPending();
            }

        } else {
            holder.bind(results.get(position));
        }

        return convertView;
    }

    @Override
    public final synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final ResultViewHolder holder = (ResultViewHolder) view.getTag();

        if(holder != null && holder.result != null) {
            // Selection runs later on the main thread so the click handler returns first.
            new Handler(Looper.getMainLooper()).post(new SelectResultTask(this, holder));
            parent.postInvalidateDelayed(200);
        }

    }

}
