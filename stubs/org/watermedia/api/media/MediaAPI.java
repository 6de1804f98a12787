// Stand-in for WaterMedia's MediaAPI: makes MRLs and players; the GL and AL engines are empty tokens here.
package org.watermedia.api.media;

import java.net.URI;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.watermedia.api.media.players.MediaPlayer;

public final class MediaAPI {
    public record GLEngine(Thread thread, Executor executor) {
    }

    public record ALEngine() {
    }

    private MediaAPI() {
    }

    public static MRL mrl(URI uri) {
        return new MRL(uri);
    }

    // Returns null unless the MRL is LOADED. The engines are built once and ignored: no GPU or sound here.
    public static MediaPlayer createPlayer(MRL mrl, Supplier<GLEngine> gl, Supplier<ALEngine> al) {
        if (mrl == null || mrl.status() != MRL.Status.LOADED) return null;
        if (gl != null) gl.get();
        if (al != null) al.get();
        return new MediaPlayer(mrl.uri());
    }

    public static GLEngine glEngine(Thread thread, Executor executor) {
        return new GLEngine(thread, executor);
    }

    public static ALEngine alEngine() {
        return new ALEngine();
    }
}
