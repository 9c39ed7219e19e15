// Replacement of the android-wheel widget library (kankan.wheel), not served by any registry.
package kankan.wheel.widget;

/** Told when the user starts and ends scrolling a wheel. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
