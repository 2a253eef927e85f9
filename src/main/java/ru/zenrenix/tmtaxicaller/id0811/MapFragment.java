/*
 * Shows a map with an own-position marker and a car marker, keeps the view between sessions, and
 * looks up the city name for the map center. setupMap, called from onCreateView, adds a custom
 * overlay, hooks the map and location listeners and restores the stored position. Device location
 * fixes then go through onMyLocationChange into setMyLocationPosition, where an optional
 * PositionChangeListener can veto them. Long taps, when enabled, stop tracking and place the
 * marker by hand. Each scroll or zoom end saves center and zoom and starts a geocode request whose
 * result getCurrentCity returns; failed requests are retried only while the fragment is resumed.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapFragment extends Fragment implements OnMyLocationListener, OnMapListener {
	
	/**
	 * How a marker's image is placed against its point; only BottomCenter changes anything in
	 * createItem.
	 */
	private enum PointOffset {
		Center,
		BottomCenter
	}
	
	/**
	 * The return value decides whether the marker moves: true lets setMyLocationPosition place the
	 * marker and, with no car shown, pan the map. isMoved is true for device location fixes and
	 * false for points set by code or by long tap.
	 */
	public interface PositionChangeListener {
		boolean onPositionChange(GeoPoint pt, boolean isMoved);
	}

	private MapView mMapView;
	private Overlay mOverlay = null;
	private OverlayItem mMyLocationItem = null;
	private PositionChangeListener mLocationListener = null;
	private OverlayItem mCarItem = null;
	/**
	 * Cleared by stopListenMyLocation; it guards both the location callback and the UI-thread
	 * runnable, so fixes arriving after a stop are dropped.
	 */
	private boolean mMyLocationListenEnabled = true;
	private MyLocationOverlay mMyLocation = null;
	private String mCurrentCity = null;
	/**
	 * Volatile because it is read in geocode callbacks; true only between onResume and onPause.
	 */
	private volatile boolean mGetCurrentCityEnabled = false;
	private volatile boolean mLongTapEnabled = false;
	/**
	 * Set once the first car point has been fitted together with the own-position marker, so later
	 * car updates keep the current zoom.
	 */
	private volatile boolean mCarPointSetted = false;

	private static final String MAP_ZOOM = "map_zoom";
	private static final String MAP_CENTER_LATITUDE = "map_center_lat";
	private static final String MAP_CENTER_LONGITUDE = "map_center_lon";
	
	public MapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View wholeView = inflater.inflate(R.layout.fragment_map, container, false);
		mMapView = (MapView) wholeView.findViewById(R.id.map);
		
		setupMap();
		return wholeView;
	}

	@Override
	public void onPause() {
		super.onPause();
		mGetCurrentCityEnabled = false;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mGetCurrentCityEnabled = true;
	}

	@Override
	public void onDestroyView() {
		// The map's view goes, so its location tracking, started in setupMap, ends with it.
		stopListenMyLocation();
		super.onDestroyView();
	}

	private void setupMap() {
		mOverlay = new TapedOverlay(mMapView.getMapController());
        mMapView.getMapController().getOverlayManager().addOverlay(mOverlay);
        mMapView.showBuiltInScreenButtons(true);
        // The built-in location overlay is kept hidden; the fragment draws its own marker from the
        // fixes it receives.
        mMyLocation = mMapView.getMapController().getOverlayManager().getMyLocation();
        mMyLocationListenEnabled = true;
        mMyLocation.setVisible(false);
        mMapView.getMapController().addMapListener(this);
        loadMapPosition();
        mMyLocation.addMyLocationListener(this);
        setupFindMeButton();
	}

	private void setupFindMeButton() {
		ImageButton findMeButton = (ImageButton)mMapView.findViewById(R.id.ymk_find_me);
		if (findMeButton != null) {
			findMeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The own-position marker comes first, then the car; only with neither shown
					// does it ask the location overlay to find the device.
					if (mMyLocationItem != null) {
						mMapView.getMapController().setPositionAnimationTo(mMyLocationItem.getGeoPoint());
					} else if (mCarItem != null) {
						mMapView.getMapController().setPositionAnimationTo(mCarItem.getGeoPoint());
					} else if (mMyLocation != null) {
						mMyLocation.findMe();
					}
				}
			});		
		}
	}

	// интерфейс OnMyLocationListener
	@Override
	public void onMyLocationChange(final MyLocationItem myLocationItem) {
		// The flag is checked again inside the runnable because stopListenMyLocation may run
		// between posting and running.
		if (mMyLocationListenEnabled) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mMyLocationListenEnabled) {
						setMyLocationPosition(myLocationItem.getGeoPoint(), true);
					}
				}
			});
		}
	}

	/**
	 * Entry point for points set by code; ignored when the fragment is not attached, since
	 * creating the marker needs resources.
	 */
	public void setMyLocationPosition(final GeoPoint pt) {
		if (isAdded()) {
			setMyLocationPosition(pt, false);
		}
	}

	private void setMyLocationPosition(final GeoPoint pt, boolean moved) {
		// Without a listener, points set by code (moved false) are applied and device fixes (moved
		// true) are dropped; with one, its answer decides. E.g. no listener and a fix:
		// continueFlag = !true = false, so nothing changes.
		boolean continueFlag = !moved;
		if (mLocationListener != null) {
			continueFlag = mLocationListener.onPositionChange(pt, moved);
		}
		if (continueFlag) {
			if (mMyLocationItem == null) {
				mMyLocationItem = createItem(R.drawable.my_location, pt, PointOffset.BottomCenter);
			} else {
				mMyLocationItem.setGeoPoint(pt);
			}
			// While a car is shown the map stays where setCarPoint put it, and only the marker
			// moves.
			if (mCarItem == null) {
				mMapView.getMapController().setPositionAnimationTo(pt);
				mMapView.getMapController().notifyRepaint();
			}
		}
	}

	private OverlayItem createItem(int id, GeoPoint pt, PointOffset ofs) {
		Drawable drawable = getResources().getDrawable(id);
		OverlayItem result = new OverlayItem(pt, drawable);
		mOverlay.addOverlayItem(result);
		switch (ofs) {
		case BottomCenter:
		    // Shifts the image by half its intrinsic height, e.g. a drawable 64 px tall gets
		    // offset 32.
		    result.setOffsetY(drawable.getIntrinsicHeight() / 2);
			break;
		default:
			break;
		}
		return result;
	}
	
	public void setCarPoint(GeoPoint pt) {
		if (mCarItem == null) {
			mCarItem = createItem(R.drawable.car, pt, PointOffset.Center);		
		} else {
			mCarItem.setGeoPoint(pt);
		}
		// With no own-position marker the map simply follows the car.
		if (mMyLocationItem == null) {
			mMapView.getMapController().setPositionAnimationTo(pt);
		} else {
			// The first time both markers exist, the view is centered between them and zoomed to
			// their span. E.g. marker at 55.70/37.50 and car at 55.80/37.60 give center
			// 55.75/37.55 and a span of 0.10 by 0.10.
			if (!mCarPointSetted) {
			if (mMyLocation != null) {
				double maxLatitude = Math.max(mMyLocationItem.getGeoPoint().getLat(), pt.getLat());
				double minLatitude = Math.min(mMyLocationItem.getGeoPoint().getLat(), pt.getLat());						
				double maxLongitude = Math.max(mMyLocationItem.getGeoPoint().getLon(), pt.getLon());
				double minLongitude = Math.min(mMyLocationItem.getGeoPoint().getLon(), pt.getLon());						
				GeoPoint center = new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
				mMapView.getMapController().setPositionAnimationTo(center);					
				mMapView.getMapController().setZoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);
			}
			// Set even when the location overlay is null, so the fit is tried at most once.
			mCarPointSetted = true;
			}
		}
		mMapView.getMapController().notifyRepaint();
	}

	public PositionChangeListener getLocationListener() {
		return mLocationListener;
	}

	public void setLocationListener(PositionChangeListener mLocationListener) {
		this.mLocationListener = mLocationListener;
	}

	public MapView getMapView() {
		return mMapView;
	}

	/**
	 * The flag makes repeated calls harmless; it relies on setupMap having set mMyLocation.
	 */
	public void stopListenMyLocation() {
		if (mMyLocationListenEnabled) {
			mMyLocationListenEnabled = false;
			mMyLocation.removeMyLocationListener(this);
	        mMyLocation.setEnabled(false);			
		}
	}

	// интерфейс OnMapListener
	@Override
	public void onMapActionEvent(MapEvent event) {
		int action = event.getMsg();
		// Only scroll end, zoom end and event code 3 save the position; all other events are
		// ignored.
		if ((action == MapEvent.MSG_SCROLL_END) || (action == 3) || (action == MapEvent.MSG_ZOOM_END)) {
			saveMapPosition();
		}
	}

	private void saveMapPosition() {
		SettingsProvider prefs = new SettingsProvider(getActivity());
		// Center coordinates are narrowed from double to float for storage, which keeps about
		// seven significant digits.
		prefs.setFloatSetting(MAP_ZOOM, mMapView.getMapController().getZoomCurrent());
		GeoPoint pt = mMapView.getMapController().getMapCenter();
		prefs.setFloatSetting(MAP_CENTER_LATITUDE, (float)pt.getLat());
		prefs.setFloatSetting(MAP_CENTER_LONGITUDE, (float)pt.getLon());
		setCurrentCity(pt);
	}

	private float getFloatResource(int id) {
		TypedValue tv = new TypedValue();
		// resolveRefs true follows resource references to the final value before it is read as a
		// float.
		getResources().getValue(id, tv, true);
		return tv.getFloat();
	}

	private void loadMapPosition() {
		SettingsProvider prefs = new SettingsProvider(getActivity());
		// Stored values win; the resource defaults apply when nothing has been saved yet.
		float zoom = prefs.getFloatSetting(MAP_ZOOM, getFloatResource(R.vals.map_zoom));
		// A zoom of 0 keeps the map's own zoom; the center is applied only when both latitude and
		// longitude are non-zero.
		if (zoom != 0) {
			mMapView.getMapController().setZoomCurrent(zoom);
		}
		double latitude = prefs.getFloatSetting(MAP_CENTER_LATITUDE, getFloatResource(R.vals.map_latitude));
		double longitude = prefs.getFloatSetting(MAP_CENTER_LONGITUDE, getFloatResource(R.vals.map_longitude));
		if ((latitude != 0) && (longitude != 0)) {
			GeoPoint pt = new GeoPoint(latitude, longitude);
			mMapView.getMapController().setPositionNoAnimationTo(pt);
			setCurrentCity(pt);
		}
	}

	private void setCurrentCity(final GeoPoint pt) {
		// The Handler binds to the calling thread's looper, so retries run there; each call makes
		// its own Handler and its own retry chain.
		final Handler geoCoding = new Handler();
		geoCoding.post(new Runnable() {
			
			@Override
			public void run() {
				final Runnable self = this; 
				mMapView.getMapController().getDownloader().getGeoCode(new GeoCodeListener() {

					@Override
					public boolean onFinishGeoCode(GeoCode geocode) {
						// A null geocode counts as failure and is retried after 1000 ms, but only
						// if the fragment is resumed when the failure arrives.
						if (geocode != null) {
							mCurrentCity = geocode.getSubtitle();
						} else {
							if (mGetCurrentCityEnabled) {
								geoCoding.postDelayed(self, 1000);
							}
						}
						return true;
					}
				}, pt);
			}
		});
	}
	
	public String getCurrentCity() {
		return mCurrentCity;
	}

	private class TapedOverlay extends Overlay {
	    public TapedOverlay(MapController mapController) {
	        super(mapController);
	    }

	    @Override
	    public boolean onLongPress(float screenX, float screenY) {
	        // When long taps are disabled the press is reported as unhandled.
	        boolean result = false;
	        if (isLongTapEnabled()) {
	            ScreenPoint pt = new ScreenPoint(screenX, screenY);
	            GeoPoint clickPoint = mMapView.getMapController().getGeoPoint(pt);
	            // Tracking stops first so a later device fix cannot move the hand-placed marker;
	            // moved false lets the point through setMyLocationPosition even without a
	            // listener.
	            stopListenMyLocation();
	            setMyLocationPosition(clickPoint, false);
	            result = true;
	        }
	        return result;
	    }

	    @Override
	    public boolean onSingleTapUp(float screenX, float screenY) {
	       boolean result = false;
	       // Any exception from the map's own tap handling is swallowed, and the tap is reported
	       // as unhandled.
	       try {
	           result = super.onSingleTapUp(screenX, screenY);
	       } catch (Exception e) {
	           // ошибки карты при нажатии игнорируются
	       }
	       return result;
	    }
	}

	public boolean isLongTapEnabled() {
		return mLongTapEnabled;
	}

	public void setLongTapEnabled(boolean longTapEnabled) {
		this.mLongTapEnabled = longTapEnabled;
	}

	public void removeMyLocation() {
		if (mMyLocationItem != null) {
			// Tracking stops before removal so a later fix cannot create the marker again.
			stopListenMyLocation();
			mOverlay.removeOverlayItem(mMyLocationItem);
			mMyLocationItem = null;
			mMapView.getMapController().notifyRepaint();
		}
	}

}
