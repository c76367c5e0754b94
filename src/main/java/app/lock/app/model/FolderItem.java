/*
 * Value holder for one row of a folder grid. All four values, the count included, are kept as
 * Strings and set only by the constructor.
 */
package app.lock.app.model;

/**
 * One vault folder as listed in the folder grids: its row id, name, the path of the file shown
 * as its thumbnail ("" when it has none) and its file count as text.
 */
public class FolderItem {

    private String folderId;
    private String folderName;
    private String thumbnailPath;
    /**
     * Kept as text, so any arithmetic on it needs parsing first.
     */
    private String itemCount;

    /**
     * The argument order matches the field order, with the id first.
     */
    public FolderItem(String folderId, String folderName, String thumbnailPath, String itemCount) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.thumbnailPath = thumbnailPath;
        this.itemCount = itemCount;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * The count as a String, so it can go straight to TextView.setText.
     */
    public String getItemCount() {
        return itemCount;
    }
}
