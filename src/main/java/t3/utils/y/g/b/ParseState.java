/*
 * Mutable record pairing a field with its schema, plus depth and index counters and a finished
 * flag that starts false and is set only by markFinished.
 */
package t3.utils.y.g.b;

import t3.utils.document.FieldInfo;
import t3.utils.document.DocumentModel;

class ParseState {

    DocumentModel field;
    FieldInfo schema;
    int depth = 0;
    int index = 0;
    boolean finished;

    ParseState(DocumentModel field, FieldInfo schema) {
        this.field = field;
        this.schema = schema;
        this.finished = false;
    }

    public void markFinished() {
        this.finished = true;
    }
}
