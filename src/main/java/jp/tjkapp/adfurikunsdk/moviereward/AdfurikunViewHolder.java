/*
 * A mutable width and height pair; only this package can construct one, but the setters let any
 * code change both values.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The size in pixels of a native ad's view.
 */
public class AdfurikunViewHolder {
    private int width;
    private int height;

    AdfurikunViewHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
