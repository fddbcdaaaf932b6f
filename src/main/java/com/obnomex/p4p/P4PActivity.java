/*
 * Base activity for the app's screens. A static stack shared by all instances tracks which
 * activity is in front, and its top is mirrored into App.setActivity; start and stop are reported
 * to GlobalAppMonitor. Setting exitOnDestroy makes onDestroy end the whole process. The class also
 * builds PDF reader intents for issues from full or preview archives and shows hello and in-app
 * message dialogs from the app state and the message manager. It composes support e-mails and
 * offers progress, first-run, update and plain message dialogs. The keyboard and progress helpers
 * rely on onCreate having run.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.R;
import com.obnomex.p4p.appconfig.AppMessages;
import com.obnomex.p4p.appconfig.ExpiringPurchase;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.ItemCache;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.StorePurchase;
import com.obnomex.p4p.appconfig.SubscriptionPurchase;
import com.obnomex.p4p.cloud.BookmarkManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.pdf.PdfReaderConfig;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.gui.StateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements UpdateListener, StateListener {
    public static final String TAG = P4PActivity.class.getSimpleName();

    /**
     * Shared by all instances. onResume pushes, onStop pops only when this instance is on top, and
     * onDestroy removes every copy; the top is the activity handed to App.setActivity.
     */
    private static final Stack<P4PActivity> activityStack = new Stack<>();
    /**
     * Static, so the first-run dialog appears once per process, not once per activity.
     */
    protected static boolean firstRun = true;
    P4PFragment currentFragment;
    Object sharedLock;
    Issue issue;
    private InputMethodManager inputMethodManager;
    private AlertDialog itemsDialog;
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; read through isActivityResumed.
     */
    private boolean resumed = false;
    /**
     * When true, onDestroy ends the process with System.exit(0); closeActivity2 and
     * showUpdateDialog set it.
     */
    private boolean exitOnDestroy = false;

    /**
     * Downloads an issue afresh. It drops the issue from the download store and saves the store,
     * calls delete on its download task, removes its page group, then starts a new download. The
     * first step that throws stops all later steps and is only logged, so an issue can be left
     * partly removed.
     */
    protected static void updateIssue(Issue issue) {
        try {
            App.getInstance().getDownloadStore().removeSubscription(issue);
            App.getInstance().getDownloadStore().save();
            App.getInstance().createDownloadTask(issue).delete();
            // PageStore may not exist yet; the page group step is then skipped.
            if (PageStore.getInstance() != null) {
                PageStore.getInstance().removeGroup(issue.getIssueId());
            }
            App.getInstance().downloadIssue(issue);
        } catch (Throwable e) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", e);
        }
    }

    /**
     * True only when the hello dialog uses the full-screen layout; isInappFullScreen makes the
     * same test for defaultLayout and the in-app layout.
     */
    private static boolean isHelloFullScreen() {
        return AppConfig.fallbackLayout == R.layout.hello_message_fullscreen ? true : false;
    }

    private static boolean isInappFullScreen() {
        return AppConfig.defaultLayout == R.layout.inapp_message_fullscreen ? true : false;

    }

    /**
     * A zero message id leaves the message out, and a zero button id falls back to the platform OK
     * label. A null listener means the button just closes the dialog. The shown dialog is returned
     * so a caller can dismiss it later.
     */
    public final AlertDialog showMessageDialog(final int p_appNameResId, int p_messageResId, int p_okButtonResId, final DialogInterface.OnClickListener p_okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (p_messageResId != 0) {
            builder.setMessage(p_messageResId);
        }
        if (p_okButtonResId == 0) {
            builder.setPositiveButton(android.R.string.ok, p_okListener);
        } else {
            builder.setPositiveButton(p_okButtonResId, p_okListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Empty by default; DocumentReadyTask calls it only with a non-null state, and subclasses may
     * override it.
     */
    @Override
    public void onUpdate(InitResult p_state) {
    }

    /**
     * Shows a dialog that can't be cancelled, so OK is the only way out; OK opens pp_url and
     * finishes the activity. exitOnDestroy is set even when showing the dialog throws, so the
     * process exits once this activity is destroyed.
     */
    protected void showUpdateDialog(String pp_title, String pp_message, String pp_url) {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(pp_message);
            alert.setPositiveButton(android.R.string.ok, new UrlOpenAndFinishListener(this, pp_url));
            alert.setCancelable(false);
            alert.create().show();

        } catch (Throwable t) {
        }
        exitOnDestroy = true;
    }

    /**
     * Returns false with no app state, or when no app handles the mail intent, and true once the
     * mail activity starts. With no main config it returns true without sending anything. The
     * address comes from the feedback map keyed by the session string read with default "de", then
     * from its "de" entry, then from the app flavor. For example, a map holding only "de" serves a
     * session value of "en" from its "de" entry.
     */
    protected final boolean sendSupportEmail(int p_shortmessageResourceId, int p_subjectResourceId, int p_textTemplateResource) {
        String displayId;
        if (App.getInstance().getState() == null) {
            return false;
        }
        com.obnomex.p4p.appconfig.AppConfig mainConfig = App.getInstance().getState().getMainJson();
        if (mainConfig == null) {
            return true;
        }
        displayId = mainConfig.getFeedbackEmail().get(Session.getInstance().getString(1, "de"));
        if (displayId == null) {
            displayId = mainConfig.getFeedbackEmail().get("de");
        }
        if (displayId == null || displayId.length() == 0) {
            displayId = App.getInstance().getFlavor();
        }

        // The body stays empty when no template id is given.
        String message = "";
        if (p_textTemplateResource != 0) {
            // App info is the display id, with a second session value appended after " / " once
            // config data is loaded.
            String appInfo = Session.getInstance().getDisplayId();
            if (AppConfig.dataLoaded) {
                appInfo += " / " + Session.getInstance().getString(11, (String) null);
            }
            String template = getResources().getText(p_textTemplateResource).toString();
            // The template receives six values in this order: app version, Android version, maker
            // and model with the screen qualifier, app info, the short message text, and an empty
            // string.
            message = String.format(
                    template,
                    AppConfig.instance.getVersion(),
                    AppConfig.getAndroidVersion(),
                    Build.MANUFACTURER + " / " + Build.MODEL + " ( " + AppConfig.getScreenQualifier() + " )",
                    appInfo,
                    getString(p_shortmessageResourceId),
                    ""
            );
        }

        // SENDTO with a mailto: URI targets mail apps, with the address filled in.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:" + displayId));

        if (p_subjectResourceId != 0) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(p_subjectResourceId));
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        // With no mail app installed, ActivityNotFoundException is thrown and reported as false.
        try {
            startActivity(emailIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * buildPdfViewer can return null, for example when preview is asked for but previewPages is 0,
     * or when no matching file is found. In those cases this call returns false.
     */
    public final boolean openIssuePdf(Issue p_issue, int p_startPage, boolean p_preview) {
        PdfIntentBuilder builder = this.buildPdfViewer(p_issue, p_startPage, p_preview);
        return builder != null && builder.start();
    }

    /**
     * Returns a configured reader intent builder, or null. It starts a template update thread and
     * picks the preview or full download archive. In page-by-page mode the archive directory is
     * used. Otherwise the first listed entry named <issueId>.pdf (4711.pdf for issue 4711) or
     * PagesMap.json is used. Reader options, start page, preview limit, title and issue extras are
     * applied only to a non-null builder.
     */
    public final PdfIntentBuilder buildPdfViewer(Issue p_issue, int p_startPage, boolean p_preview) {
        ProductGroup group = p_issue.getPublication();
        (new TemplateUpdateThread(group.getRoot())).start();
        PdfIntentBuilder builder;
        // A preview of a group with zero review pages has nothing to show.
        if (p_preview && group.getProperties().getReviewPages() == 0) {
            builder = null;
        } else {
            ZipDirectory zipTask;
            if (p_preview) {
                zipTask = App.getInstance().createPreviewTask(p_issue);
            } else {
                zipTask = App.getInstance().createDownloadTask(p_issue);
            }


            // All four conditions must hold: a full view, a page-by-page issue, a publication
            // allowing page-by-page download, and the updateRequired flag set. The reader then
            // gets the archive directory plus the zip path pattern as ppdUrlTemplate.
            if (!p_preview && p_issue.isPageByPage() && p_issue.getPublication().getProperties().isPageByPageDownload() && AppConfig.updateRequired) {
                builder = PdfReaderConfig.createIntentBuilder(this, zipTask.getDirectory());
                builder.getIntent().putExtra("ppdUrlTemplate", p_issue.getZipPathPattern());
            } else {
                File[] entries = zipTask.listEntries();
                String pdfName = Integer.toString(p_issue.getIssueId()) + ".pdf";
                builder = null;
                // The first match in listing order wins. An issue-named PDF gives a single-file
                // reader, and PagesMap.json gives a directory reader with the path pattern. No
                // match leaves the builder null.
                for (int i = 0; i < entries.length; ++i) {
                    File entry = entries[i];
                    if (entry.getName().equals(pdfName)) {
                        builder = PdfReaderConfig.createIntentBuilder(this, entry);
                        break;
                    }
                    if (entry.getName().equals("PagesMap.json")) {
                        builder = PdfReaderConfig.createIntentBuilder(this, zipTask.getDirectory());
                        builder.getIntent().putExtra("ppdUrlTemplate", p_issue.getZipPathPattern());
                        break;
                    }
                }
            }
            if (builder == null) {
                builder = null;
            } else {
                builder.setBookmarksPrefix(group.getProperties().getBookmarksPrefix());
                builder.setLandscape50Zoom(group.getProperties().isPdfLandscapeZoom50());
                builder.setHasMedia(p_issue.hasMedia());
                builder.setSendPageByEmail(group.getProperties().isSendPageViaEmail());

                // This call comes after the group prefix above, so it is the last prefix passed to
                // the builder.
                builder.setBookmarksPrefix(PageStore.buildFileName(p_issue.getPublicationId(), p_issue.getIssueId(), p_issue.getReleaseDate().getTime()));

                // -1 means resume. The reader's saved last page is used when the verboseLogging
                // flag is on, then BookmarkManager's last read page when showDialogs is on. If
                // both are found, both setters are called in that order. Negative saved values are
                // skipped.
                if (p_startPage == -1) {
                    if (AppConfig.verboseLogging) {
                        int lastPage = PdfReaderConfig.getInstance().getLastPage(p_issue.getIssueId(), 0);
                        if (lastPage >= 0) {
                            builder.setStartLogicalPage(lastPage);
                        }
                    }

                    if (AppConfig.showDialogs) {
                        int bookmarkPage = BookmarkManager.getInstance().getLastReadPage(p_issue.getIssueId());
                        if (bookmarkPage >= 0) {
                            builder.setStartRawPage(bookmarkPage);
                        }
                    }
                } else if (p_startPage >= 0) {
                    builder.setStartLogicalPage(p_startPage);
                }

                // Reaching this branch in preview means reviewPages is nonzero, so only a negative
                // value leads to setNoPreview.
                if (p_preview) {
                    int maxPages = group.getProperties().getReviewPages();
                    if (maxPages > 0) {
                        builder.setPreviewMaxPages(maxPages);
                    } else {
                        builder.setNoPreview();
                    }
                }
                builder.setTitle(group.getName() + " " + AppConfig.dateFormatDots.format(p_issue.getReleaseDate()));

                builder.getIntent().putExtra("PDF_GROUP_ID", p_issue.getPublicationId());
                builder.getIntent().putExtra("PDF_RELEASE_DATE", p_issue.getReleaseDate().getTime());
                builder.getIntent().putExtra("PDF_ISSUE_ID", p_issue.getIssueId());
                // The custom template path is only added when the group has an AV template URL.
                if (group.getAvTemplateUrl() != null) {
                    builder.getIntent().putExtra("pdfAVCustomTemplatePath", PdfReaderConfig.templateFile(group.getBaseId()).getAbsolutePath());
                }
            }

        }


        return builder;
    }

    /**
     * Opens the full issue from page 0; a false result, meaning nothing could be opened, is
     * ignored here.
     */
    protected final void openIssue(Issue p_issue) {
        this.openIssuePdf(p_issue, 0, false);
    }

    /**
     * Shows the progress dialog, and hideProgress hides it. The dialog is created in onCreate.
     */
    @Override
    public void showProgress() {
        // Null before onCreate has run; nothing is shown then.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        // Dismisses only a dialog that is showing, so repeated calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the first-run message at most once per process. The flag is cleared only after the
     * dialog was shown, and errors are swallowed, so a failed attempt is retried on a later call.
     */
    protected final void showFirstRunDialog() {

        try {
            if (firstRun) {
                this.showMessageDialog(0, R.string.first_run_message, R.string.first_run_button, null);
                firstRun = false;
            }
        } catch (Throwable t) {

        }
    }

    protected final boolean isActivityResumed() {
        return resumed;
    }

    /**
     * inputMethodManager is created in onCreate, so a call before that fails.
     */
    public void hideKeyboard(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * The Close dialog listeners call this; exitOnDestroy makes the finish end the whole process
     * in onDestroy.
     */
    public final void closeActivity2() {
        exitOnDestroy = true;
        finish();
    }

    /**
     * Shows the hello, update and end-of-life messages in one dialog, whatever their shouldShow
     * flags, and marks each one as dismissed once read. It needs a nonzero fallbackLayout and a
     * pending state, and does nothing when all three messages end up null.
     */
    public void layoutShowAllHelloMessages(View v) {
        AppMessages messages;
        String helloMessage, updateMessage,eolMessage;
        if (AppConfig.fallbackLayout != 0) {
            InitResult state = App.getInstance().getState();
            if (state != null) {
                if (state.isPending()) {
                    messages = App.getInstance().getState().getMainJson().getHelloMessages();
                    if (messages != null) {
                        helloMessage=messages.getNormalMessage();
                        messages.dismissNormal();
                        updateMessage= messages.getUpdateMessage();
                        messages.dismissUpdate();
                        eolMessage = messages.getEolMessage();
                        // The end-of-life message is kept only if some subscription or expiring
                        // purchase since install maps to a known PDF group. An error while
                        // checking keeps whatever was found so far. A kept message is dismissed; a
                        // dropped one is not.
                        if (eolMessage != null) {
                            boolean showEol = false;
                            try {
                                ItemCache store = App.getInstance().getIssueStore();
                                for (StorePurchase p : store.getPurchases(Session.getInstance().getInstallDate())) {
                                    if (p instanceof SubscriptionPurchase || p instanceof ExpiringPurchase) {
                                        if (App.getInstance().getState().getPdfPlaces().getGroupById(p.getDbId()) != null) {
                                            showEol = true;
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {
                            }
                            if (showEol) {
                                messages.dismissEol();
                            } else {
                                eolMessage = null;
                            }
                        }
                        if (updateMessage == null) {
                            if (helloMessage == null) {
                                if (eolMessage == null) {
                                    return;
                                }
                            }
                        }

                        // The layout id, the three strings (null ones included) and the optional
                        // full-screen flag reach the dialog fragment through its arguments.
                        InAppMessageDialogFragment newFragment = new InAppMessageDialogFragment();

                        Bundle args = new Bundle();
                        args.putInt("dialogLayoutResId", AppConfig.fallbackLayout);
                        args.putString("updateMessageString", updateMessage);
                        args.putString("helloMessageString", helloMessage);
                        args.putString("eolMessageString", eolMessage);
                        if (isHelloFullScreen()) {
                            args.putBoolean("shouldDialogBeFullScreen", true);
                        }
                        newFragment.setArguments(args);
                        newFragment.setStyle(InAppMessageDialogFragment.STYLE_NO_FRAME, R.style.in_app_message_dialog);
                        newFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        }
    }

    /**
     * Shows every message the manager returns in the defaultLayout dialog. Nothing happens with no
     * layout, no pending state, or a null or empty list.
     */
    public void layoutShowAllInappMessages(View v) {

        if (AppConfig.defaultLayout != 0) {
            InitResult state = App.getInstance().getState();
            if (state != null) {
                if (state.isPending()) {
                    // Cast to ArrayList because putParcelableArrayList needs one.
                    ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMessageManager.getInstance().getMessages();

                    if (pendingMessages != null && pendingMessages.size() > 0) {

                        InAppMessageDialogFragment newFragment = new InAppMessageDialogFragment();

                        Bundle args = new Bundle();
                        args.putInt("dialogLayoutResId", AppConfig.defaultLayout);
                        args.putParcelableArrayList("pendingMessages", pendingMessages);
                        if (isInappFullScreen()) {
                            args.putBoolean("shouldDialogBeFullScreen", true);
                        }
                        newFragment.setArguments(args);
                        newFragment.setStyle(InAppMessageDialogFragment.STYLE_NO_FRAME, R.style.in_app_message_dialog);
                        newFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        }
    }

    /**
     * Like layoutShowAllHelloMessages, but each message is only included when its shouldShow flag
     * is set. The dialog and the full-screen flag both follow fallbackLayout.
     */
    public void layoutShowNewHelloMessages(View v) {
        AppMessages messages;
        String helloMessage, updateMessage,eolMessage;
        if (AppConfig.fallbackLayout != 0) {
            InitResult state = App.getInstance().getState();
            if (state != null) {
                if (state.isPending()) {
                    messages = state.getMainJson().getHelloMessages();
                    if (messages != null) {

                        // Unlike the All variant, each message is read and dismissed only when its
                        // shouldShow flag is set, so a message that isn't due stays undismissed.
                        if (messages.shouldShowNormal()) {

                            helloMessage = messages.getNormalMessage();
                            messages.dismissNormal();
                        } else {
                            helloMessage = null;
                        }
                        // The end-of-life message also needs a matching subscription or expiring
                        // purchase, as in layoutShowAllHelloMessages.
                        if(messages.shouldShowEol()){
                            eolMessage = messages.getEolMessage();
                            if(eolMessage!=null){
                                boolean showEol=false;
                                try{
                                    ItemCache store=App.getInstance().getIssueStore();
                                    for(StorePurchase p:store.getPurchases(Session.getInstance().getInstallDate())){
                                        if(p instanceof SubscriptionPurchase || p instanceof ExpiringPurchase) {
                                            if (App.getInstance().getState().getPdfPlaces().getGroupById(p.getDbId()) != null) {
                                                showEol=true;
                                            }
                                        }
                                    }
                                }catch(Throwable t){
                                }
                                if(showEol){
                                    messages.dismissEol();
                                }else{
                                    eolMessage=null;
                                }
                                }
                        }else{
                            eolMessage=null;
                        }

                        if (messages.shouldShowUpdate()) {

                            updateMessage = messages.getUpdateMessage();
                            messages.dismissUpdate();
                        } else {
                            updateMessage = null;
                        }
                        if (updateMessage == null) {
                            if (helloMessage == null) {
                                if(eolMessage==null) {
                                    return;
                                }
                            }
                        }

                        InAppMessageDialogFragment newFragment = new InAppMessageDialogFragment();

                        Bundle args = new Bundle();
                        args.putInt("dialogLayoutResId", AppConfig.fallbackLayout);
                        args.putString("updateMessageString", updateMessage);
                        args.putString("helloMessageString", helloMessage);
                        args.putString("eolMessageString", eolMessage);
                        if (isHelloFullScreen()) {
                            args.putBoolean("shouldDialogBeFullScreen", true);
                        }
                        newFragment.setArguments(args);
                        newFragment.setStyle(InAppMessageDialogFragment.STYLE_NO_FRAME, R.style.in_app_message_dialog);
                        newFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        }
    }

    /**
     * Shows pending in-app messages without coupons. For example, three pending messages with one
     * COUPON leave two, and a list of only coupons shows nothing.
     */
    public void layoutShowNewInappMessages(View v) {

        if (AppConfig.defaultLayout != 0) {
            InitResult state = App.getInstance().getState();
            if (state != null) {
                if (state.isPending()) {
                    ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMessageManager.getInstance().getPendingMessages();

                    // Removing through the iterator lets the list change while it is being walked.
                    Iterator<InappMessage> iterator = pendingMessages.iterator();
                    while (iterator.hasNext()) {
                        InappMessage message = iterator.next();
                        if (message.getType().equals("COUPON")) {
                            iterator.remove();
                        }
                    }

                    if (pendingMessages != null && pendingMessages.size() > 0) {

                        InAppMessageDialogFragment newFragment = new InAppMessageDialogFragment();

                        Bundle args = new Bundle();
                        args.putInt("dialogLayoutResId", AppConfig.defaultLayout);
                        args.putParcelableArrayList("pendingMessages", pendingMessages);
                        if (isInappFullScreen()) {
                            args.putBoolean("shouldDialogBeFullScreen", true);
                        }
                        newFragment.setArguments(args);
                        newFragment.setStyle(InAppMessageDialogFragment.STYLE_NO_FRAME, R.style.in_app_message_dialog);
                        newFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        }
    }

    /**
     * PaymentManager sees the result first; the default handling runs only when it returns false.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates the input method manager, the items dialog, and an indeterminate progress dialog
     * that a touch outside can't cancel. hideKeyboard, showProgress and hideProgress depend on
     * these.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

        builder1.setItems(R.array.items_dialog_entries, new ActivityDialogClickListener(this));
        builder1.setTitle(R.string.items_dialog_title);
        this.itemsDialog = builder1.create();
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getText(R.string.progress_message));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onResume can push the same instance again after a pause without a stop, so every copy is
        // removed. Only when one was present does App get the new top, or null for an empty stack.
        if (activityStack.removeAll(Collections.singleton(this))) {
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
        // Set by closeActivity2 or showUpdateDialog; the exit comes after super.onDestroy.
        if (exitOnDestroy) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // Each resume pushes, even when this instance is already on the stack; onStop and
        // onDestroy undo it.
        activityStack.push(this);
        App.getInstance().setActivity(this);

    }

    /**
     * Returning false reports that no search was started, so search requests do nothing here.
     */
    @Override public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with notifyComponentStop in onStop.
        GlobalAppMonitor.notifyComponentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
        // Pops only when this instance is on top; an entry left below another activity is removed
        // later by onDestroy.
        if (activityStack.peek() == this) {
            activityStack.pop();
            App.getInstance().setActivity(activityStack.isEmpty() ? null : activityStack.peek());
        }
    }
}
