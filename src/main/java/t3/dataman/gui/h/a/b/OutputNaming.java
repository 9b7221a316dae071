package t3.dataman.gui.h.a.b;

/**
 * The name of a unit's output folder, from the type of the job.
 */
@FunctionalInterface
public interface OutputNaming {

	String resolve(String type);
}
