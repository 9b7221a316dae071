/*
 * Ranks log levels by a numeric severity, from NOLOG at 0 up to ERROR at 10.
 */
package utils.docsview;

public enum LogLevel{
	
	NOLOG(0),
	NORMAL(1),
	WARNING(5),
	ERROR(10);
	
	public final int severity;

	private LogLevel(int severity){
		this.severity=severity;
	}
	
}
