package nl.pelnevik.api.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.logging;

/**
 * Sends one request string to the configured server over TCP and parses the framed reply into
 * p2000Message objects keyed by SPI. Each instance runs only one request at a time.
 */
public class tcpClient {

    /**
     * static settings
     */
    private static int tcpTimeout = 10000;
    private static boolean LOGGING = true; // enables debug logging
    private static String TAG = "TCPCLIENT"; // the logging tag
    /**
     * class variables
     */
    private boolean isRunning = false; // true when running
    private Context myContext = null;  // the current context
    private tcpEvents raiseEvent = null; // the class to fire on when task completed
    private logging myLogging = null;
    /**
     * Constructor
     *
     * @param _myContext     the current context
     * @param _raiseCallback the implementation that should be raised when task completed
     */
    public tcpClient(Context _myContext, tcpEvents _raiseCallback) {
        // The callback is used without null checks, so it must not be null.
        raiseEvent = _raiseCallback;
        myContext = _myContext;
        myLogging = new logging(LOGGING,false,myContext,TAG);
    }

    /**
     * The request that will be send to the server
     *
     * @param _myRequestString the request string
     */
    public void tcpRequest(String _myRequestString) {

        // cant do another tcp request if current request haven't be done
        if (isRunning) {
            raiseEvent.onError(64,"TCP request rejected (allready running");
        } else {
            // lets start the request
            isRunning = true;
            // A new task is made for each request, since an AsyncTask instance can be executed
            // only once.
            new doTcpRequest().execute(_myRequestString);
        }

    }

    // an enumerator used by the tcpclient state parser
    private enum RECEIVESTATE {WAITING, RECEIVING, ENDING};

    // the interface
    public interface tcpEvents {
        // tcp client callbacks
        public void onMessages(TreeMap<Long, p2000Message> _messageSet);

        public void onNACK();

        /**
         * Error 64 is raised on the caller's thread, and errors 40, 60, 61 and 63 from the task
         * come on the background thread. onMessages, onNACK and error 62 come on the UI thread.
         */
        public void onError(final int code, final String message);

    }
    /**
     * The TCP client class for sending p2000 request messages
     */
    private class doTcpRequest extends AsyncTask<String, Void, TreeMap<Long, p2000Message>> {

        // variables
        private Socket tcpSocket = new Socket();
        private boolean isMessage = true; // indicates if we have a message or a capcode
        private boolean buffering = true; // indicates if we are buffering
        private int item = 0;  // the field currently being parsed
        private p2000Message currentMessage = null; // the current p2000 message
        private capcode myCapcode = null; // a capcode object for our stored capcode
        private String _CPI = ""; // the current CPI value
        private TreeMap<Long, p2000Message> messageSet = null; // the result set of p2000 message
        private customBuffer custByteBuffer = null; // the buffer collecting field bytes
        private boolean parsingBlob = false;
        private int parsedBlobCount = 0;


