package browser.menu;

/**
 * A placeholder class holding string to represent the header in the menu list.
 */
public class MenuHeaderItem {
  /**
   * Text shown by MenuHeaderBinder; fixed once constructed.
   */
  public final String title;

  public MenuHeaderItem(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
}
