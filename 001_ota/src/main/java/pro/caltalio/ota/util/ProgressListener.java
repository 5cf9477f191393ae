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

	void initProgressBar(int max, int min, boolean isIndeterminate);

}
