/*
 * Static factory that builds a new blank or four-space indenting formatter on each call.
 */
package t3.utils.y.g.a;

public class FormatterFactory {

    public static AbstractFormatter newBlankFormatter(){
        return new BlankFormatter();
    }

    public static AbstractFormatter newIndentFormatter(){
        return new IndentFormatter();
    }
}
