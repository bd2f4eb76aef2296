package com.dv2;

import android.app.Application;

import com.dv2.util.GlobalParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weapons18.api.W18DVToolApi;

/**
 * Sets up what every screen uses: the screen sizes, the image loader and the camera SDK.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalParams.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        W18DVToolApi.init(this);
    }
}
