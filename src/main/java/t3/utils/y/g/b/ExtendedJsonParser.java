/*
 * Turns a JSON object written with MongoDB extended JSON wrappers into a typed DocumentModel that
 * holds the matching BSON value. parseValue is the only non-private method: it runs the private
 * matchers in a fixed order and returns the first non-null result, or null when none fits. Each
 * matcher checks the field count and key names first, then the value types, and returns null on
 * any mismatch so the next one can try. Bad $numberInt text, bad binary data and a bad subtype
 * throw JsonParseException, which ends the chain. Every result takes the name of the wrapper
 * object itself.
 */
package t3.utils.y.g.b;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.document.FieldType;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentObject;
import t3.utils.w.DateParser;
import t3.utils.json.JsonParseException;
import t3.utils.shell.DocumentBuilder;

/**
 * 扩展的Json解析器
 * 解析MongoDB扩展Json中的日期、ObjectId、二进制等特殊类型数据
 */
public class ExtendedJsonParser {

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private ExtendedJsonParser() {

    }

    /**
     * 依次尝试按各扩展类型解析对象，均不匹配时返回 null
     *
     * @param object
     * @return
     */
    static DocumentModel parseValue(DocumentObject object) throws JsonParseException {
        // An $oid that is not valid hex gives null here, and since no later matcher reads the $oid
        // key, parseValue then returns null for that object.
        DocumentModel field = parseObjectId(object);
        if (field != null) {
            return field;
        } else if ((field = parseNumberInt(object)) != null) {
            return field;
        } else if ((field = parseNumberLong(object)) != null) {
            return field;
        } else if ((field = parseNumberDecimal(object)) != null) {
            return field;
        } else if ((field = parseDate(object)) != null) {
            return field;
        } else if ((field = parseBinary(object)) != null) {
            return field;
        } else if ((field = parseTimestamp(object)) != null) {
            return field;
        } else if ((field = parseRegex(object)) != null) {
            return field;
        } else if ((field = parseDbRef(object)) != null) {
            return field;
        } else if ((field = parseCode(object)) != null) {
            return field;
        } else if ((field = parseCodeWithScope(object)) != null) {
            return field;
        } else if ((field = parseMinKey(object)) != null) {
            return field;
        } else if ((field = parseMaxKey(object)) != null) {
            return field;
        } else if ((field = parseUndefined(object)) != null){
            return field;
        }else if ((field = parseSymbol(object)) != null){
            return field;
        }else {
            // No matcher accepted the object, so the caller gets null.
            return null;
        }
    }

    private static DocumentModel parseDate(DocumentObject object) {
        // { "$date": <Date in ISO-8601 format> }
        // { "$date": <毫秒数> }
        if (object.getFields().size() == 1 && object.getField("$date") != null){
            // String dates go through DateParser; if it returns null, this method returns null
            // rather than throwing.
            if (object.getField("$date").getValue() instanceof String){
                Instant instant = DateParser.parseInstant((String)object.getField("$date").getValue());
                if (instant != null){
                    return new DocumentModel(object.getName(), FieldType.DATE,Date.from(instant));
                }
            }else if (object.getField("$date").getValue() instanceof Number){
                Number num = (Number)object.getField("$date").getValue();
                return new DocumentModel(object.getName(), FieldType.DATE,new Date(num.longValue()));
            }
        }
        return null;
    }

    /**
     * Accepts either the one-key form, whose value is a nested object with pattern and options, or
     * the two-key $regex/$options form. In both forms the pattern and the options must be strings.
     */
    private static DocumentModel parseRegex(DocumentObject object) {
        // { "$regularExpression" : {"pattern" : "...", "options" : "..."}},
        if (object.getFields().size() == 1){
            String regexKey = "$regularExpression";
            // The instanceof test also covers a missing key, because null is not an instance of
            // any type.
            if (!(object.getField(regexKey) instanceof DocumentObject)){
                return null;
            }
            DocumentObject obj = (DocumentObject) object.getField(regexKey);
            String patternKey = "pattern";
            String optionsKey = "options";
            // The nested object is not size-checked, so extra keys inside it are ignored; only
            // pattern and options are read.
            if (obj.getField(patternKey) != null && obj.getField(patternKey).getValue() instanceof String
                    && obj.getField(optionsKey) != null && obj.getField(optionsKey).getValue() instanceof String){
                String pattern = (String) obj.getField(patternKey).getValue();
                String options = (String) obj.getField(optionsKey).getValue();
                BsonRegularExpression regularExpression = new BsonRegularExpression(pattern,options);
                return new DocumentModel(object.getName(), FieldType.REGEX,regularExpression);
            }
        }else if (object.getFields().size() == 2){
            // { "$regex": "^my", "$options": "s" }
            String regex = "$regex";
            String options = "$options";
            if (object.getField(regex) != null && object.getField(regex).getValue() instanceof String
                    && object.getField(options) != null && object.getField(options).getValue() instanceof String ){
                String pattern = (String) object.getField(regex).getValue();
                String opts = (String) object.getField(options).getValue();
                BsonRegularExpression regularExpression = new BsonRegularExpression(pattern,opts);
                return new DocumentModel(object.getName(), FieldType.REGEX,regularExpression);
            }
        }
        return null;
    }

