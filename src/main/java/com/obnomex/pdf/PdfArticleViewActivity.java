/*
 * An activity that pages through the articles of one PDF page in a ViewPager, with a ButtonGroup
 * row of segments kept in step with the pager. onCreate reads the extras that launchArticle writes
 * and parses the page's media. It puts the selected item first, followed by the page's other HTML
 * and JSON articles. Each ArticleFragment reads mediaItems, fontSizeIdx and getRenderer from this
 * activity. The font buttons change fontSizeIdx and reload the current fragment; the font index is
 * written to preferences on stop and to instance state. Back finishes the activity and, if
 * requested, the process exits in onDestroy.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.c.ArticleTemplate;
import com.obnomex.p4p.c.HtmlArticleMedia;
import com.obnomex.p4p.c.JsonArticleMedia;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.MediaIndex;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.util.gui.ButtonGroup;
import com.obnomex.util.gui.SegmentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/*
 * Renders a list of articles
 *
 * expects:
 * String at key "pdfMediaJson" with the json array of the page's media
 * int value at key "pdfSelectedMediaIdx" with index of the initially selected article within that array
 * String value at "pdfMediaDirPath" with path to the media dir
 * int value at key "pdfRawPageIdx" with the raw page index
 * */

public class PdfArticleViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, SegmentAdapter {

    public static boolean articleOpened = false;

    /**
     * Static, so it is shared by every instance; getRenderer rebuilds it whenever the media dir
     * differs from rendererMediaDir.
     */
    protected static ArticleTemplate renderer = null;
    private static File rendererMediaDir = null;

    protected TextView titleView;
    protected String titleFormat;
    protected ViewPager viewPager;
    protected ArticlePagerAdapter pagerAdapter;
    /**
     * The font handlers reload through this fragment; if it is null, the exception is swallowed by
     * their catch blocks.
     */
    protected PdfArticleViewActivity$ArticleFragment currentFragment;

    protected JSONArray mediaJson;//media json of the selected page
    protected MediaIndex mediaManager;
    protected File mediaDir;
    protected List<Media> mediaItems;

    /**
     * Index into fontScales; the font buttons keep it between 0 and fontScales.length - 1, and the
     * default is the middle scale.
     */
    protected int fontSizeIdx = 1;
    protected int startPageNumber;//physical # of real page in pdf at starting media article
    protected int rawPageIdx;

    protected ButtonGroup pageNavigator;

    protected SparseArray<String> pageTitles = new SparseArray<String>();

    protected boolean killProcessOnExit = false;
    /**
     * Set by onBackPressed from killProcessOnExit and acted on in onDestroy.
     */
    protected boolean pendingProcessKill = false;
    protected boolean hasAppFlag = true;

