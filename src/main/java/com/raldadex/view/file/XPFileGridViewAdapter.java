/*
 * Backs a grid of files, each row a JSON object with at least "name", "type" and "url", plus a
 * per-name map of extra info ("thumburl", "size") filled through addFileExt. getView draws each
 * cell. It shows a video tag for type "video". If extra info is known, it shows the size and a
 * thumbnail; otherwise it asks W18DVToolApi.getFileExtInfos for that info. It shows a local tag
 * when a matching file seems to exist in the local directory. setFileDirPath starts a background
 * scan of that directory, and the scan's result reaches the UI through a Handler. Selection in
 * edit mode accepts only rows whose extra info is already known.
 */
package com.raldadex.view.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.GlobalParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPFileGridViewAdapter extends BaseAdapter {

  private final String TAG = "XPFileGridViewAdapter";

  /**
   * Scratch values reused by every getView call, so they describe only the row currently being
   * drawn and are overwritten on the next call.
   */
  JSONObject gTmpObj;
  JSONObject gTmpObjExt;
  String gTmpName;
  long gTmpSize;
  String gTmpSizeStr;
  String gTmpType;
  String gTmpUrl;
  String gTmpThumbUrl;
  String gTmpVideoThumbUrl;
  String gTmpSecVideoUrl;
  String gTmpLocalUrl;
  File gTmpFileLocal;

  private ChildViewHolder childHolder;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Rows to display. The selected list holds the same JSONObject instances taken from this
     * array, and the ext map is keyed by each row's "name".
     */
    private JSONArray gListFile;
    private List<JSONObject> gListFileSelected;
    private Map<String,JSONObject> gListFileExt;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * When true, getView shows the selection mark and highlight for each cell.
     */
    private boolean isEdit;

    /**
     * Redraw so every visible cell adds or removes its selection mark at once.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        this.notifyDataSetChanged();
    }

    public ArrayList<String> aryDownloadedNames = null;
    public ArrayList<String> aryDownloadErrNames = null;

  /**
   * A null list is replaced by an empty array, so getCount and the loops never see null. Existing
   * selected entries are kept, and no redraw is triggered, so the caller must notify the adapter
   * itself.
   */
  public void setgListFile(JSONArray gListFile) {
    this.gListFile = gListFile;
    if (this.gListFile == null) {
      this.gListFile = new JSONArray();
    }
    if (gListFileSelected == null) {
      gListFileSelected = new ArrayList<JSONObject>();
    }
  }

    /**
     * The map is swapped for a new empty one only when it holds entries. Until addFileExt refills
     * it, rows cannot be selected, and getView requests extra info again for each visible row.
     */
    public void clearExtInfo() {
        if (gListFileExt!=null && gListFileExt.size()>0) {
            gListFileExt.clear();
            gListFileExt = null;
            gListFileExt = new HashMap<>();
        }
    }

    public void cleargSelectedInfo() {
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            gListFileSelected.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the row at position, matching selection by name. A selected name is removed; an
     * unselected one is added only if extra info exists for it. Example: with 2 selected, tapping
     * a third row with extra info returns 3, while tapping one without extra info returns 2.
     * Precondition: setgListFile has run.
     */
    public int addFileSelected(int position) {
        try {
            JSONObject obj = (JSONObject)gListFile.get(position);
            String name = obj.getString("name");
            if (isIngListFileSelected(name)) {
                gListFileSelected.remove(getFileSelected(name));
            } else {
                if (gListFileExt!=null && gListFileExt.get(name)!=null) {
                    gListFileSelected.add(obj);
                }
            }
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gListFileSelected.size();
    }

    /**
     * Rebuilds the selection from scratch and keeps only rows with extra info, so the result can
     * be lower than getCount. An empty list returns 0 without touching the current selection.
     */
    public int selectAll() {
        if (gListFile!=null && gListFile.length()>0) {
            gListFileSelected.clear();
            try {
                for (int i = 0; i < gListFile.length(); i++) {
                    JSONObject obj = gListFile.getJSONObject(i);
                    String name = obj.getString("name");
                    if (gListFileExt!=null && gListFileExt.get(name)!=null) {
                        gListFileSelected.add(obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.notifyDataSetChanged();
        } else {
            return 0;
        }
        return gListFileSelected.size();
    }

    public int selectNone() {
        gListFileSelected.clear();
        this.notifyDataSetChanged();
        return 0;
    }

    public int getSelectedCnt() {
        return (gListFileSelected!=null && gListFileSelected.size()>0) ? gListFileSelected.size() : 0;
    }

    /**
     * Sums the extra-info "size" of the selected files. When checkLocal is set, any file whose
     * name already exists in gFileDirPath is skipped, giving the bytes still to fetch. Example: A
     * is 1000 and B is 500 with B present locally; the result is 1000 with checkLocal and 1500
     * without. A JSONException stops the loop and returns the partial sum.
     */
    public long getSelectedSize(boolean checkLocal) {
        long size = 0;
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject obj = gListFileSelected.get(i);
                    String name = obj.getString("name");
                    JSONObject objExt = gListFileExt.get(name);
                    if (objExt != null) {
                        if (checkLocal) {
                            String path = gFileDirPath + File.separator + name;
                            File file = new File(path);
                            if (file != null && file.exists()) {
                                continue;
                            }
                        }
                        long itemsize = objExt.getLong("size");
                        size += itemsize;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Linear search by "name", not by object identity, so any object with the same name counts as
     * selected.
     */
    public boolean isIngListFileSelected(String name) {
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject obj = gListFileSelected.get(i);
                    String tName = obj.getString("name");
                    if (tName.equals(name)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first selected object with this name, or null. The public toggle uses it to
     * remove the stored instance.
     */
    private JSONObject getFileSelected(String name) {
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject obj = gListFileSelected.get(i);
                    String tName = obj.getString("name");
                    if (tName.equals(name)) {
                        return obj;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Appends the first row with a matching name, without the extra-info check and without a
     * redraw. Returns the new count, or -1 when no row matches.
     */
    private int addFileSelected(String name) {
        if (gListFile!=null && gListFile.length()>0) {
            try {
                for (int i = 0; i < gListFile.length(); i++) {
                    JSONObject obj = (JSONObject)gListFile.get(i);
                    String tName = obj.getString("name");
                    if (tName.equals(name)) {
                        gListFileSelected.add(obj);
                        return gListFileSelected.size();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Ignored while the map is null. An existing entry for the name is replaced. No redraw happens
     * here, so a new thumbnail or size appears only after the caller notifies the adapter.
     */
    public void addFileExt(String name,JSONObject obj) {
        if (gListFileExt == null) {
            return;
        }
        if (gListFileExt.containsKey(name)) {
            gListFileExt.remove(name);
        }
        gListFileExt.put(name,obj);
    }

    /**
     * Counts selected rows whose "type" is exactly "photo". A JSONException stops counting and
     * returns the count so far. The video counter below works the same way for "video".
     */
    public int getCntFileSelectedPhoto() {
        int cnt = 0;
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject obj = gListFileSelected.get(i);
                    String type = obj.getString("type");
                    if (type.equals("photo")) {
                        cnt++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cnt;
    }

    public int getCntFileSelectedVideo() {
        int cnt = 0;
        if (gListFileSelected!=null && gListFileSelected.size()>0) {
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject obj = gListFileSelected.get(i);
                    String type = obj.getString("type");
                    if (type.equals("video")) {
                        cnt++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cnt;
    }

    /**
     * Local download directory. It is used for the local-tag check in getView, for the checkLocal
     * skip in getSelectedSize, and as the directory to scan.
     */
    private String gFileDirPath;
    /**
     * Changing the directory always starts a rescan, so the local tags follow the new directory
     * once the scan finishes.
     */
    public void setFileDirPath(String path) {
        gFileDirPath = path;
        refreshMapLocalFileSize2Name();
    }

    /**
     * Maps a file length, as a decimal string, to the names of local files with that length. Both
     * maps stay null until the first scan completes, and getView skips the size match while they
     * are null.
     */
    private Map<String,ArrayList<String>> mapLocalFileSizeStr2Name = null;
    private Map<String,String> mapLocalName2Path = null;
    public void refreshMapLocalFileSize2Name() {
        newthread_Refresh_mapLocalFileSizeStr2Name();
    }
    /**
     * Builds both maps into local variables and then assigns the fields, so getView reads either
     * the old maps or the complete new ones. The redraw is posted through gHandler because
     * notifyDataSetChanged has to run on the adapter's UI thread.
     */
    private void newthread_Refresh_mapLocalFileSizeStr2Name() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, ArrayList<String>> mapFileSize2Name = new HashMap<String, ArrayList<String>>();
                Map<String,String> mapName2Path = new HashMap<String,String>();
                File fileDir = new File(gFileDirPath);
                File[] arrFiles = fileDir.listFiles();
                // listFiles returns null for a missing or unreadable directory, which is treated
                // here as an empty directory.
                int sizeFiles = arrFiles == null ? 0 : arrFiles.length;

                ArrayList<String> aryFileSize = new ArrayList<>();
                // Walks the array backwards, so the names inside each size bucket are in the
                // reverse of listFiles order.
                for (int i = sizeFiles-1; i >=0 ; i--) {
                    File file = arrFiles[i];
                    String tName = file.getName();
                    String tSize = ""+file.length();
                    mapName2Path.put(tName,gFileDirPath+File.separator+tName);
                    // aryFileSize mirrors the map's keys. Example: a.mp4 (2048), b.jpg (2048) and
                    // c.jpg (10) produce "2048" mapped to both names and "10" mapped to [c.jpg].
                    if (aryFileSize.contains(tSize)) {
                        ArrayList<String> list = mapFileSize2Name.get(tSize);
                        if (list != null) {
                            list.add(tName);
                            mapFileSize2Name.put(tSize,list);
                        }
                    } else {
                        aryFileSize.add(tSize);
                        ArrayList<String> list = new ArrayList<>();
                        list.add(tName);
                        mapFileSize2Name.put(tSize,list);
                    }
                }

                mapLocalFileSizeStr2Name = mapFileSize2Name;
                mapLocalName2Path = mapName2Path;
                GLog.d(TAG, "mapLocalFileSizeStr2Name:" + mapLocalFileSizeStr2Name);
                gHandler.sendEmptyMessage(MSG_NOTIFYALL);
            }
        }).start();
    }

    private final int MSG_NOTIFYALL = 0xC001;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * adapter must be constructed on the UI thread for this redraw to reach the grid.
     */
    private Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NOTIFYALL:
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Image options: a default image while loading or when the URI is empty, an error image on
     * failure, caching in memory and on disk, and a corner radius of 0. The ext map is created
     * here, so addFileExt works before any list is set.
     */
    public XPFileGridViewAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.x1_file_default_img)
                .showImageForEmptyUri(R.drawable.x1_file_default_img)
                .showImageOnFail(R.drawable.thumb_err)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(0)).build();

        gListFileExt = new HashMap<>();
        if (gListFileSelected == null) {
            gListFileSelected = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
      return gListFile == null ? 0 : gListFile.length();
    }

    @Override
    public Object getItem(int i) {
      if (gListFile!=null && gListFile.length()>0) {
        try {
          return gListFile.get(i);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }

    /**
     * Inflates and caches the child views on first use and reuses them through the tag afterwards.
     * Because views are recycled, every visual property set for one branch is also reset in the
     * other branch.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        childHolder = null;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.layout_xp_filegridview_item, null);

            childHolder = new ChildViewHolder();
            childHolder.item_bg = convertView.findViewById(R.id.item_bg);
            childHolder.item_content = convertView.findViewById(R.id.item_content);
            childHolder.item_img = convertView.findViewById(R.id.item_img);
            childHolder.item_selected = convertView.findViewById(R.id.item_selected);
            childHolder.item_videotag = convertView.findViewById(R.id.item_videotag);
            childHolder.item_localtag = convertView.findViewById(R.id.item_localtag);
            childHolder.item_file_name = convertView.findViewById(R.id.item_file_name);
            childHolder.item_file_size = convertView.findViewById(R.id.item_file_size);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        // Each call sets a square cell of ALBUM_ITEM_WIDTH and a square content area of
        // ALBUM_ITEM_CONTENT_WIDTH.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GlobalParams.ALBUM_ITEM_WIDTH, GlobalParams.ALBUM_ITEM_WIDTH);
        childHolder.item_bg.setLayoutParams(lp);

        RelativeLayout.LayoutParams lpcontent = (RelativeLayout.LayoutParams)childHolder.item_content.getLayoutParams();
        lpcontent.width = GlobalParams.ALBUM_ITEM_CONTENT_WIDTH;
        lpcontent.height = GlobalParams.ALBUM_ITEM_CONTENT_WIDTH;
        childHolder.item_content.setLayoutParams(lpcontent);

      if (gListFile!=null && gListFile.length()>0) {
        try {
          gTmpObj = (JSONObject)gListFile.get(position);
          gTmpType = (String)gTmpObj.get("type");
          gTmpUrl = gTmpObj.getString("url");

          if (gTmpType.equals("video")) {
            childHolder.item_videotag.setVisibility(View.VISIBLE);
          } else {
            childHolder.item_videotag.setVisibility(View.GONE);
          }

          gTmpName = (String)(gTmpObj.get("name"));
          childHolder.item_file_name.setText(gTmpName);

          // Clears any size left over from a recycled cell; it is shown again only when extra info
          // exists.
          gTmpSizeStr = "";
          gTmpSize = 0;
          childHolder.item_file_size.setText(gTmpSizeStr);
          childHolder.item_file_size.setVisibility(View.GONE);

          childHolder.item_img.setImageResource(R.drawable.x1_file_default_img);
          if (gListFileExt.containsKey(gTmpName)) {
            gTmpObjExt = gListFileExt.get(gTmpName);

            gTmpThumbUrl = gTmpObjExt.getString("thumburl");
            gTmpSize = Long.parseLong(""+gTmpObjExt.get("size"));

            GLog.d(TAG, "rptest - adapter00 - name:" + gTmpName + " thumburl:" + gTmpThumbUrl + " gTmpSize:" + gTmpSize);

            if (gTmpSize>0) {
              gTmpSizeStr = GlobalParams.fileSizeLongToString(gTmpSize);
            }
            childHolder.item_file_size.setText(gTmpSizeStr);
            childHolder.item_file_size.setVisibility(View.VISIBLE);

            GLog.d(TAG, "rptest - adapter - name:" + gTmpName + " thumburl:" + gTmpThumbUrl);
            imageLoader.displayImage("file:///" + gTmpThumbUrl, childHolder.item_img, options);
          } else {
            childHolder.item_img.setBackground(context.getResources().getDrawable(R.drawable.x1_file_default_img));
            gTmpVideoThumbUrl = "";
            gTmpSecVideoUrl = "";
            if (gTmpObj.has("url_thumb_pic")) gTmpVideoThumbUrl = gTmpObj.getString("url_thumb_pic");
            if (gTmpObj.has("url_sec_video")) gTmpSecVideoUrl = gTmpObj.getString("url_sec_video");
            if (gTmpObj.has("local_path")) {
              gTmpUrl = gTmpObj.getString("local_path");
              GLog.d(TAG,"find local file name:"+gTmpName+" localpath:"+gTmpUrl);
            }
            W18DVToolApi.getFileExtInfos(gTmpName,gTmpUrl,gTmpVideoThumbUrl,gTmpSecVideoUrl);
          }

          // Resets the highlight first, so a recycled cell does not keep the colour of a
          // previously selected row.
          childHolder.item_content.setBackgroundColor(context.getResources().getColor(R.color.transparent));
          if (!isEdit) {
            childHolder.item_selected.setVisibility(View.GONE);
          } else {
            childHolder.item_selected.setVisibility(View.VISIBLE);
            childHolder.item_selected.setBackgroundResource(R.drawable.x1_file_file_item_not_selected);

            if (gListFileSelected != null) {
              if (isIngListFileSelected(gTmpName)) {
                childHolder.item_content.setBackgroundColor(context.getResources().getColor(R.color.color_main));
                childHolder.item_selected.setBackgroundResource(R.drawable.x1_file_file_item_selected);
              }
            }
          }

          // A row counts as local if its url, or its substituted local_path, lies under
          // gFileDirPath. Otherwise, local files of the same byte length are compared by name.
          // Without extra info gTmpSize is 0, so only zero-length local files are candidates.
          childHolder.item_localtag.setVisibility(View.GONE);
          if (gTmpUrl.contains(gFileDirPath)) {
            childHolder.item_localtag.setVisibility(View.VISIBLE);
          } else {
            if (mapLocalFileSizeStr2Name!=null)
              {ArrayList<String> arySameFile = mapLocalFileSizeStr2Name.get(""+gTmpSize);
                if (arySameFile!=null && arySameFile.size()>0) {
                  for (int i = 0; i < arySameFile.size(); i++) {
                    String tName = arySameFile.get(i);

                    // Strips the last extension from both names and matches when either full name
                    // contains the other's stem. Example: row "VID001.MP4" and local "VID001.mp4"
                    // of equal size give the stem "VID001", so the tag shows.
                    String pre = gTmpName;
                    if (pre!=null && pre.contains(".")) {
                      pre = pre.substring(0,pre.lastIndexOf("."));
                    }

                    String tPre = tName;
                    if (tPre!=null && tName.contains(".")) {
                      tPre = tName.substring(0,tName.lastIndexOf("."));
                    }
                    if (tPre!=null && gTmpName!=null && tName!=null
                            && (gTmpName.contains(tPre) || tName.contains(pre))
                            ) {
                      GLog.d(TAG, "test localtag gTmpName:" + gTmpName + " pre:" + tPre + " tName:" + tName);
                      childHolder.item_localtag.setVisibility(View.VISIBLE);
                      // Stores the local path in the row object only if the file still exists. On
                      // later draws without extra info, getFileExtInfos then receives that local
                      // path, and the directory check can mark the row directly.
                      if (mapLocalName2Path != null) {
                        String path = mapLocalName2Path.get(tName);
                        if (path != null && !"".equals(path) && new File(path).exists()) {
                          gTmpObj.put("local_path", path);
                        }
                      }
                      // Only the first matching local file is used.
                      break;
                    }
                  }
                }}
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (Exception e) {
          GLog.d("~~~~");
        }
      }
        return convertView;
    }

    /**
     * The getters return the adapter's live objects, so callers that change them change what the
     * adapter shows and selects.
     */
    public JSONArray getgListFile() {
        return gListFile;
    }

    public Map<String, JSONObject> getgListFileExt() {
        return gListFileExt;
    }

    public List<JSONObject> getgListFileSelected() {
        return gListFileSelected;
    }

    /**
     * Holds a cell's child views, cached in the convertView tag so findViewById runs only when a
     * cell is first inflated.
     */
    public static class ChildViewHolder {
        private RelativeLayout item_bg;
        private RelativeLayout item_content;
        private ImageView item_img;
        private ImageView item_selected;
        private ImageView item_videotag;
        private ImageView item_localtag;

        private TextView item_file_name;
        private TextView item_file_size;
    }
}
