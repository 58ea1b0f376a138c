// Stand-in for the AMap map SDK's MapView (the real one is a native renderer). It draws no map
// tiles: it places the markers by Web Mercator projection around the camera, draws each as its
// icon (or as a dot in the default marker's hue), and turns a tap on a marker into the AMap's
// marker click and info window, and a tap on the info window into its info window click.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
	private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";

	private final AMap map;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	private boolean loaded;
	private Marker infoMarker;
	private View infoWindow;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
		density = getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		setBackgroundColor(0xFFE9E5DC);
	}

	public AMap getMap() {
		return map;
	}

	/** Restores the camera that onSaveInstanceState kept. */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
			if (camera != null) {
				map.target = new LatLng(camera[0], camera[1]);
				map.zoom = (float) camera[2];
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putDoubleArray(STATE_CAMERA,
				new double[] { map.target.latitude, map.target.longitude, map.zoom });
	}

	/** Nothing runs in the background here, so there is nothing to resume. */
	public void onResume() {
	}

	/** Nothing runs in the background here, so there is nothing to pause. */
	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	/** The map counts as loaded once the view is in a window: onMapLoaded then runs once. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (!loaded) {
					loaded = true;
					if (map.mapLoadedListener != null) {
						map.mapLoadedListener.onMapLoaded();
					}
				}
			}
		});
	}

	// Web Mercator: the world is a square of 256dp at zoom 0, doubling with each zoom level.
	private double worldSize() {
		return 256 * density * Math.pow(2, map.zoom);
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private Bitmap icon(Marker marker) {
		int resourceId = marker.getIcon().getResourceId();
		if (resourceId == 0) {
			return null;
		}
		Bitmap bitmap = icons.get(resourceId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			icons.put(resourceId, bitmap);
		}
		return bitmap;
	}

	/** Where the marker's icon is drawn on the view, its anchor point on the marker's position. */
	private RectF bounds(Marker marker) {
		LatLng position = marker.getPosition();
		double size = worldSize();
		float x = (float) (getWidth() / 2.0
				+ (mercatorX(position.longitude) - mercatorX(map.target.longitude)) * size);
		float y = (float) (getHeight() / 2.0
				+ (mercatorY(position.latitude) - mercatorY(map.target.latitude)) * size);
		Bitmap bitmap = icon(marker);
		float width = bitmap != null ? bitmap.getWidth() : 16 * density;
		float height = bitmap != null ? bitmap.getHeight() : 16 * density;
		float left = x - width * marker.getAnchorU();
		float top = y - height * marker.getAnchorV();
		return new RectF(left, top, left + width, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Marker marker : map.markers) {
			RectF bounds = bounds(marker);
			Bitmap bitmap = icon(marker);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, bounds, null);
			} else {
				paint.setColor(Color.HSVToColor(new float[] { marker.getIcon().getHue(), 1f, 1f }));
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
			}
		}
	}

	/** A tap on a marker (the topmost one) goes to the marker click listener; a tap elsewhere closes the info window. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Marker hit = null;
			for (Marker marker : map.markers) {
				RectF bounds = bounds(marker);
				bounds.inset(-8 * density, -8 * density);
				if (bounds.contains(event.getX(), event.getY())) {
					hit = marker;
				}
			}
			if (hit == null) {
				hideInfoWindow();
			} else if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(hit)) {
				showInfoWindow(hit);
			}
		}
		return true;
	}

	/** Opens the marker's info window above it, made as the AMap's InfoWindowAdapter says. */
	void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View window = null;
		if (map.infoWindowAdapter != null) {
			window = map.infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				View contents = map.infoWindowAdapter.getInfoContents(marker);
				if (contents != null) {
					window = frame(contents);
				}
			}
		}
		if (window == null) {
			window = frame(defaultContents(marker));
		}
		// The whole window is one tap target, as the real one is drawn as a single picture.
		FrameLayout holder = new FrameLayout(getContext()) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return true;
			}
		};
		holder.addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		holder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.infoWindowClickListener != null) {
					map.infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoMarker = marker;
		infoWindow = holder;
		addView(holder, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void hideInfoWindow() {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
			infoMarker = null;
		}
	}

	private View frame(View contents) {
		FrameLayout frame = new FrameLayout(getContext());
		int padding = (int) (8 * density);
		frame.setPadding(padding, padding, padding, padding);
		frame.setBackgroundColor(Color.WHITE);
		frame.addView(contents, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return frame;
	}

	private View defaultContents(Marker marker) {
		LinearLayout contents = new LinearLayout(getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText(marker.getTitle());
		contents.addView(title);
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(getContext());
			snippet.setTextColor(Color.DKGRAY);
			snippet.setText(marker.getSnippet());
			contents.addView(snippet);
		}
		return contents;
	}

	/** Keeps the open info window just above its marker. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoWindow != null) {
			RectF bounds = bounds(infoMarker);
			int width = infoWindow.getMeasuredWidth();
			int height = infoWindow.getMeasuredHeight();
			int x = Math.round(bounds.centerX() - width / 2f);
			int y = Math.round(bounds.top) - height;
			infoWindow.layout(x, y, x + width, y + height);
		}
	}
}
