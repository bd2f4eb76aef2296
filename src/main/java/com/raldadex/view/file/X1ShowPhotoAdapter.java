/*
 * Builds one zoomable page per entry of a JSONArray for a ViewPager, picks an image address for
 * each entry and loads it with Universal Image Loader. Photos load from their url or a local path.
 * Other entries use a thumbnail from gListFileExt or a "url_thumb_pic", or ask W18DVToolApi to
 * make one. The activity's receiver later hands generated thumbnails to addFileExt, which stores
 * them by name and calls notifyDataSetChanged; because getItemPosition answers POSITION_NONE, the
 * live pages are rebuilt and pick up the new thumbnail.
 */
package com.raldadex.view.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.dv2.R;
import com.dv2.util.GLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.file.photoview.PhotoView;
import com.raldadex.view.file.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class X1ShowPhotoAdapter extends PagerAdapter
{
    private String TAG = X1ShowPhotoAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Activity mContext;
    private JSONArray gListFile;
    /**
     * Generated thumbnail results keyed by file name. For non-photo entries, instantiateItem reads
     * their "thumburl" before any other source.
     */
    private Map<String, JSONObject> gListFileExt;
    private String gPathDirLocal = "";
    private ShowPhotoAdapterListener gShowPhotoAdapterListener = null;

    private ImageLoader imageLoader;

    /**
     * A later result for the same name replaces the earlier one. Each call rebuilds the live
     * pages, and a thumbnail that arrives for an off-screen entry is used when that page is next
     * created.
     */
    public void addFileExt(String name, JSONObject obj)
    {
        if (gListFileExt == null)
        {
            return;
        }

        if (gListFileExt.containsKey(name))
        {
            gListFileExt.remove(name);
        }
        gListFileExt.put(name, obj);
        this.notifyDataSetChanged();
    }

    public X1ShowPhotoAdapter(Activity context)
    {
        this.mContext = context;
        inflater = this.mContext.getLayoutInflater();
        gListFileExt = new HashMap<String, JSONObject>();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount()
    {
        // With no array there are zero pages, so setgListFile has to be called before the adapter
        // is set on the pager.
        return this.gListFile == null ? 0 : this.gListFile.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the inflated page layout as its key object, so a view matches
        // only itself.
        return view.equals(object);
    }

    /**
     * Scratch values for the page being built, overwritten on every instantiateItem call. The load
     * callbacks capture final locals instead, because another page may have reset these fields by
     * the time the callbacks run.
     */
    JSONObject gTmpObj;
    JSONObject gTmpObjExt;
    String gTmpType;
    String gTmpName;
    String gTmpUrl;
    String gTmpThumbUrl;
    String gTmpLocalUrl;
    String gTmpVideoThumbUrl;
    String gTmpSecVideoUrl;
    File gTmpFileLocal;

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        GLog.d(TAG, "instantiateItem - position:" + position);
        View imageLayout = inflater.inflate(R.layout.layout_x1_photo_item, container, false);
        PhotoView imageView = imageLayout.findViewById(R.id.image);
        final ProgressBar spinner = imageLayout.findViewById(R.id.loading);
        spinner.setTag(position);
        final Button btn_icon = imageLayout.findViewById(R.id.video_tag);
        btn_icon.setTag(position);
        btn_icon.setVisibility(View.GONE);

        //set on tap listener
        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
        {

            @Override
            public void onPhotoTap(View view, float x, float y)
            {
                if (gShowPhotoAdapterListener != null)
                {
                    gShowPhotoAdapterListener.onTapScreen();
                }
            }
        });

        if ((gListFile != null) && (gListFile.length() > 0))
        {
            try
            {
                //get item data
                gTmpObj = (JSONObject) gListFile.get(position);
                // A missing "type", "name" or "url" throws JSONException, which is caught below,
                // so the page is still added but shows no image.
                gTmpType = (String) gTmpObj.get("type");
                gTmpName = (String) gTmpObj.get("name");
                gTmpUrl = (String) gTmpObj.get("url");

                btn_icon.setVisibility(View.GONE);
                // Cleared for each page, so a value from the previous page never carries over; the
                // last two are passed as empty strings to getFileExtInfos.
                gTmpThumbUrl = "";
                gTmpVideoThumbUrl = "";
                gTmpSecVideoUrl = "";

                if (gTmpType.equals("photo"))
                {
                    if (!gTmpUrl.contains("http"))
                    {
                        gTmpThumbUrl = gTmpUrl;
                        if (!gTmpThumbUrl.contains("file://"))
                        {
                            gTmpThumbUrl = "file://" + gTmpThumbUrl;
                        }
                    }
                    else
                    {
                        // prefer local_path when the object has one
                        if (gTmpObj.has("local_path"))
                        {
                            // The local copy replaces the remote url and is loaded from disk.
                            gTmpUrl = gTmpObj.getString("local_path");
                            GLog.d(TAG, "showphoto find local file name:" + gTmpName + " localpath:" + gTmpUrl);
                            gTmpThumbUrl = "file://" + gTmpUrl;
                        }
                        else
                        {
                            gTmpThumbUrl = gTmpUrl;
                        }
                    }
                }
                else
                {
                    // 从gListFileExt中找到hashMap的thummurl，需要在addFileExt拿到文件缩略图时更新
                    if ((gListFileExt != null) && (gListFileExt.containsKey(gTmpName)))
                    {
                        // The generated thumbnail wins over every other source for this entry.
                        gTmpObjExt = gListFileExt.get(gTmpName);
                        gTmpThumbUrl = "file://" + gTmpObjExt.getString("thumburl");
                    }
                    else
                    {
                        gTmpThumbUrl = "";
                        if (gTmpObj.has("url_thumb_pic"))
                        {
                            // The remote thumbnail is used unless the entry also has a local_path.
                            // In that case the thumbnail is cleared and a 640 by 360 one is
                            // requested from the local file, which arrives later through
                            // addFileExt.
                            gTmpThumbUrl = gTmpObj.getString("url_thumb_pic");
                            if (gTmpObj.has("local_path"))
                            {
                                gTmpUrl = gTmpObj.getString("local_path");
                                GLog.d(TAG, "showphoto find local file name:" + gTmpName + " localpath:" + gTmpUrl);
                                gTmpThumbUrl = "";

                                W18DVToolApi.getFileExtInfos(640, 360, gTmpName, gTmpUrl, gTmpVideoThumbUrl,
                                        gTmpSecVideoUrl);
                            }
                        }
                        else
                        {
                            // new request and feedback
                            if (!gTmpUrl.contains("http"))
                            {
                                // With no url_thumb_pic, only a non-http url triggers a request; a
                                // remote entry without one keeps an empty thumbnail and shows no
                                // image.
                                W18DVToolApi.getFileExtInfos(640, 360, gTmpName, gTmpUrl, gTmpVideoThumbUrl,
                                        gTmpSecVideoUrl);
                            }
                        }

                    }

                }

                GLog.d(TAG, "position:" + position + " gTmpThumbUrl:" + gTmpThumbUrl);
                // An empty address skips loading, so the page stays blank until addFileExt causes
                // a rebuild.
                if (!gTmpThumbUrl.equals(""))
                {
                    final String name = gTmpName;
                    imageLoader.displayImage(gTmpThumbUrl, imageView, null, new ImageLoadingListener()
                    {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                            GLog.d(TAG, "onLoadingStarted imageUri:" + imageUri);
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            String message = null;
                            switch (failReason.getType())
                            {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            GLog.d(TAG, "onLoadingFailed() MSG:" + message);
                            // On failure the error image is shown. A name containing .MP4 gets the
                            // video button, but that button only shows a load-error toast instead
                            // of playing.
                            imageView.setImageResource(R.drawable.thumb_err);
                            if (name.toUpperCase().contains(".MP4"))
                            {
                                btn_icon.setVisibility(View.VISIBLE);
                                btn_icon.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.load_err),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
                        {
                            GLog.d(TAG, "onLoadingComplete() imageUri:" + imageUri);
                            spinner.setVisibility(View.GONE);
                            // A loaded image whose address contains .MP4 or .BMP gets a video
                            // button that asks the listener to play; the activity then plays its
                            // current page's entry.
                            if (imageUri.toUpperCase().contains(".MP4") || imageUri.toUpperCase().contains(".BMP"))
                            {
                                btn_icon.setVisibility(View.VISIBLE);
                                btn_icon.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        if (gShowPhotoAdapterListener != null)
                                        {
                                            gShowPhotoAdapterListener.onClickVideoBtn();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {

                        }
                    });
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Index 0 inserts the page at the front of the container's children; the pager positions
        // pages itself, so child order does not decide where a page appears.
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Every object is reported as gone, so each notifyDataSetChanged destroys and recreates
        // all live pages; addFileExt relies on this to show new thumbnails.
        return POSITION_NONE;
    }

    public void setgListFile(JSONArray gListFile)
    {
        this.gListFile = gListFile;
    }

    public void setgPathDirLocal(String gPathDirLocal)
    {
        this.gPathDirLocal = gPathDirLocal;
    }

    // 照片页面监听事件
    public interface ShowPhotoAdapterListener
    {
        /**
         * Called on any tap on the photo.
         */
        public void onTapScreen();

        /**
         * Called from the video button, which is only wired up to this after a successful load of
         * an address containing .MP4 or .BMP.
         */
        public void onClickVideoBtn();
    }

    public void setgShowPhotoAdapterListener(ShowPhotoAdapterListener gShowPhotoAdapterListener)
    {
        // Optional; while it is null, taps and video clicks are ignored.
        this.gShowPhotoAdapterListener = gShowPhotoAdapterListener;
    }

}
