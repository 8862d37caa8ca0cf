/*
 * Tracks one field by number together with its begin and end offsets; the index setters are
 * package-private, so only code in this package fills them in.
 */
package progress.message.resources;

public class prFieldPosition {

    int field;
    int endIndex;
    int beginIndex;

    public prFieldPosition(int value) {
        field = value;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getField() {
        return field;
    }

    void setBeginIndex(int index) {
        beginIndex = index;
    }

    void setEndIndex(int index) {
        endIndex = index;
    }
}
