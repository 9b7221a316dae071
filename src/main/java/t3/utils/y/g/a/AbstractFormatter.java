/*
 * Base for text formatters: subclasses supply the line separator and indent string, while indent,
 * outdent and flush do nothing unless overridden. It also holds a level, a count, an item list and
 * two maps from key to int, and each getter returns the live field rather than a copy.
 */
package t3.utils.y.g.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFormatter {

    public abstract String lineSeparator();

    public abstract String indentString();

    public void indent() {
    }

    public void outdent() {
    }

    public void flush() {
    }

    private int level = 0;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private int count = 0;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private ArrayList items = new ArrayList();

    public ArrayList getItems() {
        return items;
    }

    private Map idMap = new HashMap();

    private Map indexMap = new HashMap();

    public Map getIdMap() {
        return idMap;
    }

    public Map getIndexMap() {
        return indexMap;
    }

    /**
     * HashMap.put replaces any id stored earlier under an equal key, and the int is boxed to
     * Integer.
     */
    public void putId(Object key, int id) {
        idMap.put(key, id);
    }

    public void putIndex(Object key, int index) {
        indexMap.put(key, index);
    }

    public void appendText(StringBuilder stringBuilder, String text) {
        stringBuilder.append(text);
    }
}
