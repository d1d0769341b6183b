/*
 * Starts video playback for a pager item on click. It hides the still images, gives the gallery a
 * new MediaPlayer, and shows and sizes the TextureView. If the surface is ready it plays at once;
 * otherwise PlaybackSurfaceListener starts playback when the surface arrives. The video Uri is
 * read from the image's R.id.implay tag. If the controls are showing, it also hides the side
 * panels and resets the thumbnail button for the current mode.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

class PlaybackClickListener implements View.OnClickListener {
    final PhotogalleryView.GalleryPagerAdapter pager;
    final ImageView image;
    final TextureView texture;

    PlaybackClickListener(PhotogalleryView.GalleryPagerAdapter pager, ImageView image, TextureView texture) {
        this.pager = pager;
        this.image = image;
        this.texture = texture;
    }

    @Override
    public void onClick(View view) {
        this.image.setVisibility(View.INVISIBLE);
        this.pager.gallery.fullImageView.setVisibility(View.INVISIBLE);
        this.pager.gallery.imageView2.setVisibility(View.INVISIBLE);
        // The new player is stored on the gallery before playVideo runs, on either route.
        this.pager.gallery.mediaPlayer = new MediaPlayer();
        this.texture.setVisibility(View.VISIBLE);
        this.texture.setOnTouchListener(this.pager.gallery.gestureListener);
        this.pager.fitTexture(this.texture);
        // An available texture plays with a null SurfaceTexture; otherwise the listener passes the
        // real one later.
        if (this.texture.isAvailable()) {
            this.pager.gallery.playVideo(this.texture, null, (Uri) this.image.getTag(R.id.implay));
        } else {
            this.texture.setSurfaceTextureListener(new PlaybackSurfaceListener(this));
        }
        // listMode is a Boolean that is unboxed below, so it must not be null here.
        if (this.pager.gallery.controlsLayout.getVisibility() == View.VISIBLE) {
            this.pager.gallery.findViewById(R.id.rl100).setVisibility(View.GONE);
            this.pager.gallery.findViewById(R.id.rl102).setVisibility(View.GONE);
            if (!this.pager.gallery.fourPerPage && !this.pager.gallery.listMode.booleanValue()) {

            }
            if (this.pager.gallery.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.pager.gallery.findViewById(R.id.rl101).setVisibility(View.INVISIBLE);
            }
            // Icon order: no-thumb mode wins, then four-per-page gets the six-thumb icon, list
            // mode gets the three-lines icon, and the default is the four-thumb icon.
            if (this.pager.gallery.noThumbMode) {
                this.pager.gallery.thumbButton.setImageResource(R.drawable.nothumbwhite);
            } else if (this.pager.gallery.fourPerPage) {
                this.pager.gallery.thumbButton.setImageResource(R.drawable.thumb6white);
            } else if (this.pager.gallery.listMode) {
                this.pager.gallery.thumbButton.setImageResource(R.drawable.threelines);
            } else {
                this.pager.gallery.thumbButton.setImageResource(R.drawable.thumb4white);
            }
            this.pager.gallery.thumbButton.setOnTouchListener(this.pager.gallery.thumbTouchListener);
        }
    }
}
