// Stand-in for the Baidu Map SDK (com.baidu.mapapi), which Maven Central does not serve.
// Written from this project's calls only. No tiles are ever loaded, so the tile-loaded and
// valid-data callbacks are kept but never called. A camera move (setMapStatus,
// animateMapStatus) is reported with its target to the finish callback of the status listener
// registered at the time of the move, posted on the main looper, as a finished move would be;
// a listener replaced or cleared before then hears nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        default void onMapStatusChangeStart(MapStatus status, int reason) {
        }

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTileLoadedCallback {
        void onMapTileLoaded();
    }

    public interface OnMapRenderValidDataListener {
        void onMapRenderValidData(boolean isValid, int errorCode, String errorMessage);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapTileLoadedCallback tileLoadedCallback;
    private OnMapRenderValidDataListener renderValidDataListener;

    BaiduMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMapStatus(MapStatusUpdate update) {
        moveTo(update);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        moveTo(update);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMapTileLoadedCallback(OnMapTileLoadedCallback callback) {
        tileLoadedCallback = callback;
    }

    public void setOnMapRenderValidDataListener(OnMapRenderValidDataListener listener) {
        renderValidDataListener = listener;
    }

    void release() {
        mainHandler.removeCallbacksAndMessages(null);
        statusChangeListener = null;
        tileLoadedCallback = null;
        renderValidDataListener = null;
    }

    private void moveTo(MapStatusUpdate update) {
        if (update == null || update.target == null) return;
        final OnMapStatusChangeListener listener = statusChangeListener;
        if (listener == null) return;
        final MapStatus status = new MapStatus(update.target);
        mainHandler.post(() -> {
            if (listener == statusChangeListener) {
                listener.onMapStatusChangeFinish(status);
            }
        });
    }
}
