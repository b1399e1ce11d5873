/*
 * Shows a document as a full low-resolution bitmap, with a sharper bitmap of the visible area
 * drawn over it when zoomed above 1. Both images come from a DocumentContentCallback, which
 * answers through setFullDocumentImage and setZoomedDocumentImage. The camera is docCenter, in
 * document fractions from 0 to 1, plus docZoom, clamped to zoomLevels; refreshMatrix rebuilds the
 * view, image and document transforms from them before each draw or conversion. Taps step through
 * zoom levels, one-finger drags pan with a decaying fling run by onDraw, and two-finger pinches
 * scale. When a gesture settles, requestZoomedDocumentImage waits 500 ms, then asks for the
 * visible region.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class ZoomableDocumentView extends View {

	public ZoomableDocumentView(Context context) {
		super(context);
		init();
	}

	public ZoomableDocumentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomableDocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Touches within scaledEdgeSlop of the sides or top, or scaledBottomEdgeSlop of the bottom (30
	 * and 40 dp), never start a drag, so the parent is not stopped from intercepting them.
	 */
	private int scaledTouchSlop;
	private int scaledEdgeSlop;
	private int scaledBottomEdgeSlop;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ANIMATE_DRAG = 2;
	private static final int PINCH = 3;
	/**
	 * Allowed zoom factors in ascending order; setDocZoom clamps to the first and last, and taps
	 * step through them.
	 */
	float[] zoomLevels;
	/**
	 * Document point shown at the view center, each coordinate a fraction of the image from 0 to
	 * 1.
	 */
	private PointF docCenter;
	/**
	 * Multiplier on the scale that fits the whole image inside the padded view.
	 */
	private float docZoom;
	/**
	 * Direction of the next tap step; reversed when a tap reaches either end of zoomLevels.
	 */
	boolean isZoomingIn;
	private int touchMode = NONE;
	private float downX;
	private float downY;
	private float downDistance;
	private float downDocZoom;
	/**
	 * Reciprocal of the milliseconds between the last two drag moves; onDraw decays it during a
	 * fling.
	 */
	private float velocity;
	private float lastDeltaX;
	private float lastDeltaY;
	private float lastX;
	private float lastY;
	private long lastDragTime;
	/**
	 * Whether the current single-finger touch began on the document, inside the edge margins, at a
	 * zoom above 1; only then do moves pan.
	 */
	private boolean isDocumentMoveTouchDown;

	private Runnable requestZoomedDocumentImageRunnable;
	/**
	 * Set once a zoomed image of the whole document arrives; no further zoomed requests are made
	 * until resetCamera clears it.
	 */
	private boolean zoomedDocumentCompletelyLoaded;
	/**
	 * Latest region asked for; answers for any other region are dropped as stale.
	 */
	private RectF requestedZoomedDocumentImageDocRect;
	private DocumentContentCallback callback;
	private Bitmap fullDocumentImage;
	private Bitmap zoomedDocumentImage;
	private RectF zoomedDocumentImageDocRect;

	private OnZoomListener onZoomListener;

	private Matrix imageToViewTransform;
	private Matrix viewToImageTransform;

	private Matrix viewToDocTransform;
	private Matrix docToViewTransform;

	private void init() {
		// Round layouts get an extra level below 1.
		if (WatchLayout.isRoundWatch) {
			zoomLevels = new float[] { 0.7f, 1f, 1.4f, 2f, 3f, 4f };
		} else {
			zoomLevels = new float[] { 1f, 1.4f, 2f, 3f, 4f };
		}
		scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		scaledEdgeSlop = (int) (30 * getResources().getDisplayMetrics().density);
		scaledBottomEdgeSlop = (int) (40 * getResources().getDisplayMetrics().density);
		// Starts centered at zoom 1 so the camera is defined before any image arrives.
		resetCamera();

		requestZoomedDocumentImageRunnable = new Runnable() {
			@Override
			public void run() {
				// The visible area is clamped to the document, then mapped back to view pixels to
				// find how large that region appears on screen. The image bounds passed are the
				// preferred zoomed size, e.g. 1280 × 1280 for a 320 px wide display without
				// padding and a top level of 4.
				RectF truncatedVisibleRect = truncate(viewRectToDocRect(0, 0, getWidth(), getHeight()));
				requestedZoomedDocumentImageDocRect = truncatedVisibleRect;
				RectF visibleRect = docRectToViewRect(requestedZoomedDocumentImageDocRect);
				int imageSize = getPreferredZoomImageSize();
				callback.loadZoomedDocumentImage(requestedZoomedDocumentImageDocRect,
						(int) visibleRect.width(),
						(int) visibleRect.height(),
						imageSize,
						imageSize);
			}
		};
	}

	public void setOnZoomListener(OnZoomListener listener) {
		onZoomListener = listener;
	}

	public void setDocumentCallback(DocumentContentCallback callback) {
		// A request still waiting was made for the previous callback.
		removeCallbacks(requestZoomedDocumentImageRunnable);
		this.callback = callback;
		// The old document's image is dropped, so nothing is drawn and touches are ignored until
		// setFullDocumentImage supplies a new one.
		fullDocumentImage = null;
		resetCamera();
		if (callback != null) {
			int imageSize = getPreferredFullImageSize();
			// The full image is requested within a square bound equal to the display width less
			// padding.
			callback.loadFullDocumentImage(imageSize, imageSize);
		}
	}

	public void setFullDocumentImage(Bitmap fullImage) {
		// Images arriving while no callback is set are ignored.
		if (callback != null) {
			this.fullDocumentImage = fullImage;
			invalidate();
		}
	}

	public void setZoomedDocumentImage(Bitmap zoomedImage) {
		if (callback != null) {
			// A zoomed image of the whole document is recorded as complete, so no more regions are
			// requested.
			this.zoomedDocumentCompletelyLoaded = true;
			this.zoomedDocumentImage = zoomedImage;
			this.zoomedDocumentImageDocRect = new RectF(0, 0, 1, 1);
			invalidate();
		}
	}

	public void setZoomedDocumentImage(Bitmap zoomedImage, RectF zoomedImageDocRect) {
		// Only the answer to the most recent request is kept, matched by RectF.equals; it is
		// marked incomplete, so later pans and zooms request again.
		if (callback != null && zoomedImageDocRect.equals(requestedZoomedDocumentImageDocRect)) {
			this.zoomedDocumentCompletelyLoaded = false;
			this.zoomedDocumentImage = zoomedImage;
			this.zoomedDocumentImageDocRect = zoomedImageDocRect;
			invalidate();
		}
	}

	private void requestZoomedDocumentImage() {
		// Each call removes a pending request and restarts the 500 ms wait, so a burst of gestures
		// produces a single request.
		if (callback != null && !zoomedDocumentCompletelyLoaded) {
			getHandler().removeCallbacks(requestZoomedDocumentImageRunnable);
			getHandler().postDelayed(requestZoomedDocumentImageRunnable, 500);
		}
	}

	private int getPreferredZoomImageSize() {
		return (int)(getPreferredFullImageSize() * zoomLevels[zoomLevels.length - 1]);
	}

	private int getPreferredFullImageSize() {
		// Based on the display width rather than this view's width, less this view's horizontal
		// padding.
		return getResources().getDisplayMetrics().widthPixels - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (fullDocumentImage != null) {
			// The matrices are rebuilt from the current camera before drawing.
			refreshMatrix();

			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);
			canvas.drawBitmap(fullDocumentImage, imageToViewTransform, paint);
			// The zoomed image is drawn only above zoom 1, stretched into the view rectangle that
			// its document region maps to.
			if (zoomedDocumentImage != null && docZoom > 1) {
				RectF dst = new RectF(zoomedDocumentImageDocRect);
				docToViewTransform.mapRect(dst);
				canvas.drawBitmap(zoomedDocumentImage, new Rect(0, 0, zoomedDocumentImage.getWidth(), zoomedDocumentImage.getHeight()), dst, paint);
			}

			// Keep the document moving after a drag with a decaying velocity
			if (touchMode == ANIMATE_DRAG) {
				long currentTime = System.currentTimeMillis();
				long elapsed = currentTime - lastDragTime;
				// The last move is repeated in proportion to elapsed time times velocity. If the
				// last two moves were 16 ms apart, velocity is 1/16, so a frame 16 ms later
				// repeats the last move once, and velocity decays by 0.9^1.6 to about 0.053.
				float delta = elapsed * velocity;
				// A 10 ms frame multiplies the velocity by 0.9, and a 30 ms frame by 0.9³.
				velocity *= Math.pow(0.9, elapsed / 10f);
				lastDragTime = currentTime;
				if (velocity > 0.001f) {
					// Moving the camera invalidates, so onDraw runs again and the fling continues
					// frame by frame until velocity falls to 0.001 or below.
					moveCameraByViewDelta(lastDeltaX * delta, lastDeltaY * delta);
				}
				else {
					touchMode = NONE;
					// Once the fling stops, the newly visible region is requested.
					requestZoomedDocumentImage();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a full image every touch is swallowed and ignored; returning true throughout
		// keeps the whole gesture coming to this view.
		if (fullDocumentImage != null) {
			switch (event.getPointerCount()) {
				case 1:
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							touchMode = NONE;
							downX = event.getX();
							downY = event.getY();
							lastX = event.getX();
							lastY = event.getY();
							// Drags are armed only when zoomed in and the press is on the document
							// away from the edges; the parent is then told not to intercept.
							isDocumentMoveTouchDown = docZoom > 1 && isDocumentMoveTouch(downX, downY);
							if (isDocumentMoveTouchDown && getParent() != null) {
								getParent().requestDisallowInterceptTouchEvent(true);
							}
							break;

						case MotionEvent.ACTION_UP:
							// When the last finger of a pinch lifts, the pinch ends and the region
							// now visible is requested.
							if (touchMode == PINCH) {
								touchMode = NONE;
								requestZoomedDocumentImage();
							}
							else
							if (Math.abs(event.getX() - downX) <= scaledTouchSlop && Math.abs(event.getY() - downY) <= scaledTouchSlop) {
								touchMode = NONE;
								// A tap moving no more than the touch slop on each axis steps the
								// zoom: back to the centered view at 1 or below, otherwise zooming
								// in on the tapped point.
								float nextZoom = getNextTapZoom();
								if (nextZoom <= 1) {
									moveCameraTo(new PointF(0.5f, 0.5f), nextZoom);
								}
								else {
									zoomCameraAtViewCenter(nextZoom, downX, downY);
									requestZoomedDocumentImage();
								}
							}
							else {
								if (touchMode == DRAG) {
									// A finished drag turns into a fling that onDraw animates.
									touchMode = ANIMATE_DRAG;
									invalidate();
								}
							}
							break;

						case MotionEvent.ACTION_CANCEL:
							touchMode = NONE;
							break;

						case MotionEvent.ACTION_MOVE:
							if (touchMode != PINCH && isDocumentMoveTouchDown) {
								if (getParent() != null) {
									getParent().requestDisallowInterceptTouchEvent(true);
								}
								touchMode = DRAG;
								lastDeltaX = event.getX() - lastX;
								lastDeltaY = event.getY() - lastY;
								lastX = event.getX();
								lastY = event.getY();
								long now = System.currentTimeMillis();
								velocity = 1f/(now - lastDragTime);
								lastDragTime = now;
								moveCameraByViewDelta(lastDeltaX, lastDeltaY);
							}
							break;

					}
					break;

				case 2:
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_POINTER_DOWN:
							// A pinch starts only when the two fingers are apart, since later
							// moves divide by this distance.
							downDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
									Math.pow(event.getY(0) - event.getY(1), 2));
							if (downDistance > 0) {
								touchMode = PINCH;
								downDocZoom = docZoom;
								if (getParent() != null) {
									getParent().requestDisallowInterceptTouchEvent(true);
								}
							}
							break;

						case MotionEvent.ACTION_POINTER_UP:
							// At zoom 1 or below, the document is recentered when a finger lifts.
							if (docZoom <= 1) {
								moveCameraTo(new PointF(0.5f, 0.5f), docZoom);
							}
							requestZoomedDocumentImage();
							break;

						case MotionEvent.ACTION_CANCEL:
							touchMode = NONE;
							break;

						case MotionEvent.ACTION_MOVE:
							if (getParent() != null) {
								getParent().requestDisallowInterceptTouchEvent(true);
							}
							float currentDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
									Math.pow(event.getY(0) - event.getY(1), 2));
							// Zoom scales with finger spread around the current center. E.g.
							// fingers 100 px apart at zoom 1 spreading to 150 px give zoom 1.5,
							// still clamped by setDocZoom.
							moveCameraTo(docCenter, downDocZoom * currentDistance / downDistance);
							break;

					}
					break;
			}
		}

		return true;
	}

	/**
	 * True when the point lies inside the edge margins and maps onto the document, with both
	 * document coordinates within 0 to 1.
	 */
	private boolean isDocumentMoveTouch(float viewX, float viewY) {
		if (viewX >= scaledEdgeSlop && viewX <= getWidth() - scaledEdgeSlop &&
				viewY >= scaledEdgeSlop && viewY <= getHeight() - scaledBottomEdgeSlop) {
			PointF point = viewPointToDocPoint(viewX, viewY);
			if (point.y >= 0 && point.y <= 1 && point.x >= 0 && point.x <= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the first level at or above the current zoom, or the last level if the zoom exceeds
	 * them all, then steps one level in the isZoomingIn direction, turning at either end. With
	 * levels 1, 1.4, 2, 3, 4, taps from 1 go 1.4, 2, 3, 4, then 3, 2, 1.4, 1, then 1.4 again.
	 * After a pinch to 1.7 while zooming in, 1.7 matches 2 and the tap gives 3.
	 */
	private float getNextTapZoom() {
		int currentZoomIndex = 0;
		while (currentZoomIndex < zoomLevels.length) {
			if (docZoom <= zoomLevels[currentZoomIndex]) {
				break;
			}
			currentZoomIndex++;
		}
		if (currentZoomIndex == zoomLevels.length) {
			currentZoomIndex = zoomLevels.length - 1;
		}
		if (isZoomingIn) {
			if (currentZoomIndex == zoomLevels.length - 1) {
				isZoomingIn = false;
				currentZoomIndex--;
			}
			else {
				currentZoomIndex++;
			}
		}
		else {
			if (currentZoomIndex == 0) {
				isZoomingIn = true;
				currentZoomIndex++;
			}
			else {
				currentZoomIndex--;
			}
		}
		return zoomLevels[currentZoomIndex];
	}

	/**
	 * Fresh matrices are made on each call; without a full image they stay identity. The image is
	 * scaled to fit the padded view, multiplied by docZoom, and shifted so the docCenter point
	 * lands at the view center. E.g. a 320 × 320 view without padding and a 320 × 640 image give a
	 * fit scale of 0.5, so zoom 2 gives 1.0. Center (0.5, 0.5) then maps image point (160, 320) to
	 * (160, 160) by translating (0, -160). Dividing by the image size turns image coordinates into
	 * document fractions.
	 */
	private void refreshMatrix() {
		imageToViewTransform = new Matrix();
		viewToImageTransform = new Matrix();
		viewToDocTransform = new Matrix();
		docToViewTransform = new Matrix();
		if (fullDocumentImage != null) {
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			float imageWidth = fullDocumentImage.getWidth();
			float imageHeight = fullDocumentImage.getHeight();
			float imageCenterX = imageWidth * docCenter.x;
			float imageCenterY = imageHeight * docCenter.y;
			float scale = Math.min((viewWidth - getPaddingLeft() - getPaddingRight()) / imageWidth, (viewHeight - getPaddingTop() - getPaddingBottom()) / imageHeight);
			scale *= docZoom;
			imageToViewTransform.postScale(scale, scale);
			imageToViewTransform.postTranslate(viewWidth / 2 - imageCenterX * scale, viewHeight / 2 - imageCenterY * scale);
			imageToViewTransform.invert(viewToImageTransform);

			viewToDocTransform = new Matrix(viewToImageTransform);
			viewToDocTransform.postScale(1 / imageWidth, 1 / imageHeight);
			viewToDocTransform.invert(docToViewTransform);
		}
	}

	/**
	 * Each conversion rebuilds the matrices, so it reflects the camera at the moment of the call.
	 */
	private PointF viewPointToDocPoint(float viewX, float viewY) {
		refreshMatrix();
		float[] pts = new float[] {viewX, viewY};
		viewToDocTransform.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	private RectF viewRectToDocRect(int viewLeft, int viewTop, int viewRight, int viewBottom) {
		refreshMatrix();
		RectF viewRect = new RectF(viewLeft, viewTop, viewRight, viewBottom);
		viewToDocTransform.mapRect(viewRect);
		return viewRect;
	}

	private RectF docRectToViewRect(RectF docRectangle) {
		refreshMatrix();
		RectF docRect = new RectF(docRectangle);
		docToViewTransform.mapRect(docRect);
		return docRect;
	}

	/**
	 * Clearing the completion flag lets zoomed regions be requested again after the reset.
	 */
	public void resetCamera() {
		this.zoomedDocumentImage = null;
		this.zoomedDocumentCompletelyLoaded = false;
		isZoomingIn = true;
		moveCameraTo(new PointF(0.5f, 0.5f), 1f);
	}

	/**
	 * Keeps the document point under the given view point fixed: that point is measured before and
	 * after the zoom change, and the center is shifted by the difference. E.g. zooming from 1 to 2
	 * at a point showing x 0.75 with center 0.5: after zooming it shows 0.625, so the center moves
	 * to 0.625 and the point shows 0.75 again, before clamping.
	 */
	private void zoomCameraAtViewCenter(float zoom, float viewCenterX, float viewCenterY) {
		PointF centerPosBeforeZoom = viewPointToDocPoint(viewCenterX, viewCenterY);
		setDocZoom(zoom);
		PointF centerPosAfterZoom = viewPointToDocPoint(viewCenterX, viewCenterY);
		moveCameraTo(new PointF(docCenter.x + centerPosBeforeZoom.x - centerPosAfterZoom.x,
				docCenter.y + centerPosBeforeZoom.y - centerPosAfterZoom.y), zoom);
	}

	private void setDocZoom(float docZoom) {
		// The zoom is clamped to the zoomLevels range; the listener hears only of actual changes.
		docZoom = Math.min(zoomLevels[zoomLevels.length - 1], Math.max(zoomLevels[0], docZoom));
		if (this.docZoom != docZoom) {
			this.docZoom = docZoom;
			if (this.onZoomListener != null) {
				this.onZoomListener.onZoomChange(this.docZoom);
			}
		}
	}

	/**
	 * Mapping both the origin and the delta point cancels the translation, leaving the delta in
	 * document units; the center moves the opposite way so the content follows the finger.
	 */
	private void moveCameraByViewDelta(float viewDeltaX, float viewDeltaY) {
		PointF p1 = viewPointToDocPoint(0, 0);
		PointF p2 = viewPointToDocPoint(viewDeltaX, viewDeltaY);
		PointF docDelta = new PointF(p2.x - p1.x, p2.y - p1.y);
		moveCameraTo(new PointF(docCenter.x - docDelta.x, docCenter.y - docDelta.y), docZoom);
	}

	private void moveCameraTo(PointF docCenter, float docZoom) {
		setDocZoom(docZoom);
		// Zoom is set first; the center is then clamped to the document, so the view center never
		// leaves it, though the view's edges can.
		this.docCenter = truncate(docCenter);
		invalidate();
	}

	private PointF truncate(PointF pointDoc) {
		return new PointF(Math.min(1, Math.max(0, pointDoc.x)),
				Math.min(1, Math.max(0, pointDoc.y)));
	}

	private RectF truncate(RectF rectDoc) {
		return new RectF(Math.min(1, Math.max(0, rectDoc.left)),
				Math.min(1, Math.max(0, rectDoc.top)),
				Math.min(1, Math.max(0, rectDoc.right)),
				Math.min(1, Math.max(0, rectDoc.bottom)));
	}


	/**
	 * Answers come back through setFullDocumentImage for the full image, and through the
	 * two-argument setZoomedDocumentImage with the same RectF for a region, or the one-argument
	 * form for the whole document.
	 */
	public interface DocumentContentCallback {
		void loadFullDocumentImage(int viewWidth, int viewHeight);
		void loadZoomedDocumentImage(RectF docRect, int viewWidth, int viewHeight, int imageWidth, int imageHeight);
	}

	public interface OnZoomListener {
		void onZoomChange(float zoom);
	}
}
