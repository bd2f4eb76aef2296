/*
 * Runs ThumbnailTask jobs for media files, at most maxConcurrent at a time, each on its own
 * thread. The enqueue methods skip a job whose name and size are already waiting or running.
 * Otherwise they add it to the waiting list, fill the slot map with empty keys "0", "1", … on
 * first use and call startNext, which moves waiting jobs into free slots and starts them. When a
 * job ends, the listener removes it from the list and its slot and starts the next. Successes are
 * also kept in cacheList, appended to the cache file that the constructor loads, and passed to the
 * device context as JSON.
 */
package app.thumbnail;

import core.DeviceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExtTool {

	private final String tag = "XFExtTool";
	private DeviceContext context;
	private String cacheDir;
	private final String cacheDirName = "cache";
	private File cacheFile;
	private final String cacheFileName = "xf.cache";
	/**
	 * Waiting jobs; its monitor also guards slot handling in startNext and in the enqueue methods.
	 */
	private List<ThumbnailTask> runnables;
	private List<ThumbnailTask> cacheList;

	/**
	 * Running jobs keyed by slot index as a string; a null value or a missing key marks a free
	 * slot.
	 */
	private Map<String, ThumbnailTask> slots = null;
	/**
	 * Lowered to 1 for V3 devices, but only when the slot map is filled, which happens only while
	 * it is empty.
	 */
	private int maxConcurrent = 10;
	
	private ThumbCallback listener = new ThumbCallback() {
		
		@Override
		public void onSucceeded(ThumbnailTask runnable) {
			// The result is stored in memory and in the cache file, and the context is notified,
			// before the slot is freed and the next job starts.
			cacheList.add(runnable);
			
			saveEntry(runnable);
			
			notifyContext(runnable);
			synchronized (runnables) {
				runnables.remove(runnable);
			}
			
			removeFromSlots(runnable);
			startNext();

		}
		
		@Override
		public void onFailed(ThumbnailTask runnable) {
			synchronized (runnables) {
				runnables.remove(runnable);
			}
			
			removeFromSlots(runnable);
			startNext();
		}

        @Override
        public void onExisting(ThumbnailTask runnable, ThumbnailTask existing) {
            // Reports the already existing task's data instead of this one's, and writes nothing
            // to the cache.
            notifyContext(existing);
            synchronized(runnables) {
                runnables.remove(runnable);
            }

            removeFromSlots(runnable);
            startNext();
        }
	};
	
	public boolean isV3() {
		return this.context.config.version.equals("V3");
	}
	

	
	/**
	 * An entry matches only with equal name, width, height and size, with size compared through
	 * its string form. It also needs a non-empty cache path whose file still exists; otherwise
	 * scanning goes on, ending in null.
	 */
	public ThumbnailTask findCached(ThumbnailTask runnable) {
		int index = 0;
		int size = cacheList.size();
		
		String name = runnable.getName();
		while(index < size) {
			ThumbnailTask ps = cacheList.get(index);
			if(!ps.getName().equals(name)) {
				index++;
				continue;
			}
			
			String localSize = "" + ps.getSize();
			String targetSize = "" + runnable.getSize();
			if (runnable.getWidth() == ps.getWidth() && runnable.getHeight() == ps.getHeight() && localSize.equals(targetSize)) {
				if(!"".equals(ps.getPathCache())) {
					
					File f = new File(ps.getPathCache());
					if(f.exists()) {
						return ps;
					}
				}
			}
			
			index++;
		}
		
		return null;
	}
	
	private void notifyContext(ThumbnailTask runnable) {
	    this.context.onExtInfo(runnable.toJson());
	}
	
	/**
	 * Frees every slot whose task has the same name, width and height, not only the slot holding
	 * the given object.
	 */
	private void removeFromSlots(ThumbnailTask runnable) {
		int i = 0;
		String name = runnable.getName();
		while(i < maxConcurrent) {
			String strIndex = "" + i;
			ThumbnailTask loading = slots.get(strIndex);
			if(loading == null) {
				i++;
				continue;
			}
			if(loading.getName().equals(name) && loading.getHeight() == runnable.getHeight() && loading.getWidth() == runnable.getWidth()) {
				slots.put(strIndex, null);
			}
			i++;
		}
		startNext();
	}
	
	private void saveEntry(ThumbnailTask runnable) {
		String record = runnable.toRecordString();
		// "\t\n" ends the record so that loadCache reads it as one line; write errors are only
		// printed, and the entry stays in cacheList.
		record += "\t\n";
		
		try (FileOutputStream outSTr = new FileOutputStream(cacheFile,true)) {
			outSTr.write(record.getBytes("utf-8"));
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills free slots in index order from the head of the waiting list, starting one thread per
	 * job, and returns at the first free slot it cannot fill. Example: with maxConcurrent 2, slot
	 * 0 busy and three jobs waiting, only the first job starts, in slot 1, and two stay queued.
	 */
	private void startNext() {
		DebugLog.log(tag, "getExtInfoNxt() now Runnables:" + runnables.toString());
		synchronized (runnables) {
			int index = 0;
			while(index < maxConcurrent) {
				String strId = "" + index;
				ThumbnailTask runnable = slots.get(strId);
				if(runnable != null) {
					index++;
					continue;
				}
				int size = runnables.size();
				if(size > 0) {
					DebugLog.log(tag, " -----> getExtInfoNxt before start remainlist count:" + runnables.size() + "\n"  + runnables.toString());
					runnable = runnables.get(0);
					runnables.remove(runnable);
					slots.put(strId, runnable);
					new Thread(runnable).start();
					DebugLog.log(tag, " -----> getExtInfoNxt find:" + strId + ", runnable:" + runnable.toString() + " and name:" + runnable.getName() + " remainlist count:" + runnables.size() + "\n"  + runnables.toString());
				} else {
					DebugLog.log(tag, " -----> getExtInfoNxt find empty dic item but extlist is zero now!!!");
					return;
				}

				index++;
			}
		}
	}
	
	/**
	 * Matches on name, width and height against both the waiting list and the running slots.
	 */
	public boolean isQueued(String name, int width, int height) {
		boolean res = false;
		synchronized (runnables) {
			
			int size = runnables.size();
			for(int i=0; i<size; i++) {
				ThumbnailTask dr = runnables.get(i);
				if(dr.getName().equals(name) && dr.getHeight() == height && dr.getWidth() == width) {
					return true;
				}
			}
			
			if(slots != null) {
				for(int i=0; i<maxConcurrent; i++) {
					String strId = "" + i;
					ThumbnailTask dr = slots.get(strId);
					if(dr != null && dr.getName().equals(name) && dr.getHeight() == height && dr.getWidth() == width) {
						return true;
					}
				}
			}
		}
		return res;
	}

	public boolean supportsMp4(String pathName) {
		boolean ret = false;

		// "clip.mp4" gives true on a V3 device; any other version gives false.
		if(this.isV3() && pathName.toUpperCase().contains("MP4")) {
			ret = true;
		}

		return ret;
	}

	public int clearCache() {
		// Only the waiting list is checked; -1 means nothing was deleted.
		if(runnables.size() > 0) {
			DebugLog.log(tag, "extool is running can not clean cache now!");
			return -1;
		}

		File rmDir = new File(cacheDir);
		File[] allCaches = rmDir.listFiles();

		for(int i=0; i<allCaches.length; i++) {
			File f = allCaches[i];
			f.delete();
		}

		// Every file in the cache directory was deleted, so the cache file is normally recreated
		// empty with a fresh list; if it still exists, it is read again into the current list.
		cacheFile = new File(this.cacheDir + File.separator + cacheFileName);

		if(!cacheFile.exists()){
			try {
				cacheFile.createNewFile();
				cacheList = Collections.synchronizedList(new LinkedList<ThumbnailTask>());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			loadCache();
		}
		return 0;
	}
	
	private void loadCache(){
		if(cacheList == null)
			cacheList = Collections.synchronizedList(new LinkedList<ThumbnailTask>());

		try (FileReader fr = new FileReader(cacheFile.getPath()); BufferedReader br = new BufferedReader(fr)) {
			String strLine;

			while ((strLine = br.readLine()) != null) {
				// Blank lines, lines under 10 characters and lines with fewer than five
				// ";;"-separated fields, such as a partly written record, are skipped.
				if(strLine.trim().equals("") || strLine.length() < 10)
					continue;
					
				String[] params = strLine.split(";;");
				if(params.length < 5)
					continue;
				// The five fields are trimmed and passed in file order to the five-string
				// ThumbnailTask constructor.
				ThumbnailTask r =  new ThumbnailTask(
						params[0].trim(), 
						params[1].trim(),
						params[2].trim(), 
						params[3].trim(),
						params[4].trim());
				
				cacheList.add(r);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void cancelDownload(String name) {
		context.downloadTool.cancel(name);
	}
	
	/**
	 * init XFExtTool
	 * @param context
	 */
	public ExtTool(DeviceContext context) {
		DebugLog.log(tag);
		this.context = context;
		
		// Both structures start empty; slot keys are added by the first enqueue call.
		runnables = Collections.synchronizedList(new LinkedList<ThumbnailTask>());
		slots = new HashMap<String, ThumbnailTask>();
		cacheDir = this.context.workDir + File.separator + cacheDirName;
		
		
		File dirFile = new File(cacheDir);
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		cacheFile = new File(this.cacheDir + File.separator + cacheFileName);
		if(!cacheFile.exists()){
			try {
				cacheList = Collections.synchronizedList(new LinkedList<ThumbnailTask>());
				cacheFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			loadCache();
		}
	}

	/**
	 * add task for get thumbnail
	 */
	public void enqueueThumb(String pathName, String origUrl, String cacheUrl, String name4Cache) {
		DebugLog.log(tag);
		synchronized (runnables) {
			// A duplicate here is a task with this path and a 200 by 200 size; isQueued takes the
			// same monitor again, which Java allows.
			if(isQueued(pathName, 200, 200)) {
				DebugLog.log(tag, pathName + " exist in runnables");
				return;
			}
			
			ThumbnailTask er = new ThumbnailTask(this, pathName, origUrl, cacheDir, cacheUrl, name4Cache);
			er.setListener(listener);
			runnables.add(er);
			
			if(slots == null || slots.size() <= 0 ) {
				if(slots == null) {
					slots = new HashMap<String, ThumbnailTask>();
				}
				if(this.context.config.version.equals("V3")) {
					maxConcurrent = 1;
				}
				for(int i=0; i<maxConcurrent; i++) {
					slots.put("" + i, null);
				}
			}
			
			startNext();
		}
	}

	/**
	 * add info-only task (no thumbnail cache)
	 */
	public void enqueueName(String pathName, String origUrl) {
		DebugLog.log(tag);
		synchronized (runnables) {
			// Size-only tasks are checked with width and height -1.
			if(isQueued(pathName, -1, -1)) {
				DebugLog.log(tag, pathName + " exist in runnables");
				return;
			}

			ThumbnailTask er = new ThumbnailTask(this, pathName, origUrl, "", "", "");
			er.setSizeOnly(true);
			er.setListener(listener);
			runnables.add(er);

			if(slots == null || slots.size() <= 0 ) {
				if(slots == null) {
					slots = new HashMap<String, ThumbnailTask>();
				}
				if(this.context.config.version.equals("V3")) {
					maxConcurrent = 1;
				}
				for(int i=0; i<maxConcurrent; i++) {
					slots.put("" + i, null);
				}
			}

			startNext();
		}
	}

	/**
	 * add task for get thumbnail
	 */
	public void enqueueEntry(int width, int height, String pathName, String resThumb, String cacheDir, String cacheName) {
		DebugLog.log(tag);
		synchronized (runnables) {
			if(isQueued(pathName, width, height)) {
				DebugLog.log(tag, pathName + " exist in runnables");
				return;
			}
			
			// The cacheDir parameter shadows the field: the task gets the tool's own cache
			// directory and then the caller's directory and name.
			ThumbnailTask er = new ThumbnailTask(this, pathName, resThumb, this.cacheDir, cacheDir, cacheName);
			er.setSize(width, height);
			er.setListener(listener);
			runnables.add(er);
			
			if(slots == null || slots.size() <= 0 ) {
				if(slots == null) {
					slots = new HashMap<String, ThumbnailTask>();
				}
				if(this.context.config.version.equals("V3")) {
					maxConcurrent = 1;
				}
				for(int i=0; i<maxConcurrent; i++) {
					slots.put("" + i, null);
				}
			}
			startNext();
		}
	}
	
	/**
	 * Drops waiting jobs only; tasks already in slots are left as they are.
	 */
	public int clearQueue() {
		synchronized (runnables) {
			if(runnables != null) {
				runnables.clear();
			}
		}
		
		return 0;
	}
}
