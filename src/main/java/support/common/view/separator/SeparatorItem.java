package support.common.view.separator;

/**
 * A thin line between list sections.
 */
public class SeparatorItem {
}
