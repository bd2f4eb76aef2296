/*
 * Works out one file's size and, unless the task is size-only, crops a source picture to width x
 * height and writes it as a JPEG into cacheDir. A task built with the six-argument constructor is
 * run once: run measures the file, then stops for a size-only task, defers to a matching task that
 * ExtTool already has, or loads the picture and writes the thumbnail. Each outcome is reported
 * through the ThumbCallback, which run uses without a null check, so setListener must be called
 * before run. The five-argument constructor rebuilds a finished result from toRecordString's
 * fields.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import core.DeviceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Learns one file's size and makes its thumbnail at width x height in the cache folder. A camera
 * file ("http" url) is sized by its HTTP length and thumbnailed from the camera's thumbnail url,
 * or from the photo itself; a phone file by File.length and a decoded photo or a video's frame.
 * A size-only task (-1x-1) makes no thumbnail.
 */
public class ThumbnailTask implements Runnable {

	private final String tag = "XFThumbnailTask";
	private ExtTool tool;
	private String name;
	private String url = "";
	private String cacheDir = "";
	private String thumbUrl = "";
	private String pathCache = "";
	/**
	 * Stays -1 until run measures it; a remote file whose server sends no length also stays -1.
	 */
	private long size = -1;
	private int width = 200;
	private int height = 200;
	private boolean sizeOnly = false;
	private ThumbCallback listener;

	/** secUrl, a video's companion, takes no part in its thumbnail. */
	public ThumbnailTask(ExtTool tool, String name, String url, String cacheDir, String thumbUrl, String secUrl) {
		this.tool = tool;
		this.name = name;
		this.url = url;
		this.cacheDir = cacheDir;
		this.thumbUrl = thumbUrl;
	}

	/** A cached result, from the five fields of toRecordString. */
	public ThumbnailTask(String name, String size, String width, String height, String pathCache) {
		this.name = name;
		this.size = Long.parseLong(size);
		this.width = Integer.parseInt(width);
		this.height = Integer.parseInt(height);
		this.pathCache = pathCache;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getPathCache() {
		return pathCache;
	}

	public void setListener(ThumbCallback listener) {
		this.listener = listener;
	}

	public void setSizeOnly(boolean sizeOnly) {
		this.sizeOnly = sizeOnly;
		// Clearing sizeOnly later leaves width and height at -1 until setSize is called again.
		if (sizeOnly) {
			setSize(-1, -1);
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			// The key says url but holds the local cache path, which is empty until a thumbnail is
			// written.
			json.put("thumburl", pathCache);
			json.put("size", size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** name;;size;;width;;height;;pathCache */
	public String toRecordString() {
		// For example a.jpg;;1536;;200;;200;;/cache/a.jpg_200x200.jpg; the five-argument
		// constructor reads the fields back in this order.
		return name + ";;" + size + ";;" + width + ";;" + height + ";;" + pathCache;
	}

	@Override
	public String toString() {
		return "ThumbnailTask{" + toRecordString() + "}";
	}

	private boolean isRemote() {
		return url != null && url.startsWith("http");
	}

	@Override
	public void run() {
		try {
			// Size is measured first, so even a size-only task reports it; File.length gives 0 for
			// a missing phone file.
			size = isRemote() ? remoteSize(url) : new File(url).length();
			if (sizeOnly) {
				listener.onSucceeded(this);
				return;
			}
			// Looked up only after sizing, so the listener receives this task with its size as
			// well as the existing one.
			ThumbnailTask existing = tool.findCached(this);
			if (existing != null) {
				listener.onExisting(this, existing);
				return;
			}
			Bitmap source = loadSource();
			if (source == null) {
				throw new IOException("no picture for " + name);
			}
			Bitmap thumb = ThumbnailUtils.extractThumbnail(source, width, height);
			// For a.jpg at 200x200 the output is cacheDir/a.jpg_200x200.jpg, and any older file of
			// that name is overwritten.
			File out = new File(cacheDir, name + "_" + width + "x" + height + ".jpg");
			try (FileOutputStream fos = new FileOutputStream(out)) {
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}
			pathCache = out.getPath();
			listener.onSucceeded(this);
		} catch (IOException | RuntimeException e) {
			DebugLog.log(tag, name, e);
			listener.onFailed(this);
		}
	}

	private Bitmap loadSource() throws IOException {
		if (isRemote()) {
			// The camera's thumbnail url is preferred; when it is null or empty, the full photo is
			// downloaded and decoded.
			byte[] data = fetch(thumbUrl != null && !"".equals(thumbUrl) ? thumbUrl : url);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		// Any name that contains MP4 in either case, such as clip.mp4, is treated as a video and
		// yields one frame from it.
		if (name.toUpperCase().contains("MP4")) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(url);
				return retriever.getFrameAtTime();
			} finally {
				retriever.release();
			}
		}
		return BitmapFactory.decodeFile(url);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(DeviceContext.camUrl(url)).openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(10000);
		// getResponseCode sends the request, so any status other than 200 becomes an IOException
		// before any body is read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn;
	}

	private static long remoteSize(String url) throws IOException {
		HttpURLConnection conn = open(url);
		long length = conn.getContentLengthLong();
		conn.disconnect();
		return length;
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			// Reads 16 KiB at a time until the end of the stream and holds the whole file in
			// memory.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
