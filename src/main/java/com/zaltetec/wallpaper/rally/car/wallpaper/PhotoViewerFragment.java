package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One gallery page: an asset photo with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    private PhotoViewerConfig config;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, PhotoViewerConfig config) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.config = config;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page restored by the pager was not made through newInstance.
        if (config == null) {
            config = PhotoViewerConfig.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);

        ImageView photo = view.findViewById(R.id.photo);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH)))
                .into(photo);
        // A long press on the photo opens the screen's context menu.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    /**
     * Shows or hides the caption panel, fading it over the configured time when animate is set.
     * The state is kept in the arguments, so a page made or restored later shows it too.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionPanel == null) {
            return;
        }
        if (animate) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(config.getCaptionFadeDuration());
            captionPanel.startAnimation(fade);
        }
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
