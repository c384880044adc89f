package app.files.browser;

import lib.support.download.model.item.FileItem;

/** A folder inside the download folder, shown as a row of the list. */
public class VirtualItem extends FileItem {
}
