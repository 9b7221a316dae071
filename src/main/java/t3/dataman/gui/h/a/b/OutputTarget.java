package t3.dataman.gui.h.a.b;

import t3.utils.export.FileTarget;
import t3.utils.export.TargetType;

/**
 * Where a unit's output goes; valid when it names a file.
 */
public class OutputTarget {

	private final TargetType targetType;

	public OutputTarget(TargetType targetType) {
		this.targetType = targetType;
	}

	public boolean isValid() {
		return targetType instanceof FileTarget file && file.getFilePath() != null && !file.getFilePath().isBlank();
	}

	public TargetType getTargetType() {
		return targetType;
	}
}
