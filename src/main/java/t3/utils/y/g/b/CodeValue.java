/*
 * Immutable holder for exactly one of a Code or a CodeWithScope. Each constructor rejects null and
 * leaves the other field null, so hasCode tells which of the two getValue returns.
 */
package t3.utils.y.g.b;

import java.util.Objects;

import org.bson.types.Code;
import org.bson.types.CodeWithScope;

public final class CodeValue {

    private final Code code;

    private final CodeWithScope codeWithScope;

    public CodeValue(Code code){
        this.code = Objects.requireNonNull(code);
        this.codeWithScope = null;
    }

    public CodeValue(CodeWithScope codeWithScope){
        this.code = null;
        this.codeWithScope = Objects.requireNonNull(codeWithScope);
    }

    public boolean hasCode(){
        return code!=null;
    }

    /**
     * The result is typed Object, so callers check hasCode before casting.
     */
    public Object getValue(){
        if (code==null){
            return codeWithScope;
        }else {
            return code;
        }
    }
}
