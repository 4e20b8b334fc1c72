package ly.warp.sdk.io.models;

/**
 * A wallet tile's place in the sort: its count, and its weight, which also names the tile.
 */
public class SortTileModel {

    /**
     * A plain mutable holder; count and weight are 0 until set.
     */
    private int count;
    private int weight;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