    /**
     * Its length bounds fontSizeIdx, and it is also passed to the ArticleTemplate.
     */
    protected String[] fontScales = {"100%", "130%", "160%"};
    protected int unusedIdx = 0;
    /**
     * Pager position restored from saved state, applied once by onResume.
     */
    protected int savedArticleIdx = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the try block, so it is set even if setup fails.
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);

        try {
            if (savedInstanceState != null) {
                // A saved instance state wins; otherwise the value persisted by onStop is used.
                fontSizeIdx = savedInstanceState.getInt("mSize", 1);
            } else {
                fontSizeIdx = loadFontSize();
            }

            mediaItems = new ArrayList<Media>();

            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            mediaManager = MediaStore.loadMediaIndex(mediaDir);

            String jstr = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
            // A missing json extra gives an empty media array.
            mediaJson = jstr == null ? new JSONArray() : new JSONArray(jstr);

            List<Media> mediaList = mediaManager.parseMedia(mediaJson, rawPageIdx);
            // layoutOnBackBtn finishes the activity, so the isFinishing check below skips building
            // the layout.
            if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
                // custom article sets are not supported, leave right away
                getIntent();
                layoutOnBackBtn(null);
            } else {
                // Removing the selected item by its index puts it first, and it is kept whatever
                // its type, while the rest are filtered. For example, media [A, B, C] with index 1
                // gives [B, A, C] when A and C are articles. An index out of range throws, and the
                // outer catch then finishes the activity.
                Media media = mediaList.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));

                startPageNumber = media.getPage();
                mediaItems.add(media);

                for (int i = 0; i < mediaList.size(); i++) {
                    Media item = mediaList.get(i);
                    if (item instanceof HtmlArticleMedia || item instanceof JsonArticleMedia) {
                        mediaItems.add(item);
                    }
                }
            }

            // Only stored here; onResume moves the pager once the layout exists.
            if (savedInstanceState != null) {
                int programmaticArticleIdx = savedInstanceState.getInt("artIdx", 0);
                savedArticleIdx = programmaticArticleIdx;
            }

            // Skipped when the activity is already finishing because of the custom-set branch.
            if (!isFinishing()) {
                setContentView(R.layout.pdf_acv_activity);

                hasAppFlag = App.getInstance().isTablet();

                ViewGroup segmentPanel = (ViewGroup) findViewById(R.id.segment_panel);
                // Creates one segment per article, and createView supplies each segment's view.
                pageNavigator = new ButtonGroup(segmentPanel, this, mediaItems.size());
                if (savedInstanceState != null) {
                    // Passes false here, as onPageSelected does.
                    pageNavigator.select(savedInstanceState.getInt("artIdx", 0), false);
                }

                titleView = (TextView) findViewById(R.id.pageIdxView);
                titleFormat = getString(R.string.obnomex_reader_pager_artbar);

                if (titleView != null) {
                    // Shows the page number of the first (selected) article.
                    titleView.setText(String.format(titleFormat, startPageNumber));
                }

                pagerAdapter = new ArticlePagerAdapter(this, getSupportFragmentManager());
                viewPager = (ViewPager) findViewById(R.id.articlesPager);
                // The pager does not restore its own position; "artIdx" and savedArticleIdx carry
                // it instead.
                viewPager.setSaveEnabled(false);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(this);
            }
        } catch (Throwable t) {
            // Any setup failure is logged and closes the activity.
            Log.e("PDF", "Error launching article act", t);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Only true after back was pressed with killProcessOnExit set.
        super.onDestroy();

        //ensure explicit process termination
        if (pendingProcessKill) System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        int artIdx = savedArticleIdx;
        // Index 0 is already the pager's starting item. Resetting to 0 stops later resumes from
        // jumping back to the saved item.
        if (artIdx > 0) {
            viewPager.setCurrentItem(artIdx, false);
            savedArticleIdx = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved under the preference file and key that loadFontSize reads. commit writes
        // synchronously, and failures are ignored.
        int fontIdx = fontSizeIdx;
        try {
            SharedPreferences.Editor bingo = getSharedPreferences("pdfAV", MODE_PRIVATE).edit();
            bingo.putInt("pdfAvFontSize", fontIdx);
            bingo.commit();
        } catch (Throwable e) {
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int fontIdx = fontSizeIdx;
        try {
            outState.putInt("mSize", fontIdx);
        } catch (Throwable e) {
        }

        // onCreate reads "artIdx" and "mSize" back.
        int artIdx = viewPager.getCurrentItem();
        outState.putInt("artIdx", artIdx);
    }

    /**
     * Builds the extras that onCreate expects and starts the class configured in PdfReaderConfig.
     * Returns false when no class is set or when anything throws. artMedia.getIndex() must be its
     * position within the page json that is passed.
     */
    public static boolean launchArticle(Activity activity, Media artMedia, MediaIndex mediaIndex) {
        boolean success = false;
        try {
            if (PdfReaderConfig.getInstance().articleClass != null) {
                Intent intent = new Intent(activity, PdfReaderConfig.getInstance().articleClass);

                JSONArray overlayJson = mediaIndex.getPageJson(artMedia.getPageIndex());
                intent.putExtra("pdfMediaJson", overlayJson.toString());
                intent.putExtra("pdfSelectedMediaIdx", artMedia.getIndex());

                intent.putExtra("pdfMediaDirPath", mediaIndex.getBaseDir().getAbsolutePath());
                intent.putExtra("pdfRawPageIdx", artMedia.getPageIndex());

                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.pdf_article_enter, R.anim.pdf_article_exit);
                success = true;
            }
        } catch (Throwable t) {
            Log.e("PDF", "Error launching article", t);
        }
        return success;
    }

    @Override
    public final void onSelected(int idx) {
        // ButtonGroup callback. Together with onPageSelected, it keeps the segments and the pager
        // pointing at the same article.
        viewPager.setCurrentItem(idx);
    }

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public final void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public final void onPageSelected(int idx) {
        pageNavigator.select(idx, false);
    }

    protected final ArticleTemplate getRenderer() {
        // Built when missing, or rebuilt when this activity's mediaDir differs from the one the
        // cached renderer was built for.
        if (renderer == null || !mediaDir.equals(rendererMediaDir)) {
            try {
                // Built lazily with the font index current at the first call; later font changes
                // go to loadToWebView as an argument.
                renderer = new ArticleTemplate(super.getTemplateSource(), mediaDir, fontScales, fontSizeIdx);
                rendererMediaDir = mediaDir;
            } catch (Throwable t) {
                t.printStackTrace();
                // On failure, whatever renderer the field already held is returned, which may be
                // null.
                handleLoadError();
            }
        }

        return renderer;
    }

    /**
     * Returns null for items that are not HTML articles. For example, with fontSizeIdx 2 an HTML
     * item yields getBigUrl().
     */
    protected final String getPageTitle(int idx) {
        String pageTitle = null;
        if (mediaItems.get(idx) instanceof HtmlArticleMedia) {

            switch (this.fontSizeIdx) {
                case 0: {
                    pageTitle = ((HtmlArticleMedia) mediaItems.get(idx)).getSmallUrl();
                    break;
                }
                case 1: {
                    pageTitle = ((HtmlArticleMedia) mediaItems.get(idx)).getUrl();
                    break;
                }
                default: {
                    pageTitle = ((HtmlArticleMedia) mediaItems.get(idx)).getBigUrl();
                }
            }
        }

        return pageTitle;
    }

    @Override
    public final View createView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View articleSegType = inflater.inflate(R.layout.pdf_acv_segment, null);
        return articleSegType;
    }

    //load saved font size
    private int loadFontSize() {
        // Defaults to 1 when the key is absent or reading it fails.
        int fontIdx = 1;
        try {
            fontIdx = getSharedPreferences("pdfAV", MODE_PRIVATE).getInt("pdfAvFontSize", 1);
        } catch (Throwable e) {
        }
        return fontIdx;
    }

    /**
     * Also called from onCreate with a null view to leave when a custom article set is requested.
     */
    public void layoutOnBackBtn(View v) {
        this.onBackPressed();
    }

    public void layoutOnDecFontSize(View v) {
        try {
            // decrease font size, global
            boolean mustReload = false;
            // Stops at 0. Only the visible fragment reloads here; other fragments reload through
            // reloadIfStale when their views are created.
            if (fontSizeIdx > 0) {
                fontSizeIdx--;
                mustReload = true;
            }

            //re-render fragments
            if (mustReload) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable e) {
        }
    }

    public void layoutOnIncFontSize(View v) {
        try {
            // increase font size, global
            boolean mustReload = false;
            // Upper bound is fontScales.length - 1, which is 2 for the three scales.
            if (fontSizeIdx < fontScales.length - 1) {
                fontSizeIdx++;
                mustReload = true;
            }

            // re-render
            if (mustReload) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pdf_back_enter, R.anim.pdf_back_exit);
        // Set after finish(); onDestroy runs later and reads it.
        pendingProcessKill = killProcessOnExit;
    }

}
