/*
 * Supplies an empty line separator and indent string, keeping the base no-op indent calls.
 */
package t3.utils.y.g.a;

public class BlankFormatter extends AbstractFormatter {

    @Override
    public String lineSeparator() {
        return "";
    }

    @Override
    public String indentString() {
        return "";
    }

}
