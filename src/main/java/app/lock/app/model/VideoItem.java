/*
 * Value holder built once per hidden file. Its values are fixed by the constructor, and only the
 * vault path and the original path have getters.
 */
package app.lock.app.model;

/**
 * One hidden file (image or video) as listed in the vault: its row id, its name in the vault, its
 * path in the vault, the folder's file count, and the original path it is restored to.
 */
public class VideoItem {

    private String id;
    private String name;
    private String path;
    private String count;
    private String originalPath;

    /**
     * Arguments follow the field order. path and originalPath have the same type, so swapping them
     * would go unnoticed by the compiler.
     */
    public VideoItem(String id, String name, String path, String count, String originalPath) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.count = count;
        this.originalPath = originalPath;
    }

    public String getPath() {
        return path;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
