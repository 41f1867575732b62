package com.quamemex.screencap.Utils;

import java.nio.ByteOrder;

public class Define {
    public static final int REQUEST_STATE_DEFAULT = -1;
    public static final int REQUEST_STATE_OK = 0;
    public static final int REQUEST_STATE_CANCELED = 1;

    /**
     * This is a non-final static, so changing it affects every user in the process.
     */
    static public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Picker labels; the saved choice is an index into these, 1 by default.
     */
    public static final String[] RESOLUTIONS = {"800x480", "1280x720", "1920x1080"};
    public static final String[] FRAME_RATES = {"20fps", "30fps", "60fps"};

}
