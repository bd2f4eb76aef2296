/*
 * Serves pages of media file records from a local database downloaded from the camera, and
 * collects thumbnail URLs for them. The constructor deletes any old database file and points
 * MediaFileService at its path. reset() starts a fresh download, and the download listener sets
 * ready, so every query returns null or -1 until a download succeeds. Each returned batch is
 * rewritten for HJX products on V316, and thumbnail URLs are requested for names not yet in
 * thumbUrls. Replies arrive through putThumbUrl or onThumbUrl, which store full URLs.
 */
package datapool;

import core.AppLog;
import core.DeviceContext;

import com.weapons18.api.W18DLToolCallbackListener;

import app.tracelog.DbHelper;
import app.tracelog.Downloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dbtype.DbTypeV316;
import dbtype.DbTypeV3;

import media.facade.MediaFileService;
import media.model.MediaItemV3;
import media.model.NameMapperV316;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDataPool {

	private final String tag = "XFFileDataPool";
	private String version;
	private DeviceContext context;
	private String baseDir;
	private MediaFileService mediaSource;
	private Downloader downloader;
	private boolean ready = false;
	private final String dbName = "xfdb";
	/**
	 * Created only by reset(); since ready turns true only after a download that reset() starts,
	 * the load methods never see it null.
	 */
	private Map<String, String> thumbUrls;
	
	
	/**
	 * -1 means the database is not loaded yet.
	 */
	public int count() {
	    if(!ready) return -1;

	    return this.mediaSource.getCount();
    }
		
	public JSONArray loadAll() {
        if(!ready) return null;

		JSONArray results = mediaSource.getAllFiles();
		
		handleAdaptProductType(results);
		handleSendCmdGetThumbUrl(results);
		
		return results;
    }

	/**
	 * requestedCount goes straight to the service's limit query.
	 */
	public JSONArray loadPage(int requestedCount) {
        if(!ready) return null;

		JSONArray results = mediaSource.getFilesLimit(requestedCount);
		
		handleAdaptProductType(results);
		handleSendCmdGetThumbUrl(results);
		
		return results;
    }

    public JSONArray loadRange(int startRow, int numberRow) {
        if(!ready) return null;

        JSONArray results = mediaSource.getFilesRange(startRow, numberRow);

        handleAdaptProductType(results);
		handleSendCmdGetThumbUrl(results);

		return results;
    }

	/**
	 * Deletes the local database and downloads it again, and clears every known thumbnail URL.
	 * Queries return null or -1 until the new download succeeds.
	 */
	public int reset() {
		// must reload db
		ready = false;
		if(downloader == null) {
			downloader = new Downloader();
			downloader.setListener(downloadListener);
		}
		
		if(thumbUrls != null) {
			thumbUrls.clear();
			thumbUrls = null;
		}
		// A new map is made on each reset, so URLs gathered before the reset are not reused.
		thumbUrls = new HashMap<>();
		
		initDb();
		
		return 0;
	}

	private void initDb() {
		DbHelper helper = null;
		String dbPath = baseDir + File.separator + dbName;
		File f = new File(dbPath);
		if(f.exists()) {
			f.delete();
		}

		// V3 uses the DBDIR layout when dbMode is "dbdir", the V316 family and v553 share the V316
		// layout, and any other version starts no download, leaving ready false.
		if(this.version.equals("V3")) {
			helper = new DbHelper(dbName, DbTypeV3.DEFAULT, baseDir);
			if(this.context.config.dbMode.equals("dbdir")) {
				helper = new DbHelper(dbName, DbTypeV3.DBDIR, baseDir);
			}
		} else if(this.version.equals("V316") || this.version.equals("V316_V3H3") || this.version.equals("v553")) {
			helper = new DbHelper(dbName, DbTypeV316.DEFAULT, baseDir);
		} else {
			// do nothing
			return;
		}
		
		downloader.download(helper);
	}

	public FileDataPool(DeviceContext context) {
		this.context = context;
		version = this.context.config.version;
		baseDir = this.context.workDir;
		
		downloader = new Downloader();
		downloader.setListener(downloadListener);
		
		File f = new File(baseDir);
		if(!f.exists()) {
			f.mkdirs();
		}
		
		mediaSource = new MediaFileService(version);
		
		String dbPath = baseDir + File.separator + dbName;
		f = new File(dbPath);
		if(f.exists()) {
			f.delete();
		}
		
		mediaSource.setDbPath(dbPath);
	}
	
	/**
	 * Only failure and success act: failure clears ready, success sets it, and each informs the
	 * context; the other callbacks do nothing.
	 */
	W18DLToolCallbackListener downloadListener = new W18DLToolCallbackListener() {

		@Override
		public void downloadCancelRtn(String fileName) {
			
		}

		@Override
		public void downloadFailRtn(String fileName) {
			AppLog.log(tag, "fileName:" + fileName);
			ready = false;
			context.onDbDownloadFailed();
		}

		@Override
		public void downloadProgressRtn(String fileName, float percent) {
			
		}

		@Override
		public void downloadSpeedRtn(String fileName, long bytesPerSecond) {
			
		}

		@Override
		public void downloadStartRtn(String fileName) {
			
		}

		@Override
		public void downloadSuccessRtn(String fileName, String localPath) {
			AppLog.log(tag, "fileName:" + fileName);
			ready = true;
			context.onDbDownloadSucceeded();
		}
		
	};
	
	/**
	 * Only on V316 with product type HJX are both media URLs moved from the 100MEDIA folder to the
	 * hidden .thumb folder. For example, "/mnt/extsd/DCIM/100MEDIA/a.jpg" becomes
	 * "/mnt/extsd/DCIM/.thumb/a.jpg"; an item that throws is logged and skipped.
	 */
	private void handleAdaptProductType(JSONArray files) {
		AppLog.log(tag, "handleAdaptProductType()");
		JSONObject item;
		String productType = this.context.config.productType;
		
		for(int i=0; i<files.length(); i++) {
			try {
				item = files.getJSONObject(i);

				if(this.version.equals("V316") && productType.equals("HJX")) {
					if(item.has("url_sec_video")) {
						String vFullPath = item.getString("url_sec_video");
						if(!"".equals(vFullPath)) {
							vFullPath = vFullPath.replace("/mnt/extsd/DCIM/100MEDIA/", "/mnt/extsd/DCIM/.thumb/");
							item.put("url_sec_video", vFullPath);
							AppLog.log(tag, "handleAdaptProductType() --- " + vFullPath);
						}
					} else {
						AppLog.log(tag, "handleAdaptProductType() --- no url_sec_video");
					}

					if(item.has("url_thumb_pic")) {
						String pFullPath = item.getString("url_thumb_pic");
						if(!"".equals(pFullPath)) {
							pFullPath = pFullPath.replace("/mnt/extsd/DCIM/100MEDIA/", "/mnt/extsd/DCIM/.thumb/");
							item.put("url_thumb_pic", pFullPath);
							AppLog.log(tag, "handleAdaptProductType() --- " + pFullPath);
						}
					} else {
						AppLog.log(tag, "handleAdaptProductType() --- no url_thumb_pic");
					}
				}
			} catch(Exception ex) {
				AppLog.log(tag, "handleAdaptProductType() find error!!!" + ex.toString());
			}
		}
	}
	
	/**
	 * Names with a stored URL are skipped; V3 sends nothing, V316 and V316_V3H3 ask by name, and
	 * v553 asks by the item's dev_path. An item missing these keys is logged and the loop goes on.
	 */
	private void handleSendCmdGetThumbUrl(JSONArray results) {
		AppLog.log(tag, "handleSendCmdGetThumbUrl()");
		
		for(int i=0; i<results.length(); i++) {
			try {
				JSONObject item = results.getJSONObject(i);
				String name = item.getString("name");
				if(thumbUrls.containsKey(name)) {
					continue;
				}
				
				if(this.version.equals("V3")) {
					continue;
				} else if(this.version.equals("V316") || this.version.equals("V316_V3H3")) {
					requestThumbUrl(name);
				} else if(this.version.equals("v553")) {
					String resPath = item.getString("dev_path");
					requestThumb(name, resPath);
				}
			} catch(Exception ex) {
				AppLog.log(tag, "handleSendCmdGetThumbUrl() find error!!!");
			}
		}
	}

	/**
	 * Sends a request only on v553, and only while the name has no stored URL.
	 */
	public void requestThumb(String name, String res) {
		if(thumbUrls.containsKey(name))
			return;
		if(this.version.equals("v553")) {
			this.context.sendCmdGetThumbUrl(res);
		}
	}
	
	/**
	 * The response is appended unchanged to the camera's base (the dv.host setting replaces its
	 * address), so it is expected to begin with "/".
	 */
	public void putThumbUrl(String name, String response) {
		
		String baseUri = DeviceContext.camUrl("http://192.168.10.1:8082/file/media");
		String url = baseUri + response;
		
		thumbUrls.put(name, url);
		AppLog.log(tag, "gMapThumbs:" + thumbUrls);
	}
	
	/**
	 * The name is first turned into the device-side path or thumbnail name; versions other than
	 * V3, V316 and V316_V3H3 send nothing.
	 */
	public void requestThumbUrl(String name) {
		if(thumbUrls.containsKey(name))
			return;
		
		if(this.version.equals("V3")) {
			String tmpName =  MediaItemV3.buildLocalPath(name);
			AppLog.log(tag, "rptest getthumburl sendCmdGetThumbUrl name:" + name + " tmpname:" + tmpName);
			this.context.sendCmdGetThumbUrl(tmpName);
		} else if(this.version.equals("V316") || this.version.equals("V316_V3H3") ) {
			String tmpName = NameMapperV316.buildThumbName(name);
			this.context.sendCmdGetThumbUrl(tmpName);
		}
		
	}
	
	/**
	 * Works like putThumbUrl but with a different default base; a later reply for the same name
	 * replaces the stored URL.
	 */
	public void onThumbUrl(String name, String response) {
		String baseUri = DeviceContext.camUrl("http://192.168.100.1:80");
		String url = baseUri + response;
		
		thumbUrls.put(name, url);
		AppLog.log(tag, "gMapThumbs:" + thumbUrls);
		AppLog.log(tag, "rptest getthumburl recv name:" + name);
	}
}