        @Override
        protected TreeMap<Long, p2000Message> doInBackground(String... params) {

            byte buf[] = null;
            List<Byte> byteBuffer = new ArrayList<Byte>();
            RECEIVESTATE receiveState = RECEIVESTATE.WAITING;
            boolean stop = false;
            boolean blobRead = false;
            int blobReadCount = 0;

            int bytes = 0;

            try {

                // open a new socket and create in and output streams
                tcpSocket.setSoTimeout(tcpTimeout);
                // Connect and each read share the 10 s timeout. A connect failure is caught below
                // and ends as onNACK plus error 62.
                tcpSocket.connect(new InetSocketAddress(defaultSettings.serverAddress, defaultSettings.tcpPort), tcpTimeout);
                OutputStream outStream = tcpSocket.getOutputStream();
                InputStream instream = tcpSocket.getInputStream();

                // counts the polling loops
                int cnt = 0;

                // here we try to write the message to the output stream.
                // Raise error on IOException and stop.
                try {
                    // sending request to server
                    outStream.write(params[0].getBytes());
                    outStream.flush();

                } catch (IOException e) {

                    // A failed write skips polling. The empty set then gives onNACK and error 62
                    // after this error 63.
                    stop = true;
                    raiseEvent.onError(63, "IOException caucht. (TCP client)" + e.getMessage());

                }

                // a variable for the state of our "sleep" action
                int sleep = 50;

                // lets wait for a data answer from the server and parse it. Polling stops after
                // 10 loops or when the end of the data has been received
                while (!stop && cnt < 10) {
                    // sleep our thread giving the data some time to arrive
                    sleep(sleep);
                    // counts the loops made by parser so far
                    cnt++;
                    // check the available data
                    bytes = instream.available();
                    // if we have data lets read it
                    if (bytes > 0) {
                        // shorten sleep as we have got some data
                        sleep = 5;
                        // Polling is capped at 10 loops. They are 50 ms apart until data first
                        // arrives and 5 ms after that, so a server silent for about 500 ms after
                        // the request gives an empty result. Data arriving later is never read.
                        buf = new byte[bytes];
                        instream.read(buf, 0, bytes);
                        chunk:
                        for (byte value : buf) {
                            // The 13 bytes after a 30 are blob data and skip the framing rules, so
                            // a blob byte equal to 0, 1, 2, 13 or 42 does not end or restart a
                            // frame. This count must stay equal to the 13 in bufferBlob.
                            if (blobRead) {
                                if (blobReadCount < 13) {
                                    parseByte(value);
                                    byteBuffer.add(value);
                                    blobReadCount++;
                                    continue;
                                } else {
                                    blobReadCount = 0;
                                    blobRead = false;
                                }
                            }

                            // A 42 or 0 drops the rest of this chunk, and polling goes on with the
                            // next read.
                            if ((value == 42) || (value == 0)) {
                                break;
                            }

                            // A 1 starts or restarts a frame from any state.
                            if (value == 1) {
                                receiveState = RECEIVESTATE.RECEIVING;
                            } else if (value == 13) {
                                // A 13 is only allowed inside a frame, where it is dropped without
                                // reaching the parser.
                                if (receiveState != RECEIVESTATE.RECEIVING) {
                                    raiseEvent.onError(60, "Illegal byte order in TCP data");
                                    stop = true;
                                    byteBuffer = null;
                                    break;
                                }
                            } else {
                                switch (receiveState) {
                                    case RECEIVING:
                                        if (value == 30) {
                                            blobRead = true;
                                            parseByte(value);
                                            byteBuffer.add(value);
                                            break;
                                        }
                                        // A 2 ends the frame body, and only a 3 may follow it.
                                        if (value == 2) {
                                            receiveState = RECEIVESTATE.ENDING;
                                            break;
                                        }
                                        parseByte(value);
                                        byteBuffer.add(value);
                                        break;

                                    case ENDING:
                                        // stop ends polling, but the rest of the current chunk is
                                        // still processed.
                                        if (value == 3) {
                                            stop = true;
                                            receiveState = RECEIVESTATE.WAITING;
                                            break;
                                        } else {
                                            raiseEvent.onError(61, "Illegal state order in TCP data");
                                            stop = true;
                                            byteBuffer = null;
                                            // Like error 60, this drops the rest of the chunk.
                                            break chunk;
                                        }
                                    default:
                                        raiseEvent.onError(63, "Should not happen ..... cnt = " + cnt + " c= " + value + " char = " + value);
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Whatever was stored before a framing error or IOException is returned, so those
            // messages still reach onMessages.
            return messageSet;
        }

        /*
        Waits his time
         */
        protected void sleep(long sleep) {
            try {
                Thread.sleep(sleep, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * reset our parser
         */
        @Override
        protected void onPreExecute() {

            // reset the parser
            myLogging.log("parser clear on PreExecute");
            item = 0;
            isMessage = true;
            currentMessage = null;
            messageSet = new TreeMap<Long, p2000Message>();
            // The field buffer holds 20000 bytes, and put() silently drops any bytes past that.
            custByteBuffer = new customBuffer(20000);
            parsingBlob = false;
            parsedBlobCount = 0;
        }

        @Override
        protected void onPostExecute(TreeMap<Long, p2000Message> result) {

            myLogging.log("task ready");
            // isRunning is cleared before the callbacks, so a callback may start the next request.
            isRunning = false;

            // close the current socket
            if (tcpSocket != null) {
                if (tcpSocket.isConnected()) {
                    try {
                        tcpSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An empty set covers connect, write and framing failures that stored no message.
            // onNACK is always raised before error 62.
            if ((result == null) || (result.isEmpty())) {

                // show error
                myLogging.log("ONNACK");
                raiseEvent.onNACK();
                String e = "empty";
                if (result == null)
                    e = "null";
                raiseEvent.onError(62, "TCP client returned nothing: " + e);

            } else {

                // everything ok, lets send the message to the implementation class
                raiseEvent.onMessages(result);

            }
        }

        /**
         * Here we parse a byte. While blob data is being read the byte goes to the blob buffer.
         *
         * @param myByte the byte de parse
         */
        private void parseByte(byte myByte) {

            // if current byte is start of blob data start buffer for blob data

            if (parsingBlob) {
                // While parsingBlob is set, every byte goes to the blob, including 29, 30 and 31.
                bufferBlob(myByte);
            } else {

                // look with what kind of byte we are dealing
                if (myByte == 30) {
                    // start of blob - bufferBlob true
                    parsingBlob = true;
                    // if we don't read a message then we must be reading a CPI
                    // here we create a new capcode object
                    if (!isMessage) {
                        // A 30 while capcodes are being read closes the last capcode of the
                        // current message before the next blob starts.
                        myCapcode = new capcode(_CPI, custByteBuffer.getString());
                        // set current message capcode to created capcode
                        currentMessage.setCapcode(myCapcode);
                        // reset current CPI value
                        _CPI = "";
                    }
                    // next items will be message items
                    isMessage = true;
                    // reset number of items
                    item = 0;
                } else if (myByte == 29) {
                    // @ startstate legal when reading a message
                    if (isMessage) {
                        // here we store message
                        currentMessage.setUNT(custByteBuffer.getString());

                    } else {
                        // here we create a new capcode object
                        myCapcode = new capcode(_CPI, custByteBuffer.getString());
                        // set current message capcode to created capcode
                        currentMessage.setCapcode(myCapcode);
                        // reset current CPI value
                        _CPI = "";
                    }
                    // no more message fields (next field is a CPI)
                    isMessage = false;

                    // let us use item as a sort of state value. The next item
                    // will be a CPI object
                    item = 6;
                } else if (myByte == 31) {
                    switchItems();
                } else {
                    // due the byte not being one indicating its a special message we must
                    // be reading in a text field. to buffer the field.
                    bufferText(myByte);
                }
            }

        }

        /**
         * Write the byte to our buffer only if we are allowed to do it
         * the parser can have different statements telling if we enabled
         * the buffer or no
         *
         * @param myByte the current byte
         */
        private void bufferText(byte myByte) {
            if ((myByte <= 25) && (myByte >= 127)) {
                // Received data is not that what we expected .....
                raiseEvent.onError(40, "Not well formatted data (@item) ");
            } else {
                // Text from < to > is dropped together with both brackets, so "a<b>c" buffers
                // "ac". The order matters: < turns buffering off before the put, and > turns it on
                // after it.
                if (myByte == 60) {
                    // do not buffer until our byte is a >
                    buffering = false;
                }
                if (buffering) {
                    custByteBuffer.put(myByte);
                }

                if (myByte == 62) {
                    // start buffering if our byte is a >
                    buffering = true;
                }
            }
        }

        private void bufferBlob(byte myByte) {
            // This runs in step with the 13-byte skip in doInBackground. Bytes 1 to 13 after the
            // 30 are buffered, and the next byte that reaches parseByte closes the blob.
            if (parsedBlobCount < 13) {
                custByteBuffer.put(myByte);
                parsedBlobCount++;
            } else {
                int blobLen = custByteBuffer.getPosition();
                // The message is built from everything buffered so far. copy() rewinds the buffer,
                // so the closing byte put next lands at position 0 as the start of the next field.
                currentMessage = new p2000Message(custByteBuffer.copy(0, blobLen));
                custByteBuffer.put(myByte);
                parsedBlobCount = 0;
                parsingBlob = false;
                switchItems();
            }
        }

        /**
         * choses the right field for the data we have
         */
        private void switchItems() {
            switch (item) {
                case 0:
                    // After a blob, item is 0 and currentMessage is already the new message, so it
                    // is stored here at once under its SPI and later fields are set on the same
                    // object. A later message with the same SPI replaces it in the map.
                    if (currentMessage != null) {
                        // store current message
                        messageSet.put(currentMessage.getSPI(), currentMessage);
                    }
                    item = 1;
                    break;
                case 1:
                    // The first two fields are discarded. LAT and LON are always set to 0.0 and
                    // the buffer is only rewound.
                    custByteBuffer.reAllocate();
                    currentMessage.setLAT(0.0);
                    item = 2;
                    break;
                case 2:
                    custByteBuffer.reAllocate();
                    currentMessage.setLON(0.0);
                    item = 3;
                    break;
                case 3:
                    currentMessage.setHNT(custByteBuffer.getString());
                    item = 4;
                    break;
                case 4:
                    currentMessage.setCTY(custByteBuffer.getString());
                    item = 5;
                    break;
                case 5:
                    currentMessage.setSTR(custByteBuffer.getString());
                    item = 6;
                    break;
                case 6:
                    // Item stays 6, so each further 31 before the next 29 or 30 overwrites the
                    // CPI. A capcode is only created at a 29 or 30.
                    _CPI = custByteBuffer.getString();
                    break;
                default:
                    raiseEvent.onError(40, "Not well formatted data (@item) ");
                    break;
            }
        }

        /**
         * custom byte buffer based on basic bytebuffer
         */
        class customBuffer {
            /**
             * variables for our custom byte buffer class
             */
            private int currentPosition; // at which position we are reading
            private int allocated; // how many bytes we reserve
            private byte[] myByteBuffer; // our buffer
            /**
             * constructor
             *
             * @param _allocated the allocated buffer size
             */
            public customBuffer(int _allocated) {
                // store allocations size
                allocated = _allocated;
                // reserve our buffer
                myByteBuffer = new byte[allocated];
                // reset all vars
                reAllocate();
            }

            /***
             * reset the reading state
             */
            public void reAllocate() {
                // This only rewinds the position. Old bytes stay in the array but are never read
                // past it.
                currentPosition = 0;
            }

            /**
             * get current position in the buffer
             * @return current position
             */
            public int getPosition() {
                return currentPosition;
            }

            /**
             * Get a copy of a piece of the buffer
             * @param startPosition the copy start position
             * @param length the length of copy data
             * @return returns a copy of current buffer
             */
            public byte [] copy(int startPosition, int length) {
                byte [] myCopy = new byte[length];
                System.arraycopy(myByteBuffer,startPosition,myCopy,0,length);
                // copy() also rewinds, so the next field starts at position 0.
                reAllocate();
                return myCopy;
            }

            /**
             * puts a byte to our buffer and advances buffer position
             *
             * @param _myByte the byte to be pushed onto our buffer
             */
            public void put(byte _myByte) {
                // A full buffer drops bytes silently, which cuts the field at the buffer size.
                if (currentPosition >= myByteBuffer.length) {
                    // buffer full, the byte does not fit
                    return;
                }
                myByteBuffer[currentPosition] = _myByte;
                currentPosition++;
            }

            /**
             * get a string from the buffer
             *
             * @return myByteBuffer channged to String
             */
            public String getString() {
                String result = convertToString();
                reAllocate();
                return result;

            }

            /**
             * converts the byte buffer to a string object UTF-8
             *
             * @return UTF-8 string object
             */
            private String convertToString() {
                byte[] newByteBuffer = Arrays.copyOf(myByteBuffer, currentPosition);
                String result = null;
                try {
                    // Java always supports UTF-8, so the catch is never taken and the result is
                    // not null.
                    result = new String(newByteBuffer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                return result;

            }
        }
    }

}
