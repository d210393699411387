/*
 * Shows one image or video from a file path as a pager page inside ImageDetailActivity, whose
 * fetcher loads the bitmap once the activity exists. onCreateView picks a capture time for the
 * page: an entry in ImageDetailActivity.g_editedTimes wins; otherwise it uses a video's
 * modification time minus its duration, or a photo's EXIF date, then its modification time, then
 * the current time. That time goes to the PhotoView. For .mp4 or .MP4 paths, a play button copies
 * the activity's text, background and logo settings into MainActivity's static fields before
 * starting MainActivity on the video. The fragment must be made through newInstance so the path
 * arrives in its arguments.
 */
package com.example.android.displayingbitmaps.ui;

import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.example.android.displayingbitmaps.util.ImageLocal;
import com.example.android.displayingbitmaps.util.ImageWorker;
import com.example.android.displayingbitmaps.util.Utils;
import com.jeyluta.timephotovideofree.R;
import com.jit.video.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the path that onCreate reads back.
     */
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    private String mImageUrl;
    private PhotoView mImageView;
    private ImageLocal mImageFetcher;
    private View mImageLoadingBar;
    private Button mVideoPlay;

    /**
     * Factory method to generate a new instance of the fragment given an image url.
     *
     * @param imageUrl The image url to load
     * @return A new instance of ImageDetailFragment with the image url extra
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        // Fragment arguments are kept by the framework when the fragment is re-created, so the
        // path survives a rebuild.
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle gives a null path; onCreateView then returns the bare layout and
        // onActivityCreated hides the image.
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    private Date getPhotoTimestamp(String filename) {
        File file = new File(filename);
        // File.lastModified returns 0 for a missing or unreadable file, so this gives the epoch
        // rather than null, and for photos the current-time fallback is reached only if this
        // throws.
        return new Date(file.lastModified());
    }
    // Estimates the recording start time as the file modification time minus the duration
    private Date getVideoTimestamp(String filename) throws IOException {
        Date creationDate = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filename);
            // The duration is in milliseconds; a missing value makes Float.valueOf throw, which
            // leaves through the finally block and reaches the caller's catch.
            Float duration = Float.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            File file = new File(filename);
            // For example, a file modified at 1,000,000 ms with a 60,000 ms duration gives
            // 1,000,000 + 500 - 60,000 = 940,500 ms.
            creationDate = new Date(file.lastModified() + 500 - duration.longValue());
        } finally {
            // Releasing in finally frees the retriever on failure too.
            retriever.release();
        }
        return creationDate;
    }

    /**
     * Populate image using a url from extras, use the convenience factory method
     * {@link ImageDetailFragment#newInstance(String)} to create this fragment.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (PhotoView) v.findViewById(R.id.imageView);
        mImageView.setZoomable(false);
        // The cast requires the host to be an ImageDetailActivity; under any other activity it
        // throws ClassCastException here.
        mImageView.setActivity((ImageDetailActivity) getActivity());
        mVideoPlay = (Button) v.findViewById(R.id.play_button);
        mImageLoadingBar = v.findViewById(R.id.imageLoadingBar);

        if (mImageUrl == null) {
            return v;
        }

        // An edited time stored for this path overrides everything read from the file.
        Date plusDate = ImageDetailActivity.g_editedTimes.get(mImageUrl);
        if (plusDate == null) {
            Date when = null;
            if (mImageUrl.endsWith(".mp4") || mImageUrl.endsWith(".MP4")) {
                try {
                    when = getVideoTimestamp(mImageUrl);
                } catch (Exception ex) {}
            } else {
                try {
                    final ExifInterface exif = new ExifInterface(mImageUrl);
                    String dateTimeStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    // EXIF DateTime uses this colon-separated form; a missing tag makes parse
                    // fail, and the empty catch leaves when null for the fallbacks.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy:MM:dd HH:mm:ss");
                    try {
                        when = dateFormat.parse(dateTimeStr);
                    } catch (Exception ex) {}
                } catch (IOException e) {}
                
                if (when == null) {
                    try {
                        when = getPhotoTimestamp(mImageUrl);
                    } catch (Exception ex) {}
                }
            }
            // Last fallback, reached when the video timestamp could not be read.
            if (when == null) {
                when = new Date();
            }
            plusDate = when;
        }
        // A new local that is never reassigned, so the click listener below can capture it.
        Date when = plusDate;
        mImageView.setCreateTime(when);

        if (mImageUrl.endsWith(".mp4") || mImageUrl.endsWith(".MP4")) {
            mVideoPlay.setVisibility(View.VISIBLE);
            mVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Settings reach MainActivity through its static fields, so all of them
                        // are set before startActivity; any exception on the way skips the launch
                        // without notice.
                        MainActivity._textSize = ((ImageDetailActivity)getActivity()).get_textSize();
                        MainActivity._textFont = ((ImageDetailActivity)getActivity()).get_textFont();
                        MainActivity._textColor = ((ImageDetailActivity)getActivity()).get_textColor();
                        MainActivity._textPosition = ((ImageDetailActivity)getActivity()).get_textPosition();
                        MainActivity._textFormat = ((ImageDetailActivity)getActivity()).get_textFormat();
                        MainActivity._textEdge = ((ImageDetailActivity)getActivity()).readTextEdgeMode(getActivity());
                        MainActivity.s_customText = ((ImageDetailActivity) getActivity()).s_customText;
                        MainActivity.s_textAlpha = ((ImageDetailActivity) getActivity()).s_textAlpha;
                        MainActivity.s_textShadowAlpha = ((ImageDetailActivity) getActivity()).s_textShadowAlpha;
                        MainActivity.s_backgroundAlpha = ((ImageDetailActivity) getActivity()).s_backgroundAlpha;
                        MainActivity.s_backgroundColor = ((ImageDetailActivity) getActivity()).s_backgroundColor;

                        MainActivity._creationDate = when;
                        MainActivity._showTimeView = true;
                        MainActivity._logoPosition = ((ImageDetailActivity) getActivity())._logoPosition;
                        MainActivity.s_watermarkSize = ((ImageDetailActivity) getActivity()).s_watermarkSize;
                        MainActivity.g_logoAlpha = ((ImageDetailActivity) getActivity()).g_logoAlpha;
                        MainActivity.g_selectedLogoImageWithAlpha = ((ImageDetailActivity) getActivity()).g_selectedLogoImageWithAlpha;

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("video_path", mImageUrl);
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
            });
        } else {
            mVideoPlay.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Once the image is processed, associates it to the imageView
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mImageUrl != null && !mImageUrl.isEmpty()) {
            // The fetcher is used only when the host is an ImageDetailActivity; otherwise no image
            // is loaded.
            if(ImageDetailActivity.class.isInstance(getActivity())){
                mImageFetcher = ((ImageDetailActivity) getActivity()).getImageFetcher();
                mImageFetcher.loadImage(mImageUrl, mImageView);
            }

            // Pass clicks on the ImageView to the parent activity to handle
            if (View.OnClickListener.class.isInstance(getActivity()) && Utils.hasHoneycomb()) {
                mImageView.setOnClickListener((View.OnClickListener) getActivity());
            }
        } else {
            mImageLoadingBar.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancel any pending image work
            ImageWorker.cancelWork(mImageView);
            // Clearing the drawable drops this view's hold on its bitmap once the page is
            // destroyed.
            mImageView.setImageDrawable(null);
        }
    }
}
