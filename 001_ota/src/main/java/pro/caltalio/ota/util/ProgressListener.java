package pro.caltalio.ota.util;

/**
 * make calls onPercentProgress with a 1-based item index after initProgressBar(count), not a
 * percentage.
 */
public interface ProgressListener {
	void onStartJob();
	
	void onEndJob();
	
	void onTextProgress(String text);

	void onPercentProgress(int percent);

	void initProgressBar(int max, int percent, boolean isIndeterminate);

	/** v1.0.1's Main overrides this; nothing calls it. */
	default void onTextProgress(String label, String log) {
	}

}
