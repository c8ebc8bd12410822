package unnamed;

/**
 * Told when the selected tab of a ChoiceStrip changes.
 */
public interface KeyListener {
    void onSelectionChanged(int index);
}
