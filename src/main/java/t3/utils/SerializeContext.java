package t3.utils;

/**
 * State of one serialization run, handed unchanged from each value serializer to the next.
 */
public class SerializeContext {
}
