/*
 * Builds its views in code, stacking a full-size video, a hidden end card and a close button in
 * one frame. Player and tap events become broadcasts carrying the identifier from the starting
 * intent. The order is AD_SHOW on create, AD_PLAY_START once prepared, then AD_COMPLETE and
 * AD_PLAY_END at the end, followed by the end card. Taps send AD_CLICK and the close button sends
 * AD_CLOSE; a playback error sends AD_PLAY_FAILED with its reason and closes the screen.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sigmob.sdk.base.common.AdTrackEvent;

/**
 * The ad screen: plays the video, then shows the end card, and reports each event to the player
 * by a broadcast tagged with its identifier.
 */
public class AdActivity extends Activity {
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_END_CARD = "endCard";
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_REASON = "reason";

    /**
     * Package-private so code in the same package can reach the views and their listeners.
     */
    VideoView videoView;
    WebView endCardView;
    Button closeButton;
    /**
     * Set only by completion. The close button reads it, so AD_PLAY_END is sent either by
     * completion or by an early close, never by both.
     */
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        endCardView = new WebView(this);
        endCardView.setVisibility(View.GONE);
        closeButton = new Button(this);
        closeButton.setText("Close");
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(endCardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(AdTrackEvent.AD_CLICK, null);
            }
        };
        videoView.setOnClickListener(clickListener);
        endCardView.setOnClickListener(clickListener);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                send(AdTrackEvent.AD_PLAY_START, null);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                completed = true;
                send(AdTrackEvent.AD_COMPLETE, null);
                send(AdTrackEvent.AD_PLAY_END, null);
                videoView.setVisibility(View.GONE);
                endCardView.setVisibility(View.VISIBLE);
                endCardView.loadUrl(getIntent().getStringExtra(EXTRA_END_CARD));
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                send(AdTrackEvent.AD_PLAY_FAILED, "video error " + what + "/" + extra);
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An early close sends AD_SKIP and AD_PLAY_END first, so listeners see a play end
                // on both paths.
                if (!completed) {
                    send(AdTrackEvent.AD_SKIP, null);
                    send(AdTrackEvent.AD_PLAY_END, null);
                }
                send(AdTrackEvent.AD_CLOSE, null);
                finish();
            }
        });
        // The path is a local file or a URL, as the starting intent chose. AD_SHOW is sent last,
        // after every listener is in place.
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_VIDEO));
        send(AdTrackEvent.AD_SHOW, null);
    }

    private void send(AdTrackEvent event, String reason) {
        // setPackage keeps the broadcast inside this app. A missing identifier extra sends 0,
        // which AdPlayer accepts only when its own identifier is 0.
        sendBroadcast(new Intent(AdPlayer.ACTION_AD_EVENT)
                .setPackage(getPackageName())
                .putExtra(AdPlayer.EXTRA_IDENTIFIER, getIntent().getLongExtra(AdPlayer.EXTRA_IDENTIFIER, 0))
                .putExtra(EXTRA_EVENT, event.name())
                .putExtra(EXTRA_REASON, reason));
    }
}
