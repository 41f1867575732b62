/*
 * A `Session` that ignores every forwarded message and replaces `onStop` with nothing, dropping
 * even the base class's log line.
 */
package com.quamemex.screencap;

public class TouchSession extends  Session {
    TouchSession(ScreencapManager context)
    {
        super(context);
    }

    @Override
    void onMsg(AMessage _msg, byte[] _payload) {

    }

    @Override
    public void onStop()
    {
        //  do nothing
    }

}
