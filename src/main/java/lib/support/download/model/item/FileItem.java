package lib.support.download.model.item;

/**
 * The file browser's name for a download task; the engine hands out only items of this class, so the
 * service (which knows the core type) and the browser see the same objects.
 */
public class FileItem extends lib.downloader.core.data.task.FileItem {
}
