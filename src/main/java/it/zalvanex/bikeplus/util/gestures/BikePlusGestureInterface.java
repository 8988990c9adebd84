package it.zalvanex.bikeplus.util.gestures;

/**
 * Definition of the functions to be bound to the gestures used on BikePlus application
 */

public interface BikePlusGestureInterface {

    /**
     * This method should be implemented by the classes that implement @BikePlusGestureInterface
     * as a consequence of a tap up gesture
     */
    void onTapUpInside();

    /**
     * This method should be implemented by the classes that implement @BikePlusGestureInterface
     * as a consequence of a swipe on the screen from left to right
     */
    void swipeFromLeftToRight();

    /**
     * This method should be implemented by the classes that implement @BikePlusGestureInterface
     * as a consequence of a swipe on the screen from right to left
     */
    void swipeFromRightToLeft();
}
