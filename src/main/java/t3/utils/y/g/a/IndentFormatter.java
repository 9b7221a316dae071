/*
 * Formatter that uses the platform line separator and four spaces per level; indent and outdent
 * move its own counter, which is separate from the inherited level field.
 */
package t3.utils.y.g.a;

import com.google.common.base.Strings;

public class IndentFormatter extends AbstractFormatter {
    protected int indentLevel = 0;
    protected final String indentUnit = "    ";

    @Override
    public String lineSeparator(){
        return System.lineSeparator();
    }

    @Override
    public void indent(){
        indentLevel++;
    }


    @Override
    public void outdent(){
        // Outdent stops at zero, so extra outdent calls leave the indent string empty instead of
        // going negative.
        indentLevel = Math.max(0,indentLevel-1);
    }

    @Override
    public String indentString(){
        // For example, two indent calls give eight spaces, and zero gives an empty string.
        return Strings.repeat(indentUnit,indentLevel);
    }
}
