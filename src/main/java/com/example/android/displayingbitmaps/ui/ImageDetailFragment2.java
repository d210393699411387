/*
 * Shows one file's picture in a page of ImageDetailActivity2, loaded through that activity's
 * fetcher. newInstance stores the path in the fragment's arguments, and onCreate reads it back.
 * onCreateView builds the page and hides it when the path is empty. onActivityCreated starts the
 * load once the view exists, and onDestroy stops any load still bound to the view.
 */
package com.example.android.displayingbitmaps.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageWorker;
import com.jeyluta.timephotovideofree.R;

/** One page of ImageDetailActivity2: the picture of a file of the app's folder, or its video's frame. */
public class ImageDetailFragment2 extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    private String mImageUrl;
    private ImageView mImageView;

    /**
     * The path goes into the arguments rather than a field because the framework keeps arguments
     * when it recreates a fragment, so a restored page still knows its file.
     */
    public static ImageDetailFragment2 newInstance(String imageUrl) {
        final ImageDetailFragment2 f = new ImageDetailFragment2();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        // The play button is hidden on every page, whether the file is a photo or a video.
        v.findViewById(R.id.play_button).setVisibility(View.INVISIBLE);
        // An empty url, given for a page past the end of the list, shows nothing.
        if (mImageUrl == null || mImageUrl.isEmpty()) {
            v.findViewById(R.id.imageLoadingBar).setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mImageUrl != null && !mImageUrl.isEmpty()) {
            // This cast holds only while the host is ImageDetailActivity2, which supplies both the
            // fetcher and the click listener.
            final ImageDetailActivity2 activity = (ImageDetailActivity2) getActivity();
            activity.getImageFetcher().loadImage(mImageUrl, mImageView);
            // Taps toggle the activity's low-profile mode.
            mImageView.setOnClickListener(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancelling stops a worker still decoding for this view, and clearing the drawable
            // lets the view drop its bitmap.
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }
}
