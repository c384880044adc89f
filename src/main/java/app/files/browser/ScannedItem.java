package app.files.browser;

import lib.support.download.model.item.FileItem;

/** A file found in the download folder that no download task owns. */
public class ScannedItem extends FileItem {
}
