/*
 * Loads a browser page into a ContentWriter from one of two inputs. parseDocument runs a text
 * markup stream through a WmlPageBuilder after guessing its character encoding from the first
 * bytes. processMessages reads a binary stream of typed messages and hands each page body to
 * parseWml, which decodes the compact token format read by readToken and drives the renderer call
 * by call. Both paths share the input and source streams, the renderer, the deck configuration and
 * pageState, which is updated for progress, status and follow-up navigation. release, shutdown and
 * cancel each close the renderer, and release and shutdown also close the streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WmlDocumentLoader {
    /**
     * Deck configuration: supplies base URL, screen height, mode and the size threshold for an
     * early redraw, and receives naviLinks and lastMessage.
     */
    private BrowserConfig deck = null;
    /**
     * Stream that message types, token bytes and attribute values are read from; processMessages
     * and parseWml may replace it with a DataInputStream over a length-limited BufferedSource, and
     * parseWml switches back to one over source when a restarted page ends.
     */
    private java.io.DataInputStream input = null;
    /**
     * Underlying buffered stream; its position drives progress reports and lets a failed image
     * read skip to the end of that image's data.
     */
    private BufferedSource source = null;
    /**
     * Receives text, links, fields, images and layout calls; stays null if ContentWriter.open
     * threw in the constructor, and is set to null once closed.
     */
    public ContentWriter renderer = null;

    /**
     * Set from each page message; passed to setSize, used as the byte limit of a restarted page's
     * BufferedSource, and reported as the total in parseWml progress.
     */
    private int width = 1;
    /**
     * Running sum of image data lengths, starting at 1, used with chunkCount for the image
     * progress estimate.
     */
    private int bytesRead = 1;
    /**
     * Starts at 1, replaced by deck.screenHeight when that is positive and then by each page
     * message; it scales the image progress estimate.
     */
    private int height = 1;
    /**
     * Number of image messages seen; it is incremented before the division in the progress
     * estimate, so it is at least 1 there.
     */
    private int chunkCount = 0;
    /**
     * Canvas used for memory checks, opening external URLs and the font size; nulled by release.
     */
    BrowserCanvas host = null;
    private Display2 display = null;
    /**
     * Connection state set by the caller; parseDocument reads its cardName, so it must be assigned
     * before that call.
     */
    public Connection pageState = null;
    /**
     * Value of the last dwurl setting; a later dwcookie setting opens it through the host.
     */
    private String downloadUrl = null;
    /**
     * Builder of the text parse in progress, kept so release can free it; parseDocument releases
     * and clears it in its finally block.
     */
    private WmlPageBuilder parseContext = null;
    /**
     * Created when a 40002 or 40003 message arrives and cleared by release.
     */
    private Hashtable variables = null;

    /**
     * Bits tested with Utils.hasFlag: bit 1 suppresses renderer.finish calls and changes the last
     * setSize argument, bit 2 makes an opening token 26 call finish with (byte)1.
     */
    private int flags = 0;

    /**
     * Creates a loader with no flags set.
     */
    public WmlDocumentLoader(BrowserCanvas host, Display2 display, BrowserConfig deck, java.io.DataInputStream input, BufferedSource source) {
        this(host, display, deck, input, source, 0);
    }

    /**
     * Stores the collaborators and opens the renderer for the deck; an exception from
     * ContentWriter.open is swallowed and renderer then stays null.
     */
    public WmlDocumentLoader(BrowserCanvas host, Display2 display, BrowserConfig deck, java.io.DataInputStream input, BufferedSource source, int flags) {
        this.deck = deck;
        this.input = input;
        this.source = source;
        this.host = host;
        this.display = display;
        this.flags = flags;
        try {
            renderer = ContentWriter.open(this.deck);
        } catch (Exception e) {
        }
    }

    /**
     * Frees the builder, renderer, variables and both streams and drops host, display and deck;
     * afterwards the loader cannot parse, because deck and renderer are null.
     */
    public final void release() {
        if (parseContext != null) {
            parseContext.release();
            parseContext = null;
        }

        display = null;
        host = null;

        if (renderer != null) {
            renderer.close();
            renderer = null;
        }

        deck = null;

        if (variables != null) {
            variables.clear();
        }

        variables = null;
        downloadUrl = null;
        closeStreams();
    }

    /**
     * Closes input and then source, each in its own try so a failure closing one still lets the
     * other close; a field is nulled only after its close returns.
     */
    private final void closeStreams() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
        }

        try {
            if (source != null) {
                source.close();
                source = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops a load: marks pageState with state 99/3, waits 50 ms, forces a repaint and services it
     * on the host, then closes streams and renderer. display is used without a null check, so it
     * must still be set.
     */
    void shutdown() {
        if (pageState != null) {
            pageState.setState(99, 3);
        }

        Utils.pause(50L);
        // Runs before the renderer is closed below, since setRepaint does nothing once renderer is
        // null.
        setRepaint(true);
        display.markDirty(30);

        if (display.host != null) {
            display.host.serviceRepaints();
        }

        closeStreams();

        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    /**
     * Parses a text deck from source with a new WmlPageBuilder: it reads up to four bytes to guess
     * the encoding, gives the tokenizer either a Reader or the raw byte stream, and runs the
     * builder. The finally block records the page, copies the builder's pending events to
     * deck.naviLinks, schedules navigation and frees the builder. Every path returns -1; an
     * encoding error is rethrown from the inner block and caught by the outer one.
     */
    int parseDocument() {
        WmlPageBuilder builder = new WmlPageBuilder(host, display, pageState, renderer, deck);
        // Stored so that release can free the builder if it is called while parsing.
        parseContext = builder;
        // finishPage later receives this connection back as builder.browser.
        builder.browser = pageState;

        try {
            InputStream inputStream = source;
            String baseUrl = deck.baseUrl;
            String cardName = pageState.cardName;

            // The deck builder gets layout 4 and then style (byte)0. These two calls stay
            // in this order, and the base URL and card name are set between them.
            builder.deckBuilder.setLayout(4);
            builder.baseUrl = baseUrl;
            builder.cardName = cardName;
            builder.pendingVariables = null;
            builder.deckBuilder.setStyle((byte)0);

            try {
                WmlTokenizer tokenizer = builder.tokenizer;
                String url = builder.context.url;
                // Reset so the header bytes read below land at the start of the tokenizer buffer.
                tokenizer.offset = 0;
                tokenizer.count = 0;
                String detectedEncoding = null;

                // The exception is caught by the inner catch, which only rethrows encoding errors,
                // so the method falls through to closing the deck builder and the finally block.
                if (inputStream == null) {
                    throw new IllegalArgumentException();
                }

                int headerWord = 0;
                int byteRead = 0;

                // Reads at most four bytes, packing them big-endian into headerWord and copying
                // each as a char into the buffer; for example bytes 0x12 and 0x34 give headerWord
                // 0x1234 and count 2. If the stream ends sooner, count stays below four and no
                // detection is done.
                while (tokenizer.count < 4 && (byteRead = inputStream.read()) != -1) {
                    headerWord = headerWord << 8 | byteRead;
                    tokenizer.buffer[tokenizer.count++] = (char)byteRead;
                }

                // Guess the encoding from the first four bytes (byte-order mark or XML declaration)
                detect:
                if (tokenizer.count == 4) {
                    // Each case that names an encoding rewrites the buffer to hold only the
                    // characters already decoded from these four bytes, or none, and leaves
                    // through the label so the prefix checks below are skipped.
                    switch (headerWord) {
                        case 1006649088:
                            detectedEncoding = "UTF-16LE";
                            tokenizer.buffer[0] = 60;
                            tokenizer.buffer[1] = 63;
                            tokenizer.count = 2;
                            break detect;
                        case 3932223:
                            detectedEncoding = "UTF-16BE";
                            tokenizer.buffer[0] = 60;
                            tokenizer.buffer[1] = 63;
                            tokenizer.count = 2;
                            break detect;
                        case 60:
                            detectedEncoding = "UTF-32BE";
                            tokenizer.buffer[0] = 60;
                            tokenizer.count = 1;
                            break detect;
                        case 65279:
                            detectedEncoding = "UTF-32BE";
                            tokenizer.count = 0;
                            break detect;
                        case 1006632960:
                            detectedEncoding = "UTF-32LE";
                            tokenizer.buffer[0] = 60;
                            tokenizer.count = 1;
                            break detect;
                        case -131072:
                            detectedEncoding = "UTF-32LE";
                            tokenizer.count = 0;
                            break detect;
                        // For this header, bytes up to and including the first one equal to 62 are
                        // added to the buffer, and that text is searched for an encoding attribute
                        // whose quoted value becomes detectedEncoding. The bytes stay in the
                        // buffer for the tokenizer to read.
                        case 1010792557:
                            while ((byteRead = inputStream.read()) != -1) {
                                tokenizer.buffer[tokenizer.count++] = (char)byteRead;
                                if (byteRead == 62) {
                                    String headerStr = new String(tokenizer.buffer, 0, tokenizer.count);
                                    int encodingStart = headerStr.indexOf("encoding");
                                    if (encodingStart != -1) {
                                        // Scans forward from the attribute name to the first
                                        // single or double quote; the same quote character ends
                                        // the value.
                                        while (headerStr.charAt(encodingStart) != '"' && headerStr.charAt(encodingStart) != '\'') {
                                            encodingStart++;
                                        }
                                        char quote = headerStr.charAt(encodingStart++);
                                        int encodingEnd = headerStr.indexOf(quote, encodingStart);
                                        detectedEncoding = headerStr.substring(encodingStart, encodingEnd);
                                    }
                                    // Only the first byte equal to 62 is examined; the loop ends
                                    // there whether or not an encoding was found.
                                    break;
                                }
                            }
                            // This plain break leaves only the switch, so the prefix checks below
                            // still run on headerWord.
                            break;
                        default:
                            break;
                    }

                    // These checks run only when no case above jumped out of the labelled block,
                    // and each keeps the one character after the prefix: for the big-endian check,
                    // buffer[2] 0x00 and buffer[3] 0x41 give 0x0041; the little-endian check swaps
                    // the two bytes; the UTF-8 check keeps the fourth byte as is.
                    if ((headerWord & 0xFFFF0000) == -16842752) {
                        detectedEncoding = "UTF-16BE";
                        tokenizer.buffer[0] = (char)(tokenizer.buffer[2] << 8 | tokenizer.buffer[3]);
                        tokenizer.count = 1;
                    } else if ((headerWord & 0xFFFF0000) == -131072) {
                        detectedEncoding = "UTF-16LE";
                        tokenizer.buffer[0] = (char)(tokenizer.buffer[3] << 8 | tokenizer.buffer[2]);
                        tokenizer.count = 1;
                    } else if ((headerWord & 0xFFFFFF00) == -272908544) {
                        detectedEncoding = "UTF-8";
                        tokenizer.buffer[0] = tokenizer.buffer[3];
                        tokenizer.count = 1;
                    }
                }

                // Without a detected encoding, Utils.isUtf8 on the builder context's url picks
                // UTF-8; otherwise the value of that url field itself is used as the encoding
                // name.
                if (detectedEncoding == null) {
                    detectedEncoding = Utils.isUtf8(url) ? "UTF-8" : url;
                }

                // The number of header characters to keep is saved, because the tokenizer reset
                // below zeroes count and then restores it from this value.
                int savedCount = tokenizer.count;
                String upper = detectedEncoding;
                String lower = detectedEncoding;

                // The case variants feed the retries below; if conversion throws, both keep the
                // original name.
                try {
                    upper = detectedEncoding.toUpperCase();
                    lower = detectedEncoding.toLowerCase();
                } catch (Exception e) {
                }

                try {
                    // UTF-8 and UTF-16 names are decoded by the tokenizer from raw bytes; any
                    // other name gets an InputStreamReader, which throws
                    // UnsupportedEncodingException for a name the platform does not support.
                    if (!"UTF-8".equals(upper) && !upper.startsWith("UTF-16")) {
                        tokenizer.reader = new InputStreamReader(inputStream, detectedEncoding);
                    } else {
                        tokenizer.byteStream = inputStream;
                    }
                } catch (Exception e) {
                    // On failure the upper-case name is tried if it differs, then the lower-case
                    // name if the upper-case reader was not created and it differs; tried stays
                    // true unless the upper-case attempt succeeded.
                    boolean tried = true;
                    Exception err1 = null;
                    Exception err2 = null;

                    if (upper != null && !detectedEncoding.equals(upper)) {
                        try {
                            tokenizer.reader = new InputStreamReader(inputStream, upper);
                            tried = false;
                        } catch (Exception e2) {
                            err1 = e2;
                        }
                    }

                    if (tried && lower != null && !detectedEncoding.equals(lower)) {
                        try {
                            tokenizer.reader = new InputStreamReader(inputStream, lower);
                        } catch (Exception e3) {
                            err2 = e3;
                        }
                    }

                    // An UnsupportedEncodingException from either retry aborts the parse. If no
                    // retry ran, because both case variants equal the name, parsing continues with
                    // neither a reader nor byteStream set.
                    if (err2 != null && err2 instanceof UnsupportedEncodingException ||
                            err1 != null && err1 instanceof UnsupportedEncodingException) {
                        throw new UnsupportedEncodingException();
                    }
                }

                // Resets tokenizer state for a fresh document and seeds the entity table with the
                // predefined XML entities plus nbsp, shy and copy.
                if (tokenizer.reader != null || tokenizer.byteStream != null) {
                    tokenizer.mode = 1;
                    tokenizer.lineNumber = 0;
                    tokenizer.columnNumber = 0;
                    tokenizer.text = null;
                    tokenizer.tagName = null;
                    tokenizer.inTag = false;
                    tokenizer.peekChar = -1;
                    tokenizer.systemId = null;
                    tokenizer.offset = 0;
                    tokenizer.count = 0;
                    tokenizer.targetDepth = 0;
                    tokenizer.depth = 0;
                    tokenizer.entities = new Hashtable();
                    tokenizer.entities.put("amp", "&");
                    tokenizer.entities.put("apos", "'");
                    tokenizer.entities.put("gt", ">");
                    tokenizer.entities.put("lt", "<");
                    tokenizer.entities.put("quot", "\"");
                    tokenizer.entities.put("nbsp", " ");
                    tokenizer.entities.put("shy", "-");
                    tokenizer.entities.put("copy", "\u00a9");
                    tokenizer.encoding = detectedEncoding;
                    tokenizer.systemId = url;
                    // Restores the saved header character count, so the tokenizer reads those
                    // buffered characters before the stream.
                    tokenizer.count = savedCount;
                }

                builder.tokenizer.setDepth(0);
                builder.tokenizer.reset();
                builder.parse();
            } catch (Throwable e) {
                // Only encoding failures escape to the outer catch; any other error ends parsing
                // quietly, and the deck builder is still closed below.
                if (e instanceof UnsupportedEncodingException) {
                    throw new UnsupportedEncodingException();
                }
            }

            builder.deckBuilder.close();
        } catch (Throwable t) {
            return -1;
        } finally {
            try {
                // Runs whatever happened above. The builder's events must be copied into
                // deck.naviLinks before scheduleNavigation, which reads them from there.
                finishPage(builder.browser);
                deck.naviLinks = builder.pendingEvents;
                scheduleNavigation(builder);
            } catch (Throwable e) {
            }

            if (parseContext != null) {
                parseContext.release();
                parseContext = null;
            }

            System.gc();
        }

        // -1 is returned after a completed parse as well.
        return -1;
    }

    /**
     * Finishes the page when the connection has an items list: lastStatus becomes -1, a non-empty
     * list sets state 60/2 and flushes, and a repaint is requested. The state is set on pageState
     * while the check uses the given connection, which parseDocument set to pageState before
     * parsing.
     */
    private void finishPage(Connection connection) {
        if (connection != null && connection.items != null) {
            pageState.lastStatus = -1;

            if (connection.items.size() > 0) {
                pageState.setState(60, 2);
                pageState.flush();
            }

            setRepaint(true);
        }
    }

    /**
     * Scans deck.naviLinks, each an Object[] of event name, an int[] and an optional Hashtable,
     * for the first ontimer event or the first onenterforward event whose int[0] is not -1.
     * onenterforward entries passed on the way with int[1] equal to 1 and a Hashtable have their
     * variables applied to the deck. For a match, the frame at int[0] supplies the target URL,
     * resolved against pageState.url, and pageState is set to follow it.
     */
    private final void scheduleNavigation(WmlPageBuilder builder) {
        if (deck.naviLinks != null && deck.naviLinks.size() != 0) {
            int size = deck.naviLinks.size();
            boolean hasTimer = false;
            boolean hasForward = false;
            // Becomes 1 when the resolved URL has the fixed prefix below; pageState.isForward is
            // then set though no URL is followed.
            int gatewayBlocked = 0;
            Object[] event = null;

            // The loop stops at the first match, leaving event pointing at it; without a match
            // neither flag is set and event is not used afterwards.
            for (int i = 0; i < size; i++) {
                event = (Object[])deck.naviLinks.elementAt(i);

                if ("ontimer".equals(event[0])) {
                    hasTimer = true;
                    break;
                }

                if ("onenterforward".equals(event[0]) && ((int[])event[1])[0] != -1) {
                    hasForward = true;
                    break;
                }

                // Reached only when the forward check above failed, so int[0] is -1 here.
                if ("onenterforward".equals(event[0]) && ((int[])event[1])[1] == 1 && event[2] instanceof Hashtable) {
                    Utils.applyVariables((Hashtable)event[2], deck);
                }
            }

            if (hasTimer || hasForward) {
                String url = null;
                Frame goFrame = null;

                // An ontimer event whose int[0] is -1 leaves url null.
                if (event != null && ((int[])event[1])[0] != -1) {
                    try {
                        goFrame = (Frame)deck.frames.elementAt(((int[])event[1])[0]);
                        // The frame's first entry holds the target as bytes; it is resolved
                        // relative to the current page URL.
                        url = Utils.toText((byte[])goFrame.entries.elementAt(0));
                        url = UrlUtils.resolveUrl(pageState.url, url);

                        // A URL with this fixed prefix is dropped and only recorded in
                        // gatewayBlocked.
                        if (url != null && url.startsWith("http://10.0.0.172")) {
                            url = null;
                            gatewayBlocked = 1;
                        }

                        // For a timer with a known delay the URL is prefixed with the delay and a
                        // semicolon: a delay of 5000 and target u give "5000;u".
                        if (builder != null && builder.timerDelay != -1L && url != null && hasTimer) {
                            url = (new StringBuffer()).append(builder.timerDelay).append(";").append(url).toString();
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    if (pageState != null && Utils.isValidUrl(url)) {
                        pageState.title = "";
                        pageState.url = url;
                        pageState.hasTimer = hasTimer;
                        pageState.isForward = hasForward;
                        pageState.followNames = null;
                        pageState.followValues = null;
                        pageState.followMethod = 0;

                        // Copies the frame's method from params[0] and its go field names and
                        // values, which collectGoFields writes into options[0] and options[1].
                        if (goFrame != null) {
                            pageState.followMethod = goFrame.params[0];
                            String[][] options = new String[2][];
                            Utils.collectGoFields(options, deck, ((int[])event[1])[0], 0);
                            pageState.followNames = options[0];
                            pageState.followValues = options[1];
                        }
                    } else if (gatewayBlocked != 0) {
                        pageState.isForward = true;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads messages until an unknown type, a pageState status of 0, end of stream or an error.
     * Each message starts with an int type: page types set the render size and call parseWml,
     * image types add one image, 40001 wraps input in a length-limited BufferedSource, and 40002
     * and 40003 read navigation entries. Streams are closed on exit and -1 is returned.
     */
    public final int processMessages() {
        try {
            try {
                if (host != null) {
                    // 80 << 10 is 81920 bytes, requested before any message is read.
                    host.ensureMemory(80 << 10, 3);
                }

                if (deck.screenHeight > 0) {
                    height = deck.screenHeight;
                }

                while (true) {
                    // The type is read before the status check, so a stopped connection still
                    // consumes one int.
                    int messageType = input.readInt();

                    if (pageState != null && pageState.status == 0) {
                        break;
                    }

                    // Page messages: an int and a string are skipped, then width and height are
                    // read and passed to setSize. Types other than 1 and 20003 restart, so
                    // parseWml reads the page through a BufferedSource limited to width bytes.
                    if (messageType == 1 || messageType == 20001 || messageType == 20003 ||
                            messageType == 20004 || messageType == 20005) {
                        if (Utils.isKnownType(messageType) && Utils.fastMode) {
                            deck.mode = 1;
                        }

                        deck.lastMessage = (short)messageType;
                        boolean isRestart = messageType != 1 && messageType != 20003;

                        try {
                            input.readInt();
                            input.readUTF();
                            width = input.readInt();
                            height = input.readInt();
                            // width << 2 is four bytes per pixel column of the page width.
                            host.hasMemory(width << 2);
                            renderer.setSize(width, height, !Utils.hasFlag(flags, 1));
                            // A failure reading the header or rendering is swallowed, and the loop
                            // continues with the next message.
                            parseWml(isRestart);
                        } catch (Throwable e) {
                        }

                        if (display != null) {
                            display.markDirty(30);
                        }
                    } else if (messageType == 2 || messageType == 10010 || messageType == 10011 ||
                            messageType == 10012) {
                        // Image messages carry a length, a URL with an optional size suffix, and
                        // then the image bytes.
                        int startPosition = 0;
                        int imageDataLen = 0;

                        try {
                            imageDataLen = input.readInt();
                            bytesRead += imageDataLen;
                            chunkCount++;
                            if (pageState != null) {
                                // avgProgress is bytesRead * height / chunkCount, and the reported
                                // value is 3/5 of it plus 3/10 of bytesRead. Example: bytesRead
                                // 1001, height 320 and chunkCount 1 give avgProgress 320320 and a
                                // value of 192192 + 300 = 192492.
                                int avgProgress = bytesRead * height / chunkCount;
                                pageState.reportProgress(source.position, avgProgress * 3 / 5 + bytesRead * 3 / 10,
                                        avgProgress, 2, 1);
                            }

                            String imageUrl = input.readUTF();

                            // The image is read only if the host can free room for twice its
                            // length plus 30024 bytes, or memory is not low for its length plus
                            // 20240; otherwise its bytes are skipped so the stream stays aligned
                            // on the next message.
                            if (host.ensureMemory((imageDataLen << 1) + 30024, 3) ||
                                    !GraphicsHelper.isMemoryLow(imageDataLen + 20240)) {
                                // Remembered so that a failure can skip whatever is left of this
                                // image.
                                startPosition = source.position;
                                byte[] imageData = Utils.readBytes(input, imageDataLen, -1);
                                int imgWidth = 0;
                                int imgHeight = 0;
                                int hashPos;

                                // An optional "#width,height" suffix carries the image size
                                if ((hashPos = imageUrl.lastIndexOf('#')) != -1) {
                                    // Example: "pic.png#40,30" gives width 40, height 30 and URL
                                    // "pic.png"; without a comma the size stays 0, but the suffix
                                    // is still cut off.
                                    String sizePart = imageUrl.substring(hashPos + 1, imageUrl.length());
                                    int commaPos;
                                    if ((commaPos = sizePart.indexOf(',')) != -1) {
                                        imgWidth = Utils.parseInt(sizePart.substring(0, commaPos));
                                        imgHeight = Utils.parseInt(sizePart.substring(commaPos + 1, sizePart.length()));
                                    }

                                    imageUrl = imageUrl.substring(0, hashPos);
                                }

                                Image image = null;

                                // Without a positive size the image is decoded now to measure it;
                                // with a size, image stays null and only the raw bytes are passed
                                // on.
                                if (imgWidth <= 0 || imgHeight <= 0) {
                                    image = Image.createImage(imageData, 0, imageDataLen);
                                    imgWidth = image.getWidth();
                                    imgHeight = image.getHeight();
                                }

                                renderer.addImage(imageUrl, image, imageData, imgWidth, imgHeight);
                            } else {
                                input.skipBytes(imageDataLen);
                            }
                        } catch (Throwable failed) {
                            if (failed instanceof OutOfMemoryError) {
                                host.hasMemory(imageDataLen << 1);
                            }
                            try {
                                // Skips the unread rest of the image so the next readInt lands on
                                // a message type: start 1000, length 500 and position 1200 skip
                                // 300. A failure before startPosition was set leaves it 0, and
                                // nothing is skipped.
                                if (startPosition != 0 && imageDataLen != 0) {
                                    int remaining = startPosition + imageDataLen - source.position;

                                    if (remaining > 0) {
                                        source.skip(remaining);
                                    }
                                }
                            } catch (Exception e3) {
                            }
                        }
                    } else if (messageType == 40001) {
                        try {
                            // Later reads go through a BufferedSource over source whose length is
                            // taken from this message.
                            int totalLength = input.readInt();
                            input.readUTF();
                            input = null;
                            BufferedSource partialSource;
                            (partialSource = new BufferedSource((byte)1, source)).length = totalLength;
                            input = new java.io.DataInputStream(partialSource);
                        } catch (Exception e) {
                        }
                    } else if (messageType == 40002 || messageType == 40003) {
                        // Both types skip an int and a string and then read a counted list: 40002
                        // adds navigation links to pageState, 40003 stores at most one entry.
                        try {
                            input.readInt();
                            input.readUTF();
                            if (variables == null) {
                                variables = new Hashtable();
                            }
                            switch (messageType) {
                                case 40002:
                                    applyNaviLinks();
                                    break;
                                case 40003:
                                    loadNaviEntries();
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // Any other type ends the loop.
                        break;
                    }
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    host.ensureMemoryDefault();
                }
            }
        } catch (Throwable e) {
        }

        closeStreams();
        return -1;
    }

    /**
     * Like shutdown without the pause or repaint servicing, and the streams stay open: sets state
     * 99/3, requests a repaint, marks the display dirty and closes the renderer.
     */
    public final void cancel() {
        if (pageState != null) {
            pageState.setState(99, 3);
        }

        // Must run before the renderer is closed below, since setRepaint does nothing once
        // renderer is null.
        setRepaint(true);

        if (display != null) {
            display.markDirty(30);
        }

        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    /**
     * Renders one page from the binary token stream. readToken fills the shared attribute arrays;
     * a positive value opens an element and its negation closes it, and tokens are dispatched by
     * whether the value is even or odd. Text collects in textBuffer and is flushed to the renderer
     * before the next element unless a title, anchor, option or link still needs it. The page ends
     * at the close of token 26 or 1, or when memory runs out; errors end it quietly.
     */
    private void parseWml(boolean restart) {
        // Attribute slots that every readToken call clears and refills: five byte strings, four
        // ints, two bytes and four flags.
        byte[][] strings = new byte[5][];
        int[] integers = new int[4];
        byte[] bytes = new byte[2];
        boolean[] bools = new boolean[4];
        ByteArrayOutputStream textBuffer = null;

        try {
            BufferedSource cachedSource = null;
            // A restarted page is read through a BufferedSource limited to width bytes, so on
            // close the unread rest of the limit can be skipped.
            if (restart) {
                input = null;
                cachedSource = new BufferedSource((byte)1, source);
                cachedSource.length = width;
                input = new java.io.DataInputStream(cachedSource);
            }

            int inTitle = 0;
            // -1 means no input or anchor is open. Any other value is the renderer's handle from
            // beginLink, and text is then written to it rather than to the page.
            int currentLink = -1;
            // Non-zero while an image-type anchor collects its text.
            int collectingAnchor = 0;
            // Layout type from token 41; -1 outside such a block, where closing token 3 ends the
            // card.
            int currentLayoutType = -1;
            // Handle from beginBlock passed to each field and anchor written; -1 when no block is
            // open.
            int currentBlockId = -1;
            // Set when a line break closes inside a link, so the break is written once the link
            // closes.
            boolean pendingNewLine = false;
            // Saved kinds of the enclosing lists; its size sets the indent of list items.
            Stack spacingStack = null;
            // 0 inside a list opened by token 7, 1 inside token 9, -1 outside any list.
            int currentListDepth = -1;
            int tokenCount = 0;
            // Cleared after the first redraw request, so only one is made per page.
            boolean checkPageEnd = true;
            byte[] selectName = null;
            byte[] selectHint = null;
            boolean selectMultiple = false;
            boolean selectDisabled = false;
            Vector optionList = null;
            // Index of the pre-selected option in a single select, -1 if none.
            byte selectedIndex = -1;
            byte currentOptionIndex = -1;
            int maxOptionWidth = 0;
            int inOptionBlock = 0;
            // Text, value and selected flag of the option being read, in slots 0, 1 and 2.
            Object[] currentOption = null;

            textBuffer = new ByteArrayOutputStream();
            boolean stackActive = false;

            outer:
            while (true) {
                // stackActive is true for an opening token and for 0, which is text.
                int tokenType = readToken(input, strings, integers, bytes, bools);
                tokenCount++;
                stackActive = tokenType >= 0;

                // Every 64 tokens (64, 128, ...) memory is checked and the thread yields; the page
                // stops if memory is low and neither host call frees any.
                if ((tokenCount & 63) == 0) {
                    if (GraphicsHelper.isMemoryLow(1024) && !host.ensureMemory(0, 1) && !host.ensureMemoryDefault()) {
                        break;
                    }

                    Thread.yield();
                }

                // Once the renderer has used more bytes than deck.size(), a redraw is requested so
                // the page shows before it is complete.
                if (checkPageEnd && renderer.usedBytes > deck.size() && display != null) {
                    display.requestRedraw();
                    checkPageEnd = false;
                }

                if (pageState != null) {
                    pageState.reportProgress(source.position, source.position, width, 1, 1);
                }

                // Negative token values close an element
                if (!stackActive) {
                    tokenType = -tokenType;
                }

                // Text bytes follow the token. Empty text and runs of one or two spaces are
                // dropped. Outside links and anchors, a buffer already past 1500 bytes is written
                // before appending, so each write stays near that size.
                if (tokenType == 0) {
                    byte[] textContent;
                    if ((textContent = Utils.readBytes(input)) == null || textContent.length == 0
                            || textContent.length == 1 && textContent[0] == ' '
                            || textContent.length == 2 && textContent[0] == ' ' && textContent[1] == ' ') {
                        continue;
                    }

                    if (currentLink == -1 && collectingAnchor == 0) {
                        if (textBuffer.size() > 1500) {
                            renderer.writeText(textBuffer.toByteArray());
                            textBuffer.reset();
                        }

                        textBuffer.write(textContent, 0, textContent.length);
                    } else {
                        textBuffer.write(textContent, 0, textContent.length);
                    }
                } else if (inTitle == 0 && collectingAnchor == 0 && inOptionBlock == 0 && currentLink == -1 && textBuffer.size() > 0) {
                    renderer.writeText(textBuffer.toByteArray());
                    textBuffer.reset();
                }

                // Even token values go to this switch, odd ones to the one below.
                if ((tokenType & 1) == 0) {
                    switch (tokenType) {
                        case 2:
                            // On close, the collected text becomes the title.
                            inTitle = stackActive ? 1 : 0;

                            if (!stackActive) {
                                renderer.writeTitle(Utils.toText(textBuffer.toByteArray()));
                                textBuffer.reset();
                            }
                            break;
                        case 4:
                            boolean mustSubmit;
                            if (stackActive) {
                                mustSubmit = bools[0];
                                boolean isImageType = bools[1];
                                // The buffered text is not written here, so it goes out with the
                                // new link when that closes.
                                if (currentLink != -1) {
                                    currentLink = -1;
                                }

                                // This kind of anchor is collected as text and written on close as
                                // a "wml:anchor" entry. It does not go through beginLink.
                                if (isImageType) {
                                    collectingAnchor = 1;
                                    break;
                                }

                                currentLink = renderer.beginLink(currentLayoutType, isImageType, mustSubmit, deck.mode, strings[0]);
                                break;
                            }

                            // On close, link text goes to the link handle and anchor text to a
                            // "wml:anchor" entry; then the buffer is cleared and a line break held
                            // back during the link is written.
                            if (currentLink != -1) {
                                if (textBuffer.size() > 0) {
                                    renderer.writeTextAt(textBuffer.toByteArray(), currentLink);
                                }

                                currentLink = -1;
                            }

                            if (collectingAnchor != 0) {
                                byte[] anchorName = Utils.toBytes("wml:anchor");
                                renderer.writeAnchor(anchorName, textBuffer.toByteArray(), currentBlockId, 4, anchorName);
                                collectingAnchor = 0;
                            }

                            textBuffer.reset();

                            if (pendingNewLine) {
                                pendingNewLine = false;
                                renderer.newLine();
                            }
                            break;
                        case 6:
                            if (stackActive) {
                                byte[] src = strings[0];
                                byte[] alt = strings[1];
                                // currentLink ties the image to an open link; -1 places it on the
                                // page.
                                renderer.writeImage(src, integers[0], integers[1], bools[0], currentLink, alt);
                            }
                            break;
                        case 12:
                            if (stackActive) {
                                byte inputType = bytes[1];
                                byte[] name = strings[2];
                                byte[] defaultText = strings[3];
                                byte[] hint = strings[4];
                                // Name and hint stand in for each other; an input with neither is
                                // skipped.
                                if (name == null) {
                                    name = hint;
                                }

                                if (hint == null && name != null) {
                                    hint = name;
                                }

                                if (hint == null && name == null) {
                                    break;
                                }

                                // bytes[1] picks the control: 0 and 1 text inputs, 2 and 3 select
                                // fields, 6 nothing, 7 a hidden field, 8 an image button, any
                                // other value an anchor of that type.
                                switch (inputType) {
                                    case 0:
                                    case 1:
                                        renderer.writeInputField(name, defaultText, hint, integers[2], integers[3], inputType, currentBlockId, currentLayoutType, bools[0], bools[1], bools[2]);
                                        break;
                                    case 2:
                                    case 3:
                                        renderer.writeSelectField(name, defaultText, currentBlockId, bools[0], inputType, hint, bools[1], bools[3]);
                                        break;
                                    case 6:
                                        break;
                                    case 7:
                                        renderer.writeHiddenField(name, defaultText, currentBlockId, hint);
                                        break;
                                    case 8:
                                        byte[] src = strings[0];
                                        byte[] alt = strings[1];
                                        // With fontFlag 0, the image button size comes from the host font
                                        // instead of the token's integers.
                                        if (Utils.fontFlag == 0) {
                                            integers[0] = Utils.measureChar(host.fontSize, '\u7f2c');
                                            integers[1] = Utils.fontHeight(host.fontSize);
                                        }

                                        renderer.addImage(currentBlockId, name, hint, src, alt, integers[0], integers[1], bools[0]);
                                        break;
                                    default:
                                        renderer.writeAnchor(name, defaultText, currentBlockId, inputType, hint);
                                        break;
                                }
                            }

                            break;
                        case 14:
                            if (stackActive) {
                                // The select's attributes are kept until it closes, when all
                                // collected options are written at once with the widest option
                                // text width.
                                selectName = strings[0];
                                selectHint = strings[4];
                                if (selectName == null) {
                                    selectName = selectHint;
                                }

                                selectMultiple = bools[0];
                                selectDisabled = bools[1];
                                optionList = new Vector();
                                selectedIndex = -1;
                                currentOptionIndex = -1;
                                break;
                            }

                            renderer.writeOptions(selectName, selectHint, selectMultiple, selectDisabled, currentBlockId, currentLayoutType, selectedIndex, optionList, maxOptionWidth);
                            maxOptionWidth = 0;
                            optionList = null;
                            break;
                        case 16:
                            if (stackActive) {
                                inOptionBlock = 1;
                                // Options are numbered from 0 within each select.
                                ++currentOptionIndex;
                                currentOption = new Object[3];
                                currentOption[1] = strings[0];
                                currentOption[2] = new Boolean(bools[0]);
                                // Only the first pre-selected option counts, and only in a
                                // single select.
                                if (!selectMultiple && bools[0] && selectedIndex == -1) {
                                    selectedIndex = currentOptionIndex;
                                }
                                break;
                            }

                            // On close the option's text is measured with the renderer's base
                            // font, the widest width is kept, and the option is added to the list.
                            inOptionBlock = 0;
                            String optText = Utils.toText(textBuffer.toByteArray());
                            textBuffer.reset();
                            int optWidth;
                            if ((optWidth = Utils.stringWidth(renderer.baseFont, optText)) > maxOptionWidth) {
                                maxOptionWidth = optWidth;
                            }

                            currentOption[0] = optText;
                            optionList.addElement(currentOption);
                            currentOption = null;
                            break;
                        case 18:
                            if (stackActive) {
                                byte[] hint = strings[4];
                                byte[] name = strings[0];
                                boolean readOnly = bools[1];
                                boolean entireDocument = bools[2];
                                int rows = integers[0];
                                int cols = integers[1];
                                StringBuffer bodyBuffer = new StringBuffer();
                                if (name == null) {
                                    name = hint;
                                }

                                byte formTokenType;
                                // Reads the body directly up to the close token -18, appending
                                // text tokens and ignoring others; the attributes were copied to
                                // locals first, because each readToken call clears the arrays.
                                do {
                                    if ((formTokenType = readToken(input, strings, integers, bytes, bools)) == 0) {
                                        byte[] formTextBuffer = Utils.readBytes(input);
                                        bodyBuffer.append(Utils.toText(formTextBuffer));
                                    }
                                } while (formTokenType != -18);

                                renderer.addInput(name, bodyBuffer.toString(), hint, rows, cols, -1, 18, currentBlockId, currentLayoutType, readOnly, entireDocument, 0, (byte)1);
                            }

                            break;
                        case 26:
                            // Closing token 26 ends the page: finish is called unless flag 1 is
                            // set, and a restarted page skips the unread bytes of its limit and
                            // reads from source again.
                            if (!stackActive) {
                                if (!Utils.hasFlag(flags, 1)) {
                                    renderer.finish();
                                }

                                if (restart) {
                                    int leftover;
                                    // Example: a limit of 2000 with 1800 consumed skips 200.
                                    if ((leftover = cachedSource.length - cachedSource.consumed) > 0) {
                                        cachedSource.skipRemaining(leftover);
                                    }

                                    input = null;
                                    input = new java.io.DataInputStream(source);
                                }

                                break outer;
                            }

                            // Opening token 26: unless flag 1 is set, finish gets 1 when flag 2 is
                            // set and 0 otherwise.
                            if (!Utils.hasFlag(flags, 1)) {
                                if (Utils.hasFlag(flags, 2)) {
                                    renderer.finish((byte)1);
                                    break;
                                }

                                renderer.finish((byte)0);
                            }

                            break;
                        case 28:
                            // Button attributes are copied first, because the loop below reads
                            // further tokens into the same arrays.
                            byte[] buttonName = strings[0];
                            byte[] buttonValue = strings[1];
                            byte[] buttonLabel = null;
                            byte[] buttonHint = strings[4];
                            byte style = bytes[0];
                            if (buttonName == null) {
                                buttonName = buttonHint;
                            }

                            byte propToken;

                            // Reads tokens up to the matching close (-28). The last text token
                            // becomes buttonLabel, and the item is written only for an opening
                            // token.
                            do {
                                if ((propToken = readToken(input, strings, integers, bytes, bools)) == 0) {
                                    buttonLabel = Utils.readBytes(input);
                                }
                            } while (propToken != -28);

                            // Style 1 gives button type 5, any other style type 4.
                            int buttonType = 4;
                            if (style == 1) {
                                buttonType = 5;
                            }

                            if (stackActive) {
                                renderer.writeButton(buttonName, buttonValue, buttonLabel, currentBlockId, buttonType, buttonHint);
                            }
                            break;
                        case 34:
                            byte[] rawText = strings[0];
                            if (stackActive && rawText != null) {
                                String decodedText = Utils.toText(rawText);
                                renderer.writeString(decodedText);
                            }
                            break;
                        case 36:
                            // The position comes from the first two ints for both opening and
                            // closing tokens.
                            renderer.setPosition(integers[0], integers[1]);
                            break;
                        case 38:
                            if (stackActive) {
                                // Opening sets the font size; closing writes a line break, held
                                // back while a link is open.
                                renderer.setFontSize(integers[0]);
                            } else if (currentLink != -1) {
                                pendingNewLine = true;
                            } else {
                                renderer.newLine();
                            }
                            break;
                        case 40:
                            if (stackActive) {
                                // Opening passes int[0] to setLink; closing uses the one-argument
                                // form.
                                renderer.setLink(integers[0], true);
                            } else {
                                renderer.setLink(true);
                            }
                            break;
                        case 50:
                            // Tokens 50 and 51 are followed by a string that is read and dropped,
                            // keeping the stream aligned.
                            input.readUTF();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (tokenType) {
                        case 1:
                            renderer.endCard();
                            break;
                        case 3:
                            // Closing a block ends the card only when no layout from token 41 is
                            // active; inside one, the block id is kept.
                            if (stackActive) {
                                currentBlockId = renderer.beginBlock(strings[0], strings[1], strings[2], bytes[0], deck.mode);
                            } else if (currentLayoutType == -1) {
                                currentBlockId = -1;
                                renderer.endCard();
                            }
                            break;
                        case 5:
                            // A list item starts on its own line, indented by two non-breaking
                            // spaces per saved enclosing list, up to four: in a list nested inside
                            // two others the prefix is four characters.
                            if (stackActive) {
                                renderer.beginLine();
                                renderer.endLine();
                                StringBuffer prefix = new StringBuffer(2);

                                if (spacingStack != null) {
                                    for (int k = 0; k < spacingStack.size() && k < 4; ++k) {
                                        prefix.append('\u00a0').append('\u00a0');
                                    }
                                }

                                renderer.startListItem(prefix.toString());
                            }
                            break;
                        case 7:
                        case 9:
                            if (stackActive) {
                                // Opening a list saves the enclosing list's kind on the stack;
                                // closing restores it, and closing the outermost list sets -1.
                                if (currentListDepth >= 0) {
                                    if (spacingStack == null) {
                                        spacingStack = new Stack();
                                    }

                                    spacingStack.push(new Integer(currentListDepth));
                                }

                                if (tokenType == 9) {
                                    currentListDepth = 1;
                                } else {
                                    currentListDepth = 0;
                                }
                            } else if (spacingStack != null) {
                                try {
                                    currentListDepth = (Integer)spacingStack.pop();
                                } catch (Exception e) {
                                }

                                if (spacingStack.empty()) {
                                    spacingStack = null;
                                }
                            } else {
                                currentListDepth = -1;
                            }
                            break;
                        case 19:
                            if (stackActive) {
                                // Name and value settings are applied by handleSetting.
                                handleSetting(strings[0], strings[1]);
                            }
                            break;
                        case 23:
                            renderer.endCard();
                            break;
                        case 27:
                            if (stackActive) {
                                renderer.writeSeparator();
                            }
                            break;
                        case 41:
                            if (stackActive) {
                                // The layout type is read from the renderer when the block opens
                                // and cleared with the block id when it closes.
                                currentLayoutType = renderer.getLayoutType();
                            } else {
                                currentLayoutType = -1;
                                currentBlockId = -1;
                            }
                            break;
                        case 51:
                            input.readUTF();
                            break;
                        default:
                            break;
                    }
                }

                // Closing token 1 ends the page after the switch above has called endCard.
                if (!stackActive && tokenType == 1) {
                    break outer;
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (textBuffer != null) {
                    textBuffer.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one token after clearing all slots. A value of 60 or more has 60 subtracted and is
     * followed by sub-tokens up to -1, each picked by range: 80 and up a byte string into strings,
     * 60 to 79 an int, 40 to 59 a true flag, 20 to 39 a byte, below 20 a count of ints that are
     * skipped. Out-of-range indexes still consume their value. Example: 62, then 80 with a string,
     * then -1 gives 2 with strings[0] set.
     */
    private static byte readToken(java.io.DataInputStream input, byte[][] strings, int[] integers, byte[] bytes, boolean[] bools) throws IOException {
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = null;
        }

        for (int i = 0; i < integers.length; ++i) {
            integers[i] = 0;
        }

        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = 0;
        }

        for (int i = 0; i < bools.length; ++i) {
            bools[i] = false;
        }

        byte tokenValue;
        // Values of 60 and above carry attributes, terminated by -1
        if ((tokenValue = input.readByte()) >= 60) {
            tokenValue = (byte)(tokenValue - 60);
            byte subToken;

            while ((subToken = input.readByte()) != -1) {
                if (subToken >= 80) {
                    byte index = (byte)(subToken - 80);
                    byte[] value = Utils.readBytes(input);
                    if (index >= 0 && index < 5) {
                        strings[index] = value;
                    }
                } else if (subToken >= 60) {
                    byte index = (byte)(subToken - 60);
                    int value = input.readInt();
                    if (index >= 0 && index < 4) {
                        integers[index] = value;
                    }
                } else if (subToken >= 40) {
                    byte index = (byte)(subToken - 40);
                    if (index >= 0 && index < 4) {
                        bools[index] = true;
                    }
                } else if (subToken >= 20) {
                    byte index = (byte)(subToken - 20);
                    byte value = input.readByte();
                    if (index >= 0 && index < 2) {
                        bytes[index] = value;
                    }
                } else {
                    // A negative count is rejected as a stream error.
                    int intCount = input.readInt();
                    if (intCount < 0) {
                        throw new IOException();
                    }

                    for (int i = 0; i < intCount; ++i) {
                        input.readInt();
                    }
                }
            }
        }

        return tokenValue;
    }

    /**
     * Applies a setting whose name is compared in lower case: show_model sets the header text,
     * dwurl stores a URL that a later dwcookie opens through the host, and download_prompt maps
     * prompt, install or open, and transform to download flags 1, 2 and 16. Unknown names and
     * failures are ignored.
     */
    private void handleSetting(byte[] nameArray, byte[] valueArray) {
        try {
            String name = Utils.toText(nameArray);
            String value = Utils.toText(valueArray);
            try {
                name = name.toLowerCase();

                if ("show_model".equals(name)) {
                    renderer.setHeaderText(value);
                } else if ("dwurl".equals(name)) {
                    downloadUrl = value;
                } else if (name.equals("dwcookie")) {
                    host.openExternal(downloadUrl);
                } else if (name.equals("download_prompt")) {
                    if (value.equals("prompt")) {
                        renderer.addDownloadFlag(1);
                    } else if (value.equals("install") || value.equals("open")) {
                        renderer.addDownloadFlag(2);
                    } else if (value.equals("transform")) {
                        renderer.addDownloadFlag(16);
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing once the renderer has been closed.
     */
    public final void setRepaint(boolean repaint) {
        if (renderer != null) {
            renderer.setRepaint(repaint);
        }
    }

    /**
     * Reads a counted list of entries, each a skipped string, key, value and a length-prefixed
     * data block. The first lp_navi entry with a valid, changed value has its data read and stored
     * as a FavoriteItem, and reading stops there; other entries' data is skipped.
     */
    private void loadNaviEntries() {
        try {
            int totalLength = input.readInt();

            for (int i = 0; i < totalLength; ++i) {
                input.readUTF();
                String key = input.readUTF();
                String value = input.readUTF();
                int dataLen = input.readInt();

                if ("lp_navi".equals(key) && Utils.isValidUrl(value) && BrowserCanvas.hasChanged(key, value)) {
                    byte[] data = readFully(input, dataLen);
                    FavoriteItem item = new FavoriteItem();
                    item.key = key;
                    item.value = value;
                    item.data = data;
                    Utils.store(item);
                    return;
                }

                input.skip(dataLen);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, so the output grows with the data
     * actually read instead of being sized from the length up front; a negative length throws, and
     * a stream that ends early throws EOFException. Example: 10000 bytes are read as 4096, 4096
     * and 1808.
     */
    private static byte[] readFully(java.io.DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }

        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;

        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Reads a counted list of from and to pairs and adds each valid, changed lp_navi target to
     * pageState as a link; all pairs are read even when none applies.
     */
    private void applyNaviLinks() {
        try {
            int totalLength = input.readInt();

            for (int i = 0; i < totalLength; ++i) {
                String from = input.readUTF();
                String to = input.readUTF();

                if ("lp_navi".equals(from) && Utils.isValidUrl(to) && BrowserCanvas.hasChanged(from, to) && pageState != null) {
                    pageState.addLink(to);
                }
            }
        } catch (Exception e) {
        }
    }
}