    private static DocumentModel parseTimestamp(DocumentObject object) {
        // { "$timestamp" : {"t":123,"i":456}},
        if (object.getFields().size() != 1 || object.getField("$timestamp") == null){
            return null;
        }
        // $timestamp must hold a nested object, not a scalar.
        if (!(object.getField("$timestamp") instanceof DocumentObject))
            return null;
        DocumentObject obj = (DocumentObject) object.getField("$timestamp");
        // The nested object needs exactly the two keys t and i, so any third key makes the result
        // null.
        if (obj.getFields().size() != 2 || obj.getField("t") == null || obj.getField("i")==null){
            return null;
        }
        if (obj.getField("t").getValue() instanceof Number && obj.getField("i").getValue() instanceof Number){
            Number t = (Number) obj.getField("t").getValue();
            Number i = (Number) obj.getField("i").getValue();
            // With {"t":123,"i":456} this yields BsonTimestamp(123, 456); intValue narrows each
            // number to int.
            BsonTimestamp bsonTimestamp = new BsonTimestamp(t.intValue(),i.intValue());
            return new DocumentModel(object.getName(), FieldType.TIMESTAMP,bsonTimestamp);
        }
        return null;
    }

    /**
     * Matches a lone $code key. When $scope is also present the size check fails here, and
     * parseCodeWithScope takes the object later in the chain.
     */
    private static DocumentModel parseCode(DocumentObject object) {
        // { "$code" : "..." }
        if (object.getFields().size() != 1 || object.getField("$code") == null){
            return null;
        }
        // A $code value that is not a string returns null.
        if (!(object.getField("$code").getValue() instanceof String)){
            return null;
        }
        String code = (String) object.getField("$code").getValue();
        return new DocumentModel(object.getName(), FieldType.CODE,new Code(code));
    }

    private static DocumentModel parseCodeWithScope(DocumentObject object) {
        // {
        //  "$code" : "...",
        //  "$scope" : {
        //       "x" : 1,
        //       "y" : 2
        //   }
        // }
        if (object.getFields().size() != 2 || object.getField("$code") == null || object.getField("$scope") == null ){
            return null;
        }

        // $scope must be a nested object; a scalar scope returns null.
        if (!(object.getField("$code").getValue() instanceof String)
                || !(object.getField("$scope") instanceof DocumentObject)){
            return null;
        }

        String code = (String) object.getField("$code").getValue();
        Document scope = DocumentBuilder.toDocument((DocumentObject)object.getField("$scope"));

        CodeWithScope codeWithScope = new CodeWithScope(code,scope);
        return new DocumentModel(object.getName(), FieldType.CODE_WITH_SCOPE,codeWithScope);
    }

    private static DocumentModel parseNumberInt(DocumentObject object) throws JsonParseException {
        // { "$numberInt" : "..."}
        if (object.getFields().size() != 1 || object.getField("$numberInt") == null){
            return null;
        }

        if (!(object.getField("$numberInt").getValue() instanceof String)){
            return null;
        }

        String text = (String) object.getField("$numberInt").getValue();
        Integer intnum;
        // Text outside the int range, such as "2147483648", or text with surrounding spaces fails
        // parseInt and is rethrown as JsonParseException.
        try {
            intnum = Integer.parseInt(text);
        }catch(NumberFormatException numberFormatException){
            // 解析失败，抛出解析异常
            throw new JsonParseException("$numberInt field value is not valid.",0,0,0);
        }
        return new DocumentModel(object.getName(), FieldType.NUMBER_INT,intnum);
    }


    private static DocumentModel parseNumberDecimal(DocumentObject object) {
        // { "$numberDecimal" : "..."}
        if (object.getFields().size() != 1 || object.getField("$numberDecimal") == null){
            return null;
        }

        if (!(object.getField("$numberDecimal").getValue() instanceof String)){
            return null;
        }

        String number = (String) object.getField("$numberDecimal").getValue();
        // If Decimal128.parse rejects the text, for example "abc", the method returns null and the
        // chain moves on.
        try{
            return new DocumentModel(object.getName(), FieldType.NUMBER_DECIMAL,Decimal128.parse(number));

        }catch(NumberFormatException numberFormatException){
        }
        return null;
    }

