package tv.danmaku.ijk.media.player.pragma;

/** Stand-in for ijkplayer's flag holder, which no registry here serves. */
public class Pragma {
    public static boolean ENABLE_VERBOSE = true;
}
