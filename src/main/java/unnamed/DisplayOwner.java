package unnamed;

/**
 * The screen a WidgetItem belongs to; it gets the keys the item does not use.
 */
public interface DisplayOwner {
    boolean handleKey(int key);
}
