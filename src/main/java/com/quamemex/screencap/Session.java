/*
 * Base for one side of a message session that sends commands through `ScreencapManager` and
 * handles the connect and disconnect handshake before passing messages on to a subclass. Each
 * outgoing `AMessage` carries this session's id, a command code, this side's random fingerprint
 * and the payload length. `connect` sends `CMD_CONNECT`. The receiver resets, records the sender's
 * fingerprint as its peer and replies `CMD_ACK_SUC`. The sender then records the replier's
 * fingerprint and calls `onConnectSuc`. `onMsgBase` is the entry point for incoming messages: it
 * handles the base commands first and forwards everything except connect acks to `onMsg`.
 */
package com.quamemex.screencap;

import com.quamemex.screencap.Utils.Logger;

abstract  public class Session {
    /**
     * Built from `Session.class`, so subclasses log under the base class name too.
     */
    private static final String TAG = Session.class.getName();

    /**
     * Every outgoing message is handed to this manager's `SendAMessage`.
     */
    public ScreencapManager context_ ;



    /**
     * Stays `SESSION_INVALID` (0) unless a subclass or caller sets `sessionid`; the value is
     * copied into every outgoing message.
     */
    public static final int SESSION_INVALID = 0;
    public static final int SESSION_MAIN = 1;
    public static final int SESSION_SCREENCAP = 2;
    public static final int SESSION_TOUCH = 3;



    public static final int CMD_CONNECT = 0;
    public static final int CMD_DISCONNECT =1;
    public static final int CMD_ACK_SUC =2;
    public static final int CMD_ACK_FAIL =3;

    public static final int CMD_MAX =100;







    /**
     * Gives an empty string for any code other than the four base commands, so a subclass command
     * logs as "command=" with nothing after it.
     */
    protected String strCmd(int cmd)
    {
        String str="";
        switch (cmd)
        {
            case CMD_CONNECT:
                str="CMD_CONNECT" ;
                break;
            case CMD_DISCONNECT:
                str="CMD_DISCONNECT" ;
                break;
            case CMD_ACK_SUC:
                str="CMD_ACK_SUC" ;
                break;
            case CMD_ACK_FAIL:
                str="CMD_ACK_FAIL" ;
                break;
        }

        return str;
    }

    /**
     * Random fingerprints fall in 0..9999, so -1 cannot clash with a real one.
     */
    public static final int FINGER_PRINT_INVALID = -1;

    public int sessionid ;
    /**
     * Stamped on every message sent; the peer matches it to accept our `CMD_DISCONNECT`.
     */
    public int local_finger_print;
    /**
     * Fingerprint of the currently accepted peer, or `FINGER_PRINT_INVALID` when no peer is
     * recorded.
     */
    public int remote_finger_print ;



    Session(ScreencapManager context)
    {
        context_ = context;
        sessionid = SESSION_INVALID;
        generate_newLocalFingerPrint();
        remote_finger_print = FINGER_PRINT_INVALID;
    }

    protected void generate_newLocalFingerPrint()
    {
        // `Math.random()` is in [0,1), so the result is 0..9999; for example, 0.12345 becomes
        // 1234.
        local_finger_print = (int)(Math.random()*10000);
    }

    /**
     * `_size` is stored as `data_length` apart from `payload`, so a null payload with size 0 is
     * how a bare command is sent.
     */
    public void SendMsg(int cmd, byte[] payload,  int _size)
    {
        AMessage MSG = new  AMessage();
        MSG.sessionid = sessionid;
        MSG.command = cmd;
        MSG.local_finger_print = local_finger_print;

        MSG.data_length =_size;
        context_.SendAMessage(MSG, payload);

    }

    public void SendMsg(int cmd, byte[] payload){
        // `payload` must not be null here, because its length is read.
        SendMsg(cmd, payload, payload.length);
    }


    public void SendMsg(int cmd)
    {
        SendMsg(cmd, null, 0);
    }




    public void connect()
    {
        SendMsg(CMD_CONNECT);
    }

    public void ackSuc(int cmd)
    {
        // The ack payload is the acknowledged command as packed by `AckCmd`, which the peer tests
        // with `AckCmd.isCommand`.
        SendMsg(CMD_ACK_SUC, AckCmd.pack(cmd));
    }


    /**
     * The payload is the packed command followed by the text's bytes in the default charset. For
     * example, a 4-byte packed command plus "busy" gives 8 bytes, with the text starting at offset
     * 4. `_wolds` must not be null.
     */
    public void ackFail(int cmd, String _wolds)
    {
        byte[] cmdToTell = AckCmd.pack(cmd);
        byte[] ackFailData = new byte[cmdToTell.length + _wolds.getBytes().length];
        System.arraycopy(cmdToTell, 0, ackFailData, 0, cmdToTell.length);
        System.arraycopy(_wolds.getBytes(), 0, ackFailData, cmdToTell.length, _wolds.getBytes().length);
        SendMsg(CMD_ACK_FAIL, ackFailData);

    }


    public void onMsgBase(AMessage _msg, byte[] _payload)
    {

        Logger.d(TAG+",onMsgBase: command="+strCmd(_msg.command) );
        switch (_msg.command)
        {
            case CMD_CONNECT:
                // A `CONNECT` while a peer is already recorded means a reconnect. `DISCONNECT`
                // goes out first, still stamped with the old fingerprint that the old peer
                // recognises, and only then is a new fingerprint drawn.
                if (FINGER_PRINT_INVALID != remote_finger_print)
                {
                    //first disconnect
                    SendMsg(CMD_DISCONNECT);
                    generate_newLocalFingerPrint();
                }
                onReset();
                // Recorded after `onReset`, so the reset hook still sees the previous peer's
                // fingerprint.
                remote_finger_print = _msg.local_finger_print;
                ackSuc(CMD_CONNECT);
                break;
            case CMD_DISCONNECT:
                // `DISCONNECT` is honoured only from the recorded peer; one carrying a stale
                // fingerprint is ignored.
                if(_msg.local_finger_print == remote_finger_print){
                    onStop();
                }
                break;
            case CMD_ACK_SUC:
                // Only an ack of `CONNECT` is consumed here, and the `return` keeps it from
                // `onMsg`; acks of other commands fall through.
                if (AckCmd.isCommand(CMD_CONNECT, _payload)) {
                    remote_finger_print = _msg.local_finger_print;
                    onConnectSuc();
                    return;
                }
                break;
            case CMD_ACK_FAIL:
                if (AckCmd.isCommand(CMD_CONNECT, _payload)) {
                    remote_finger_print = FINGER_PRINT_INVALID;
                    onConnectFail();
                    return;
                }
                break;
        }

        // Reached for `CONNECT`, `DISCONNECT`, non-connect acks and every other command.
        onMsg(_msg, _payload);
    }

     /**
      * Package-private, so only classes in this package can implement it.
      */
     abstract void onMsg(AMessage _msg, byte[] _payload) ;


    /**
     * The hooks in this class only log, so subclasses override them to act.
     */
    public void onConnectFail() {
        Logger.e(TAG+",onConnectFail!");
    }
    public void onConnectSuc() {
        Logger.v(TAG+",onConnectSuc!");

    }

    public void onReset() {
        Logger.v(TAG, "onReset!");
    }

    public void onStop() {
        Logger.v(TAG+",onStop!");
    }

    public void onStart() {
        Logger.v(TAG+",onStart!");
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
