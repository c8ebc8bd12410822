/*
 * Holds one ItemList row: up to three icon indexes into the list's ImageList, where -1 means none,
 * optional primary and secondary texts, a hit-area Label, an opaque tag and flags.
 */
package unnamed;

public final class ListItem
{
    public int iconIndex;
    public int secondIconIndex;
    public int trailingIconIndex = -1;
    public TextItem primaryText;
    public TextItem secondaryText;
    public Label hitArea;
    public Object tag;
    public boolean enabled;
    public boolean inline;

    public ListItem(ItemList list)
    {
        // The list argument is not stored.
        secondIconIndex = -1;
        iconIndex = -1;
        secondaryText = null;
        primaryText = null;
        hitArea = null;
        tag = null;
        enabled = true;
        inline = false;
    }
}
