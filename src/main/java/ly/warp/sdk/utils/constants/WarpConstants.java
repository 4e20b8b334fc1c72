package ly.warp.sdk.utils.constants;

public class WarpConstants {

    public static final boolean DEBUG = false;
}
