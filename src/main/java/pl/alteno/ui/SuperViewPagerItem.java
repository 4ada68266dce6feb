package pl.alteno.ui;

/**
 * Implemented by views that can tell whether they can scroll horizontally.
 */
public interface SuperViewPagerItem {
    /**
     * Asks the element whether it can scroll in the given horizontal direction.
     * @param direction direction of scroll; negative and positive values stand for opposite directions
     * @return true if view can scroll, false otherwise
     */
    public boolean canScrollInHorizontalDirection(int direction);
}
