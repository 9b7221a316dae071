package t3.utils.export;

/**
 * Where a job's output goes.
 */
public interface TargetType {
}
