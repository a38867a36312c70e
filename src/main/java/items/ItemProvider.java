package items;

/**
 * A screen that shows one list item (a folder).
 */
public interface ItemProvider {
    ListItem getItem();
}
