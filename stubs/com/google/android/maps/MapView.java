// Stand-in for Google Maps for Android v1 (com.google.android.maps): only the members the app calls.
// It renders no map tiles, only a plain background. It keeps a centre, a zoom level and the
// overlays, projects points with the Web Mercator projection (256 pixel tiles), draws each overlay,
// pans with a dragging finger and passes a tap (a touch that did not move past the touch slop) to
// the overlays, topmost first. The built-in zoom controls are the platform's ZoomControls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private ZoomControls mZoomControls = null;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging = false;

	/**
	 * The apiKey is ignored in this stub, unlike the library's MapView, which needs the key to
	 * load its map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * No apiKey attribute is read from the layout here, unlike the library's MapView, which takes
	 * its key from that attribute when built from XML.
	 */
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		postInvalidate();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		postInvalidate();
		return mZoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomOut();
				}
			});
			addView(mZoomControls);
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				Point point = out == null ? new Point() : out;
				point.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(mCenter.getLongitudeE6()) + getWidth() / 2);
				point.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(mCenter.getLatitudeE6()) + getHeight() / 2);
				return point;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double worldX = x - getWidth() / 2 + worldX(mCenter.getLongitudeE6());
				double worldY = y - getHeight() / 2 + worldY(mCenter.getLatitudeE6());
				double longitude = worldX / worldSize() * 360 - 180;
				double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
				return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
			}
		};
	}

	private double worldSize() {
		return 256.0 * (1 << mZoom);
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(int latitudeE6) {
		double latitude = Math.toRadians(latitudeE6 / 1E6);
		return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			mDownY = mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (!mDragging && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mDragging = true;
			}
			if (mDragging) {
				// The map point under the finger's last position moves to its new position.
				setCenter(getProjection().fromPixels(Math.round(getWidth() / 2 - (ev.getX() - mLastX)), Math.round(getHeight() / 2 - (ev.getY() - mLastY))));
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP && !mDragging) {
			GeoPoint point = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mZoomControls != null) {
			int width = mZoomControls.getMeasuredWidth();
			int height = mZoomControls.getMeasuredHeight();
			int x = (right - left - width) / 2;
			mZoomControls.layout(x, bottom - top - height, x + width, bottom - top);
		}
	}
}
