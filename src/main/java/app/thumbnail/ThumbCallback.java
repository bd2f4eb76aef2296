package app.thumbnail;

/**
 * How a ThumbnailTask ends.
 */
public interface ThumbCallback {

	void onSucceeded(ThumbnailTask runnable);

	void onFailed(ThumbnailTask runnable);

	/** existing is the cached task that already holds this file's thumbnail at this size. */
	void onExisting(ThumbnailTask runnable, ThumbnailTask existing);
}
