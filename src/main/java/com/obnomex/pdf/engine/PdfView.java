/*
 * An Android view that shows one document page from a TileHost and lets the user pan, pinch-zoom,
 * double-tap zoom and fling it, with image overlays drawn on top. It also offers two selection
 * modes: a crop rectangle and a freehand outline. The selected area can be rendered into a bitmap
 * and then shared or handed to the reader activity. Gesture callbacks change pageRect, baseZoom,
 * scaleFactor and mode, then post a redraw. onDraw lays the page out again when the size changes,
 * advances the zoom animation and fling, draws the page and overlays, and then draws the selection
 * overlay. A document must be set before touch handlers run, because they call it without a null
 * check.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.obnomex.R;
import com.obnomex.p4p.c.EmbeddedGalleryMedia;
import com.obnomex.p4p.c.GalleryMedia;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.PhotoMedia;
import com.obnomex.pdf.BitmapLoadListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ImageShare;

import java.util.ArrayList;
import java.util.List;

public final class PdfView extends View
implements GestureDetector.OnDoubleTapListener
, GestureDetector.OnGestureListener
, ScaleGestureDetector.OnScaleGestureListener
, View.OnClickListener, BitmapLoadListener {

	/** density, mdpi == 1.0 */
	private float density = 1f;

	/** zoom used on double tap */
	private float doubleTapZoom = 2f;
	/**
	 * Upper bound for pinch zoom as a page scale. onDraw recomputes it from maxZoomPx on each
	 * relayout, and onScale caps the pinch factor so that baseZoom times scaleFactor stays at or
	 * below it.
	 */
	private float maxZoom = 3f;

	/** let the page scaler adjust the double tap zoom */
	private boolean smartZoom = false;

	/**
	 * Read from a boolean resource. When false, a width-first layout whose returned size exceeds
	 * the view height is redone to fit the height.
	 */
	private boolean allowOverflow = false;

	/** whether long press and taps toggle the tile overlay */
	private boolean longPressEnabled = true;

	/** accumulated scroll distance, used as slop before moving the view */
	private float scrollAccumX = 0,  scrollAccumY = 0, scrollSlop;

	/** main document structure */
	private TileHost document = null;

	/**
	 * Both detectors are fed from onTouchEvent and call back into this view's listener methods.
	 * Like the scroller, they stay null in edit mode.
	 */
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Drives flings. onDraw polls it every frame while flinging is set.
	 */
	private Scroller scroller;

	/** number of scroll events to ignore */
	private int skipScrolls;

	/** max drag step size */
	private float maxScrollStep;

	/** screen rect */
	private Rect viewBounds = new Rect();;

	/** the current scaled and shifted page area */
	private RectF pageRect = new RectF();

	/** the fully shrunken rect of this page */
	private RectF fitRect = new RectF();

	/**
	 * Picks the side that a page wider than the view is pinned to on relayout.
	 */
	private boolean alignLeft = true;

	/** shared paints */
	private static Paint strokePaint = new Paint();
	/**
	 * Half-transparent black fill that shades everything outside a selection.
	 */
	private static Paint dimPaint;
	/**
	 * Gray outline drawn around the crop rectangle.
	 */
	private static Paint borderPaint;

	/** true if scaling currently. */
	private boolean scaling, scrolling, flinging;

	/** one of none(0), crop(1), draw(2) */
	private int mode, previousPointerCount;

	/** which edges of the view the page currently touches */
	private BoundHits edgeState = new BoundHits(this);

	/*
	 * For zoom controls
	 */
	/** zoom limits in pixels */
	private float minZoomPx, maxZoomPx; 

	/** base zoom multiplier, no need for x and y variable */
	private float baseZoom = 1f, scaleFactor = 1f, zoomFocusX, zoomFocusY, animTargetZoom = 1f;

	/** timekeeping */
	private long animStartTime = 0, lastTime = 0;
	/**
	 * Eases the 600 ms double-tap zoom animation so it slows toward its target.
	 */
	private Interpolator zoomInterpolator;

	/** true while a zoom animation runs */
	private boolean animating = false;


	/**
	 * Pinch focus of the current and the previous scale event. A previous value of zero means
	 * there is nothing to pan from yet.
	 */
	private float focusX = 0, focusY = 0, lastFocusX = 0, lastFocusY = 0;

	/**
	 * Pulse icon bitmaps, decoded on the first draw and shared by all instances.
	 */
	private static Bitmap iconActive, iconIdle;
	/**
	 * Selection menu views found in the reader activity by findMenuViews. clearMenu drops only the
	 * container reference.
	 */
	private static View saveButton, sendButton, closeButton;
	private static ViewGroup selectionMenu;

	/**
	 * Square centred on the origin, sized from the controlHeight dimension. It is created on the
	 * first pulse-icon draw, together with closeArea.
	 */
	private RectF iconBounds;

	/**
	 * Set when a pinch ended with more than a 5% scale change, so the following finger lift is not
	 * reported as a two-finger tap.
	 */
	private boolean hasScaled;

	/**
	 * Image overlays drawn over the page. Non-fullscreen ones are inserted at the front and
	 * fullscreen ones appended, so loops running from the end meet a fullscreen viewer first.
	 */
	ArrayList<GalleryRect> galleryRects = new ArrayList<GalleryRect>();

	/**
	 * Hit region for the pulse icon. It starts as an empty rect at -1, so no point is inside it
	 * until the icon has been drawn once.
	 */
	private RectF closeArea = new RectF(-1, -1, -1, -1);


	/*
	 * Cropping
	 */
	private RectF cropRect, handleTopLeft, handleTopRight, handleBottomLeft, handleBottomRight, activeHandle;
	/**
	 * Handle bitmap drawn on each crop corner, decoded on the first crop-mode draw.
	 */
	private static Bitmap cropHandle;
	/**
	 * cropBounds is an integer copy of cropRect used for dimming. srcRect is reused as the full
	 * source area of the pulse icon bitmap.
	 */
	private Rect cropBounds = new Rect(), srcRect = new Rect(); 
	/**
	 * Freehand outline in view coordinates. onScroll builds it in draw mode and onTouchEvent
	 * closes it when the finger lifts.
	 */
	private Path freehandPath = new Path();
	/**
	 * movingCrop keeps a drag that began outside every handle moving the whole rectangle.
	 * pathClosed marks a finished freehand outline.
	 */
	private boolean movingCrop = false, pathClosed = false;

	/**
	 * Last bitmap rendered from a selection for saving or sending. Each new selection clears it.
	 */
	Bitmap sharedBitmap = null;

	/** temp */
	private static Path scratchPath = new Path();
	/**
	 * Receives freehandPath shifted into page coordinates when a freehand cutout is rendered.
	 */
	private Path tempClipPath = new Path();


	static{
		// Yellow outline for a freehand path that is still being drawn.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4f);
		strokePaint.setColor(Color.YELLOW);

		dimPaint = new Paint();
		dimPaint.setColor(Color.BLACK);
		dimPaint.setStyle(Paint.Style.FILL);
		dimPaint.setAlpha(128);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(Color.GRAY);
	}

	/**
	 * Fills four bands around b: top and bottom across the full width, then left and right between
	 * b.top and b.bottom. The bands never overlap, so the shading is even, and the inside of b is
	 * left untouched.
	 */
	private static void dimOutside(Canvas canvas, Rect b, Paint p){
		canvas.save();

		canvas.drawRect(0, 0, canvas.getWidth(), b.top, p);
		canvas.drawRect(0, b.bottom, canvas.getWidth(), canvas.getHeight(), p);
		canvas.drawRect(0, b.top, b.left, b.bottom, p);
		canvas.drawRect(b.right, b.top, canvas.getWidth(), b.bottom, p);

		canvas.restore();
	}

	/**
	 * Notifies the reader activity; the page object itself is not painted here.
	 */
	public static void drawPageObject(Canvas canvas, Media annot, RectF frame, float density){
		PdfReaderActivity.getInstance().onPageObjectDraw(); 
	}

	/**
	 * Draws the menu icon near the top-right corner, growing from scale 1.0 toward 1.2 once per
	 * second. It schedules another frame in 10 ms, so the pulse keeps running while a selection
	 * mode is drawn.
	 */
	private void drawPulseIcon(Canvas canvas, boolean crop){
		if(iconActive == null){
			iconActive = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_active);
		}
		if(iconIdle == null){
			iconIdle = BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_idle);
		}

		if(iconBounds == null){
			// halfMenu is half the control height, and closeArea spans 3.4 halfMenu from the
			// top-right corner. For example, a 48 px control height gives halfMenu 24 and a square
			// of 81.6 px.
			int halfMenu = (int)(getResources().getDimensionPixelSize(R.dimen.controlHeight) >> 1);
			iconBounds = new RectF(-halfMenu, -halfMenu, halfMenu, halfMenu);
			closeArea = new RectF(canvas.getWidth() - (halfMenu * 3.4f), 0, canvas.getWidth(), (halfMenu * 3.4f));
		}

		canvas.save();
		// Places the icon centre 0.8 icon widths left of the right edge and 0.8 icon heights below
		// the top.
		canvas.translate(canvas.getWidth() - (iconBounds.width() * 0.8f),  (iconBounds.height() * 0.8f));

		// Maps the millisecond remainder of the current second onto 0 to 0.2. At 500 ms past the
		// second, the icon is drawn at scale 1.1.
		float repeatStep = (System.currentTimeMillis()%1000) * 0.2f / 1000;
		float scale = 1 + repeatStep;
		canvas.scale(scale, scale);

		// Crop mode shows the active icon and draw mode the idle one.
		Bitmap bitmapIcon = crop ? iconActive : iconIdle; 
		srcRect.set(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight());
		canvas.drawBitmap(bitmapIcon, srcRect, iconBounds, null);

		canvas.restore();

		postInvalidateDelayed(10);
	}

	public PdfView(Context context)
	{
		this(context, null, 0);
	}

	public PdfView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * In edit mode all setup is skipped, and onDraw returns after drawing its preview before
	 * anything below is used.
	 */
	public PdfView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (isInEditMode() == false){
			// Evaluates to xdpi / 160. For example, 320 dpi gives density 2, which makes the
			// scroll slop 20 px and the maximum drag step 80 px.
			density = (getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().xdpi) / 320f;

			scrollSlop = 10f * density;

			gestureDetector = new GestureDetector(context, this);
			scaleDetector = new ScaleGestureDetector(context, this);

			setDrawingCacheEnabled(false);

			scroller = new Scroller(getContext());
			maxScrollStep = 40 * density;

			// Zoom limits in pixels are inch counts from integer resources times the horizontal
			// dpi. onDraw converts them to page scales with toPageScale.
			maxZoomPx = getResources().getDisplayMetrics().xdpi * getResources().getInteger(R.integer.maxAutoZoomInches);
			minZoomPx = getResources().getDisplayMetrics().xdpi * getResources().getInteger(R.integer.minAutoZoomInches);

			zoomInterpolator = new DecelerateInterpolator(2.0f);

			smartZoom = getResources().getBoolean(R.integer.smartAutoZoom);
			allowOverflow = getResources().getBoolean(R.bool.allowOverflow);
			longPressEnabled = getResources().getBoolean(R.bool.longPressEnabled);
		}
	}

	/**
	 * Moves the rect into the view: centered if smaller than the view, otherwise
	 * kept from leaving a gap at the edges. Records which edges were hit.
	 */
	private void clampToView(RectF rect, BoundHits hits){
		// All flags are cleared first, so they describe only this call.
		hits.left = false;
		hits.top = false;
		hits.right = false;
		hits.bottom = false;

		// A rect narrower than the view is centred. A shift within ±1 px sets both flags; a larger
		// positive shift sets only right, and a negative one only left. For example, a rect
		// centred at 100 in a view centred at 200 shifts by 100 and reports only right.
		if(rect.width() <= viewBounds.width()){
			int shiftX = viewBounds.centerX() - (int)Math.floor(rect.centerX());
			rect.offset(shiftX, 0f);
			hits.left = shiftX <= 1;
			hits.right = shiftX >= -1;
		}
		else{
			// A rect wider than the view keeps its own position unless an edge would leave a gap.
			// A left edge inside the view (with 1 px tolerance) is pulled back to viewBounds.left,
			// and the right edge likewise.
			if(rect.left >= viewBounds.left - 1){
				rect.offset(viewBounds.left - rect.left, 0f);
				hits.left = true;
			}
			if(rect.right <= viewBounds.right + 1){
				rect.offset(viewBounds.right - rect.right, 0f);
				hits.right = true;
			}
		}

		// The same rules apply vertically, setting top and bottom.
		if(rect.height() <= viewBounds.height()){
			int shiftY = viewBounds.centerY() - (int)Math.floor(rect.centerY());
			rect.offset(0f, shiftY);
			hits.top = shiftY <= 1;
			hits.bottom = shiftY >= -1;
		}
		else{
			if(rect.top >= viewBounds.top - 1){
				rect.offset(0f, viewBounds.top - rect.top);
				hits.top = true;
			}
			if(rect.bottom <= viewBounds.bottom + 1){
				rect.offset(0f, viewBounds.bottom - rect.bottom);
				hits.bottom = true;
			}
		}
	}

	/**
	 * Starts a zoom animation unless one is already running.
	 * @param to target scale
	 * @param x center X offset in pixels
	 * @param y center Y offset in pixels
	 * @return false if an animation was already running
	 */
	private boolean startZoomAnim(final float to, final float x, final float y) {
		if(animating){
			return false;
		} else {
			animating = true;
			animTargetZoom = to;
			// The start time anchors the 600 ms progress that onDraw computes, and postInvalidate
			// starts that frame loop.
			animStartTime = System.currentTimeMillis();

			zoomFocusX = x;
			zoomFocusY = y;

			postInvalidate();
			return true;
		}
	}

	public static void clearMenu(){
		selectionMenu = null;
	}

	/**
	 * @return clamped zoom value
	 */
	private float clampedZoom(){
		// A zoom below 1 counts as 1, so the page never shrinks below its fitted layout. For
		// example, base 1.5 times a pinch factor of 0.5 gives 0.75, which is returned as 1.
		float z = baseZoom * scaleFactor;
		return z < 1 ? 1f : z;
	}

	/**
	 * Keeps the crop rect inside the view and moves the handles along.
	 */
	private void clampCropRect(){
		if(viewBounds == null){
			return;
		}

		// The size is capped to the view first, so the offsets below can always bring the whole
		// rect inside.
		if(cropRect.width() > viewBounds.width()){
			cropRect.right = cropRect.left + viewBounds.width();
		}
		if(cropRect.height() > viewBounds.height()){
			cropRect.bottom = cropRect.top + viewBounds.height();
		}

		if(cropRect.right > viewBounds.right){
			cropRect.offset(viewBounds.right - cropRect.right, 0f);
		}

		if(cropRect.top < viewBounds.top){
			cropRect.offset(0f, viewBounds.top - cropRect.top);
		}

		if(cropRect.left < viewBounds.left){
			cropRect.offset(viewBounds.left - cropRect.left, 0f);
		}

		if(cropRect.bottom > viewBounds.bottom){
			cropRect.offset(0f, viewBounds.bottom - cropRect.bottom);
		}

		// The handles are rebuilt around the clamped corners, using half the cropHandleRadius
		// dimension as their half-size. This also restores a handle that RectF.intersect shrank
		// during a drag.
		int handleRadius = getResources().getDimensionPixelSize(R.dimen.cropHandleRadius) >> 1;

		handleTopLeft.set(cropRect.left - handleRadius, cropRect.top - handleRadius, cropRect.left + handleRadius, cropRect.top + handleRadius);
		handleTopRight.set(cropRect.right - handleRadius, cropRect.top - handleRadius, cropRect.right + handleRadius, cropRect.top + handleRadius);
		handleBottomLeft.set(cropRect.left - handleRadius, cropRect.bottom - handleRadius, cropRect.left + handleRadius, cropRect.bottom + handleRadius);
		handleBottomRight.set(cropRect.right - handleRadius, cropRect.bottom - handleRadius, cropRect.right + handleRadius, cropRect.bottom + handleRadius);
	}

	/**
	 * Drops the selection, hides the menu and returns to mode 0, then tells the activity the
	 * selection ended.
	 */
	private void exitCropMode(){
		cropRect = null;
		if(selectionMenu != null){
			selectionMenu.setVisibility(View.INVISIBLE);
		}
		mode = 0;
		postInvalidate();

		PdfReaderActivity.getInstance().onSelectionModeEnd();
	}

	/**
	 * Draws the page and its overlays into a bitmap the size of cropRect. The translation by minus
	 * cropRect and then plus pageRect puts the selection's top-left at the bitmap origin. Returns
	 * null in mode 0, or when creating or drawing throws, for example for a zero-width rect.
	 */
	private Bitmap renderCropBitmap(){
		Bitmap b = null;
		switch(mode){
		case 0:
		default:
			return null;
		case 1:
			try{
				b = Bitmap.createBitmap((int)cropRect.width(), (int)cropRect.height(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				c.translate(-cropRect.left, -cropRect.top);
				c.translate(pageRect.left, pageRect.top);
				document.getPage().draw(c, this, true, false);
				for(GalleryRect gr : galleryRects){
					gr.draw(c, this);
				}
			}catch(Throwable t){ b = null; }
			break;		
		case 2:
			try{
				b = Bitmap.createBitmap((int)cropRect.width(), (int)cropRect.height(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);

				c.translate(-cropRect.left, -cropRect.top);
				c.translate(pageRect.left, pageRect.top);

				// The path is in view coordinates, but the canvas is already shifted by pageRect.
				// Shifting the path by minus pageRect makes the clip cover the same pixels the
				// user traced.
				freehandPath.offset(-pageRect.left, -pageRect.top, tempClipPath);
				c.clipPath(tempClipPath, Region.Op.INTERSECT);
				document.getPage().draw(c, this, true, false);

				for(GalleryRect gr : galleryRects){
					gr.draw(c, this);
				}
			}catch(Throwable t){ b = null; }
			break;
		}
		return b;
	}


	public final TileManager getPageScaler(){
		return document.getOwner();
	}

	public final List<Media> getPageObjects(int pageZeroBased){
		return document.getTilesFor(pageZeroBased);
	}

	/**
	 * Resets any earlier selection and enters crop mode. onDraw creates the rectangle itself from
	 * the canvas size on the next frame. Menu views are looked up only while the document reports
	 * being zoomed.
	 */
	final void startCrop(){
		cropRect = null;
		activeHandle = null;
		sharedBitmap = null;
		freehandPath.reset();
		movingCrop = false;

		if(document.isZoomed()){
			findMenuViews();
		}


		if(selectionMenu != null){
			selectionMenu.setVisibility(View.VISIBLE);
		}

		mode = 1;
		postInvalidate();
	}

	/**
	 * Performs the same reset as startCrop and also clears pathClosed. The menu stays hidden until
	 * a path is finished on finger lift.
	 */
	final void startDraw(){
		cropRect = null;
		activeHandle = null;
		sharedBitmap = null;
		freehandPath.reset();
		movingCrop = false;
		pathClosed = false;

		if(document.isZoomed()){
			findMenuViews();
		}

		mode = 2;
		postInvalidate();
	}

	/**
	 * An overlay already in the list is ignored. A fullscreen one is appended and becomes the
	 * shared current viewer; others go to the front.
	 */
	public final void addGalleryRect(GalleryRect gr){
		if(!galleryRects.contains(gr)){
			if(gr.isFullScreen()){
				galleryRects.add(gr);
				GalleryRect.setCurrent(gr);
			} else {
				galleryRects.add(0, gr);
			}
		}
	}

	public final Rect getViewBounds(){
		return viewBounds;
	}

	/**
	 * Looks the menu up once and keeps it in static fields. If the container is missing it returns
	 * before setting any listener. The send item is hidden when the activity has no send target.
	 * Listeners are attached again on every call, so the shared views report to this instance.
	 */
	public final void findMenuViews(){
		if(selectionMenu == null){
			PdfReaderActivity act = PdfReaderActivity.getInstance();

			// menu container
			selectionMenu = (ViewGroup)act.findViewById(R.id.doubleTabHelp);
			if(selectionMenu == null){
				return;
			}
			selectionMenu.setVisibility(View.INVISIBLE);

			saveButton = act.findViewById(R.id.doubleTabHelp_itemSave);
			sendButton = act.findViewById(R.id.doubleTabHelp_itemSend);
			if(PdfReaderActivity.getInstance().getSendTarget() == null){
				sendButton.setVisibility(GONE);
			}

			closeButton = act.findViewById(R.id.doubleTabHelp_itemClose);
		}

		saveButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public final void onBitmapLoaded(Tile rb) {
		postInvalidate();
	}

	public final void setDocument(TileHost data) {
		this.document = data;
	}

	/**
	 * Emptying both rects makes the next onDraw lay out and align the page again.
	 */
	public final void setAlignLeft(boolean alignLeft){
		this.alignLeft = alignLeft;

		// force recalculation
		pageRect.setEmpty();
		viewBounds.setEmpty();
	}

	/**
	 * Cancels crop or draw mode.
	 */
	public final boolean cancelMode(){
		// Returns true when a selection mode was active and has now ended, and false otherwise.
		switch(mode){
		case 1:
		case 2:{
			exitCropMode();
			return true;
		}
		}

		return false;
	}

	public final boolean isScrolling(){
		return scrolling;
	}

	public final boolean isFlinging(){
		return flinging;
	}

	@Override
	protected final void onDraw(final Canvas canvas)
	{
		// Each frame does five things in order: relayout if needed, step the zoom animation, step
		// the fling, draw the page and overlays, then draw the selection overlay. The animation,
		// fling, pinch and stale-overlay steps each post a redraw in 10 ms, which keeps a frame
		// loop going until they finish.
		super.onDraw(canvas);
		if(isInEditMode()){
			// Render as preview for development
			Paint region = new Paint();
			region.setStyle(Paint.Style.STROKE);
			region.setStrokeWidth(2f);
			region.setColor(Color.RED);

			RectF b = new RectF(canvas.getClipBounds());
			canvas.drawRect(b, region);
			canvas.drawLine(0, 0, b.right, b.bottom, region);
			canvas.drawLine(b.right, 0, 0, b.bottom, region);

			region.setColor(Color.YELLOW);	
			canvas.drawText(getClass().getName(), b.left + 10, b.centerY(), region);
			return;
		}

		if(document == null){
			return;
		}

		if( document.isZoomed() && GalleryRect.getCurrent() != null){
			// re-add the current fullscreen viewer
			addGalleryRect(GalleryRect.getCurrent());
			postInvalidateDelayed(1000);
		}

		// re-attach the menu listeners
		if(document.isZoomed()){
			if(saveButton != null){
				saveButton.setOnClickListener(this);
			}

			if(sendButton != null){
				sendButton.setOnClickListener(this);
			}

			if(closeButton != null){
				closeButton.setOnClickListener(this);
			}
		}

		PdfViewPage page = document.getPage();
		if(page != null){
			int pageWidth = getMeasuredWidth(), pageHeight = getMeasuredHeight();

			// secondPage picks width-first fitting, and spanning forces a width layout; both come
			// from the document state.
			boolean secondPage = document.isLoading();
			boolean spanning = document.hasPendingTiles();

			// relayout when the view size changes
			if(pageRect.isEmpty() || viewBounds.width() != pageWidth || viewBounds.height() != pageHeight){
				baseZoom = scaleFactor = 1;
				viewBounds.set(0, 0, pageWidth, pageHeight);

				// fit width before height
				if(secondPage){
					final int pageW = page.layoutForWidth(pageWidth, spanning);

					// Width-first fitting: if the returned size exceeds the view height and
					// overflow is not allowed, the page is laid out to the canvas height instead.
					if(!allowOverflow && pageW > pageHeight){
						page.layoutForHeight(canvas.getHeight());
					}
				}
				// fit height before width
				else{
					if(spanning){
						page.layoutForWidth(pageWidth, true);
					}
					else{
						// Height-first fitting switches to a width layout when the returned size
						// exceeds the view width.
						int sizeFixed = page.layoutForHeight(pageHeight);
						if(sizeFixed > pageWidth ){
							page.layoutForWidth(pageWidth, false);
						}
					}
				}

				pageRect.set(page.getBounds());

				// document too large, align either right or left
				if(pageRect.width() > viewBounds.width()){
					if(alignLeft)
						pageRect.offsetTo(0, pageRect.top);
					else
						pageRect.offsetTo(viewBounds.width() - pageRect.width(), pageRect.top);
				}

				clampToView(pageRect, edgeState);

				// set fit-area for overzoom calulations
				fitRect.set(pageRect);

				// Double-tap zoom is the minimum auto-zoom size converted to a page scale,
				// optionally adjusted by the page scaler for the fitted size.
				doubleTapZoom = page.toPageScale(minZoomPx);

				if(smartZoom){
					doubleTapZoom = this.getPageScaler().fitScale(fitRect.width(), fitRect.height(), doubleTapZoom);
				}

				maxZoom = page.toPageScale(maxZoomPx);
			}
		}

		if(animating){

			// interpolate
			float target = (this.animTargetZoom / baseZoom) - 1;

			long elapsed = !animating ? 0L : System.currentTimeMillis() - animStartTime;

			// the actual step
			float t = elapsed/600f;
			if(t > 1)t = 1;

			final float scale = 1 + (target * zoomInterpolator.getInterpolation(t));
			float focusX = zoomFocusX, focusY = zoomFocusY;
			// Keeps the focus point still: its distance from the page corner is divided by the old
			// zoom and multiplied by the new one. For example, a focus 100 px into the page at
			// zoom 1 becomes 200 px at zoom 2, so the corner moves to focus minus 200.
			float focusXInto = focusX - pageRect.left;
			float focusYInto = focusY - pageRect.top;
			float beforeZoom = this.clampedZoom();

			{
				scaleFactor = scale;

				final float multiplier = clampedZoom();
				// Only the size of this scaled rect survives, because offsetTo then moves it to
				// the focus-preserving position.
				pageRect.left = fitRect.left * multiplier;
				pageRect.top = fitRect.top * multiplier;
				pageRect.right = fitRect.right * multiplier;
				pageRect.bottom = fitRect.bottom * multiplier;

				pageRect.offsetTo( 
						focusX - (((focusXInto) / beforeZoom) * multiplier),  
						focusY - (((focusYInto) / beforeZoom) * multiplier) );

				clampToView(pageRect, edgeState);
			}

			// At the end, the reached zoom goes into baseZoom and scaleFactor returns to 1, which
			// is the idle state.
			if(t == 1){
				baseZoom = clampedZoom();
				scaleFactor = 1;
				animating = false;
			}

			postInvalidateDelayed(10);
		}

		if(flinging){
			// The scroller yields absolute page-corner positions within the bounds set in onFling.
			// Clamping keeps the page in view and refreshes the edge flags.
			scroller.computeScrollOffset();
			pageRect.offsetTo(scroller.getCurrX(), scroller.getCurrY());
			clampToView(pageRect, edgeState);

			if(scroller.isFinished()){
				flinging = false;
			}

			postInvalidateDelayed(10);
		}

		PdfViewPage pvp = document.getPage();
		document.getOwner();

		// zoomPage is true only when no pinch or animation is in progress. The last draw argument
		// tells the page whether the view is moving.
		boolean zoomPage = !scaling && !animating && scaleFactor == 1;
		pvp.setZoom(clampedZoom(), zoomPage);

		canvas.save();
		canvas.translate(pageRect.left, pageRect.top);
		pvp.draw(canvas, this, document.isZoomed(), scrolling || scaling || flinging || animating);

		// Non-fullscreen overlays are drawn in page space, inside the translation; fullscreen ones
		// are drawn after restore, in view space. Any overlay whose draw returns true keeps a 10
		// ms redraw going.
		boolean stale = false;
		for(GalleryRect gr : galleryRects){
			if(!gr.isFullScreen()){
				stale |= gr.draw(canvas, this);
			}
		}
		canvas.restore();

		for(GalleryRect gr : galleryRects){
			if(gr.isFullScreen() && gr.draw(canvas, this))
				stale = true;
		}

		if(scaling || stale){
			postInvalidateDelayed(10);
		}

		switch(mode){
		default:
		case 0:
			break;
		case 1:{
			if(cropRect == null){
				// The default crop square is half the canvas width, centred. For example, a 1080
				// by 1920 canvas gives a 540 px square at (270, 690).
				int size = canvas.getWidth()>>1;
				this.cropRect = new RectF(0, 0, size, size);
				cropRect.offsetTo(size>>1, (canvas.getHeight()>>1)-(size>>1));

				int hr = getResources().getDimensionPixelSize(R.dimen.cropHandleRadius)>>1;
				handleTopLeft = new RectF(cropRect.left - hr, cropRect.top - hr,
						cropRect.left + hr, cropRect.top + hr);
				handleTopRight = new RectF(cropRect.right - hr, cropRect.top - hr,
						cropRect.right + hr, cropRect.top + hr);
				handleBottomLeft = new RectF(cropRect.left - hr, cropRect.bottom - hr,
						cropRect.left + hr, cropRect.bottom + hr);
				handleBottomRight = new RectF(cropRect.right - hr, cropRect.bottom - hr,
						cropRect.right + hr, cropRect.bottom + hr);
			}

			if(cropHandle == null){
				cropHandle = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
			}

			canvas.save();
			// Clipping to the view keeps the shading and handles inside its bounds.
			canvas.clipRect(viewBounds);

			cropBounds.set((int)cropRect.left, (int)cropRect.top, (int)cropRect.right, (int)cropRect.bottom);
			dimOutside(canvas, cropBounds, dimPaint);
			canvas.drawRect(cropRect, borderPaint);
			// Each handle bitmap is centred on its corner by subtracting half its size.
			int halfX = cropHandle.getWidth()>>1;
			int halfY = cropHandle.getHeight()>>1;

			canvas.drawBitmap(cropHandle, (cropRect.left-halfX), (cropRect.top-halfY)	, null);
			canvas.drawBitmap(cropHandle, (cropRect.right-halfX), (cropRect.top-halfY)	, null);
			canvas.drawBitmap(cropHandle, (cropRect.right-halfX), (cropRect.bottom-halfY), null);
			canvas.drawBitmap(cropHandle, (cropRect.left-halfX), (cropRect.bottom-halfY)	, null);
			canvas.restore();

			drawPulseIcon(canvas, true);
			break;
		}
		case 2:{
			if(!freehandPath.isEmpty()){
				canvas.save();

				// clip to closedPath, but prevent clipping outside the view!
				if(this.pathClosed){
					canvas.clipRect(viewBounds);

					// The closed path's bounding box dims everything outside it. An
					// inverse-winding fill of the path, clipped to that box, then dims the parts
					// of the box outside the outline, leaving only the traced area bright.
					cropBounds.set((int)cropRect.left, (int)cropRect.top, (int)cropRect.right, (int)cropRect.bottom);
					dimOutside(canvas, cropBounds, dimPaint);

					scratchPath.set(freehandPath);
					scratchPath.setFillType(Path.FillType.INVERSE_WINDING);
					canvas.clipRect(cropBounds);
					canvas.drawPath(scratchPath, dimPaint);
				}
				else{
					// An outline that is still open is shown as a yellow stroke.
					canvas.drawPath(freehandPath, strokePaint);
				}

				canvas.restore();
			}
			drawPulseIcon(canvas, false);
			break;
		}
		}
	}

	@Override
	public final boolean onDoubleTap(final MotionEvent e)
	{
		// Acts only in mode 0. Overlays are checked from the top: an embedded gallery under the
		// tap opens in a fullscreen viewer, and a fullscreen viewer on top swallows the tap.
		// Otherwise, unless an animation is running, the zoom toggles between fit (1) and
		// doubleTapZoom.
		switch(mode){
		default:
			return true;
		case 0:
			break;
		}

		boolean newZoomImage = false;
		for(int i = galleryRects.size()-1; i >= 0; i--){
			GalleryRect gr = galleryRects.get(i);
			Media curGr = gr.getSource();
			if(curGr instanceof EmbeddedGalleryMedia && gr.containsEvent(-pageRect.left, -pageRect.top, e)){
				EmbeddedGalleryMedia egm = (EmbeddedGalleryMedia)curGr;
				this.addGalleryRect(new GalleryRect(true, egm, gr.getPageIndex()));
				postInvalidate();
				newZoomImage = true;
				break;
			}

			if(gr.isFullScreen()){
				newZoomImage = true;
				break;
			}
		}

		if(newZoomImage){
			postInvalidate();
		}
		else if(!animating){
			// toggle between fit and double tap zoom
			if(baseZoom >= doubleTapZoom){
				startZoomAnim(1, e.getX(), e.getY());
			}
			else{
				float zoomX = e.getX();
				float zoomY = e.getY();

				// When the page touches an edge and the tap lies within 20% of that side, the
				// focus snaps to the edge, so that edge stays in place while zooming. For example,
				// in a 1000 px wide view a tap at x 150 with the left edge hit zooms around x 0.
				if(edgeState.left){
					float axb = viewBounds.width() * .2f;
					if(zoomX < axb){
						zoomX = 0;
					}
				}
				if(edgeState.right){
					float axb = viewBounds.width() * .2f;
					if(zoomX > viewBounds.width()-axb){
						zoomX = viewBounds.width();
					}
				}
				if(edgeState.top){
					float axb = viewBounds.height() * .2f;
					if(zoomY < axb){
						zoomY = 0;
					}
				}
				if(edgeState.bottom){
					float axb = viewBounds.height() * .2f;
					if(zoomY > viewBounds.height()-axb){
						zoomY = viewBounds.height();
					}
				}

				startZoomAnim(doubleTapZoom, zoomX, zoomY);
			}
		}

		return true;
	}

	@Override
	public final boolean onDoubleTapEvent(final MotionEvent e)
	{
		return false;
	}

	@Override
	public final boolean onDown(MotionEvent e)
	{
		// Touch-down stops any fling and claims the gesture from the parent. A touch outside
		// closeArea hides the selection menu.
		flinging = false;

		getParent().requestDisallowInterceptTouchEvent(true);
		if(selectionMenu != null){
			if(!closeArea.contains(e.getX(), e.getY())){
				selectionMenu.setVisibility(View.INVISIBLE);
			}
		}
		return false;
	}

	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY)
	{
		switch(mode){
		default:
			return true;
		case 0:
		{
			boolean redrawImage = false;
			// Overlays get the swipe first, top-most first. A fullscreen viewer swallows it even
			// when it did not react.
			for(int i = galleryRects.size()-1; i >= 0; i--){
				GalleryRect gr = galleryRects.get(i);
				if(gr.onSwipe(-pageRect.left, -pageRect.top, e1, velocityX)){
					redrawImage = true;
					break;
				}

				if(gr.isFullScreen()){
					redrawImage = true;
					break;
				}
			}

			if(redrawImage){
				postInvalidate();
			}
			else{

				flinging = true;

				// allow x or y fling only if other doesnt stand out
				float velScale = 3.0f;
				// A speed more than three times the other axis zeroes that other axis. For
				// example, vx 3000 and vy 500 give a purely horizontal fling.
				if(Math.abs(velocityX) > Math.abs(velocityY*velScale)){
					velocityY = 0;
				}

				if(Math.abs(velocityY) > Math.abs(velocityX*velScale)){
					velocityX = 0;
				}

				// Start positions round to the nearest pixel. The corner may travel between the
				// view edge minus the page size and 0. For a page smaller than the view these
				// bounds are inverted, and clampToView centres it each frame.
				final int startX = (int)(0.5f + pageRect.left), startY = (int)(0.5f + pageRect.top);

				scroller.fling(startX, startY, (int)velocityX, (int)velocityY,
						(int)(0.5f + (viewBounds.right - pageRect.width())), 0,
						(int)(0.5f + (viewBounds.bottom - pageRect.height())), 0);
				postInvalidate();
			}
		}
		}

		return true;
	}


	@Override
	public final void onLongPress(MotionEvent e)
	{
		// The activity is told about every long press. Only mode 0 goes on to clear or recycle
		// tiles, and only when long press is enabled.
		PdfReaderActivity.getInstance().onPageLongPress();

		switch(mode){
		default:
			return;
		case 0:{
			if(!longPressEnabled){
				return;
			}
			else if(document.isReady()){
				document.clearTiles();
			}
			else{
				document.recycleTiles();
			}

			break;
		}
		}
	}

	@Override
	public final boolean onScale(final ScaleGestureDetector detector)
	{
		switch(mode){
		default:
			return false;
		case 0:
			break;
		}

		// Pans by the focus movement since the last event, then rescales around the new focus the
		// same way the zoom animation does. Returning false keeps the detector measuring from the
		// gesture start, so getScaleFactor stays relative to baseZoom.
		if(detector.isInProgress()){
			lastFocusX = this.focusX;
			lastFocusY = this.focusY;

			focusX = detector.getFocusX();
			focusY = detector.getFocusY();

			// A zero last focus means the pinch just began or onScaleEnd reset it, so this event
			// applies no pan.
			if(lastFocusX == 0){
				lastFocusX = focusX; 
			}

			if(lastFocusY == 0){
				lastFocusY = focusY; 
			}

			// move page = move dir. of focus
			pageRect.offset(focusX - lastFocusX, focusY - lastFocusY);

			// zooming
			float focusXInto = focusX - pageRect.left;
			float focusYInto = focusY - pageRect.top;
			float beforeZoom = this.clampedZoom();

			float stretchMultiplyer = detector.getScaleFactor();

			// Caps the total zoom at maxZoom. For example, baseZoom 2 with maxZoom 3 limits the
			// pinch factor to 1.5.
			if(stretchMultiplyer > (maxZoom / baseZoom)){
				stretchMultiplyer = (maxZoom / baseZoom);
			}

			scaleFactor = stretchMultiplyer;

			{
				final float multiplier = clampedZoom();
				pageRect.left = fitRect.left * multiplier;
				pageRect.top = fitRect.top * multiplier;
				pageRect.right = fitRect.right * multiplier;
				pageRect.bottom = fitRect.bottom * multiplier;

				pageRect.offsetTo( 
						focusX - (((focusXInto) / beforeZoom) * multiplier),  
						focusY - (((focusYInto) / beforeZoom) * multiplier) );

				clampToView(pageRect, edgeState);
			}
		}

		return false;
	}

	@Override
	public final boolean onScaleBegin(final ScaleGestureDetector detector)
	{
		switch(mode){
		default:
			return false;
		case 0:
			break;
		}

		// A pinch claims the touch stream from the parent and marks scaling, so onDraw keeps
		// posting frames.
		getParent().requestDisallowInterceptTouchEvent(true);

		scaling = true;
		if(detector.isInProgress()){
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();

			lastFocusX = focusX;
			lastFocusY = focusY;

			scaleFactor = detector.getScaleFactor();
		}

		postInvalidate();
		return true;
	}

	@Override
	public final void onScaleEnd(final ScaleGestureDetector detector)
	{
		scaling = false;
		// skipScrolls makes onScroll drop one mode-0 event after a pinch.
		skipScrolls = 1;

		switch(mode){
		default:
			return;
		case 0:
			break;
		}

		// A change of more than 5%, such as a factor of 0.9 or 1.06, counts as a real pinch.
		if(Math.abs(1-scaleFactor) > .05f){
			hasScaled = true;
		}
		baseZoom = clampedZoom();
		scaleFactor = 1;
		lastFocusX = lastFocusY = focusX = focusY = 0;
		postInvalidate();
	}

	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, float dX, float dY)
	{
		// ignore movement until the accumulated distance reaches the slop
		scrollAccumX += dX;
		if(scrollAccumX >= scrollSlop){
			scrollAccumX = scrollSlop;
		}
		else if(scrollAccumX <= -scrollSlop){
			scrollAccumX = -scrollSlop;
		}
		else{
			dX = 0;
		}

		scrollAccumY += dY;
		if(scrollAccumY >= scrollSlop){
			scrollAccumY = scrollSlop;
		}
		else if(scrollAccumY <= -scrollSlop){
			scrollAccumY = -scrollSlop;
		}
		else{
			dY = 0;
		}

		switch(mode){
		default:
			return true;
		case 0:{
			// Drops the scroll that onScaleEnd asked to skip.
			if(skipScrolls-- > 0){
				return true;
			}

			// limit the step size
			if(dX > maxScrollStep){
				dX = maxScrollStep;
			}
			if(dX < -maxScrollStep){
				dX = -maxScrollStep;
			}
			if(dY > maxScrollStep){
				dY = maxScrollStep;
			}
			if(dY < -maxScrollStep){
				dY = -maxScrollStep;
			}

			int gallViews = galleryRects.size();
			boolean repaintImage = false;
			boolean consume = false;

			// Overlays get the drag first, top-most first. A fullscreen viewer takes it even when
			// it did not react.
			for(int i = gallViews-1; i >= 0; i--){
				GalleryRect gr = galleryRects.get(i);
				if(gr.onDrag(-pageRect.left, -pageRect.top, e1, dX)){
					consume = true;
					break;
				} else if(gr.isFullScreen()){
					repaintImage = true;
					break;
				}
			}

			if(consume || repaintImage){
				getParent().requestDisallowInterceptTouchEvent(true);
				postInvalidate();
				return true;
			}

			scrolling = true;
			pageRect.offset(-dX, -dY);
			clampToView(pageRect, edgeState);

			// at edge
			if(edgeState.right || edgeState.left){
				scrolling = false;

				if((edgeState.left && dX < 0) 
						|| (edgeState.right && dX > 0)){
					getParent().requestDisallowInterceptTouchEvent(false);
					postInvalidate();

					return false;
				}
			}
			else{
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			postInvalidate();
			return false;
		}
		case 1:{
			// The first handle the initial touch falls in holds the whole drag, and its corner of
			// cropRect moves by the negated delta. When the dragged handle overlaps another, that
			// handle's sides move by the same delta and the drag continues on that handle.
			getParent().requestDisallowInterceptTouchEvent(true);

			if(cropRect == null){
				return true;
			} else if(!movingCrop && (activeHandle == handleTopLeft
					|| (activeHandle == null && handleTopLeft.contains(e1.getX(), e1.getY())))){
				activeHandle = handleTopLeft;
				cropRect.left -= dX;
				cropRect.top -= dY;
				handleTopLeft.offset(-dX, -dY);

				if(handleTopLeft.intersect(handleBottomRight)){
					cropRect.right -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomRight;
				}
				else if(handleTopLeft.intersect(handleTopRight)){
					cropRect.right -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopRight;
				}
				else if(handleTopLeft.intersect(handleBottomLeft)){
					cropRect.left -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomLeft;
				}

				clampCropRect();
			} 
			else if(!movingCrop && (activeHandle == handleTopRight
					|| (activeHandle == null && handleTopRight.contains(e1.getX(), e1.getY())))){
				activeHandle = handleTopRight;
				cropRect.right -= dX;
				cropRect.top -= dY;
				handleTopRight.offset(-dX, -dY);

				if(handleTopRight.intersect(handleBottomLeft)){
					cropRect.left -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomLeft;
				}
				else if(handleTopRight.intersect(handleBottomRight)){
					cropRect.right -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomRight;
				}
				else if(handleTopRight.intersect(handleTopLeft)){
					cropRect.left -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopLeft;
				}

				clampCropRect();
			}
			else if(!movingCrop && (activeHandle == handleBottomRight
					|| (activeHandle == null && handleBottomRight.contains(e1.getX(), e1.getY())))){
				activeHandle = handleBottomRight;
				cropRect.right -= dX;
				cropRect.bottom -= dY;
				handleBottomRight.offset(-dX, -dY);

				if(handleBottomRight.intersect(handleTopLeft)){
					cropRect.left -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopLeft;
				}
				else if(handleBottomRight.intersect(handleBottomLeft)){
					cropRect.left -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomLeft;
				}
				else if(handleBottomRight.intersect(handleTopRight)){
					cropRect.right -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopRight;
				}

				clampCropRect();
			}
			else if(!movingCrop && (activeHandle == handleBottomLeft
					|| (activeHandle == null && handleBottomLeft.contains(e1.getX(), e1.getY())))){
				activeHandle = handleBottomLeft;
				cropRect.left -= dX;
				cropRect.bottom -= dY;
				handleBottomLeft.offset(-dX, -dY);

				if(handleBottomLeft.intersect(handleTopRight)){
					cropRect.right -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopRight;
				}
				else if(handleBottomLeft.intersect(handleTopLeft)){
					cropRect.left -= dX;
					cropRect.top -= dY;
					activeHandle = handleTopLeft;
				}
				else if(handleBottomLeft.intersect(handleBottomRight)){
					cropRect.right -= dX;
					cropRect.bottom -= dY;
					activeHandle = handleBottomRight;
				}

				clampCropRect();
			} 
			else if(cropRect != null && activeHandle == null){
				cropRect.offset(-dX, -dY);
				movingCrop = true;
				clampCropRect();
			}

			postInvalidate();
			return true;
		}
		case 2:{
			// path already closed
			if(pathClosed){
				return true;
			} 

			// start the path at the first touch
			if(freehandPath.isEmpty()){
				freehandPath.moveTo(e1.getX(), e1.getY());
			}

			freehandPath.lineTo(e2.getX(), e2.getY());
			postInvalidate();
			return true;
		}
		}
	}

	@Override
	public final void onShowPress(MotionEvent e)
	{
	}

	@Override
	public final boolean onSingleTapConfirmed(final MotionEvent e)
	{
		boolean runTap = false;
		// In mode 0, when long press is enabled and the document is ready, a tap only clears
		// tiles. In the selection modes a tap counts only inside closeArea: crop mode exits, while
		// draw mode first discards a closed outline and exits on the next tap.
		switch(mode){
		default:
			return true;
		case 0:
			if(longPressEnabled && document.isReady()){
				document.clearTiles();
			}
			else{
				runTap = true;
			}
			break;
		case 1:
			if(this.closeArea.contains(e.getX(), e.getY())){
				exitCropMode();
			}
			return true;
		case 2:
			if(this.closeArea.contains(e.getX(), e.getY())){
				if(pathClosed){
					pathClosed = false;
					freehandPath.reset();
					if(selectionMenu != null){
						selectionMenu.setVisibility(View.INVISIBLE);
					}

					postInvalidate();
				}
				else{
					exitCropMode();
				}
			}
			return true;
		}

		if(runTap){
			// close a fullscreen viewer or open a linked item
			boolean consume = false;
			// Any tap closes a fullscreen viewer. The removal inside the for-each is followed
			// directly by break, so the iterator is not advanced afterwards.
			for(GalleryRect gr : galleryRects){
				if(gr.isFullScreen()){
					consume = true;
					galleryRects.remove(gr);
					GalleryRect.setCurrent(null);
					postInvalidate();
					break;
				}
			}

			if(!consume){
				// The tap is converted to page coordinates, and the first annotation found decides
				// what happens. Photos and non-embedded galleries open a fullscreen viewer;
				// anything else goes to updateTiles, whose result says whether it was handled.
				List<Media> rects = document.getPage().findAnnotationsAt(document, e.getX() - pageRect.left, e.getY() - pageRect.top);
				consume = !rects.isEmpty();

				if(consume){
					Media firstAnnot = rects.get(0);
					if(firstAnnot instanceof PhotoMedia){
						this.addGalleryRect(new GalleryRect(true, firstAnnot));
						this.postInvalidate();
					}
					else if(firstAnnot instanceof GalleryMedia && !(firstAnnot instanceof EmbeddedGalleryMedia)){
						this.addGalleryRect(new GalleryRect(true, firstAnnot));
						this.postInvalidate();
					}
					else{
						consume = document.updateTiles(rects);
					}
				}
			}

			if(!consume && longPressEnabled){
				document.recycleTiles();
			}
		}
		return true;
	}

	@Override
	public final boolean onSingleTapUp(final MotionEvent e)
	{
		return false;
	}

	/**
	 * Feeds the gesture detectors and ends drags when the finger is released.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// While the scale detector reports a pinch in progress, the gesture detector is not given
		// the event. Cleanup runs only on a single-pointer up, cancel or outside event.
		boolean consumed = (!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(event))
				|| scaleDetector.onTouchEvent(event);

		if(consumed){
			switch(event.getPointerCount()){

			case 1:{
				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					// Lifting the finger releases the parent, ends scrolling and pinch flags, and
					// ends any overlay drag.
					getParent().requestDisallowInterceptTouchEvent(false);

					scaling = scrolling = false;
					for(GalleryRect gr : galleryRects){
						gr.endDrag();
					}

					switch(mode){
					default:
						break;
					case 1:{
						movingCrop = false;
						activeHandle = null;

						if(selectionMenu != null){
							selectionMenu.setVisibility(View.VISIBLE);
						}
						break;
					}
					case 2:{
						// Closing the path joins its last point to the first. Its exact bounds
						// become cropRect, which sets both the dimmed area and the size of the
						// rendered bitmap.
						if(!freehandPath.isEmpty()){
							freehandPath.close();
							cropRect = new RectF();
							freehandPath.computeBounds(cropRect, true);
							pathClosed = true;
							if(selectionMenu != null){
								selectionMenu.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					}

					postInvalidate();

					// previousPointerCount still holds the count of the event before this one, so
					// 2 means the last of two fingers just lifted. Without a pinch, that is
					// reported as a two-finger tap.
					if(previousPointerCount == 2 && !hasScaled){
						Log.i("PdfViewTouch","on2FingerTapConfirmed()");
						PdfReaderActivity.getInstance().onTwoFingerTap();

						switch(mode){
						default:
							break;
						case 0:
							if(!longPressEnabled){ break; }
							if(document.isReady()){
								document.clearTiles();
							}
							else{
								document.recycleTiles();
							}
						}

					}
					hasScaled = false;
					break;
				}
				}
			}
			}

			previousPointerCount = event.getPointerCount();
		}
		else{
			previousPointerCount = event.getPointerCount();
			consumed = super.onTouchEvent(event);
		}

		return consumed;
	}

	@Override
	public final void onClick(View v) {
		// Close ends the selection. Save renders the cutout and hands it to ImageShare as a PNG.
		// Send renders it and passes it to the activity together with the page's leftPage. Save
		// and send set mode 0 directly rather than through exitCropMode.
		if(v == closeButton){
			PdfReaderActivity.getInstance().onSelectionMenuClick();
			selectionMenu.setVisibility(View.INVISIBLE);
			exitCropMode();
		} else if(v == saveButton){
			PdfReaderActivity.getInstance().onSelectionMenuClick();
			selectionMenu.setVisibility(View.INVISIBLE);
			// Rendering must happen before mode is reset, because renderCropBitmap returns null in
			// mode 0.
			sharedBitmap = renderCropBitmap();
			ImageShare.shareImageAsync(PdfReaderActivity.getInstance(), sharedBitmap, "image/png", R.string.saveCutoutDialog);
			mode = 0;
			postInvalidate();

			PdfReaderActivity.getInstance().onSelectionModeEnd();
		} else if(v == sendButton){
			PdfReaderActivity.getInstance().onSelectionMenuClick();
			selectionMenu.setVisibility(View.INVISIBLE);
			sharedBitmap = renderCropBitmap();
			mode = 0;
			postInvalidate();

			PdfReaderActivity.getInstance().loadThumbnail(document.getPage().leftPage, sharedBitmap);

			PdfReaderActivity.getInstance().onSelectionModeEnd();
		}


	}

}
