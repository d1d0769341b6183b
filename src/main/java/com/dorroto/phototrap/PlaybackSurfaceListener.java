/*
 * Waits for the TextureView's surface and then starts playback. The SurfaceTexture is stored on
 * the gallery and passed to playVideo with the texture and the Uri from the clicked image's
 * R.id.implay tag.
 */
package com.dorroto.phototrap;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;

class PlaybackSurfaceListener implements TextureView.SurfaceTextureListener {
    final PlaybackClickListener click;

    PlaybackSurfaceListener(PlaybackClickListener clickListener) {
        this.click = clickListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.click.pager.gallery.surfaceTexture = surfaceTexture;
        this.click.pager.gallery.playVideo(this.click.texture, surfaceTexture, (Uri) this.click.image.getTag(R.id.implay));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
