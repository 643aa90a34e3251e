/*
 * Map fragment that reports when the user presses or releases the map. It lays a transparent,
 * full-size layer over the map view that calls the registered listener on each press and release.
 * It then dispatches the event normally, so the map still handles the gesture.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class ScrollGoogleMap extends SupportMapFragment {

    public interface TouchListener {
        void onTouch();
    }

    /**
     * Must be set through setListener before the map is touched, because the overlay calls it
     * without a null check.
     */
    private TouchListener listener;

    public class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only exact ACTION_DOWN and ACTION_UP values notify the listener; moves and other
            // actions pass through silently.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // The base view is cast to ViewGroup so the overlay can be added as its last child, which
        // places it above the map and offers it each touch first.
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        TouchInterceptLayout frameLayout = new TouchInterceptLayout(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }
}
