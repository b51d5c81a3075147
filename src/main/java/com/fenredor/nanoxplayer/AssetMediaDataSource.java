package com.fenredor.nanoxplayer;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Adapts an app asset to the player's data-source interface, serving each read from the one open
 * asset stream.
 */
public class AssetMediaDataSource implements IMediaDataSource {
    private final AssetManager.AssetInputStream mInputStream;

    public AssetMediaDataSource(Context context, String assetName) throws IOException {
        this.mInputStream = (AssetManager.AssetInputStream) context.getAssets().open(assetName, AssetManager.ACCESS_RANDOM);
    }

    // Random access is emulated by rewinding the asset stream and skipping forward.
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Each read restarts from the asset start, so a read at position costs a skip of that length.
        this.mInputStream.reset();
        this.mInputStream.skip(position);
        return this.mInputStream.read(buffer, offset, size);
    }

    public long getSize() throws IOException {
        // available() after a rewind is used as the asset's total length.
        this.mInputStream.reset();
        return (long) this.mInputStream.available();
    }

    public void close() throws IOException {
        AssetManager.AssetInputStream assetInputStream = this.mInputStream;
        if (assetInputStream != null) {
            assetInputStream.close();
        }
    }
}