    private static DocumentModel parseNumberLong(DocumentObject object) {
        // { "$numberLong" : "..."}
        if (object.getFields().size() != 1 || object.getField("$numberLong") == null){
            return null;
        }

        if (!(object.getField("$numberLong").getValue() instanceof String)){
            return null;
        }

        String text = (String) object.getField("$numberLong").getValue();
        // Text out of long range, such as "9223372036854775808", returns null instead of throwing.
        try{
            Long aLong = Long.parseLong(text);
            return new DocumentModel(object.getName(), FieldType.NUMBER_LONG,aLong);
        }catch(NumberFormatException numberFormatException){
        }
        return null;
    }

    private static DocumentModel parseObjectId(DocumentObject object) {
        // 解析ObjectId 对象 { "$oid" : "...."}

        if (object.getFields().size() != 1 || object.getField("$oid") == null)
            return null;

        if (!(object.getField("$oid").getValue() instanceof String)){
            return null;
        }

        String oid = (String)object.getField("$oid").getValue();
        // ObjectId needs a 24-digit hex string; other text throws IllegalArgumentException, which
        // is turned into null.
        try {
            ObjectId objectId = new ObjectId(oid);
            return new DocumentModel(object.getName(), FieldType.OBJECT_ID, objectId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static DocumentModel parseBinary(DocumentObject object) throws JsonParseException {

        // One-key form: $binary holds a nested object with exactly the string keys base64 and
        // subType.
        if (object.getFields().size() == 1){
            // Read Json : {"$binary": {"base64": "SGVsbG8gV29...", "subType": "00"}}
            String binary = "$binary";
            if (!(object.getField(binary) instanceof DocumentObject)){
                return null;
            }
            DocumentObject obj = (DocumentObject) object.getField(binary);
            String base64 = "base64";
            String subType = "subType";
            // Missing keys, extra keys or non-string values give null, so the chain continues.
            if (obj.getFields().size() != 2 || obj.getField(base64) == null || !(obj.getField(base64).getValue() instanceof String)
                    || obj.getField(subType) == null || !(obj.getField(subType).getValue() instanceof String)){
                return null;
            }
            String base64Str = (String) obj.getField(base64).getValue();
            final byte [] bytes;
            // Characters the basic Base64 decoder rejects lead to a JsonParseException rather than
            // a fall-through.
            try {
                bytes = Base64.getDecoder().decode(base64Str);
            }catch (Exception e){
                throw new JsonParseException("base64 field under $binary field is not valid.",0,0,0);
            }
            String sub = (String) obj.getField(subType).getValue();
            byte subTypeInt;
            try{
                // The subtype is read as hexadecimal, e.g. "05" gives 5, "0a" gives 10 and the
                // user-defined "80" to "ff" stay unsigned bytes. Text that is not a hex value
                // from 0 to ff throws.
                subTypeInt = parseSubType(sub);
            }catch(NumberFormatException numberFormatException){
                throw new JsonParseException("$type field value is not valid.",0,0,0);
            }
            return new DocumentModel(object.getName(), FieldType.BINARY,new Binary(subTypeInt,bytes));
        }else if (object.getFields().size() == 2){
            // Read Json ：{"$binary": "SGVsbG8gV29..." , "$type": "00" }
            //或者 {"$binary": "486f6c6120", "$type": "00" }
            String binary = "$binary";
            String type = "$type";
            if (object.getField(binary) == null || !(object.getField(binary).getValue() instanceof String)
                    || object.getField(type) == null || !(object.getField(type).getValue() instanceof String)){
                return null;
            }

            // Two-key form with a string $binary and a string $type; no other keys fit the size
            // check.
            String encoded = (String) object.getField(binary).getValue();
            byte [] bytes;
            // Base64 is tried first, and base16 only when Base64 throws, so text that is valid in
            // both encodings is read as Base64.
            try {
                bytes = Base64.getDecoder().decode(encoded);
            }catch (Exception e){
                try {
                    bytes = BaseEncoding.base16().decode(encoded);
                }catch (Exception e1){
                    // 输入 base64 与 base16 两种编码均失败，认为$binary字段格式有误
                    throw new JsonParseException("$binary field value is not valid.",0,0,0);
                }

            }
            String sub = (String) object.getField(type).getValue();
            byte subTypeInt;
            try{
                // The subtype follows the same hex rules as the one-key form.
                subTypeInt = parseSubType(sub);
            }catch(NumberFormatException numberFormatException){
                throw new JsonParseException("$type field value is not valid.",0,0,0);
            }
            return new DocumentModel(object.getName(), FieldType.BINARY,new Binary(subTypeInt,bytes));
        }
        // Objects with any other field count are not binary wrappers.
        return null;
    }

    /**
     * With radix 16, parseInt accepts a leading sign, so "-1" parses to -1 and then fails the
     * range check, and so does "100", which is 256.
     */
    private static byte parseSubType(String sub) {
        int value = Integer.parseInt(sub, 16);
        if (value < 0 || value > 0xff) {
            throw new NumberFormatException(sub);
        }
        // The cast keeps the low 8 bits, so 255 ("ff") becomes the byte -1 with the same bit
        // pattern.
        return (byte) value;
    }

    private static DocumentModel parseDbRef(DocumentObject object) {

        if (!(object.getFields().size() == 2 || object.getFields().size() == 3)){
            return null;
        }
        // 上述限制，当没有$db字段时，字段数量为2；有$db字段时，字段数量为3
        String ref = "$ref";
        String id = "$id";
        // Both $ref and $id are required. A string $ref is checked next, and $id is passed through
        // as whatever value it holds.
        if (object.getField(ref) == null || object.getField(id) == null){
            return null;
        }
        if (!(object.getField(ref).getValue() instanceof String)){
            return null;
        }

        String $ref = (String) object.getField(ref).getValue(); //$ref 字段必须为字符串类型，$id字段可任意类型
        Object $id = object.getField(id).getValue();

        DBRef dbRef;
        // If $db is missing or not a string, the two-argument DBRef is built. A three-field object
        // whose third key is not $db still passes, using only $ref and $id.
        if (object.getField("$db") == null || !(object.getField("$db").getValue() instanceof String)){
            // 当没有字符串类型的$db字段
            dbRef = new DBRef($ref,$id);
        }else {
            String $db = (String)object.getField("$db").getValue();
            dbRef = new DBRef($db,$ref,$id);
        }

        return new DocumentModel(object.getName(), FieldType.DBREF,dbRef);
    }

    private static DocumentModel parseMinKey(DocumentObject object) {
        // "$minKey" : 1
        if (object.getFields().size() != 1 || object.getField("$minKey") == null){
            return null;
        }
        // The value must be an Integer, so a Long or Double value returns null even when it equals
        // 1.
        if (!(object.getField("$minKey").getValue() instanceof Integer)){
            return null;
        }
        Integer value = (Integer) object.getField("$minKey").getValue();
        // Only the value 1 is accepted; {"$minKey": 0} returns null and falls through.
        if (value!=null && value==1){
            MinKey minKey = new MinKey();
            return new DocumentModel(object.getName(), FieldType.MIN_KEY,minKey);
        }
        return null;
    }

    private static DocumentModel parseMaxKey(DocumentObject object) {
        // "$maxKey" : 1
        if (object.getFields().size() != 1 || object.getField("$maxKey") == null){
            return null;
        }
        // Same rules as $minKey: an Integer equal to 1 is required, and any other value returns
        // null.
        if (!(object.getField("$maxKey").getValue() instanceof Integer)){
            return null;
        }
        Integer value = (Integer) object.getField("$maxKey").getValue();
        if (value!=null && value==1){
            MaxKey maxKey = new MaxKey();
            return new DocumentModel(object.getName(), FieldType.MAX_KEY,maxKey);
        }
        return null;
    }

    private static DocumentModel parseUndefined(DocumentObject object) {
        // { "$undefined" : true }
        if (object.getFields().size() != 1 || object.getField("$undefined") == null){
            return null;
        }
        if (!(object.getField("$undefined").getValue() instanceof Boolean)){
            return null;
        }
        boolean undefined = (boolean) object.getField("$undefined").getValue();
        // Only true makes a BsonUndefined; {"$undefined": false} returns null.
        if (undefined){
            BsonUndefined bsonUndefined = new BsonUndefined();
            return new DocumentModel(object.getName(), FieldType.UNDEFINED,bsonUndefined);
        }
        return null;
    }

    /**
     * The last matcher in the chain; a non-string $symbol returns null, so parseValue returns null
     * too.
     */
    private static DocumentModel parseSymbol(DocumentObject object) {
        // { "$symbol" : "..."}
        if (object.getFields().size() != 1 || object.getField("$symbol") == null){
            return null;
        }
        if (!(object.getField("$symbol").getValue() instanceof String)){
            return null;
        }
        String symbol = (String) object.getField("$symbol").getValue();
        Symbol bsonSymbol = new Symbol(symbol);
        return new DocumentModel(object.getName(), FieldType.SYMBOL,bsonSymbol);
    }

}
