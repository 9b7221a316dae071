package t3.utils.export;

/**
 * Output into a file; its text form is the file's path.
 */
public class FileTarget implements TargetType {

	private final String filePath;

	public FileTarget(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return filePath;
	}
}
