/*
 * Home screen: a cover flow of the state's archive issues with a footer that shows the selected
 * issue's date, a buy-or-open button and a bookmarks button. onResume starts initialization, and
 * onUpdate rebuilds or rescrolls the cover adapter, then asks the payment manager for the visible
 * products of every group. onProductsLoaded redraws the footer with the matching store skus. The
 * buy button opens issues the issue store accepts, downloading them if needed, and otherwise
 * starts a purchase. The result arrives in onPurchaseResult, and purchasePending blocks a second
 * purchase until then.
 */
package com.obnomex.cobi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.UpdateListener;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.PurchaseDetails;
import com.obnomex.p4p.bookmarks.PageGroup;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.BZVQueCoverFlow;
import com.obnomex.uilib.RateAppHelper;
import com.obnomex.util.download.ZipDirectory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CBActivity implements View.OnClickListener,
        UpdateListener, ProductsListener, PurchaseListener {

    protected BZVQueCoverFlow coverFlow;
    protected CoverListAdapter coverAdapter;

    protected View issueInfoFooter;
    protected TextView dateText;
    protected View currentIssueButton;
    protected Button buyButton;
    protected View bookmarksButton;

    protected String dateTemplate;
    protected String buyLabel;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * True until an onUpdate builds the cover adapter; onResume sets it again when a new
     * initialization starts, which forces a fresh adapter.
     */
    protected boolean firstLoad = true;
    protected String bookmarkTitle = null;

    /**
     * Product matched by date for the shown issue. showIssue sets it only for issues that are
     * neither accepted nor the top item, and buyIssue reads it.
     */
    protected Product currentProduct;
    protected List<com.obnomex.paylib.Product> paylibProducts;
    /**
     * Store product whose uid equals currentProduct's id, compared ignoring case, or null when
     * none matched.
     */
    protected com.obnomex.paylib.Product selectedProduct;

    /**
     * Bookmark group of the shown issue or null; launchHomeBookmarks reads its group number.
     */
    protected PageGroup currentArchive = null;

    private boolean purchasePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().initApp();

        setContentView(R.layout.act_main);

        disableButton(R.id.homebarHomeBtn, false);
        dateTemplate = getText(R.string.coverItemDateTemplate).toString();
        buyLabel = getString(R.string.buyButton);

        coverFlow = (BZVQueCoverFlow) findViewById(R.id.homeQueCover);

        issueInfoFooter = findViewById(R.id.homeCurrIssueInfoFooter);
        dateText = (TextView) findViewById(R.id.homeCurrIssueDateText);

        currentIssueButton = findViewById(R.id.homeCurrIssueBtn);
        currentIssueButton.setOnClickListener(this);
        buyButton = (Button) findViewById(R.id.homeBuyBtn);
        buyButton.setOnClickListener(this);

        bookmarksButton = findViewById(R.id.showBookmarksBtn);
    }

    /**
     * Updates the footer for the cover at position, and position 0 hides the current-issue button.
     * Accepted issues hide the buy button, and the state's top item shows the plain label. Other
     * issues show the label with the matched sku, e.g. Buy: abc, or with : -- when no product or
     * store product matches. While paylibProducts is still null, the label keeps its previous
     * text.
     */
    protected final void showIssue(final int position) {

        currentIssueButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

        final Issue issue = (Issue) coverAdapter.getItems().get(position);
        issueInfoFooter.setTag(issue);
        // The formatted date, e.g. 07.03.2015, is passed into dateTemplate as its format argument.
        final String dateText = String.format(dateTemplate, dateFormat.format(issue.getReleaseDate()));
        // The local string shadows the view field, hence this.dateText.
        if (this.dateText != null)
            this.dateText.setText(dateText);

        if (App.getInstance().getIssueStore().accepts(issue)) {
            buyButton.setVisibility(View.GONE);
        } else {
            if (issue == App.getInstance().getState().getItem()) {
                buyButton.setText(buyLabel);
            } else {
                currentProduct = issue.getPublication().findProductMatching(CBApplication.issueDateRegex(issue));
                if (currentProduct == null) {
                    buyButton.setText(buyLabel + ": --");
                } else {
                    if (paylibProducts != null) {
                        selectedProduct = null;
                        for (com.obnomex.paylib.Product p : paylibProducts) {
                            if (p.getUid().equalsIgnoreCase(currentProduct.getProductId())) {
                                selectedProduct = p;
                                break;
                            }
                        }
                        if (selectedProduct == null) {
                            buyButton.setText(buyLabel + ": --");
                        } else {
                            buyButton.setText(buyLabel + ": " + selectedProduct.getSku());
                        }
                    }
                }
            }
            buyButton.setVisibility(View.VISIBLE);
        }

        issueInfoFooter.setVisibility(View.VISIBLE);

        // The bookmarks button shows only when the store has a group for this issue, and the
        // footer date text then becomes the bookmarks screen's title.
        currentArchive = PageStore.getInstance().getGroup(issue.getIssueId());
        if (currentArchive == null) {
            bookmarkTitle = null;
            bookmarksButton.setVisibility(View.INVISIBLE);
        } else {
            bookmarkTitle = dateText;
            bookmarksButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onUpdate(InitResult state) {
        hideProgress();

        // A new adapter is built on first load or when either adapter is missing; otherwise the
        // current position is kept by scrolling to it again.
        if (firstLoad || coverFlow.getCoverAdapter() == null || coverAdapter == null) {
            firstLoad = false;
            coverAdapter = new CoverListAdapter(this, state.getArchives());
            coverFlow.setCoverAdapter(coverAdapter);
        } else {
            coverAdapter.smoothScrollTo(coverAdapter.getCurrentPosition());
        }

        PageStore.getInstance().reload();

        // Skipped for an empty archive list, since showIssue reads the item at the current
        // position.
        if (coverAdapter.getCount() > 0)
            showIssue(coverAdapter.getCurrentPosition());

        PushService.register(this);

        // Collects the product ids of every group's visible products and requests them from the
        // payment manager. The result comes back in onProductsLoaded. Any exception here is
        // swallowed so the rest of the update still runs.
        try {
            List<String> productIdsToLoad = new ArrayList<String>();
            for (int i = 0; i < state.getPdfPlaces().getGroups().size(); i++) {
                ProductGroup subgroup = state.getPdfPlaces().getGroups().get(i);
                final List<String> ids = Product.toProductIds(subgroup.getVisibleProducts());
                productIdsToLoad.addAll(ids);
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            Session.getInstance().load();
            paymentManager.loadProducts(this,
                    productIdsToLoad);
        } catch (Throwable t) {
        }

        if (state.getMainJson().isRatePopup()) {
            App.getInstance().isOffline();
            // The interval is 10 × 24 × 60 × 60 × 1000 = 864,000,000 milliseconds.
            RateAppHelper.init(this, 5, 10 * 24 * 60l * 60l * 1000l); //ask every 10 days for rating
        }
    }

    /**
     * On success the app processes the purchase, revenue is tracked and the issue list is
     * refreshed on the UI thread. On failure a failure runnable runs there instead.
     * purchasePending is cleared in both cases so a new purchase can start.
     */
    @Override
    public final void onPurchaseResult(com.obnomex.paylib.Product product, boolean success, Object purchase) {
        if (success) {
            RateAppHelper.onLaunch(this);
            App.getInstance().processAction((PurchaseDetails) purchase,
                    product.getTitle(), true);
            trackPurchaseRevenue((PurchaseDetails) purchase);
            runOnUiThread(new RefreshIssuesRunnable(this));
            coverAdapter.smoothScrollTo(coverAdapter.getCurrentPosition());
        } else {
            runOnUiThread(new PaymentFailedRunnable(this));
        }

        purchasePending = false;
    }

    @Override
    public final void onProductsLoaded(List<com.obnomex.paylib.Product> products) {
        paylibProducts = products;
        // Redraws the footer so the buy label can use the newly loaded store products.
        if (coverAdapter.getCount() > 0) {
            showIssue(coverAdapter.getCurrentPosition());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == currentIssueButton)
            coverAdapter.scrollTo(0);
        else if (v == buyButton) {

            Issue item = coverAdapter.getCurrentItem();
            boolean handled = false;

            // Accepted issues are opened instead of bought. The issue is added to the download
            // store, and downloadNext runs when the issue was not already there. The reader opens
            // at once when the archive state is 3, and otherwise a download starts.
            if (App.getInstance().getIssueStore().accepts(item)) {
                final ZipDirectory dir = App.createDownloadTask(item);
                final boolean loadNow = App.getInstance().getDownloadStore().contains(item);
                App.getInstance().getDownloadStore().addSubscription(item, false);
                if (!loadNow)
                    App.getInstance().getDownloadStore().downloadNext(); // download next
                if (dir.getState() == 3) {
                    openIssuePdf(item, 0, false);
                } else {
                    App.getInstance().downloadIssue(item);
                }
                handled = true;
            }

            if (!handled) {
                buyIssue(coverAdapter.getCurrentPosition());
            }
        }
    }

    /**
     * The state's top item leads to BuyActivity. Any other issue starts a store purchase, but only
     * when none is pending and showIssue matched a product. Exceptions, such as an out-of-range
     * position from List.get, only hide the progress.
     */
    protected final void buyIssue(final int position) {
        try {
            Issue item = (Issue) coverAdapter.getItems().get(position);

            if (item == App.getInstance().getState().getItem()) {
                startActivity(new Intent(getApplicationContext(), BuyActivity.class));
                overridePendingTransition(R.anim.fade_in, 0);
            } else if (!purchasePending) {
                if (currentProduct != null) {
                    purchasePending = true;
                    showProgress();
                    App.getInstance().startPurchase(this, this, currentProduct, selectedProduct,
                            new PurchaseDetails(currentProduct, coverAdapter.getCurrentItem(), selectedProduct));
                }
            }
        } catch (Exception e) {
            hideProgress();
        }
    }

    protected final void hideIssueInfo() {
        issueInfoFooter.setVisibility(View.INVISIBLE);
        bookmarksButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Relies on currentArchive being non-null, which showIssue ensures whenever it makes the
     * bookmarks button visible.
     */
    public void launchHomeBookmarks(View view) {
        Intent i = new Intent(getApplicationContext(), HomeBookmarksActivity.class);
        i.putExtra(HomeBookmarksActivity.EXTRA_ISSUE_ID, currentArchive.getGroupNumber());
        i.putExtra(HomeBookmarksActivity.EXTRA_TITLE, bookmarkTitle);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.getInstance().checkForUpdates(this);

        // A true result means initialization began, so firstLoad forces a new cover adapter in the
        // next onUpdate, which also hides the progress shown here.
        if (App.getInstance().startInitWithKey(MainActivity.this, "NULL_ACCOUNT_UID")) {
            firstLoad = true;
            showProgress();
        } else {
            firstLoad = false;
        }
    }

}
