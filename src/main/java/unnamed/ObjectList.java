/*
 * Growable array of objects kept in insertion order in items[0..size), with the slots past size
 * left null.
 */
package unnamed;

public final class ObjectList  {

    private int growthPercent;
    /**
     * Public and read directly, so it must stay equal to the count of filled slots at the front of
     * items.
     */
    public int size;
    public Object[] items;


    public ObjectList() {
        this(5, 75);
    }

    private ObjectList(int initialCapacity, int growth) {
        // Growth is fixed at 75 percent.
        this.growthPercent = 75;
        this.size = 0;
        this.items = new Object[initialCapacity];
    }


    public final int getSize() {
        return this.size;
    }

    public final Object get(int index) {
        // Checks only the array bound, so an index between size and capacity returns null instead
        // of failing.
        return this.items[index];
    }

    public final boolean remove(Object item) {
        int found = -1;

        for(int i = 0; i < this.size; ++i) {
            // Compares with equals on the stored items, so a stored null throws
            // NullPointerException; only the first match is removed.
            if (this.items[i].equals(item)) {
                found = i;
                break;
            }
        }

        if (found == -1) {
            return false;
        } else {
            for(int i = found + 1; i < this.size; ++i) {
                this.items[i - 1] = this.items[i];
            }

            --this.size;
            // Clears the vacated last slot so the array keeps no stale reference.
            this.items[this.size] = null;
            return true;
        }
    }

    public final void add(Object item) {
        if (this.size >= this.items.length) {
            this.grow();
        }

        this.items[this.size] = item;
        ++this.size;
    }

    /**
     * Index must lie between 0 and size; the items from index onward move one slot to the right.
     */
    public final void insert(int index, Object item) {
        if (this.size >= this.items.length) {
            this.grow();
        }


        for(int i = this.size; i > index; --i) {
            this.items[i] = this.items[i - 1];
        }

        this.items[index] = item;
        ++this.size;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer(this.size * 23);
        buffer.append(super.toString()).append("{\n");

        for(int i = 0; i < this.size; ++i) {
            buffer.append(this.items[i]);
            buffer.append('\n');
        }

        buffer.append('}');
        return buffer.toString();
    }

    private void grow() {
        int oldLength;
        // Adds 75 percent, rounded down: 5 becomes 8, then 14. When that adds nothing, as with
        // length 1, one slot is added instead.
        int newLength = (oldLength = this.items.length) + oldLength * this.growthPercent / 100;
        if (newLength == oldLength) {
            ++newLength;
        }

        Object[] newItems = new Object[newLength];
        System.arraycopy(this.items, 0, newItems, 0, this.size);
        this.items = newItems;
    }
}
